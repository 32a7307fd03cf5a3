/*
 * Runs a service job screen. Replies from Background tasks arrive in processFinish together with a
 * function name, and each branch does one of three things: fills the form, rebuilds the sellDets
 * rows, or updates one row's start, pause and stop state. A loadJob reply fills every field from
 * JSON. The getTodayServices path fills the fields from a list of maps and then requests
 * getTodayServicesDets, whose branch in turn calls loadNotes. SELL_DOC_ID, TASK_QUEUE_ID, isTask,
 * host and the coordinate fields are read by all branches. Visibility of the three top action
 * images is set first by manipulateJob and then narrowed by the distance, row and day checks, so
 * the later steps win.
 */
package lv.bravinia.norgate.norgatebasic;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that the Background tasks started here, which get this activity as
 * their delegate, deliver their results to processFinish under the function name they were started
 * with.
 */
public class serviceedit extends AppCompatActivity implements AsyncResponse {

    /**
     * Rows of the service list, in this order: an optional service header row, the service rows,
     * an optional products header, then the product rows. The startJobM, pauseJobM and stopJobM
     * branches index it with success minus one.
     */
    List<HashMap<String,String>> sellDets;
    List<HashMap<String,String>> sellDetsProducts;
    /**
     * Server host name. TASKS image URLs are built on it, and substring checks on it switch the
     * odometer field, the header rows and the action images.
     */
    private String host;
    private int user_id;
    /**
     * Zero means there is no sell document. In that case the workers button text is not filled,
     * and the row count does not hide the action images.
     */
    private int SELL_DOC_ID;
    private  int SELL_DET_ID;
    /**
     * Stays zero until the first saveJob reply, whose success value is then stored here as the new
     * queue id. A positive value also lets loadJob fetch task images in task mode.
     */
    private int TASK_QUEUE_ID;
    /**
     * Set to 1 in task mode. The client fields are then filled from the job, task images are
     * loaded, and a successful save starts a full sync instead of closing the screen.
     */
    private  int isTask;
    /**
     * The string "1" makes a successful save run a full BackgroundSync instead of calling finish.
     */
    private String offline="0";
    ListView listView_maintenance;
    Autocomplete newAutocomplete;
    private String task_type;
    /**
     * Parallel to workers_id_arr: entry k tells whether the worker id at index k appears in the
     * job's WORKER_IDS. It must be at least as long as workers_id_arr when a loadJob reply with
     * WORKER_IDS arrives.
     */
    boolean [] checkedItems;
    ArrayList<String> workers_id_arr = new ArrayList<>();
    /**
     * Bitmaps waiting for upload. The saveJob branch sends them only when its reply creates the
     * queue id.
     */
    ArrayList<Bitmap> bmpList = new ArrayList<>();
    LinearLayout myGallery;
    /**
     * Device coordinates, passed to distFrom as floats by the distance checks in the loadJob and
     * getTodayServices branches.
     */
    double my_latitude = 0;
    double my_longitude = 0;
    /**
     * Client coordinates. Unless both are greater than zero, the distance check is skipped
     * entirely.
     */
    double client_latitude = 0;
    double client_longitude = 0;
    /**
     * Distance threshold. When the distFrom result is larger, the action images are hidden and the
     * warning is shown, but only while IGNORE_GPS is "0".
     */
    float meterValid = 500;
    float meters = 0;
    /**
     * Recomputed from the rows' INCOMPLETE flags on every load. It is also set directly by the
     * per-row start, pause and stop replies.
     */
    boolean lock_job_buttons= false;
    /**
     * When false, every load hides the three top action images after all other visibility rules
     * have run.
     */
    boolean day_started = false;
    /**
     * The string "0" enables the distance check; any other value turns it off.
     */
    private String  IGNORE_GPS = "0";
    // spare part change status codes, in the order of R.array.change_status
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
                        if(SELL_DETS.getJSONObject(i).get("WORK_START_DATE").toString().equals(SELL_DETS.getJSONObject(i).get("WORK_END_DATE").toString())){
                            hm.put("DATE", SELL_DETS.getJSONObject(i).get("WORK_START_DATE").toString()+" "+SELL_DETS.getJSONObject(i).get("WORK_START_TIME").toString()+" - "+SELL_DETS.getJSONObject(i).get("WORK_END_TIME").toString());
                        } else {
                            hm.put("DATE", SELL_DETS.getJSONObject(i).get("WORK_START_DATE").toString()+" "+SELL_DETS.getJSONObject(i).get("WORK_START_TIME").toString()+" - "+SELL_DETS.getJSONObject(i).get("WORK_END_DATE").toString()+" "+SELL_DETS.getJSONObject(i).get("WORK_END_TIME").toString());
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
                            if (SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_START_DATE").toString().equals(SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_END_DATE").toString())) {
                                hm.put("DATE", SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_START_DATE").toString() + " " + SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_START_TIME").toString() + " - " + SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_END_TIME").toString());
                            } else {
                                hm.put("DATE", SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_START_DATE").toString() + " " + SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_START_TIME").toString() + " - " + SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_END_DATE").toString() + " " + SELL_DETS_PRODUCTS.getJSONObject(i).get("WORK_END_TIME").toString());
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
                // For a new entry, success carries the new queue id. Each pending bitmap is then
                // uploaded with that id and the TASK_QUEUE_ID_LIST value. Because execute().get()
                // waits for each upload, the uploads run one after another before the screen syncs
                // or closes.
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
                        f1.execute().get();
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
        } else if(function.equals("insertSpareDet")){
            // Both a spare insert and a row delete reload the whole job with the current ids,
            // rather than patching sellDets.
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
}
