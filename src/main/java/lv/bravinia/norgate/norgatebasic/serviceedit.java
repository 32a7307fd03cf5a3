/*
 * Activity screen with a bottom navigation bar that switches between a service panel and a notes
 * panel. The fields hold state that other activity code is expected to fill before a tab is
 * chosen, notably host and carNotes. On the notes tab, the listener merges every NOTE_ID from
 * carNotes into a comma-separated list saved under "NOTES" in the "MyPrefsFile" preferences, then
 * replaces the notes tab icon. Later visits read that list back and append only ids not already
 * stored, so the saved list keeps growing without duplicates.
 *
 * Runs a service job screen. Replies from Background tasks arrive in processFinish together with a
 * function name, and each branch does one of three things: fills the form, rebuilds the sellDets
 * rows, or updates one row's start, pause and stop state. A loadJob reply fills every field from
 * JSON. The getTodayServices path fills the fields from a list of maps and then requests
 * getTodayServicesDets, whose branch in turn calls loadNotes. SELL_DOC_ID, TASK_QUEUE_ID, isTask,
 * host and the coordinate fields are read by all branches. Visibility of the three top action
 * images is set first by manipulateJob and then narrowed by the distance, row and day checks, so
 * the later steps win.
 *
 * Drives the screen for editing one service job: it reads the job identifiers and mode flags from
 * the launching intent and stored settings, shows or hides rows by mode and server host, and wires
 * the add-spare dialog, notes, summary and GPS refresh. Whether new spare lines go to the local
 * database or to the server depends on the offline flag, which onCreate settles before any
 * listener can read it. The goods search fills goods_ids and mixed_names as parallel lists, and
 * the dropdown position indexes goods_ids. loadJob runs once after all wiring, again when a
 * location fix arrives, and after an offline spare save with no network.
 *
 * Runs the screen for editing a service job: client and car autocomplete fields, a work-type
 * spinner filled from the local WORK_TYPES table, and start, end and verification date and time
 * fields that open picker dialogs. Substrings of the host string switch on extra behaviour: a
 * contact-person spinner, a fixed location read from shared preferences, and serial-number
 * variants in the car lookup. Choosing a client drives the car lookup, because a change to the
 * client name field rebuilds the car autocomplete, filtered by that client or unfiltered. loadJob
 * either builds one blank row for a new job, or sends a Background task (offline) or a Request
 * (online), with this activity as the delegate that receives the reply. host, SELL_DET_ID and
 * TASK_QUEUE_ID must be set before initClientAutocomplete runs, and task_type before
 * fillWorkTypes.
 *
 * Saves a service job from the edit screen and wires the job status buttons. saveJob registers a
 * click handler on the save button. That handler reads the form fields into one key-value map,
 * picking local-database keys or server keys by the offline flag. It then checks that a new job or
 * task has a client and at least one worker, and either writes SERVICES and SERVICES_DETS rows
 * locally before a background sync or sends the map to the server with this activity as the
 * response delegate. changeStatuses binds the start, stop and pause icons to operateJob. Both
 * methods only attach listeners, so they must run after the layout is set and after the fields
 * they read are filled.
 *
 * Changes the work status of service job lines. Each line can be started, paused or stopped, and
 * the list row and its backing map are updated to match. When offline is "1", operatemaintenance
 * writes the change straight into the local SERVICES_TIMES, SERVICES_DETS and SERVICES tables. If
 * a network is then available, it asks BackgroundSync to sync all tables. Otherwise the action
 * name and ids go to a Request whose delegate is this activity, as operateJob also does for whole
 * jobs. The fields offline, user_id, listView_maintenance and sellDets must be set before either
 * method is called.
 *
 * Runs a service-job edit screen: it lists workers from the local WORKERS table in a multi-choice
 * dialog, passes the form's current values on to sell_docedit, and collects photos from the camera
 * or a picker. fillServiceWorkers fills the parallel lists and checkedItems first, then calls
 * checkServiceWorkers, so the dialog always has an array sized to the worker rows. Each returned
 * image is scaled so its longer side is 1500 px. If TASK_QUEUE_ID is positive, the image is
 * uploaded through FileCentral; otherwise it is kept in bmpList and shown through
 * HorizontalScrollAdd. Request codes 0 and 1 carry images, while 2 and 3 reload the job through
 * loadJob.
 *
 * Builds the list of service job rows for this activity and decides, row by row, which start,
 * pause and stop controls appear. showSellDets wraps the shared sellDets list of string maps in a
 * SimpleAdapter whose getView inflates either a title row or a detail row. It then applies a chain
 * of visibility rules driven by fields such as host, day_started, lock_job_buttons, the GPS
 * distance and the lunch flag. Active rows get a one-second timer that writes elapsed time back
 * into the same maps. Taps open the checklist screen or request spares, and long presses ask for
 * deletion or, for some hosts, an amount change; each is sent as a Request whose delegate is this
 * activity.
 *
 * Shows a job's notes in a list and keeps this activity's data in step with the server. showNotes
 * binds note rows to the list view and opens notesactivity when a row is tapped. It also compares
 * note IDs against those saved under NOTES in MyPrefsFile to flag notes that have not been seen.
 * BackgroundSync runs a chain of requests: upload local changes, fetch table changes, then either
 * ask for a full sync or apply the changes and confirm them. The final step can close a given
 * activity and reload the job using SELL_DOC_ID and TASK_QUEUE_ID.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that the Background tasks started here, which get this activity as
 * their delegate, deliver their results to processFinish under the function name they were started
 * with.
 *
 * Implements AsyncResponse so that Request objects given this activity as delegate, such as the
 * online spare insert, can hand their results back to it.
 *
 * Implements AsyncResponse so the Request and RequestPost objects created in saveJob can hand
 * their results back to this activity through the delegate field.
 *
 * Implements AsyncResponse so that each Request created here can name this activity as its
 * delegate.
 */
public class serviceedit extends AppCompatActivity implements AsyncResponse{

    BottomNavigationView navigation;
    private String task_type;
    /**
     * Set to 1 in task mode. The client fields are then filled from the job, task images are
     * loaded, and a successful save starts a full sync instead of closing the screen.
     *
     * 1 when the screen edits a task, 0 for a job; compared only against these two values.
     */
    private int isTask;
    /**
     * Server host name. TASKS image URLs are built on it, and substring checks on it switch the
     * odometer field, the header rows and the action images.
     *
     * Server host string, tested with contains for per-customer behaviour such as the odometer
     * field, document state and the POST path; it must be non-null before saveJob runs, since
     * saveJob calls toLowerCase on it immediately.
     *
     * Read by getView and by both listeners, so it must be non-null before showSellDets; the check
     * that swaps the long-click listener reads it outside any try block.
     */
    private String host;
    /**
     * The string "1" makes a successful save run a full BackgroundSync instead of calling finish.
     *
     * Holds "1" when spare lines are written to the local SERVICES_DETS table and synced later,
     * and any other value when they are sent straight to the server. It is passed on to the notes
     * screen.
     *
     * Kept as a string; only the value "1" sends a load that has a document id through Background
     * instead of Request.
     *
     * String flag compared with "1": when it equals "1" the job goes to the local database with
     * SF_/SE_ prefixed keys, otherwise it is sent to the server.
     *
     * Only the exact string "1" selects the local-database path in operatemaintenance. Any other
     * value sends the action to the server.
     *
     * Forwarded unchanged as the "offline" extra to every checklist screen opened from this list.
     *
     * Passed unchanged to notesactivity as the "offline" extra.
     */
    private String offline = "0";
    /**
     * Picker start values, with months zero-based as in Calendar; each click refills them by
     * parsing the field's text, and if that parse fails the values from the last success
     * (initially 0) are used.
     */
    private int yearWS,monthWS,dayWS,hourOfDayWS,minuteWS;
    private int yearWE,monthWE,dayWE,hourOfDayWE,minuteWE;
    private int yearV,monthV,dayV;
    /**
     * Sent as user_id on server requests. Stored as WORKER_USER_ID on time intervals created
     * offline.
     *
     * Sent with every FileCentral upload through setUser.
     *
     * user_id decides whether a tapped note is editable; SELL_DOC_ID and TASK_QUEUE_ID are passed
     * to the notes screen and used when a sync asks to reload the job.
     */
    private int user_id;
    /**
     * Zero for any of these identifiers means that kind of record was not supplied by the
     * launching intent, and the visibility rules below test many combinations of them.
     *
     * A value of 0 is read as "no such record". TASK_QUEUE_ID > 0 selects upload over keeping the
     * image locally, and a zero in any of the three ids allows the worker label to be set on load.
     *
     * Zero means there is no sell document. In that case the workers button text is not filled,
     * and the row count does not hide the action images.
     *
     * Zero marks a job with no document yet; together with SELL_DET_ID and isTask it decides
     * whether a save is a new job.
     *
     * Used only by operateJob. In operatemaintenance the SELL_DET_ID parameter hides the field of
     * the same name.
     */
    private int SELL_DOC_ID;
    /**
     * When both are zero the screen is treated as a new entry, which is the only case where
     * initClientAutocomplete shows the contact-person spinner.
     */
    private int SELL_DET_ID;
    /**
     * Stays zero until the first saveJob reply, whose success value is then stored here as the new
     * queue id. A positive value also lets loadJob fetch task images in task mode.
     *
     * Zero with isTask equal to 1 marks a new task.
     */
    private int TASK_QUEUE_ID;
    /**
     * Parallel lists: the same index holds the abbreviation and the display name of one work type,
     * which is what lets fillWorkTypes map task_type to a spinner position.
     *
     * Indexed by the task type spinner position, so it must hold the entries in the same order as
     * that spinner.
     */
    ArrayList<String> task_type_abbr = new ArrayList<String>();
    ArrayList<String> task_type_name = new ArrayList<String>();
    ArrayList<String> CAR_NAMES = new ArrayList<String >() {};
    ArrayList<String> CAR_IDS = new ArrayList<String >() {};
    /**
     * Parallel with workers_name_arr and checkedItems: index i in each refers to the same WORKERS
     * row, in cursor order. These lists are only ever appended to.
     *
     * Parallel to checkedItems: position i holds the worker id for the i-th checkbox.
     */
    ArrayList<String> workers_id_arr = new ArrayList<String>();
    ArrayList<String> workers_name_arr = new ArrayList<String>();
    /**
     * Rows of the service list, in this order: an optional service header row, the service rows,
     * an optional products header, then the product rows. The startJobM, pauseJobM and stopJobM
     * branches index it with success minus one.
     *
     * Job detail rows read by the summary button, each with at least COMPLETION_STATUS and
     * SELL_DET_ID keys. Nothing in onCreate fills it.
     *
     * Rows of the job being edited, one map per row; for a new job loadJob replaces this with a
     * single placeholder row.
     *
     * Row maps behind listView_maintenance. Offline changes write COMPLETION_STATUS, INCOMPLETE
     * and COLOR into the map at position - 1.
     *
     * Each map is one row keyed by column names such as SELL_DET_ID, COMPLETION_STATUS and
     * SECONDS; an entry whose SELL_DET_ID is "0" is drawn as a title row.
     */
    List<HashMap<String, String>> sellDets;
    List<HashMap<String,String>> sellDetsProducts;
    private CountDownTimer countdowntimer;
    /**
     * Parallel to workers_id_arr: entry k tells whether the worker id at index k appears in the
     * job's WORKER_IDS. It must be at least as long as workers_id_arr when a loadJob reply with
     * WORKER_IDS arrives.
     *
     * One flag per worker in workers_id_arr; its length drives the worker loop in saveJob, so it
     * must not be longer than that list.
     *
     * Shared between fillServiceWorkers and the dialog. The dialog writes each toggle straight
     * into this array, so a change stays in it even if the user then presses dismiss.
     */
    boolean[] checkedItems;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Device coordinates, passed to distFrom as floats by the distance checks in the loadJob and
     * getTodayServices branches.
     *
     * Both coordinates start from the floats stored in MyPrefsFile. The location listener writes
     * new values back to those preferences, not to these fields.
     */
    double my_latitude = 0;
    double my_longitude = 0;
    /**
     * Client coordinates. Unless both are greater than zero, the distance check is skipped
     * entirely.
     *
     * The distance rule applies only when both coordinates are above zero, so the default 0
     * values, or any negative coordinate, switch it off.
     */
    double client_latitude = 0;
    double client_longitude = 0;
    /**
     * Distance threshold. When the distFrom result is larger, the action images are hidden and the
     * warning is shown, but only while IGNORE_GPS is "0".
     *
     * Distance limit compared against meters; past it, and unless IGNORE_GPS is set, a row hides
     * its job buttons and shows the warning.
     */
    float meterValid = 500;
    float meters = 0;
    /**
     * Screen diagonal in inches, computed in onCreate. It picks the full or compact list header.
     *
     * When diagonalInches is below 6.5, including the default 0, every detail row hides its
     * warning view.
     */
    double diagonalInches = 0;
    /**
     * Recomputed from the rows' INCOMPLETE flags on every load. It is also set directly by the
     * per-row start, pause and stop replies.
     *
     * Read by the summary button: when true, an extra confirmation dialog appears before the
     * summary screen opens. No code here sets it.
     *
     * Set to true when a line is started offline and back to false when it is paused or stopped.
     *
     * Cleared once a request-code 2 result has synced and reloaded the job.
     *
     * When true, rows with INCOMPLETE "0" lose their buttons, and a tap on a spares row still
     * sends the spares request.
     */
    boolean lock_job_buttons = false;
    /**
     * When false, every load hides the three top action images after all other visibility rules
     * have run.
     *
     * While false, every detail row hides its job buttons, and a tap on a spares row shows the
     * start-day message unless lock_job_buttons is set.
     */
    boolean day_started = false;
    /**
     * Stock number from settings. The goods search reads it again from preferences on every query,
     * so a changed setting takes effect without reopening the screen.
     */
    private int user_stock_id = 0;
    /**
     * The string "0" enables the distance check; any other value turns it off.
     *
     * Only the exact value "0" leaves the distance rule in force; any other string bypasses it.
     */
    private String IGNORE_GPS = "0";
    public static int count;
    /**
     * Parallel lists rebuilt on every goods search: entry n of goods_ids is the id of the item
     * shown as entry n of mixed_names.
     */
    ArrayList<String> goods_ids = new ArrayList<String>();
    ArrayList<String> mixed_names = new ArrayList<String>();
    ArrayList<String> stock_amounts = new ArrayList<String>();
    /**
     * Parallel lists filled from DOC_STATES in query order, so a spinner position indexes the
     * abbreviation and good id of the shown name.
     *
     * doc_state_abbrs, doc_state_names and doc_state_goods are all indexed by the same
     * spinner_doc_state position and must stay the same length and order.
     */
    ArrayList<String> doc_state_names = new ArrayList<String>();
    ArrayList<String> doc_state_abbrs = new ArrayList<String>();
    ArrayList<String> doc_state_goods = new ArrayList<String>();
    float global_amount = 0;
    /**
     * Text of the goods search box after its previous change, used to detect single-character
     * edits.
     */
    String tmpString = "";
    List<HashMap<String, String>> carNotes = new ArrayList<HashMap<String, String>>();

    /**
     * Must be assigned before showSellDets runs, because that method sets the adapter and all
     * click listeners on it.
     */
    ListView listView_maintenance;
    ListView listView_notes;
    /**
     * Parent container for inflated gallery items; it is passed both to inflate and to FileCentral
     * or HorizontalScrollAdd, which attach the child to it.
     */
    LinearLayout myGallery;

    /**
     * Kept as a field for the client lookup; the car lookup builds a fresh local instance on every
     * call instead.
     *
     * Supplies the contact person: its spinner index and id or free text are read when the job is
     * saved.
     */
    Autocomplete newAutocomplete;

    // spare part change status codes, in the order of R.array.change_status
    /**
     * Entries are matched by position, and index 0 holds an empty string ahead of the letter
     * codes.
     */
    ArrayList<String> change_status = new ArrayList<String>() {
        {
            // Index k of this list names entry k of R.array.change_status. The empty code sits at
            // index 0, so a blank status gets the first label.
            add("");
            add("C");
            add("M");
            add("B");
            add("N");
            add("S");
            add("P");
            add("R");
        }
    };

    /**
     * Bitmaps waiting for upload. The saveJob branch sends them only when its reply creates the
     * queue id.
     *
     * Holds images added while no task queue id exists (TASK_QUEUE_ID <= 0), since those cannot be
     * uploaded against a task.
     */
    ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
    /**
     * Assigned only in the pre-Jelly Bean picker branch, from an empty MediaStore insert, and then
     * handed to the camera as EXTRA_OUTPUT.
     */
    private Uri imageUri;
    int TAKE_PHOTO_CODE = 1;

    /**
     * A value of 1 hides the job buttons and warnings on every detail row.
     */
    int startedLunchIsStarted = 0;

    Timer timer;
    HashMap<Integer, CountDownTimer> rowTimers = new HashMap<Integer, CountDownTimer>();
    /**
     * Set true on the first user interaction and never reset in this class.
     */
    boolean userIsInteracting;

