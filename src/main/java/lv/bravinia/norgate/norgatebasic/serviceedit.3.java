/*
 * Drives the screen for editing one service job: it reads the job identifiers and mode flags from
 * the launching intent and stored settings, shows or hides rows by mode and server host, and wires
 * the add-spare dialog, notes, summary and GPS refresh. Whether new spare lines go to the local
 * database or to the server depends on the offline flag, which onCreate settles before any
 * listener can read it. The goods search fills goods_ids and mixed_names as parallel lists, and
 * the dropdown position indexes goods_ids. loadJob runs once after all wiring, again when a
 * location fix arrives, and after an offline spare save with no network.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements AsyncResponse so that Request objects given this activity as delegate, such as the
 * online spare insert, can hand their results back to it.
 */
public class serviceedit extends AppCompatActivity  implements AsyncResponse {
    LinearLayout myGallery;

    /**
     * Holds "1" when spare lines are written to the local SERVICES_DETS table and synced later,
     * and any other value when they are sent straight to the server. It is passed on to the notes
     * screen.
     */
    private String offline = "0";

    /**
     * Both coordinates start from the floats stored in MyPrefsFile. The location listener writes
     * new values back to those preferences, not to these fields.
     */
    double my_latitude = 0;
    double my_longitude = 0;

    /**
     * Screen diagonal in inches, computed in onCreate. It picks the full or compact list header.
     */
    double diagonalInches = 0;



    /**
     * Read by the summary button: when true, an extra confirmation dialog appears before the
     * summary screen opens. No code here sets it.
     */
    boolean lock_job_buttons = false;

    boolean day_started = false;

    /**
     * Zero for any of these identifiers means that kind of record was not supplied by the
     * launching intent, and the visibility rules below test many combinations of them.
     */
    private int SELL_DOC_ID;
    private int SELL_DET_ID;
    private int TASK_QUEUE_ID;

    private int isTask;

    /**
     * Stock number from settings. The goods search reads it again from preferences on every query,
     * so a changed setting takes effect without reopening the screen.
     */
    private int user_stock_id = 0;

    private String host;

    private int user_id;

    private String IGNORE_GPS = "0";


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

    LocationManager locationManager;
    LocationListener locationListener;


    int startedLunchIsStarted = 0;

    ListView listView_notes;

    ListView listView_maintenance;

    /**
     * Job detail rows read by the summary button, each with at least COMPLETION_STATUS and
     * SELL_DET_ID keys. Nothing in onCreate fills it.
     */
    List<HashMap<String,String>> sellDets;

    BottomNavigationView navigation;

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
        if (SELL_DOC_ID==0 && SELL_DET_ID==0 && TASK_QUEUE_ID==0 && isTask == 0 && "1".equals(texto_offline)) {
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

}
