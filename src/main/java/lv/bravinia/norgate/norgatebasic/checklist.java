/*
 * Shows the maintenance checklist and spare parts for one service line, identified by SELL_DET_ID.
 * It also lets the user add spares and end the job, either against a server or against the local
 * database. onCreate reads the preferences and intent extras, then calls loadChecklist, which
 * starts a local Background task when offline is "1" or a server Request otherwise. Both kinds of
 * result come back through processFinish, keyed by a modifier string, and end in showChecklist.
 * The end button and the save-spare button each branch on offline: offline work updates local
 * tables and, for spares, runs a BackgroundSync chain when a network is present. The spare dialog,
 * its search lists and the global_amount cap are shared fields read by several listeners.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the AsyncResponse delegate for every Request and Background task it starts, so each
 * result arrives in processFinish with the modifier string that was given when the task was built.
 */
public class checklist extends AppCompatActivity implements AsyncResponse{
    /**
     * Holds the view inflated for the most recent add-spare dialog, and the getSerialNumbers
     * branch looks up its spinner there. A dialog must therefore have been opened before that
     * response is handled.
     */
    View view;
    ListView listView;
    LinearLayout myGallery;
    /**
     * SELL_DET_ID is read once from the intent extras and then used as the key in every query and
     * request for this job.
     */
    private int user_id, SELL_DET_ID;
    private String host;
    /**
     * The user's stock number from the preferences, or 0 when none is stored; the spare search
     * filters STOCK rows by it.
     */
    private int user_stock_id = 0;
    boolean userIsInteracting = false;
    /**
     * Collects SERVICE_CHECKLIST_ID values from each online load, appending on every reload.
     */
    ArrayList<String> SERVICE_CHECKLIST_IDS = new ArrayList<String>() {};
    /**
     * "1" hides the add-spare button and is passed to ChecklistAdapter; the value comes from the
     * IS_SUMMARY intent extra.
     */
    String IS_SUMMARY = "0";