    /**
     * Showing one panel always hides the other and swaps which add button is visible, so only one
     * add action is offered at a time.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_service:

                    findViewById(R.id.serviceLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.notesblock).setVisibility(View.GONE);

                    findViewById(R.id.add_new_note).setVisibility(View.GONE);

                    // host must be set before this tab is chosen, because toLowerCase on a null
                    // host throws. The check ignores case, so any host containing "strops" in any
                    // casing keeps the add-service button hidden.
                    if(!host.toLowerCase().contains("strops"))
                        findViewById(R.id.add_new_service).setVisibility(View.VISIBLE);

                    // Returning true lets BottomNavigationView show the item as selected.
                    return true;
                case R.id.navigation_notes:

                    findViewById(R.id.serviceLayout).setVisibility(View.GONE);
                    findViewById(R.id.notesblock).setVisibility(View.VISIBLE);

                    findViewById(R.id.add_new_note).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_new_service).setVisibility(View.GONE);

                    // Mark all current car notes as seen in the stored note id list
                    SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    // The saved value is a list's toString, for example "[12, 15]", written back
                    // in that same form at the end of this branch.
                    String readnotes = pref.getString("NOTES", "");

                    String[] viensList = readnotes.split(",");

                    ArrayList<String> notesList = new ArrayList<>();

                    int size = viensList.length;

                    // Splitting "[12, 15]" gives "[12" and " 15]"; stripping brackets and trimming
                    // leaves "12" and "15", so they match NOTE_ID strings exactly.
                    for (int i = 0; i < size; i++) {
                        viensList[i] = viensList[i].replace("[","").replace("]","");
                        viensList[i] = viensList[i].trim();
                        notesList.add(viensList[i]);
                    }

                    List<String> idBuff = new ArrayList<String>(Arrays.asList(readnotes.split(",")));
                    Log.v("NOTOO", notesList.toString());

                    // indexOf keeps each id once, so repeated visits to the tab never add
                    // duplicate ids. Ids already saved from notes no longer in carNotes are kept.
                    for(int i=0; i< carNotes.size();i++){
                        String id = carNotes.get(i).get("NOTE_ID");
                        if(notesList.indexOf(id) == -1){
                            notesList.add(id);
                        }
                    }

                    // The merged list is stored again as a bracketed toString. apply writes in the
                    // background, so a read that runs straight after may still see the old value.
                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                    editor.putString("NOTES", notesList.toString());
                    editor.apply();

                    BottomNavigationView navtemp = (BottomNavigationView) findViewById(R.id.navigation);

                    Menu menu = navtemp.getMenu();

                    MenuItem menuItem = menu.findItem(R.id.navigation_notes);

                    // The icon changes every time the notes tab is chosen, even if carNotes added
                    // no new ids.
                    menuItem.setIcon(R.drawable.ic_order);

                    return true;

            }
            // Ids other than the two handled tabs return false, so BottomNavigationView leaves
            // them unselected.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serviceedit);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        navigation = (BottomNavigationView) findViewById(R.id.navigation);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        navigation.setItemBackgroundResource(R.drawable.white);
        navigation.setItemIconTintList(null);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Pixels divided by dots per inch gives each side in inches, and the diagonal comes from
        // Pythagoras. For example, a 2.5 by 5 inch screen gives sqrt(6.25 + 25) ≈ 5.59, which is
        // below 6.5 and gets the compact header, while a 4 by 8 inch tablet gives ≈ 8.94 and gets
        // the full one.
        float yInches= dm.heightPixels/dm.ydpi;
        float xInches= dm.widthPixels/dm.xdpi;
        diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        Log.v("diagonalInches",diagonalInches+"");


        listView_maintenance = (ListView) findViewById(R.id.listView_maintenance);
        View headerView;

        Log.v("diagonalInches",diagonalInches+"");

        if (diagonalInches > 6.5) {
            headerView = getLayoutInflater().inflate(R.layout.header_serviceedit, null);
        }else{
            headerView = getLayoutInflater().inflate(R.layout.header_serviceedit_min, null);
        }

        // Header and footer are added before any adapter is set, so they scroll with the
        // maintenance rows rather than staying fixed.
        listView_maintenance.addHeaderView(headerView);

        View footerView = getLayoutInflater().inflate(R.layout.footer_serviceedit, null);

        listView_maintenance.addFooterView(footerView);

        ImageButton add_new_service = (ImageButton) findViewById(R.id.add_new_service);
        add_new_service.setImageResource(R.drawable.add_new);


        Intent i = getIntent();

        // Everything read here comes from the MyPrefsFile store that the location listener and the
        // goods search also use. Missing keys fall back to 0 or an empty host.
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        my_longitude = settings.getFloat("longitude", 0);
        my_latitude = settings.getFloat("latitude", 0);
        host = settings.getString("host", "");
        user_id = settings.getInt("user_id", 0);
        user_stock_id = settings.getInt("user_stock_id", 0);

        IGNORE_GPS = settings.getString("IGNORE_GPS", "0");

        startedLunchIsStarted = settings.getInt("startedLunchIsStarted",0);

        // day_started becomes true only when the extra is exactly the string "1"; any other string
        // leaves it false.
        if (i.getExtras().getString("day_started").equals("1")) {

            day_started = true;

        }

        SELL_DOC_ID = i.getExtras().getInt("SELL_DOC_ID");


        isTask = i.getExtras().getInt("isTask");

        Log.v("SELL_DOC_ID", String.valueOf(SELL_DOC_ID));

        // The intent's offline value replaces the default "0" only when the extra is present.
        if (i.getExtras().getString("offline") != null) {
            offline = i.getExtras().getString("offline");
        }

        String texto_offline = settings.getString("offline", "0");


        // A brand-new job that is not a task takes the stored offline preference. The next check
        // then makes tasks always work online, whatever either source said.
        if (SELL_DOC_ID==0 && i.getExtras().getInt("SELL_DET_ID")==0 && i.getExtras().getInt("TASK_QUEUE_ID")==0 && isTask == 0 && "1".equals(texto_offline)) {
            offline = "1";
        }

        if (isTask == 1) {
            offline = "0";
        }

        Log.v("texto_offline",offline);

        // Notes belong to an existing sell document, so the notes tab is hidden while no document
        // id was passed.
        if (SELL_DOC_ID == 0) {

            BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
            MenuItem items = navigation.getMenu().findItem(R.id.navigation_notes);

            items.setVisible(false);
        }

        SELL_DET_ID = i.getExtras().getInt("SELL_DET_ID");
        TASK_QUEUE_ID = i.getExtras().getInt("TASK_QUEUE_ID");



        // Task mode drops the job-only rows (type, times, client name, document info). A task
        // already in the queue also hides the worker list. Non-task mode hides the client input,
        // workers and pictures title instead, and a blank job also hides the info rows.
        if (isTask == 1) {
            View task_type_row = findViewById(R.id.task_type_row);
            task_type_row.setVisibility(View.GONE);

            View tableRowTimes = findViewById(R.id.tableRowTimes);
            tableRowTimes.setVisibility(View.GONE);

            View client_name = findViewById(R.id.client_name);
            client_name.setVisibility(View.GONE);

            View docInfo = findViewById(R.id.docInfo);
            docInfo.setVisibility(View.GONE);

            if (TASK_QUEUE_ID > 0) {
                View service_workers = findViewById(R.id.service_workers);
                service_workers.setVisibility(View.GONE);
            }

        } else {
            View input_client = findViewById(R.id.input_client);
            input_client.setVisibility(View.GONE);

            View textViw_client_name = findViewById(R.id.textViw_client_name);
            textViw_client_name.setVisibility(View.GONE);

            View service_workers = findViewById(R.id.service_workers);
            service_workers.setVisibility(View.GONE);

            View pictures_title = findViewById(R.id.pictures_title);
            pictures_title.setVisibility(View.GONE);

            if (SELL_DET_ID == 0 && SELL_DOC_ID == 0) {
                View client_name = findViewById(R.id.client_name);
                client_name.setVisibility(View.GONE);

                View docInfo = findViewById(R.id.docInfo);
                docInfo.setVisibility(View.GONE);

                View taskInfo = findViewById(R.id.taskInfo);
                taskInfo.setVisibility(View.GONE);
            }

        }


        // The verification rows are shown only for one server, detected by a substring of the host
        // setting.
        if (host.contains("profipaksl")) {
            View verification_title = findViewById(R.id.verification_title);
            verification_title.setVisibility(View.VISIBLE);

            View VERIFICATION_DATE = findViewById(R.id.VERIFICATION_DATE);
            VERIFICATION_DATE.setVisibility(View.VISIBLE);
        }

        listView_notes = (ListView) findViewById(R.id.listView_notes);


        // Generating a sell document needs a queued task, so the button appears only when both
        // isTask is 1 and a queue id was given.
        if (isTask == 1 && TASK_QUEUE_ID > 0) {
            Button generate_sell_doc = (Button) findViewById(R.id.generate_sell_doc);
            generate_sell_doc.setVisibility(View.VISIBLE);

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.service_job));

        Log.v("docStateNames", host.toString() );
        // For these hosts a new non-task job gets a document-state spinner filled from the local
        // DOC_STATES table. The state row title is relabelled even when the spinner stays hidden.
        if (
            host.toLowerCase().contains("latrapstehnika") ||
            host.toLowerCase().contains("vaks") ||
            host.toLowerCase().contains("profipak")
        ) {

            if (SELL_DOC_ID == 0 && isTask == 0) {

                View doc_state_row = findViewById(R.id.doc_state_row);
                doc_state_row.setVisibility(View.VISIBLE);


                DBManager db = new DBManager(this);
                db.open();
                db.beginTransaction();

                android.database.Cursor cursor = db.fetchRaw("SELECT DOC_STATE_ABBR, DOC_STATE_NAME, GOOD_ID FROM DOC_STATES ", new HashMap<String, String>(), "=", "OR");

                // moveToFirst on an empty result leaves the cursor after the last row, so the loop
                // does not run and the spinner gets an empty adapter.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    doc_state_abbrs.add(cursor.getString(cursor.getColumnIndex("DOC_STATE_ABBR")));
                    doc_state_names.add(cursor.getString(cursor.getColumnIndex("DOC_STATE_NAME")));
                    doc_state_goods.add(cursor.getString(cursor.getColumnIndex("GOOD_ID")));


                    cursor.moveToNext();
                }

                Log.v("doc_state_names", doc_state_names.toString());

                // The spinner shows only the names. The abbreviations and good ids stay in the
                // parallel lists at the same positions.
                String[] values = doc_state_names.toArray(new String[0]);

                Spinner spinner_doc_state = (Spinner) findViewById(R.id.spinner_doc_state);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, values);
                spinner_doc_state.setAdapter(adapter);


                Log.v("docStateNames",doc_state_names.toString());


                cursor.close();

                db.closeTransaction();
                db.close();
            }

            TextView doc_state_title = (TextView) findViewById(R.id.doc_state_title);
            doc_state_title.setText(getString(R.string.task_type2));

        }

        // This host substring, when not followed by the development suffix, renames the title and
        // the service tab. It locks the work date and time fields on an existing document and
        // hides the task type row.
        if (host.toLowerCase().contains("strops") && !host.toLowerCase().contains("stropsdev")) {
            getSupportActionBar().setTitle(getString(R.string.strops_service_job));

            ((BottomNavigationView) findViewById(R.id.navigation)).getMenu().findItem(R.id.navigation_service).setTitle(getString(R.string.task));

            if (SELL_DOC_ID != 0) {
                findViewById(R.id.WORK_START_DATE).setEnabled(false);
                findViewById(R.id.WORK_START_TIME).setEnabled(false);
                findViewById(R.id.WORK_END_DATE).setEnabled(false);
                findViewById(R.id.WORK_END_TIME).setEnabled(false);

            }


            findViewById(R.id.task_type_row).setVisibility(View.GONE);

            // Same DOC_STATES load as above for this host. Here the adapter is rebuilt on each
            // row, and the one set for the last row holds all names.
            if (SELL_DOC_ID == 0 && isTask == 0) {

                View doc_state_row = findViewById(R.id.doc_state_row);
                doc_state_row.setVisibility(View.VISIBLE);


                DBManager db = new DBManager(this);
                db.open();
                db.beginTransaction();

                android.database.Cursor cursor = db.fetchRaw("SELECT DOC_STATE_ABBR, DOC_STATE_NAME, GOOD_ID FROM DOC_STATES ", new HashMap<String, String>(), "=", "OR");

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String testValue = cursor.getString(cursor.getColumnIndex("DOC_STATE_ABBR"));
                    doc_state_abbrs.add(cursor.getString(cursor.getColumnIndex("DOC_STATE_ABBR")));
                    doc_state_names.add(cursor.getString(cursor.getColumnIndex("DOC_STATE_NAME")));
                    doc_state_goods.add(cursor.getString(cursor.getColumnIndex("GOOD_ID")));

                    String[] values = doc_state_names.toArray(new String[0]);

                    Spinner spinner_doc_state = (Spinner) findViewById(R.id.spinner_doc_state);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, values);
                    spinner_doc_state.setAdapter(adapter);

                    cursor.moveToNext();
                }

                cursor.close();

                db.closeTransaction();
                db.close();
            }

            TextView doc_state_title = (TextView) findViewById(R.id.doc_state_title);
            doc_state_title.setText(getString(R.string.task_type2));

        }

        // Adding a spare line needs some existing record to attach to, so the add button is hidden
        // for a blank job and always for one host.
        if (SELL_DOC_ID == 0 && SELL_DET_ID == 0 && TASK_QUEUE_ID == 0) {
            ImageButton add_new_service_split_row = (ImageButton) findViewById(R.id.add_new_service);
            add_new_service_split_row.setVisibility(View.GONE);
        }

        if (host.toLowerCase().contains("strops")) {
            ImageButton add_new_service_split_row = (ImageButton) findViewById(R.id.add_new_service);
            add_new_service_split_row.setVisibility(View.GONE);
        }

        if (SELL_DOC_ID != 0) {
            View service_workers = findViewById(R.id.service_workers);
            service_workers.setVisibility(View.VISIBLE);
        }

        // Outside one host, the worker list is shown but cannot be changed.
        if (!host.contains("abmedical")) {
            View service_workers = findViewById(R.id.service_workers);
            service_workers.setEnabled(false);

        }
        Log.v("texto","tt");
        // These initialisers run after the visibility rules, so they work on the rows the rules
        // left in place.
        initDates();
        Log.v("texto","tt2");

        initCarAutocomplete(true);
        Log.v("texto","tt3");
        saveJob();

        changeStatuses();

        initClientAutocomplete();

        fillServiceWorkers();

        generateSellDoc();


        myGallery = (LinearLayout) findViewById(R.id.id_gallery);

        takePictureListener();

        // Opens the notes screen for a new, editable note on this document. Request code 2
        // identifies its result when it returns.
        FloatingActionButton add_new_note = (FloatingActionButton) findViewById(R.id.add_new_note);
        add_new_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(serviceedit.this, notesactivity.class);
                intent.putExtra("SELL_DOC_ID", SELL_DOC_ID);
                intent.putExtra("NOTE_ID", "");
                intent.putExtra("CAR_ID", 0);
                intent.putExtra("CLIENT_ID", 0);
                intent.putExtra("NOTE", "");
                intent.putExtra("can_edit","1");
                intent.putExtra("offline",offline);
                intent.putExtra("urls","");

                startActivityForResult(intent, 2);
            }
        });

        ImageButton add_new_service_row = (ImageButton) findViewById(R.id.add_new_service);


        final EditText service_notes = (EditText) findViewById(R.id.service_notes);

        // The touch schedules a delayed focus, select-all and soft keyboard request one second
        // later. Returning false lets the field handle the touch normally as well.
        service_notes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        service_notes.setSelectAllOnFocus(true);
                        service_notes.requestFocus();
                        Log.v("onTouch","touchyf2");

                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(service_notes, InputMethodManager.SHOW_IMPLICIT);

                    }

                },1000);

                return false;
            }
        });

        final AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);

        // Same delayed focus and keyboard behaviour as the notes field, applied to the car
        // autocomplete.
        input_car.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        input_car.setSelectAllOnFocus(true);
                        input_car.requestFocus();
                        Log.v("onTouch","touchyf2");

                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(input_car, InputMethodManager.SHOW_IMPLICIT);

                    }

                },1000);

                return false;
            }
        });
        // Builds a dialog for adding a spare part or service line: a goods autocomplete backed by
        // the local GOODS table, a hidden id field set when a suggestion is picked, and an amount
        // that starts at 1.
        add_new_service_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(serviceedit.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.new_spare, null);
                dialogBuilder.setView(dialogView).setCancelable(true);

                final AlertDialog alert = dialogBuilder.create();

                alert.show();

                final AutoCompleteTextView input_good = (AutoCompleteTextView) dialogView.findViewById(R.id.input_good);

                final TextView input_good_id = (TextView) dialogView.findViewById(R.id.inpug_good_id);

                final TextView amount = (TextView) dialogView.findViewById(R.id.amount);

                Button save_spare = (Button) dialogView.findViewById(R.id.save_spare);

                amount.setText("1");

                // The clicked position indexes goods_ids, so this relies on the dropdown order
                // matching the most recent search result lists.
                input_good.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id){
                        Log.v("positionArr",""+position);

                        Log.v("goods_idsonClick", goods_ids.toString());

                        input_good_id.setText(goods_ids.get(position));
                    }
                }) ;


                input_good.addTextChangedListener(new TextWatcher() {



                    public void afterTextChanged(Editable s) {

                    }



                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }



                    // Queries only when the text is longer than two characters and differs in
                    // length from the previous text by exactly one, as when a single character is
                    // typed or deleted. For example, "ab" to "abc" runs a search, but pasting
                    // "abcdef" into an empty box changes the length by 6 and does not. tmpString
                    // is updated on every change either way.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        //do autocomplete functionality here

                        if (s.toString().length() > 2 && (Math.abs(s.toString().length()-tmpString.length()) == 1)) {
                            DBManager db = new DBManager(serviceedit.this);

                            db.open();
                            db.beginTransaction();

                            SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
                            user_stock_id = settings.getInt("user_stock_id", 0);

                            String sql = "";

                            // quotes doubled so the search text stays inside the SQL string literal
                            String search = s.toString().replace("'", "''");

                            Boolean with_stock = false;

                            // With one host and a configured stock, only goods that have a
                            // positive amount in that stock are offered. Otherwise all goods whose
                            // name or code contains the text match.
                            if (host.contains("vaks") && user_stock_id > 0) {
                                with_stock = true;
                            }

                            if (with_stock) {
                                sql = "SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME FROM GOODS JOIN STOCK ON STOCK.GOOD_ID = GOODS.GOOD_ID WHERE STOCK_NR = "+user_stock_id+" AND AMOUNT > 0 AND " +
                                        " (GOODS.MIXED_NAME LIKE '%" + search + "%' OR GOODS.CODE1 LIKE '%" + search + "%') ";
                            } else {
                                sql = "SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME FROM GOODS WHERE " +
                                        " (GOODS.MIXED_NAME LIKE '%" + search + "%' OR GOODS.CODE1 LIKE '%" + search + "%') ";
                            }


                            Cursor cursor = db.fetchRaw(sql, new HashMap<String, String>(), "=", "OR");

                            cursor.moveToFirst();

                            // Fresh lists replace the old ones, so an item clicked later maps to
                            // an id from this search only.
                            goods_ids = new ArrayList<String>();
                            mixed_names = new ArrayList<String>();
                            stock_amounts = new ArrayList<String>();


                            while (!cursor.isAfterLast()) {
                                Map<String, String> map = new HashMap<>();
                                goods_ids.add(cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                                // Each suggestion is shown as the code in square brackets followed
                                // by the mixed name.
                                mixed_names.add("["+cursor.getString(cursor.getColumnIndex("CODE1"))+"] "+cursor.getString(cursor.getColumnIndex("MIXED_NAME")));
                                cursor.moveToNext();
                            }

                            Log.v("goods_idsonTextChange",s.toString());
                            Log.v("goods_idsonTextChange",goods_ids.toString());

                            cursor.close();

                            db.closeTransaction();
                            db.close();
                            AutoCompleteAdapter adapter = new AutoCompleteAdapter(serviceedit.this,
                                    android.R.layout.simple_dropdown_item_1line, mixed_names.toArray(new String[0]));

                            input_good.setAdapter(adapter);
                        }

                        tmpString = s.toString();

                    }
                });



                save_spare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {




                        // Offline path: the line is inserted into SERVICES_DETS locally with
                        // MODIFIED set to "1" and a new negative SELL_DET_ID.
                        if (offline.equals("1")) {

                            DBManager db = new DBManager(serviceedit.this);

                            db.open();

                            Map<String, String> map = new HashMap<>();
                            map.put("L1", input_good.getText().toString());
                            map.put("AMOUNT", "" + amount.getText());
                            map.put("SELL_DOC_ID", ""+SELL_DOC_ID);
                            map.put("PRODUCT", "1");

                            // PRODUCT starts at "0" and replaces the "1" put above. It becomes "1"
                            // only when a picked good has IS_PAKALPOJUMS equal to "F".
                            // WEIGHT_TYPE_TRUCK defaults to "F" when no good id was picked.
                            String PRODUCT = "0";

                            String WEIGHT_TYPE_TRUCK = "F";

                            if (input_good_id.getText().toString().trim().length() > 0) {
                                map.put("GOOD_ID", input_good_id.getText().toString());
                                Cursor cursor = db.fetchRaw("SELECT WEIGHT_TYPE_TRUCK, IS_PAKALPOJUMS FROM GOODS WHERE GOOD_ID = " + input_good_id.getText().toString(), new HashMap<String, String>(), "", "");
                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    WEIGHT_TYPE_TRUCK = cursor.getString(cursor.getColumnIndex("WEIGHT_TYPE_TRUCK"));
                                    if (cursor.getString(cursor.getColumnIndex("IS_PAKALPOJUMS")).equals("F")) {
                                        PRODUCT = "1";
                                    }

                                    cursor.moveToNext();
                                }
                                cursor.close();

                            }
                            map.put("PRODUCT", PRODUCT);

                            map.put("WEIGHT_TYPE_TRUCK", WEIGHT_TYPE_TRUCK);

                            // The new id is one below the smallest existing negative id, or -1
                            // when none is below zero. For example, a minimum of -3 gives -4, and
                            // a minimum of 5 gives -1.
                            int SELL_DET_ID = -1;

                            Cursor cursor = db.fetchRaw("SELECT MIN(SELL_DET_ID) AS SELL_DET_ID FROM SERVICES_DETS", new HashMap<String, String>(), "", "");
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                if (cursor.getInt(cursor.getColumnIndex("SELL_DET_ID")) < 0) {
                                    SELL_DET_ID = cursor.getInt(cursor.getColumnIndex("SELL_DET_ID")) - 1;
                                }

                                cursor.moveToNext();
                            }
                            cursor.close();

                            map.put("SELL_DET_ID", ""+SELL_DET_ID);
                            map.put("MODIFIED", "1");
                            db.insert("SERVICES_DETS", map);


                            db.close();

                            // With a network, a background sync of all tables runs and is told to
                            // refresh the job. Without one, the job is reloaded from the local
                            // data so the new line appears at once.
                            if (db.isNetworkAvailable()) {
                                BackgroundSync backgroundSync = new BackgroundSync(serviceedit.this, false);
                                backgroundSync.setLoader(true);
                                backgroundSync.refreshJob(true);
                                backgroundSync.executeAllTableSync();

                            } else {
                                loadJob(SELL_DOC_ID, 0, TASK_QUEUE_ID);
                            }

                            alert.dismiss();



                        } else {
                            // Online path: the line, stock and user ids go to the server as an
                            // insertSpareDet request, and its result comes back through this
                            // activity as the delegate.
                            Map<String, String> map = new HashMap<>();

                            map.put("GOOD_ID", input_good_id.getText().toString());


                            map.put("L1", input_good.getText().toString());
                            map.put("AMOUNT", "" + amount.getText());

                            map.put("SELL_DOC_ID", "" + SELL_DOC_ID);
                            map.put("user_stock_id", user_stock_id+"");
                            map.put("user_id", user_id+"");
                            map.put("MODIFIED", "1");



                            Log.v("mape",map.toString());

                            if (input_good_id.getText().toString().equals("0") || input_good_id.getText().toString().equals("")) {

                            } else {

                            }


                            final Request req = new Request("insertSpareDet", map, serviceedit.this, true, getString(R.string.loading_checklist),true);
                            req.delegate = serviceedit.this;
                            req.execute();
                            alert.dismiss();


                        }
                    }



                });


                amount.addTextChangedListener(new TextWatcher() {


                    // Clamps the typed amount to global_amount when that is positive. For example,
                    // with a limit of 5, typing 7 sets the text to "5.0". That re-enters this
                    // watcher, where 5.0 is not above 5, so it stops. A limit of 0 turns the check
                    // off.
                    public void afterTextChanged(Editable s) {
                        // Keep the amount within global_amount
                        if (global_amount > 0 && !s.toString().equals("")) {



                            float thisFloat = Float.parseFloat(s.toString());

                            Log.v("thisFloat",""+thisFloat);
                            Log.v("thisFloat",""+global_amount);
                            Log.v("getCurrentFocus",getCurrentFocus().toString());
                            Log.v("getCurrentFocus",amount.toString());
                            if (thisFloat > global_amount) {
                                amount.setText("" + global_amount);
                            }

                        }

                    }



                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }



                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });

            }
        });

        Button summary = (Button) findViewById(R.id.summary);


        if (SELL_DOC_ID > 0) {
            summary.setVisibility(View.VISIBLE);
        }


        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                boolean is_done = false;
                // The job counts as done when at least one detail row has status "C" and a
                // non-zero SELL_DET_ID.
                for (int cnt = 0; cnt < sellDets.size(); cnt++) {
                    if (
                            sellDets.get(cnt).get("COMPLETION_STATUS").equals("C") &&
                                    !sellDets.get(cnt).get("SELL_DET_ID").equals("0")
                    ) {
                        is_done =  true;
                    }
                }

                Log.v("ttt1","start");
                // Without a finished row the summary does not open. With lock_job_buttons the user
                // must confirm first. Otherwise, for two hosts, an empty odometer field triggers a
                // warning that can still be accepted, and in all remaining cases the summary opens
                // directly.
                if (!is_done) {
                    new android.support.v7.app.AlertDialog.Builder(serviceedit.this)
                            .setMessage(R.string.nothing_is_done)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {



                                }
                            }).show();
                } else if (lock_job_buttons) {
                    new android.support.v7.app.AlertDialog.Builder(serviceedit.this)
                            .setMessage(R.string.want_to_accept_pna)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent = new Intent(serviceedit.this, summary.class);
                                    intent.putExtra("SELL_DOC_ID", SELL_DOC_ID);

                                    startActivity(intent);
                                }
                            }).show();
                } else {
                    Log.v("ttt1","start2");
                    Log.v("ttt1","start3");
                    if ((((TextView) findViewById(R.id.service_odometrs)).getText().toString().trim().equals("")) && (host.contains("vaks") || host.contains("latrapstehnika")) ) {
                        Log.v("ttt1","start4");
                        new android.support.v7.app.AlertDialog.Builder(serviceedit.this)
                                .setMessage(R.string.no_odometer_type)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intent = new Intent(serviceedit.this, summary.class);
                                        intent.putExtra("SELL_DOC_ID", SELL_DOC_ID);

                                        startActivity(intent);
                                    }
                                }).show();
                    } else {
                        Log.v("ttt1","start5");
                        Intent intent = new Intent(serviceedit.this, summary.class);
                        intent.putExtra("SELL_DOC_ID", SELL_DOC_ID);
                        startActivity(intent);


                    }
                }


            }
        });




        // The job data loads only after every listener is in place. The host-specific changes
        // below run after this call.
        loadJob(SELL_DOC_ID, SELL_DET_ID, TASK_QUEUE_ID);

        // For this host the task type cannot be changed and the car input is hidden. On an
        // existing document the worker notes appear and the service notes field becomes read-only
        // by removing focus and clicks.
        if (host.toLowerCase().contains("strops") && !host.toLowerCase().contains("stropsdev")) {
            Spinner task_type_el = (Spinner) findViewById(R.id.spinner_task_type);
            TextView input_car_title = (TextView) findViewById(R.id.input_car_title);
            TextView service_worker_notes_title = (TextView) findViewById(R.id.service_worker_notes_title);
            TextView service_worker_notes = (TextView) findViewById(R.id.service_worker_notes);

            task_type_el.setEnabled(false);
            input_car.setVisibility(View.GONE);
            input_car_title.setVisibility(View.GONE);


            if (SELL_DOC_ID != 0) {

                service_worker_notes_title.setVisibility(View.VISIBLE);
                service_worker_notes.setVisibility(View.VISIBLE);

                service_notes.setTextIsSelectable(false);
                service_notes.setFocusable(false);
                service_notes.setFocusableInTouchMode(false);
                service_notes.setClickable(false);

            }


        } else if (host.toLowerCase().contains("abmedical")) {

            TextView service_worker_notes_title = (TextView) findViewById(R.id.service_worker_notes_title);
            TextView service_worker_notes = (TextView) findViewById(R.id.service_worker_notes);
            TextView work_assignment = (TextView) findViewById(R.id.work_assignment);
            TextView work_assignment_title = (TextView) findViewById(R.id.work_assignment_title);

            if (SELL_DOC_ID != 0) {

                service_worker_notes_title.setVisibility(View.VISIBLE);
                service_worker_notes.setVisibility(View.VISIBLE);
                work_assignment.setVisibility(View.VISIBLE);
                work_assignment_title.setVisibility(View.VISIBLE);

            }

        }


        // A blank non-task job needs the car, client and worker inputs to create the job, so this
        // shows them again after the earlier rules and host blocks may have hidden them.
        if (isTask == 0 && SELL_DOC_ID == 0 && SELL_DET_ID == 0) {
            View input_car_field = findViewById(R.id.input_car);
            input_car_field.setVisibility(View.VISIBLE);

            View input_car_title = findViewById(R.id.input_car_title);
            input_car_title.setVisibility(View.VISIBLE);

            View tableRowTimes = findViewById(R.id.tableRowTimes);
            tableRowTimes.setVisibility(View.GONE);

            View input_client = findViewById(R.id.input_client);
            input_client.setVisibility(View.VISIBLE);

            View textViw_client_name = findViewById(R.id.textViw_client_name);
            textViw_client_name.setVisibility(View.VISIBLE);

            View service_workers = findViewById(R.id.service_workers);
            service_workers.setVisibility(View.VISIBLE);

            View task_type_row = findViewById(R.id.task_type_row);
            task_type_row.setVisibility(View.GONE);


        }


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A new fix is stored in MyPrefsFile as floats, with apply writing them in the background,
        // shown in a snackbar, and followed by a reload of the job.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.v("location_latitude", location.getLatitude() + "");
                Log.v("location_longitude", location.getLongitude() + "");


                SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
                SharedPreferences.Editor editor = settings.edit();

                editor.putFloat("longitude", (float) location.getLongitude());
                editor.putFloat("latitude", (float) location.getLatitude());

                Snackbar snackbar = Snackbar
                        .make(getWindow().getDecorView().getRootView(), getString(R.string.your_coordinates) + " " + location.getLatitude() + "/" + location.getLongitude(), Snackbar.LENGTH_LONG)

                        .setAction("Action", null);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(serviceedit.this, R.color.norgate_orange));

                snackbar.show();

                editor.apply();


                loadJob(SELL_DOC_ID, SELL_DET_ID, TASK_QUEUE_ID);

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            // When the provider is switched off, the user can only dismiss the dialog by opening
            // the system location settings, started with request code 1.
            @Override
            public void onProviderDisabled(String provider) {
                new android.support.v7.app.AlertDialog.Builder(serviceedit.this)
                        .setMessage(R.string.please_turn_on_gps)
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),1);

                            }
                        }).show();
            }
        };



        Button refreshGps = (Button) findViewById(R.id.refreshGps);

        refreshGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either fine or coarse permission is enough. Without both, the tap does nothing.
                // A single update is requested from the network provider, and the listener above
                // receives it.
                if (ActivityCompat.checkSelfPermission(serviceedit.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(serviceedit.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // App has access to location API.

                    Snackbar snackbar = Snackbar
                            .make(getWindow().getDecorView().getRootView(), R.string.search_gps, Snackbar.LENGTH_LONG)

                            .setAction("Action", null);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(serviceedit.this, R.color.norgate_orange));

                    snackbar.show();
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                }

            }
        });


        initContactPersons();

    }

    /**
     * Dispatches on function. loadJob and getTodayServices fill the form, saveJob handles the save
     * result, the M-suffixed replies update one list row, and insertSpareDet and deleteSellDet
     * reload the job. Most branches catch every exception and only print it, so a missing key
     * stops a branch silently and leaves the form partly filled.
     */
    @Override
    public void processFinish(String output,String function,List<HashMap<String,String>> arr) {
        if(function.equals("loadJob")) {
            try {
                JSONObject jsonRootObject = new JSONObject(output);
                //Get the instance of JSONArray that contains JSONObjects
                JSONArray jsonArray = jsonRootObject.getJSONArray("response");
                // Each element of response refills the same views and replaces sellDets, so when
                // there are several elements the last one decides what is shown.
                for (int i = 0; i < jsonArray.length(); i++) {
                    TextView client_name = (TextView) findViewById(R.id.client_name);
                    TextView docInfo = (TextView) findViewById(R.id.docInfo);
                    Spinner spinner_task_type = (Spinner) findViewById(R.id.spinner_task_type);
                    TextView WORK_START_DATE = (TextView) findViewById(R.id.WORK_START_DATE);
                    TextView WORK_START_TIME = (TextView) findViewById(R.id.WORK_START_TIME);
                    TextView WORK_END_DATE = (TextView) findViewById(R.id.WORK_END_DATE);
                    TextView WORK_END_TIME = (TextView) findViewById(R.id.WORK_END_TIME);
                    AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);
                    EditText input_car_client_id = (EditText) findViewById(R.id.input_car_client_id);
                    EditText service_notes = (EditText) findViewById(R.id.service_notes);
                    AutoCompleteTextView input_client = (AutoCompleteTextView) findViewById(R.id.input_client);
                    TextView client_name_id = (TextView) findViewById(R.id.client_name_id);
                    EditText service_worker_notes = (EditText) findViewById(R.id.service_worker_notes);
                    String notes_for_worker = jsonArray.getJSONObject(i).get("NOTES_FOR_WORKER").toString();
                    service_worker_notes.setText(notes_for_worker);
                    // WORK_ASSIGNMENT is optional. NOTES_FOR_WORKER and CLIENT_NAME are read
                    // without a has() check, so if either is absent the whole branch ends.
                    if(jsonArray.getJSONObject(i).has("WORK_ASSIGNMENT")){
                        EditText work_assignment = (EditText) findViewById(R.id.work_assignment);
                        String work_assignment2 = jsonArray.getJSONObject(i).get("WORK_ASSIGNMENT").toString();
                        work_assignment.setText(work_assignment2);
                    }
                    client_name.setText(jsonArray.getJSONObject(i).get("CLIENT_NAME").toString());
                    // With no sell document the workers button keeps its default text.
                    if(SELL_DOC_ID==0) {
                    } else {
                        if(jsonArray.getJSONObject(i).has("WORKERS")) {
                            Button service_workers = (Button) findViewById(R.id.service_workers);
                            service_workers.setText(getString(R.string.service_workers)+": "+jsonArray.getJSONObject(i).getString("WORKERS"));
                        }
                    }

                    // In task mode the editable client name and client id fields are filled as
                    // well.
                    if(isTask==1) {
                        input_client.setText(jsonArray.getJSONObject(i).get("CLIENT_NAME").toString());
                        client_name_id.setText(jsonArray.getJSONObject(i).get("CLIENT_ID").toString());
                    }
                    // The odometer title and field are made visible only when the reply has
                    // ODOMETRS and host contains one of the two listed substrings. Otherwise they
                    // stay as the layout defines them.
                    if ( jsonArray.getJSONObject(i).has("ODOMETRS") && (host.contains("vaks") || this.host.contains("latrapstehnika") ) ) {
                        Log.v("test0","test3");
                        findViewById(R.id.service_odometrs_title).setVisibility(View.VISIBLE);
                        Log.v("test1","test3");
                        EditText service_odometrs = (EditText) findViewById(R.id.service_odometrs);
                        service_odometrs.setVisibility(View.VISIBLE);
                        Log.v("test1","test2");
                        service_odometrs.setText(jsonArray.getJSONObject(i).getString("ODOMETRS"));
                    }
                    if(jsonArray.getJSONObject(i).has("VERIFICATION_DATE")){
                        String verificationDate = jsonArray.getJSONObject(i).getString("VERIFICATION_DATE");
                        TextView VerDate = (TextView) findViewById(R.id.VERIFICATION_DATE);
                        VerDate.setText(verificationDate);
                    }
                    if(jsonArray.getJSONObject(i).has("DOC_STATE_NAME")){
                        TextView taskInfo = (TextView) findViewById(R.id.taskInfo);
                        taskInfo.setVisibility(View.VISIBLE);
                        taskInfo.setText(jsonArray.getJSONObject(i).getString("DOC_STATE_NAME"));
                    }
                    Log.v("ALREADY_SIGNEDD",jsonArray.toString());
                    // The presence of ALREADY_SIGNED alone, whatever its value, switches the
                    // summary button to the open_pna text.
                    if(jsonArray.getJSONObject(i).has("ALREADY_SIGNED")){
                        Button sum = (Button) findViewById(R.id.summary);
                        sum.setText(getString(R.string.open_pna));
                    }
                    docInfo.setText(jsonArray.getJSONObject(i).get("DOCINFO").toString());
                    task_type = jsonArray.getJSONObject(i).get("TASK_TYPE").toString();
                    WORK_START_DATE.setText(jsonArray.getJSONObject(i).get("WORK_START_DATE").toString());
                    WORK_START_TIME.setText(jsonArray.getJSONObject(i).get("WORK_START_TIME").toString());
                    if(jsonArray.getJSONObject(i).has("WORK_PERIOD")) {
                        TextView WORK_PERIOD= (TextView) findViewById(R.id.WORK_PERIOD);
                        WORK_PERIOD.setText(jsonArray.getJSONObject(i).get("WORK_PERIOD").toString());
                    }
                    WORK_END_DATE.setText(jsonArray.getJSONObject(i).get("WORK_END_DATE").toString());
                    WORK_END_TIME.setText(jsonArray.getJSONObject(i).get("WORK_END_TIME").toString());
                    input_car.setText(jsonArray.getJSONObject(i).get("CAR").toString());
                    input_car_client_id.setText(jsonArray.getJSONObject(i).get("CAR_ID").toString());
                    service_notes.setText(jsonArray.getJSONObject(i).get("NOTES").toString());
                    // INCOMPLETE must parse as an integer. Together with TASK_TYPE it picks the
                    // initial action images: 1 with A shows stop and pause, 1 with W shows only
                    // start, and anything else also shows only start, through stopJob.
                    Integer Incomplete = Integer.parseInt(jsonArray.getJSONObject(i).get("INCOMPLETE").toString());
                    if (Incomplete == 1 && task_type.equals("A")) {
                        manipulateJob("startJob");
                    } else if (Incomplete == 1 && task_type.equals("W")) {
                        manipulateJob("pauseJob");
                    } else {
                        manipulateJob("stopJob");
                    }

                    Log.v("testStringDoc6", "123");
                    // Task images are fetched only in task mode for an existing queue entry. Each
                    // TASKS file path becomes an https URL on host. Its gallery item is inflated
                    // without being attached and is handed to DownloadImageTask together with the
                    // file document id and the gallery.
                    if(isTask==1  && TASK_QUEUE_ID>0) {
                        JSONArray arr2 = jsonArray.getJSONObject(i).getJSONArray("TASKS");
                        for (int zxc = 0; zxc < arr2.length(); zxc++) {
                            String fdf = "https://" + host + "/data/files/" + arr2.getJSONObject(zxc).get("FILE_PATH").toString();
                            int sdf = arr2.getJSONObject(zxc).getInt("FILE_DOCUMENT_ID");
                            View dynImagV1 = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                            new DownloadImageTask(serviceedit.this, dynImagV1, sdf, myGallery).execute(fdf);
                        }
                    }
                    Log.v("testStringDoc7", "123");
                    // latitude and longitude are required. If either is missing, getDouble throws
                    // and everything after this point, including building the rows, is skipped.
                    client_latitude = jsonArray.getJSONObject(i).getDouble("latitude");
                    client_longitude = jsonArray.getJSONObject(i).getDouble("longitude");
                    Log.v("testStringDoc9", "123");
                    meters = distFrom( (float) client_latitude, (float) client_longitude, (float) my_latitude, (float)my_longitude );
                    Log.v("testStringDoc10", "123");
                    Snackbar.make(getWindow().getDecorView(),""+meters,Snackbar.LENGTH_LONG).setAction("Action", null).getView().setBackgroundColor(ContextCompat.getColor(this, R.color.norgate_orange));
                    Log.v("meters",""+meters);
                    Log.v("GPS_COORDS meters",""+meters);
                    Log.v("meterValud",""+meterValid);
                    // Both client coordinates must be positive for this check to apply. For
                    // example, a distFrom result of 742 against meterValid 500 hides the three
                    // action images and shows the warning and its title.
                    if(client_latitude> 0 && client_longitude > 0 && meters> meterValid && IGNORE_GPS.equals("0")){
                        findViewById(R.id.action_start).setVisibility(View.GONE);
                        findViewById(R.id.action_pause).setVisibility(View.GONE);
                        findViewById(R.id.action_stop).setVisibility(View.GONE);
                        findViewById(R.id.warning).setVisibility(View.VISIBLE);
                        findViewById(R.id.warning_title).setVisibility(View.VISIBLE);
                    }
                    // Marks a worker as checked when its id appears in the comma-separated list.
                    // For "4,7" and workers_id_arr 3, 4, 7 the result is false, true, true. The
                    // parts are not trimmed, so "4, 7" would not match 7.
                    if(jsonArray.getJSONObject(i).has("WORKER_IDS")) {
                        String WorkerIds = jsonArray.getJSONObject(i).get("WORKER_IDS").toString();
                        String[] arrayWorkerIds = WorkerIds.split(",");
                        Log.v("WORKERS_LIST", jsonArray.getJSONObject(i).get("WORKER_IDS").toString());
                        for (int i1 = 0; i1 < workers_id_arr.size(); i1++) {
                            checkedItems[i1] = Arrays.asList(arrayWorkerIds).contains(workers_id_arr.get(i1));
                        }
                    }
                    JSONArray SELL_DETS = jsonArray.getJSONObject(i).getJSONArray("SELL_DETS");
                    sellDets = new ArrayList<HashMap<String, String>>();
                    // Once the document has rows, or host contains the listed substring, the
                    // action images and the warning are hidden. This overrides both manipulateJob
                    // and the distance check above.
                    if((SELL_DETS.length()>0 && SELL_DOC_ID!=0) || host.toLowerCase().contains("strops")) {
                        findViewById(R.id.action_start).setVisibility(View.GONE);
                        findViewById(R.id.action_pause).setVisibility(View.GONE);
                        findViewById(R.id.action_stop).setVisibility(View.GONE);
                        findViewById(R.id.warning).setVisibility(View.GONE);
                        findViewById(R.id.warning_title).setVisibility(View.GONE);
                    }
                    // Runs after all other visibility steps so that, before the day is started,
                    // none of the three action images can stay visible.
                    if(!day_started){
                        ImageView  action_start = (ImageView) findViewById(R.id.action_start);
                        ImageView  action_stop = (ImageView) findViewById(R.id.action_stop);
                        ImageView   action_pause = (ImageView) findViewById(R.id.action_pause);
                        action_stop.setVisibility(View.GONE);
                        action_pause.setVisibility(View.GONE);
                        action_start.setVisibility(View.GONE);
                    }

                    // Adds a header row with SELL_DET_ID and PRODUCT both "0" and the service
                    // title above the service rows. It is skipped when there are no rows or when
                    // host contains the listed substring.
                    if(SELL_DETS.length()>0 && !host.toLowerCase().contains("strops")) {
                        HashMap<String, String> hm_first = new HashMap<String, String>();
                        hm_first.put("SELL_DET_ID", "0");
                        hm_first.put("PRODUCT", "0");
                        hm_first.put("L1", getResources().getString(R.string.service));
                        hm_first.put("FACILITY", "");
                        hm_first.put("INCOMPLETE", "");
                        hm_first.put("COLOR", "");
                        hm_first.put("COMPLETION_STATUS", "C");
                        hm_first.put("DET_TIMES", "");
                        hm_first.put("WORKER_HOURS", "");
                        hm_first.put("WORKER_MINUTES", "");
                        hm_first.put("WORKER_SECONDS", "");
                        hm_first.put("SECONDS", "");
                        hm_first.put("DISABLED", "");
                        hm_first.put("PHYSICAL_LOCATION", "");
                        hm_first.put("DATE", "");
                        hm_first.put("SELL_DET_NOTES", "");
                        hm_first.put("IS_CHECKLIST", "");
                        hm_first.put("WEIGHT_TYPE_TRUCK", "");
                        sellDets.add(hm_first);
                    }
                    // Set to 1 when any service row has INCOMPLETE "1". After the product rows are
                    // added, it decides lock_job_buttons.
                    int incomplete=0;
                    for (int j = 0; j < SELL_DETS.length(); j++) {
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("PRODUCT", "0");
                        hm.put("SELL_DET_ID",SELL_DETS.getJSONObject(j).get("SELL_DET_ID").toString());
                        // Names are broken every 20 characters. A 45-character name becomes 20
                        // characters, a line break, 20 characters, a line break and the last 5. A
                        // name of exactly 40 characters ends with a line break.
                        hm.put("L1",SELL_DETS.getJSONObject(j).get("L1").toString().replaceAll("(.{20})", "$1\n"));
                        hm.put("FACILITY",SELL_DETS.getJSONObject(j).get("FACILITY").toString());
                        hm.put("INCOMPLETE", SELL_DETS.getJSONObject(j).get("INCOMPLETE").toString());
                        hm.put("COLOR", SELL_DETS.getJSONObject(j).get("COLOR").toString());
                        hm.put("COMPLETION_STATUS", SELL_DETS.getJSONObject(j).get("COMPLETION_STATUS").toString());
                        // DET_TIMES joins the three worker time parts, each passed through
                        // zeroNumber, with h, m and s markers, and the raw parts are stored as
                        // well. Each part must parse as an integer, or the branch stops.
                        hm.put("DET_TIMES", zeroNumber(Integer.parseInt(SELL_DETS.getJSONObject(j).get("WORKER_HOURS").toString()))+"h:"+zeroNumber(Integer.parseInt(SELL_DETS.getJSONObject(j).get("WORKER_MINUTES").toString()))+"m:"+zeroNumber(Integer.parseInt(SELL_DETS.getJSONObject(j).get("WORKER_SECONDS").toString()))+"s");
                        hm.put("WORKER_HOURS",SELL_DETS.getJSONObject(j).get("WORKER_HOURS").toString());
                        hm.put("WORKER_MINUTES",SELL_DETS.getJSONObject(j).get("WORKER_MINUTES").toString());
                        hm.put("WORKER_SECONDS",SELL_DETS.getJSONObject(j).get("WORKER_SECONDS").toString());
                        hm.put("SECONDS",SELL_DETS.getJSONObject(j).get("SECONDS").toString());
                        hm.put("DISABLED",SELL_DETS.getJSONObject(j).get("DISABLED").toString());
                        hm.put("PHYSICAL_LOCATION",SELL_DETS.getJSONObject(j).get("PHYSICAL_LOCATION").toString());
                        if(SELL_DETS.getJSONObject(j).get("COMPLETION_STATUS").toString().equals("A")) {
                            lock_job_buttons = true;
                        }
                        Log.v("lock_job_button",SELL_DETS.getJSONObject(j).get("INCOMPLETE").toString());
                        if(SELL_DETS.getJSONObject(j).has("INCOMPLETE") && SELL_DETS.getJSONObject(j).get("INCOMPLETE").toString().equals("1")) {
                            Log.v("lock_job_button",SELL_DETS.getJSONObject(j).get("INCOMPLETE").toString());
                            incomplete = 1;
                        }
                        hm.put("IS_CHECKLIST",SELL_DETS.getJSONObject(j).get("IS_CHECKLIST").toString());
                        // DATE shows a single date followed by the start and end times when the
                        // start and end dates are equal. Otherwise it shows both full date and
                        // time pairs.
                        if(SELL_DETS.getJSONObject(j).get("WORK_START_DATE").toString().equals(SELL_DETS.getJSONObject(j).get("WORK_END_DATE").toString())){
                            hm.put("DATE", SELL_DETS.getJSONObject(j).get("WORK_START_DATE").toString()+" "+SELL_DETS.getJSONObject(j).get("WORK_START_TIME").toString()+" - "+SELL_DETS.getJSONObject(j).get("WORK_END_TIME").toString());
                        } else {
                            hm.put("DATE", SELL_DETS.getJSONObject(j).get("WORK_START_DATE").toString()+" "+SELL_DETS.getJSONObject(j).get("WORK_START_TIME").toString()+" - "+SELL_DETS.getJSONObject(j).get("WORK_END_DATE").toString()+" "+SELL_DETS.getJSONObject(j).get("WORK_END_TIME").toString());
                        }
                        hm.put("SELL_DET_NOTES",SELL_DETS.getJSONObject(j).get("SELL_DET_NOTES").toString());
                        // WEIGHT_TYPE_TRUCK defaults to "F" when the row lacks it.
                        String WEIGHT_TYPE_TRUCK = "F";
                        if(SELL_DETS.getJSONObject(j).has("WEIGHT_TYPE_TRUCK")){
                            WEIGHT_TYPE_TRUCK = SELL_DETS.getJSONObject(j).get("WEIGHT_TYPE_TRUCK").toString();
                        }
                        hm.put("WEIGHT_TYPE_TRUCK", WEIGHT_TYPE_TRUCK);
                        sellDets.add(hm);
                    }
                    JSONArray SELL_DETS_PRODUCTS;
                    // Products are appended to the same sellDets list after the service rows,
                    // behind their own header marked PRODUCT "1". This is skipped when host
                    // contains the listed substring.
                    if(jsonArray.getJSONObject(i).has("SELL_DET_PRODUCTS") && !host.toLowerCase().contains("strops")) {
                        SELL_DETS_PRODUCTS = jsonArray.getJSONObject(i).getJSONArray("SELL_DET_PRODUCTS");
                        sellDetsProducts = new ArrayList<HashMap<String, String>>();

                        if (SELL_DETS_PRODUCTS.length() > 0) {
                        HashMap<String, String> hm_first = new HashMap<String, String>();
                        hm_first.put("SELL_DET_ID", "0");
                        hm_first.put("L1", getResources().getString(R.string.products));
                        hm_first.put("PRODUCT", "1");
                        hm_first.put("FACILITY", "");
                        hm_first.put("INCOMPLETE", "");
                        hm_first.put("COLOR", "");
                        hm_first.put("COMPLETION_STATUS", "C");
                        hm_first.put("DET_TIMES", "");
                        hm_first.put("WORKER_HOURS", "");
                        hm_first.put("WORKER_MINUTES", "");
                        hm_first.put("WORKER_SECONDS", "");
                        hm_first.put("SECONDS", "");
                        hm_first.put("DISABLED", "");
                        hm_first.put("PHYSICAL_LOCATION", "");
                        hm_first.put("DATE", "");
                        hm_first.put("SELL_DET_NOTES", "");
                        hm_first.put("IS_CHECKLIST", "");
                        hm_first.put("WEIGHT_TYPE_TRUCK", "");
                        sellDets.add(hm_first);
                    }
                        Log.v("testing0000111", "true");
                        // Every product row is forced to DISABLED "true". Unlike the service rows,
                        // product rows never set the incomplete flag.
                        for (int j = 0; j < SELL_DETS_PRODUCTS.length(); j++) {

                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("PRODUCT", "1");
                            hm.put("SELL_DET_ID", SELL_DETS_PRODUCTS.getJSONObject(j).get("SELL_DET_ID").toString());
                            hm.put("L1", SELL_DETS_PRODUCTS.getJSONObject(j).get("L1").toString().replaceAll("(.{20})", "$1\n"));
                            hm.put("FACILITY", SELL_DETS_PRODUCTS.getJSONObject(j).get("FACILITY").toString());
                            hm.put("INCOMPLETE", SELL_DETS_PRODUCTS.getJSONObject(j).get("INCOMPLETE").toString());
                            hm.put("COLOR", SELL_DETS_PRODUCTS.getJSONObject(j).get("COLOR").toString());
                            hm.put("COMPLETION_STATUS", SELL_DETS_PRODUCTS.getJSONObject(j).get("COMPLETION_STATUS").toString());
                            hm.put("DET_TIMES", zeroNumber(Integer.parseInt(SELL_DETS_PRODUCTS.getJSONObject(j).get("WORKER_HOURS").toString())) + "h:" + zeroNumber(Integer.parseInt(SELL_DETS_PRODUCTS.getJSONObject(j).get("WORKER_MINUTES").toString())) + "m:" + zeroNumber(Integer.parseInt(SELL_DETS_PRODUCTS.getJSONObject(j).get("WORKER_SECONDS").toString())) + "s");
                            hm.put("WORKER_HOURS", SELL_DETS_PRODUCTS.getJSONObject(j).get("WORKER_HOURS").toString());
                            hm.put("WORKER_MINUTES", SELL_DETS_PRODUCTS.getJSONObject(j).get("WORKER_MINUTES").toString());
                            hm.put("WORKER_SECONDS", SELL_DETS_PRODUCTS.getJSONObject(j).get("WORKER_SECONDS").toString());
                            hm.put("SECONDS", SELL_DETS_PRODUCTS.getJSONObject(j).get("SECONDS").toString());
                            hm.put("DISABLED", "true");
                            hm.put("PHYSICAL_LOCATION", SELL_DETS_PRODUCTS.getJSONObject(j).get("PHYSICAL_LOCATION").toString());
                            Log.v("testing0000555", "true");
                            if (SELL_DETS_PRODUCTS.getJSONObject(j).get("COMPLETION_STATUS").toString().equals("A")) {
                                lock_job_buttons = true;
                            }

                            hm.put("IS_CHECKLIST", SELL_DETS_PRODUCTS.getJSONObject(j).get("IS_CHECKLIST").toString());
                            if (SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_START_DATE").toString().equals(SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_END_DATE").toString())) {
                                hm.put("DATE", SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_START_DATE").toString() + " " + SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_START_TIME").toString() + " - " + SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_END_TIME").toString());
                            } else {
                                hm.put("DATE", SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_START_DATE").toString() + " " + SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_START_TIME").toString() + " - " + SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_END_DATE").toString() + " " + SELL_DETS_PRODUCTS.getJSONObject(j).get("WORK_END_TIME").toString());
                            }
                            Log.v("testing0000777", "true");
                            hm.put("SELL_DET_NOTES", SELL_DETS_PRODUCTS.getJSONObject(j).get("SELL_DET_NOTES").toString());
                            Log.v("testing0000888", "true");

                            String WEIGHT_TYPE_TRUCK = "F";
                            if (SELL_DETS_PRODUCTS.getJSONObject(j).has("WEIGHT_TYPE_TRUCK")) {
                                WEIGHT_TYPE_TRUCK = SELL_DETS_PRODUCTS.getJSONObject(j).get("WEIGHT_TYPE_TRUCK").toString();
                            }
                            Log.v("testing0000999", "true");
                            hm.put("WEIGHT_TYPE_TRUCK", WEIGHT_TYPE_TRUCK);
                            sellDets.add(hm);
                        }
                        Log.v("testing00002222", "true");
                    }
                    Log.v("testing0000", "true");
                    // This assignment replaces whatever the COMPLETION_STATUS checks in both loops
                    // set. lock_job_buttons therefore ends up true exactly when some service row
                    // had INCOMPLETE "1".
                    if (incomplete == 1) {
                        lock_job_buttons = true;
                        Log.v("lock_job_button","true");
                    } else {
                        lock_job_buttons = false;
                        Log.v("lock_job_button","false");
                    }
                    Log.v("testing12345", "true");
                    // showSellDets is called once sellDets and lock_job_buttons are settled for
                    // this element.
                    showSellDets();
                    Log.v("testing6789", "true");
                    JSONArray CAR_NOTES = jsonArray.getJSONObject(i).getJSONArray("CAR_NOTES");
                    List<HashMap<String, String>> arrayNotes = new ArrayList<HashMap<String, String>>();
                    Log.v("CAR_NOTING","START");
                    for (int note_i = 0; note_i < CAR_NOTES.length(); note_i++) {
                        HashMap<String, String> hash_map_note = new HashMap<String, String>();
                        Log.v("CAR_NOTING",CAR_NOTES.getJSONObject(note_i).get("CAR").toString());
                        // Builds EXTRA_INFO. For example, FULL_NAME "N" and ENTERED "E" give "N
                        // (E) ". A non-empty CAR "C" then appends " (C)", and a non-empty TITLE
                        // "T" appends "(T)" with no space before it.
                        String extra_info  = CAR_NOTES.getJSONObject(note_i).get("FULL_NAME").toString() + " (" +  CAR_NOTES.getJSONObject(note_i).get("ENTERED").toString() + ") ";
                        if(CAR_NOTES.getJSONObject(note_i).get("CAR").toString().length()>0){
                            extra_info+=" ("+CAR_NOTES.getJSONObject(note_i).get("CAR").toString()+")";
                        }
                        if(CAR_NOTES.getJSONObject(note_i).get("TITLE")!=null && !CAR_NOTES.getJSONObject(note_i).getString("TITLE").isEmpty()) {
                            extra_info+="("+CAR_NOTES.getJSONObject(note_i).getString("TITLE")+")";
                        }
                        Log.v("CAR_NOTING", extra_info);
                        Log.v("CAR_NOTING", "BREAK");
                        hash_map_note.put("EXTRA_INFO", extra_info);
                        hash_map_note.put("NOTE_ID", CAR_NOTES.getJSONObject(note_i).get("NOTE_ID").toString());
                        hash_map_note.put("NOTE", CAR_NOTES.getJSONObject(note_i).get("NOTE").toString());
                        hash_map_note.put("FILE_COUNT", CAR_NOTES.getJSONObject(note_i).get("FILE_COUNT").toString());
                        hash_map_note.put("USER_ID", CAR_NOTES.getJSONObject(note_i).get("USER_ID").toString());
                        hash_map_note.put("IMAGE_URLS", CAR_NOTES.getJSONObject(note_i).get("IMAGE_URLS").toString());
                        hash_map_note.put("CAR", CAR_NOTES.getJSONObject(note_i).get("CAR").toString());
                        arrayNotes.add(hash_map_note);
                    }
                    Log.v("testingooooo", "true");
                    showNotes(arrayNotes);
                    Log.v("testingooooollll", "true");
                    // Contact persons are loaded only when the autocomplete works as a spinner.
                    // Entries are added before reloadSpinner, and the job's PERSON_ID is selected
                    // last so that it can match an added entry. PERSON_ID is read only when
                    // PERSONS is non-empty.
                    if(jsonArray.getJSONObject(i).has("PERSONS") && newAutocomplete.isSpinner()) {
                        JSONArray PERSONS = jsonArray.getJSONObject(i).getJSONArray("PERSONS");
                        if(PERSONS.length()>0) {
                            for (int k = 0; k < PERSONS.length(); k++) {
                                newAutocomplete.addCCPEntry(PERSONS.getJSONObject(k).get("PERSON_ID").toString(),PERSONS.getJSONObject(k).get("PERSON").toString());
                            }
                            newAutocomplete.reloadSpinner();
                            String person_id = jsonArray.getJSONObject(i).getString("PERSON_ID");
                            newAutocomplete.setSelection(person_id);
                        }
                    }
                }
                // Runs once after all response elements, and only when none of them threw.
                loadWorkTypes();
            } catch (Exception e) {
                System.out.println(e);
                Snackbar.make(getWindow().getDecorView(), R.string.error, Snackbar.LENGTH_LONG).show();
            }
        } else if(function.equals("saveJob")){
            try {
                // The gallery is emptied first. New FileCentral items are created only for
                // bmpList, and only when the save produced a new queue id.
                myGallery.removeAllViews();
                JSONObject jsonRootObject = new JSONObject(output);
                JSONObject jo = jsonRootObject.getJSONObject("response");
                // Every response value is read as a string. success must be present and numeric;
                // otherwise parseInt throws and the save result is dropped with only a print.
                Map<String, String> dataDifferent = new HashMap<String, String>();
                Iterator<String> iter = jo.keys();
                while (iter.hasNext()) {
                String key = iter.next();
                    dataDifferent.put(key, jo.getString(key));
                }
                Integer count = Integer.parseInt(dataDifferent.get("success"));
                // For a job or a new task, success carries the queue id that holds its pictures.
                // Each pending bitmap is then uploaded with that id and the TASK_QUEUE_ID_LIST
                // value. The uploads run in the background, so the screen does not wait for them
                // before it syncs or closes.
                if (TASK_QUEUE_ID == 0) {
                    TASK_QUEUE_ID = count;
                    Log.v("BMP_SIZE", "" + bmpList.size());
                    for (Bitmap bmp : bmpList) {
                        myGallery = (LinearLayout) findViewById(R.id.id_gallery);
                        View rowView = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                        FileCentral f1 = new FileCentral(serviceedit.this, rowView, myGallery);
                        f1.setImage(bmp);
                        f1.setType("TASK_QUEUE");
                        f1.setMoreTaskQueueID(dataDifferent.get("TASK_QUEUE_ID_LIST"));
                        f1.setUser(user_id);
                        Log.v("TASK_QUEUE_ID_NEW",""+count);
                        f1.setIdent(count);
                        f1.execute();
                    } 
                    Log.v("texts", "size1");
                    if (this.host.toLowerCase().contains("strops") && !this.host.toLowerCase().contains("strops") && SELL_DOC_ID != 0) {
                        Log.v("texts", "size2");
                    } else {
                        Log.v("texts", "size3");
                        // In offline or task mode, the activity is passed as finish context to a
                        // full-table BackgroundSync with a loader, instead of calling finish
                        // directly.
                        if (offline.equals("1") || isTask == 1) {
                            BackgroundSync backgroundSync = new BackgroundSync(serviceedit.this, false);
                            backgroundSync.setFinishContext(serviceedit.this);
                            backgroundSync.setLoader(true);
                            backgroundSync.executeAllTableSync();
                        } else {
                            finish();
                        }
                    }
                } else {
                    // For an existing entry, success 1 means the save went through. Any other
                    // value keeps the screen open and shows a fixed error alert.
                    if (count == 1) {
                        Log.v("texts", "size4");
                        if (offline.equals("1") || isTask == 1) {
                            Log.v("texts", "size5");
                            BackgroundSync backgroundSync = new BackgroundSync(serviceedit.this, false);
                            backgroundSync.setFinishContext(serviceedit.this);
                            backgroundSync.setLoader(true);
                            backgroundSync.executeAllTableSync();
                        } else {
                            finish();
                            Log.v("texts", "size6");
                        }
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(serviceedit.this).create();
                        // Setting Header of Alert dialog
                        alertDialog.setTitle("Kļūda");
                        // Setting Dialog Message
                        alertDialog.setMessage("Ievades dati nav pareizi");
                        // Setting OK Button
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Showing Alert Message
                        alertDialog.show();
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        } else if (function.equals("saveJobDB")){

        } else if (function.equals("startJob")) {
            // The top-level start, pause and stop replies only change the action images and set
            // task_type to A, W or C (the same codes loadJob reads) before fillWorkTypes runs.
            manipulateJob("startJob");
            task_type = "A";
            fillWorkTypes();
        } else if (function.equals("pauseJob")) {
            manipulateJob("pauseJob");
            task_type = "W";
            fillWorkTypes();
        } else if (function.equals("stopJob")) {
            manipulateJob("stopJob");
            task_type = "C";
            fillWorkTypes();
        } else if(function.equals("startJobM")){
            try {
                JSONObject jsonRootObject = new JSONObject(output);
                JSONObject jo = jsonRootObject.getJSONObject("response");
                // success is a 1-based row position. The row view comes from
                // getViewByPosition(success) and the map from sellDets at success minus 1, so
                // success 3 updates index 2. Zero or below shows the already_started_job_today
                // alert instead.
                int success=Integer.parseInt(jo.getString("success"));
                Log.v("http","success");
                if(success>0){
                    View v = getViewByPosition(success,listView_maintenance);
                    v.findViewById(R.id.action_start).setVisibility(View.GONE);
                    v.findViewById(R.id.action_stop).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.action_pause).setVisibility(View.VISIBLE);
                    v.setBackgroundColor(Color.parseColor(jo.getString("color")));
                    Log.v("successo",""+(success-1));
                    // The row's map gets status A, INCOMPLETE "1" and the reply's color.
                    // invalidateViews then redraws the list from the changed maps.
                    sellDets.get(success-1).put("COMPLETION_STATUS", "A");
                    sellDets.get(success-1).put("INCOMPLETE", "1");
                    sellDets.get(success-1).put("COLOR", jo.getString("color"));
                    Log.v("sellDetsSuccess",sellDets.get(success-1).toString());
                    lock_job_buttons = true;
                    listView_maintenance.invalidateViews();
                } else {
                    Log.v("http","snackbarito");
                    AlertDialog alertDialog = new AlertDialog.Builder( serviceedit.this).create();
                    alertDialog.setTitle(getString(R.string.error));
                    alertDialog.setMessage(getString(R.string.already_started_job_today));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        } else if(function.equals("pauseJobM")){
            try {
                JSONObject jsonRootObject = new JSONObject(output);
                JSONObject jo = jsonRootObject.getJSONObject("response");
                int success=Integer.parseInt(jo.getString("success"));
                // Nothing checks success here. A value of 0 makes get(-1) throw, which the catch
                // swallows, and the row is left unchanged.
                sellDets.get(success-1).put("COMPLETION_STATUS", "P");
                View v = getViewByPosition(success,listView_maintenance);
                Log.v("manipulatingJob","W");
                Log.v("manipulatingJob",jo.getString("success"));
                v.findViewById(R.id.action_start).setVisibility(View.VISIBLE);
                v.findViewById(R.id.action_stop).setVisibility(View.GONE);
                v.findViewById(R.id.action_pause).setVisibility(View.GONE);
                v.setBackgroundColor(Color.parseColor(jo.getString("color")));
                sellDets.get(success-1).put("INCOMPLETE", "0");
                sellDets.get(success-1).put("COLOR", jo.getString("color"));
                lock_job_buttons = false;
                listView_maintenance.invalidateViews();
            } catch (Exception e) {
                System.out.println(e);
            }
        } else if(function.equals("stopJobM")){
            try {
                JSONObject jsonRootObject = new JSONObject(output);
                JSONObject jo = jsonRootObject.getJSONObject("response");
                int success=Integer.parseInt(jo.getString("success"));
                // When maintenance_errors is above zero, the row is left as it is and a
                // non-cancelable dialog shows the please_end_spares_and_checklist message.
                if(Integer.parseInt(jo.getString("maintenance_errors"))>0){
                    new AlertDialog.Builder(serviceedit.this)
                            .setMessage(R.string.please_end_spares_and_checklist)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {                                   }
                            })
                            .show();
                } else {
                    // A stopped row gets status C and INCOMPLETE "0", its three row images are all
                    // hidden, and lock_job_buttons is cleared.
                    sellDets.get(success - 1).put("COMPLETION_STATUS", "C");
                    View v = getViewByPosition(success, listView_maintenance);
                    Log.v("manipulatingJob", jo.getString("success"));
                    v.findViewById(R.id.action_start).setVisibility(View.GONE);
                    v.findViewById(R.id.action_stop).setVisibility(View.GONE);
                    v.findViewById(R.id.action_pause).setVisibility(View.GONE);
                    v.setBackgroundColor(Color.parseColor(jo.getString("color")));
                    sellDets.get(success - 1).put("INCOMPLETE", "0");
                    sellDets.get(success - 1).put("COLOR", jo.getString("color"));
                    lock_job_buttons = false;
                    listView_maintenance.invalidateViews();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        } else if(function.equals("insertSpareDet") || function.equals("changeAmount")){
            // A spare insert, an amount change and a row delete reload the whole job with the
            // current ids, rather than patching sellDets.
            loadJob(SELL_DOC_ID,SELL_DET_ID,TASK_QUEUE_ID);
        } else if(function.equals("deleteSellDet")){
            loadJob(SELL_DOC_ID,SELL_DET_ID,TASK_QUEUE_ID);
        } else if(function.equals("getTodayServices")){
            try {
                    TextView client_name = (TextView) findViewById(R.id.client_name);
                    TextView docInfo = (TextView) findViewById(R.id.docInfo);
                    Spinner spinner_task_type = (Spinner) findViewById(R.id.spinner_task_type);
                    TextView WORK_START_DATE = (TextView) findViewById(R.id.WORK_START_DATE);
                    TextView WORK_START_TIME = (TextView) findViewById(R.id.WORK_START_TIME);
                    TextView WORK_END_DATE = (TextView) findViewById(R.id.WORK_END_DATE);
                    TextView WORK_END_TIME = (TextView) findViewById(R.id.WORK_END_TIME);
                    AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);
                    EditText input_car_client_id = (EditText) findViewById(R.id.input_car_client_id);
                    EditText service_notes = (EditText) findViewById(R.id.service_notes);
                    AutoCompleteTextView input_client = (AutoCompleteTextView) findViewById(R.id.input_client);
                    TextView client_name_id = (TextView) findViewById(R.id.client_name_id);
                    EditText service_worker_notes = (EditText) findViewById(R.id.service_worker_notes);
                    // This path reads a list of maps instead of JSON. arr must hold at least one
                    // map, and every key used here must be present; otherwise get(0) or a null
                    // value throws and the catch stops the branch before getTodayServicesDets is
                    // requested.
                    service_worker_notes.setText(arr.get(0).get("client_complaint"));
                    client_name.setText(arr.get(0).get("client_name"));
                    if(SELL_DOC_ID==0) {
                    } else {
                        if(!arr.get(0).get("workers").trim().equals("")) {
                            Button service_workers = (Button) findViewById(R.id.service_workers);
                            service_workers.setText(getString(R.string.service_workers)+": "+arr.get(0).get("workers"));
                        }
                    }
                    if(!arr.get(0).get("DOC_STATE_NAME").trim().equals("")){
                        TextView taskInfo = (TextView) findViewById(R.id.taskInfo);
                        taskInfo.setVisibility(View.VISIBLE);
                        taskInfo.setText(arr.get(0).get("DOC_STATE_NAME"));
                    }
                    Log.v("serviceData","checkData456");
                    Log.v("serviceData",arr.toString());
                    // Here ALREADY_SIGNED must equal "1", whereas in loadJob its presence is
                    // enough.
                    if(arr.get(0).get("ALREADY_SIGNED").equals("1")){
                        Button sum = (Button) findViewById(R.id.summary);
                        sum.setText(getString(R.string.open_pna));
                    }
                Log.v("serviceData","checkData789");
                    docInfo.setText(arr.get(0).get("DOC_NR"));
                    task_type = arr.get(0).get("TASK_TYPE");
                Log.v("serviceData","checkData11");
                    WORK_START_DATE.setText(arr.get(0).get("date_start"));
                    WORK_START_TIME.setText(arr.get(0).get("time_start"));
                    WORK_END_DATE.setText(arr.get(0).get("date_end"));
                    WORK_END_TIME.setText(arr.get(0).get("time_end"));
                Log.v("serviceData","checkData12");
                    input_car.setText(arr.get(0).get("car"));
                    input_car_client_id.setText(arr.get(0).get("CAR_ID"));
                    service_notes.setText(arr.get(0).get("car_notes"));
                EditText servNotes = (EditText) findViewById(R.id.service_notes);
                TextView work_period = (TextView) findViewById(R.id.WORK_PERIOD);
                // WORK_PERIOD is derived from the start and end strings in dd.MM.yyyy HH:mm. A
                // span of 2 h 30 min gives 9000 s, then hours 2, remainder 1800, minutes 30 and
                // seconds 0. Seconds are always 0 at minute precision, and an end not after the
                // start shows 00:00:00.
                String dateStringStart = arr.get(0).get("date_start")+" "+arr.get(0).get("time_start");
                String dateStringEnd = arr.get(0).get("date_end")+" "+arr.get(0).get("time_end");
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
                Date d1 = null;
                Date d2 = null;
                d1=format.parse(dateStringStart);
                d2=format.parse(dateStringEnd);
                if(d2.getTime()>d1.getTime()) {
                    //diff in milliseconds converted to seconds
                    long difference = (d2.getTime() - d1.getTime()) / 1000;
                    Log.v("difference", "" + difference);
                    int hours = (int) Math.floor(difference / 3600);
                    Log.v("hours", "" + hours);
                    difference = difference - (hours * 60 * 60);
                    int minutes = (int) Math.floor(difference / 60);
                    difference = difference - (minutes * 60);
                    int seconds = (int) difference;
                    work_period.setText(zeroNumber(hours) + ":" + zeroNumber(minutes) + ":" + zeroNumber(seconds));
                } else {
                    work_period.setText("00:00:00");
                }
                NumberFormat numberFormat = NumberFormat.getInstance();
                // Coordinates are parsed with the default-locale NumberFormat, and only when
                // isNumeric accepts them. Otherwise the previous client values stay.
                if(isNumeric(arr.get(0).get("latitude"))){
                    client_latitude = numberFormat.parse(arr.get(0).get("latitude")).doubleValue();
                }
                numberFormat = NumberFormat.getInstance();
                if(isNumeric(arr.get(0).get("longitude"))) {
                    client_longitude = numberFormat.parse(arr.get(0).get("longitude")).doubleValue();
                }

                meters = distFrom( (float) client_latitude, (float) client_longitude, (float) my_latitude, (float)my_longitude );

                Snackbar.make(getWindow().getDecorView(),""+meters,Snackbar.LENGTH_LONG).setAction("Action", null).getView().setBackgroundColor(ContextCompat.getColor(this, R.color.norgate_orange));
                    Log.v("meters",""+meters);
                    Log.v("GPS_COORDS meters",""+meters);
                    Log.v("meterValud",""+meterValid);
                if(client_latitude> 0 && client_longitude > 0 && meters> meterValid && IGNORE_GPS.equals("0")){
                    findViewById(R.id.action_start).setVisibility(View.GONE);
                    findViewById(R.id.action_pause).setVisibility(View.GONE);
                    findViewById(R.id.action_stop).setVisibility(View.GONE);
                    findViewById(R.id.warning).setVisibility(View.VISIBLE);
                    findViewById(R.id.warning_title).setVisibility(View.VISIBLE);
                }

                // The row request is sent only after the header fields, the period and the
                // distance check have all succeeded. Its reply is handled by the
                // getTodayServicesDets branch.
                HashMap<String,String> postDataParams= new HashMap<String,String>();
                postDataParams.put("SELL_DOC_ID", "" + SELL_DOC_ID);
                Background back = new Background("getTodayServicesDets",postDataParams,serviceedit.this,getWindow().getDecorView().getRootView(),getString(R.string.loading_job),true);
                back.delegate = serviceedit.this;
                back.execute();
            } catch (Exception e) {
                System.out.println(e);
            }
        } else if(function.equals("getTodayServicesDets")){

            // sellDets now refers to the list that was passed in, not a copy, so later changes
            // made by the M-suffixed branches land in that same list.
            sellDets = arr;
        // Same visibility order as loadJob: rows or the host substring hide the action images and
        // warning, then a day that has not started hides the images again.
        if((sellDets.size()>0 && SELL_DOC_ID!=0) || this.host.toLowerCase().contains("strops") ) {
            findViewById(R.id.action_start).setVisibility(View.GONE);
            findViewById(R.id.action_pause).setVisibility(View.GONE);
            findViewById(R.id.action_stop).setVisibility(View.GONE);
            findViewById(R.id.warning).setVisibility(View.GONE);
            findViewById(R.id.warning_title).setVisibility(View.GONE);
        }
        if(!day_started){
            ImageView  action_start = (ImageView) findViewById(R.id.action_start);
            ImageView  action_stop = (ImageView) findViewById(R.id.action_stop);
            ImageView   action_pause = (ImageView) findViewById(R.id.action_pause);
            action_stop.setVisibility(View.GONE);
            action_pause.setVisibility(View.GONE);
            action_start.setVisibility(View.GONE);
        }

            // Only rows with PRODUCT "0" can set incomplete, which then decides lock_job_buttons.
            // Every row needs COMPLETION_STATUS, PRODUCT and INCOMPLETE, and this branch has no
            // catch, so a missing key throws out of processFinish.
            int incomplete=0;
        for (int j = 0; j < sellDets.size(); j++) {
            if(sellDets.get(j).get("COMPLETION_STATUS").toString().equals("A")) {
                lock_job_buttons = true;
            }
            if(sellDets.get(j).get("PRODUCT").toString().equals("0") && sellDets.get(j).get("INCOMPLETE").toString().equals("1")) {
                incomplete = 1;
            }
        }
        if (incomplete == 1) {
            lock_job_buttons = true;
            Log.v("lock_job_button","true");
        } else {
            lock_job_buttons = false;
            Log.v("lock_job_button","false");
        }
        // After the rows are shown, the work types are loaded and the notes are requested. The
        // notes reply is handled by the loadNotes branch.
        showSellDets();
        loadWorkTypes();
        loadNotes();
    } else if(function.equals("loadNotes")) {
        showNotes(arr);
    } else if(function.equals("getSpares")) {
        try {
            JSONObject jsonRootObject = new JSONObject(output);
            //Get the instance of JSONArray that contains JSONObjects
            JSONArray jo = jsonRootObject.getJSONArray("response");
            // The first map holds the column captions, so the dialog list shows them as its first
            // row in the same cells as the data.
            List<Map<String,String>> arrayList = new ArrayList<Map<String,String>>();
            Map<String,String> namesMap= new HashMap<String,String>();
            namesMap.put("AMOUNT","Daudz.");
            namesMap.put("CODE1",getString(R.string.code1));
            namesMap.put("L1",getString(R.string.name));
            namesMap.put("CHANGE_STATUS",getString(R.string.change_status));
            namesMap.put("MEASURE_NAME",getString(R.string.measure_l1));
            arrayList.add(namesMap);
            String[] res =  getApplicationContext().getResources().getStringArray(R.array.change_status);
            for(int i=0;i< jo.length();i++){
                    Map<String,String> datanum= new HashMap<String,String>();
                    datanum.put("AMOUNT",jo.getJSONObject(i).getString("AMOUNT"));
                    datanum.put("L1",jo.getJSONObject(i).getString("L1"));
                    datanum.put("CODE1",jo.getJSONObject(i).getString("CODE1"));
                    String CHANGE_STATUS= jo.getJSONObject(i).getString("CHANGE_STATUS").trim();
                    // The trimmed code is looked up in change_status, and that index picks the
                    // label from R.array.change_status; for example, "M" is at index 2, so res[2]
                    // is shown. The code must be one of the listed ones for the lookup to give a
                    // valid index.
                    datanum.put("CHANGE_STATUS", res[change_status.indexOf(CHANGE_STATUS)]);
                    datanum.put("MEASURE_NAME",jo.getJSONObject(i).getString("MEASURE_NAME"));
                    arrayList.add(datanum);
            }
            getSpares(arrayList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    }

    /**
     * Shows the spare rows in a cancelable dialog with only a cancel button. The showsparedet
     * layout is inflated without a parent, and each map's five keys are bound to the matching
     * cells of header_spare_part, with the caption map as the first row.
     */
    public void getSpares(List<Map<String,String>> data) {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View layout = inflater.inflate(R.layout.showsparedet, null);
        alert.setTitle(this.getResources().getString(R.string.spare_parts)).setView(layout).setCancelable(true);
        alert.setNegativeButton(this.getString(R.string.cancel), null);
        String[] colHEAD = new String[] {"AMOUNT", "CODE1", "L1","CHANGE_STATUS","MEASURE_NAME"};
        int[] dataCell = new int[] { R.id.AMOUNT, R.id.CODE1, R.id.L1, R.id.CHANGE_STATUS, R.id.MEASURE_NAME };
        SimpleAdapter simpleAdapter = new SimpleAdapter(serviceedit.this, data, R.layout.header_spare_part, colHEAD, dataCell){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                return view;
            }
        };
        ListView dataList = (ListView) layout
                .findViewById(R.id.spare_listView);
        dataList.setAdapter(simpleAdapter);
        AlertDialog d = alert.create();
        d.show();
    }

    /**
     * Requests the notes of the current sell document under SF_SELL_DOC_ID. The result is shown by
     * the loadNotes branch of processFinish.
     */
    public void loadNotes(){
        HashMap<String,String> postDataParams= new HashMap<String,String>();
        postDataParams.put("SF_SELL_DOC_ID", ""+SELL_DOC_ID);
        Background back = new Background("loadNotes",postDataParams,serviceedit.this,getWindow().getDecorView().getRootView(),getString(R.string.loading_notes),true);
        back.delegate = serviceedit.this;
        back.execute();
    }

    /**
     * Sets the three top action images from an action name. startJob shows stop and pause and
     * hides start, while pauseJob and stopJob both show only start; any other name changes
     * nothing. Later checks in the load branches may hide the images again.
     */
    public void manipulateJob(String action) {
        ImageView  action_start = (ImageView) findViewById(R.id.action_start);
        ImageView  action_stop = (ImageView) findViewById(R.id.action_stop);
        ImageView   action_pause = (ImageView) findViewById(R.id.action_pause);
        if(action.equals("startJob")){
            action_stop.setVisibility(View.VISIBLE);
            action_pause.setVisibility(View.VISIBLE);
            action_start.setVisibility(View.GONE);
        } else if(action.equals("pauseJob")) {
            action_stop.setVisibility(View.GONE);
            action_pause.setVisibility(View.GONE);
            action_start.setVisibility(View.VISIBLE);
        } else if(action.equals("stopJob")){
            action_stop.setVisibility(View.GONE);
            action_pause.setVisibility(View.GONE);
            action_start.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the client lookup and chains the car lookup to it, so that any change of the
     * selected client rebuilds the car list.
     */
    public void initClientAutocomplete()
    {
        AutoCompleteTextView client_id = (AutoCompleteTextView) findViewById(R.id.input_client);
        TextView client_name = (TextView) findViewById(R.id.client_name_id);
        newAutocomplete = new Autocomplete(this);
        // The contact-person title and spinner appear only for a host containing "sainttech" and a
        // new entry (both ids zero); the spinner starts switched off.
        if(host.contains("sainttech") && SELL_DET_ID==0 &&  TASK_QUEUE_ID==0)
        {

            findViewById(R.id.contact_person_title).setVisibility(View.VISIBLE);

            newAutocomplete.setSpinner((Spinner) findViewById(R.id.spinner_contact_person), (EditText) findViewById(R.id.contact_person_edittext));
            newAutocomplete.initSpinner();
            newAutocomplete.toggleOffSpinner();
        }
        if(host.contains("strops")) {
            // Restricts clients to one location only when a positive location_id is stored and
            // CAN_CHANGE_LOCATIONS is "0"; the defaults (0 and "1") leave the lookup unrestricted.
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            int location_id = prefs.getInt("location_id", 0);
            String show = prefs.getString("CAN_CHANGE_LOCATIONS", "1");
            Log.v("LOCATIONSSS000",""+show);
            if(location_id>0 && show.equals("0"))
            {
                newAutocomplete.setLocationId(location_id);
            }

        }

        // Clients are fetched before initAutocomplete binds the input field and the name field to
        // them.
        newAutocomplete.getClients();
        newAutocomplete.initAutocomplete(client_id,client_name);
        // Fires on every edit of the client name field: non-empty text filters the car list by
        // that client, and empty text rebuilds it with no owner filter, so each change creates a
        // new car Autocomplete.
        client_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()!=0){
                    Log.v("autocomplete_Change","false");
                    initCarAutocomplete(false);}
                else
                {
                    Log.v("autocomplete_Change","true");
                    initCarAutocomplete(true);
                }
            }

            @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only clearing the typed client field resets the car list; typing into it changes nothing
        // here until the client name field itself changes.
        client_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()==0)
                    initCarAutocomplete(true);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds the request from the three ids and the user id and picks one of three paths; for the
     * remote paths the reply arrives later through the AsyncResponse delegate, not as a return
     * value.
     */
    public void loadJob(int sell_doc_id,int sell_det_id,int task_queue_id)
    {

        HashMap<String,String> postData = new HashMap<String, String>();
        postData.put("SELL_DOC_ID", ""+sell_doc_id);
        postData.put("SELL_DET_ID", ""+sell_det_id);
        postData.put("TASK_QUEUE_ID", ""+task_queue_id);
        postData.put("user_id", ""+user_id);
        Log.v("offline",offline);
        // All three ids zero means a new job: one row with every field empty and DISABLED as the
        // string "false" is shown, and the maintenance list adapter is set to null so it shows no
        // rows.
        if(sell_doc_id==0 && sell_det_id==0 && task_queue_id==0)
        {

            HashMap<String,String> temp = new HashMap<String, String>();
            temp.put("SELL_DET_ID","");
            temp.put("L1","");
            temp.put("FACILITY","");
            temp.put("INCOMPLETE","");
            temp.put("COLOR","");
            temp.put("IS_CHECKLIST","");
            temp.put("DATE","");
            temp.put("DISABLED","false");
            sellDets = new ArrayList<HashMap<String, String>>();
            sellDets.add(temp);

            showSellDets();
            listView_maintenance.setAdapter(null);
        }
        else if(sell_doc_id!=0 && offline.equals("1"))
        {Log.v("isBackground","1");
            // The offline path sends only the document id, under the key SF_SELL_DOC_ID; postData,
            // with the other ids and the user id, is not used here.
            HashMap<String,String> postData2 = new HashMap<String, String>();
                postData2.put("SF_SELL_DOC_ID",""+sell_doc_id);
            Background newBack = new Background("getTodayServices", postData2, this,this.getWindow().getDecorView().getRootView(),getString(R.string.loading_job), true);
            newBack.delegate = this;
            newBack.execute();

        }
        else{
            Log.v("isBackground","0");
            // Reached when online, or when sell_doc_id is zero while another id is not; all four
            // keys of postData go with the "loadJob" call.
            Request newReq = new Request("loadJob", postData, this, true, 		getString(R.string.loading_job),true);
            newReq.delegate = this;
            newReq.execute();
        }
    }

    /**
     * Clears the two lists, then reads every row the fetch returns and appends it to them.
     */
    public void loadWorkTypes(){

        task_type_abbr.clear();
        task_type_name.clear();
        DBManager newDBM = new DBManager(this);
        newDBM.open();
        HashMap<String,String> options = new HashMap<String, String>();
        Cursor fill =  newDBM.fetch("WORK_TYPES", new String[] {"_id","ABBR","NAME"}, options, "=", "and");
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the spinner ends up with no items.
        fill.moveToFirst();
        while(!fill.isAfterLast()){
            task_type_abbr.add(fill.getString(fill.getColumnIndex("ABBR")));
            task_type_name.add(fill.getString(fill.getColumnIndex("NAME")));
            fill.moveToNext();
        }
        // The cursor is closed before the database that produced it.
        fill.close();
        newDBM.close();
        Log.v("task_type_abbr",task_type_abbr.toString());
        Log.v("task_type_abbr",task_type_name.toString());
        fillWorkTypes();

    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.v("support","1");
        finish();
        return true;
    }

    /**
     * The spinner shows the names, but the selected position is looked up in the abbreviation
     * list, e.g. task_type "B" at index 1 selects the second name; indexOf gives -1 when task_type
     * is null or not in the list.
     */
    public void fillWorkTypes()
    {
        String[] spinnerWorkTypeName = task_type_name.toArray(new String[0]);
        Spinner spinnerChooseWorkType = (Spinner) findViewById(R.id.spinner_task_type);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,R.layout.spinner_row,spinnerWorkTypeName);
        spinnerChooseWorkType.setAdapter(arrayAdapter);
        spinnerChooseWorkType.setSelection(task_type_abbr.indexOf(task_type));
    }

    /**
     * Fills the defaults and attaches the pickers: start date and time are now, end is now plus 30
     * minutes, and verification is today. A start of 23:45 gives an end of 00:15 with the next
     * day's date.
     */
    public void initDates()
    {
        final TextView WORK_START_DATE = (TextView) findViewById(R.id.WORK_START_DATE);
        final TextView WORK_END_DATE = (TextView) findViewById(R.id.WORK_END_DATE);
        final TextView WORK_START_TIME = (TextView) findViewById(R.id.WORK_START_TIME);
        final TextView WORK_END_TIME = (TextView) findViewById(R.id.WORK_END_TIME);
        final TextView VERIFICATION_DATE = (TextView) findViewById(R.id.VERIFICATION_DATE);
        // Calendar.MONTH is zero-based, so one is added for display; the pickers take it back off.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
        WORK_START_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(currentMonth)+"."+Calendar.getInstance().get(Calendar.YEAR));
        WORK_START_TIME.setText(zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))+":"+zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Adding to a Calendar rolls over the hour, day, month and year as needed, so the end date
        // can differ from the start date.
        calendar.add(Calendar.MINUTE,30);
        WORK_END_DATE.setText(zeroNumber(calendar.get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(calendar.get(Calendar.MONTH)+1)+"."+calendar.get(Calendar.YEAR));
        WORK_END_TIME.setText(zeroNumber(calendar.get(Calendar.HOUR_OF_DAY))+":"+zeroNumber(calendar.get(Calendar.MINUTE)));
        VERIFICATION_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(currentMonth)+"."+Calendar.getInstance().get(Calendar.YEAR));

        // Parses the shown dd.MM.yyyy text back into year, month and day so the picker opens on
        // the date already in the field.
        WORK_START_DATE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentDate= WORK_START_DATE.getText().toString();
                Calendar cal_extraction = Calendar.getInstance();

                try {
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(currentDate);
                    cal_extraction.setTime(dateStr);
                    yearWS = cal_extraction.get(Calendar.YEAR);
                    monthWS = cal_extraction.get(Calendar.MONTH);
                    dayWS = cal_extraction.get(Calendar.DAY_OF_MONTH);
                }catch(Exception e){}
                new DatePickerDialog(serviceedit.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The listener gets a zero-based month, e.g. day 5 and month 2 are written
                        // as "05.03." followed by the year.
                        WORK_START_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                    }
                }, yearWS, monthWS, dayWS).show();

            }
        });
        WORK_END_DATE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentDate= WORK_END_DATE.getText().toString();
                Calendar cal_extraction = Calendar.getInstance();
                try {
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(currentDate);
                    cal_extraction.setTime(dateStr);
                    yearWE = cal_extraction.get(Calendar.YEAR);
                    monthWE = cal_extraction.get(Calendar.MONTH);
                    dayWE = cal_extraction.get(Calendar.DAY_OF_MONTH);
                }catch(Exception e){}
                new DatePickerDialog(serviceedit.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        WORK_END_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                    }
                }, yearWE, monthWE, dayWE).show();

            }
        });

        // Opens a 24-hour time picker starting at the time parsed from the field with the pattern
        // H:mm; the hour and minute read from the current time are not used.
        WORK_START_TIME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);

                String currentTime= WORK_START_TIME.getText().toString();
                Calendar cal_extraction = Calendar.getInstance();
                try {
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("H:mm", Locale.ENGLISH).parse(currentTime);
                    cal_extraction.setTime(dateStr);
                    hourOfDayWS = cal_extraction.get(Calendar.HOUR_OF_DAY);
                    minuteWS = cal_extraction.get(Calendar.MINUTE);
                }catch(Exception e){}
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(serviceedit.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Writes the choice back as two-digit hour and minute, e.g. 9 and 5 become
                        // "09:05".
                        WORK_START_TIME.setText( zeroNumber(selectedHour) + ":" + zeroNumber(selectedMinute));
                    }
                }, hourOfDayWS, minuteWS, true);

                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();

            }
        });

        WORK_END_TIME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);

                String currentTime= WORK_END_TIME.getText().toString();
                Calendar cal_extraction = Calendar.getInstance();
                try {
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("H:mm", Locale.ENGLISH).parse(currentTime);
                    cal_extraction.setTime(dateStr);
                    hourOfDayWE = cal_extraction.get(Calendar.HOUR_OF_DAY);
                    minuteWE = cal_extraction.get(Calendar.MINUTE);
                }catch(Exception e){}
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(serviceedit.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        WORK_END_TIME.setText( zeroNumber(selectedHour) + ":" + zeroNumber(selectedMinute));
                    }
                }, hourOfDayWE, minuteWE, true);

                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();

            }
        });

        // Works like the start-date field but keeps its own picker state in yearV, monthV and
        // dayV.
        VERIFICATION_DATE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentDate= VERIFICATION_DATE.getText().toString();
                Calendar cal_extraction = Calendar.getInstance();
                try {
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(currentDate);
                    cal_extraction.setTime(dateStr);
                    yearV = cal_extraction.get(Calendar.YEAR);
                    monthV = cal_extraction.get(Calendar.MONTH);
                    dayV = cal_extraction.get(Calendar.DAY_OF_MONTH);
                }catch(Exception e){}
                new DatePickerDialog(serviceedit.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        VERIFICATION_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                    }
                }, yearV, monthV, dayV).show();

            }
        });
    }

    /**
     * Builds a new car lookup each time it is called; with set_no_owner false and a client name
     * that is not blank after trimming, cars are restricted to that client id, otherwise all cars
     * are offered.
     */
    public void initCarAutocomplete(boolean set_no_owner)
    {
        AutoCompleteTextView car_id = (AutoCompleteTextView) findViewById(R.id.input_car);
        TextView car_client_id = (TextView) findViewById(R.id.input_car_client_id);
        Autocomplete newAutocomplete2 = new Autocomplete(this);
        if(set_no_owner!=true) {
            TextView client_name_id = (TextView) findViewById(R.id.client_name_id);
            Log.v("autocomplete_vlaue", client_name_id.getText().toString());
            if(client_name_id.getText().toString().trim().length()>0)
                newAutocomplete2.setClientId(client_name_id.getText().toString());
        }

        // Host-specific serial-number options exclude one another: "vaks" or "profipaksl" take the
        // first variant, "latrapstehnika" the alternative, and any other host neither.
        if(host.contains("vaks")||host.contains("profipaksl")) {

            newAutocomplete2.addSerialNumber();

        }
        else if(host.contains("latrapstehnika")){

            newAutocomplete2.addSerialNumberAlternative();

        }

        // Cars are fetched before the input field and the hidden client id field are bound, in the
        // same order as the client lookup.
        newAutocomplete2.getCars();
        newAutocomplete2.initAutocomplete(car_id, car_client_id);
    }

    /**
     * Pads to two digits for dates and times: 7 gives "07", while 10 and above are returned
     * unchanged.
     */
    public String zeroNumber(int number)
    {
        return (number < 10) ? "0" + number : "" + number;
    }

    //Saves the job either into the local database (offline) or by sending it to the server
    public void saveJob(){

        // For strops hosts, an existing document (SELL_DOC_ID not zero) relabels the button to the
        // save-notes string; new jobs keep the default label.
        Button saveJob = (Button) findViewById(R.id.save_job);
         if(host.toLowerCase().contains("strops")){
                 if(SELL_DOC_ID != 0) {
                     saveJob.setText(getString(R.string.save_notes));
                 }
        }

        // All fields are read inside the click handler, so the values saved are those on screen at
        // the moment of the tap, not when saveJob was called.
        saveJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    Log.v("texto", "tt5");
                    Map<String, String> map = new HashMap<String, String>();
                    TextView textView_notes = (TextView) findViewById(R.id.service_notes);

                    TextView textView_start_date = (TextView) findViewById(R.id.WORK_START_DATE);
                    TextView textView_end_date = (TextView) findViewById(R.id.WORK_END_DATE);

                    TextView textView_start_time = (TextView) findViewById(R.id.WORK_START_TIME);
                    TextView textView_end_time = (TextView) findViewById(R.id.WORK_END_TIME);

                    TextView textView_car_client_id = (TextView) findViewById(R.id.input_car_client_id);
                    Spinner spinner = (Spinner) findViewById(R.id.spinner_task_type);
                    // getSelectedItemPosition returns -1 when nothing is selected, which is why
                    // every use of task_type_abbr below is guarded by a -1 check.
                    Integer spinner_task_type = spinner.getSelectedItemPosition();

                    EditText textView_car_worker_notes = (EditText) findViewById(R.id.service_worker_notes);
                    EditText edit_work_assignment = (EditText) findViewById(R.id.work_assignment);

                    TextView textView_client_id = (TextView) findViewById(R.id.client_name_id);
                    TextView textView_edit_verification_date = (TextView)findViewById(R.id.VERIFICATION_DATE);
                    AutoCompleteTextView client_name = (AutoCompleteTextView) findViewById(R.id.input_client);
                    AutoCompleteTextView car_name = (AutoCompleteTextView) findViewById(R.id.input_car);

                    Log.v("texto", "tt6");
                        // Offline keys use the local table column names (SF_/SE_ prefixes); the
                        // else branch uses the server parameter names for the same inputs.
                        if (offline.equals("1")) {
                            map.put("CAR_NOTES", textView_notes.getText().toString() + "");
                            map.put("SF_DATE_START", textView_start_date.getText().toString() + "");
                            map.put("SF_DATE_END", textView_end_date.getText().toString() + "");
                            map.put("SF_TIME_START", textView_start_time.getText().toString() + "");
                            map.put("SF_TIME_END", textView_end_time.getText().toString() + "");
                            map.put("SE_CAR_ID", textView_car_client_id.getText().toString() + "");
                            map.put("SE_CAR", car_name.getText().toString() + "");
                            map.put("WORK_ASSIGNMENT", edit_work_assignment.getText().toString() + "");

                            // The three document ids are added to the offline map only while
                            // SELL_DOC_ID is zero; for an existing document they are not part of
                            // the update map.
                            if (SELL_DOC_ID == 0) {
                                map.put("SF_SELL_DOC_ID", SELL_DOC_ID + "");
                                map.put("SF_SELL_DET_ID", SELL_DET_ID + "");
                                map.put("SF_TASK_QUEUE_ID", TASK_QUEUE_ID + "");
                            }
                            if (spinner_task_type != -1) {
                                map.put("SE_TASK_TYPE", task_type_abbr.get(spinner_task_type) + "");
                            }

                            if (spinner_task_type != -1) {
                                DBManager manager = new DBManager(serviceedit.this);
                                manager.open();
                                String backgroundColor ="";
                                // Looks up the colour for the chosen task type; if several rows
                                // match, the loop keeps the last one, and if none match
                                // SF_BACKGROUND is stored as an empty string.
                                Cursor c = manager.fetchRaw("SELECT " + "COLOR" + " FROM WORK_TYPES WHERE ABBR = '" + task_type_abbr.get(spinner_task_type) + "'", new HashMap<String, String>(), "", "");
                                c.moveToFirst();
                                while (c.isAfterLast() == false) {
                                    backgroundColor = c.getString(c.getColumnIndex("COLOR"));
                                    c.moveToNext();
                                }
                                c.close();
                                map.put("SF_BACKGROUND", backgroundColor + "");

                                manager.close();
                            }

                            // The same worker notes text fills both SF_DESCRIPTION and
                            // SE_CLIENT_COMPLAINT offline, while online it is sent only as
                            // CLIENT_COMPLAINT.
                            map.put("SF_DESCRIPTION", textView_car_worker_notes.getText().toString() + "");
                            map.put("SE_CLIENT_COMPLAINT", textView_car_worker_notes.getText().toString() + "");
                            map.put("SF_USER_ID", user_id + "");

                        } else{
                            map.put("SELL_DOC_ID", SELL_DOC_ID + "");
                            map.put("SELL_DET_ID", SELL_DET_ID + "");
                            map.put("TASK_QUEUE_ID", TASK_QUEUE_ID + "");
                            map.put("NOTES", textView_notes.getText().toString() + "");
                            map.put("START_DATE", textView_start_date.getText().toString() + "");
                            map.put("END_DATE", textView_end_date.getText().toString() + "");
                            map.put("START_TIME", textView_start_time.getText().toString() + "");
                            map.put("END_TIME", textView_end_time.getText().toString() + "");
                            map.put("CAR_ID", textView_car_client_id.getText().toString() + "");
                            map.put("WORK_ASSIGNMENT", edit_work_assignment.getText().toString() + "");
                            map.put("VERIFICATION_DATE", textView_edit_verification_date.getText().toString() + "");
                            if (spinner_task_type != -1) {
                                map.put("TASK_TYPE", task_type_abbr.get(spinner_task_type) + "");
                            }

                            map.put("CLIENT_COMPLAINT", textView_car_worker_notes.getText().toString() + "");

                            map.put("user_id", user_id + "");
                        }

                        // Odometer reading is sent only for vaks or latrapstehnika hosts, under
                        // the same key in both modes; this match is case-sensitive.
                        if(host.contains("vaks") || host.contains("latrapstehnika")){
                            EditText editText_odometrs = (EditText) findViewById(R.id.service_odometrs);
                            map.put("ODOMETRS", editText_odometrs.getText().toString() + "");
                        }



                    int isNewJob = 0;
                    int isNewTask = 0;
                    Log.v("texto", "tt7");
                        // Example: isTask 1 with TASK_QUEUE_ID 0 gives isNewTask 1; isTask 0 with
                        // all three document ids at 0 gives isNewJob 1; any other mix counts as an
                        // edit of an existing record.
                        if(isTask == 1 && TASK_QUEUE_ID == 0){
                            isNewTask = 1;
                        }

                        if(isTask == 0 && SELL_DOC_ID == 0 && SELL_DET_ID == 0){
                            isNewJob = 1;
                        }

                         // Client fields are sent for every task and for new jobs only; edits of
                         // existing jobs leave the client unchanged. Online, CAR_NAME is added
                         // here, while offline SE_CAR was already set above.
                         if(isTask == 1 || (isNewJob == 1)){
                             if(offline.equals("1")) {
                                 map.put("SF_CLIENT_NAME", client_name.getText().toString() + "");
                                 map.put("SF_CLIENT_ID", textView_client_id.getText().toString() + "");
                             }else{
                                 map.put("CLIENT_NAME", client_name.getText().toString() + "");
                                 map.put("CLIENT_ID", textView_client_id.getText().toString() + "");
                                 map.put("CAR_NAME", car_name.getText().toString() + "");
                             }
                         }

                        String workers_id = "";
                        boolean inputsOKcheckWorker = false;
                        // Builds a comma-led id list from the ticked workers. Example: ticks at
                        // positions 0 and 2 with ids 7 and 9 give ",7,9". No ticks leave an empty
                        // string and inputsOKcheckWorker false.
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i] == true) {
                                String workerID = workers_id_arr.get(i);
                                workers_id += "," + workerID;
                                inputsOKcheckWorker = true;
                            }
                        }

                        if(offline.equals("1")) {
                            map.put("SE_WORKERS_IDS", workers_id + "");
                        }else{
                            map.put("SELL_DOC_WORKER_ID", workers_id + "");

                            // The server is told the save kind: NEW_JOB takes precedence over
                            // NEW_TASK, and everything else is DEFAULT. The offline map carries no
                            // TYPE key.
                            if(isNewJob == 1) {
                                map.put("TYPE", "NEW_JOB");
                            }else{
                                if (isNewTask == 1) {
                                    map.put("TYPE", "NEW_TASK");
                                }else{
                                    map.put("TYPE", "DEFAULT");
                                }
                            }
                        }

                        // When the autocomplete shows a spinner, an index above 0 sends the chosen
                        // PERSON_ID; index 0 sends the typed text as PERSON instead.
                        if (newAutocomplete.isSpinner() == true) {
                            if (newAutocomplete.getSpinnerIndex() > 0) {
                                map.put("PERSON_ID", newAutocomplete.getSpinnerID() + "");
                            }else {
                                map.put("PERSON", newAutocomplete.getCustomTextValue());
                            }
                        }
                    Log.v("texto", "tt8");
                        // Validation runs in order, client first and then workers, and applies
                        // only to new jobs or tasks. Only the first failure is shown, and nothing
                        // is saved in either case.
                        if (textView_client_id.getText().toString().length() == 0 && (isNewTask == 1 || isNewJob == 1)) {
                            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.no_client_selected, Snackbar.LENGTH_LONG).setAction("Action", null);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(serviceedit.this, R.color.norgate_orange));
                            snackbar.show();
                        }else if(inputsOKcheckWorker == false && (isNewTask == 1 || isNewJob == 1)){
                            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.no_worker_selected, Snackbar.LENGTH_LONG).setAction("Action", null);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(serviceedit.this, R.color.norgate_orange));
                            snackbar.show();
                        }else{
                            Log.v("offlineNew", offline);
                            if (offline.equals("1")) {

                                Log.v("texto", "tt81");

                                DBManager manager = new DBManager(serviceedit.this);
                                manager.open();
                                int sellDocId = -1;
                                int oversellDetId = -1;
                                // Both the SERVICES row and its detail row are written with
                                // MODIFIED set to 1.
                                map.put("MODIFIED", "1");

                                if(isNewJob == 1){
                                    Long tsLong = System.currentTimeMillis()/1000;
                                    String timeStamp = tsLong.toString();

                                     // Locally created documents get negative ids so they stay
                                     // apart from positive server ids. If the smallest
                                     // SF_SELL_DOC_ID is -3, the new id is -4; if no id is
                                     // negative, it stays at -1.
                                     Cursor c = manager.fetchRaw("SELECT " + "MIN(SF_SELL_DOC_ID) AS SF_SELL_DOC_ID" + " FROM SERVICES", new HashMap<String, String>(), "", "");
                                    c.moveToFirst();
                                    while (c.isAfterLast() == false) {
                                        if(c.getInt(c.getColumnIndex("SF_SELL_DOC_ID"))<0) {
                                            sellDocId = c.getInt(c.getColumnIndex("SF_SELL_DOC_ID")) - 1;
                                        }
                                        c.moveToNext();
                                    }
                                    c.close();
                                    map.put("SF_SELL_DOC_ID",sellDocId + "");
                                    map.put("SF_BACKGROUND","#fbc599");
                                    Spinner spinner_doc_state = (Spinner) findViewById(R.id.spinner_doc_state);

                                    // The document state name and abbreviation come from the same
                                    // spinner position, so both lists must line up with the
                                    // spinner's entries.
                                    if(host.contains("strops") || host.contains("latrapstehnika") || host.toLowerCase().contains("vaks")) {
                                        int spinnerPosition = spinner_doc_state.getSelectedItemPosition();
                                        map.put("SE_DOC_STATE_NAME", doc_state_names.get(spinnerPosition) + "");
                                        map.put("SE_DOC_STATE", doc_state_abbrs.get(spinnerPosition) + "");
                                    }
                                    Log.v("sellDetMap", map.toString());
                                    manager.insert("SERVICES", map);

                                    Map<String, String> detMap = new HashMap<String, String>();
                                    // Same negative-id scheme for the detail row: one below the
                                    // smallest negative SELL_DET_ID, or -1 if none is negative.
                                    c = manager.fetchRaw("SELECT " + "MIN(SELL_DET_ID) AS SELL_DET_ID" + " FROM SERVICES_DETS", new HashMap<String, String>(), "", "");
                                    c.moveToFirst();
                                    while (c.isAfterLast() == false) {
                                        if(c.getInt(c.getColumnIndex("SELL_DET_ID"))<0) {
                                            oversellDetId = c.getInt(c.getColumnIndex("SELL_DET_ID")) - 1;
                                        }
                                        c.moveToNext();
                                    }
                                     c.close();
                                    detMap.put("SELL_DET_ID", oversellDetId + "");
                                    detMap.put("PRODUCT", "0");
                                    // Links the detail row to the document row inserted just above
                                    // through the shared negative sellDocId.
                                    detMap.put("SELL_DOC_ID", sellDocId + "");
                                    detMap.put("L1", getString(R.string.work));
                                    detMap.put("MODIFIED", "1");
                                    // For strops hosts the detail row carries the good mapped to
                                    // the chosen document state, and the good's NAME replaces the
                                    // default work label in L1; an unmatched GOOD_ID leaves L1
                                    // empty.
                                    if(host.contains("strops")) {
                                        String doc_state_good = doc_state_goods.get(spinner_doc_state.getSelectedItemPosition());
                                        String goodName = "";
                                        c = manager.fetchRaw("SELECT " + "NAME" + " FROM GOODS WHERE GOOD_ID = " + doc_state_good, new HashMap<String, String>(), "", "");
                                        c.moveToFirst();
                                        while (c.isAfterLast() == false) {
                                            goodName = c.getString(c.getColumnIndex("NAME"));
                                            c.moveToNext();
                                        }
                                        c.close();
                                        detMap.put("GOOD_ID", doc_state_good);
                                        detMap.put("L1", goodName);
                                    }
                                    Log.v("sellDetMapDet", detMap.toString());
                                    manager.insert("SERVICES_DETS", detMap);
                                    manager.close();
                                    // With a network, a full table sync starts with a loader and
                                    // this activity as its finish context; without one, the
                                    // activity closes right away and the rows wait locally.
                                    if(manager.isNetworkAvailable()) {
                                        Log.v("sellDetMapDetINSERT", detMap.toString());
                                        BackgroundSync mBackgroundSync = new BackgroundSync(serviceedit.this, false);
                                        mBackgroundSync.setFinishContext(serviceedit.this);
                                        mBackgroundSync.setLoader(true);
                                        mBackgroundSync.executeAllTableSync();
                                    }else{
                                        finish();
                                    }
                                }else{
                                    Log.v("sellDetMap", map.toString());
                                    // Existing offline jobs are updated in place, matching rows by
                                    // SF_SELL_DOC_ID. Unlike the new-job branch, the activity is
                                    // not finished here when there is no network.
                                    Map<String, String> filterMap = new HashMap<String, String>();
                                    filterMap.put("SF_SELL_DOC_ID", SELL_DOC_ID + "");
                                    manager.update("SERVICES", map, filterMap, "=", "OR");
                                    manager.close();
                                    if(manager.isNetworkAvailable()) {
                                        BackgroundSync mBackgroundSync = new BackgroundSync(serviceedit.this, false);
                                        mBackgroundSync.setLoader(true);
                                        // refreshJob(true) is set before executeAllTableSync, so
                                        // the sync runs with that option on.
                                        mBackgroundSync.refreshJob(true);
                                        mBackgroundSync.executeAllTableSync();
                                    }
                                }
                            } else {
                                Request request = null;

                                    // New jobs, not tasks, on these hosts also send the selected
                                    // document state abbreviation to the server.
                                    if (SELL_DOC_ID == 0 && isTask == 0 && (host.contains("strops")|| host.contains("profipak") || host.contains("latrapstehnika") || host.toLowerCase().contains("vaks"))) {
                                        Spinner spinner_doc_state = (Spinner) findViewById(R.id.spinner_doc_state);
                                        int spinnerPosition = spinner_doc_state.getSelectedItemPosition();
                                        map.put("DOC_STATE", doc_state_abbrs.get(spinnerPosition) + "");
                                    }

                                    // Only existing documents on strops hosts other than stropsdev
                                    // go through the saveJobPost POST with a hand-built parameter
                                    // string; every other online save uses the saveJob Request
                                    // with the map itself.
                                    if (host.contains("strops") && host.contains("stropsdev") == false && SELL_DOC_ID > 0) {
                                        Log.v("texto", "tt10");
                                        String params = "";
                                        String paramConcat = "";
                                        for (int i = 0; i < map.size(); i++) {
                                            params += "&";
                                        }
                                        // Spaces in values are sent as "~"
                                        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
                                            Map.Entry<String, String> item = it.next();
                                            if (item.getValue().toString().contains(" ")) {
                                                paramConcat = item.getValue().toString().replace(" ", "~");
                                            } else {
                                                paramConcat = item.getValue().toString();
                                            }
                                            params += "&" + item.getKey() + "=" + Uri.encode(paramConcat);
                                            // Each entry is removed as it is appended, so the map
                                            // is empty once params is built and cannot be reused
                                            // after this loop.
                                            it.remove();
                                        }
                                        RequestPost requestPost = new RequestPost("saveJobPost", new HashMap<String, String>(), params, serviceedit.this, true, getResources().getString(R.string.sending_data));
                                        // Setting the delegate before execute routes the server
                                        // response back into this activity's AsyncResponse
                                        // callback.
                                        requestPost.delegate = serviceedit.this;
                                        requestPost.execute();

                                    } else {
                                        request = new Request("saveJob", map, serviceedit.this, true, getString(R.string.save_job), true);
                                        request.delegate = serviceedit.this;
                                        request.execute();
                                    }
                                }
                        }
                    }

        });
    }

    /**
     * Attaches the start, stop and pause icons, each passing its own action name to operateJob.
     * Nothing is sent until one of them is tapped.
     */
    public void changeStatuses(){
        ImageView actionStart = (ImageView) findViewById(R.id.action_start);
        ImageView actionStop = (ImageView) findViewById(R.id.action_stop);
        ImageView actionPause = (ImageView) findViewById(R.id.action_pause);

        actionStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              operateJob("startJob");
            }
        });

        actionStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                operateJob("stopJob");
            }
        });

        actionPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                operateJob("pauseJob");
            }
        });

    }

    /**
     * Sends a job-level status change to the server. The action name in variable is passed to
     * Request together with the user, line and document ids held in the fields.
     */
    public void operateJob(String variable) {

        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("user_id", ""+user_id);
        nameValuePairs.put("SELL_DET_ID",""+SELL_DET_ID);
        nameValuePairs.put("SELL_DOC_ID",""+SELL_DOC_ID);
        Request request = new Request(variable, nameValuePairs, serviceedit.this, true, getString(R.string.changing_status_of_job), true);
        // The delegate is assigned before execute() so the result can come back through this
        // activity's AsyncResponse implementation.
        request.delegate = this;
        request.execute();

    }

    /**
     * Here variable must be "startJobM", "pauseJobM" or "stopJobM" for the offline path to do any
     * work. SELL_DET_ID is the line id as a string and is pasted directly into the SQL text.
     * position selects the list row; the sellDets map used for it is one index lower.
     */
    public void operatemaintenance(String variable,String SELL_DET_ID,int position){

        // Stays true only when an offline action actually changed data, and only then is a sync
        // attempted at the end.
        boolean green = true;
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so January gives 0 and is stored as 1.
        int month = c.get(Calendar.MONTH) + 1;

        Map<String, String> nameValuePairs = new HashMap<String, String>();
        // This key stays in the map, so the offline insert and update of SERVICES_TIMES also write
        // SELL_DET_ID.
        nameValuePairs.put("SELL_DET_ID",SELL_DET_ID);


        if(offline.equals("1")) {
            boolean insert = false;
            String color = " ";
            if (variable.equals("startJobM")) {
                DBManager databaseManager = new DBManager(serviceedit.this);
                databaseManager.open();

                //next free negative id for time entries created offline
                Cursor holder = databaseManager.fetchRaw("SELECT MIN(SELL_DET_TIME_ID) AS SELL_DET_TIME_ID FROM SERVICES_TIMES", new HashMap<String, String>(), "", "");
                holder.moveToFirst();
                // The new id is one below the current minimum, counting only negative ids. If the
                // minimum is -3, the new id is -4. If the minimum is 0 or positive, -1 is used.
                int negative = -1;
                while (holder.isAfterLast() == false) {
                    if (holder.getInt(holder.getColumnIndex("SELL_DET_TIME_ID")) < 0) {
                        negative = holder.getInt(holder.getColumnIndex("SELL_DET_TIME_ID")) - 1;
                    }
                    holder.moveToNext();
                }
                holder.close();

                // These values describe the new interval. They are only inserted after the
                // open-interval check below passes.
                nameValuePairs.put("SELL_DET_TIME_ID", negative+"");
                nameValuePairs.put("WORKER_USER_ID", user_id+"");
                nameValuePairs.put("IS_FINISHED", "F");
                nameValuePairs.put("MODIFIED", "1");
                // Built as day.month.year hour:minute:second, each part except the year passed
                // through zeroNumber. The same layout is used for END_TIME on pause and stop.
                nameValuePairs.put("BEGIN_TIME",   zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(month) + "." + Calendar.getInstance().get(Calendar.YEAR) + " " + zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.SECOND)) );

                //check for open intervals of any task
                Cursor open = databaseManager.fetchRaw("SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = ''", new HashMap<String, String>(), "", "");
                open.moveToFirst();

                // Any interval with an empty END_TIME, on any line, blocks a new start. So at most
                // one interval is left open through this path.
                if (open.getCount() > 0) {
                    insert = false;
                } else {
                    insert = true;
                }
                open.close();

                if(insert==true) {
                    // If several WORK_TYPES rows match, the loop keeps the last COLOR. If none
                    // match, color keeps its initial value.
                    Cursor interim2 = databaseManager.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = 'A'", new HashMap<String, String>(), "", "");
                    interim2.moveToFirst();
                    while (interim2.isAfterLast() == false) {
                        color = interim2.getString(interim2.getColumnIndex("COLOR"));
                        interim2.moveToNext();
                    }
                    interim2.close();
                    // Finds the parent document of this line. It stays "0" when the line is not
                    // found.
                    Cursor sellDocM = databaseManager.fetchRaw( "SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    sellDocM.moveToFirst();
                    String sellDocMid = "0";
                    while (sellDocM.isAfterLast() == false) {
                        sellDocMid = sellDocM.getString(sellDocM.getColumnIndex("SELL_DOC_ID"));
                        sellDocM.moveToNext();
                    }
                    sellDocM.close();

                    //UPDATE SERVICES_DETS
                    Map<String, String> nameValuePairs2 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs3 = new HashMap<String, String>();
                    nameValuePairs2.put("COLOR", color);
                    nameValuePairs2.put("COMPLETION_STATUS", "A");
                    nameValuePairs2.put("INCOMPLETE", "1");
                    nameValuePairs2.put("MODIFIED", "1");
                    nameValuePairs3.put("SELL_DET_ID", SELL_DET_ID);
                    // Marks the line as started ("A") and incomplete, and sets MODIFIED to "1".
                    databaseManager.update("SERVICES_DETS", nameValuePairs2, nameValuePairs3, "=", "OR");
                    //UPDATE SERVICES_DETS



                    //UPDATE SERVICES
                    Map<String, String> nameValuePairs4 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs5 = new HashMap<String, String>();
                    nameValuePairs4.put("SE_TASK_TYPE", "A");
                    nameValuePairs4.put("SF_BACKGROUND", color);
                    nameValuePairs4.put("MODIFIED", "1");
                    nameValuePairs5.put("SF_SELL_DOC_ID", sellDocMid);
                    // The document row in SERVICES is matched by SF_SELL_DOC_ID and gets the same
                    // "A" type and color as the line.
                    databaseManager.update("SERVICES", nameValuePairs4, nameValuePairs5, "=", "OR");
                    //UPDATE SERVICES



                    //Handles buttons
                    View v = getViewByPosition(position,listView_maintenance);
                    // A started row shows stop and pause and hides start.
                    View actionStart2 = v.findViewById(R.id.action_start);
                    actionStart2.setVisibility(View.GONE);
                    View actionStop2 = v.findViewById(R.id.action_stop);
                    actionStop2.setVisibility(View.VISIBLE);
                    View actionPause = v.findViewById(R.id.action_pause);
                    actionPause.setVisibility(View.VISIBLE);

                    v.setBackgroundColor(Color.parseColor(color));


                    // sellDets is indexed one below position: position 3 updates the map at index
                    // 2, while the row view is fetched with position itself.
                    sellDets.get(position-1).put("COMPLETION_STATUS", "A");
                    sellDets.get(position-1).put("INCOMPLETE", "1");
                    sellDets.get(position-1).put("COLOR", color);

                    // invalidateViews redraws the rows after the flag and the maps have changed.
                    lock_job_buttons = true;
                    listView_maintenance.invalidateViews();

                    // The interval row is written last, after the line and document updates, using
                    // the map filled before the checks.
                    databaseManager.insert("SERVICES_TIMES", nameValuePairs);




                } else {
                    Log.v("http", "snackbarito");
                    // Start is refused because another interval is still open. green is cleared so
                    // no sync follows.
                    AlertDialog alertDialog = new AlertDialog.Builder(serviceedit.this).create();
                    alertDialog.setTitle(getString(R.string.error));

                    alertDialog.setMessage(getString(R.string.already_started_job_today));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();


                    insert = false;
                    green = false;
                }
                databaseManager.close();



            } else if (variable.equals("pauseJobM")) {

                    DBManager databaseManager = new DBManager(serviceedit.this);

                    //check for intervals of the task in question, close the last one found

                    databaseManager.open();
                    // This query has no END_TIME filter. The loop keeps the last SELL_DET_TIME_ID
                    // returned for the line, or -1 if the line has none.
                    Cursor open3 = databaseManager.fetchRaw( "SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    open3.moveToFirst();
                    int open3id = -1;

                    while (open3.isAfterLast() == false) {
                        open3id = open3.getInt(open3.getColumnIndex("SELL_DET_TIME_ID"));

                        open3.moveToNext();
                    }
                    open3.close();


                    //update the interval in the services_times
                    nameValuePairs.put("END_TIME", zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(month) + "." + Calendar.getInstance().get(Calendar.YEAR) + " " + zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.SECOND)) );
                    // The map already holds SELL_DET_ID, so the update below writes that column as
                    // well as END_TIME and MODIFIED.
                    nameValuePairs.put("MODIFIED", "1");

                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("SELL_DET_TIME_ID", open3id+"");

                    Log.v("SELL_DET_TIME_PAUSE", "SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = '' AND SELL_DET_ID = " + SELL_DET_ID);
                    Log.v("SELL_DET_TIME_PAUSE", nameValuePairs.toString());
                    Log.v("SELL_DET_TIME_PAUSE", fields.toString());

                    // Pausing only closes the interval; it does not insert a new one. A later
                    // start creates a fresh interval with the next negative id.
                    databaseManager.update("SERVICES_TIMES", nameValuePairs, fields, "=", "AND");

                    color = "";
                    Cursor interim2 = databaseManager.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = 'P'", new HashMap<String, String>(), "", "");
                    interim2.moveToFirst();
                    while (interim2.isAfterLast() == false) {
                        color = interim2.getString(interim2.getColumnIndex("COLOR"));
                        interim2.moveToNext();
                    }
                    interim2.close();
                    Cursor sellDocM = databaseManager.fetchRaw( "SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    sellDocM.moveToFirst();
                    String sellDocMid = "";
                    while (sellDocM.isAfterLast() == false) {
                        sellDocMid = sellDocM.getString(sellDocM.getColumnIndex("SELL_DOC_ID"));
                        sellDocM.moveToNext();
                    }
                    sellDocM.close();

                    //UPDATE SERVICES_DETS
                    Map<String, String> nameValuePairs2 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs3 = new HashMap<String, String>();
                    nameValuePairs2.put("COLOR", color);
                    // Pause sets status "P" and INCOMPLETE "0" on the line. The SERVICES document
                    // row is not touched here.
                    nameValuePairs2.put("COMPLETION_STATUS", "P");

                    nameValuePairs2.put("INCOMPLETE", "0");
                    nameValuePairs2.put("MODIFIED", "1");

                    nameValuePairs3.put("SELL_DET_ID", SELL_DET_ID);
                    Log.v("updateSellDet", nameValuePairs2.toString());
                    Log.v("updateSellDet", nameValuePairs3.toString());

                    databaseManager.update("SERVICES_DETS", nameValuePairs2, nameValuePairs3, "=", "OR");
                    //UPDATE SERVICES_DETS

                    sellDets.get(position-1).put("COMPLETION_STATUS", "P");
                    sellDets.get(position-1).put("INCOMPLETE", "0");
                    sellDets.get(position-1).put("COLOR", color);

                    //handles buttons
                    View v = getViewByPosition(position,listView_maintenance);


                    // A paused row offers only start again.
                    View actionStart2 = v.findViewById(R.id.action_start);
                    actionStart2.setVisibility(View.VISIBLE);
                    View actionStop2 = v.findViewById(R.id.action_stop);
                    actionStop2.setVisibility(View.GONE);
                    View actionPause = v.findViewById(R.id.action_pause);
                    actionPause.setVisibility(View.GONE);

                    v.setBackgroundColor(Color.parseColor(color));

                    databaseManager.close();

                    lock_job_buttons = false;
                    listView_maintenance.invalidateViews();


            } else if (variable.equals("stopJobM")) {

                    DBManager databaseManager = new DBManager(serviceedit.this);
                    //check for open intervals for the task in question, close the one found
                    color = "";
                    databaseManager.open();
                    // Unlike pause, stop selects only intervals of this line whose END_TIME is
                    // still empty. If none are found, open3id stays -1 and the update matches that
                    // id.
                    Cursor open3 = databaseManager.fetchRaw( "SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = '' AND SELL_DET_ID = "+ SELL_DET_ID, new HashMap<String, String>(), "", "");
                    open3.moveToFirst();
                    int open3id = -1;

                    while (open3.isAfterLast() == false) {
                        open3id = open3.getInt(open3.getColumnIndex("SELL_DET_TIME_ID"));

                        open3.moveToNext();
                    }
                    open3.close();
                    nameValuePairs.put("SELL_DET_TIME_ID", open3id+"");
                    // IS_FINISHED "T" distinguishes a stop from a pause, which leaves IS_FINISHED
                    // untouched.
                    nameValuePairs.put("IS_FINISHED", "T");
                    //update the interval in the services_times
                    nameValuePairs.put("END_TIME", zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(month) + "." + Calendar.getInstance().get(Calendar.YEAR) + " " + zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.SECOND)) );
                    nameValuePairs.put("MODIFIED", "1");
                    //check the checklist for the current job, if not all checked then no stop execution!
                    boolean chlfinished = true;
                    boolean spareexist = true;
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("SELL_DET_TIME_ID", open3id+"");//the open entry from the SERVICES_TIMES

                    // Counts checklist entries of this line that no other entry names as
                    // PARENT_ID, meaning leaf items, and that still have an empty CHECKED. Even
                    // one such row blocks the stop.
                    Cursor checklist = databaseManager.fetchRaw( "SELECT SERVICE_CHECKLIST_ID FROM CHECKLISTS WHERE SERVICE_CHECKLIST_ID NOT IN ( SELECT PARENT_ID FROM CHECKLISTS  ) AND  CHECKED = '' AND SELL_DET_ID = "+ SELL_DET_ID, new HashMap<String, String>(), "", "");
                    checklist.moveToFirst();

                    if (checklist.getCount() > 0) {
                        chlfinished = false;
                    }
                    checklist.close();


                    // Child rows of this line, linked by SERVICE_SELL_DET_ID, with CHANGE_STATUS
                    // empty, "M" or "R" also block the stop. spareexist stays true only when there
                    // are none.
                    Cursor spares = databaseManager.fetchRaw( "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE (CHANGE_STATUS = '' OR CHANGE_STATUS = 'M' OR CHANGE_STATUS = 'R' ) AND SERVICE_SELL_DET_ID = "+ SELL_DET_ID, new HashMap<String, String>(), "", "");
                    spares.moveToFirst();

                    if (spares.getCount() > 0) {
                        spareexist = false;
                    }
                    spares.close();

                    // Nothing is written unless both checks pass. Otherwise the interval stays
                    // open and the line keeps its current status.
                    if(spareexist==true && chlfinished==true) {
                         databaseManager.update("SERVICES_TIMES", nameValuePairs, fields, "=", "AND");


                    //UPDATE SERVICES_DETS
                    Map<String, String> nameValuePairs2 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs3 = new HashMap<String, String>();



                    // A stopped row hides all three buttons, so the line cannot be restarted from
                    // this row.
                    sellDets.get(position-1).put("COMPLETION_STATUS", "C");
                    sellDets.get(position-1).put("INCOMPLETE", "0");

                    //handles buttons
                    View v = getViewByPosition(position,listView_maintenance);


                    View actionStart2 = v.findViewById(R.id.action_start);
                    actionStart2.setVisibility(View.GONE);
                    View actionStop2 = v.findViewById(R.id.action_stop);
                    actionStop2.setVisibility(View.GONE);
                    View actionPause = v.findViewById(R.id.action_pause);
                    actionPause.setVisibility(View.GONE);
                    //handles buttons

                    Cursor interim2 = databaseManager.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = 'C'", new HashMap<String, String>(), "", "");
                    interim2.moveToFirst();
                    while (interim2.isAfterLast() == false) {
                        color = interim2.getString(interim2.getColumnIndex("COLOR"));
                        interim2.moveToNext();
                    }
                    interim2.close();


                    sellDets.get(position-1).put("COLOR", color);

                    v.setBackgroundColor(Color.parseColor(color));

                    Cursor sellDocM = databaseManager.fetchRaw("SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = " + SELL_DET_ID, new HashMap<String, String>(), "", "");
                    sellDocM.moveToFirst();
                    String sellDocMid = "0";
                    while (sellDocM.isAfterLast() == false) {
                        sellDocMid = sellDocM.getString(sellDocM.getColumnIndex("SELL_DOC_ID"));
                        sellDocM.moveToNext();
                    }
                    sellDocM.close();


                    nameValuePairs2.put("COLOR", color);
                    nameValuePairs2.put("COMPLETION_STATUS", "C");
                    nameValuePairs2.put("INCOMPLETE", "0");
                    nameValuePairs2.put("MODIFIED", "1");

                    nameValuePairs3.put("SELL_DET_ID", SELL_DET_ID);
                    // The line must be saved as "C" before the query below runs. Otherwise the
                    // line itself would be counted as unfinished and the document would never
                    // complete.
                    databaseManager.update("SERVICES_DETS", nameValuePairs2, nameValuePairs3, "=", "OR");
                    //UPDATE SERVICES_DETS



                        Log.v("SELL_DOC_SQL",  "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE COMPLETION_STATUS <> 'C' AND  PRODUCT = 0 AND SELL_DOC_ID = "+ sellDocMid);
                        // Counts the other lines of the same document that are not yet "C",
                        // looking only at rows with PRODUCT = 0.
                        Cursor sellDetKeyComplete = databaseManager.fetchRaw("SELECT SELL_DET_ID FROM SERVICES_DETS WHERE COMPLETION_STATUS <> 'C' AND  PRODUCT = 0 AND SELL_DOC_ID = "+sellDocMid, new HashMap<String, String>(), "", "");
                        boolean allCompleteSellDoc = true;

                        sellDetKeyComplete.moveToFirst();
                        Log.v("SELL_DOC_SQL",  ""+sellDetKeyComplete.getCount());
                        if (sellDetKeyComplete.getCount()>0) {

                            allCompleteSellDoc = false;
                        }

                        sellDetKeyComplete.close();
                    // The document row is set to "C", with this line's color, only when no such
                    // line remains.
                    if(allCompleteSellDoc) {
                        //UPDATE SERVICES only if ALL line items finished
                        Map<String, String> nameValuePairs4 = new HashMap<String, String>();
                        Map<String, String> nameValuePairs5 = new HashMap<String, String>();
                        nameValuePairs4.put("SE_TASK_TYPE", "C");
                        nameValuePairs4.put("SF_BACKGROUND", color);
                        nameValuePairs4.put("MODIFIED", "1");
                        nameValuePairs5.put("SF_SELL_DOC_ID", sellDocMid);
                        databaseManager.update("SERVICES", nameValuePairs4, nameValuePairs5, "=", "OR");
                    }
                        //UPDATE SERVICES ALL COMPLETE

                        //update list view to correct state

                    lock_job_buttons = false;
                        listView_maintenance.invalidateViews();


                } else {
                    green = false;
                    // The dialog cannot be cancelled. Its OK button has an empty handler and
                    // relies on the dialog closing when a button is pressed.
                    new AlertDialog.Builder(serviceedit.this)
                        .setMessage(R.string.please_end_spares_and_checklist)
                        .setCancelable(false)

                        .setPositiveButton("ok",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        android.content.DialogInterface dialog, int whichButton) {

                                }
                            }).show();

                }
                // The database is closed on both outcomes of the stop checks.
                databaseManager.close();

            } else {
                // An unknown action name changes nothing and triggers no sync.
                green = false;
            }

            // isNetworkAvailable is the only condition checked before BackgroundSync runs with its
            // loader enabled. Without a network the MODIFIED rows simply wait for a later sync.
            if(green==true) {
                boolean connected = false;
                DBManager databaseManager = new DBManager(serviceedit.this);

                connected = databaseManager.isNetworkAvailable();
                if(connected==true) {
                    BackgroundSync backgroundSync2 = new BackgroundSync(serviceedit.this,false);
                    backgroundSync2.setLoader(true);
                    backgroundSync2.executeAllTableSync();
                }
            }

        } else {

            // Online mode writes nothing locally. position is sent along with user_id and the line
            // id, and the same Request pattern as operateJob is used.
            nameValuePairs.put("user_id", "" + user_id);
            nameValuePairs.put("SELL_DET_ID", "" + SELL_DET_ID);
            nameValuePairs.put("position", "" + position);
            Request request = new Request(variable, nameValuePairs, serviceedit.this, true, getString(R.string.changing_status_of_job), true);
            request.delegate = this;
            request.execute();

        } //endif not offline
    }

    /**
     * Reads every worker row and marks a row preselected when USER_WORKER is greater than 0.
     * Example: rows (Anna, 1) and (Ben, 0) give checkedItems [true, false], and the label becomes
     * "<service_workers>: [Anna]".
     */
    public void fillServiceWorkers() {
        DBManager dbManager = new DBManager(this);
        dbManager.open();
        HashMap<String, String> whereKey = new HashMap<String,String>();
        String rawSql = "SELECT WORKER_ID, WORKER_NAME, USER_WORKER FROM WORKERS";

        Log.v("rawSql", rawSql);
        Cursor cursor = dbManager.fetchRaw(rawSql, whereKey, "", "OR");


        // On an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and checkedItems has length 0. The label then shows "[]".
        cursor.moveToFirst();
        // checkedItems is recreated here at exactly the row count, so check_num stays within
        // bounds for every row the loop reads.
        checkedItems = new boolean[cursor.getCount()];
        int check_num = 0;
        while (!cursor.isAfterLast()) {

            workers_id_arr.add(cursor.getString(cursor.getColumnIndex("WORKER_ID")));
            workers_name_arr.add(cursor.getString(cursor.getColumnIndex("WORKER_NAME")));
            Log.v("WORKER_VALUE", ""+cursor.getString(cursor.getColumnIndex("WORKER_NAME")));
            Log.v("WORKER_VALUE", ""+cursor.getString(cursor.getColumnIndex("USER_WORKER")));
            if(cursor.getInt(cursor.getColumnIndex("USER_WORKER")) > 0) {
                checkedItems[check_num] = true;
            } else {
                checkedItems[check_num] = false;
            }

            check_num ++;
            cursor.moveToNext();

        }
        cursor.close();

        String worker_names = "";

        ArrayList<String> itemChecked = new ArrayList<>();
        for (int i = 0; i < checkedItems.length; i ++) {
            if(checkedItems[i]) {
                itemChecked.add(workers_name_arr.get(i));
            }
        }
        // ArrayList.toString gives a bracketed, comma-separated list, for example "[Anna, Ben]",
        // or "[]" when nothing is checked.
        worker_names = itemChecked.toString();

        // The label is written only when at least one of the three ids is 0. With all three
        // nonzero, the button keeps its current text.
        if(SELL_DOC_ID == 0 || SELL_DET_ID == 0 || TASK_QUEUE_ID == 0) {
            ((Button) findViewById(R.id.service_workers)).setText(getString(R.string.service_workers) + ": " + worker_names);
        }
        dbManager.close();
        // Must follow the array setup above, because the click handler reads checkedItems and
        // workers_name_arr when the dialog opens.
        checkServiceWorkers();

    }

    /**
     * Attaches a click handler to the workers button. The handler builds a fresh multi-choice
     * dialog from the current names and checked states each time it is clicked.
     */
    public void checkServiceWorkers() {
        final Button service_workers = (Button)findViewById(R.id.service_workers);
        service_workers.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {




            AlertDialog.Builder builder = new AlertDialog.Builder(serviceedit.this);
            builder.setTitle(R.string.workers);
            // Array order follows workers_name_arr, so item positions line up with checkedItems
            // indexes.
            String[] worker_list = workers_name_arr.toArray(new String[0]);

            // the dialog updates checkedItems itself as items are toggled
            builder.setMultiChoiceItems(worker_list, checkedItems,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        // Left empty because the shared checkedItems array already records each
                        // toggle.
                        public void onClick(DialogInterface dialog,
                                            int which, boolean isChecked) {



                        }
                    });

            // Back presses and outside touches cannot close the dialog, so it ends only through
            // done or dismiss.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.done,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            String worker_names = "";

                            ArrayList<String> itemChecked = new ArrayList<>();
                            for (int i = 0; i < checkedItems.length; i ++) {
                                if(checkedItems[i]) {
                                    itemChecked.add(workers_name_arr.get(i));
                                }
                            }
                            if(workers_name_arr.size() > 0) {
                                worker_names = workers_name_arr.toString();
                            }
                            // This value replaces whatever was assigned just above. The label
                            // lists only the checked names, for example "[Ben]" after Anna is
                            // unticked and Ben ticked.
                            worker_names = itemChecked.toString();
                            service_workers.setText(getString(R.string.service_workers) + ": " + worker_names);

                        }
                    });

            builder.setNegativeButton(R.string.dismiss,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();



        }
    });
    }

    /**
     * Field text is read when the tap happens, not when the listener is set up, so sell_docedit
     * gets the values on screen at that moment. isTask and TASK_QUEUE_ID are sent as ints; every
     * other extra is a String.
     */
    public void generateSellDoc() {
        TextView generate_sell_doc = (TextView)findViewById(R.id.generate_sell_doc);
        generate_sell_doc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
                TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
                TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
                TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);
                AutoCompleteTextView input_car = (AutoCompleteTextView)findViewById(R.id.input_car);
                EditText input_car_client_id = (EditText)findViewById(R.id.input_car_client_id);
                EditText service_notes = (EditText)findViewById(R.id.service_notes);
                AutoCompleteTextView input_client = (AutoCompleteTextView)findViewById(R.id.input_client);
                TextView client_name_id = (TextView)findViewById(R.id.client_name_id);
                Intent intent = new Intent(serviceedit.this,
                        sell_docedit.class);
                intent.putExtra("isTask", isTask);
                intent.putExtra("CLIENT_NAME", input_client.getText().toString());
                intent.putExtra("CLIENT_ID", client_name_id.getText().toString());
                intent.putExtra("TASK_QUEUE_ID", TASK_QUEUE_ID);
                intent.putExtra("WORK_START_DATE", WORK_START_DATE.getText().toString());
                intent.putExtra("WORK_END_DATE", WORK_END_DATE.getText().toString());
                intent.putExtra("WORK_START_TIME", WORK_START_TIME.getText().toString());
                intent.putExtra("WORK_END_TIME", WORK_END_TIME.getText().toString());
                intent.putExtra("NOTES", service_notes.getText().toString());
                intent.putExtra("CAR", input_car.getText().toString());
                intent.putExtra("CAR_ID", input_car_client_id.getText().toString());







                startActivity(intent);

            }
        });
    }

    @Override
    protected void onDestroy() {
        cancelRowTimers();
        super.onDestroy();
    }

    private void cancelRowTimers() {
        for (CountDownTimer rowTimer : rowTimers.values()) {
            rowTimer.cancel();
        }
        rowTimers.clear();
    }

    @Override
    public void onResume() {
        super.onResume();



    }

    /**
     * Creates a picFolder directory under the public Pictures directory; mkdirs leaves an existing
     * directory alone. It then wires the gallery and camera icons to their image requests.
     */
    public void takePictureListener() {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
        Log.v("directory", dir);
        File newdir = new File(dir);
        newdir.mkdirs();

        ImageView takeFromStorage = (ImageView)findViewById(R.id.takeFromStorage);
        takeFromStorage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // On API 16 and later, GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets several images
                // come back as ClipData. This is handled under request code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.putExtra("outputX", 256);
                    photoPickerIntent.putExtra("outputY", 256);
                    photoPickerIntent.putExtra("aspectX", 1);
                    photoPickerIntent.putExtra("aspectY", 1);
                    photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.putExtra("return-data", true);
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 1);
                } else {
                    // The ACTION_PICK given here is replaced by setAction(ACTION_GET_CONTENT)
                    // below, so the intent that is sent uses GET_CONTENT.
                    Intent pictureActionIntent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                    pictureActionIntent.setType("image/*");
                    pictureActionIntent.putExtra("outputX", 256);
                    pictureActionIntent.putExtra("outputY", 256);
                    pictureActionIntent.putExtra("aspectX", 1);
                    pictureActionIntent.putExtra("aspectY", 1);
                    pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
                    pictureActionIntent.putExtra("return-data", true);

                    ContentValues values = new ContentValues();
                    // Inserting empty ContentValues creates a MediaStore image row, and the
                    // returned Uri for that row is kept in imageUri.
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


                    pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    startActivityForResult(pictureActionIntent, 1);

                }
            }
        });
        ImageView takePicture = (ImageView)findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 0. The result is read from the intent's "data" extra in
                // onActivityResult.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Results are filtered by whether data came back, not by resultCode. A result with a null
     * intent or no bitmap is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Log.v("requestCode", ""+requestCode);

        switch(requestCode) {
            case 0:
                if(imageReturnedIntent != null) {
                    if(imageReturnedIntent.getExtras() != null) {
                        if(imageReturnedIntent.getExtras().get("data") != null) {
                            Bitmap image = (Bitmap) imageReturnedIntent.getExtras().get("data");
                            Bitmap resized = getResizedBitmap(image, 1500);
                            // A positive task id uploads the image through FileCentral tagged
                            // "TASK_QUEUE". Otherwise the bitmap is kept in bmpList and only shown
                            // in the gallery strip.
                            if(TASK_QUEUE_ID > 0) {
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                FileCentral files = new FileCentral(serviceedit.this, child, myGallery);
                                files.setImage(resized);
                                files.setType("TASK_QUEUE");
                                files.setUser(user_id);
                                files.setIdent(TASK_QUEUE_ID);
                                files.setView(child);
                                files.setGallery(myGallery);
                                files.execute();
                            } else {
                                bmpList.add(resized);
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                new HorizontalScrollAdd(child, serviceedit.this, myGallery, resized, "", 0).execute();
                            }

                        }

                    }
                }
                break;

            case 1:
                if(imageReturnedIntent != null) {
                    // ClipData is present when several images were chosen. Only this multi-select
                    // path rotates each image by 90 degrees; the single-image path below does not.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && imageReturnedIntent.getClipData() != null) {
                        for (int i = 0; i < imageReturnedIntent.getClipData().getItemCount(); i++) {
                            Uri uri = imageReturnedIntent.getClipData().getItemAt(i).getUri();
                            try {
                                // getBitmap can throw IOException. The try sits inside the loop,
                                // so one unreadable item is skipped and the remaining items are
                                // still processed.
                                Bitmap pic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                                Bitmap resized = getResizedBitmap(pic, 1500);
                                Bitmap rotated = rotateImage(resized, 90);
                                if(TASK_QUEUE_ID > 0) {
                                    LayoutInflater inflater = getLayoutInflater();
                                    View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                    FileCentral files = new FileCentral(serviceedit.this, child, myGallery);
                                    files.setImage(rotated);
                                    files.setType("TASK_QUEUE");
                                    files.setUser(user_id);
                                    files.setIdent(TASK_QUEUE_ID);
                                    files.setView(child);
                                    files.setGallery(myGallery);
                                    files.execute();
                                } else {
                                    bmpList.add(rotated);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                    new HorizontalScrollAdd(child, serviceedit.this, myGallery, rotated, "", 0).execute();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // When there is no ClipData, the single chosen image arrives as the
                            // intent's data Uri.
                            Uri uri = imageReturnedIntent.getData();
                            Bitmap pic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            Bitmap resized = getResizedBitmap(pic, 1500);
                            if(TASK_QUEUE_ID > 0) {
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                FileCentral files = new FileCentral(serviceedit.this, child, myGallery);
                                files.setImage(resized);
                                files.setType("TASK_QUEUE");
                                files.setUser(user_id);
                                files.setIdent(TASK_QUEUE_ID);
                                files.setView(child);
                                files.setGallery(myGallery);
                                files.execute();
                            } else {
                                bmpList.add(resized);
                                LayoutInflater inflater = getLayoutInflater();
                                View child = inflater.inflate(R.layout.activity_gallery_item, myGallery, false);
                                new HorizontalScrollAdd(child, serviceedit.this, myGallery, resized, "", 0).execute();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Checks CAR_NOTES for rows marked MODIFIED = 1; the loop only records whether at
            // least one exists. It then starts a full table sync, reloads the job and unlocks the
            // job buttons.
            case 2:

                DBManager dbManager2 = new DBManager(serviceedit.this);
                dbManager2.open();
                ArrayList<String> modifiedTables = new ArrayList<>();
                HashMap<String, String> whereKey2 = new HashMap<String,String>();
                String rawSql = "SELECT NOTE_ID FROM CAR_NOTES WHERE MODIFIED = 1";
                Cursor cursorModified = dbManager2.fetchRaw(rawSql,whereKey2, "", "");

                cursorModified.moveToFirst();
                int isModified = 0;

                while (!cursorModified.isAfterLast()) {

                    isModified = 1;
                    cursorModified.moveToNext();

                }

                cursorModified.close();
                dbManager2.close();


                if(isModified > 0) {
                    // Called only when at least one modified note row was found.
                    dbManager2.isNetworkAvailable();
                }

                // Runs a sync of all tables, with setLoader(true) and refreshJob(true) applied
                // first.
                BackgroundSync backgroundSync = new BackgroundSync(serviceedit.this, false);
                backgroundSync.setLoader(true);
                backgroundSync.refreshJob(true);
                backgroundSync.executeAllTableSync();



                Log.v("isModified", "1");


                // Reloads using the ids currently held by the activity, so the screen reflects the
                // state after the sync call.
                loadJob(SELL_DOC_ID, SELL_DET_ID, TASK_QUEUE_ID);
                lock_job_buttons = false;

                break;
            // Request code 3 only reloads the job and does no sync.
            case 3:

                loadJob(SELL_DOC_ID, SELL_DET_ID, TASK_QUEUE_ID);
                break;
        } // switch
    }

    /**
     * A positive degree turns the image clockwise on screen. With filtering on, a 90 degree turn
     * swaps the dimensions, for example 1500x1000 becomes 1000x1500.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {

        // create new matrix object
        Matrix matrix = new Matrix();

        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Scales to fit a maxSize square while keeping the aspect ratio, and it enlarges small images
     * as well. Examples: 3000x2000 gives ratio 1.5 and becomes 1500x1000; 1000x2000 gives 0.5 and
     * becomes 750x1500; a square image takes the else branch and becomes 1500x1500.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Android calls this for touch, key and trackball events, which marks that the user has
     * started interacting with the screen.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        userIsInteracting = true;
    }

    /**
     * Rebuilds the adapter and listeners from the current sellDets each time it is called, then
     * shows the list.
     */
    public void showSellDets()
    {
        cancelRowTimers();
        // Keys in from pair with view ids in to by index; the overriding getView below fills these
        // same views itself.
        String from[] = {"SELL_DET_ID", "L1", "INCOMPLETE", "FACILITY", "DATE", "COLOR"};
        int to[] = {R.id.maintenance_sell_det_id, R.id.maintenance_L1, R.id.incomplete, R.id.maintenance_car,
                        R.id.maintenance_service_date, R.id.color};
        // The adapter reads sellDets by reference, so changes the timers write into the maps are
        // seen when a row is drawn again.
        SimpleAdapter maintenanceAdapter = new SimpleAdapter(this, sellDets, R.layout.maintenance_list, from, to) {
            //When needed, getView is invoked for each item in the list
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {


                // A fresh layout is inflated on every call instead of reusing convertView, so a
                // title row and a detail row never share a view.
                if (sellDets.get(position).get("SELL_DET_ID").equals("0")) {

                    // This means we want a title (no edittext fields at all)
                    convertView = getLayoutInflater().inflate(R.layout.maintenance_list_title, null);

                    TextView maintenancetxt = (TextView) convertView.findViewById(R.id.maintenance_L1);
                    maintenancetxt.setText(sellDets.get(position).get("L1"));
                    return convertView;
                } else {


                    // Regular detail row
                    convertView = getLayoutInflater().inflate(R.layout.maintenance_list, null);
                    // Any exception thrown inside this block, such as a missing key returning null
                    // or a colour string that Color.parseColor rejects, is caught below, and the
                    // row is returned with whatever was set before the throw.
                    try {
                        TextView incomplete = (TextView) convertView.findViewById(R.id.incomplete);
                        final TextView color = (TextView) convertView.findViewById(R.id.color);
                        final TextView maintenancetxt = (TextView) convertView.findViewById(R.id.maintenance_sell_det_id);
                        TextView maintenancetxtL1 = (TextView) convertView.findViewById(R.id.maintenance_L1);
                        final TextView maintenancetxt2 = (TextView) convertView.findViewById(R.id.maintenance_car);
                        final TextView maintenancetxt3 = (TextView) convertView.findViewById(R.id.maintenance_service_date);
                        final TextView sell_det_notes = (TextView) convertView.findViewById(R.id.sell_det_notes);
                        final TextView PHYSICAL_LOCATION = (TextView) convertView.findViewById(R.id.PHYSICAL_LOCATION);
                        final TextView maintenance_car_title = (TextView) convertView.findViewById(R.id.maintenance_car_title);
                        incomplete.setText(sellDets.get(position).get("INCOMPLETE"));
                        // COLOR is copied into a text view so that the background step further
                        // down can parse it from that view.
                        if (sellDets.get(position).get("COLOR").length() > 0)
                            color.setText(sellDets.get(position).get("COLOR"));
                        maintenancetxt.setText(sellDets.get(position).get("SELL_DET_ID"));
                        maintenancetxtL1.setText(sellDets.get(position).get("L1"));

                        // An empty FACILITY hides both the value and its title view.
                        if (sellDets.get(position).get("FACILITY").length() > 0)
                            maintenancetxt2.setText(sellDets.get(position).get("FACILITY"));
                        else {
                            maintenancetxt2.setVisibility(View.GONE);
                            maintenance_car_title.setVisibility(View.GONE);
                        }
                        maintenancetxt3.setText(sellDets.get(position).get("DATE"));
                        sell_det_notes.setText(sellDets.get(position).get("SELL_DET_NOTES"));
                        PHYSICAL_LOCATION.setText(sellDets.get(position).get("PHYSICAL_LOCATION"));
                        final TextView service_time_spent = (TextView) convertView.findViewById(R.id.service_time_spent);
               
                        // DET_TIMES holds the last formatted duration; for active rows the timer
                        // replaces it once a second.
                        service_time_spent.setText(sellDets.get(position).get("DET_TIMES"));
                        //Too far from the client: hide the actions and show the warning
                        if (client_latitude > 0 && client_longitude > 0) {
                            // The visibility rules that follow run in order, and a later rule can
                            // undo an earlier one: for example, INCOMPLETE "1" shows pause and
                            // stop again after a status or distance rule has hidden them.
                            if (meters > meterValid && IGNORE_GPS.equals("0")) {
                                convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning).setVisibility(View.VISIBLE);
                                convertView.findViewById(R.id.warning_title).setVisibility(View.VISIBLE);
                            }
                        }

                        // The warning title is left untouched here; only the warning view is
                        // hidden on small screens.
                        if(diagonalInches<6.5) {
                            Log.v("diagonalInches",""+diagonalInches);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                        }
                        //STATUS 'C' will hide the action buttons
                        //not for PROFFERS!
                        if ((!host.contains("proff") && sellDets.get(position).get("COMPLETION_STATUS").equals("C")) || !day_started) {
                            // Hidden when COMPLETION_STATUS is "C" on hosts without "proff" in
                            // their name, or on any host when the day has not started.
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                        }

                        //If job is incomplete => has been started
                        if (sellDets.get(position).get("INCOMPLETE").equals("1")) {
                            // A started job shows pause and stop but never start, whatever the
                            // earlier rules decided.
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.VISIBLE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.VISIBLE);
                        } else if (sellDets.get(position).get("INCOMPLETE").equals("0")) {
                            // With another job locked, an unstarted row offers no actions.
                            if (lock_job_buttons) {
                                convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                            }
                        }

                        // The background colour comes from the text view filled earlier, so rows
                        // with an empty COLOR keep the layout default.
                        if (sellDets.get(position).get("COLOR").trim().length() > 0) {
                            convertView.setBackgroundColor(Color.parseColor(color.getText().toString()));
                        }
                        Log.v("sellDetPosition4", sellDets.get(position).toString());
                        // DISABLED "true" strips all actions and greys the row, overriding the
                        // custom background set just before.
                        if (sellDets.get(position).get("DISABLED").equals("true")) {
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                            convertView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                        }
                        //LUNCH
                        if(startedLunchIsStarted==1) {
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                        }
                        // The disabled rule and the lunch rule run after the INCOMPLETE rule, so
                        // they hide buttons even on a started job.
                        Log.v("positionDISABLED", sellDets.get(position).get("DISABLED"));
                        final ImageView action_start = (ImageView) convertView.findViewById(R.id.action_start);
                        final ImageView action_stop = (ImageView) convertView.findViewById(R.id.action_stop);
                        final ImageView action_pause = (ImageView) convertView.findViewById(R.id.action_pause);
                        // The id passed on is read from the row's maintenance_sell_det_id text,
                        // and the position is shifted by one to match the one-based item positions
                        // the list listeners use.
                        action_start.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                operatemaintenance("startJobM", maintenancetxt.getText().toString(), position + 1);

                            }
                        });
                        // On hosts containing latrapstehnika, rows whose WEIGHT_TYPE_TRUCK is "T"
                        // lose all actions; this runs after the click handlers are attached, so
                        // only visibility changes.
                        if(host.contains("latrapstehnika")){
                            if(sellDets.get(position).get("WEIGHT_TYPE_TRUCK").equals("T")){
                                convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                            }
                        }
                        action_stop.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {                              
                                // Captured once so that the confirm dialog's callback sends the
                                // same shifted position as the direct call.
                                final int position2 = position+1;
                                //For transport jobs ask whether they really want to end the transport
                                    if(sellDets.get(position).get("WEIGHT_TYPE_TRUCK").equals("T")) {
                                        // Only rows whose WEIGHT_TYPE_TRUCK is "T" ask for
                                        // confirmation first; cancel does nothing, and the dialog
                                        // cannot be dismissed any other way.
                                        new android.support.v7.app.AlertDialog.Builder(serviceedit.this)
                                                .setMessage(R.string.want_to_end_transport)
                                                .setCancelable(false)
                                                .setNegativeButton(getString(R.string.cancel), null)
                                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        operatemaintenance("stopJobM", maintenancetxt.getText().toString(), position2);
                                                    }
                                                })

                                                .show();
                                    }else operatemaintenance("stopJobM", maintenancetxt.getText().toString(), position2);
                            }
                        });
                        action_pause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Pause follows the same id and shifted position as start and
                                // stop.
                                operatemaintenance("pauseJobM", maintenancetxt.getText().toString(), position + 1);

                            }
                        });
                        // Parsed before the status check, so a non-numeric SECONDS throws into the
                        // catch and the row gets no timer at all.
                        long startSeconds = Long.parseLong(sellDets.get(position).get("SECONDS").toString());
                        
                        {
                                // Only status "A" starts a timer, and each getView call for such a
                                // row replaces the row's previous timer with a new one, running for
                                // at most 86,400,000 ms (24 hours) with a 1,000 ms tick.
                                CountDownTimer oldTimer = rowTimers.remove(position);
                                if (oldTimer != null) oldTimer.cancel();
                                if (sellDets.get(position).get("COMPLETION_STATUS").equals("A")) {
                                    //If job is not finished then let's start the timer
                                    rowTimers.put(position, new CountDownTimer(86400000, 1000) {
                                        //We have 24 hours allowance to finish every job

                                        public void onTick(long msUntilFinished) {
                                            // Whole seconds since this timer began: with
                                            // msUntilFinished 86,390,000 the result is (86,400,000
                                            // − 86,390,000) / 1000 = 10.
                                            long msElapsed = (86400000 - msUntilFinished) / 1000;
                                            // Adds those seconds to the value SECONDS held when
                                            // the row was drawn: 3,700 + 10 = 3,710.
                                            long secondsWorkerMin = startSeconds + msElapsed;
                                            // Because secondsWorkerMin is a long, the division is
                                            // already an integer: 3,710 / 3,600 = 1 hour.
                                            double worker_hours = Math.floor((secondsWorkerMin) / 3600);
                                            double worker_minutes = Math.floor((secondsWorkerMin - worker_hours * 3600) / 60);
                                            // Seconds are the remainder after whole minutes: 3,710
                                            // − (3,710 / 60 = 61) × 60 = 3,710 − 3,660 = 50, and
                                            // minutes are (3,710 − 3,600) / 60 = 1, so the row
                                            // reads hours 1, minutes 1, seconds 50 as formatted by
                                            // zeroNumber.
                                            double worker_seconds = Math.floor(secondsWorkerMin) - Math.floor(secondsWorkerMin / (60)) * 60;
                                            // Re-checked on every tick, so once this row's map no
                                            // longer says "A" the display and stored totals stop
                                            // changing, although the countdown keeps ticking.
                                            if (sellDets.get(position).get("COMPLETION_STATUS").equals("A")) {
                                                //The job is not finished, please calculate passing time
                                                service_time_spent.setText(zeroNumber((int) worker_hours) + "h:" + zeroNumber((int) worker_minutes) + "m:" + zeroNumber((int) worker_seconds) + "s");
                              
                                                    // Stores the running totals in the row's map, so the
                                                    // next getView for this row parses a SECONDS value
                                                    // that already includes the time counted here.
                                                    sellDets.get(position).put("SECONDS", secondsWorkerMin + "");
                                                    sellDets.get(position).put("WORKER_HOURS", worker_hours + "");
                                                    sellDets.get(position).put("WORKER_MINUTES", worker_minutes + "");
                                                    sellDets.get(position).put("WORKER_SECONDS", worker_seconds + "");
                                                    sellDets.get(position).put("DET_TIMES", zeroNumber((int) worker_hours) + "h:" + zeroNumber((int) worker_minutes) + "m:" + zeroNumber((int) worker_seconds) + "s");
                                            
                                            }
                                        }

                                        public void onFinish() {
                                        }
                                    }.start());
                                   
                                } else {
                                    //The task is finished and we must not calculate time
                                    timer.cancel();
                                }

                        }
                       
                    } catch (Exception e) {
                       
                    }

                    return convertView;
                }
            }
        };


        // Item positions are treated as one ahead of sellDets indices: position n reads index n −
        // 1, and position 0 is never acted on.
        listView_maintenance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
                if (position > 0) {
                    Log.v("COMPLETION_STATUS", sellDets.get(position - 1).get("COMPLETION_STATUS"));
                    if (!sellDets.get(position - 1).get("SELL_DET_ID").equals("0")) {
                        // Status "A" opens the checklist editable (IS_SUMMARY "0", can_edit "1");
                        // other rows act only when PRODUCT is not "1", and such rows with PRODUCT
                        // "1" do nothing on tap.
                        if (sellDets.get(position - 1).get("COMPLETION_STATUS").equals("A")) {
                            Intent myintent2 = new Intent(serviceedit.this, checklist.class);
                            // The id comes from the tapped view's text rather than from the map,
                            // so it must hold a value that Integer.parseInt can read.
                            myintent2.putExtra("SELL_DET_ID", Integer.parseInt(((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString()));
                            myintent2.putExtra("IS_SUMMARY", "0");
                            myintent2.putExtra("can_edit", "1");

                            myintent2.putExtra("offline",offline);

                            serviceedit.this.startActivityForResult(myintent2, 3);
                        } else if (!(sellDets.get(position - 1).get("PRODUCT").equals("1"))) {
                            //SPARES
                            if (!(sellDets.get(position - 1).get("COMPLETION_STATUS").equals("C"))) {

                              
                                // Either lock_job_buttons or day_started leads to the same
                                // getSpares request for the tapped row's id; only when both are
                                // false is the start-day message shown.
                                if (lock_job_buttons) {
                                    String message = getString(R.string.another_job_started);
                                    Map<String, String> dataToSend2 = new HashMap<>();
                                    dataToSend2.put("SELL_DET_ID", ((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString());
                                   
                                    // The delegate is set before execute, so the response is
                                    // delivered back to this activity.
                                    Request requestService2 = new Request("getSpares", dataToSend2,serviceedit.this, true, getString(R.string.loading_spares),true);
                                    requestService2.delegate = serviceedit.this;
                                    requestService2.execute();
                                } else if (day_started) {

                                    String message = getString(R.string.please_start_maintenance);
                                    
                                    Map<String, String> dataToSend2 = new HashMap<>();
                                    dataToSend2.put("SELL_DET_ID", ((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString());
                                    
                                    Request requestService2 = new Request("getSpares", dataToSend2, serviceedit.this, true, getString(R.string.loading_spares),true);
                                    requestService2.delegate = serviceedit.this;
                                    requestService2.execute();
                                } else {
                                    // This dialog only informs; its OK button does nothing beyond
                                    // closing it.
                                    String message = getString(R.string.please_start_day);
                                    new AlertDialog.Builder(serviceedit.this)
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            })
                                            .show();



                                }
                            } else
                            //checklist
                            {
                                // Rows in status "C" open the same checklist screen as a summary
                                // with editing off, using the same request code 3 as the editable
                                // case.
                                Intent myintent2 = new Intent(serviceedit.this, checklist.class);
                                myintent2.putExtra("SELL_DET_ID", Integer.parseInt(((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString()));
                                myintent2.putExtra("IS_SUMMARY", "1");
                                myintent2.putExtra("can_edit", "0");

                                myintent2.putExtra("offline",offline);

                                serviceedit.this.startActivityForResult(myintent2, 3);
                            }

                        }
                    }
                }
            }
        });
        //Delete Detail
        listView_maintenance.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long id) {

                // Delete is offered only for real detail rows, never for position 0 or title rows,
                // and never when the lower-cased host contains the checked substring; returning
                // false leaves the long press unhandled.
                if (position > 0 && !(sellDets.get(position - 1).get("SELL_DET_ID").equals("0")) && !(host.toLowerCase().contains("strops"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(serviceedit.this);
                    builder.setMessage(getResources().getString(R.string.delete_question));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Map<String, String> dataToSend = new HashMap<>();
                            dataToSend.put("SELL_DET_ID", sellDets.get(position - 1).get("SELL_DET_ID"));
                            dataToSend.put("user_id", "" + user_id);

                            Request requestDetail = new Request("deleteSellDet", dataToSend, serviceedit.this, true, getString(R.string.delete_detail),true);
                            requestDetail.delegate = serviceedit.this;
                            requestDetail.execute();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.show();
                    return true;
                }
                else return false;
            }
        });
        // A ListView keeps one long-click listener, so on these hosts this amount-change handler
        // replaces the delete handler set just above.
        if (host.contains("moisejs")|| host.contains("latrapstehnika")) {
            //Change amount
            listView_maintenance.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long id) {

                
                    // Position 0 also returns true, so the long press counts as handled even
                    // though nothing happens.
                    if (position > 0) {
                        // Read once when the press happens, so the id sent is the row's id at that
                        // moment, even if the list changes while the dialog is open.
                        final String SELL_DET_ID = sellDets.get(position - 1).get("SELL_DET_ID");
                        AlertDialog.Builder builder = new AlertDialog.Builder(serviceedit.this);
                        LayoutInflater inflater = getLayoutInflater();
                        // Custom layout
                        View view2 = inflater.inflate(R.layout.changeamount, null);
                        builder.setView(view2)
                                .setCancelable(true);

                        // The dialog is kept in a final variable so the save button's handler can
                        // dismiss it after sending.
                        final AlertDialog myDialog = builder.create();
                        myDialog.show();
                        // Views are looked up in the inflated layout, which the dialog already
                        // holds, so the lookup works after show.
                        final TextView amount = (TextView) view2.findViewById(R.id.amount);
                        Button small = (Button) view2.findViewById(R.id.save_spare);
                        small.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                          
                                                    // The payload combines the typed amount with the
                                                    // activity's SELL_DOC_ID, user_stock_id and user_id
                                                    // fields and the row's captured SELL_DET_ID.
                                                    Map<String, String> dataToSend = new HashMap<>();
                                                    dataToSend.put("AMOUNT", "" + amount.getText());
                                                    dataToSend.put("SELL_DOC_ID", SELL_DOC_ID + "");
                                                    dataToSend.put("SELL_DET_ID", SELL_DET_ID + "");
                                                    dataToSend.put("user_stock_id", user_stock_id + "");
                                                    dataToSend.put("user_id", "" + user_id);

                                                    if (!amount.getText().toString().equals("0") && !amount.getText().toString().equals("")) {
                                                    }

                                                    // The dialog is dismissed right after the request is
                                                    // started, without waiting for its reply, which
                                                    // comes back to this activity as delegate.
                                                    Request requestDetail = new Request("changeAmount", dataToSend, serviceedit.this, true, getString(R.string.changingAmount),true);
                                                    requestDetail.delegate = serviceedit.this;
                                                    requestDetail.execute();
                                                    myDialog.dismiss();
                                                


                            }
                        });
                        return true;

                    
                    } else return true;
                }
            });
        }
      
       
        // The adapter is attached after both listeners so that the list is never shown without
        // click handling; showing the list comes last.
        listView_maintenance.setAdapter(maintenanceAdapter);
        listView_maintenance.setVisibility(View.VISIBLE);



    }

    /**
     * Stores the given list in carNotes so the adapter and the click handler read the same rows.
     */
    public void showNotes(List<HashMap<String, String>> carNotes1) {
        carNotes = carNotes1;
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        String savedNotes = prefs.getString("NOTES", "");
        // NOTES is split on commas and stripped of brackets and spaces, so "[3, 7]" gives "3" and
        // "7".
        String savedNotes1[] = savedNotes.split(",");
        ArrayList<String> savedNotesArr = new ArrayList<String>();
        for (int i = 0; i < savedNotes1.length; i++)
        {
            savedNotesArr.add(savedNotes1[i].replace("[","").replace("]","").trim());
        }
        Log.v("savedNotes",savedNotesArr.toString());
        for (int j = 0; j < carNotes1.size(); j++)
        {
            String cNote = carNotes1.get(j).get("NOTE_ID");
            Log.v("savedNotes",cNote);
            // Any note whose ID is not in the saved set turns the notes tab icon red; one unseen
            // note is enough.
            if(savedNotesArr.indexOf(cNote) == -1)
            {
                Log.v("savedNotes",cNote);
                BottomNavigationView navigation = findViewById(R.id.navigation);
                MenuItem menuItem = navigation.getMenu().findItem(R.id.navigation_notes);
                menuItem.setIcon(R.drawable.ic_warning_red);
            }
        }
        // Each key in from fills the view with the same index in to, for example NOTE_ID into
        // R.id.NOTE_ID.
        String[] from = { "NOTE_ID","NOTE","USER_ID","EXTRA_INFO"};
        int[] to = { R.id.NOTE_ID, R.id.NOTE,R.id.NOTE_USER_ID,R.id.EXTRA_INFO };
        final ListAdapter adapter = new SimpleAdapter(serviceedit.this , carNotes, R.layout.notes_list,from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ImageView imageCountImage = (ImageView) row.findViewById(R.id.IMAGE_COUNT_IMAGE);
                TextView imageCount = (TextView) row.findViewById(R.id.IMAGE_COUNT);
                // Show the attachment counter only for notes that have files
                if(Integer.parseInt(carNotes1.get(position).get("FILE_COUNT")) > 0)
                {
                    imageCountImage.setVisibility(View.VISIBLE);
                    imageCount.setVisibility(View.VISIBLE);
                    imageCount.setText(carNotes1.get(position).get("FILE_COUNT"));
                }
                return row;
            }
        };
        listView_notes.setAdapter(adapter);
        listView_notes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The IDs are read back from the row's text views, so NOTE_ID and USER_ID must
                // render as plain integers.
                TextView NOTE_ID = view.findViewById(R.id.NOTE_ID);
                TextView NOTE = view.findViewById(R.id.NOTE);
                TextView NOTE_USER_ID = view.findViewById(R.id.NOTE_USER_ID);
                Intent intent = new Intent(serviceedit.this,notesactivity.class);
                intent.putExtra("NOTE_ID",Integer.parseInt(NOTE_ID.getText().toString()));
                intent.putExtra("CAR_ID",0);
                intent.putExtra("CLIENT_ID",0);
                intent.putExtra("NOTE",NOTE.getText());
                intent.putExtra("offline",offline);
                intent.putExtra("SELL_DOC_ID",SELL_DOC_ID);
                // Only the author of a note, matched by USER_ID against this activity's user_id,
                // gets can_edit "1".
                if(Integer.parseInt(NOTE_USER_ID.getText().toString()) == user_id)
                {
                    intent.putExtra("can_edit","1");
                }else{
                    intent.putExtra("can_edit","0");
                }
                Log.v("urlx",carNotes1.get(position).get("IMAGE_URLS").toString());
                intent.putExtra("urls",carNotes1.get(position).get("IMAGE_URLS").toString());
                // Request code 2 marks the result that comes back from the notes screen.
                startActivityForResult(intent,2);
            }
        });
    }

    /**
     * Returns the on-screen row when pos is visible, otherwise asks the adapter to build a fresh
     * row with no recycled view. With the first visible position at 5 and 4 children, the visible
     * range is 5 to 8; pos 7 returns child 2, and pos 10 is built new.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Haversine distance in meters on a sphere of radius 6371000 m. Two points one degree of
     * latitude apart on the same longitude give about 111195 m. The float arguments and result
     * limit precision to about seven significant digits.
     */
    public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        float dist = (float) (earthRadius * c);

        return dist;
        }

    /**
     * True when Double.parseDouble accepts the string, such as "12.5" or "-3"; false for text like
     * "abc".
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Sync steps are chained through processFinish, which branches on each request's tag. Start
     * with executeAllTableSync. A reply from postData leads to the executeAllTableSync request,
     * and a reply from that request leads either to getFullSync or to approveSync.
     */
    public class BackgroundSync implements AsyncResponse {
        /**
         * This user_id hides the activity's field and is loaded from preferences, defaulting to 0.
         */
        private int user_id =0;
        private String host;
        private Context context;
        Context finishContext = null;
        /**
         * loader is passed to each Request as its loading flag; refreshJob chooses whether
         * approveSync reloads the job.
         */
        boolean loader = false,refreshJob = false;
        public BackgroundSync(Context context,boolean userPoint) {
            SharedPreferences sp;
            sp = context.getSharedPreferences("MyPrefsFile", context.MODE_PRIVATE);
            host = sp.getString("host","");
            user_id = sp.getInt("user_id",0);
            this.context = context;
        }
        public void setLoader(boolean loading)
        {
            this.loader = loading;
        }
        public void processFinish(String output,String tag,List<HashMap<String, String>> all)
        {
            try {
                if(tag.equals("executeAllTableSync"))
                {

                    // The reply must hold a "response" array whose first object has a fullSync
                    // string.
                    JSONObject jsonResponse = new JSONObject(output);
                    JSONArray jsonMainArr = jsonResponse.getJSONArray("response");
                    JSONObject c = jsonMainArr.getJSONObject(0);
                    String fullSync = c.getString("fullSync");
                    Log.v("fullsynCE",fullSync);
                    // When fullSync is "1", the full download goes to the activity itself, not to
                    // this object. In that case no approveSync is sent from here.
                    if(fullSync.equals("1")){
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", ""+user_id);
                        RequestSync asyncRequestObject = new RequestSync("getFullSync",params,context,true,context.getResources().getString(R.string.updating_data),true);
                        asyncRequestObject.delegate = serviceedit.this;
                        asyncRequestObject.execute();
                    }else{
                        // ParseSync is built from the reply before approveSync is sent, with the
                        // device ID from preferences, to confirm the data.
                        ParseSync parseSync = new ParseSync(context,output);
                        Map<String, String> params2 = new HashMap<String, String>();
                        params2.put("user_id", ""+user_id);
                        HashMap<String, String> urlLinks = new HashMap<>();
                        SharedPreferences sp = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        String device_id = sp.getString("DEVICE_ID", "");
                        params2.put("device_id", device_id);
                        Request asyncRequestObject1 = new Request("approveSync",params2,context,loader,context.getResources().getString(R.string.accept_data),true);
                        asyncRequestObject1.delegate = this;
                        asyncRequestObject1.execute();
                    }
                }
                else if(tag.equals("postData"))
                {
                    // The server's reply to the upload is handed to approveSended before the table
                    // changes are fetched.
                    ModifiedDataBuilder approveData = new ModifiedDataBuilder(context);
                    approveData.approveSended(output);
                    Map<String, String> params1 = new HashMap<String, String>();
                    params1.put("user_id", ""+user_id);
                    Request asyncRequestObject1 = new Request("executeAllTableSync",params1,context,loader,context.getResources().getString(R.string.receiving_data),true);
                    asyncRequestObject1.delegate = this;
                    asyncRequestObject1.execute();
                }
                else if(tag.equals("approveSync"))
                {
                    // Last step of the chain: the activity set by setFinishContext is closed, then
                    // the job is reloaded if refreshJob was set.
                    if(finishContext!=null) ((Activity)finishContext).finish();
                    if(refreshJob) loadJob(SELL_DOC_ID,0,TASK_QUEUE_ID);
                }
            }catch(Exception  e){
                System.out.println(e);
            }
        }
        /**
         * Must be called before the chain finishes to have an effect; the context must be an
         * Activity or the cast fails.
         */
        public void setFinishContext(Context finishContextX)
        {
            finishContext = finishContextX;
        }
        public void refreshJob(boolean is_refresh)
        {
            refreshJob = is_refresh;
        }
        /**
         * Builds pending local changes with ModifiedDataBuilder. If there are any, they are posted
         * first; otherwise the table change fetch starts at once. Either way the same
         * executeAllTableSync request follows.
         */
        public void executeAllTableSync(){
            ModifiedDataBuilder test = new ModifiedDataBuilder(context);
            String jsonJobItemData = test.buildString();
            SharedPreferences sp = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String device_id = sp.getString("DEVICE_ID", "");
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id", ""+user_id);
            params.put("device_id",device_id);
            if(jsonJobItemData.length()>0) {
                RequestPost asyncRequestObject = new RequestPost("postData",params, jsonJobItemData, context,loader,context.getResources().getString(R.string.sending_data));
                asyncRequestObject.delegate = this;
                asyncRequestObject.execute();
            } else {
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("user_id", ""+user_id);
                Request asyncRequestObject1 = new Request("executeAllTableSync",params2,context,loader,context.getResources().getString(R.string.receiving_data),true);
                asyncRequestObject1.delegate = this;
                asyncRequestObject1.execute();
            }
        }
    }

    public void initContactPersons()
    {
    }

}
