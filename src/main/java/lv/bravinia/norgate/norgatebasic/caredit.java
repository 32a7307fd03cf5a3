/*
 * Edits one car record. onCreate reads the record from the local database into a form and shows,
 * hides or relabels groups of fields based on substrings of the stored host and on the admin flag.
 * It also wires up date pickers, a client autocomplete and a save button. Saving writes the form
 * to the local CARS table first and, when a network is available, also sends it as a "saveCar"
 * request whose reply processFinish handles. For an existing car, a chain of async replies fills
 * the summary list: "getCarsExtraDB" delivers stored rows, "getTodayMaintenance" appends
 * maintenance rows, and showClientsExtra renders them. Clicking a note row stores a prepared
 * Intent in a field and requests "getNotesFiles"; processFinish adds the reply to that Intent and
 * starts it, so the click must come before that reply.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also receives async replies through processFinish; each request it starts sets
 * delegate to this instance and is told apart later by the action string it was created with.
 */
public class caredit extends AppCompatActivity implements AsyncResponse {
    /**
     * Intent for the notes screen, built in the list click handler and started in processFinish
     * once the "getNotesFiles" reply arrives, so it is state shared between those two calls.
     */
    Intent intent;
    /**
     * Filter for the local read in onCreate; it holds only CAR_ID and is passed to fetchRaw
     * together with "=" and "OR".
     */
    private Map<String, String> map = new HashMap<String, String>();
    /**
     * user_id comes from preferences and car_id from the launching Intent; each year/month/day
     * triple caches the last date parsed from one date field so that field's picker opens on it,
     * with the month zero-based as Calendar and DatePicker use it.
     */
    private int user_id, car_id, month_verif, year_verif, day_verif, month_kasko, year_kasko, day_kasko, month_octa, year_octa, day_octa, month_survey, year_survey, day_survey, month_radio, year_radio, day_radio, month_fire, year_fire, day_fire, month_pro, year_pro, day_pro;
    /**
     * Position i of spinner_car_karba stands for the code at index i here: onCreate turns a stored
     * code into a position with indexOf and save turns the position back with get, so reordering
     * this list changes which code each position saves.
     */
    ArrayList<String> car_karbaArr = new ArrayList<String>() {{
        add("C");
        add("M");
        add("A");
    }};
    /**
     * Same position-to-code mapping for spinner_input_car_motors; for example stored code "D" is
     * at index 2, so the spinner opens on position 2 and saving from position 2 writes "D" back.
     */
    ArrayList<String> car_motorsArr = new ArrayList<String>() {{
        add("C");
        add("B");
        add("D");
        add("H");
        add("G");
    }};
    /**
     * Position-to-value mapping for the CLASS_ID spinner: a stored CLASS_ID of 3 is at index 2, so
     * the spinner shows position 2, and saving from position 2 writes "3".
     */
    ArrayList<Integer> car_classes = new ArrayList<Integer>() {{
        add(0);
        add(4);
        add(3);
        add(6);
        add(5);
    }};
    ArrayList<String> CLIENT_NAMES = new ArrayList<String>() {};
    ArrayList<String> CLIENT_IDS = new ArrayList<String>() {};
    /**
     * Rows of the summary list; rows added by processFinish carry TITLE, IS_TITLE, NOTE_ID,
     * USER_ID, FILE_COUNT and SELL_DOC_ID, which showClientsExtra and its click handler read.
     */
    List<HashMap<String,String>> carExtra = new ArrayList<HashMap<String,String>>();
    /**
     * Stored position read from preferences as floats and passed on to the service edit screen.
     */
    Double latitude = 0., longitude = 0.;
    private int user_stock_id = 0;
    /**
     * Server host string from preferences; the substring checks in onCreate use it to choose which
     * form fields are shown or relabelled.
     */
    private String host;
    /**
     * Admin flag from preferences; when it is 0 an existing car opens read-only and the save
     * button is hidden.
     */
    private int admin = 0;
    /**
     * Summary list that carries the form as its header view, so list positions are one higher than
     * indexes into the row list.
     */
    private ListView listView_caredit_summary;

