/*
 * Edits one sales document on an Android screen: a header form (client, car, dates, type, stock,
 * VAT, payment, work type, workers and, for one host, order status) plus a list of detail lines
 * that each open a separate detail editor. onCreate reads lookup tables from the local database
 * into index-aligned lists and fills the spinners. onResume then either loads the saved document
 * through a Request or asks the server for a fresh document number. Server replies all arrive in
 * processFinish, dispatched by function name, which writes the form and shared fields such as
 * doc_type, stock_nr and pvn_rate before the fill methods reselect spinners by looking those
 * values up.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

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
 * Each Request built in this class gets this activity as its delegate, and processFinish tells the
 * replies apart by the function name string given to the Request ("getSellDoc", "saveSellDoc",
 * "deleteSellDoc", "getDocNr", "getWorkers").
 */
public class sell_docedit extends AppCompatActivity implements AsyncResponse {

    private JSONArray arr;
    private Map<String, String> map = new HashMap<>();
    private Map<String, String> workerMap = new HashMap<>();

    /**
     * Initial year, month and day for the sell-date picker, with month zero-based as in
     * Calendar.MONTH. They are refreshed from the field's text on each click and keep their
     * previous values, 0 at first, when that text does not parse as dd.MM.yyyy.
     */
    private int year;
    private int month;
    private int day;
    /**
     * The WS and WE triples play the same role for the work start date and work end date pickers,
     * each refreshed only from its own field.
     */
    private int yearWS;
    private int monthWS;
    private int dayWS;
    private int yearWE;
    private int monthWE; private int dayWE;
    /**
     * Initial hour (0-23) and minute for the work start and end time pickers, parsed from the
     * fields' "H:mm" text on each click and left unchanged when parsing fails.
     */
    private int hourOfDayWS;
    private int minuteWS;
    private int hourOfDayWE;
    private int minuteWE;
    /**
     * sell_doc_id is 0 while the document has never been saved and positive for a stored one. It
     * comes from the intent and is replaced by the id a first save returns. It decides whether
     * onResume loads or numbers the document, whether lines can be added, and whether the fill
     * methods use loaded values or defaults. task_type holds a work-type ABBR, or "" for none.
     */
    private int sell_doc_id; private String task_type;
    /**
     * initSellDoc reads the header and lines from the local SELL_DOC and SELL_DET tables only when
     * this is 1; with any other value it asks the server. onCreate sets it to 0.
     */
    private int offline;
    private int user_stock_id;
    /**
     * host comes from shared preferences and is compared with one fixed host value to switch on
     * order status handling and the alternative detail-line layout.
     */
    private int user_id; private String host;
    /**
     * doc_type and doc_pay_type hold abbreviations (ABR values), not titles, so the fill methods
     * can find their spinner positions. starting_doc_nr and starting_doc_ser_nr keep the numbers
     * of the loaded document so changeDocumentNumber can put them back when the user returns to
     * the original type.
     */
    private String doc_type; private String starting_doc_nr;
    private String starting_doc_ser_nr;
    private String doc_pay_type;
    /**
     * stock_nr holds a STOCK_NAME_ID value that fillStock looks up in stock_name_id. For a new
     * document fillStock sets it to user_stock_id.
     */
    private int stock_nr;
    /**
     * pvn_rate holds a PVN_ID value, not a percentage. fillVAT selects the spinner position where
     * pvn_id contains it. It is 0 unless a loaded document carries a PVN_ID.
     */
    private int pvn_rate;
    /**
     * Shows the document's detail lines. Its adapter is replaced on every load, so the rows always
     * reflect the latest reply or local query.
     */
    ListView listView;

    ArrayList <String> CLIENT_NAMES =  new ArrayList<String>() { };
    ArrayList <String> CLIENT_IDS =  new ArrayList<String>() { };
    ArrayList <String> CAR_NAMES =  new ArrayList<String>() { };
    ArrayList <String> CAR_IDS =  new ArrayList<String>() { };


    //flag set once the user interacts with the screen
    boolean userIsInteracting = false;

    /**
     * Set only when the intent carries isTask 1. While isTask is true, every save also sends
     * TASK_QUEUE_ID as taskID.
     */
    int TASK_QUEUE_ID = 0;
    boolean isTask = false;
    boolean input_car_interfacting = true;
    boolean input_client_interacting = true;
    boolean ignoreUserInteraction = false;
    /**
     * doc_type_abr and doc_type_names are parallel lists filled once in onCreate: spinner position
     * i shows names[i] and stands for abr[i]. The pay-type pair below follows the same rule, so
     * both lists of a pair must always be added to together.
     */
    List <String> doc_type_abr = new ArrayList<String>();
    List <String> doc_type_names = new ArrayList<String>();
    List <String> doc_pay_type_abr = new ArrayList<String>();
    List <String> doc_pay_type_names = new ArrayList<String>();

    /**
     * pvn_id and pvn_percent are parallel. A PVN_PERCENT of "-1" is stored as the localized
     * "without VAT" label with id -1. On save the header sends pvn_id, while new lines receive the
     * percent text with "%" removed.
     */
    ArrayList <Integer> pvn_id = new ArrayList <Integer>();
    ArrayList <String> pvn_percent = new ArrayList <String>();
    /**
     * stock_name_id and stock_list are parallel, in cursor order from the STOCKS table. Spinner
     * position i maps to stock_name_id[i], which is sent as STOCK_NR and DOC_STOCK_NR.
     */
    ArrayList <Integer> stock_name_id = new ArrayList<Integer>();
    ArrayList <String> stock_list = new ArrayList<String>();

    /**
     * Measures and work types are loaded in onCreate. Measures are only passed on to the detail
     * editor. Work types also fill the task-type spinner, where position 0 is saved as an empty
     * TASK_TYPE.
     */
    ArrayList <Integer> measure_id = new ArrayList<Integer>();
    ArrayList <String> measure_name = new ArrayList<String>();
    ArrayList <String> task_type_abbr = new ArrayList<String>();
    ArrayList <String> task_type_name = new ArrayList<String>();
    /**
     * workers_id_arr, workers_name_arr and checkedItems line up by index. The worker dialog shows
     * names and edits checkedItems, and the save handler turns the checked positions into ids.
     * Order status ids and texts below are likewise parallel and are filled only for the fixed
     * host.
     */
    ArrayList <String> workers_id_arr = new ArrayList<String>();
    ArrayList <String> workers_name_arr = new ArrayList<String>();
    ArrayList <Integer> order_status_ids = new ArrayList<>();
    ArrayList <String> status_texts = new ArrayList<>();
    /**
     * Stays null until a worker list arrives. While it is null, save sends no SELL_DOC_WORKER_ID
     * at all.
     */
    boolean[] checkedItems;

