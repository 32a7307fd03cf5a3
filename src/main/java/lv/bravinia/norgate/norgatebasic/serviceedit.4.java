/*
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
 */
package lv.bravinia.norgate.norgatebasic;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class serviceedit extends AppCompatActivity implements AsyncResponse{

    /**
     * Rows of the job being edited, one map per row; for a new job loadJob replaces this with a
     * single placeholder row.
     */
    List<HashMap<String, String>> sellDets;
    ListView listView_maintenance;

    private String host;
    /**
     * Kept as a string; only the value "1" sends a load that has a document id through Background
     * instead of Request.
     */
    private String offline = "0";
    private String task_type;
    private int user_id;

    /**
     * When both are zero the screen is treated as a new entry, which is the only case where
     * initClientAutocomplete shows the contact-person spinner.
     */
    private int SELL_DET_ID,TASK_QUEUE_ID;

    /**
     * Kept as a field for the client lookup; the car lookup builds a fresh local instance on every
     * call instead.
     */
    Autocomplete newAutocomplete;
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
     * Parallel lists: the same index holds the abbreviation and the display name of one work type,
     * which is what lets fillWorkTypes map task_type to a spinner position.
     */
    ArrayList<String> task_type_abbr = new ArrayList<String>();
    ArrayList<String> task_type_name = new ArrayList<String>();
    /**
     * Reads every row the fetch returns and appends it to the two lists; entries add up across
     * calls, because the lists are never cleared here.
     */
    public void loadWorkTypes(){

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
     * Picker start values, with months zero-based as in Calendar; each click refills them by
     * parsing the field's text, and if that parse fails the values from the last success
     * (initially 0) are used.
     */
    private int yearWS,monthWS,dayWS,hourOfDayWS,minuteWS;
    private int yearWE,monthWE,dayWE,hourOfDayWE,minuteWE;
    private int yearV,monthV,dayV;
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
        // h:mm; the hour and minute read from the current time are not used.
        WORK_START_TIME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);

                String currentTime= WORK_START_TIME.getText().toString();
                Calendar cal_extraction = Calendar.getInstance();
                try {
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("h:mm", Locale.ENGLISH).parse(currentTime);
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
                    @SuppressLint("SimpleDateFormat") Date dateStr= new SimpleDateFormat("h:mm", Locale.ENGLISH).parse(currentTime);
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

}