    /**
     * Receives every async reply and branches on action. "saveCar" copies the JSON "response"
     * object into a string map and closes the screen when success parses to 1, otherwise it shows
     * an error dialog. "getCarsExtraDB" stores the given rows and, when online, asks for today's
     * maintenance; offline it shows the rows at once. "getNotesFiles" completes the Intent
     * prepared by the list click, and "getTodayMaintenance" appends rows and shows the list.
     */
    @Override
    public void processFinish(String output, String action, List<HashMap<String, String>> carExtra){
        try {
            Log.v("DEBUGGGING1", "1");
            if (action.equals("saveCar")) {
                // The reply must be an object with a "response" object whose values are read as
                // strings; a missing "success" key makes parseInt throw, and the catch block then
                // shows the exception text.
                JSONObject json = new JSONObject(output).getJSONObject("response");
                Map<String, String> map = new HashMap<String, String>();
                Iterator keysToCopyIterator = json.keys();

                while(keysToCopyIterator.hasNext()) {
                    String key = (String) keysToCopyIterator.next();
                    map.put(key, json.getString(key));
                }
                // Success closes the editor; the local CARS row was already updated before the
                // request was sent.
                if(Integer.parseInt(map.get("success")) == 1){
                    finish();
                }
                else {
                    // Any other success value keeps the screen open, so the user can correct the
                    // input and save again.
                    AlertDialog builder = new AlertDialog.Builder(this).create();
                    builder.setTitle("Kļūda");
                    builder.setMessage("Ievades dati nav pareizi");
                    builder.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
            else if (action.equals("getCarsExtraDB")) {
                this.carExtra = new ArrayList<HashMap<String,String>>();
                // This DBManager is only used for the network check and is not opened.
                DBManager dbh = new DBManager(this);
                // The rows passed in by the caller become the base list that the
                // "getTodayMaintenance" branch appends to.
                this.carExtra = carExtra;
                // The maintenance request continues the chain, and its reply reaches the branch
                // that shows the combined list; that is why showClientsExtra is called here only
                // when offline.
                if(dbh.isNetworkAvailable()) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("CAR_ID", car_id + "");
                    map.put("user_id", user_id + "");
                    Request asyncTask = new Request("getTodayMaintenance", map, this, true, getString(R.string.loading_maintenance), true);
                    asyncTask.delegate = this;
                    asyncTask.execute();
                }
                else{
                    showClientsExtra(carExtra);
                }
            } else if (action.equals("getNotesFiles")) {
                Log.v("DEBUGGGING1", "2");
                // intent was built by the list click handler before it sent "getNotesFiles"; the
                // raw reply is passed to the notes screen unparsed under "urls".
                intent.putExtra("urls", output);
                startActivity(intent);
            } else if (action.equals("getTodayMaintenance")) {
                // Maintenance jobs arrive as a "response" array of objects with TITLE and
                // SELL_DOC_ID, and they are added after the rows already in carExtra.
                JSONArray json = new JSONObject(output).getJSONArray("response");
                HashMap<String, String> map = new HashMap<String, String>();
                // A heading row with IS_TITLE "1" is added only when at least one job exists, so
                // an empty array adds nothing and the list shows just the stored rows.
                if(json.length() > 0) {
                    map.put("TITLE", getResources().getString(R.string.maintenance_jobs));
                    map.put("IS_TITLE", "1");
                    map.put("NOTE_ID", "0");
                    map.put("USER_ID", "0");
                    map.put("FILE_COUNT", "0");
                    map.put("SELL_DOC_ID", "0");
                    this.carExtra.add(map);
                }
                for (int i = 0; i < json.length(); i++) {
                    // Each job row has NOTE_ID "0" and a SELL_DOC_ID, so a click on it skips the
                    // note branch and opens the service edit screen for that document; FILE_COUNT
                    // "0" keeps the file badge hidden.
                    map = new HashMap<String, String>();
                    map.put("TITLE", json.getJSONObject(i).getString("TITLE"));
                    map.put("IS_TITLE", "0");
                    map.put("NOTE_ID", "0");
                    map.put("USER_ID", "0");
                    map.put("FILE_COUNT", "0");
                    map.put("SELL_DOC_ID", json.getJSONObject(i).getString("SELL_DOC_ID"));
                    this.carExtra.add(map);
                }
                showClientsExtra(this.carExtra);
            }
        }
        catch (Exception e) {
            System.out.println(e);
            if ("getTodayMaintenance".equals(action)) {
                showClientsExtra(this.carExtra);
            } else if ("saveCar".equals(action)) {
                AlertDialog builder = new AlertDialog.Builder(this).create();
                builder.setTitle("Kļūda");
                builder.setMessage(e.toString());
                builder.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }
    /**
     * Builds the form, reads settings from preferences and loads the car when car_id is above 0.
     * It wires up the pickers, the save button and the client autocomplete, and for an existing
     * car it starts the async load of the summary list. The launching Intent must carry an int
     * "car_id" extra.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caredit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.car_edit));
        listView_caredit_summary = (ListView)findViewById(R.id.listView_caredit_summary);
        LayoutInflater li = getLayoutInflater();
        // The form is inflated as the list header so it scrolls with the summary rows; the null
        // adapter leaves the list empty until showClientsExtra runs.
        View header = li.inflate(R.layout.header_caredit, null);
        listView_caredit_summary.addHeaderView(header);
        listView_caredit_summary.setAdapter(null);
        Intent intent = getIntent();
        // Missing preferences fall back to 0 or an empty host, and with an empty host none of the
        // substring checks below match.
        final SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        longitude = ((double)prefs.getFloat("longitude", 0));
        latitude = ((double)prefs.getFloat("latitude", 0));
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        user_stock_id = prefs.getInt("user_stock_id", 0);
        admin = prefs.getInt("ADMIN", 0);
        // Only this check lowercases the host; the later host checks are case-sensitive.
        if (host.toLowerCase().contains("strops")) {
            findViewById(R.id.additional_fields).setVisibility(View.VISIBLE);
        }
        // A car_id of 0 skips the database read and the summary list, leaving the form on its
        // defaults.
        car_id = intent.getExtras().getInt("car_id");
        // For this host marker the serial number title is relabelled.
        if (host.contains("laivucentrs")) {
            TextView serial_title = (TextView)findViewById(R.id.serial_title);
            serial_title.setText(R.string.korpusa_nr);
        }
        // CAR_ID becomes the filter for the local read below.
        map.put("CAR_ID", car_id + "");
        final TextView VERIFICATION_DATE = (TextView)findViewById(R.id.VERIFICATION_DATE);
        final TextView KASKO_DATE = (TextView)findViewById(R.id.KASKO_DATE);
        final TextView OCTA_DATE = (TextView)findViewById(R.id.OCTA_DATE);
        final TextView SURVEY_DATE = (TextView)findViewById(R.id.SURVEY_DATE);
        final TextView RADIO_LIC_DATE = (TextView)findViewById(R.id.RADIO_LIC_DATE);
        final TextView FIRECHECK_DATE = (TextView)findViewById(R.id.FIRECHECK_DATE);
        final TextView PROTEHNIKA_DATE = (TextView)findViewById(R.id.PROTEHNIKA_DATE);
        // Unless the host contains this marker, all seven date fields, their titles and the class
        // selector are hidden; they are still filled and still saved.
        if (!host.contains("laivucentrs")) {
            VERIFICATION_DATE.setVisibility(View.GONE);
            KASKO_DATE.setVisibility(View.GONE);
            OCTA_DATE.setVisibility(View.GONE);
            SURVEY_DATE.setVisibility(View.GONE);
            RADIO_LIC_DATE.setVisibility(View.GONE);
            FIRECHECK_DATE.setVisibility(View.GONE);
            PROTEHNIKA_DATE.setVisibility(View.GONE);
            findViewById(R.id.verification_title).setVisibility(View.GONE);
            findViewById(R.id.kasko_titl).setVisibility(View.GONE);
            findViewById(R.id.octa_titl).setVisibility(View.GONE);
            findViewById(R.id.survey_title).setVisibility(View.GONE);
            findViewById(R.id.radio_title).setVisibility(View.GONE);
            findViewById(R.id.firecheck_title).setVisibility(View.GONE);
            findViewById(R.id.potential_title).setVisibility(View.GONE);
            findViewById(R.id.car_class_title).setVisibility(View.GONE);
            findViewById(R.id.CLASS_ID).setVisibility(View.GONE);
        }
        // A host with this other marker shows the verification date and its title again, undoing
        // that part of the hiding above.
        if (host.contains("profipak")) {
            VERIFICATION_DATE.setVisibility(View.VISIBLE);
            findViewById(R.id.verification_title).setVisibility(View.VISIBLE);
        }

        // Calendar.MONTH is zero-based, hence the 1+; each date field starts as today's date in
        // dd.MM.yyyy, so day 5 of the third month shows as "05.03." followed by the four-digit
        // year.
        final int month = 1+Calendar.getInstance().get(Calendar.MONTH);
        VERIFICATION_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));
        KASKO_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));
        OCTA_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));
        SURVEY_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));
        RADIO_LIC_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));
        FIRECHECK_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));
        PROTEHNIKA_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(month)+"."+Calendar.getInstance().get(Calendar.YEAR));

        // Each of the seven date fields follows this pattern: a click parses the field's current
        // text with dd.MM.yyyy into that field's own year/month/day cache and opens a
        // DatePickerDialog there, and a chosen date is written back in the same format.
        VERIFICATION_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = VERIFICATION_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    // If the text does not parse, the exception is ignored and the picker opens on
                    // whatever the cache last held, which is 0 for each part before any successful
                    // parse.
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_verif = (c.get(Calendar.YEAR));
                    month_verif = (c.get(Calendar.MONTH));
                    day_verif = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker reports a zero-based month, so month 2 is written as "03".
                        VERIFICATION_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_verif, month_verif, day_verif);

                dialog.show();
            }
        });

        // Separate cache fields mean each picker starts from its own field's date, whatever the
        // other pickers last showed.
        KASKO_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = KASKO_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_kasko = (c.get(Calendar.YEAR));
                    month_kasko = (c.get(Calendar.MONTH));
                    day_kasko = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        KASKO_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_kasko, month_kasko, day_kasko);

                dialog.show();
            }
        });

        OCTA_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = OCTA_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_octa = (c.get(Calendar.YEAR));
                    month_octa = (c.get(Calendar.MONTH));
                    day_octa = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        OCTA_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_octa, month_octa, day_octa);

                dialog.show();
            }
        });

        SURVEY_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = SURVEY_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_survey = (c.get(Calendar.YEAR));
                    month_survey = (c.get(Calendar.MONTH));
                    day_survey = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        SURVEY_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_survey, month_survey, day_survey);

                dialog.show();
            }
        });

        RADIO_LIC_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = RADIO_LIC_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_radio = (c.get(Calendar.YEAR));
                    month_radio = (c.get(Calendar.MONTH));
                    day_radio = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        RADIO_LIC_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_radio, month_radio, day_radio);

                dialog.show();
            }
        });

        FIRECHECK_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = FIRECHECK_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_fire = (c.get(Calendar.YEAR));
                    month_fire = (c.get(Calendar.MONTH));
                    day_fire = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        FIRECHECK_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_fire, month_fire, day_fire);

                dialog.show();
            }
        });

        PROTEHNIKA_DATE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String dateAsString = PROTEHNIKA_DATE.getText().toString();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(dateAsString));
                    year_pro = (c.get(Calendar.YEAR));
                    month_pro = (c.get(Calendar.MONTH));
                    day_pro = (c.get(Calendar.DAY_OF_MONTH));
                }
                catch(Exception ex) {
                }

                DatePickerDialog dialog = new DatePickerDialog(caredit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        PROTEHNIKA_DATE.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(month+1)+"."+year);
                    }
                }, year_pro, month_pro, day_pro);

                dialog.show();
            }
        });

        // The read is wrapped in beginTransaction and closeTransaction on this handle, which is
        // closed before the save button is wired; the save handler opens its own handle.
        DBManager dbh = new DBManager(this);
        dbh.open();
        dbh.beginTransaction();
        // Only a car_id above 0 reads a row; otherwise the form keeps empty inputs and today's
        // dates.
        if (car_id > 0) {
            // The LEFT JOIN adds CLIENT_NAME, which is null when no client matches CAR_CLIENT_ID;
            // map is passed along as the CAR_ID filter.
            Cursor row = dbh.fetchRaw("SELECT CARS.*, CLIENTS.CLIENT_NAME FROM CARS LEFT JOIN CLIENTS ON CARS.CAR_CLIENT_ID = CLIENTS.CLIENT_ID", map, "=", "OR");
            dbh.printCursor(row);
            TextView input_car_nr_edit = (TextView) findViewById(R.id.input_car_nr_edit);
            TextView input_car_marka = (TextView) findViewById(R.id.input_car_marka_caredit);
            TextView input_car_modelis = (TextView) findViewById(R.id.input_car_modelis_caredit);
            TextView input_car_client = (TextView) findViewById(R.id.input_car_client_caredit);
            TextView input_car_sasijas_nr = (TextView) findViewById(R.id.car_sasijas_nr_caredit);
            TextView input_car_notes = (TextView) findViewById(R.id.car_notes_caredit);
            TextView input_engine_volume = (TextView) findViewById(R.id.input_engine_volume_caredit);
            TextView input_engine_power = (TextView) findViewById(R.id.input_engine_power_caredit);
            TextView input_car_client_id = (TextView) findViewById(R.id.input_car_client_id_caredit);
            TextView regular_service = (TextView) findViewById(R.id.regular_service);
            TextView type_name = (TextView) findViewById(R.id.type_name);
            TextView physical_location = (TextView) findViewById(R.id.physical_location);
            TextView checklist = (TextView) findViewById(R.id.checklist);
            TextView reg_date = (TextView) findViewById(R.id.reg_date);
            CheckBox is_active = (CheckBox) findViewById(R.id.is_active);
            TextView person = (TextView) findViewById(R.id.person);
            TextView kasko = (TextView) findViewById(R.id.kasko);
            TextView octa = (TextView) findViewById(R.id.octa);
            TextView survey_date = (TextView) findViewById(R.id.survey_date);
            CheckBox change_filters = (CheckBox) findViewById(R.id.change_filters);
            Spinner CLASS_ID = (Spinner) findViewById(R.id.CLASS_ID);
            // The stored class becomes a spinner position through car_classes, so class 0 gives
            // position 0 and class 6 gives position 3.
            int car_class_id = row.getInt(row.getColumnIndex("CLASS_ID"));
            int class_index = car_classes.indexOf(car_class_id);
            CLASS_ID.setSelection(class_index);

            // A blank stored date leaves the field on today's date, so saving such a car writes
            // today's date instead of a blank.
            if (!row.getString(row.getColumnIndex("VERIFICATION_DATE")).trim().isEmpty()) {
                VERIFICATION_DATE.setText(row.getString(row.getColumnIndex("VERIFICATION_DATE")));
            }
            if (!row.getString(row.getColumnIndex("KASKO_DATE")).trim().isEmpty()) {
                KASKO_DATE.setText(row.getString(row.getColumnIndex("KASKO_DATE")));
            }
            if (!row.getString(row.getColumnIndex("OCTA_DATE")).trim().isEmpty()) {
                OCTA_DATE.setText(row.getString(row.getColumnIndex("OCTA_DATE")));
            }
            if (!row.getString(row.getColumnIndex("SURVEY_DATE")).trim().isEmpty()) {
                SURVEY_DATE.setText(row.getString(row.getColumnIndex("SURVEY_DATE")));
            }
            if (!row.getString(row.getColumnIndex("RADIO_LIC_DATE")).trim().isEmpty()) {
                RADIO_LIC_DATE.setText(row.getString(row.getColumnIndex("RADIO_LIC_DATE")));
            }
            if (!row.getString(row.getColumnIndex("FIRECHECK_DATE")).trim().isEmpty()) {
                FIRECHECK_DATE.setText(row.getString(row.getColumnIndex("FIRECHECK_DATE")));
            }
            if (!row.getString(row.getColumnIndex("PROTEHNIKA_DATE")).trim().isEmpty()) {
                PROTEHNIKA_DATE.setText(row.getString(row.getColumnIndex("PROTEHNIKA_DATE")));
            }
            // The plain fields are filled from the row as stored, with no blank check.
            input_car_nr_edit.setText(row.getString(row.getColumnIndex("CAR_NR")));
            input_car_marka.setText(row.getString(row.getColumnIndex("CAR_MARKA")));
            input_car_modelis.setText(row.getString(row.getColumnIndex("CAR_MODELIS")));
            input_car_client.setText(row.getString(row.getColumnIndex("CLIENT_NAME")));
            input_car_sasijas_nr.setText(row.getString(row.getColumnIndex("CAR_SASIJAS_NR")));
            input_car_notes.setText(row.getString(row.getColumnIndex("CAR_NOTES")));
            input_engine_volume.setText(row.getString(row.getColumnIndex("ENGINE_VOLUME")));
            input_engine_power.setText(row.getString(row.getColumnIndex("ENGINE_POWER")));
            // The client id view is what save reads for CAR_CLIENT_ID; the name view above is only
            // shown.
            input_car_client_id.setText(row.getString(row.getColumnIndex("CAR_CLIENT_ID")));
            regular_service.setText(row.getString(row.getColumnIndex("REGULAR_SERVICE")));
            type_name.setText(row.getString(row.getColumnIndex("TYPE_NAME")));
            physical_location.setText(row.getString(row.getColumnIndex("PHYSICAL_LOCATION")));
            checklist.setText(row.getString(row.getColumnIndex("CHECKLIST")));
            reg_date.setText(row.getString(row.getColumnIndex("REG_DATE")));
            person.setText(row.getString(row.getColumnIndex("PERSON")));
            // kasko, octa and survey_date show the same stored columns as the date pickers, but as
            // raw text even when blank.
            kasko.setText(row.getString(row.getColumnIndex("KASKO_DATE")));
            octa.setText(row.getString(row.getColumnIndex("OCTA_DATE")));
            survey_date.setText(row.getString(row.getColumnIndex("SURVEY_DATE")));
            // Non-admin users see an existing car read-only: the main inputs and both spinners are
            // disabled and the save button is removed.
            if (admin == 0) {
                input_car_nr_edit.setEnabled(false);
                input_car_marka.setEnabled(false);
                input_car_modelis.setEnabled(false);
                input_car_client.setEnabled(false);
                input_car_sasijas_nr.setEnabled(false);
                input_car_notes.setEnabled(false);
                input_engine_volume.setEnabled(false);
                input_engine_power.setEnabled(false);
                findViewById(R.id.spinner_car_karba).setEnabled(false);
                findViewById(R.id.spinner_input_car_motors).setEnabled(false);
                findViewById(R.id.save_car).setVisibility(View.GONE);
            }
            // Flags are stored as "T"; any other value leaves the checkbox as the layout set it.
            if (row.getString(row.getColumnIndex("IS_ACTIVE")).equals("T")) {
                is_active.setChecked(true);
            }
            if (row.getString(row.getColumnIndex("CHANGE_FILTERS")).equals("T")) {
                change_filters.setChecked(true);
            }
            // The stored codes are turned into spinner positions through the lists declared above.
            int car_karba_index = car_karbaArr.indexOf(row.getString(row.getColumnIndex("CAR_KARBA")));
            int car_motors_index = car_motorsArr.indexOf(row.getString(row.getColumnIndex("CAR_MOTORS")));
            Spinner spinner_car_karba = (Spinner) findViewById(R.id.spinner_car_karba);
            Spinner spinner_input_car_motors = (Spinner) findViewById(R.id.spinner_input_car_motors);
            spinner_car_karba.setSelection(car_karba_index);
            spinner_input_car_motors.setSelection(car_motors_index);
            // The cursor is closed inside the car_id branch because it is only opened there.
            row.close();
        }
        dbh.closeTransaction();
        dbh.close();
        Button save_button = (Button) findViewById(R.id.save_car);
        // Save collects the form into quoteContent and writes it to the local CARS row for car_id.
        // It then either sends the data to the server or, without a network, just closes the
        // screen.
        save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Map<String, String> quoteContent = new HashMap<String, String>();
                Map<String, String> cond = new HashMap<String, String>();
                String car_karba = "", car_motors = "";
                DBManager dbh = new DBManager(caredit.this);
                dbh.open();
                TextView input_car_nr_edit = (TextView) findViewById(R.id.input_car_nr_edit);
                TextView input_car_marka = (TextView) findViewById(R.id.input_car_marka_caredit);
                TextView input_car_modelis = (TextView) findViewById(R.id.input_car_modelis_caredit);
                TextView input_car_sasijas_nr = (TextView) findViewById(R.id.car_sasijas_nr_caredit);
                TextView input_car_notes = (TextView) findViewById(R.id.car_notes_caredit);
                TextView input_engine_volume = (TextView) findViewById(R.id.input_engine_volume_caredit);
                TextView input_engine_power = (TextView) findViewById(R.id.input_engine_power_caredit);
                TextView input_car_client_id = (TextView) findViewById(R.id.input_car_client_id_caredit);
                Spinner spinner_car_karba = (Spinner) findViewById(R.id.spinner_car_karba);
                Spinner spinner_input_car_motors = (Spinner) findViewById(R.id.spinner_input_car_motors);
                // Text views are saved exactly as they read; the client name view is not read,
                // only the client id.
                quoteContent.put("CAR_ID", car_id + "");
                quoteContent.put("CAR_NR", input_car_nr_edit.getText().toString() + "");
                quoteContent.put("CAR_MARKA", input_car_marka.getText().toString() + "");
                quoteContent.put("CAR_MODELIS", input_car_modelis.getText().toString() + "");
                quoteContent.put("CAR_CLIENT_ID", input_car_client_id.getText().toString() + "");
                quoteContent.put("CAR_SASIJAS_NR", input_car_sasijas_nr.getText().toString() + "");
                quoteContent.put("CAR_NOTES", input_car_notes.getText().toString() + "");
                quoteContent.put("ENGINE_VOLUME", input_engine_volume.getText().toString() + "");
                quoteContent.put("ENGINE_POWER", input_engine_power.getText().toString() + "");
                final TextView VERIFICATION_DATE = (TextView)findViewById(R.id.VERIFICATION_DATE);
                final TextView KASKO_DATE = (TextView)findViewById(R.id.KASKO_DATE);
                final TextView OCTA_DATE = (TextView)findViewById(R.id.OCTA_DATE);
                final TextView SURVEY_DATE = (TextView)findViewById(R.id.SURVEY_DATE);
                final TextView RADIO_LIC_DATE = (TextView)findViewById(R.id.RADIO_LIC_DATE);
                final TextView FIRECHECK_DATE = (TextView)findViewById(R.id.FIRECHECK_DATE);
                final TextView PROTEHNIKA_DATE = (TextView)findViewById(R.id.PROTEHNIKA_DATE);
                quoteContent.put("VERIFICATION_DATE", VERIFICATION_DATE.getText().toString());
                quoteContent.put("KASKO_DATE", KASKO_DATE.getText().toString());
                quoteContent.put("OCTA_DATE", OCTA_DATE.getText().toString());
                quoteContent.put("SURVEY_DATE", SURVEY_DATE.getText().toString());
                quoteContent.put("RADIO_LIC_DATE", RADIO_LIC_DATE.getText().toString());
                quoteContent.put("FIRECHECK_DATE", FIRECHECK_DATE.getText().toString());
                quoteContent.put("PROTEHNIKA_DATE", PROTEHNIKA_DATE.getText().toString());
                // getSelectedItemPosition returns -1 when nothing is selected, and in that case
                // quoteContent gets no entry for that column.
                int qty_pos = spinner_car_karba.getSelectedItemPosition();
                int price_pos = spinner_input_car_motors.getSelectedItemPosition();
                if (qty_pos > -1) {
                    car_karba = car_karbaArr.get(qty_pos);
                    quoteContent.put("CAR_KARBA", car_karba);
                }
                if (price_pos > -1) {
                    car_motors = car_motorsArr.get(price_pos);
                    quoteContent.put("CAR_MOTORS", car_motors);
                }
                Spinner CLASS_ID = (Spinner) findViewById(R.id.CLASS_ID);
                int class_pos = CLASS_ID.getSelectedItemPosition();
                // CLASS_ID is mapped back through car_classes, so position 2 gives "3".
                quoteContent.put("CLASS_ID", car_classes.get(class_pos)+"");
                cond.put("CAR_ID", car_id + "");
                // MODIFIED is "1" when the save happens without a network and "0" when the data is
                // also sent to the server, so the local row records that it was saved offline.
                if (dbh.isNetworkAvailable()) {
                    quoteContent.put("MODIFIED", "0");
                } else {
                    quoteContent.put("MODIFIED", "1");
                }
                // The local write comes before the server call, so offline edits are kept; user_id
                // is added only afterwards, so it is sent to the server but not written to CARS.
                dbh.update("CARS", quoteContent, cond, "=", "or");
                if (dbh.isNetworkAvailable()) {
                    quoteContent.put("user_id", user_id + "");
                    // The reply returns to processFinish as "saveCar", which closes the screen on
                    // success or shows an error and keeps it open.
                    Request asyncTask = new Request("saveCar", quoteContent, caredit.this, true, getString(R.string.saving_car), true);
                    asyncTask.delegate = caredit.this;
                    asyncTask.execute();
                } else {
                    // Offline, the local row marked MODIFIED "1" is the only record of the edit.
                    finish();
                }
                dbh.close();
            }
        });

        // With this host marker both spinners and the engine volume and power inputs are hidden
        // along with their titles.
        if (host.contains("laivucentrs")) {
            findViewById(R.id.car_brand_title).setVisibility(View.GONE);
            findViewById(R.id.spinner_car_karba).setVisibility(View.GONE);
            findViewById(R.id.engine_type_title).setVisibility(View.GONE);
            findViewById(R.id.spinner_input_car_motors).setVisibility(View.GONE);
            findViewById(R.id.engine_volume_title).setVisibility(View.GONE);
            findViewById(R.id.input_engine_volume_caredit).setVisibility(View.GONE);
            findViewById(R.id.car_power_title).setVisibility(View.GONE);
            findViewById(R.id.input_engine_power_caredit).setVisibility(View.GONE);
        }
        AutoCompleteTextView textview = (AutoCompleteTextView)findViewById(R.id.input_car_client_caredit);
        TextView client_id = (TextView)findViewById(R.id.input_car_client_id_caredit);
        // getClients runs before initAutocomplete, which gets the name view and the id view that
        // save reads as CAR_CLIENT_ID.
        Autocomplete autocomplete = new Autocomplete(this);
        autocomplete.getClients();
        autocomplete.initAutocomplete(textview, client_id);
        // Only an existing car gets a summary list; for car_id 0 the list keeps its null adapter
        // and shows only the header.
        if (car_id > 0) {
            Map<String, String> vals = new HashMap<String, String>();
            vals.put("CAR_ID", car_id + "");
            // The "getCarsExtraDB" reply starts the chain in processFinish that ends in
            // showClientsExtra.
            Background asyncTask = new Background("getCarsExtraDB", vals, this, getWindow().getDecorView().getRootView(), getString(R.string.loading_additional_data), true);
            asyncTask.delegate = this;
            asyncTask.execute();
        }
    }

    /**
     * Up navigation closes the editor without saving; returning true marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shows the given rows in the summary list and sets its click handler. The adapter and the
     * handler read the same Clients list, so a row index means the same row to both.
     */
    public void showClientsExtra(final List<HashMap<String,String>> Clients){
        String[] from = {"TITLE"};
        int[] to = {R.id.title};
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListAdapter adapter = new SimpleAdapter(this, Clients, R.layout.clientaddition_list, from, to)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row_view;
                // Rows with IS_TITLE "1" use the heading layout with only the title, and all other
                // rows use the item layout; every row needs IS_TITLE, and item rows need
                // FILE_COUNT as an integer string.
                if(Clients.get(position).get("IS_TITLE").equals("1")){
                    row_view = inflater.inflate(R.layout.stock_title_list, null);
                    TextView edt_item_name = (TextView)row_view.findViewById(R.id.stock_name);
                    edt_item_name.setText(Clients.get(position).get("TITLE"));
                } else {
                    row_view = inflater.inflate(R.layout.clientaddition_list, null);
                    TextView edt_item_name = (TextView) row_view.findViewById(R.id.title);
                    edt_item_name.setText(Clients.get(position).get("TITLE"));
                    TextView img_count = (TextView) row_view.findViewById(R.id.IMAGE_COUNT);
                    ImageView img_image = (ImageView) row_view.findViewById(R.id.IMAGE_COUNT_IMAGE);
                    // The file count and its icon are made visible only for a count above 0.
                    if (Integer.parseInt(Clients.get(position).get("FILE_COUNT")) > 0) {
                        img_count.setText(Clients.get(position).get("FILE_COUNT"));
                        img_count.setVisibility(View.VISIBLE);
                        img_image.setVisibility(View.VISIBLE);
                    }
                }

                return row_view;

            }
        };

        listView_caredit_summary.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list has a header view, so list positions are shifted by one
                position--;
                // A tap on the header gives -1 after the shift and is ignored.
                if (position < 0) {
                    return;
                }
                DBManager dbh = new DBManager(caredit.this);
                // A row with a nonzero NOTE_ID opens notes: the Intent is kept in the field and
                // started by processFinish once the "getNotesFiles" reply is added. Without a
                // network neither branch runs and the tap does nothing.
                if (dbh.isNetworkAvailable() && !Clients.get(position).get("NOTE_ID").equals("0")) {
                    intent = new Intent(caredit.this, notesactivity.class);
                    intent.putExtra("SELL_DOC_ID", 0);
                    intent.putExtra("NOTE_ID", Integer.parseInt(Clients.get(position).get("NOTE_ID")));
                    intent.putExtra("CAR_ID", car_id);
                    intent.putExtra("NOTE", Clients.get(position).get("TITLE"));
                    intent.putExtra("host", host);
                    intent.putExtra("user_id", user_id);
                    // Editing is allowed only for the note's own user: for example, USER_ID "12"
                    // with user_id 12 gives can_edit "1".
                    if (user_id == Integer.parseInt(Clients.get(position).get("USER_ID"))) {
                        intent.putExtra("can_edit", "1");
                    } else {
                        intent.putExtra("can_edit", "0");
                    }
                    Map<String, String> vals = new HashMap<String, String>();
                    vals.put("NOTE_ID", Clients.get(position).get("NOTE_ID"));
                    Request asyncTask = new Request("getNotesFiles", vals, caredit.this, true, getString(R.string.searching_pictures), true);
                    asyncTask.delegate = caredit.this;
                    asyncTask.execute();
                }
                else if (dbh.isNetworkAvailable() && Clients.get(position).get("SELL_DOC_ID") != null && !(Clients.get(position).get("SELL_DOC_ID")).equals("0")) {
                    // Rows with NOTE_ID "0" and a nonzero SELL_DOC_ID, such as maintenance jobs,
                    // open the service document directly; heading rows have both ids "0" and do
                    // nothing.
                    Intent intent = new Intent(caredit.this, serviceedit.class);
                    intent.putExtra("SELL_DOC_ID", Integer.parseInt(Clients.get(position).get("SELL_DOC_ID")));
                    intent.putExtra("SELL_DET_ID", 0);
                    intent.putExtra("TASK_QUEUE_ID", 0);
                    intent.putExtra("isTask", 0);
                    intent.putExtra("host", host);
                    intent.putExtra("offline", "0");
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("user_stock_id", user_stock_id);
                    intent.putExtra("my_latitude", latitude);
                    intent.putExtra("my_longitude", longitude);
                    intent.putExtra("day_started", "1");
                    startActivity(intent);
                }
            }
        });
        // updating listview
        listView_caredit_summary.setAdapter(adapter);
    }
    /**
     * Pads a day or month below 10 with a leading zero for the dd.MM.yyyy text: 7 gives "07" and
     * 12 gives "12".
     */
    public String zeroNumber(int input){
        if(input<10){
            return "0"+input;
        }
        else{
            return input+"";
        }
    }
}