    /**
     * Branches on the function name of the finished Request. Everything runs inside one try, so
     * any parse error, missing key, failed cast or missing view stops the rest of that branch and
     * is only printed. The form then keeps whatever was already written into it.
     */
    @Override
    public void processFinish(String output, String function, List<HashMap<String,String>> list){
        try {
            if (function.equals("getSellDoc")) {
                JSONObject ScalarResult = new JSONObject(output);
                // Only the first element of the response array is read. The header, worker list
                // and SELL_DETS lines of the document all live in that one object.
                JSONArray arr = ScalarResult.getJSONArray("response");
                final TextView WORK_START_DATE; final TextView WORK_START_TIME;
                final TextView WORK_END_DATE; final TextView WORK_END_TIME;
                EditText doc_nr_txt = (EditText) findViewById(R.id.input_doc_nr);
                EditText input_doc_ser_nr = (EditText) findViewById(R.id.input_doc_ser_nr);
                EditText input_client_id = (EditText) findViewById(R.id.input_client_id);
                EditText input_client = (EditText) findViewById(R.id.input_client);
                EditText input_notes = (EditText) findViewById(R.id.input_notes);
                TextView sellDate = (TextView) findViewById(R.id.sellDate);
                AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);
                EditText input_car_client_id = (EditText) findViewById(R.id.input_car_client_id);
                EditText input_client_complaint = (EditText) findViewById(R.id.client_complaint);
                WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
                WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
                WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
                WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);
                Log.v("asdasd","1");
                doc_nr_txt.setText(arr.getJSONObject(0).get("DOC_NR").toString());
                starting_doc_nr = arr.getJSONObject(0).get("DOC_NR").toString();
                starting_doc_ser_nr = arr.getJSONObject(0).get("DOC_SER_NR").toString();
                input_doc_ser_nr.setText(arr.getJSONObject(0).get("DOC_SER_NR").toString());
                input_client_id.setText(arr.getJSONObject(0).get("CLIENT_ID").toString());
                input_client.setText(arr.getJSONObject(0).get("CLIENT_NAME").toString());
                input_notes.setText(arr.getJSONObject(0).get("NOTES").toString());
                sellDate.setText(arr.getJSONObject(0).get("SELL_DATE").toString());
                input_car.setText(arr.getJSONObject(0).get("CAR").toString());
                input_car_client_id.setText(arr.getJSONObject(0).get("CAR_ID").toString());
                input_client_complaint.setText(arr.getJSONObject(0).get("CLIENT_COMPLAINT").toString());
                WORK_START_DATE.setText(arr.getJSONObject(0).get("WORK_START_DATE").toString());
                WORK_END_DATE.setText(arr.getJSONObject(0).get("WORK_END_DATE").toString());
                WORK_START_TIME.setText(arr.getJSONObject(0).get("WORK_START_HOURS").toString());
                WORK_END_TIME.setText(arr.getJSONObject(0).get("WORK_END_HOURS").toString());

                // STOCK_NR stays 0 when the value equals the string "0". Any other value is cast
                // to Integer, so it must arrive as a JSON number; an Integer 0 also passes the
                // check and gives 0.
                stock_nr = 0;

                if(!arr.getJSONObject(0).get("STOCK_NR").equals("0")){
                    stock_nr = (Integer) arr.getJSONObject(0).get("STOCK_NR");
                }

                pvn_rate = 0;

                // A JSON null prints as "null", so that case leaves pvn_rate at 0. Any other
                // PVN_ID must arrive as a JSON number for the Integer cast.
                if(!arr.getJSONObject(0).get("PVN_ID").toString().trim().equals("null")){
                    pvn_rate = (Integer) arr.getJSONObject(0).get("PVN_ID");
                }
                Log.v("asdasd","2");


                Log.v("asdasd","3");
                // doc_type, doc_pay_type and task_type, together with stock_nr and pvn_rate above,
                // must be set before the fill calls below, because each fill method selects its
                // spinner item by looking one of these values up.
                doc_type = arr.getJSONObject(0).get("DOC_TYPE").toString();
                doc_pay_type = arr.getJSONObject(0).get("DOC_PAY_TYPE").toString();

                task_type = arr.getJSONObject(0).get("TASK_TYPE").toString();


                JSONArray WORKER_MAP = arr.getJSONObject(0).getJSONArray("SELL_DOC_WORKERS");


                // The worker lists are cleared and rebuilt here so ids, names and checkedItems
                // keep the same length and order. CHECKED must be an integer, and only 1 marks a
                // worker as assigned.
                checkedItems = new boolean[WORKER_MAP.length()];
                workers_id_arr.clear();
                workers_name_arr.clear();

                for (int i = 0; i < WORKER_MAP.length(); i++) {
                    workers_id_arr.add(WORKER_MAP.getJSONObject(i).get("WORKER_ID").toString());
                    workers_name_arr.add(WORKER_MAP.getJSONObject(i).get("WORKER_NAME").toString());
                    if ((int) WORKER_MAP.getJSONObject(i).get("CHECKED") == 1){
                        checkedItems[i] = true;
                    }else{
                        checkedItems[i] = false;
                    }

                }

                // Binds the workers button after the lists are rebuilt. The dialog reads
                // workers_name_arr and checkedItems when it opens.
                checkServiceWorkers();

                // The fill methods are run again so each spinner shows the loaded value. Because
                // sell_doc_id is positive here, fillDocTypes sends no number request and fillStock
                // keeps the loaded stock_nr. getSellDoc only rebinds the date and time pickers.
                fillDocTypes();
                fillDocPayTypes();
                fillVAT();
                fillStock();
                fillWorkTypes();
                getSellDoc();
                // ORDER_STATUS_ID is read with getInt, so it must be numeric. fillOrderStatus
                // selects it only when it is above 0.
                if (host.equals("shop.vendor.example")) {
                    fillOrderStatus(arr.getJSONObject(0).getInt("ORDER_STATUS_ID"));
                }
                // Clears the list first, so a document without SELL_DETS shows no rows instead of
                // the previous ones.
                listView.setAdapter(null);
                if (arr.getJSONObject(0).has("SELL_DETS")) {

                    JSONArray ScalarResult2 = arr.getJSONObject(0).getJSONArray("SELL_DETS");

                    // listHash is replaced rather than appended to, and is built in the order of
                    // the JSON array. The item click handler reads batch and barcode values from
                    // it by row position, so its order must match the adapter's data.
                    listHash = new ArrayList<>();
                    for (int i = 0; i < ScalarResult2.length(); i++) {
                        HashMap hashmap = new HashMap<>();
                        hashmap.put("SELL_DET_ID", ScalarResult2.getJSONObject(i).get("SELL_DET_ID").toString());
                        hashmap.put("SELL_PRICE_WO_DISCOUNT", ScalarResult2.getJSONObject(i).get("SELL_PRICE_WO_DISCOUNT").toString());
                        hashmap.put("DISCOUNT", ScalarResult2.getJSONObject(i).get("DISCOUNT").toString());
                        hashmap.put("AMOUNT", ScalarResult2.getJSONObject(i).get("AMOUNT").toString());
                        hashmap.put("MEASURE_L1", ScalarResult2.getJSONObject(i).get("MEASURE_L1").toString());
                        hashmap.put("MEASURE_ID", ScalarResult2.getJSONObject(i).get("MEASURE_ID").toString());
                        hashmap.put("STOCK_NR", ScalarResult2.getJSONObject(i).get("STOCK_NR").toString());
                        hashmap.put("STOCK_ID", ScalarResult2.getJSONObject(i).get("STOCK_ID").toString());
                        // CODE is wrapped in brackets for its own view, while LINE1 uses the raw
                        // code.
                        hashmap.put("CODE", "[" + ScalarResult2.getJSONObject(i).get("CODE").toString() + "]");
                        hashmap.put("NAME", ScalarResult2.getJSONObject(i).get("NAME").toString());

                        // LINE1 to LINE4 are display strings built from resource labels. For
                        // example, price 10, discount 5, amount 2 and MEASURE_L1 "kg" give LINE2
                        // "<price>: 10 <discount>: 5% <amount>: 2kg", with the measure appended
                        // with no space.
                        hashmap.put("LINE1", getString(R.string.name) + ": " + ScalarResult2.getJSONObject(i).get("NAME").toString() + " " + getString(R.string.code) + ": " + ScalarResult2.getJSONObject(i).get("CODE").toString());
                        hashmap.put("LINE2", getString(R.string.price) + ": " + ScalarResult2.getJSONObject(i).get("SELL_PRICE_WO_DISCOUNT").toString() + " " + getString(R.string.discount) + ": " + ScalarResult2.getJSONObject(i).get("DISCOUNT").toString() + "% " + getString(R.string.amount) + ": " + ScalarResult2.getJSONObject(i).get("AMOUNT").toString() + ScalarResult2.getJSONObject(i).get("MEASURE_L1").toString());
                        hashmap.put("LINE3", getString(R.string.stock) + ": " + ScalarResult2.getJSONObject(i).get("STOCK_NAME").toString());
                        hashmap.put("LINE4", getString(R.string.total) + ": " + ScalarResult2.getJSONObject(i).get("PRICE").toString());
                        hashmap.put("TOTAL", ScalarResult2.getJSONObject(i).get("PRICE").toString());
                        hashmap.put("GOOD_ID", ScalarResult2.getJSONObject(i).get("GOOD_ID").toString());
                        // The line's VAT rate defaults to "0" and is replaced by the reply's
                        // PVN_RATE text when that value does not equal the string "null".
                        String PVN_RATE = "0";

                        if (!ScalarResult2.getJSONObject(i).get("PVN_RATE").equals("null")) {
                            PVN_RATE = ScalarResult2.getJSONObject(i).get("PVN_RATE").toString();
                        }

                        hashmap.put("PVN_RATE", PVN_RATE);

                        hashmap.put("WORK_START_DATE", ScalarResult2.getJSONObject(i).get("WORK_START_DATE").toString());
                        hashmap.put("WORK_START_TIME", ScalarResult2.getJSONObject(i).get("WORK_START_TIME").toString());
                        hashmap.put("WORK_END_DATE", ScalarResult2.getJSONObject(i).get("WORK_END_DATE").toString());
                        hashmap.put("WORK_END_TIME", ScalarResult2.getJSONObject(i).get("WORK_END_TIME").toString());
                        hashmap.put("SELL_DET_NOTES", ScalarResult2.getJSONObject(i).get("SELL_DET_NOTES").toString());
                        hashmap.put("SELL_DET_CAR_ID", ScalarResult2.getJSONObject(i).get("CAR_ID").toString());
                        hashmap.put("SELL_DET_CAR", ScalarResult2.getJSONObject(i).get("CAR").toString());
                        hashmap.put("SELL_DET_WORKER_LIST", ScalarResult2.getJSONObject(i).get("WORKER_LIST").toString());
                        hashmap.put("COMPLETION_STATUS", ScalarResult2.getJSONObject(i).get("COMPLETION_STATUS").toString());
                        // BATCH_NUMBER, BATCH_NUMBERS and BARCODE are optional in the reply and
                        // default to "". They are passed to the detail editor from listHash, not
                        // from the row views.
                        hashmap.put("BATCH_NUMBER", (ScalarResult2.getJSONObject(i).has("BATCH_NUMBER") ? ScalarResult2.getJSONObject(i).get("BATCH_NUMBER").toString() : ""));
                        hashmap.put("BATCH_NUMBERS", (ScalarResult2.getJSONObject(i).has("BATCH_NUMBERS") ? ScalarResult2.getJSONObject(i).get("BATCH_NUMBERS").toString() : ""));
                        hashmap.put("BARCODE", (ScalarResult2.getJSONObject(i).has("BARCODE") ? ScalarResult2.getJSONObject(i).get("BARCODE").toString() : ""));
                        listHash.add(hashmap);

                    }

                    // The fixed host gets the alternative row layout with fewer bound keys. Other
                    // hosts get the full layout that also carries work dates, notes, car, worker
                    // list and completion status.
                    if (host.equals("shop.vendor.example")) {

                        // Create the Array
                        String[] from = {"CODE", "NAME", "AMOUNT", "BARCODE", "LINE1", "LINE2", "LINE3", "LINE4", "SELL_DET_ID", "SELL_PRICE_WO_DISCOUNT", "DISCOUNT", "AMOUNT", "MEASURE_L1", "MEASURE_ID", "STOCK_NR", "STOCK_ID", "CODE", "NAME", "TOTAL", "GOOD_ID", "PVN_RATE"};
                        // Create the Array
                        int[] to = {R.id.CODE1, R.id.NAME, R.id.AMOUNT, R.id.BARCODE, R.id.SELL_DET_LINE1, R.id.SELL_DET_LINE2, R.id.SELL_DET_LINE3, R.id.SELL_DET_LINE4,

                                R.id.SELL_DET_SELL_DET_ID,
                                R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT,
                                R.id.SELL_DET_DISCOUNT,
                                R.id.SELL_DET_AMOUNT,
                                R.id.SELL_DET_MEASURE_L1,
                                R.id.SELL_DET_MEASURE_ID,
                                R.id.SELL_DET_STOCK_NR,
                                R.id.SELL_DET_STOCK_ID,
                                R.id.SELL_DET_CODE,
                                R.id.SELL_DET_NAME,
                                R.id.SELL_DET_TOTAL,
                                R.id.SELL_DET_GOOD_ID,
                                R.id.SELL_DET_PVN_RATE};


                        // SimpleAdapter pairs from[i] with to[i], so both arrays must stay the
                        // same length and aligned. Repeating a key such as CODE, NAME or AMOUNT
                        // fills two different views from one value.
                        SimpleAdapter adapter = new SimpleAdapter(this, listHash, R.layout.selldet_list_alternative, from, to){
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View row = super.getView(position, convertView, parent);

                                try{
                                    // A row whose STOCK_ID parses to 0 gets a background color
                                    // parsed from a string resource. A missing or non-numeric
                                    // STOCK_ID falls into the empty catch and the row is returned
                                    // as built.
                                    Integer stock_id = Integer.valueOf(Integer.parseInt(listHash.get(position).get("STOCK_ID").toString()));
                                    if(stock_id == 0){
                                        row.setBackgroundColor(Color.parseColor(getString(R.string.not_from_stock)));
                                    }
                                }catch (Exception e) {

                                }

                                return row;
                            }
                        };
                        listView.setAdapter(adapter);

                    }else{

                        String[] from = { "LINE1", "LINE2", "LINE3", "LINE4", "SELL_DET_ID", "SELL_PRICE_WO_DISCOUNT", "DISCOUNT", "AMOUNT", "MEASURE_L1", "MEASURE_ID", "STOCK_NR", "STOCK_ID", "CODE", "NAME", "TOTAL", "GOOD_ID", "PVN_RATE", "WORK_START_DATE", "WORK_START_TIME", "WORK_END_DATE", "WORK_END_TIME", "SELL_DET_NOTES", "SELL_DET_CAR_ID", "SELL_DET_CAR", "SELL_DET_WORKER_LIST", "COMPLETION_STATUS" };
                        // Create the Array
                        int[] to = { R.id.SELL_DET_LINE1,
                                R.id.SELL_DET_LINE2,
                                R.id.SELL_DET_LINE3,
                                R.id.SELL_DET_LINE4,
                                R.id.SELL_DET_SELL_DET_ID,
                                R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT,
                                R.id.SELL_DET_DISCOUNT,
                                R.id.SELL_DET_AMOUNT,
                                R.id.SELL_DET_MEASURE_L1,
                                R.id.SELL_DET_MEASURE_ID,
                                R.id.SELL_DET_STOCK_NR,
                                R.id.SELL_DET_STOCK_ID,
                                R.id.SELL_DET_CODE,
                                R.id.SELL_DET_NAME,
                                R.id.SELL_DET_TOTAL,
                                R.id.SELL_DET_GOOD_ID,
                                R.id.SELL_DET_PVN_RATE,
                                R.id.WORK_START_DATE,
                                R.id.WORK_START_TIME,
                                R.id.WORK_END_DATE,
                                R.id.WORK_END_TIME,
                                R.id.SELL_DET_NOTES,
                                R.id.SELL_DET_CAR_ID,
                                R.id.SELL_DET_CAR,
                                R.id.SELL_DET_WORKER_LIST,
                                R.id.COMPLETION_STATUS};


                        // The hidden views bound here (ids, prices, dates, car, workers and so on)
                        // are what the item click handler later reads back from the tapped row.
                        SimpleAdapter adapter = new SimpleAdapter(this, listHash, R.layout.selldet_list, from, to){
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View row = super.getView(position, convertView, parent);

                                try{
                                    // STOCK_ID is read from the JSON array at the same position.
                                    // That matches listHash because listHash was built in the
                                    // array's order. Rows with 0 get a warning icon in their
                                    // imageView.
                                    Integer stock_id = Integer.valueOf(Integer.parseInt(ScalarResult2.getJSONObject(position).get("STOCK_ID").toString()));
                                    if(stock_id == 0){
                                        ImageView imageView;
                                        imageView = (ImageView) row.findViewById(R.id.imageView);
                                        imageView.setImageResource(R.drawable.msg_type_warning);
                                    }
                                }catch (Exception e) {

                                }

                                return row;
                            }
                        };
                        listView.setAdapter(adapter);
                    }


                }


            } else if (function.equals("saveSellDoc")) {
                // Copies every key of the response object into a string map. success is parsed as
                // an int, so a missing or non-numeric value throws and ends the branch.
                JSONObject ScalarResult = new JSONObject(output);
                JSONObject array = ScalarResult.getJSONObject("response");
                Map<String, String> outputMap = new HashMap<String, String>();
                Iterator<String> keysItr = array.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = array.getString(key);
                    outputMap.put(key, value);
                }
                // A success value of 1 changes nothing here. A value above 1 is taken as the new
                // document id: for example, 57 sets sell_doc_id to 57 and shows the add-line
                // button. Zero or below shows a fixed error dialog.
                int output_int = Integer.parseInt(outputMap.get("success"));
                if (output_int != 1){

                    if (output_int > 1){
                        sell_doc_id = output_int;
                        findViewById(R.id.add_new_detail).setVisibility(TextView.VISIBLE);
                        Log.v("sell_doc_id", sell_doc_id + "");
                    }else {
                        AlertDialog alertDialog = new AlertDialog.Builder(sell_docedit.this).create();
                        alertDialog.setTitle("Kļūda");
                        alertDialog.setMessage("Ievades dati nav pareizi");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            } else if (function.equals("deleteSellDoc")) {
                // The delete reply uses the same key copy. A success value of 1 closes the
                // activity; any other number shows the error dialog built from string resources.
                JSONObject ScalarResult = new JSONObject(output);
                JSONObject array = ScalarResult.getJSONObject("response");
                Map<String, String> outputMap = new HashMap<String, String>();
                Iterator<String> keysItr = array.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = array.getString(key);
                    outputMap.put(key, value);
                }
                int output_int = Integer.parseInt(outputMap.get("success"));
                if (output_int == 1){
                    finish();
                }else {
                    AlertDialog alertDialog = new AlertDialog.Builder(sell_docedit.this).create();
                    alertDialog.setTitle(getString(R.string.error));
                    alertDialog.setMessage(getString(R.string.invalid_input_data));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            } else if (function.equals("getDocNr")) {

                // Each element overwrites both number fields, so with several elements the last
                // one wins, and an empty array leaves the fields as they were. The reply does not
                // update starting_doc_nr.
                JSONObject ScalarResult = new JSONObject(output);
                JSONArray array = ScalarResult.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {

                    EditText doc_nr_txt = (EditText) findViewById(R.id.input_doc_nr);
                    doc_nr_txt.setText(array.getJSONObject(i).get("NUMBER").toString());
                    EditText doc_nr_ser_nr = (EditText) findViewById(R.id.input_doc_ser_nr);
                    doc_nr_ser_nr.setText(array.getJSONObject(i).get("SER_NR").toString());
                }
            } else if (function.equals("getWorkers")) {

                // Requested only for a new document, so the worker lists start empty here. This
                // branch appends to them and sizes checkedItems to the reply, keeping the three
                // aligned.
                JSONObject ScalarResult = new JSONObject(output);
                JSONArray WORKER_MAP = ScalarResult.getJSONArray("response");
                checkedItems = new boolean[WORKER_MAP.length()];
                for (int i = 0; i < WORKER_MAP.length(); i++) {

                    Log.v("WORKER_MAP", WORKER_MAP.getJSONObject(i).toString());
                    workers_id_arr.add(WORKER_MAP.getJSONObject(i).get("WORKER_ID").toString());
                    workers_name_arr.add(WORKER_MAP.getJSONObject(i).get("WORKER_NAME").toString());

                    if ((int) WORKER_MAP.getJSONObject(i).get("CHECKED") == 1){
                        checkedItems[i] = true;
                    }else{
                        checkedItems[i] = false;
                    }
                }
                checkServiceWorkers();

            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }


    /**
     * Holds the lines of the last server load. It is read by position in the item click handler
     * and, for the fixed host, in the row coloring.
     */
    List<HashMap<String, String>> listHash = new ArrayList<>();


    /**
     * Bottom navigation switches between three sections by toggling the visibility of
     * serviceLayout, sellDetLayout and documentLayout. operateDocument is hidden only on the lines
     * tab. Each case scrolls to the top and returns true so the tapped item shows as selected; an
     * unknown id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
            switch (item.getItemId()) {
                case R.id.navigation_sellDet:
                    findViewById(R.id.serviceLayout).setVisibility(View.GONE);
                    findViewById(R.id.sellDetLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.documentLayout).setVisibility(View.GONE);
                    findViewById(R.id.operateDocument).setVisibility(View.GONE);
                    scroll.smoothScrollTo(0, 0);
                    return true;
                case R.id.navigation_sellDoc:
                    findViewById(R.id.serviceLayout).setVisibility(View.GONE);
                    findViewById(R.id.sellDetLayout).setVisibility(View.GONE);
                    findViewById(R.id.documentLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.operateDocument).setVisibility(View.VISIBLE);
                    scroll.smoothScrollTo(0, 0);
                    return true;
                case R.id.navigation_service:
                    findViewById(R.id.serviceLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.sellDetLayout).setVisibility(View.GONE);
                    findViewById(R.id.documentLayout).setVisibility(View.GONE);
                    findViewById(R.id.operateDocument).setVisibility(View.VISIBLE);
                    scroll.smoothScrollTo(0, 0);
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_docedit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.setItemBackgroundResource(R.drawable.white);
        // Adding a line needs a saved document (sell_doc_id above 0); otherwise a snackbar asks to
        // create the document first. The detail editor opens on an empty line: id 0, amount 1,
        // zero prices and ids, and the header's stock and VAT percent.
        ImageView add_new_detail = (ImageView) findViewById(R.id.add_new_detail);
        add_new_detail.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                if (sell_doc_id > 0) {
                    Intent intent = new Intent(sell_docedit.this, sell_detedit.class);
                    intent.putExtra("sell_doc_id", sell_doc_id + "");
                    Spinner doc_types = (Spinner) findViewById(R.id.spinner_doc_type);
                    // Spinner positions are used directly as list indexes, so the document type
                    // and stock spinners must have a selection here.
                    int selected_doc_type = doc_types.getSelectedItemPosition();
                    intent.putExtra("DOC_TYPE", doc_type_abr.get(selected_doc_type));
                    Spinner stock_spinner = (Spinner) findViewById(R.id.spinner_stock);
                    Integer stock_selected = stock_spinner.getSelectedItemPosition();
                    Spinner vat_spinner = (Spinner) findViewById(R.id.vat);
                    String PVN_RATE = "";
                    intent.putExtra("BARCODE", "");
                    intent.putExtra("SELL_DET_STOCK_ID", "0");
                    intent.putExtra("SELL_DET_SELL_DET_ID", "0");
                    intent.putExtra("SELL_DET_AMOUNT", "1");
                    intent.putExtra("SELL_DET_CODE", "");
                    intent.putExtra("SELL_DET_NAME", "");
                    intent.putExtra("SELL_DET_DISCOUNT", "0");
                    intent.putExtra("SELL_DET_SELL_PRICE_WO_DISCOUNT", "0");
                    intent.putExtra("SELL_DET_STOCK_NR", stock_name_id.get(stock_selected).toString());
                    intent.putExtra("SELL_DET_TOTAL", "0");
                    intent.putExtra("SELL_DET_GOOD_ID", "0");
                    intent.putExtra("BATCH_NUMBER", "");
                    intent.putExtra("BATCH_NUMBERS", "");
                    Log.v("getSelectedItemPosition", vat_spinner.getSelectedItemPosition() + "");
                    // Position -1 sends "0". Otherwise the percent text has "%" stripped, so an
                    // entry "21%" would become "21", and the "without VAT" label passes through
                    // unchanged.
                    PVN_RATE = (vat_spinner.getSelectedItemPosition() > -1 ? pvn_percent.get(vat_spinner.getSelectedItemPosition()).toString() : "0");
                    PVN_RATE = PVN_RATE.replace("%", "");
                    Log.v("getSelectedItemPosition", PVN_RATE + "");

                    intent.putExtra("SELL_DET_PVN_RATE", PVN_RATE);
                    intent.putExtra("SELL_DET_MEASURE_ID", "0");
                    intent.putExtra("SELL_DET_MEASURE_L1", "");
                    Spinner DOC_STOCK_NR = (Spinner) findViewById(R.id.spinner_stock);
                    Integer DOC_STOCK_NR_POSITION = DOC_STOCK_NR.getSelectedItemPosition();
                    intent.putExtra("DOC_STOCK_NR", stock_name_id.get(DOC_STOCK_NR_POSITION).toString());
                    // The lookup lists are passed along with the line so the detail editor has the
                    // same VAT, stock, measure, work type and worker choices as this screen.
                    intent.putIntegerArrayListExtra("pvn_id", pvn_id);
                    intent.putStringArrayListExtra("pvn_percent", pvn_percent);
                    intent.putIntegerArrayListExtra("stock_name_id", stock_name_id);
                    intent.putStringArrayListExtra("stock_list", stock_list);
                    intent.putIntegerArrayListExtra("measure_id", measure_id);
                    intent.putStringArrayListExtra("measure_name", measure_name);
                    intent.putStringArrayListExtra("task_type_abbr", task_type_abbr);
                    intent.putStringArrayListExtra("task_type_name", task_type_name);
                    intent.putStringArrayListExtra("workers_id_arr", workers_id_arr);
                    intent.putStringArrayListExtra("workers_name_arr", workers_name_arr);
                    intent.putExtra("TASK_TYPE", task_type);
                    intent.putExtra("SELL_DET_WORKER_LIST", "");
                    startActivity(intent);
                }else {
                    Snackbar.make(v, R.string.first_create_document, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
        // The document section is shown first. The other sections appear only through the bottom
        // navigation.
        findViewById(R.id.documentLayout).setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sell_docedit));
        Intent intent = getIntent();
        // host and the user ids default to "" and 0 when not stored. sell_doc_id comes from the
        // intent extras, which must be present; a missing key reads as 0 and so opens a new
        // document.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        user_stock_id = prefs.getInt("user_stock_id", 0);
        sell_doc_id = intent.getExtras().getInt("sell_doc_id");
        // With offline 0, initSellDoc always goes through the server.
        offline = 0;
        listView = (ListView) findViewById(R.id.listView_sellDet);


        TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
        TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
        TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
        TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);
        TextView txtsellDate = (TextView)findViewById(R.id.sellDate);
        Calendar rightNow = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added. zeroNumber pads day, month, hour and minute
        // to two digits, giving dd.MM.yyyy dates and HH:mm times. These defaults stay only for a
        // new document; a loaded document or task overwrites them.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;



        txtsellDate.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "."+zeroNumber(month)+"."+ Calendar.getInstance().get(Calendar.YEAR));
        WORK_START_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "."+zeroNumber(month)+"."+ Calendar.getInstance().get(Calendar.YEAR));
        WORK_END_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "."+zeroNumber(month)+"."+ Calendar.getInstance().get(Calendar.YEAR));
        WORK_START_TIME.setText(zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":"+zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)));
        WORK_END_TIME.setText(zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":"+zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)));

        // The lookup reads below run between beginTransaction and closeTransaction. The database
        // is closed again once all cursors are read.
        DBManager db = new DBManager(this);
        db.open();
        db.beginTransaction();


        // Rows are added in cursor order to both stock lists, so a spinner position maps to its
        // STOCK_NAME_ID. fillStock runs right away, which for a new document sets stock_nr to
        // user_stock_id before fillDocTypes uses it.
        Cursor c = db.fetch("STOCKS", new String[]{"_id", "STOCK_NAME_ID", "STOCK_NAME"}, new HashMap<String, String>(), "=", "and");

        c.moveToFirst();

        while (!c.isAfterLast()) {
            stock_list.add(c.getString(c.getColumnIndex("STOCK_NAME")));
            stock_name_id.add(c.getInt(c.getColumnIndex("STOCK_NAME_ID")));
            c.moveToNext();
        }
        c.close();

        fillStock();

        // The field map serves as the filter for DOC_TYPES and is cleared before the later queries
        // reuse it.
        map.put("DOCUMENT_TYPE","SELL");


        Cursor c2 = db.fetch("DOC_TYPES", new String[]{"_id", "TITLE", "ABR", "NEW_DEFAULT"}, map, "=", "and");

        c2.moveToFirst();

        while (!c2.isAfterLast()) {
            doc_type_names.add(c2.getString(c2.getColumnIndex("TITLE")));
            doc_type_abr.add(c2.getString(c2.getColumnIndex("ABR")));
            // A row with NEW_DEFAULT "1" sets doc_type only for a new document, and if several
            // rows have it, the last one read wins. A stored document gets doc_type from its
            // loaded data instead.
            if (c2.getString(c2.getColumnIndex("NEW_DEFAULT")).equals("1")) {
                if (sell_doc_id == 0) {
                    doc_type = c2.getString(c2.getColumnIndex("ABR"));
                }
            }
            c2.moveToNext();
        }
        c2.close();

        fillDocTypes();

        map.clear();

        Cursor c3 = db.fetch("DOC_PAY_TYPES", new String[]{"_id", "TITLE", "TITLE_EN", "ABR"}, map, "=", "");

        c3.moveToFirst();

        while (!c3.isAfterLast()) {
           doc_pay_type_abr.add(c3.getString(c3.getColumnIndex("ABR")));
            // The English title is used only when the language code equals "en" and TITLE_EN is not
            // empty; otherwise TITLE is used.
            if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
                if (c3.getString(c3.getColumnIndex("TITLE_EN")).length() > 0){
                    doc_pay_type_names.add(c3.getString(c3.getColumnIndex("TITLE_EN")));
                }else{
                    doc_pay_type_names.add(c3.getString(c3.getColumnIndex("TITLE")));
                }
            }else{
                doc_pay_type_names.add(c3.getString(c3.getColumnIndex("TITLE")));
            }
            c3.moveToNext();
        }
        c3.close();

        fillDocPayTypes();


        Cursor c4 = db.fetch("PVN_VALUE", new String[]{"_id", "PVN_ID", "PVN_PERCENT"}, map, "=", "and");

        c4.moveToFirst();

        while (!c4.isAfterLast()) {

            // PVN_PERCENT "-1" becomes the localized "without VAT" label with id -1, which is what
            // save sends for that choice.
            if(c4.getString(c4.getColumnIndex("PVN_PERCENT")).equals("-1")) {
                pvn_percent.add(getString(R.string.wo_vat));
                pvn_id.add(-1);
            }else{
                pvn_percent.add(c4.getString(c4.getColumnIndex("PVN_PERCENT")));
                pvn_id.add(c4.getInt(c4.getColumnIndex("PVN_ID")));
            }
            c4.moveToNext();
        }
        c4.close();

        fillVAT();


        // Measures are collected only to pass them to the detail editor; no spinner on this screen
        // uses them.
        Cursor c5 = db.fetch("MEASURES", new String[]{"_id", "MEASURE_ID", "DEFAULT_NAME"}, map, "=", "and");
        c5.moveToFirst();


        while (!c5.isAfterLast()) {
            measure_id.add(c5.getInt(c5.getColumnIndex("MEASURE_ID")));
            measure_name.add(c5.getString(c5.getColumnIndex("DEFAULT_NAME")));
            Log.v("measures123", measure_id + "");
            Log.v("measure_names123", measure_name + "");
            c5.moveToNext();
        }
        c5.close();


        // Work type rows feed the task-type spinner. On save, position 0 is sent as an empty
        // TASK_TYPE.
        Cursor c6 = db.fetch("WORK_TYPES", new String[]{"_id", "ABBR", "NAME"}, map, "=", "and");
        c6.moveToFirst();


        while (!c6.isAfterLast()) {
            task_type_abbr.add(c6.getString(c6.getColumnIndex("ABBR")));
            task_type_name.add(c6.getString(c6.getColumnIndex("NAME")));
            c6.moveToNext();
        }
        c6.close();

        fillWorkTypes();
        // Order status views are shown and filled only for the fixed host. A new document calls
        // fillOrderStatus(0), which keeps the adapter's default first item; a loaded one gets its
        // status selected when the reply arrives.
        if(host.equals("shop.vendor.example")) {
            findViewById(R.id.order_status_title).setVisibility(View.VISIBLE);
            findViewById(R.id.order_status).setVisibility(View.VISIBLE);
            Cursor c7 = db.fetch("ORDER_STATUS", new String[]{"_id", "ORDER_STATUS_ID", "STATUS_TEXT"}, map, "=", "and");
            c7.moveToFirst();


            while (!c7.isAfterLast()) {
                order_status_ids.add(c7.getInt(c7.getColumnIndex("ORDER_STATUS_ID")));
                status_texts.add(c7.getString(c7.getColumnIndex("STATUS_TEXT")));
                c7.moveToNext();
            }
            c7.close();
            if (sell_doc_id == 0) {
                fillOrderStatus(0);
            }
        }



        // This local map shadows the field map for the rest of onCreate.
        Map<String, String> map = new HashMap<>();


        if (sell_doc_id > 0){
            map.put("SELL_DOC_ID", sell_doc_id + "");
        }


        // Only a new document asks for the worker list, sending user_id. A stored document gets
        // its workers inside the getSellDoc reply.
        if (sell_doc_id == 0) {
            map.put("user_id", user_id + "");
            Request req2 = new Request("getWorkers", map, this, false, getString(R.string.loading_workers), true);
            req2.delegate = this;
            req2.execute();
        }


        db.closeTransaction();
        db.close();


        Button save_sellDoc = (Button) findViewById(R.id.save_sellDoc);
        // Save checks the client first and the document type second, stopping at the first
        // failure, then sends every header field as a string.
        save_sellDoc.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {

            Map<String, String> map = new HashMap<>();
            TextView et = (TextView) findViewById(R.id.input_client_id);
            Log.v("input_client_id", et.getText().toString());
            Spinner doc_types = (Spinner) findViewById(R.id.spinner_doc_type);
            Integer selected_doc_type = doc_types.getSelectedItemPosition();

            if (selected_doc_type > -1){
                map.put("DOC_TYPE", doc_type_abr.get(selected_doc_type) + "");
            }

            // When the client id is empty, the handler clicks the document tab, focuses the field
            // and shows a snackbar, and nothing is sent.
            if(et.getText().toString().equals("")){

                findViewById(R.id.navigation_sellDoc).performClick();
                et.requestFocus();
                String message = getString(R.string.choose_client);

                Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();

            }else{


                    // A document type is required as well. Its failure path is the same as for the
                    // client.
                    if(selected_doc_type < 0 ){

                        findViewById(R.id.navigation_sellDoc).performClick();
                        et.requestFocus();
                        String message = getString(R.string.choose_document_type);

                        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();

                    }else{

                        // Values are sent as the text shown, so dates go as dd.MM.yyyy and times
                        // as HH:mm, as the pickers write them. The client complaint field is sent
                        // as CAR_NOTES.
                        map.put("CLIENT_ID", et.getText().toString() + "");
                        map.put("SELL_DOC_ID", sell_doc_id + "");
                        TextView et2 = (TextView) findViewById(R.id.input_doc_ser_nr);
                        map.put("DOC_SER_NR", et2.getText().toString() + "");
                        TextView et3 = (TextView) findViewById(R.id.input_doc_nr);
                        map.put("DOC_NR", et3.getText().toString() + "");
                        TextView et4 = (TextView) findViewById(R.id.input_notes);
                        map.put("NOTES", et4.getText().toString() + "");
                        TextView et5 = (TextView) findViewById(R.id.sellDate);
                        map.put("SELL_DATE", et5.getText().toString() + "");
                        TextView et6 = (TextView) findViewById(R.id.WORK_START_DATE);
                        map.put("START_DATE", et6.getText().toString() + "");
                        TextView et7 = (TextView) findViewById(R.id.WORK_END_DATE);
                        map.put("END_DATE", et7.getText().toString() + "");
                        TextView et8 = (TextView) findViewById(R.id.WORK_START_TIME);
                        map.put("START_TIME", et8.getText().toString() + "");
                        TextView et9 = (TextView) findViewById(R.id.WORK_END_TIME);
                        map.put("END_TIME", et9.getText().toString() + "");
                        TextView et10 = (TextView) findViewById(R.id.input_car_client_id);
                        map.put("CAR_ID", et10.getText().toString() + "");
                        TextView et11 = (TextView) findViewById(R.id.client_complaint);
                        map.put("CAR_NOTES", et11.getText().toString() + "");
                        Spinner doc_pay_type = (Spinner) findViewById(R.id.spinner_doc_pay_type);
                        Integer selected_doc_pay_type = doc_pay_type.getSelectedItemPosition();
                        // The pay type and stock positions are used as list indexes, so those
                        // spinners must have a selection.
                        map.put("DOC_PAY_TYPE", doc_pay_type_abr.get(selected_doc_pay_type) + "");


                        Spinner sp = (Spinner) findViewById(R.id.spinner_stock);
                        Integer selected_stock = sp.getSelectedItemPosition();
                        map.put("STOCK_NR", stock_name_id.get(selected_stock) + "");


                        Spinner vat_spinner = (Spinner) findViewById(R.id.vat);
                        Integer selected_vat = vat_spinner.getSelectedItemPosition();
                        // No VAT selection (position -1) is sent as 0. Other positions send the matching
                        // pvn_id, which may be -1 for "without VAT".
                        int pvn_rate = (selected_vat > -1 ? pvn_id.get(selected_vat) : 0);
                        map.put("PVN_RATE", pvn_rate + "");


                        // Position 0 sends "" and a higher position sends its ABBR; for example,
                        // position 2 sends task_type_abbr[2]. The result is also stored in
                        // task_type so new lines get the same work type.
                        Spinner task_type_spinner = (Spinner) findViewById(R.id.spinner_task_type);
                        Integer selected_task_type = task_type_spinner.getSelectedItemPosition();
                        String task_type_str = "";
                        if (selected_task_type > 0) {
                            task_type_str = task_type_abbr.get(selected_task_type);
                        }

                        map.put("TASK_TYPE", task_type_str + "");
                        task_type = task_type_str;


                        // Each checked worker adds "," plus its id. Ids 4, 9, 12 checked as true,
                        // false, true give ",4,12"; with none checked the value is "". The leading
                        // comma is kept.
                        if (checkedItems != null) {
                            String workerIDs = "";
                            for (int i = 0; i < checkedItems.length; i++) {
                                if (checkedItems[i]) {
                                    workerIDs += "," + workers_id_arr.get(i);
                                } else {
                                    Log.v("FALSE", i + "");
                                }
                            }
                            map.put("SELL_DOC_WORKER_ID", workerIDs);
                        }

                        // Only the fixed host sends ORDER_STATUS_ID, taken from order_status_ids
                        // at the spinner's position.
                        if (host.equals("shop.vendor.example")) {

                            Spinner order_status = (Spinner) findViewById(R.id.order_status);
                            Integer selected_order_status = order_status.getSelectedItemPosition();
                            Log.v("position", selected_order_status + "");
                            map.put("ORDER_STATUS_ID", order_status_ids.get(selected_order_status) + "");

                        }

                        map.put("user_id", user_id + "");

                        // A document opened from a task sends the task's queue id as well.
                        if (isTask) {
                            map.put("taskID", TASK_QUEUE_ID + "");
                        }



                        String saving = getString(R.string.saving_sell_doc);
                        // The reply goes to processFinish under "saveSellDoc", which stores a new
                        // id or shows the error dialog.
                        Request req11 = new Request("saveSellDoc", map, sell_docedit.this, true, saving, true);
                        req11.delegate = sell_docedit.this;
                        req11.execute();
                    }


            }
        }
        });





        // The car autocomplete gets both the visible text field and the hidden id field that save
        // reads as CAR_ID.
        AutoCompleteTextView car_autocomplete = (AutoCompleteTextView) findViewById(R.id.input_car);
        final TextView car_id = (TextView) findViewById(R.id.input_car_client_id);

        Autocomplete c_car = new Autocomplete(this);
        c_car.getCars();
        c_car.initAutocomplete(car_autocomplete, car_id);






        // The client autocomplete fills input_client_id, which the save check requires. It is also
        // given the VAT spinner.
        AutoCompleteTextView autocomplete = (AutoCompleteTextView) findViewById(R.id.input_client);
        final TextView client_id = (TextView) findViewById(R.id.input_client_id);

        Autocomplete c_client = new Autocomplete(this);
        c_client.getClients();
        c_client.setVatSpinner((Spinner)findViewById(R.id.vat));
        c_client.initAutocomplete(autocomplete, client_id);



        // A tapped row's values are read back from its hidden TextViews and passed as extras, so
        // the row layout must contain every id read here. Batch numbers and barcode come from
        // listHash at the same position instead. DOC_TYPE uses the loaded doc_type field, not the
        // spinner.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> list, View view,
                                    int position, long id) {

                TextView SELL_DET_MEASURE_ID = (TextView) view.findViewById(R.id.SELL_DET_MEASURE_ID);
                TextView SELL_DET_STOCK_ID = (TextView) view.findViewById(R.id.SELL_DET_STOCK_ID);
                TextView SELL_DET_SELL_DET_ID = (TextView) view.findViewById(R.id.SELL_DET_SELL_DET_ID);
                TextView SELL_DET_AMOUNT = (TextView) view.findViewById(R.id.SELL_DET_AMOUNT);
                TextView SELL_DET_CODE = (TextView) view.findViewById(R.id.SELL_DET_CODE);
                TextView SELL_DET_NAME = (TextView) view.findViewById(R.id.SELL_DET_NAME);
                TextView SELL_DET_DISCOUNT = (TextView) view.findViewById(R.id.SELL_DET_DISCOUNT);
                TextView SELL_DET_SELL_PRICE_WO_DISCOUNT = (TextView) view.findViewById(R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT);
                TextView SELL_DET_STOCK_NR = (TextView) view.findViewById(R.id.SELL_DET_STOCK_NR);
                TextView SELL_DET_TOTAL = (TextView) view.findViewById(R.id.SELL_DET_TOTAL);
                TextView SELL_DET_GOOD_ID = (TextView) view.findViewById(R.id.SELL_DET_GOOD_ID);
                TextView SELL_DET_PVN_RATE = (TextView) view.findViewById(R.id.SELL_DET_PVN_RATE);
                TextView SELL_DET_MEASURE_IDHIDDEN = (TextView) view.findViewById(R.id.SELL_DET_MEASURE_ID);
                TextView SELL_DET_MEASURE_L1 = (TextView) view.findViewById(R.id.SELL_DET_MEASURE_L1);
                TextView WORK_START_DATE = (TextView) view.findViewById(R.id.WORK_START_DATE);
                TextView WORK_START_TIME = (TextView) view.findViewById(R.id.WORK_START_TIME);
                TextView WORK_END_DATE = (TextView) view.findViewById(R.id.WORK_END_DATE);
                TextView WORK_END_TIME = (TextView) view.findViewById(R.id.WORK_END_TIME);
                TextView SELL_DET_NOTES = (TextView) view.findViewById(R.id.SELL_DET_NOTES);
                TextView SELL_DET_CAR_ID = (TextView) view.findViewById(R.id.SELL_DET_CAR_ID);
                TextView SELL_DET_CAR = (TextView) view.findViewById(R.id.SELL_DET_CAR);
                TextView SELL_DET_WORKER_LIST = (TextView) view.findViewById(R.id.SELL_DET_WORKER_LIST);
                TextView SELL_DET_COMPLETION_STATUS_NL1 = (TextView) view.findViewById(R.id.COMPLETION_STATUS);






                Intent intent = new Intent(sell_docedit.this, sell_detedit.class);
                intent.putExtra("sell_doc_id", sell_doc_id + "");
                intent.putExtra("DOC_TYPE", doc_type.toString());
                intent.putExtra("SELL_DET_STOCK_ID",SELL_DET_STOCK_ID.getText().toString());
                intent.putExtra("SELL_DET_SELL_DET_ID",SELL_DET_SELL_DET_ID.getText().toString());
                intent.putExtra("SELL_DET_AMOUNT",SELL_DET_AMOUNT.getText().toString());
                intent.putExtra("SELL_DET_CODE",SELL_DET_CODE.getText().toString());
                intent.putExtra("SELL_DET_NAME",SELL_DET_NAME.getText().toString());
                intent.putExtra("SELL_DET_DISCOUNT",SELL_DET_DISCOUNT.getText().toString());
                intent.putExtra("SELL_DET_SELL_PRICE_WO_DISCOUNT",SELL_DET_SELL_PRICE_WO_DISCOUNT.getText().toString());
                intent.putExtra("SELL_DET_STOCK_NR",SELL_DET_STOCK_NR.getText().toString());
                intent.putExtra("SELL_DET_TOTAL",SELL_DET_TOTAL.getText().toString());
                intent.putExtra("SELL_DET_GOOD_ID",SELL_DET_GOOD_ID.getText().toString());
                intent.putExtra("SELL_DET_PVN_RATE",SELL_DET_PVN_RATE.getText().toString());
                intent.putExtra("SELL_DET_MEASURE_ID",SELL_DET_MEASURE_IDHIDDEN.getText().toString());
                intent.putExtra("SELL_DET_MEASURE_L1",SELL_DET_MEASURE_L1.getText().toString());
                // DOC_STOCK_NR is the header's current stock, which may differ from the line's own
                // SELL_DET_STOCK_NR.
                Spinner stock_spinner = (Spinner) findViewById(R.id.spinner_stock);
                Integer stock_selected = stock_spinner.getSelectedItemPosition();
                intent.putExtra("DOC_STOCK_NR",stock_name_id.get(stock_selected).toString());
                intent.putIntegerArrayListExtra("pvn_id", pvn_id);
                intent.putStringArrayListExtra("pvn_percent", pvn_percent);
                intent.putIntegerArrayListExtra("stock_name_id", stock_name_id);
                intent.putStringArrayListExtra("stock_list", stock_list);
                intent.putIntegerArrayListExtra("measure_id", measure_id);
                intent.putStringArrayListExtra("measure_name", measure_name);
                intent.putStringArrayListExtra("task_type_abbr", task_type_abbr);
                intent.putStringArrayListExtra("task_type_name", task_type_name);
                intent.putStringArrayListExtra("workers_id_arr", workers_id_arr);
                intent.putStringArrayListExtra("workers_name_arr", workers_name_arr);
                intent.putExtra("WORK_START_DATE",WORK_START_DATE.getText().toString());
                intent.putExtra("WORK_START_TIME",WORK_START_TIME.getText().toString());
                intent.putExtra("WORK_END_DATE",WORK_END_DATE.getText().toString());
                intent.putExtra("WORK_END_TIME",WORK_END_TIME.getText().toString());
                intent.putExtra("SELL_DET_NOTES",SELL_DET_NOTES.getText().toString());
                intent.putExtra("SELL_DET_CAR_ID",SELL_DET_CAR_ID.getText().toString());
                intent.putExtra("SELL_DET_CAR",SELL_DET_CAR.getText().toString());
                intent.putExtra("SELL_DET_WORKER_LIST",SELL_DET_WORKER_LIST.getText().toString());
                intent.putExtra("TASK_TYPE",SELL_DET_COMPLETION_STATUS_NL1.getText().toString());
                intent.putExtra("BATCH_NUMBER",listHash.get(position).get("BATCH_NUMBER"));
                intent.putExtra("BATCH_NUMBERS",listHash.get(position).get("BATCH_NUMBERS"));
                intent.putExtra("BARCODE",listHash.get(position).get("BARCODE"));
                startActivity(intent);

            }
        });






        // Delete sends the document id and user id right away. processFinish closes the screen on
        // success.
        Button delete_sellDoc = (Button) findViewById(R.id.delete_sellDoc);
        delete_sellDoc.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {


            final AutoCompleteTextView good = (AutoCompleteTextView) findViewById(R.id.input_good);
            Map<String, String> map = new HashMap<String, String>();
            map.put("SELL_DOC_ID", sell_doc_id +"");
            map.put("user_id", user_id +"");
            String delete_sell_doc = getString(R.string.deletingSellDoc);

            Request req11 = new Request("deleteSellDoc", map, sell_docedit.this, true, delete_sell_doc, true);
            req11.delegate = sell_docedit.this;
            req11.execute();
        }
        });


        // The document number changes only after the user has interacted with the screen. This
        // keeps the setSelection calls made while filling spinners from sending number requests.
        final Spinner doc_type_spinner = (Spinner) findViewById(R.id.spinner_doc_type);
        doc_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (userIsInteracting)
                    changeDocumentNumber();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        // prefill the form from the task passed in the intent
        int OPEN_TASK = intent.getExtras().getInt("isTask");
        // A task passed in the intent prefills client, car, work dates and times. Its NOTES fill
        // both the notes and complaint fields, and TASK_QUEUE_ID is kept for save. A new document
        // is not reloaded in onResume, so these values stay.
        if (OPEN_TASK == 1){

            EditText input_client_id = (EditText) findViewById(R.id.input_client_id);
            EditText input_client = (EditText) findViewById(R.id.input_client);
            EditText input_notes = (EditText) findViewById(R.id.input_notes);
            EditText input_car_client_id = (EditText) findViewById(R.id.input_car_client_id);
            EditText input_client_complaint = (EditText) findViewById(R.id.client_complaint);
            input_client.setText(intent.getExtras().getString("CLIENT_NAME"));
            input_client_id.setText(intent.getExtras().getString("CLIENT_ID"));
            WORK_START_DATE.setText(intent.getExtras().getString("WORK_START_DATE"));
            WORK_END_DATE.setText(intent.getExtras().getString("WORK_END_DATE"));
            WORK_START_TIME.setText(intent.getExtras().getString("WORK_START_TIME"));
            WORK_END_TIME.setText(intent.getExtras().getString("WORK_END_TIME"));
            input_client_complaint.setText(intent.getExtras().getString("NOTES"));
            input_notes.setText(intent.getExtras().getString("NOTES"));
            car_autocomplete.setText(intent.getExtras().getString("CAR"));
            input_car_client_id.setText(intent.getExtras().getString("CAR_ID"));
            TASK_QUEUE_ID = intent.getExtras().getInt("TASK_QUEUE_ID");
            isTask = true;
        }


    }

    /**
     * Either restores the loaded document's own numbers or asks the server for a number that
     * matches the chosen type and stock. For example, if a document loaded as type A is switched
     * to B, a getDocNr request is sent; switching back to A restores starting_doc_ser_nr and
     * starting_doc_nr without a request.
     */
    public void changeDocumentNumber(){

        Map<String, String> map = new HashMap<String, String>();
        Spinner doc_types = (Spinner) findViewById(R.id.spinner_doc_type);
        int selected_doc_type = doc_types.getSelectedItemPosition();
        if (selected_doc_type >= 0){
            map.put("DOC_TYPE", doc_type_abr.get(selected_doc_type) + "");
        }

        Spinner stock_spinner = (Spinner) findViewById(R.id.spinner_stock);
        Integer stock_selected = stock_spinner.getSelectedItemPosition();
        // Restoring needs a stored document (sell_doc_id not 0) whose loaded doc_type equals the
        // selected abbreviation.
        if (selected_doc_type >= 0 && doc_type_abr.get(selected_doc_type).equals(doc_type) && sell_doc_id != 0) {
            if (doc_type_abr.get(selected_doc_type).equals(doc_type)) {
                EditText input_doc_ser_nr = (EditText) findViewById(R.id.input_doc_ser_nr);
                input_doc_ser_nr.setText( starting_doc_ser_nr);

                EditText input_doc_nr = (EditText) findViewById(R.id.input_doc_nr);
                input_doc_nr.setText(starting_doc_nr);
            }
        }else{
            // A request is sent only when both type and stock are selected. The reply fills the
            // number fields in processFinish.
            if (selected_doc_type >= 0) {
                if (stock_selected >= 0) {
                    map.put("STOCK_NR", stock_name_id.get(stock_selected) + "");
                    map.put("user_id", user_id + "");

                    Request req6 = new Request("getDocNr", map, sell_docedit.this, true, getString(R.string.loading_docnr), true);
                    req6.delegate = sell_docedit.this;
                    req6.execute();
                }
            }
        }
    }


    /**
     * Up navigation simply closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * A stored document is reloaded on every resume, so lines added or edited in the detail editor
     * show up on return. A new document gets a number request and its picker bindings instead.
     */
    @Override
    public void onResume() {
    super.onResume();

        if(sell_doc_id > 0) {
            initSellDoc();
        }else{
            changeDocumentNumber();
            getSellDoc();
        }
        final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
        scroll.smoothScrollTo(0, 0);

    }

    /**
     * Rebuilds the stock spinner from stock_list and selects stock_nr. The selection listener is
     * set again on each call, replacing the previous one.
     */
    public void fillStock(){
        String[] stock_list_array =  stock_list.toArray( new String[0] );
        final Spinner sp = (Spinner)findViewById(R.id.spinner_stock);
        ArrayAdapter<String> adp2 = new ArrayAdapter<>(this, R.layout.spinner_row, stock_list_array);
        // A new document always starts on the user's stock. indexOf gives -1 when stock_nr is not
        // in stock_name_id, and that -1 is passed to setSelection as is.
        if(sell_doc_id == 0){stock_nr = user_stock_id;}

        int id2 = stock_name_id.indexOf(stock_nr);

        sp.setAdapter(adp2);
        sp.setSelection(id2);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (userIsInteracting)
                    changeDocumentNumber();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Selects the position of doc_type in doc_type_abr. For a new document it also sends a
     * getDocNr request using the first type in the list and the current stock_nr, so doc_type_abr
     * must not be empty then.
     */
    public void fillDocTypes(){
        String[] doc_types_array =  doc_type_names.toArray( new String[0] );
        final Spinner sp = (Spinner)findViewById(R.id.spinner_doc_type);
        ArrayAdapter<String> adp2 = new ArrayAdapter<>(this, R.layout.spinner_row, doc_types_array);
        int id2 = doc_type_abr.indexOf(doc_type);

        sp.setAdapter(adp2);
        sp.setSelection(id2);
        Log.v("sell_doc_id", id2 + "");

        System.out.println(sell_doc_id == 0);

        if(sell_doc_id == 0) {

            String selected_doc_type = doc_type_abr.get(0);
            String selected_stock_nr = stock_nr + "";

            Map<String, String> map  = new HashMap<String, String>();

            map.put("DOC_TYPE", selected_doc_type + "");
            map.put("STOCK_NR", selected_stock_nr + "");
            map.put("user_id", user_id + "");

            Request req6 = new Request("getDocNr", map, sell_docedit.this, false, getString(R.string.loading_docnr), true);
            req6.delegate = sell_docedit.this;
            req6.execute();
        }

    }

    /**
     * Selects the position of doc_pay_type in doc_pay_type_abr, or -1 when it is absent or not yet
     * loaded.
     */
    public void fillDocPayTypes(){
        String[] doc_pay_types_array =  doc_pay_type_names.toArray( new String[0] );
        final Spinner sp = (Spinner)findViewById(R.id.spinner_doc_pay_type);
        ArrayAdapter<String> adp2 = new ArrayAdapter<>(this, R.layout.spinner_row, doc_pay_types_array);
        int id2 = doc_pay_type_abr.indexOf(doc_pay_type);

        sp.setAdapter(adp2);
        sp.setSelection(id2);

    }





    /**
     * pvn_rate is boxed to an Integer for indexOf, so the match is by value. A new document
     * searches for 0.
     */
    public void fillVAT(){
        String[] vat =  pvn_percent.toArray( new String[0] );
        final Spinner sp = (Spinner)findViewById(R.id.vat);
        ArrayAdapter<String> adp2 = new ArrayAdapter<>(this, R.layout.spinner_row, vat);
        int id2 = pvn_id.indexOf(pvn_rate);
        sp.setAdapter(adp2);
        sp.setSelection(id2);

    }

    /**
     * Selects the position of task_type in task_type_abbr. Before a load, task_type is null and
     * nothing matches.
     */
    public void fillWorkTypes(){
        String[] vat =  task_type_name.toArray( new String[0] );
        final Spinner sp = (Spinner)findViewById(R.id.spinner_task_type);
        ArrayAdapter<String> adp2 = new ArrayAdapter<>(this, R.layout.spinner_row, vat);
        int id2 = task_type_abbr.indexOf(task_type);

        sp.setAdapter(adp2);
        sp.setSelection(id2);

    }

    /**
     * Selects a status only for an id above 0. Otherwise the adapter's first status stays
     * selected, and that one is sent on save.
     */
    public void fillOrderStatus(int SELECTED_ORDER_STATUS_ID){
        String[] vat =  status_texts.toArray( new String[0] );
        final Spinner sp = (Spinner)findViewById(R.id.order_status);
        ArrayAdapter<String> adp2 = new ArrayAdapter<>(this, R.layout.spinner_row, vat);
        sp.setAdapter(adp2);
        if (SELECTED_ORDER_STATUS_ID > 0) {
            int id2 = order_status_ids.indexOf(SELECTED_ORDER_STATUS_ID);
            sp.setSelection(id2);
        }

    }

    /**
     * Binds the workers button to a multi-choice dialog built from workers_name_arr and the shared
     * checkedItems array. Its own item and Done listeners do nothing; the save handler reads
     * checkedItems directly.
     */
    public void checkServiceWorkers() {
        Button service_workers = (Button) findViewById(R.id.service_workers);
        service_workers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(sell_docedit.this);
                builder.setTitle(R.string.workers);
                // The names array is built when the button is clicked, so the dialog shows the
                // latest list. checkedItems must match its length, which the processFinish
                // branches keep by sizing it from the same reply.
                builder.setMultiChoiceItems(workers_name_arr.toArray(new String[0]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position, boolean isChecked) {
                    }
                });
                // Specify the dialog is not cancelable
                builder.setCancelable(false);

                // Set the positive/yes button click listener
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismiss the dialog
                        dialog.dismiss();
                    }
                });

                // Finally, make the alert dialog using builder
                AlertDialog dialog = builder.create();

                // Display the alert dialog on app interface
                dialog.show();
            }
        });

    }





    /**
     * Binds click listeners that open date and time pickers on the five header fields; it loads
     * nothing. Calling it again only replaces those listeners.
     */
    public void getSellDoc(){
        final TextView txtsellDate =(TextView)findViewById(R.id.sellDate);
        final TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
        final TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
        final TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
        final TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);

        txtsellDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The current text seeds the picker. When it does not parse, the fields keep their
                // earlier values.
                String txtsellDate_text = txtsellDate.getText().toString();
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(txtsellDate_text));
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }
                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(sell_docedit.this,
                        new DatePickerDialog.OnDateSetListener() {

                            // The picker reports monthOfYear zero-based, so 1 is added. For
                            // example, day 7 and monthOfYear 0 give "07.01." followed by the year.
                            @Override
                            public void onDateSet(DatePicker view, int year_received,
                                                  int monthOfYear, int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                txtsellDate.setText(
                                        zeroNumber(dayOfMonth) + "."
                                                + zeroNumber(monthOfYear + 1) + "."
                                                + year_received);

                                Log.v("zeroNumber", zeroNumber(dayOfMonth) + "."
                                        + zeroNumber(monthOfYear + 1) + "."
                                        + year_received);


                            }
                        }, year, month, day);
                datePickerDialog.show();
            }
        });


        // The work start date picker follows the sell-date pattern, using its own yearWS, monthWS
        // and dayWS fields.
        WORK_START_DATE.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String WORK_START_DATE_txt = WORK_START_DATE.getText().toString();

                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(WORK_START_DATE_txt));
                    yearWS = calendar.get(Calendar.YEAR);
                    monthWS = calendar.get(Calendar.MONTH);
                    dayWS = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }
                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(sell_docedit.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year_received,
                                                  int monthOfYear, int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                WORK_START_DATE.setText(
                                        zeroNumber(dayOfMonth) + "."
                                                + zeroNumber(monthOfYear + 1) + "."
                                                + year_received);

                            }
                        }, yearWS, monthWS, dayWS);
                datePickerDialog.show();
            }
        });

        // The work end date picker does the same with yearWE, monthWE and dayWE.
        WORK_END_DATE.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String WORK_END_DATE_txt = WORK_END_DATE.getText().toString();
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(WORK_END_DATE_txt));
                    yearWE = calendar.get(Calendar.YEAR);
                    monthWE = calendar.get(Calendar.MONTH);
                    dayWE = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }
                // date picker dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(sell_docedit.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year_received,
                                                  int monthOfYear, int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                WORK_END_DATE.setText(
                                        zeroNumber(dayOfMonth) + "."
                                                + zeroNumber(monthOfYear + 1) + "."
                                                + year_received);

                            }
                        }, yearWE, monthWE, dayWE);
                datePickerDialog.show();
            }
        });


        WORK_START_TIME.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Process to get Current Time
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);


                String mytext = WORK_START_TIME.getText().toString();
                Calendar calendar = Calendar.getInstance();


                try {
                    // Parsing uses "H:mm", matching the 24-hour "HH:mm" text onTimeSet writes. After
                    // parsing, HOUR_OF_DAY supplies the picker's initial hour.
                    calendar.setTime(new SimpleDateFormat("H:mm",Locale.ENGLISH).parse(mytext));
                    hourOfDayWS = calendar.get(Calendar.HOUR_OF_DAY);
                    minuteWS = calendar.get(Calendar.MINUTE);
                } catch (Exception e) {
                }


                // The picker runs in 24-hour mode and writes zero-padded text. For example, 9 and
                // 5 become "09:05", which "H:mm" parses back on the next click.
                TimePickerDialog timePickerDialog = new TimePickerDialog(sell_docedit.this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hrs,
                                                  int min) {
                                WORK_START_TIME.setText(zeroNumber(hrs) + ":" + zeroNumber(min));
                            }
                        }, hourOfDayWS, minuteWS, true);
                timePickerDialog.setTitle(getString(R.string.select_time));
                timePickerDialog.show();

            }
        });

        // The end time follows the start time pattern, with hourOfDayWE and minuteWE.
        WORK_END_TIME.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Process to get Current Time
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);


                String mytext = WORK_END_TIME.getText().toString();
                Calendar calendar = Calendar.getInstance();


                try {
                    calendar.setTime(new SimpleDateFormat("H:mm",Locale.ENGLISH).parse(mytext));
                    hourOfDayWE = calendar.get(Calendar.HOUR_OF_DAY);
                    minuteWE = calendar.get(Calendar.MINUTE);
                } catch (Exception e) {
                }


                TimePickerDialog timePickerDialog = new TimePickerDialog(sell_docedit.this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hrs,
                                                  int min) {
                                WORK_END_TIME.setText(zeroNumber(hrs) + ":" + zeroNumber(min));
                            }
                        }, hourOfDayWE, minuteWE, true);
                timePickerDialog.setTitle(getString(R.string.select_time));
                timePickerDialog.show();

            }
        });


    }



    /**
     * Pads any number below 10 with one leading "0": 7 gives "07", while 12 stays "12". Negative
     * input also gets the prefix, so -3 gives "0-3".
     */
    public String zeroNumber(int number){
        String output;
        if(number < 10){
            output = "0" + number;
        }else{
            output = number + "";
        }
        return output;
    }

    /**
     * Shows the add-line button, then fills the form and lines either from the local tables
     * (offline 1) or through a getSellDoc request, whose reply does the filling in processFinish.
     */
    public void initSellDoc() {

        findViewById(R.id.add_new_detail).setVisibility(TextView.VISIBLE);

        if (offline == 1) {

            final DBManager db = new DBManager(this);
            db.open();


            // LEFT JOINs keep the document row even without a matching client or car. CAR is the
            // three car columns joined with single spaces.
            String RawSQL = "SELECT SELL_DOC.*, CLIENTS.CLIENT_NAME, CARS.CAR_MARKA || ' ' || CARS.CAR_MODELIS || ' ' || CARS.CAR_NR CAR FROM SELL_DOC LEFT JOIN CLIENTS ON CLIENTS.CLIENT_ID = SELL_DOC.CLIENT_ID LEFT JOIN CARS ON CARS.CAR_ID = SELL_DOC.CAR_ID WHERE SELL_DOC.SELL_DOC_ID = " + sell_doc_id;
            HashMap<String, String> map = new HashMap<>();
            Log.v("rawSql",RawSQL);
            Cursor c = db.fetchRaw(RawSQL, map, "", "OR");

            c.moveToFirst();

            EditText doc_nr_txt = (EditText) findViewById(R.id.input_doc_nr);
            EditText input_doc_ser_nr = (EditText) findViewById(R.id.input_doc_ser_nr);
            EditText input_client_id = (EditText) findViewById(R.id.input_client_id);
            EditText input_client = (EditText) findViewById(R.id.input_client);
            EditText input_notes = (EditText) findViewById(R.id.input_notes);
            TextView sellDate = (TextView) findViewById(R.id.sellDate);
            AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);
            EditText input_car_client_id = (EditText) findViewById(R.id.input_car_client_id);
            EditText input_client_complaint = (EditText) findViewById(R.id.client_complaint);
            TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
            TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
            TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
            TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);



            // Each row overwrites the form fields, so if the query returned several rows the last
            // one would win.
            while (!c.isAfterLast()) {


                doc_nr_txt.setText(c.getString(c.getColumnIndex("DOC_NR")));
                input_doc_ser_nr.setText(c.getString(c.getColumnIndex("DOC_SER_NR")));
                input_client_id.setText(c.getString(c.getColumnIndex("CLIENT_ID")));
                input_client.setText(c.getString(c.getColumnIndex("CLIENT_NAME")));
                input_notes.setText(c.getString(c.getColumnIndex("NOTES")));
                sellDate.setText(c.getString(c.getColumnIndex("SELL_DATE")));
                input_car.setText(c.getString(c.getColumnIndex("CAR")));
                input_car_client_id.setText(c.getString(c.getColumnIndex("CAR_ID")));
                input_client_complaint.setText(c.getString(c.getColumnIndex("CLIENT_COMPLAINT")));
                WORK_START_DATE.setText(c.getString(c.getColumnIndex("WORK_START_DATE")));
                WORK_END_DATE.setText(c.getString(c.getColumnIndex("WORK_END_DATE")));
                WORK_START_TIME.setText(c.getString(c.getColumnIndex("WORK_START_HOURS")));
                WORK_END_TIME.setText(c.getString(c.getColumnIndex("WORK_END_HOURS")));


                // stock_nr, pvn_rate and the type abbreviations are read straight from the row
                // here, without the checks used for the server reply.
                stock_nr = c.getInt(c.getColumnIndex("STOCK_NR"));

                pvn_rate = c.getInt(c.getColumnIndex("PVN_ID"));


                doc_type = c.getString(c.getColumnIndex("DOC_TYPE"));
                doc_pay_type = c.getString(c.getColumnIndex("DOC_PAY_TYPE"));

                task_type = c.getString(c.getColumnIndex("TASK_TYPE"));


                c.moveToNext();
            }

            c.close();

            // Only the pickers are rebound in this branch. The spinners are not refilled here.
            getSellDoc();




            // Lines are joined to STOCKS by STOCK_NR so LINE3 can show the stock name.
            Cursor c_lines = db.fetchRaw("SELECT SELL_DET.*, STOCKS.STOCK_NAME FROM SELL_DET LEFT JOIN STOCKS ON STOCKS.STOCK_NAME_ID = SELL_DET.STOCK_NR WHERE SELL_DET.SELL_DOC_ID = " + sell_doc_id, new HashMap<String, String>(), "", "OR");
            c_lines.moveToFirst();

            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();


            while (!c_lines.isAfterLast()) {
                HashMap<String, String> line_map = new HashMap<String, String>();
                line_map.put("SELL_DET_ID", c_lines.getString(c_lines.getColumnIndex("SELL_DET_ID")));
                line_map.put("SELL_PRICE_WO_DISCOUNT", c_lines.getString(c_lines.getColumnIndex("SELL_PRICE_WO_DISCOUNT")));
                line_map.put("DISCOUNT", c_lines.getString(c_lines.getColumnIndex("DISCOUNT")));
                line_map.put("AMOUNT", c_lines.getString(c_lines.getColumnIndex("AMOUNT")));
                line_map.put("MEASURE_L1", c_lines.getString(c_lines.getColumnIndex("MEASURE_L1")));
                line_map.put("MEASURE_ID", c_lines.getString(c_lines.getColumnIndex("MEASURE_ID")));
                line_map.put("STOCK_NR", c_lines.getString(c_lines.getColumnIndex("STOCK_NR")));
                line_map.put("STOCK_ID", c_lines.getString(c_lines.getColumnIndex("STOCK_ID")));
                line_map.put("CODE", "[" + c_lines.getString(c_lines.getColumnIndex("CODE")) + "]");
                line_map.put("NAME", c_lines.getString(c_lines.getColumnIndex("NAME")));


                // These lines use the same display strings as the server branch. For example, a
                // PRICE of 20 gives LINE4 "<total>: 20".
                line_map.put("LINE1", getString(R.string.name) + ": " + c_lines.getString(c_lines.getColumnIndex("NAME")) + " " + getString(R.string.code) + ": " + c_lines.getString(c_lines.getColumnIndex("CODE")));
                line_map.put("LINE2", getString(R.string.price) + ": " + c_lines.getString(c_lines.getColumnIndex("SELL_PRICE_WO_DISCOUNT")) + " " + getString(R.string.discount) + ": " + c_lines.getString(c_lines.getColumnIndex("DISCOUNT")) + "% " + getString(R.string.amount) + ": " + c_lines.getString(c_lines.getColumnIndex("AMOUNT")) + c_lines.getString(c_lines.getColumnIndex("MEASURE_L1")));
                line_map.put("LINE3", getString(R.string.stock) + ": " + c_lines.getString(c_lines.getColumnIndex("STOCK_NAME")));
                line_map.put("LINE4", getString(R.string.total) + ": " + c_lines.getString(c_lines.getColumnIndex("PRICE")));
                line_map.put("TOTAL", c_lines.getString(c_lines.getColumnIndex("PRICE")));

                line_map.put("GOOD_ID", c_lines.getString(c_lines.getColumnIndex("GOOD_ID")));
                line_map.put("PVN_RATE", c_lines.getString(c_lines.getColumnIndex("PVN_RATE")));
                fillMaps.add(line_map);
                c_lines.moveToNext();
            }
            c_lines.close();
            db.closeTransaction();
            db.close();
            // In this branch both layouts bind the same keys, and both give rows whose STOCK_ID
            // parses to 0 the not-from-stock background color.
            if (host.equals("shop.vendor.example")) {
                final String[] from = new String[]{"LINE1", "LINE2", "LINE3", "LINE4", "SELL_DET_ID", "SELL_PRICE_WO_DISCOUNT", "DISCOUNT", "AMOUNT", "MEASURE_L1", "MEASURE_ID", "STOCK_NR", "STOCK_ID", "CODE", "NAME", "TOTAL", "GOOD_ID", "PVN_RATE"};
                // Create the Array
                final int[] to = new int[]{R.id.SELL_DET_LINE1,
                        R.id.SELL_DET_LINE2,
                        R.id.SELL_DET_LINE3,
                        R.id.SELL_DET_LINE4,
                        R.id.SELL_DET_SELL_DET_ID,
                        R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT,
                        R.id.SELL_DET_DISCOUNT,
                        R.id.SELL_DET_AMOUNT,
                        R.id.SELL_DET_MEASURE_L1,
                        R.id.SELL_DET_MEASURE_ID,
                        R.id.SELL_DET_STOCK_NR,
                        R.id.SELL_DET_STOCK_ID,
                        R.id.SELL_DET_CODE,
                        R.id.SELL_DET_NAME,
                        R.id.SELL_DET_TOTAL,
                        R.id.SELL_DET_GOOD_ID,
                        R.id.SELL_DET_PVN_RATE};


                SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.selldet_list_alternative, from, to) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);

                        try {
                            Integer STOCK_ID = Integer.valueOf(Integer.parseInt(fillMaps.get(position).get("STOCK_ID").toString()));
                            if (STOCK_ID == 0) {
                                row.setBackgroundColor(Color.parseColor(getString(R.string.not_from_stock)));
                            }
                        } catch (Exception e) {

                        }
                        return row;
                    }
                };
                listView.setAdapter(adapter);
            }else{
                String[] from = { "LINE1", "LINE2", "LINE3", "LINE4", "SELL_DET_ID", "SELL_PRICE_WO_DISCOUNT", "DISCOUNT", "AMOUNT", "MEASURE_L1", "MEASURE_ID", "STOCK_NR", "STOCK_ID", "CODE", "NAME", "TOTAL", "GOOD_ID", "PVN_RATE" };
                // Create the Array
                int[] to = { R.id.SELL_DET_LINE1,
                            R.id.SELL_DET_LINE2,
                            R.id.SELL_DET_LINE3,
                            R.id.SELL_DET_LINE4,
                        R.id.SELL_DET_SELL_DET_ID,
                        R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT,
                        R.id.SELL_DET_DISCOUNT,
                        R.id.SELL_DET_AMOUNT,
                        R.id.SELL_DET_MEASURE_L1,
                        R.id.SELL_DET_MEASURE_ID,
                        R.id.SELL_DET_STOCK_NR,
                        R.id.SELL_DET_STOCK_ID,
                        R.id.SELL_DET_CODE,
                        R.id.SELL_DET_NAME,
                        R.id.SELL_DET_TOTAL,
                        R.id.SELL_DET_GOOD_ID,
                        R.id.SELL_DET_PVN_RATE };


                SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.selldet_list, from, to){
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);

                        try{
                            Integer STOCK_ID = Integer.valueOf(Integer.parseInt(fillMaps.get(position).get("STOCK_ID").toString()));
                            if(STOCK_ID == 0){
                                row.setBackgroundColor(Color.parseColor(getString(R.string.not_from_stock)));
                            }
                        }catch (Exception e) {

                        }

                        return row;
                    }
                };
                listView.setAdapter(adapter);
            }




        } else {

            // The reply arrives in processFinish as "getSellDoc". A sell_doc_id of 0 only binds
            // the pickers.
            if(sell_doc_id > 0){
                Map<String, String> map = new HashMap<>();
                map.put("SELL_DOC_ID", sell_doc_id + "");
                map.put("user_id", user_id + "");

                String getSellDoc = getString(R.string.loading_sell_docs);

                Request req11 = new Request("getSellDoc", map, sell_docedit.this, false, getSellDoc, true);
                req11.delegate = sell_docedit.this;
                req11.execute();

            }else{
                getSellDoc();
            }

        }

    }


    /**
     * The Activity calls this on touch, key and trackball events before dispatching them. Once
     * set, the flag stays true for the life of the screen, enabling the spinners' number requests.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userIsInteracting = true;
    }


    public void initWorkerData(){


    }


}
