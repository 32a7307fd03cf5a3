/*
 * Shows the user's service jobs for one browsed day or for a filtered date range, and drives the
 * start-day, end-day and lunch controls. onCreateView picks a layout by screen size, reads its
 * settings from the "MyPrefsFile" preferences, and wires the date arrows, date pickers, filter
 * panel and buttons. onResume then calls checkIfStartDay, which restores the day state, loads jobs
 * and checks lunch. Every Request or Background task gets this fragment as its delegate, and
 * processFinish branches on the task name to fill the list, update counters or switch buttons. Day
 * and lunch state is kept both in fields and in preference keys, so checkIfShowLunch can rebuild a
 * running lunch countdown when the view is created again.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that processFinish receives the reply of each background task this
 * fragment starts. The reply is routed by the task name given when the request was built.
 */
public class serviceFragment extends Fragment implements AsyncResponse {

    /** DECLARING VARIABLES  - STARTS*/
    AlertDialog alert;
    /**
     * Read only by onButtonPressed, which forwards a URI only when this is non-null. onDetach sets
     * it back to null.
     */
    private OnFragmentInteractionListener mListener;
    View myFragmentView;
    /**
     * Copy of the "offline" preference, where "1" means offline mode. loadJobs serves today's
     * unfiltered list from the local "getTodayServices" task only when this is "1". onResume reads
     * it again, so a change made elsewhere takes effect the next time the fragment resumes.
     */
    String offline = "0";
    /**
     * Host string stored in preferences. Substring tests on it choose the end-day and start-day
     * button labels, decide whether loadJobs replies go on to request "loadHoursToday", and decide
     * whether the worker line is shown in each row.
     */
    private String host;
    /**
     * Text view owned by the activity. It holds the browsed day as dd.MM.yyyy; loadJobs compares
     * it with today's date and sends it as DATE_FROM_TO.
     */
    TextView serviceFind;
    /**
     * The day being browsed. The arrows move it by one day, the today button resets it, and the
     * calendar picker sets it, each time together with the text of serviceFind.
     */
    Calendar cal;
    /**
     * True while the filter panel is open. turnOnFilters and turnOffFilters set it, and
     * checkIfStartDay passes it to loadJobs, so an open panel makes a resume reload with the range
     * filter.
     */
    boolean moreFilter;
    /**
     * Read from preferences with default 0. It is sent as "user_id" in every request map that this
     * fragment builds.
     */
    private int user_id;
    private int user_stock_id = 0;
    /**
     * Seed values for the single-day picker. month is 0-based as in Calendar, so onDateSet adds 1
     * before showing it.
     */
    private int year;
    private int month;
    private int day;
    /** DECLARING VARIABLES  - ENDS*/

    /** DECLARING LUNCH VARIABLES  - STARTS*/
    private String IS_LUNCH_TIME = "";
    /**
     * ACTIVATE_AFTER and LUNCH_LENGTH are hour:minute strings. The first is how long the day must
     * have run before lunch is offered, the second is how long lunch lasts. checkIfShowLunch
     * converts both to seconds.
     */
    private String ACTIVATE_AFTER = "";
    private String LUNCH_LENGTH = "";
    /**
     * Both hold seconds since checkIfShowLunch last ran with lunch enabled. For example,
     * LUNCH_LENGTH "00:45" gives lunchTime 2700.
     */
    public int lunchTime = 0;
    public int activateAfter = 0;
    /**
     * Mirrors the DAY_STARTED preference. checkIfStartDay sets it, and the startDay, endDay and
     * checkIfStartDay replies change it. checkIfShowLunch offers lunch only while it is true.
     */
    boolean day_started = false;
    /**
     * Seed values for the from and to range pickers. Each click first parses the field's current
     * text into them, so the picker opens on the date already shown.
     */
    private int year_to = 0;
    private int month_to = 0;
    private int day_to = 0;
    private int year_from = 0;
    private int month_from = 0;
    private int day_from = 0;
    ListView listView;
    /**
     * Client names and ids copied from the Autocomplete helper in onCreateView.
     */
    ArrayList<String> NAMES = new ArrayList<String>();
    ArrayList<String> IDS = new ArrayList<String>();
    /**
     * Once true, the once-a-second lunch countdown returns at its next tick without posting itself
     * again. It is set back to false each time a new countdown starts.
     */
    boolean lunchEnded = false;
    /** DECLARING LUNCH VARIABLES  - ENDS*/

    /** DECLARING HASH MAPS  - STARTS*/
    List<HashMap<String, String>> listHash;
    /** DECLARING HASH MAPS  - ENDS*/

