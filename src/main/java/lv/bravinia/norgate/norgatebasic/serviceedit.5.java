/*
 * Saves a service job from the edit screen and wires the job status buttons. saveJob registers a
 * click handler on the save button. That handler reads the form fields into one key-value map,
 * picking local-database keys or server keys by the offline flag. It then checks that a new job or
 * task has a client and at least one worker, and either writes SERVICES and SERVICES_DETS rows
 * locally before a background sync or sends the map to the server with this activity as the
 * response delegate. changeStatuses binds the start, stop and pause icons to operateJob. Both
 * methods only attach listeners, so they must run after the layout is set and after the fields
 * they read are filled.
 */
package lv.bravinia.norgate.norgatebasic;

import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements AsyncResponse so the Request and RequestPost objects created in saveJob can hand
 * their results back to this activity through the delegate field.
 */
public class serviceedit extends AppCompatActivity implements AsyncResponse{

    /**
     * Server host string, tested with contains for per-customer behaviour such as the odometer
     * field, document state and the POST path; it must be non-null before saveJob runs, since
     * saveJob calls toLowerCase on it immediately.
     */
    private String host;
    /**
     * String flag compared with "1": when it equals "1" the job goes to the local database with
     * SF_/SE_ prefixed keys, otherwise it is sent to the server.
     */
    private String offline = "0";
    /**
     * Zero marks a job with no document yet; together with SELL_DET_ID and isTask it decides
     * whether a save is a new job.
     */
    private int SELL_DOC_ID;
    private int SELL_DET_ID;
    /**
     * Zero with isTask equal to 1 marks a new task.
     */
    private int TASK_QUEUE_ID;
    /**
     * 1 when the screen edits a task, 0 for a job; compared only against these two values.
     */
    private int isTask;
    /**
     * Indexed by the task type spinner position, so it must hold the entries in the same order as
     * that spinner.
     */
    ArrayList<String> task_type_abbr = new ArrayList<String>();
    /**
     * Parallel to checkedItems: position i holds the worker id for the i-th checkbox.
     */
    ArrayList<String> workers_id_arr = new ArrayList<String>();
    /**
     * doc_state_abbrs, doc_state_names and doc_state_goods are all indexed by the same
     * spinner_doc_state position and must stay the same length and order.
     */
    ArrayList<String> doc_state_abbrs = new ArrayList<String>();
    ArrayList<String> doc_state_names = new ArrayList<String>();
    ArrayList<String> doc_state_goods = new ArrayList<String>();

    /**
     * Supplies the contact person: its spinner index and id or free text are read when the job is
     * saved.
     */
    Autocomplete newAutocomplete;
    private int user_id;
    /**
     * One flag per worker in workers_id_arr; its length drives the worker loop in saveJob, so it
     * must not be longer than that list.
     */
    boolean[] checkedItems;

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
                                            params += "&" + item.getKey() + "=" + paramConcat;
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
}