    @Override
    public void processFinish(String output, String modifier, List<HashMap<String, String>> items_m) {
        /*HANDLER FOR ASYNC RESPONSES*/
        try {
            // Dispatches on the modifier. Any exception in a branch, such as a JSON key missing
            // from the response, jumps to the catch below, so the rest of that branch does not run
            // and the screen keeps its previous state.
            if(modifier.equals("loadChecklist")){
                JSONObject arr = new JSONObject(output);
                // The server wraps the rows in a "response" array, and each row becomes one map
                // for the adapter.
                JSONArray array = arr.getJSONArray("response");
                List<HashMap<String, String>> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> item = new HashMap<>();
                    // Rows with IS_SUMMARY "1" get no keys here, but their empty map is still
                    // added to the list at the end of the loop body.
                    if(array.getJSONObject(i).get("IS_SUMMARY").toString().equals("1")){
                        if(array.getJSONObject(i).get("TASK_TYPE").toString().equals("C")){
                        }
                    }else{
                        /* MAINTENANCE CHECKLIST ITEM */
                        if(array.getJSONObject(i).get("SPARE").toString().equals("0")){
                            item.put("SERVICE_CHECKLIST_ID", array.getJSONObject(i).get("SERVICE_CHECKLIST_ID").toString());
                            SERVICE_CHECKLIST_IDS.add(array.getJSONObject(i).get("SERVICE_CHECKLIST_ID").toString());
                            // NUMBER and TITLE are joined after a leading space, and a newline is
                            // inserted after every run of 50 characters. A 120-character title
                            // thus breaks after characters 50 and 100, and because "." does not
                            // match a newline, any newline already in the title restarts the
                            // count.
                            item.put("TITLE", " " + array.getJSONObject(i).get("NUMBER").toString() + " " + array.getJSONObject(i).get("TITLE").toString().replaceAll("(.{50})", "$1\n"));
                            // CHECKED and NOTES keep a leading space, so code reading them sees "
                            // 1" rather than "1" and must allow for that.
                            item.put("CHECKED", " " + array.getJSONObject(i).get("CHECKED").toString());
                            item.put("NOTES", " " + array.getJSONObject(i).get("NOTES").toString());
                            item.put("IS_TITLE", "" + array.getJSONObject(i).get("IS_TITLE").toString());
                            item.put("READ_MEASURE", "" + array.getJSONObject(i).get("READ_MEASURE").toString());
                            item.put("READ_MEASURE_VALUE", "" + array.getJSONObject(i).get("READ_MEASURE_VALUE").toString());
                            item.put("SPARE", "0");
                        }else{
                            /* SPARE ITEM */
                            item.put("SELL_DET_ID", "" + array.getJSONObject(i).get("SELL_DET_ID").toString());
                            // Spare rows carry the part line's own SELL_DET_ID plus display
                            // fields. CHANGE_STATUS, GOOD_ID and AMOUNT are stored without a
                            // prefix.
                            item.put("L1", "" + array.getJSONObject(i).get("L1").toString());
                            item.put("CODE1", "" + array.getJSONObject(i).get("CODE1").toString());
                            item.put("SELL_DET_NOTES", "" + array.getJSONObject(i).get("SELL_DET_NOTES").toString());
                            item.put("SPARE", "1");
                            item.put("CHANGE_STATUS", array.getJSONObject(i).get("CHANGE_STATUS").toString());
                            item.put("GOOD_ID", array.getJSONObject(i).get("GOOD_ID").toString());
                            item.put("AMOUNT", array.getJSONObject(i).get("AMOUNT").toString());
                        }
                    }
                    items.add(item);
                }
                showChecklist(items);
            }else if(modifier.equals("loadChecklistDB")){
                // Offline loads arrive already converted to maps in items_m, and output is not
                // read.
                showChecklist(items_m);
            }else if(modifier.equals("insertSpareDet")){
                // After the server accepts a new spare, the whole checklist is fetched again so
                // the new line shows up.
                loadChecklist();
            }else if(modifier.equals("stopJobM")){
                JSONObject arr = new JSONObject(output);
                JSONObject result = arr.getJSONObject("response");
                // The "success" value must parse as an integer; otherwise the catch swallows the
                // response and no dialog appears.
                Integer job_sell_id = Integer.parseInt(result.getString("success"));
                // A maintenance_errors count above zero keeps the screen open so the user can
                // finish the items. Any other count shows a dialog whose OK closes the activity.
                if(Integer.parseInt(result.getString("maintenance_errors")) > 0){
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.please_end_spares_and_checklist)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).show();
                }else{
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.maintenance_successfully_finished)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            }).show();
                }
            }else if(modifier.equals("getSerialNumbers")){
                // Fresh lists are created for every response, so stale entries from an earlier
                // call cannot remain.
                ser_nr_ids = new ArrayList<String>();
                ser_nrs = new ArrayList<String>();
                stock_ids = new ArrayList<String>();

                // A "-" entry is placed at index 0 of all three lists. Position 0 in the spinner
                // then means no serial number, and every other position lines up across the three
                // lists.
                ser_nr_ids.add("-");
                ser_nrs.add("-");
                stock_ids.add("-");
                JSONObject arr = new JSONObject(output);
                JSONArray array = arr.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    String SER_NR_ID = array.getJSONObject(i).getString("SER_NR_ID");
                    String STOCK_ID = array.getJSONObject(i).getString("STOCK_ID");
                    String SER_NR = array.getJSONObject(i).getString("SER_NR");
                    ser_nr_ids.add(SER_NR_ID);
                    ser_nrs.add(SER_NR);
                    stock_ids.add(STOCK_ID);
                }
                /* SERIAL NUMBERS SPINNER */
                Spinner ser_nr_spinner = ((Spinner)view.findViewById(R.id.spinner_ser_nr));
                // The spinner shows only the serial numbers; the ids and stock ids stay in the
                // parallel lists at the same positions.
                ArrayAdapter<String> ser_nr_adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, ser_nrs.toArray(new String[0]));
                ser_nr_spinner.setAdapter(ser_nr_adapter);
            }
        }catch (Exception e){
            System.out.println(e);
        }
    }

    String offline = "0";

    /**
     * Pads a number to two digits for the END_TIME text: 7 gives "07" and 12 gives "12". Any value
     * below 10 receives the "0" prefix.
     */
    public String zeroNumber(int number){
        String back = "";
        if(number < 10){
            back = "0"+number;
        }else{
            back = ""+number;
        }
        return back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        /* BACK BUTTON  */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.checklist));

        Intent intent = getIntent();
        // host, user_id and user_stock_id come from the same preference file that BackgroundSync
        // reads.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        user_stock_id = prefs.getInt("user_stock_id", 0);

        // getInt returns 0 when the extra is absent. IS_SUMMARY is read as a string and is
        // compared with equals further down.
        SELL_DET_ID = intent.getExtras().getInt("SELL_DET_ID");
        IS_SUMMARY = intent.getExtras().getString("IS_SUMMARY");

        listView = findViewById(R.id.listView_checklists);


        // The offline extra is optional, and offline stays "0" when it is not supplied.
        if(intent.getExtras().get("offline") != null){
            offline = intent.getExtras().getString("offline");
        }

        Log.v("offlineMode", offline);

        /* LOAD MAINTENANCE CHECKLIST */
        loadChecklist();
        /* END CHECKLIST - stop job maintenance */
        View footerView =  getLayoutInflater().inflate(R.layout.footer_checklist, null, false);
        // The end button lives in this footer, so the footer must be attached before findViewById
        // looks it up on the next line.
        listView.addFooterView(footerView);
        ((Button) findViewById(R.id.end_checklist)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int END_M = Calendar.getInstance().get(Calendar.MONTH); /* months run from 0 to 11 */
                END_M = END_M+1;
                Map<String, String> servicestimes = new HashMap<String, String>();
                servicestimes.put("SELL_DET_ID", ""+SELL_DET_ID);

                // In offline mode, ending the job is done entirely in local tables, and the
                // changed rows are flagged MODIFIED "1" so a later sync sends them.
                if(offline.equals("1")){

                    // The database is opened once for the whole branch and closed after both the
                    // error path and the success path.
                    DBManager db = new DBManager(checklist.this);
                    db.open();
                    int SELL_DET_TIME_ID = -1;
                    // Looks for the job's open time record, one whose END_TIME is empty. The loop
                    // keeps the last row returned, and the id stays -1 when no row is found.
                    Cursor cur = db.fetchRaw("SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = '' AND SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    cur.moveToFirst();
                    while(!cur.isAfterLast()){
                        SELL_DET_TIME_ID = cur.getInt(cur.getColumnIndex("SELL_DET_TIME_ID"));
                        cur.moveToNext();
                    }
                    cur.close();
                    servicestimes.put("SELL_DET_TIME_ID", ""+SELL_DET_TIME_ID);
                    servicestimes.put("IS_FINISHED", "T");
                    // END_TIME is written as day.month.year hour:minute:second, with every part
                    // except the year padded by zeroNumber. Calendar's zero-based month index 2,
                    // for example, becomes 3 and then "03".
                    servicestimes.put("END_TIME", zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+zeroNumber(END_M)+"."+Calendar.getInstance().get(Calendar.YEAR)+" "+ zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))+":"+zeroNumber(Calendar.getInstance().get(Calendar.MINUTE))+":"+zeroNumber(Calendar.getInstance().get(Calendar.SECOND)));
                    servicestimes.put("MODIFIED", "1");

                    Map<String, String> conditions = new HashMap<String, String>();
                    conditions.put("SELL_DET_TIME_ID", ""+SELL_DET_TIME_ID);

                    /* CHECK IF ALL CHECKLIST ITEMS HAS BEEN CHECKED */
                    String rawSql = "SELECT SERVICE_CHECKLIST_ID FROM CHECKLISTS WHERE SERVICE_CHECKLIST_ID NOT IN ( SELECT PARENT_ID FROM CHECKLISTS  ) AND " +
                            " CHECKED = '' AND SELL_DET_ID = " + SELL_DET_ID;
                    // Only leaf items count, meaning rows whose id is not the PARENT_ID of any
                    // other row. A heading that has children is never required to be checked
                    // itself.
                    Cursor c = db.fetchRaw(rawSql, new HashMap<String, String>(),"", "");
                    c.moveToFirst();
                    boolean maintenanceErrors = false;
                    if(c.getCount() > 0){
                        maintenanceErrors = true;
                    }
                    /* CHECK IF SPARES */
                    String spareSql = "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE (CHANGE_STATUS = '' OR CHANGE_STATUS = 'M' OR CHANGE_STATUS = 'R' ) AND SERVICE_SELL_DET_ID = " + SELL_DET_ID;
                    // Spare lines with CHANGE_STATUS empty, 'M' or 'R' still need handling; any
                    // such row blocks the end just as an unchecked item does.
                    Cursor spareCursor = db.fetchRaw(spareSql, new HashMap<String, String>(), "", "");
                    spareCursor.moveToFirst();
                    if(spareCursor.getCount() > 0){
                        maintenanceErrors = true;
                    }
                    c.close();
                    spareCursor.close();

                    if(maintenanceErrors){ /*check maintenance errors */
                        new AlertDialog.Builder(checklist.this)
                                .setMessage(R.string.please_end_spares_and_checklist)
                                .setCancelable(false)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).show();
                    }else{
                        /* UPDATE MAINTENANCE SERVICE_TIMES END TIME WHEN record stopped - OFFLINE MODE */
                        db.update("SERVICES_TIMES", servicestimes, conditions, "=", "AND");
                        /* SELECT MAINTENANCE COLOR */
                        String work_type_abbr = "C";
                        String background_colour = "";
                        // The colour of work type 'C' is read, and the last matching row wins if
                        // there are several. The same string is later written into both
                        // SERVICES_DETS and SERVICES.
                        Cursor work_types = db.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = '"+work_type_abbr+"'", new HashMap<String, String>(),"", "");
                        work_types.moveToFirst();
                        while(!work_types.isAfterLast()){
                            background_colour = work_types.getString(work_types.getColumnIndex("COLOR"));
                            work_types.moveToNext();
                        }
                        work_types.close();
                        // Color.parseColor throws on an empty string. That happens if WORK_TYPES
                        // has no 'C' row, and the exception is caught so the handler continues.
                        int checklist_color = 0;
                        try {
                            checklist_color = Color.parseColor(background_colour);
                        } catch (IllegalArgumentException e) {
                            Log.v("checklistColor", e.toString());
                        }

                        // SELL_DOC_ID stays "0" when the service line is not found.
                        Cursor maintenanceCursor = db.fetchRaw("SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                        maintenanceCursor.moveToFirst();
                        String SELL_DOC_ID = "0";
                        while(!maintenanceCursor.isAfterLast()){
                            SELL_DOC_ID = maintenanceCursor.getString(maintenanceCursor.getColumnIndex("SELL_DOC_ID"));
                            maintenanceCursor.moveToNext();
                        }
                        maintenanceCursor.close();
                        Map<String, String> sped_det_values = new HashMap<>();
                        Map<String, String> sped_det_conditions = new HashMap<>();
                        sped_det_values.put("COLOR", background_colour);
                        sped_det_values.put("COMPLETION_STATUS", "C");
                        sped_det_values.put("INCOMPLETE", "0");
                        sped_det_values.put("MODIFIED", "1");

                        sped_det_conditions.put("SELL_DET_ID", SELL_DET_ID+"");
                        // The service line is marked complete with COMPLETION_STATUS "C" and
                        // INCOMPLETE "0", and is flagged for sync.
                        db.update("SERVICES_DETS", sped_det_values, sped_det_conditions,"=", "OR");

                        // This runs after the update above, so the current line no longer counts.
                        // The document is complete only when no other row with PRODUCT = 0 in the
                        // same SELL_DOC_ID is still incomplete.
                        String sql = "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE COMPLETION_STATUS <> 'C' AND  PRODUCT = 0 AND SELL_DOC_ID = "+ SELL_DOC_ID;
                        Log.v("SELL_DOC_SQL", sql);
                        Cursor doc = db.fetchRaw(sql, new HashMap<String, String>(), "", "");
                        doc.moveToFirst();

                        Log.v("SELL_DOC_SQL", doc.getCount()+"");
                        boolean sell_doc_completion = true;
                        if(doc.getCount() > 0){
                            sell_doc_completion = false;
                        }
                        doc.close();
                        // Only when every such line is complete does the SERVICES row of the
                        // document receive task type "C" and the colour.
                        if(sell_doc_completion){
                            Map<String, String> sell_doc_values = new HashMap<>();
                            Map<String, String> sell_doc_conditions = new HashMap<>();
                            sell_doc_values.put("SE_TASK_TYPE", "C");
                            sell_doc_values.put("SF_BACKGROUND", background_colour);
                            sell_doc_values.put("MODIFIED", "1");
                            sell_doc_conditions.put("SF_SELL_DOC_ID", SELL_DOC_ID);
                            db.update("SERVICES", sell_doc_values, sell_doc_conditions, "=", "OR");
                        }

                        new AlertDialog.Builder(checklist.this)
                                .setMessage(R.string.maintenance_successfully_finished)
                                .setCancelable(false)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                }).show();
                    }
                    db.close();
                } else {
                    /* UPDATE MAINTENANCE SERVICE_TIMES END TIME WHEN record stopped - ONLINE MODE */
                    servicestimes.put("user_id", user_id+"");
                    // In online mode the same SELL_DET_ID plus user_id go to the server, whose
                    // stopJobM reply is handled in processFinish.
                    Request request = new Request("stopJobM", servicestimes, checklist.this, true, getString(R.string.ending_maintenance), true);
                    request.delegate = checklist.this;
                    request.execute();
                }

            }
        });

        /* ADD NEW SPARE */
        Button add_new_spare = (Button) findViewById(R.id.add_new_spare);
        // In summary mode the add-spare button is hidden, but its click listener is still attached
        // below.
        if(IS_SUMMARY.equals("1")){
            add_new_spare.setVisibility(View.GONE);
        }

        add_new_spare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder new_spare = new AlertDialog.Builder(checklist.this);
                // The inflated dialog view is stored in the field so that processFinish can later
                // find the serial spinner in it.
                view = getLayoutInflater().inflate(R.layout.new_spare, null);
                new_spare.setView(view).setCancelable(true);
                final AlertDialog alert = new_spare.create();
                alert.show();

                // The view ids are used as they stand; inpug_good_id holds the selected good's id
                // as text.
                AutoCompleteTextView input_good = (AutoCompleteTextView) view.findViewById(R.id.input_good);

                final TextView input_good_id = (TextView) view.findViewById(R.id.inpug_good_id);
                final TextView amount = (TextView) view.findViewById(R.id.amount);

                final TextView spinner_title = ((TextView)view.findViewById(R.id.spinner_title));
                final Spinner ser_nr_spinner = ((Spinner)view.findViewById(R.id.spinner_ser_nr));
                final Button save_spare = ((Button) view.findViewById(R.id.save_spare));
                /* SET SEARCH PARTS  */
                input_good.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

                        Log.v("positionArr", arg2+"");
                        Log.v("goods_idsonClick", goods_ids.toString());
                        // arg2 is used as an index into goods_ids and stock_amounts, which were
                        // filled in the same loop and in the same order as the labels given to the
                        // adapter.
                        input_good_id.setText(goods_ids.get(arg2));
                        amount.setText(stock_amounts.get(arg2));

                        // Remembers the selected good's stock amount; the amount watcher below
                        // caps typed values at it.
                        global_amount = Float.parseFloat(stock_amounts.get(arg2));

                        Log.v("GOOD_ID", goods_ids.get(arg2));

                    }
                });
                /* SPARE PARTS SEARCH */
                input_good.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // A search runs only when the text is longer than two characters and
                        // differs in length from the previous text by exactly one. Typing "abc"
                        // after "ab" searches, while pasting "abcdef" over "abc" changes the
                        // length by 3 and does not.
                        if(s.toString().length() > 2){
                            if(Math.abs(s.toString().length() - tmpString.length()) == 1){
                                DBManager db = new DBManager(checklist.this);
                                db.open();

                                // Each search opens its own connection and transaction around the
                                // read and closes both before the adapter is replaced.
                                db.beginTransaction();
                                /* quotes are doubled so the search text stays inside the SQL literal */
                                String search = s.toString().replace("'", "''");
                                String rawSql = "";
                                // When the stored host contains the given substring, the amount
                                // comes from GOODS.IN_STOCK for all matching goods. Otherwise,
                                // STOCK is joined for the user's stock number and only positive
                                // amounts are kept. Both queries name the column AMOUNT, so the
                                // loop reads either result the same way.
                                if(host.contains("latrapstehnika")) {
                                    rawSql = "SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME, GOODS.IN_STOCK AMOUNT FROM GOODS  WHERE (GOODS.MIXED_NAME LIKE '%" + search + "%' OR GOODS.CODE1 LIKE '%" + search + "%') ";
                                }else{
                                    rawSql = "SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME, STOCK.AMOUNT FROM GOODS JOIN STOCK ON GOODS.GOOD_ID = STOCK.GOOD_ID WHERE STOCK.STOCK_NR = " + user_stock_id + " AND (GOODS.MIXED_NAME LIKE '%" + search + "%' OR GOODS.CODE1 LIKE '%" + search + "%') AND STOCK.AMOUNT > 0";
                                }
                                Log.v("rawSql", rawSql);
                                Cursor c = db.fetchRaw(rawSql, new HashMap<String, String>(),"=", "OR");
                                c.moveToFirst();
                                // The three lists are rebuilt for each search and stay
                                // index-aligned row by row.
                                goods_ids = new ArrayList<String>();
                                mixed_names = new ArrayList<String>();
                                stock_amounts = new ArrayList<String>();
                                while(!c.isAfterLast()){
                                    HashMap<String,String> parts = new HashMap<String,String>();
                                    goods_ids.add(c.getString(c.getColumnIndex("GOOD_ID")));
                                    // Labels read "[CODE1] MIXED_NAME xAMOUNT"; code A1, name
                                    // Filter and amount 3 give "[A1] Filter x3".
                                    mixed_names.add( "["+c.getString(c.getColumnIndex("CODE1")) + "] " + c.getString(c.getColumnIndex("MIXED_NAME")) + " x"+c.getString(c.getColumnIndex("AMOUNT")));
                                    stock_amounts.add( c.getString(c.getColumnIndex("AMOUNT")));
                                    c.moveToNext();
                                }
                                c.close();

                                db.closeTransaction();
                                db.close();

                                // A new adapter replaces the old one after each search, built from
                                // this search's labels.
                                ArrayAdapter<String> parts_adapter = new AutoCompleteAdapter(checklist.this, android.R.layout.simple_dropdown_item_1line, mixed_names.toArray(new String[0]));
                                input_good.setAdapter(parts_adapter);


                            }
                        }
                        // tmpString is updated after every change, including those that do not
                        // search, so the one-character rule always compares against the text just
                        // before this edit.
                        tmpString = s.toString();
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                save_spare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*SAVE NEW SPARE*/
                        if(input_good_id.getText().toString().equals("0") || input_good_id.getText().toString().equals("")){
                            Toast.makeText(checklist.this, getString(R.string.no_goods_selected), Toast.LENGTH_SHORT).show();
                        }else{
                            if(offline.equals("1")){
                                DBManager db = new DBManager(checklist.this);
                                db.open();
                                Map<String, String> servicesdet = new HashMap<String, String>();
                                servicesdet.put("GOOD_ID", input_good_id.getText().toString());
                                // The amount is stored as typed, and the watcher below has already
                                // capped it at the good's stock.
                                servicesdet.put("AMOUNT", amount.getText()+"");
                                servicesdet.put("SERVICE_SELL_DET_ID", SELL_DET_ID+"");
                                servicesdet.put("PRODUCT", "1");
                                servicesdet.put("L1", input_good.getText().toString());
                                /* DETERMINE IF spare */
                                String monitor_calculator = "F";
                                String not_spare = "0";
                                if(input_good_id.getText().toString().trim().length() > 0){
                                    servicesdet.put("GOOD_ID", input_good_id.getText().toString());
                                    Cursor c = db.fetchRaw("SELECT WEIGHT_TYPE_TRUCK, IS_PAKALPOJUMS FROM GOODS WHERE GOOD_ID = "+input_good_id.getText().toString(), new HashMap<String, String>(),"", "");
                                    c.moveToFirst();
                                    while(!c.isAfterLast()){
                                        monitor_calculator = c.getString(c.getColumnIndex("WEIGHT_TYPE_TRUCK"));
                                        String IS_PAKALPOJUMS = c.getString(c.getColumnIndex("IS_PAKALPOJUMS"));
                                        // PRODUCT becomes "1" only when the good's IS_PAKALPOJUMS
                                        // is "F". This value overwrites the "1" put into the map
                                        // earlier.
                                        if(IS_PAKALPOJUMS.equals("F")){
                                            not_spare = "1";
                                        }
                                        c.moveToNext();
                                    }
                                    c.close();
                                }

                                servicesdet.put("PRODUCT", not_spare);
                                servicesdet.put("WEIGHT_TYPE_TRUCK", monitor_calculator);

                                // Locally created lines get negative ids. The new id is one below
                                // the current minimum when that minimum is negative, so -3 gives
                                // -4. When the minimum is not negative, the id is -1.
                                String min_sql = "SELECT MIN(SELL_DET_ID) AS SELL_DET_ID FROM SERVICES_DETS";
                                Cursor c = db.fetchRaw(min_sql, new HashMap<String, String>(),"", "");
                                c.moveToFirst();
                                int SELL_DET_ID_ = -1;
                                while(!c.isAfterLast()){
                                    if(c.getInt(c.getColumnIndex("SELL_DET_ID")) < 0){
                                        SELL_DET_ID_ = c.getInt(c.getColumnIndex("SELL_DET_ID"));
                                        SELL_DET_ID_ = SELL_DET_ID_-1;
                                    }
                                    c.moveToNext();
                                }
                                c.close();
                                servicesdet.put("SELL_DET_ID", SELL_DET_ID_+"");
                                servicesdet.put("MODIFIED", "1");

                                /* SEARCH FOR SERVICE RECORDS SELL_DOC_ID */
                                int SELL_DOC_ID = -1;
                                // The new spare line takes the SELL_DOC_ID of the job's own line,
                                // or -1 when that line is not found.
                                String maintenance_search_sql = "SELECT SELL_DOC_ID  FROM SERVICES_DETS WHERE SELL_DET_ID = " + SELL_DET_ID;
                                Cursor job_cursor = db.fetchRaw(maintenance_search_sql, new HashMap<String, String>(),"", "");
                                job_cursor.moveToFirst();
                                while(!job_cursor.isAfterLast()){
                                    // The SELL_DOC_ID is copied as is, negative or not. The new
                                    // spare row is therefore tied to the job's document.
                                    if(job_cursor.getInt(job_cursor.getColumnIndex("SELL_DOC_ID")) < 0){
                                        SELL_DOC_ID = job_cursor.getInt(job_cursor.getColumnIndex("SELL_DOC_ID"));
                                    }else{
                                        SELL_DOC_ID = job_cursor.getInt(job_cursor.getColumnIndex("SELL_DOC_ID"));
                                    }
                                    job_cursor.moveToNext();
                                }

                                job_cursor.close();
                                servicesdet.put("SELL_DOC_ID", SELL_DOC_ID+"");
                                servicesdet.put("MODIFIED", "1");

                                // The spare is stored with SERVICE_SELL_DET_ID pointing at this
                                // job, which is the key the offline end check uses to find open
                                // spares.
                                db.insert("SERVICES_DETS", servicesdet);
                                db.close();
                                // With a network, the sync first sends the modified rows, and
                                // refreshJob makes it reload the checklist once approveSync
                                // returns. Without a network, the list is reloaded from the local
                                // tables straight away.
                                if(db.isNetworkAvailable()){
                                    BackgroundSync sync = new BackgroundSync(checklist.this, false);
                                    sync.setLoader(true);
                                    sync.refreshJob(true);
                                    sync.executeAllTableSync();
                                }else{
                                    loadChecklist();
                                }
                                // The dialog closes in both modes right after the save has been
                                // started.
                                alert.dismiss();
                            }else{
                                /* ONLINE MODE*/
                                Map<String, String> values = new HashMap<String, String>();
                                values.put("GOOD_ID", input_good_id.getText().toString());
                                values.put("AMOUNT", amount.getText()+"");
                                values.put("SELL_DET_ID", SELL_DET_ID+"");

                                values.put("user_stock_id", user_stock_id+"");
                                values.put("user_id", user_id+"");

                                // The server receives the good id, the amount, this job's
                                // SELL_DET_ID, the user's stock and user_id; its insertSpareDet
                                // reply triggers a reload.
                                if(!input_good_id.getText().toString().equals("0") && !input_good_id.getText().toString().equals("")){
                                    values.put("GOOD_ID", input_good_id.getText().toString());
                                }

                                Request request = new Request("insertSpareDet", values, checklist.this, true, getString(R.string.loading_checklist), true);
                                request.delegate = checklist.this;
                                request.execute();
                                alert.dismiss();
                            }
                        }
                    }
                });

                amount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // No cap applies until a good is selected, because global_amount starts at
                        // 0. With a stock of 4.0, typing 7 resets the field to "4.0". Setting the
                        // text runs this watcher again, but 4.0 is not above 4.0, so the loop
                        // stops.
                        if(global_amount > 0){
                            // The empty check avoids a parse error when the field is cleared.
                            // Other text that is not a number, such as a lone ".", is left as
                            // typed.
                            try {
                                if(!s.toString().equals("") && Float.parseFloat(s.toString()) > global_amount){
                                    amount.setText(global_amount+"");
                                }
                            } catch (NumberFormatException e) {
                                Log.v("amountParse", e.toString());
                            }
                        }
                    }
                });


            }
        });

    }

    /**
     * The source is chosen by offline. Offline, a Background task reads the local tables filtered
     * by SELL_DET_ID and replies with loadChecklistDB. Online, a server request is sent only when
     * a network is available; otherwise nothing is loaded and the list keeps its current adapter.
     */
    public void loadChecklist(){
        if(offline.equals("1")){
        /* LOAD OFFLINE MAINTENANCE CHECKLIST  */
            HashMap<String, String> conditions = new HashMap<>();
            conditions.put("SELL_DET_ID", ""+SELL_DET_ID);
            // The root view is passed so that the task can show its loading text over the whole
            // screen.
            Background request = new Background("loadChecklistDB", conditions, checklist.this, getWindow().getDecorView().getRootView(),getString(R.string.loading_checklist), true);
            request.delegate = checklist.this;
            request.execute(new String[0]);
        }else{
            DBManager db = new DBManager(this);
            if(db.isNetworkAvailable()){
            /* LOAD MAINTENANCE CHECKLIST ONLINE */
                Map<String, String> values = new HashMap<String, String>();
                values.put("user_id", user_id+"");
                values.put("SELL_DET_ID", SELL_DET_ID+"");

                Request request = new Request("loadChecklist", values, checklist.this, true, getString(R.string.loading_checklist), true);
                request.delegate = checklist.this;
                request.execute();
            }
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void showChecklist(List<HashMap<String, String>> items){
        // A new ChecklistAdapter is built for every load, receiving the root view, IS_SUMMARY and
        // offline so that item rows can act in the same mode.
        listView.setAdapter(new ChecklistAdapter(checklist.this, getWindow().getDecorView().getRootView() , items, IS_SUMMARY, offline));
    }

    /**
     * Runs a two-way sync as a chain of requests, each answered in processFinish. Local changes
     * are posted first when there are any, then server changes are pulled, then the pull is
     * approved, and finally the optional finish and reload run. setLoader and refreshJob must be
     * called before executeAllTableSync, because the later steps read those flags.
     */
    public class BackgroundSync implements AsyncResponse{
        private int user_id = 0;
        Context finishContext = null;
        boolean loader = false;
        boolean refreshJob = false;
        private String host;
        private Context context;

        /**
         * The host, user_id and context come from the passed context and its preferences;
         * showProgress is not read.
         */
        public BackgroundSync(Context context, boolean showProgress){
            SharedPreferences prefs = context.getSharedPreferences(
                    "MyPrefsFile", MODE_PRIVATE);
            this.host = prefs.getString("host", "");
            this.user_id = prefs.getInt("user_id", 0);
            this.context = context;
        }

        public void setLoader(boolean loader_){
            loader = loader_;
        }

        @Override
        public void processFinish(String output, String modifier, List<HashMap<String, String>> items) {
            try{
                // If the server asks for a full sync, a RequestSync with getFullSync is started.
                // Otherwise ParseSync is built with the pulled output, and approveSync is sent
                // with this device's id.
                if(modifier.equals("executeAllTableSync")){
                    org.json.JSONObject arr = new org.json.JSONObject(output);
                    JSONArray loop = arr.getJSONArray("response");
                    String fullSync = loop.getJSONObject(0).getString("fullSync");
                    Log.v("fullsynCE", fullSync);
                    if(fullSync.equals("1")){
                        Map<String, String> conditions = new HashMap<>();
                        conditions.put("user_id", user_id+"");
                        RequestSync request = new RequestSync("getFullSync", conditions, context, true, context.getResources().getString(R.string.updating_data), true);
                        // The full-sync response goes to the activity's processFinish rather than
                        // to this object.
                        request.delegate = checklist.this;
                        request.execute();
                    }else{
                        ParseSync parseSync = new ParseSync(context, output);

                        Map<String, String> conditions = new HashMap<>();
                        conditions.put("user_id", user_id+"");

                        Map<String, String> getParams = new HashMap<String, String>();

                        SharedPreferences prefs = context.getSharedPreferences(
                                "MyPrefsFile", MODE_PRIVATE);
                        String device_id = prefs.getString("DEVICE_ID", "");
                        conditions.put("device_id", device_id);

                        Request request = new Request("approveSync", conditions, context, loader, context.getResources().getString(R.string.accept_data), true);
                        request.delegate = this;
                        request.execute();
                    }
                }else if(modifier.equals("postData")){

                    // After a post, approveSended is given the server's reply, and then the pull
                    // step runs as the next request in the chain.
                    ModifiedDataBuilder mdb = new ModifiedDataBuilder(context);
                    mdb.approveSended(output);

                    Map<String, String> conditions = new HashMap<>();
                    conditions.put("user_id", user_id+"");
                    Request request = new Request("executeAllTableSync", conditions, context, loader, context.getResources().getString(R.string.receiving_data), true);
                    request.delegate = this;
                    request.execute();
                }else if(modifier.equals("approveSync")){
                    // After approval, the context set through setFinishContext is finished when
                    // present, and the checklist is reloaded when refreshJob is set.
                    if(finishContext != null){
                        ((Activity) finishContext).finish();
                    }
                    if(refreshJob){
                        loadChecklist();
                    }
                }
            }catch(Exception e){
                System.out.println(e);
            }
        }

        public void setFinishContext(Context finishContext_){
            finishContext = finishContext_;
        }

        public void refreshJob(boolean refreshJob_){
            refreshJob = refreshJob_;
        }

        /**
         * Starts the chain. If buildString returns any modified data, it is posted with the device
         * id and the pull follows in the postData branch; with nothing to send, the pull request
         * is made directly.
         */
        public void executeAllTableSync(){
            ModifiedDataBuilder mdb = new ModifiedDataBuilder(context);
            String postOutput = mdb.buildString();
            Map<String, String> conditions = new HashMap<>();

            SharedPreferences prefs = context.getSharedPreferences(
                    "MyPrefsFile", MODE_PRIVATE);
            String DEVICE_ID = prefs.getString("DEVICE_ID", "");

            conditions.put("user_id", user_id+"");
            conditions.put("device_id", DEVICE_ID);
            if(postOutput.length() > 0){

                RequestPost request = new RequestPost("postData", conditions, postOutput, context, loader, context.getResources().getString(R.string.sending_data));
                request.delegate = this;
                request.execute();
            }else{
                Map<String, String> conditions_request = new HashMap<>();
                conditions_request.put("user_id", user_id+"");
                Request request = new Request("executeAllTableSync", conditions_request, context, loader, context.getResources().getString(R.string.receiving_data), true);
                request.delegate = this;
                request.execute();
            }
        }
    }

    /**
     * The stock amount of the last good picked in a spare dialog, where 0 means no cap; it is not
     * reset when a new dialog opens.
     */
    float global_amount = 0;
    /**
     * The search text as it was before the latest edit, used by the one-character rule in the
     * search watcher.
     */
    String tmpString = "";

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // The flag is set on every key, touch or trackball event the activity receives.
        userIsInteracting = true;
    }

    /**
     * These three lists are filled by the spare search at matching indexes, and the suggestion
     * position chosen by the user indexes them.
     */
    ArrayList<String> goods_ids = new ArrayList<>();
    ArrayList<String> mixed_names = new ArrayList<>();
    ArrayList<String> stock_amounts = new ArrayList<>();
    /**
     * These three lists are filled by the getSerialNumbers response, with "-" at index 0 of each.
     */
    ArrayList<String> ser_nr_ids = new ArrayList<>();
    ArrayList<String> ser_nrs = new ArrayList<>();
    ArrayList<String> stock_ids = new ArrayList<>();
    private Uri imageUri;
}