    /** DECLARING HANDLERS  - STARTS*/
    Handler checkIfLunchHandler = null;
    /**
     * checkIfLunchHandler reruns the lunch check every minute, and lunchEndedHandler ticks the
     * lunch countdown every second. Both run on the thread that created them, the UI thread here.
     */
    Handler lunchEndedHandler = null;
    /** DECLARING HANDLERS  - ENDS*/

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static serviceFragment newInstance(String param1, String param2) {
        serviceFragment fragment = new serviceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public void onDestroyView(){
        /** HANDLERS DESTROYING*/
        if(checkIfLunchHandler!=null) {checkIfLunchHandler.removeCallbacksAndMessages(null);}
        // Emptying both queues stops the minute check and the countdown, so neither runs against
        // myFragmentView after its view is destroyed.
        if(lunchEndedHandler!=null) {lunchEndedHandler.removeCallbacksAndMessages(null);}
        super.onDestroyView();
        Log.d("Tag", "FragmentA.onDestroyView() has been called.");
    }

    /** CHECKING WHETHER TO SHOW LUNCH BUTTONS*/
    public void checkIfShowLunch() {
        /** DETERMINE THE TIME*/
        String endLunch = "test";
        /** GETTING THIS DATE*/
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        // Decides which lunch control to show. It offers the start-lunch button once the day has
        // run longer than ACTIVATE_AFTER, shows a live countdown while a lunch is flagged as
        // running, and hides the end-day button during lunch. The minute handler, checkIfStartDay,
        // and the startDay and endDay replies all call it.
        Calendar cal = Calendar.getInstance();
        // Built with the same dd.MM.yyyy pattern that endLunch uses for "endedlunch". Equal
        // strings therefore mean a lunch already ended today, and no lunch control is offered
        // again that day.
        String thisDate = dateFormat.format(cal.getTime());
        Log.v("lunch endLunchee1", endLunch);
        Log.v("lunch endLunchee1", endLunch);
        SharedPreferences prefs = null;
        // When the fragment is detached, prefs stays null and endLunch keeps "test", which never
        // matches a date. The null prefs then skips both the lunch block and the final end-day
        // check.
        if(isAdded()) {
            /** RESTORING BACK AFTER CLOSE*/
            prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            /** WHEN IT ENDS*/
            endLunch = prefs.getString("endedlunch", "test");
        }

        Log.v("lunch", "check");
        Log.v("lunchIS_LUNCH_TIME", IS_LUNCH_TIME);
        Log.v("lunch endLunchee", endLunch);
        Log.v("lunch endLunch", thisDate);
        /** IF IS SHOWN DAY STARTED*/
        if (day_started) {
            Log.v("lunchDayStarted", "T");
        } else {
            Log.v("lunchDayStarted", "F");
        }
        if (prefs == null) {
            Log.v("lunchPrefs", "1");
        }
        Log.v("lunch isLunchTime", "lunchTime");
        /** ONLY IF IS LUNCH TIME AND HAVE STARTED THAT DAY AND HAVENT CALLED LUNCHE TODAY*/
        if (IS_LUNCH_TIME.equals("T") && day_started  && prefs!=null && !endLunch.equals(thisDate)) {
            /** GETTING ACTIVATE AFETER*/
            String[] parts = ACTIVATE_AFTER.split(":");
            Log.v("lunch EnteredIf", "EnteredIf");
            // Precondition: ACTIVATE_AFTER must hold at least two colon-separated numeric parts.
            // For example, "04:30" gives 30 * 60 = 1800, plus 4 * 3600 = 14400, for a total of
            // 16200 seconds.
            activateAfter = 0;
            /** GETTING MINUTE IN SECONDS*/
            activateAfter = activateAfter + Integer.parseInt(parts[1]) * 60;
            /** GETTING HOUR IN SECONDS*/
            activateAfter = activateAfter + Integer.parseInt(parts[0]) * 60 * 60;
            /** GETTING TIME SPLITTED BY HOURS AND MINUTES*/
            String[] partsLunch = LUNCH_LENGTH.split(":");
            // LUNCH_LENGTH is parsed the same way. For example, "00:45" gives 45 * 60 = 2700
            // seconds and 0 hours, so lunchTime is 2700.
            lunchTime = 0;
            /** GETTING TIME IN SECONDS MINUTES*/
            lunchTime = lunchTime + Integer.parseInt(partsLunch[1]) * 60;
            /** GETTING HOURS IN SECONDS*/
            lunchTime = lunchTime + Integer.parseInt(partsLunch[0]) * 60 * 60;
            /** DETERMINES IF HAS DAY BEEN STARTED*/
            int startedHour = prefs.getInt("startedAtHour", 0);
            // These keys are written by the startDay reply, at most once per calendar day. A later
            // start on the same day keeps the first start time.
            int startedMinute = prefs.getInt("startedAtMinute", 0);
            int startedSeconds = prefs.getInt("startedAtSeconds", 0);
            Log.v("lunch startedToday", startedHour + " " + startedMinute + " " + startedSeconds);
            /** DETERMINES IS LUNCH HAPPENING. IF IS STARTED OR NOT*/
            int isLunchHappening = prefs.getInt("startedLunchIsStarted", 0);
            /** IF DAY HASN'T STARTED WE DON'T SHOW PLEASE DON'T GO TO LUNCHE*/
            if (startedHour == 0 && startedMinute == 0 && startedSeconds == 0) {
                // All three at zero means no start time has been stored yet. Returning here also
                // skips the end-day check at the bottom of the method.
                return;
            } else {

                /** WE GET ALREADY STARTED DAY IN SECONDS*/
                int startedDayAfterMidnight = startedSeconds + startedMinute * 60 + startedHour * 60 * 60;
                /** GETTING CURRENT TIME*/
                Calendar cal2 = Calendar.getInstance();
                // The current time is turned into seconds after midnight, in the same way as the
                // stored start time, so the two can be subtracted.
                int hours = cal2.get(Calendar.HOUR_OF_DAY);
                int minutes = cal2.get(Calendar.MINUTE);
                int seconds = cal2.get(Calendar.SECOND);
                Log.v("lunch now", hours + " " + minutes + " " + seconds);
                /** LUNCH TIME IN SECONDS*/
                Log.v("lunch lunchTime", lunchTime + "");
                Log.v("lunch activeAfter", activateAfter + "");
                /** COUNTING THE DIFF BEWTEEN NOW AND STARTED DAY*/
                int diff = seconds + minutes * 60 + hours * 60 * 60 - startedDayAfterMidnight;
                // Worked example: the day started at 08:15:00, which is 29700, and it is now
                // 12:50:10, which is 46210. diff is 16510, which is above an activateAfter of
                // 16200, so lunch is offered. When diff is at or below the limit, no lunch button
                // is changed.
                Log.v("lunch diff", diff + "");
                Log.v("lunch diff", activateAfter + "");
                /** IF HAS BEEN WORKING MORE THEN LUNCHE SHOULD CALL IT BACK*/
                if (diff > activateAfter) {
                    /** CHECK IF LUNCHE IS HAPPENING*/
                    int startedLunchAtHour = prefs.getInt("startedLunchAtHours", 0);
                    // These keys are written by the start-lunch button and set back to 0 by
                    // endLunch. The hour key is spelled "startedLunchAtHours", unlike the day
                    // keys.
                    int startedLunchAtMinute = prefs.getInt("startedLunchAtMinute", 0);
                    int startedLunchAtSeconds = prefs.getInt("startedLunchAtSeconds", 0);
                    Log.v("lunch diff iff", isLunchHappening + "");
                    // 1 means a lunch is running, so a countdown is shown. Otherwise the
                    // start-lunch button is shown, with LUNCH_LENGTH in its label.
                    if (isLunchHappening == 1) {
                        /** CALCULATE LEFT TO END*/
                        final int startedLunchAtSecondsAfterMidnight = startedLunchAtSeconds + startedLunchAtMinute * 60 + startedLunchAtHour * 60 * 60;
                        // Example: a lunch started at 12:00:00 is 43200, and adding a lunchTime of
                        // 2700 makes it end at 45900 seconds after midnight.
                        final int lunchEndsAt = startedLunchAtSecondsAfterMidnight + lunchTime;

                        // The end-day button stays hidden while the lunch countdown runs.
                        myFragmentView.findViewById(R.id.end_day).setVisibility(View.GONE);
                        //WAITING LUNCH TO END
                        lunchEnded = false;
                        // lunchEnded is set to false just above, before posting. That way a
                        // countdown started after an earlier one ended is not stopped at its first
                        // tick.
                        lunchEndedHandler = new Handler();
                        lunchEndedHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (lunchEnded == true) {
                                    return;
                                }
                                /** CHECK IF LUNCH ENDED*/
                                Calendar cal = Calendar.getInstance();
                                int hour = cal.get(Calendar.HOUR_OF_DAY);
                                int minutes = cal.get(Calendar.MINUTE);
                                int seconds = cal.get(Calendar.SECOND);
                                int now = seconds + minutes * 60 + hour * 60 * 60;
                                // Seconds left until lunch ends. Example: at 12:30:20, which is
                                // 45020, against an end of 45900, there are 880 seconds left.
                                int isLunchStarted = lunchEndsAt - now;
                                // Once the end time has passed, endLunch stores the end and
                                // notifies the server. The remaining time is clamped to 0, so the
                                // last label shows "00:00".
                                if (isLunchStarted < 0) {
                                    lunchEnded = true;
                                    isLunchStarted = 0;
                                    endLunch();
                                }
                                Log.v("lunchIsStarted", isLunchStarted + "");
                                // The seconds are split into hours, minutes and seconds. 880 gives
                                // h 0, then m 14, then s 40, so the button reads "14:40".
                                int h = (int) Math.floor(isLunchStarted / 3600);
                                isLunchStarted = isLunchStarted - h * 3600;
                                int m = (int) Math.floor(isLunchStarted / 60);
                                isLunchStarted = isLunchStarted - m * 60;
                                int s = isLunchStarted;
                                String time = "";
                                // Hours are left out when zero, so 3725 shows "01:02:05", 3605
                                // shows "01:00:05", and 0 shows "00:00".
                                if (h > 0) {
                                    time += zeroNumber(h) + ":";
                                }
                                time += zeroNumber(m) + ":" + zeroNumber(s);
                                /** OTHERWISE WE SHOW TIME*/
                                Button end_lunch_button = (Button) myFragmentView.findViewById(R.id.end_lunch_button);
                                // getString needs an attached fragment, so the label is updated
                                // only while isAdded is true.
                                if (isAdded()) {
                                    end_lunch_button.setVisibility(View.VISIBLE);
                                    end_lunch_button.setText(getString(R.string.goodlunch) + "!  " + time);
                                }
                                // Posts itself again every second. The lunchEnded check at the top
                                // is the only exit.
                                lunchEndedHandler.postDelayed(this, 1000);
                            }
                        }, 1000);

                    } else {
                        // The label is the goodlunch string, followed by the raw LUNCH_LENGTH
                        // text.
                        Button start_lunch_button = (Button) myFragmentView.findViewById(R.id.start_lunch_button);
                        start_lunch_button.setVisibility(View.VISIBLE);
                        start_lunch_button.setText(getString(R.string.goodlunch) + "!  " + LUNCH_LENGTH);
                    }
                }
            }
        }
        // This runs even when the lunch feature is off. Whenever a lunch is flagged as started,
        // the end-day button is hidden.
        if(prefs!=null) {
            int isLunchStarted = prefs.getInt("startedLunchIsStarted", 0);
            if (isLunchStarted == 1) {
                Button end_day = (Button) myFragmentView.findViewById(R.id.end_day);
                end_day.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the view, loads settings from preferences, and wires every control. Jobs are not
     * loaded here: onResume reaches loadJobs through checkIfStartDay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // Getting the size of the phone
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size in inches is the pixel count divided by the dots per inch on each axis.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        // Example: 1080 by 1920 pixels at 420 dpi gives about 2.57 by 4.57 inches and a diagonal
        // of about 5.24. That is below 6.5, so the compact layout is used, and below 9, so the
        // today button is hidden further down.
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        if (diagonalInches>=6.5){
            // 6.5inch device or bigger
            myFragmentView = inflater.inflate(R.layout.fragment_service, container, false);
        }else{
            // smaller device
            myFragmentView = inflater.inflate(R.layout.fragment_service_min, container, false);
        }

        //getting shared preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // These settings are read once per view. onResume reads only "offline" again.
        offline = prefs.getString("offline", "0");
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        user_stock_id = prefs.getInt("user_stock_id", 0);
        IS_LUNCH_TIME = prefs.getString("IS_LUNCH_TIME", "F");
        ACTIVATE_AFTER = prefs.getString("ACTIVATE_AFTER", "");
        LUNCH_LENGTH = prefs.getString("LUNCH_LENGTH", "");
        Log.v("lunch Time", IS_LUNCH_TIME);
        /** NEXT HANDLER CHECKING LUNCH PER MINUTE*/
        checkIfLunchHandler = new Handler();
        // The first run comes 60 seconds after the view is built, and each run posts the next one.
        // onResume already checks lunch at once through checkIfStartDay.
        checkIfLunchHandler.postDelayed(new Runnable(){
            public void run(){
                checkIfShowLunch();
                checkIfLunchHandler.postDelayed(this, 60*1000);
            }
        }, 60*1000);

        /**service listview setting after jobs is clicked*/
        listView = (ListView) myFragmentView.findViewById(R.id.listView_service);
        // Opens the serviceedit screen for the tapped job, passing its ids, its offline flag and
        // the day state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A clicked view without servicefind_sell_det_id is ignored, so only job rows
                // start the edit screen.
                TextView sell_det_id = (TextView) view.findViewById(R.id.servicefind_sell_det_id);
                if (sell_det_id != null) {
                    TextView sell_doc_id = (TextView) view.findViewById(R.id.servicefind_sell_doc_id);
                    TextView task_queue_id = (TextView) view.findViewById(R.id.servicefind_task_queue_id);
                    Intent intent = new Intent(getActivity(), serviceedit.class);
                    // The ids come from hidden text fields that the SimpleAdapter filled from
                    // SELL_DOC_ID, SELL_DET_ID and TASK_QUEUE_ID. Each must be numeric text for
                    // parseInt.
                    intent.putExtra("SELL_DOC_ID", Integer.parseInt(sell_doc_id.getText().toString()));
                    intent.putExtra("SELL_DET_ID", Integer.parseInt(sell_det_id.getText().toString()));
                    intent.putExtra("TASK_QUEUE_ID", Integer.parseInt(task_queue_id.getText().toString()));
                    int isTask = 0;
                    // isTask is 1 only for a positive TASK_QUEUE_ID. For example, "0" gives 0 and
                    // "12" gives 1.
                    if (Integer.parseInt(task_queue_id.getText().toString())>0){
                        isTask=1;
                    }
                    // The list has a header view at position 0, so the rows are shifted by one.
                    // The first job, at position 1, reads listHash index 0.
                    intent.putExtra("offline", listHash.get(position - 1).get("offline"));
                    intent.putExtra("isTask", isTask);
                    // The day state is passed as the string "1" or "0", not as a boolean.
                    if(day_started) {
                        intent.putExtra("day_started", "1");
                    }else{
                        intent.putExtra("day_started", "0");
                    }
                    startActivity(intent);
                }
            }
        });

        /**serviceFind TextView element call - STARTS*/
        serviceFind = (TextView) getActivity().findViewById(R.id.sell_docfindDates);
        // The activity's search icon is hidden while this fragment is shown.
        ImageView searchnew = (ImageView) getActivity().findViewById(R.id.searchnew);
        searchnew.setVisibility(View.GONE);
        // Starts browsing at today's date and shows it as dd.MM.yyyy in serviceFind. For example,
        // day 5 of month index 2 shows "05.03." followed by the year.
        cal = Calendar.getInstance();
        //getting this month today date
        int mm = Calendar.getInstance().get(Calendar.MONTH) + 1;
        //setting this month today date
        serviceFind.setText(zeroNumber(Calendar.getInstance().get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + Calendar.getInstance().get(Calendar.YEAR));
        /**serviceFind TextView element call - ENDS*/

        /**Switching between next and previous day with arrows - STARTS*/
        final ImageView selldocfind_arrow_right = (ImageView) getActivity().findViewById(R.id.selldocfind_arrow_right);
        final ImageView selldocfind_arrow_calendar = (ImageView) getActivity().findViewById(R.id.selldocfind_arrow_calendar);
        final ImageView selldocfind_arrow_left = (ImageView) getActivity().findViewById(R.id.selldocfind_arrow_left);
        // The next-day arrow: pressing shows the orange icon, and releasing restores the icon and
        // moves one day forward.
        selldocfind_arrow_right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selldocfind_arrow_right.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow_right_orange));
                        break;
                    case MotionEvent.ACTION_UP:
                        selldocfind_arrow_right.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow_right));
                        // Calendar.add rolls over month and year ends. For example, one day after
                        // the last day of a month is the first day of the next month.
                        cal.add(Calendar.DATE, 1);
                        int mm = cal.get(Calendar.MONTH) + 1;
                        serviceFind.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));
                        // The filter range is set to the same single day, so a later filtered
                        // search starts from the day being browsed.
                        TextView servicePlannedDate_from = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_from);
                        TextView servicePlannedDate_to = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_to);
                        servicePlannedDate_from.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));
                        servicePlannedDate_to.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));

                        // false means loadJobs uses the local list for today in offline mode, and
                        // otherwise the single-day server query.
                        loadJobs(false);
                        break;
                }
                // Returning true consumes every touch, so this listener alone handles the arrow,
                // and only press and release are acted on.
                return true;
            }
        });
        // Mirrors the right arrow but moves one day back.
        selldocfind_arrow_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selldocfind_arrow_left.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow_left_orange));
                        break;
                    case MotionEvent.ACTION_UP:
                        selldocfind_arrow_left.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow_left));
                        cal.add(Calendar.DATE, -1);
                        int mm = cal.get(Calendar.MONTH) + 1;
                        serviceFind.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));
                        TextView servicePlannedDate_from = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_from);
                        TextView servicePlannedDate_to = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_to);
                        servicePlannedDate_from.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));
                        servicePlannedDate_to.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));

                        loadJobs(false);
                        break;

                }
                return true;
            }
        });
        /**Switching between next and previous day with arrows - ENDS*/

        /**Calendar pop up dialog - STARTS*/
        selldocfind_arrow_calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the shown day into year, month and day so the picker opens on it. If
                // parsing fails, the previous seed values are kept.
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                    cal.setTime(dateFormat.parse(serviceFind.getText().toString()));
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }
                DatePickerDialog picker = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int selectedyear,
                                                  int selectedmonth, int selectedday) {
                                // Keeps cal in step with the picked day, so the arrows continue
                                // from it. Unlike the arrows, this does not change the filter
                                // range fields.
                                cal.set(selectedyear, selectedmonth, selectedday);
                                serviceFind.setText(zeroNumber(selectedday) + "." + zeroNumber(selectedmonth + 1) + "." + selectedyear);
                                loadJobs(false);
                            }
                        }, year, month, day);
                picker.show();
            }
        });
        /**Calendar pop up dialog - ENDS*/

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.footer_servicefind, null);
        // The footer is added and the adapter cleared, so the list starts empty until a jobs reply
        // arrives.
        listView.addFooterView(footerView);
        listView.setAdapter(null);

        Button end_day = (Button) myFragmentView.findViewById(R.id.end_day);
        // The button label is swapped when the host contains this substring. The button's action
        // stays the same.
        if(host.toLowerCase().contains("strops")){
            end_day.setText(myFragmentView.getResources().getString(R.string.time_to_rest));
        }
        // Ending the day asks for confirmation first. Cancel does nothing.
        end_day.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setMessage(R.string.want_to_end_day).setCancelable(false).setNegativeButton(getActivity().getString(R.string.cancel), null)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Map<String, String> userMap = new HashMap<String, String>();
                                userMap.put("user_id", user_id + "");
                                // Sends only user_id under the "endDay" task. Because its reply
                                // has no lunch marker, processFinish reads "success" and shows the
                                // day-ended or error dialog.
                                Request de = new Request("endDay", userMap, getContext(), true, getString(R.string.end_day), true);
                                de.delegate = serviceFragment.this;
                                de.execute();
                                // day_started is cleared right away, before the reply arrives. The
                                // reply clears it again either way.
                                day_started = false;
                            }
                        })
                        .show();
            }
        });

        // Resets browsing to today and sets both filter range fields to today, then reloads.
        Button service_today = (Button) getActivity().findViewById(R.id.service_today);
        service_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal = Calendar.getInstance();
                //getting this month today date
                int mm = Calendar.getInstance().get(Calendar.MONTH) + 1;
                //setting this month today date
                serviceFind.setText(zeroNumber(Calendar.getInstance().get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + Calendar.getInstance().get(Calendar.YEAR));

                TextView servicePlannedDate_from = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_from);
                TextView servicePlannedDate_to = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_to);
                servicePlannedDate_from.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));
                servicePlannedDate_to.setText(zeroNumber(cal.get(Calendar.DATE)) + "." + zeroNumber(mm) + "." + cal.get(Calendar.YEAR));

                loadJobs(false);
            }
        });

        // The today button is shown only on screens with a diagonal of 9 inches or more.
        if( diagonalInches < 9) {
            service_today.setVisibility(View.GONE);
        }

        View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_servicefind, null);
        // This header is why list positions are one ahead of listHash indexes in onItemClick.
        listView.addHeaderView(headerView);
        // The loaded counter is hidden until a reply reports that loading is incomplete.
        myFragmentView.findViewById(R.id.loaded).setVisibility(View.GONE);

        final LinearLayout tv_header = (LinearLayout) myFragmentView.findViewById(R.id.tv_header);
        // Tapping the header opens the filter panel, and tapping header_tex2 closes it.
        tv_header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnOnFilters();
            }
        });
        /** FOR 2 VERSION OF FILTER BUTTON*/
        TextView tv_header_2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
        tv_header_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnOffFilters();
            }
        });
        Button search = (Button) myFragmentView.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffFilters();
                // turnOffFilters sets moreFilter to false, but true is passed here explicitly, so
                // this search still uses the date range and the client filter.
                loadJobs(true);
            }
        });

        final AutoCompleteTextView input_client = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_client);
        final TextView input_client_id = (TextView) myFragmentView.findViewById(R.id.input_client_id);

        // Fills the client field from the Autocomplete helper. input_client_id is the field that
        // loadJobs reads as CLIENT_ID.
        Autocomplete autocomplete = new Autocomplete(getActivity());
        autocomplete.getClients();
        IDS = autocomplete.getIDS();
        NAMES = autocomplete.getValues();
        autocomplete.initAutocomplete(input_client, input_client_id);

        final TextView servicePlannedDate_from = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_from);
        final TextView servicePlannedDate_to = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_to);
        // A local Calendar, separate from the field cal used by the arrows. It only seeds today's
        // date into year, month and day.
        final Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        // Both range fields start at today, so an unchanged filtered search covers just today.
        servicePlannedDate_from.setText(zeroNumber(day) + "." + zeroNumber((month + 1)) + "." + year);
        servicePlannedDate_to.setText(zeroNumber(day) + "." + zeroNumber((month + 1)) + "." + year);

        // The range start picker opens on the date currently in the field.
        servicePlannedDate_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateFromario = servicePlannedDate_from.getText().toString();
                Calendar cal = Calendar.getInstance();
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                    cal.setTime(dateFormat.parse(dateFromario));
                    year_from = cal.get(Calendar.YEAR);
                    month_from = cal.get(Calendar.MONTH);
                    day_from = cal.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }
                DatePickerDialog picker = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int selectedyear,
                                                  int selectedmonth, int selectedday) {
                                // Only the text changes here. Nothing loads until Search is
                                // pressed.
                                servicePlannedDate_from.setText(zeroNumber(selectedday) + "." + zeroNumber(selectedmonth + 1) + "." + selectedyear);
                                Log.v("zeroNumber", zeroNumber(selectedday) + "." + zeroNumber(selectedmonth + 1) + "." + selectedyear);
                            }
                        }, year_from, month_from, day_from);
                picker.show();
            }
        });

        // Same flow as the start field, for the range end.
        servicePlannedDate_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateFromario = servicePlannedDate_to.getText().toString();
                Calendar cal = Calendar.getInstance();
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                    cal.setTime(dateFormat.parse(dateFromario));
                    year_to = cal.get(Calendar.YEAR);
                    month_to = cal.get(Calendar.MONTH);
                    day_to = cal.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }
                DatePickerDialog picker = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int selectedyear,
                                                  int selectedmonth, int selectedday) {
                                servicePlannedDate_to.setText(zeroNumber(selectedday) + "." + zeroNumber(selectedmonth + 1) + "." + selectedyear);
                                Log.v("zeroNumber", zeroNumber(selectedday) + "." + zeroNumber(selectedmonth + 1) + "." + selectedyear);
                            }
                        }, year_to, month_to, day_to);
                picker.show();
            }
        });

        final Button start_day_button = (Button) myFragmentView.findViewById(R.id.start_day_button);
        if(host.toLowerCase().contains("strops")){
            // The start-day label is swapped for the same host substring.
            start_day_button.setText(myFragmentView.getResources().getString(R.string.im_in_job));
        }

        final Button start_lunch_button = (Button) myFragmentView.findViewById(R.id.start_lunch_button);
        final Button end_lunch_button = (Button) myFragmentView.findViewById(R.id.end_lunch_button);
        // Starts a lunch: stores its start time locally, switches the lunch buttons, and tells the
        // server.
        start_lunch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /** DETERMINE THE TIME*/
                Calendar cal = Calendar.getInstance();
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);
                int seconds = cal.get(Calendar.SECOND);
                /** STORING VARIABLES*/
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                /** SAVING STARTED LUNCH*/
                editor.putInt("startedLunchIsStarted", 1);
                // checkIfShowLunch adds lunchTime to these values to rebuild the countdown, even
                // after the view or the app was closed.
                editor.putInt("startedLunchAtHours", hours);
                editor.putInt("startedLunchAtMinute", minutes);
                editor.putInt("startedLunchAtSeconds", seconds);
                // apply writes in the background, but later reads through the same preferences
                // object see the new values at once.
                editor.apply();
                // The start-lunch button is swapped for the end-lunch button. Its countdown label
                // is filled by checkIfShowLunch's handler.
                start_lunch_button.setVisibility(View.GONE);
                Button end_lunch_button = (Button) myFragmentView.findViewById(R.id.end_lunch_button);
                end_lunch_button.setVisibility(View.VISIBLE);

                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("user_id", user_id + "");
                userMap.put("startLunch", "T");
                // The lunch start uses the "startDay" task with startLunch "T", so its reply goes
                // through the same startDay branch of processFinish.
                Request de = new Request("startDay", userMap, getContext(), true, getString(R.string.startingLunch), true);
                de.delegate = serviceFragment.this;
                de.execute();
            }
        });

        end_lunch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The inflated view is also kept in myFragmentView, which every other method reads.
        return myFragmentView;
    }

    /** ENDING LUNCH*/
    public void endLunch() {

        // Ends a lunch. When an activity is present, it clears the lunch keys, records today in
        // "endedlunch" so lunch is not offered again today, and hides both lunch buttons. In every
        // case it sends the "endDay" task with endLunch "T".
        if(getActivity()!=null && getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE) != null) {

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
            /** SAVING STARTED LUNCH*/
            editor.putInt("startedLunchIsStarted", 0);
            editor.putInt("startedLunchAtHours", 0);
            editor.putInt("startedLunchAtMinute", 0);
            editor.putInt("startedLunchAtSeconds", 0);
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Calendar cal = Calendar.getInstance();
            String thisDate = dateFormat.format(cal.getTime());
            // Uses the dd.MM.yyyy pattern that checkIfShowLunch compares against.
            editor.putString("endedlunch", thisDate);
            editor.apply();
            Map<String, String> userMap = new HashMap<String, String>();
            userMap.put("user_id", user_id + "");
            userMap.put("endLunch", "T");
            // The reply reaches the endDay branch. If it carries IS_LUNCH, that branch hides the
            // lunch buttons and shows the start-day button.
            Request de = new Request("endDay", userMap, getContext(), true, getString(R.string.end_lunch), true);
            de.delegate = serviceFragment.this;
            de.execute();
            Button end_lunch_button = (Button) myFragmentView.findViewById(R.id.end_lunch_button);
            end_lunch_button.setVisibility(View.GONE);
            Button start_lunch_button = (Button) myFragmentView.findViewById(R.id.start_lunch_button);
            start_lunch_button.setVisibility(View.GONE);
        }else{
            // Without an activity, only the server is told. Preferences and buttons are left
            // unchanged.
            Map<String, String> userMap = new HashMap<String, String>();
            userMap.put("user_id", user_id + "");
            userMap.put("endLunch", "T");
            Request de = new Request("endDay", userMap, getContext(), true, getString(R.string.end_lunch), true);
            de.delegate = serviceFragment.this;
            de.execute();
        }
    }

    /**
     * Loads jobs in one of three ways. Today with no filter in offline mode uses the local
     * "getTodayServices" task. With filterMore true, the server gets the date range and an
     * optional client. Otherwise the server gets the single browsed day.
     */
    public void loadJobs(boolean filterMore) {
        Date today = Calendar.getInstance().getTime();
        System.out.println("Current time => " + today);
        DateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
        // Formatted as dd.MM.yyyy so it can be compared with serviceFind's text.
        String thisDate = df2.format(today);
        TextView servicePlannedDate_from = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_from);
        TextView servicePlannedDate_to = (TextView) myFragmentView.findViewById(R.id.servicePlannedDate_to);
        EditText CLIENT_ID = (EditText) myFragmentView.findViewById(R.id.input_client_id);
        Map<String, String> Map = new HashMap<String, String>();
        // Example: in offline mode "1", browsing today without the filter reads local data, while
        // browsing yesterday still goes to the server.
        if ((serviceFind.getText().toString().equals(thisDate)) && !filterMore && offline.equals("1")) {
            // The local task gets an empty map. Its rows arrive as the listHash argument of
            // processFinish under "getTodayServices".
            Background bg = new Background("getTodayServices", Map, getActivity(), getView(), getString(R.string.loading_jobs), true);
            bg.delegate = serviceFragment.this;
            bg.execute(new String[0]);
            Log.v("loadingo", "today");
        } else if (filterMore) {
            // The range goes as DATE_FROM and DATE_TO, taken from the filter fields as shown, in
            // dd.MM.yyyy.
            Map.put("user_id", user_id + "");
            Map.put("DATE_FROM", servicePlannedDate_from.getText() + "");
            Map.put("DATE_TO", servicePlannedDate_to.getText() + "");
            // CLIENT_ID is sent only when the id field is not empty, so an empty field searches
            // across all clients.
            if(CLIENT_ID.getText().toString().length()>0) {
                Map.put("CLIENT_ID", CLIENT_ID.getText().toString() + "");
            }
            Request de = new Request("loadJobs", Map, getContext(), true, getString(R.string.loading_jobs), true);
            de.delegate = serviceFragment.this;
            de.execute();
            Log.v("loadingo", "month");

        } else {
            // The browsed day is sent as one DATE_FROM_TO value.
            Map.put("user_id", user_id + "");
            Map.put("DATE_FROM_TO", serviceFind.getText().toString());
            Log.v("loadingo", "else");
            /**sending request*/
            Request de = new Request("loadJobs", Map, getContext(), true, getString(R.string.loading_jobs), true);
            /**getting response*/
            de.delegate = serviceFragment.this;
            /**starting communication between server and app*/
            de.execute();
        }
    }

    /**
     * Forwards a URI to the host activity only while a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * offline is refreshed before checkIfStartDay, so the loadJobs call it makes uses the current
     * mode.
     */
    @Override
    public void onResume() {
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        offline = prefs.getString("offline", "0");
        /** CALLING SUPER*/
        super.onResume();
        checkIfStartDay();
    }

    /**
     * Restores the day state from the DAY_STARTED preference, shows the matching day button, sets
     * up the start-day click, then loads jobs and checks lunch.
     */
    public void checkIfStartDay() {
        /** RESTORING BACK AFTER CLOSE*/
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String dayStarted = prefs.getString("DAY_STARTED", "0");
        // Any value other than "1", including a missing key, counts as not started.
        day_started = false;
        if (dayStarted.equals("1")) {
            /** IF IS STARTED, WE UPDATE*/
            day_started = true;
        }
        Button start_day_button = (Button) myFragmentView.findViewById(R.id.start_day_button);
        // Only the matching button is made visible. The other one is left as it is.
        if (!day_started) {
            start_day_button.setVisibility(View.VISIBLE);
        } else {
            /** IF DAY IS STARTED THEN WE SHOW END DAY*/
            Button end_day = (Button) myFragmentView.findViewById(R.id.end_day);
            end_day.setVisibility(View.VISIBLE);
            day_started = true;
        }
        // A new listener is set on every resume. The button is disabled until the startDay reply
        // turns it back on, so repeated taps cannot queue several requests.
        start_day_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("user_id", user_id + "");
                myFragmentView.findViewById(R.id.start_day_button).setEnabled(false);
                Request de = new Request("startDay", userMap, getContext(), true, getString(R.string.starting_day), true);
                de.delegate = serviceFragment.this;
                de.execute();
            }
        });
        /**sending request*/
        loadJobs(moreFilter);
        /** CHECKING LUNCH*/
        checkIfShowLunch();

    }

    /**
     * Handles each task's reply by name. Replies for loadJobs, startDay, endDay, loadJobLoadup and
     * loadHoursToday are parsed from the JSON response. getTodayServices and checkIfStartDay use
     * the listHash argument instead.
     */
    @Override
    public void processFinish(String response, String task, List<HashMap<String, String>> listHash) {
        try {
            // Expects a "jobs" array and a "loaded" object with havetToLoad and loadedUp counts.
            if (task.equals("loadJobs")) {
                JSONObject json = new JSONObject(response);
                JSONArray jsonArray = json.getJSONArray("jobs");
                JSONObject jsonObject = json.getJSONObject("loaded");
                // The counts are read as doubles, so the counter text shows them in that form. For
                // example, 3 of 5 reads as "3.0/5.0".
                Double havetToLoadCount = jsonObject.getDouble("havetToLoad");
                Double loadedUpCount = jsonObject.getDouble("loadedUp");
                //showing indicators on top if not zero left to load
                if(havetToLoadCount>loadedUpCount){
                    Log.v("load", "kiwi");
                    getActivity().findViewById(R.id.bar_warning).setVisibility(View.VISIBLE);
                }else{
                    getActivity().findViewById(R.id.bar_warning).setVisibility(View.GONE);
                }
                // The difference is shown in the activity's loadup field. For example, 5 to load
                // with 3 loaded shows "2".
                int havetToLoad = jsonObject.getInt("havetToLoad") - jsonObject.getInt("loadedUp");
                EditText loadup_edit = (EditText) getActivity().findViewById(R.id.loadup_edit);
                loadup_edit.setText("" + havetToLoad);
                if (havetToLoadCount > loadedUpCount) {
                    TextView loadedText = (TextView) myFragmentView.findViewById(R.id.loaded);
                    loadedText.setText(getActivity().getResources().getString(R.string.loaded) + ": " + loadedUpCount + "/" + havetToLoadCount);
                    myFragmentView.findViewById(R.id.loaded).setVisibility(View.VISIBLE);
                } else {
                    myFragmentView.findViewById(R.id.loaded).setVisibility(View.GONE);
                }
                // A new list replaces the old one, so onItemClick and the adapter read only this
                // reply's rows.
                this.listHash = new ArrayList<HashMap<String, String>>();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        /**We don't put in commercials*/
                        if(!jsonArray.getJSONObject(i).has("isComm")) {
                            // Entries that have an "isComm" key are left out. If every entry has
                            // one, the list is still shown, empty, and the nothing-found bar is
                            // not shown.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("client_name", jsonArray.getJSONObject(i).get("title") + "");
                            map.put("description", jsonArray.getJSONObject(i).get("description").toString());
                            //checking if date dont equal
                            if (jsonArray.getJSONObject(i).get("date_start")!=null && jsonArray.getJSONObject(i).get("date_start").toString().equals(jsonArray.getJSONObject(i).get("date_end").toString()) ) {
                                // When the start and end dates match, the date shows once,
                                // followed by the time range. Otherwise both dates and times are
                                // shown.
                                map.put("date", jsonArray.getJSONObject(i).get("date_start").toString() + " " + jsonArray.getJSONObject(i).get("time_start").toString() + " - " + jsonArray.getJSONObject(i).get("time_end").toString());
                            } else {
                                if(jsonArray.getJSONObject(i).get("date_start")!=null) {
                                    map.put("date", jsonArray.getJSONObject(i).get("date_start").toString() + " " + jsonArray.getJSONObject(i).get("time_start").toString() + " - " + jsonArray.getJSONObject(i).get("date_end").toString() + " " + jsonArray.getJSONObject(i).get("time_end").toString());
                                }else {
                                    map.put("date", "");
                                    map.put("date", "");
                                }
                            }
                            map.put("SELL_DOC_ID", jsonArray.getJSONObject(i).get("SELL_DOC_ID").toString());
                            map.put("SELL_DET_ID", jsonArray.getJSONObject(i).get("SELL_DET_ID").toString());
                            map.put("TASK_QUEUE_ID", jsonArray.getJSONObject(i).get("TASK_QUEUE_ID").toString());
                            map.put("background", jsonArray.getJSONObject(i).get("background").toString());
                            // Server rows are marked "0", which onItemClick passes to the edit
                            // screen as "offline".
                            map.put("offline", "0");
                            map.put("phone", jsonArray.getJSONObject(i).get("phone").toString());
                            map.put("manager", jsonArray.getJSONObject(i).get("manager").toString());
                            map.put("user_name", jsonArray.getJSONObject(i).get("user_name").toString());
                            // Only payer and contact_persons are optional. Any other missing key
                            // throws, the catch at the end swallows it, and the list is not
                            // refreshed.
                            if (jsonArray.getJSONObject(i).has("payer")) {
                                map.put("payer", jsonArray.getJSONObject(i).get("payer").toString());
                            } else {
                                map.put("payer", "");
                            }
                            map.put("manager_phone", jsonArray.getJSONObject(i).get("manager_phone").toString());
                            map.put("contact_persons", jsonArray.getJSONObject(i).has("contact_persons") ? jsonArray.getJSONObject(i).get("contact_persons").toString() : "");
                            map.put("WORKER", jsonArray.getJSONObject(i).get("WORKER").toString());
                            this.listHash.add(map);
                        }
                    }
                    showServiceJobs();
                } else {
                    // The "nothing found" bar appears only when the jobs array itself is empty.
                    // The list is then cleared.
                    Snackbar snackbar = Snackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_LONG).setAction("Action", null);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.norgate_orange));
                    snackbar.show();
                    listView.setAdapter(null);
                }
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("user_id", user_id+"");


                // The hours summary is requested after a jobs load only for hosts that contain
                // this substring.
                if(host.contains("strops")) {
                    Request de = new Request("loadHoursToday", userMap, getContext(), true, getString(R.string.loading_hours), true);
                    de.delegate = serviceFragment.this;
                    de.execute();
                }
            }else if(task.equals("startDay")){
                // Reads response.success. 1 starts the day, -1 means no worker is linked to the
                // user, and any other value leaves the day not started.
                JSONObject json = new JSONObject(response);
                JSONObject jsonObject = json.getJSONObject("response");
                String isOK = jsonObject.getString("success");
                int success = Integer.parseInt(isOK);
                Button end_day=(Button) myFragmentView.findViewById(R.id.end_day);
                Button start_day_button=(Button) myFragmentView.findViewById(R.id.start_day_button);
                // Turns back on the button that was disabled when it was tapped.
                start_day_button.setEnabled(true);
                if(success==1){
                    end_day.setVisibility(View.VISIBLE);
                    start_day_button.setVisibility(View.GONE);
                    // Saves DAY_STARTED "1" to preferences and to the USERS table before the start
                    // time is recorded.
                    startOrEndDay("1");
                    day_started=true;
                    /** DETERMINE THE TIME*/
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    Calendar cal = Calendar.getInstance();
                    String thisDate = dateFormat.format(cal.getTime());
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    int minutes = cal.get(Calendar.MINUTE);
                    int seconds = cal.get(Calendar.SECOND);
                    /** RESTORING BACK AFTER CLOSE*/
                    SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    /** CHECK IF LUNCH HAS BEEN STARTED BEFORE PAUSING PROJECT*/
                    String startedDay = prefs.getString("startedDayForLunch", "");
                    Log.v("lunch startDay hours", hours + "");
                    Log.v("lunch startDay minutes", minutes + "");
                    Log.v("lunch startDay seconds", seconds + "");
                    Log.v("lunch startDay lunchTime", IS_LUNCH_TIME + "");
                    Log.v("lunch startDay startedDayForLunch", startedDay + "");
                    Log.v("lunch startDay thisDate", thisDate + "");
                    /** WRITING TO FILE*/
                    if(IS_LUNCH_TIME.equals("T") && !startedDay.equals(thisDate)){
                        Log.v("lunch startDay resetting data", "1");
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE).edit();
                        /** SAVING STARTED DAY*/
                        editor.putString("startedDayForLunch", thisDate.toLowerCase());
                        /** SAVING STARTED HOURS*/
                        editor.putInt("startedAtHour", hours);
                        editor.putInt("startedAtMinute", minutes);
                        editor.putInt("startedAtSeconds", seconds);
                        editor.apply();
                    }

                    checkIfShowLunch();
                }else if(success==-1){

                    // -1 shows a short notice and keeps the day not started.
                    Toast.makeText(getActivity(), getString(R.string.no_worker_related_to_user), Toast.LENGTH_SHORT).show();
                    end_day.setVisibility(View.GONE);
                    day_started=false;
                }else{
                    end_day.setVisibility(View.GONE);
                    day_started=false;
                }
            }else if(task.equals("endDay")) {
                // Used both for ending the day and for ending a lunch.
                JSONObject json = new JSONObject(response);
                JSONObject jsonObject = json.getJSONObject("response");
                /** GETTING TO KNOW IS IT START OF LUNCH OR END*/
                if(jsonObject.has("IS_LUNCH")){
                    String isLunchResponse = jsonObject.getString("IS_LUNCH");
                    Button start_lunch_button = (Button) myFragmentView.findViewById(R.id.start_lunch_button);
                    Button end_lunch_button = (Button) myFragmentView.findViewById(R.id.end_lunch_button);
                    start_lunch_button.setVisibility(View.GONE);
                    end_lunch_button.setVisibility(View.GONE);
                    /** HIDE ANY OF BUTTON AND SHOW DAY START BUTTON*/
                    Button start_day_button = (Button) myFragmentView.findViewById(R.id.start_day_button);
                    start_day_button.setVisibility(View.VISIBLE);
                    startOrEndDay("0");
                    if (isLunchResponse.equals("T")) {
                        return;
                    }
                }
                /** END OF LOOKING INTO LUNCH RESPONSE*/
                String isOK = jsonObject.getString("success");
                // Only success 1 stores DAY_STARTED "0". Any other value shows the error text and
                // leaves the stored state unchanged.
                int success = Integer.parseInt(isOK);
                String message = "";
                if(success==1){
                    message = getString(R.string.day_ended);
                    startOrEndDay("0");
                }else{
                    message = getString(R.string.error);
                }
                Button start_lunch_button = (Button) myFragmentView.findViewById(R.id.start_lunch_button);
                start_lunch_button.setVisibility(View.GONE);
                Button end_lunch_button = (Button) myFragmentView.findViewById(R.id.end_lunch_button);
                end_lunch_button.setVisibility(View.GONE);
                // The in-memory state is cleared whatever the result, even when the stored state
                // was not changed.
                day_started = false;

                // The dialog cannot be cancelled. Pressing ok hides end-day and shows start-day.
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setMessage(message).setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Button end_day=(Button) myFragmentView.findViewById(R.id.end_day);
                                Button start_day_button=(Button) myFragmentView.findViewById(R.id.start_day_button);
                                end_day.setVisibility(View.GONE);
                                start_day_button.setVisibility(View.VISIBLE);
                            }
                        })
                        .show();
                /** END OF END DAY CALL*/
                checkIfShowLunch();
            }else if(task.equals("checkIfStartDay")){
                // Reads DAY_STARTED from the first row of the listHash argument. An empty list
                // throws, and the catch at the end swallows it.
                day_started = false;
                Log.v("userMapSelect", listHash.toString());
                if (listHash.get(0).get("DAY_STARTED").equals("1")) {
                    /** IF IS STARTED, WE UPDATE*/
                    day_started = true;
                    Log.v("day_started", "true");
                } else {
                    Log.v("day_started", "false");
                }
                Button start_day_button = (Button) myFragmentView.findViewById(R.id.start_day_button);
                if (!day_started) {
                    start_day_button.setVisibility(View.VISIBLE);
                } else {
                    /** IF DAY IS STARTED THEN WE SHOW END DAY*/
                    Button end_day = (Button) myFragmentView.findViewById(R.id.end_day);
                    end_day.setVisibility(View.VISIBLE);
                    day_started = true;
                }
                // Same start-day wiring as in checkIfStartDay.
                start_day_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Map<String, String> userMap = new HashMap<String, String>();
                        userMap.put("user_id", user_id + "");
                        myFragmentView.findViewById(R.id.start_day_button).setEnabled(false);
                        Request de = new Request("startDay", userMap, getContext(), true, getString(R.string.starting_day), true);
                        de.delegate = serviceFragment.this;
                        de.execute();
                    }
                });
                /**sending request*/
                loadJobs(moreFilter);
                /** CHECKING LUNCH*/
                checkIfShowLunch();
            } else if(task.equals("getTodayServices")) {
                // The local rows arrive as the listHash argument, not as the response string, and
                // replace the shown list as they are.
                this.listHash = listHash;
                Log.v("listHash", this.listHash.toString());
                showServiceJobs();
                DBManager dbManager = new DBManager(getActivity());
                // While a network is available, the load-up counts are still fetched from the
                // server for the offline list.
                if(dbManager.isNetworkAvailable()) {
                    Map<String, String> userMap = new HashMap<String, String>();
                    userMap.put("user_id", user_id + "");
                    Request de = new Request("loadJobLoadup", userMap, getContext(), true, getString(R.string.loading_loadup), true);
                    de.delegate = serviceFragment.this;
                    de.execute();
                    Log.v("loadingo", "month");
                }
            }else if(task.equals("loadJobLoadup")) {
                // Uses the same "loaded" counts and indicators as the loadJobs branch.
                JSONObject json = new JSONObject(response);
                JSONObject jsonObject = json.getJSONObject("loaded");
                Double havetToLoadCount = jsonObject.getDouble("havetToLoad");
                Double loadedUpCount = jsonObject.getDouble("loadedUp");
                //showing indicators on top if not zero left to load
                if(havetToLoadCount>loadedUpCount){
                    Log.v("load", "kiwi");
                    getActivity().findViewById(R.id.bar_warning).setVisibility(View.VISIBLE);
                }else{
                    getActivity().findViewById(R.id.bar_warning).setVisibility(View.GONE);
                }
                int havetToLoad = jsonObject.getInt("havetToLoad") - jsonObject.getInt("loadedUp");
                EditText loadup_edit = (EditText) getActivity().findViewById(R.id.loadup_edit);
                loadup_edit.setText("" + havetToLoad);
                if (havetToLoadCount > loadedUpCount) {
                    TextView loadedText = (TextView) myFragmentView.findViewById(R.id.loaded);
                    loadedText.setText(getActivity().getResources().getString(R.string.loaded) + ": " + loadedUpCount + "/" + havetToLoadCount);
                    myFragmentView.findViewById(R.id.loaded).setVisibility(View.VISIBLE);
                } else {
                    myFragmentView.findViewById(R.id.loaded).setVisibility(View.GONE);
                }
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("user_id", user_id+"");

                // Unlike the loadJobs branch, this always goes on to request the hours summary.
                Request de = new Request("loadHoursToday", userMap, getContext(), true, getString(R.string.loading_hours), true);
                de.delegate = serviceFragment.this;
                de.execute();
            }else if(task.equals("loadHoursToday")){
                // Expects five hour:minute strings: inside, outside, overwork, qual and road.
                JSONObject jsonObject = new JSONObject(response);
                String inside_user = jsonObject.getString("inside");
                String outside_user = jsonObject.getString("outside");
                String overwork_user = jsonObject.getString("overwork");
                String qual_user = jsonObject.getString("qual");
                String road_user = jsonObject.getString("road");

                TextView inside_user_view=(TextView) myFragmentView.findViewById(R.id.textView_inside);
                TextView outside_user_view=(TextView) myFragmentView.findViewById(R.id.textView_outside);
                TextView overwork_user_view=(TextView) myFragmentView.findViewById(R.id.textView_overwork);
                TextView qual_user_view=(TextView) myFragmentView.findViewById(R.id.textView_qual);
                TextView road_user_view=(TextView) myFragmentView.findViewById(R.id.textView_road);

                // "00:00" hides a line. Any other value shows it as the label, " - ", and the
                // value.
                if(inside_user.equals("00:00")){
                    inside_user_view.setVisibility(View.GONE);
                }else{
                    inside_user_view.setText(getString(R.string.inside) + " - " + inside_user);
                    inside_user_view.setVisibility(View.VISIBLE);
                }

                if(outside_user.equals("00:00")){
                    outside_user_view.setVisibility(View.GONE);
                }else{
                    outside_user_view.setText(getString(R.string.outside) + " - " + outside_user);
                    outside_user_view.setVisibility(View.VISIBLE);
                }

                if(overwork_user.equals("00:00")){
                    overwork_user_view.setVisibility(View.GONE);
                }else{
                    overwork_user_view.setText(getString(R.string.overwork) + " - " + overwork_user);
                    overwork_user_view.setVisibility(View.VISIBLE);
                }

                if(qual_user.equals("00:00")){
                    qual_user_view.setVisibility(View.GONE);
                }else{
                    qual_user_view.setText(getString(R.string.qual) + " - " + qual_user);
                    qual_user_view.setVisibility(View.VISIBLE);
                }

                if(road_user.equals("00:00")){
                    road_user_view.setVisibility(View.GONE);
                }else{
                    road_user_view.setText(getString(R.string.road) + " - " + road_user);
                    road_user_view.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e) {
            // Any parse error or missing key ends the current branch here. Views updated before
            // the error stay as they are.
            System.out.println(e);
        }
    }

    /**
     * Binds listHash to the list through a SimpleAdapter, then adjusts each row's visibility,
     * colours, icon and phone action in getView.
     */
    public void showServiceJobs(){
        // from and to pair up by index. For example, "phone" fills R.id.phone, which getView then
        // reads to decide whether calling is offered.
        String[] from = new String[]{"client_name", "payer", "contact_persons", "manager", "description", "phone", "date", "SELL_DOC_ID", "SELL_DET_ID", "TASK_QUEUE_ID"};
        int[] to = new int[]{R.id.servicefind_client_name, R.id.servicefind_payer, R.id.servicefind_contact_persons, R.id.servicefind_created_by_manager, R.id.servicefind_description, R.id.phone, R.id.servicefind_service_date, R.id.servicefind_sell_doc_id, R.id.servicefind_sell_det_id, R.id.servicefind_task_queue_id};
        // Rows are recycled, so each optional line is set to either visible or gone in every call.
        // This keeps a reused row from showing stale content.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), listHash, R.layout.service_list, from, to) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                try {
                    TextView servicefind_description_title = (TextView) view.findViewById(R.id.servicefind_description_title);
                    servicefind_description_title.setText(getResources().getString(R.string.notes) + ": ");
                    TextView servicefind_service_date_title = (TextView) view.findViewById(R.id.servicefind_service_date_title);
                    servicefind_service_date_title.setText(getString(R.string.completion_date));
                    // The notes title and text are hidden when the description is blank after
                    // trimming.
                    if (listHash.get(position).get("description").trim().equals("")) {
                        view.findViewById(R.id.servicefind_description_title).setVisibility(View.GONE);
                        view.findViewById(R.id.servicefind_description).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.servicefind_description_title).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.servicefind_description).setVisibility(View.VISIBLE);
                    }
                    // "background" must be a colour string that Color.parseColor accepts. A bad
                    // value throws, and the rest of this row's setup is skipped.
                    view.setBackgroundColor(Color.parseColor(listHash.get(position).get("background")));
                    if (listHash.get(position).get("manager").trim().equals("")) {
                        view.findViewById(R.id.servicefind_created_by_manager).setVisibility(View.GONE);
                        view.findViewById(R.id.servicefind_created_by_manager_title).setVisibility(View.GONE);
                    } else {
                        TextView textView_manager = (TextView) view.findViewById(R.id.servicefind_created_by_manager);
                        TextView textView_manager_title = (TextView) view.findViewById(R.id.servicefind_created_by_manager_title);
                        String manager = listHash.get(position).get("manager") + "";
                        String manager_title = getString(R.string.project_manager) + ": ";
                        String ManagerNumber = listHash.get(position).get("manager_phone");
                        // A non-empty manager_phone is added in brackets after the manager's name.
                        if (ManagerNumber.length() > 0) {
                            manager += " (" + listHash.get(position).get("manager_phone") + ") ";
                        }
                        textView_manager.setText(manager);
                        textView_manager_title.setText(manager_title);
                        textView_manager.setVisibility(View.VISIBLE);
                        textView_manager_title.setVisibility(View.VISIBLE);
                    }
                    if (listHash.get(position).get("user_name").trim().equals("")) {
                        view.findViewById(R.id.servicefind_created_by_user).setVisibility(View.GONE);
                        view.findViewById(R.id.servicefind_created_by_user_title).setVisibility(View.GONE);
                    } else {
                        TextView textView_user = (TextView) view.findViewById(R.id.servicefind_created_by_user);
                        TextView textView_user_title = (TextView) view.findViewById(R.id.servicefind_created_by_user_title);
                        String userText = listHash.get(position).get("user_name") + "";
                        String userTitleText = getString(R.string.created) + ": ";
                        textView_user.setText(userText);
                        textView_user_title.setText(userTitleText);
                        textView_user.setVisibility(View.VISIBLE);
                        textView_user_title.setVisibility(View.VISIBLE);
                    }

                    // Worker is shown only when it is set and the host matches

                    if (!listHash.get(position).get("WORKER").trim().equals("") ) {
                        // This is the only per-host difference inside a row.
                        if (host.toLowerCase().contains("tehbalt")) {
                            TextView worker = (TextView) view.findViewById(R.id.servicefind_worker);
                            TextView worker_title = (TextView) view.findViewById(R.id.servicefind_worker_title);
                            String workerText = listHash.get(position).get("WORKER") + "";
                            String workerTitle = getString(R.string.worker) + ": ";
                            worker.setText(workerText);
                            worker_title.setText(workerTitle);
                            worker.setVisibility(View.VISIBLE);
                            worker_title.setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.servicefind_worker).setVisibility(View.GONE);
                            view.findViewById(R.id.servicefind_worker_title).setVisibility(View.GONE);
                        }
                    } else {
                        view.findViewById(R.id.servicefind_worker).setVisibility(View.GONE);
                        view.findViewById(R.id.servicefind_worker_title).setVisibility(View.GONE);
                    }

                    // Contact persons come from the JSON or are empty, so a job without them shows
                    // no contact line.
                    if (listHash.get(position).get("contact_persons").trim().equals("")) {
                        view.findViewById(R.id.servicefind_contact_persons).setVisibility(View.GONE);
                        view.findViewById(R.id.servicefind_contact_persons_title).setVisibility(View.GONE);
                    } else {
                        TextView contact_persons = (TextView) view.findViewById(R.id.servicefind_contact_persons);
                        TextView contact_persons_title = (TextView) view.findViewById(R.id.servicefind_contact_persons_title);
                        String contact_persons_text = listHash.get(position).get("contact_persons") + "";
                        String contact_persons_title_text = getString(R.string.contact_persons) + ": ";
                        contact_persons.setText(contact_persons_text);
                        contact_persons_title.setText(contact_persons_title_text);
                        contact_persons.setVisibility(View.VISIBLE);
                        contact_persons_title.setVisibility(View.VISIBLE);
                    }
                    // Payer is compared without trimming, so only an exact empty string hides it.
                    if (listHash.get(position).get("payer").equals("")) {
                        view.findViewById(R.id.servicefind_payer).setVisibility(View.GONE);
                    } else {
                        ((TextView) view.findViewById(R.id.servicefind_payer)).setText(getString(R.string.client_payer) + ": " + (String) listHash.get(position).get("payer"));
                        view.findViewById(R.id.servicefind_payer).setVisibility(View.VISIBLE);
                    }

                    ImageView typeIcon = (ImageView) view.findViewById(R.id.typeIcon);
                    // Later checks override earlier ones. For example, SELL_DET_ID "5" with
                    // TASK_QUEUE_ID "9" shows the calendar icon.
                    if (!listHash.get(position).get("SELL_DOC_ID").equals("0")) {
                        typeIcon.setImageResource(R.drawable.document);
                    }
                    if (!listHash.get(position).get("SELL_DET_ID").equals("0")) {
                        typeIcon.setImageResource(R.drawable.detail);
                    }
                    if (!listHash.get(position).get("TASK_QUEUE_ID").equals("0")) {
                        typeIcon.setImageResource(R.drawable.ic_calendar_new);
                    }
                    final TextView phone = (TextView) view.findViewById(R.id.phone);
                    ImageView phoneImage = (ImageView) view.findViewById(R.id.phoneImage);
                    // The number was bound by the adapter from the "phone" key. An empty number
                    // hides both the text and the icon.
                    if (phone.getText().toString().length() > 0) {
                        phone.setVisibility(View.VISIBLE);
                        phoneImage.setVisibility(View.VISIBLE);
                        // The number and the icon open the same confirmation, so either one places
                        // the call.
                        phone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new android.support.v7.app.AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.want_to_call).setCancelable(false).setNegativeButton(getString(R.string.cancel), null)
                                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // ACTION_CALL dials directly, without the dialer
                                                // screen, so the app needs the CALL_PHONE
                                                // permission.
                                                Intent intent = new Intent(Intent.ACTION_CALL);
                                                intent.setData(Uri.parse("tel:" + phone.getText().toString()));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        })
                                        .show();
                            }
                        });
                        phoneImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new android.support.v7.app.AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.want_to_call).setCancelable(false).setNegativeButton(getString(R.string.cancel), null)
                                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Intent intent = new Intent(Intent.ACTION_CALL);
                                                intent.setData(Uri.parse("tel:" + phone.getText().toString()));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        phone.setVisibility(View.GONE);
                        phoneImage.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                }
                // The row is returned even when styling failed partway through, with the adapter's
                // bound texts only.
                return view;
            }

        };
        // A new adapter is made on every call, bound to the current listHash.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Pads a number below 10 to two digits for dates and times. 7 gives "07", and 12 gives "12".
     */
    public String zeroNumber(int number) {
        String returnable = "";
        if (number < 10) {
            returnable = "0" + number;
        } else {
            returnable = number + "";
        }
        return returnable;
    }

    /**
     * Stores the day state ("1" started, "0" ended) in the DAY_STARTED preference and in the USERS
     * table. checkIfStartDay reads the preference on the next resume.
     */
    public void startOrEndDay(String action) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE).edit();
        editor.putString("DAY_STARTED", action);
        editor.apply();
        DBManager dbManager = new DBManager(getActivity());
        dbManager.open();
        Map<String, String> userMapUpdate = new HashMap<String, String>();
        Map<String, String> userMapWhere = new HashMap<String, String>();
        userMapUpdate.put("DAY_STARTED", action);
        userMapWhere.put("HOST", host);
        userMapWhere.put("USER_ID", user_id + "");
        Log.v("userMapInsert", userMapUpdate.toString());
        // The update sets DAY_STARTED, with this host and user id as the where values. "LIKE" and
        // "AND" are passed through to DBManager.update.
        dbManager.update("USERS", userMapUpdate, userMapWhere, "LIKE", "AND");
        dbManager.close();
    }

    /**
     * Closes the filter panel and clears moreFilter. The range and client values are kept for the
     * next search.
     */
    public void turnOffFilters(){

        TextView header_text = (TextView) myFragmentView.findViewById(R.id.header_text);
        TextView header_tex2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);

        header_text.setVisibility(View.VISIBLE);
        header_tex2.setVisibility(View.GONE);

        myFragmentView.findViewById(R.id.main_filters).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.input_client).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.servicePlannedDate).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.servicePlannedDate_title).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.servicePlannedDate_from).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.servicePlannedDate_to).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.search).setVisibility(View.GONE);

        // servicePlannedDateTo may be missing from the inflated layout, so it is checked for null
        // first.
        if( myFragmentView.findViewById(R.id.servicePlannedDateTo)!=null) {
            myFragmentView.findViewById(R.id.servicePlannedDateTo).setVisibility(View.GONE);
        }
        moreFilter = false;
    }

    /**
     * Opens the filter panel and sets moreFilter, so the next resume reloads with the range
     * filter.
     */
    public void turnOnFilters(){
        myFragmentView.findViewById(R.id.header_text).setVisibility(View.GONE);
        ((TextView) myFragmentView.findViewById(R.id.header_tex2)).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.main_filters).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.input_client).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.servicePlannedDate).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.servicePlannedDate_title).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.servicePlannedDate_from).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.servicePlannedDate_to).setVisibility(View.VISIBLE);
        if( myFragmentView.findViewById(R.id.servicePlannedDateTo)!=null) {
            myFragmentView.findViewById(R.id.servicePlannedDateTo).setVisibility(View.VISIBLE);
        }
        myFragmentView.findViewById(R.id.search).setVisibility(View.VISIBLE);
        moreFilter = true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the URI that onButtonPressed forwards.
         */
        void onFragmentInteraction(Uri uri);
    }
}
