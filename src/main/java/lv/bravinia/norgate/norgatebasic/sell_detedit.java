/*
 * Edits one line of a sale document: a good with its amount, prices, rate, measure and stock,
 * plus, on a second tab, its service-task details (task type, work start and end dates and times,
 * car, notes, workers and batch number). onCreate fills every field from intent extras and from
 * parallel id and label lists passed in the same intent, then wires all listeners. Typing in the
 * goods field refills the shared parallel goods lists, from a server reply in processFinish or
 * from a local database query when offline is 1, and picking a suggestion copies the entries at
 * one index of those lists into the form. Save, delete and add-by-barcode calls go through Request
 * with this activity as delegate, and processFinish handles each reply by its task name; a
 * successful save or delete closes the activity.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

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
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one sale-document line; it implements AsyncResponse so that each Request it starts
 * reports back to processFinish with the task name it was created with.
 */
public class sell_detedit extends AppCompatActivity implements AsyncResponse {

    private boolean changeAmount=false;
    /**
     * The goods lists from here through CODES are parallel: index i in each list describes the
     * same suggested good. They are always cleared and refilled together, one entry per good, so
     * onItemClick can use a single index across all of them.
     */
    ArrayList<String> GOOD_NAMES = new ArrayList<String>();
    ArrayList<String> BARCODES = new ArrayList<String>();
    ArrayList<String> GOOD_IDS = new ArrayList<String>();
    ArrayList<String> GOOD_MIXED_NAMES = new ArrayList<String>();
    ArrayList<String> MEASURES = new ArrayList<String>();
    ArrayList<String> NAMES = new ArrayList<String>();
    ArrayList<String> GOOD_SELL_PRICES = new ArrayList<String>();
    /**
     * Names shown by fillCarAutocomplete as the car suggestions.
     */
    ArrayList<String> CAR_NAMES = new ArrayList<String>();
    ArrayList<String> CAR_IDS = new ArrayList<String>();
    ArrayList<String> PVNS = new ArrayList<String>();
    ArrayList<String> AMOUNT_ARRAY = new ArrayList<String>();
    ArrayList<String> STOCK_NRS = new ArrayList<String>();
    ArrayList<String> CODES = new ArrayList<String>();
    /**
     * Rate ids in the same order as the rate spinner's percent labels, so a spinner position maps
     * to an id; onCreate replaces this list with the one from the intent.
     */
    ArrayList<Integer> pvn_id = new ArrayList<Integer>();
    /**
     * Stock ids in the same order as the stock spinner's labels; replaced from the intent in
     * onCreate and read by position in saveSellDet.
     */
    ArrayList<Integer> stock_name_id = new ArrayList<Integer>();

    /**
     * Measure ids in the same order as the measure spinner's labels, used both to preselect a
     * measure and to turn the selected position back into an id on save.
     */
    ArrayList<Integer> measure_id_list;

    /**
     * user_id and host are read from the "MyPrefsFile" preferences in onCreate; user_id is sent
     * with each request and host chooses layout details.
     */
    private int user_id;
    private String host;
    /**
     * Document type from the intent; the value "K" makes saveSellDet send the price field that
     * includes the rate.
     */
    private String DOC_TYPE;
    /**
     * Stock number of this line as a string from the intent; the text "null" stands for no stock
     * and selects the first stock entry.
     */
    private String stock_nr;
    private String DOC_STOCK_NR;
    /**
     * Holds the "response" array of the most recent getGoods reply.
     */
    private JSONArray arr;
    /**
     * onCreate sets this to 0; the goods autocomplete queries the local database only when it is
     * 1, otherwise it asks the server.
     */
    private int offline;
    /**
     * Request code for the camera permission request made before opening the scanner.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;

    /**
     * Cleared when a suggestion is picked so the text change that the pick itself causes does not
     * start another getGoods request; the debounced task sets it back to true afterwards.
     */
    boolean input_good_interacting=true;
    boolean input_car_interacting=true;

    private String good_id;

    // Service tasks:
    private String task_type;
    /**
     * Ids of the sale document and of this line; a line id of "0" marks a new line, and a value
     * above 0 an existing one.
     */
    private String sell_doc_id;
    private String sell_det_id;
    private String stock_id;
    /**
     * task_type_abbr and task_type_name are parallel: the spinner shows the names and saveSellDet
     * sends the abbreviation at the same position.
     */
    ArrayList<String> task_type_abbr = new ArrayList<String>();
    ArrayList<String> task_type_name = new ArrayList<String>();
    /**
     * workers_id_arr and workers_name_arr are parallel: the dialog shows the names and saveSellDet
     * sends the ids at the same positions.
     */
    ArrayList<String> workers_id_arr = new ArrayList<String>();
    ArrayList<String> workers_name_arr = new ArrayList<String>();
    /**
     * One flag per entry of workers_id_arr. It is built in onCreate from the line's saved worker
     * list, handed to the workers dialog as its checked state, and read by saveSellDet.
     */
    boolean[] checkedItems;
    /**
     * BATCH_NUMBER is this line's current batch and BATCH_NUMBERS a comma-separated list of
     * choices; loadBatches replaces batches with the split list so spinner positions index into
     * it.
     */
    String BATCH_NUMBER = "";
    String BATCH_NUMBERS = "";
    String batches[] = new String[10];

    /**
     * Switches between the line tab and the service tab by swapping which layout is visible;
     * returning true marks the tapped item as selected, false leaves unknown items unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_sellDet:
                    findViewById(R.id.serviceLayout).setVisibility(View.GONE);
                    findViewById(R.id.sellDetLayout).setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_service:
                    findViewById(R.id.serviceLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.sellDetLayout).setVisibility(View.GONE);
                    return true;

            }
            return false;
        }

    };

    /**
     * Handles every Request reply, chosen by the task name. Any exception while parsing or
     * updating the screen is caught and only printed, so a malformed reply leaves the screen as it
     * was.
     */
    @Override
    public void processFinish(String output, String task, List<HashMap<String, String>> arraylist) {
        try {
            // Each field is read under its long key, then under a short alternate key, and
            // otherwise gets a default ("" for text, "0" for numbers). Every list therefore gains
            // exactly one entry per element, which keeps the indexes aligned.
            if(task.equals("getGoods")) {
                Log.v("getGoods,","1");
                JSONObject obj = new JSONObject(output);
                arr = obj.getJSONArray("response");
                // All ten lists are emptied before refilling so stale entries from the previous
                // search cannot shift the indexes.
                GOOD_MIXED_NAMES.clear();
                GOOD_IDS.clear();
                MEASURES.clear();
                NAMES.clear();
                GOOD_SELL_PRICES.clear();
                PVNS.clear();
                AMOUNT_ARRAY.clear();
                STOCK_NRS.clear();
                BARCODES.clear();
                CODES.clear();
                for (int i = 0; i < arr.length(); i++) {
                    // For example, an element holding only the short key for the mixed name still
                    // gets a suggestion label, and one holding neither key gets an empty label.
                    if (arr.getJSONObject(i).has("MIXED_NAME")) {
                        GOOD_MIXED_NAMES.add(arr.getJSONObject(i).get("MIXED_NAME").toString());
                    }
                    else if (arr.getJSONObject(i).has("AP")) {
                        GOOD_MIXED_NAMES.add(arr.getJSONObject(i).get("AP").toString());
                    }
                    else {
                        GOOD_MIXED_NAMES.add("");
                    }
                    if (arr.getJSONObject(i).has("GOOD_ID")) {
                        GOOD_IDS.add(arr.getJSONObject(i).get("GOOD_ID").toString());
                    }
                    else if (arr.getJSONObject(i).has("K")) {
                        GOOD_IDS.add(arr.getJSONObject(i).get("K").toString());
                    }
                    else {
                        GOOD_IDS.add("");
                    }
                    if (arr.getJSONObject(i).has("MEASURE_ID")) {
                        MEASURES.add(arr.getJSONObject(i).get("MEASURE_ID").toString());
                    }
                    else if (arr.getJSONObject(i).has("Z")) {
                        MEASURES.add(arr.getJSONObject(i).get("Z").toString());
                    }
                    else {
                        MEASURES.add("0");
                    }
                    if (arr.getJSONObject(i).has("NAME")) {
                        NAMES.add(arr.getJSONObject(i).get("NAME").toString());
                    }
                    else if (arr.getJSONObject(i).has("L")) {
                        NAMES.add(arr.getJSONObject(i).get("L").toString());
                    }
                    else {
                        NAMES.add("");
                    }
                    if (arr.getJSONObject(i).has("GOOD_SELL_PRICE")) {
                        GOOD_SELL_PRICES.add(arr.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                    }
                    else if (arr.getJSONObject(i).has("W")) {
                        GOOD_SELL_PRICES.add(arr.getJSONObject(i).get("W").toString());
                    }
                    else {
                        GOOD_SELL_PRICES.add("0");
                    }
                    if (arr.getJSONObject(i).has("PVN_ID")) {
                        PVNS.add(arr.getJSONObject(i).get("PVN_ID").toString());
                    }
                    else if (arr.getJSONObject(i).has("G")) {
                        PVNS.add(arr.getJSONObject(i).get("G").toString());
                    }
                    else {
                        Log.v("PVNSarr",arr.getJSONObject(i).toString());
                        PVNS.add("0");
                        Log.v("PVNSarr",PVNS.toString());
                    }
                    if (arr.getJSONObject(i).has("AMOUNT")) {
                        AMOUNT_ARRAY.add(arr.getJSONObject(i).get("AMOUNT").toString());
                    }
                    else if (arr.getJSONObject(i).has("AL")) {
                        AMOUNT_ARRAY.add(arr.getJSONObject(i).get("AL").toString());
                    }
                    else {
                        AMOUNT_ARRAY.add("0");
                    }
                    if (arr.getJSONObject(i).has("STOCK_NR")) {
                        STOCK_NRS.add(arr.getJSONObject(i).get("STOCK_NR").toString());
                    }
                    else if (arr.getJSONObject(i).has("AM")) {
                        STOCK_NRS.add(arr.getJSONObject(i).get("AM").toString());
                    }
                    else {
                        STOCK_NRS.add("0");
                    }
                    if (arr.getJSONObject(i).has("CODE1")) {
                        CODES.add(arr.getJSONObject(i).get("CODE1").toString());
                    }
                    else if (arr.getJSONObject(i).has("R")) {
                        CODES.add(arr.getJSONObject(i).get("R").toString());
                    }
                    else {
                        CODES.add("");
                    }
                    if (arr.getJSONObject(i).has("BARCODE")) {
                        BARCODES.add(arr.getJSONObject(i).get("BARCODE").toString());
                    }
                    else if (arr.getJSONObject(i).has("AC")) {
                        BARCODES.add(arr.getJSONObject(i).get("AC").toString());
                    }
                    else {
                        BARCODES.add("");
                    }
                }

                Log.v("PVNS",PVNS.toString());
                // Shows the refilled GOOD_MIXED_NAMES as the dropdown of the goods field.
                fillGoodsAutocomplete();

            }
            else if(task.equals("saveSellDet") || task.equals("deleteSellDet")) {
                // Copies every key of the "response" object into a map as a string; success is
                // then read as an integer, and a reply without it throws and is caught below.
                JSONObject obj = new JSONObject(output);
                obj = obj.getJSONObject("response");
                Map<String, String> LV = new HashMap<String, String>();
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    LV.put(key, value);
                }
                // A success of 1 closes the editor; any other value keeps the form open and shows
                // an error dialog so the user can correct the input.
                if (Integer.parseInt(LV.get("success")) == 1) {
                    finish();
                } else {
                    AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
                    alertDialog.setTitle(getString(R.string.error));
                    alertDialog.setMessage(getString(R.string.invalid_input_data));
                    // -3 is DialogInterface.BUTTON_NEUTRAL, so the single OK button is the neutral
                    // one and only closes the dialog.
                    alertDialog.setButton(-3, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                        }
                    });
                    alertDialog.show();
                }
            }
            else if(task.equals("addSellDetByBarcode")) {
                // Reply to a barcode add; the result is shown as a snackbar and the editor stays
                // open so more codes can be scanned.
                JSONObject obj = new JSONObject(output);
                obj = obj.getJSONObject("response");
                Map<String, String> LV = new HashMap<String, String>();
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    LV.put(key, value);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View view = this.getCurrentFocus();
                // getCurrentFocus can return null, so both imm and view are checked here.
                if (imm != null && view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // success 1 reports the detail as added; any other value reports that it was not
                // added or the good was not found.
                if (Integer.parseInt(LV.get("success")) == 1) {
                    Snackbar snackbar = Snackbar.make(this.getWindow().getDecorView().getRootView(), R.string.detail_succesfully_added, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.norgate_orange));
                    snackbar.show();
                } else {
                    Snackbar snackbar = Snackbar.make(this.getWindow().getDecorView().getRootView(), R.string.detail_not_added_or_good_not_found, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.norgate_orange));
                    snackbar.show();
                }
                // The goods field is cleared so the next scan starts from empty text; the watcher
                // checks the whole text for a newline, and leftover text would be sent again.
                AutoCompleteTextView view_inpt_good = (AutoCompleteTextView)findViewById(R.id.input_good);
                view_inpt_good.setText("");
                }
        }
        catch(Exception e){
            System.out.println(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every value below is read from intent extras, and the code needs the extras bundle and
        // most string extras to be present, since it calls methods on them directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_detedit);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sell_detedit));

        Intent intent = getIntent();
        // Service tasks:
        task_type = intent.getExtras().getString("TASK_TYPE");
        sell_doc_id = intent.getExtras().getString("sell_doc_id");
        DOC_STOCK_NR = intent.getExtras().getString("DOC_STOCK_NR");
        sell_det_id = intent.getExtras().getString("SELL_DET_SELL_DET_ID");
        stock_id = intent.getExtras().getString("SELL_DET_STOCK_ID");
        // offline is fixed at 0 here, which routes the goods autocomplete to the server.
        offline = 0;
        SharedPreferences settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = settings.getString("host","");
        user_id = settings.getInt("user_id", 0);
        Log.v("offlineStart",offline+"");
        String SELL_DET_AMOUNT = intent.getExtras().getString("SELL_DET_AMOUNT");
        DOC_TYPE = intent.getExtras().getString("DOC_TYPE");
        BATCH_NUMBER = intent.getExtras().getString("BATCH_NUMBER");
        BATCH_NUMBERS = intent.getExtras().getString("BATCH_NUMBERS");

        // Runs after the batch extras and sell_det_id are read, because loadBatches uses both to
        // build the batch spinner and to lock the goods field.
        loadBatches();
        // Square brackets are stripped from the code and name before display, so "[ABC]" shows as
        // "ABC".
        String SELL_DET_CODE = intent.getExtras().getString("SELL_DET_CODE").replace("[","").replace("]","");
        String SELL_DET_NAME = intent.getExtras().getString("SELL_DET_NAME").replace("[","").replace("]","");
        String SELL_DET_DISCOUNT = intent.getExtras().getString("SELL_DET_DISCOUNT");
        String SELL_DET_SELL_PRICE_WO_DISCOUNT = intent.getExtras().getString("SELL_DET_SELL_PRICE_WO_DISCOUNT");
        stock_nr = intent.getExtras().getString("SELL_DET_STOCK_NR");
        String SELL_DET_TOTAL = intent.getExtras().getString("SELL_DET_TOTAL");

        good_id = intent.getExtras().getString("SELL_DET_GOOD_ID");
        String SELL_DET_PVN_RATE = intent.getExtras().getString("SELL_DET_PVN_RATE");
        String SELL_DET_MEASURE_ID = intent.getExtras().getString("SELL_DET_MEASURE_ID");

        // These lists replace the field defaults and must match their label lists position for
        // position, because spinner positions are turned into ids through them.
        pvn_id = intent.getExtras().getIntegerArrayList("pvn_id");
        List<String> pvn_percent = intent.getExtras().getStringArrayList("pvn_percent");

        stock_name_id = intent.getExtras().getIntegerArrayList("stock_name_id");
        List<String> stock_list = intent.getExtras().getStringArrayList("stock_list");

        measure_id_list = intent.getExtras().getIntegerArrayList("measure_id");
        List<String> measure_name = intent.getExtras().getStringArrayList("measure_name");

        task_type_abbr = intent.getExtras().getStringArrayList("task_type_abbr");
        task_type_name = intent.getExtras().getStringArrayList("task_type_name");
        // Needs task_type and both task type lists to be read first, since it preselects the
        // spinner by the abbreviation.
        fillWorkTypes();

        workers_id_arr = intent.getExtras().getStringArrayList("workers_id_arr");
        workers_name_arr = intent.getExtras().getStringArrayList("workers_name_arr");
        // Only wires the workers button; checkedItems is built further down, before the user can
        // tap it.
        checkServiceWorkers();



        String[] PVN_ITEMS = pvn_percent.toArray(new String[0]);

        Spinner spinner_SELL_DET_PVN_RATE = (Spinner) findViewById(R.id.spinner_SELL_DET_PVN_RATE);
        ArrayAdapter<String> adapter_pvn = new ArrayAdapter<String>(this,  R.layout.spinner_row, PVN_ITEMS);
        spinner_SELL_DET_PVN_RATE.setAdapter(adapter_pvn);
        // The rate is stored without a sign while the labels carry one, so a rate of "21" selects
        // the label "21%".
        spinner_SELL_DET_PVN_RATE.setSelection(pvn_percent.indexOf(SELL_DET_PVN_RATE+"%"));


        String[] STOCK_ITEMS = stock_list.toArray(new String[0]);
        Spinner spinner_stock = (Spinner) findViewById(R.id.spinner_stock);
        ArrayAdapter<String> adapter_stock = new ArrayAdapter<String>(this,  R.layout.spinner_row, STOCK_ITEMS);
        spinner_stock.setAdapter(adapter_stock);

        // "null" selects position 0; otherwise the stock number is parsed and its position in
        // stock_name_id is selected, for example stock 5 at index 2 selects the third entry.
        spinner_stock.setSelection(stock_nr.equals("null") ? 0 : stock_name_id.indexOf(Integer.parseInt(stock_nr)));


        String[] MEASURE_ITEMS = measure_name.toArray(new String[0]);
        Spinner spinner_MEASURE_L1 = (Spinner) findViewById(R.id.spinner_MEASURE_L1);
        ArrayAdapter<String> adapter_measure = new ArrayAdapter<String>(this,  R.layout.spinner_row, MEASURE_ITEMS);
        spinner_MEASURE_L1.setAdapter(adapter_measure);
        // Same lookup for the measure: "null" gives position 0, otherwise the id's position in
        // measure_id_list.
        spinner_MEASURE_L1.setSelection(SELL_DET_MEASURE_ID.equals("null") ? 0 : measure_id_list.indexOf(Integer.parseInt(SELL_DET_MEASURE_ID)));



        // pvn stays 0 when the rate is "null". It is used to fill the price-with-rate field as
        // price times (pvn/100 + 1); for example 10 at 21 gives 10 × 1.21 = 12.1.
        float pvn = 0;
        if(!SELL_DET_PVN_RATE.trim().equals("null"))
            pvn = Float.parseFloat(SELL_DET_PVN_RATE);
        ((AutoCompleteTextView) findViewById(R.id.input_good)).setText(SELL_DET_CODE);
        ((EditText) findViewById(R.id.SELL_DET_GOOD_ID)).setText(good_id);
        ((EditText) findViewById(R.id.SELL_DET_NAME)).setText(SELL_DET_NAME);
        ((EditText) findViewById(R.id.SELL_DET_AMOUNT)).setText(SELL_DET_AMOUNT+"");

        final EditText SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT = ((EditText) findViewById(R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT));
        SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT.setText(SELL_DET_SELL_PRICE_WO_DISCOUNT+"");

        ((EditText) findViewById(R.id.SELL_DET_DISCOUNT)).setText(SELL_DET_DISCOUNT+"");
        ((EditText) findViewById(R.id.SELL_DET_SELL_PRICE_W_PVN)).setText((Float.parseFloat(SELL_DET_SELL_PRICE_WO_DISCOUNT)*(pvn/100+1))+"");
        // A line with a positive stock id starts with the from-stock box ticked.
        Button delete_sellDet = (Button)findViewById(R.id.delete_sellDet);
        CheckBox add_from_stock = (CheckBox)findViewById(R.id.from_stock);
        if(Integer.parseInt(stock_id)>0)
            add_from_stock.setChecked(true);

        // For an existing line the delete button appears, the from-stock box is locked, and the
        // stock spinner is locked too when its position is above 0.
        if(Integer.parseInt(sell_det_id)>0) {
            delete_sellDet.setVisibility(View.VISIBLE);
            add_from_stock.setEnabled(false);
            Log.v("stock_nrr",stock_nr.toString());
            if((stock_nr.equals("null") ? 0 : stock_name_id.indexOf(Integer.parseInt(stock_nr))) > 0) {
                spinner_stock.setEnabled(false);
            }
        }

        final TextView input_profit_percent = (TextView)findViewById(R.id.input_profit_percent);
        final EditText SELL_DET_SELL_PRICE_W_PVN_EDIT = ((EditText) findViewById(R.id.SELL_DET_SELL_PRICE_W_PVN));
        // Keeps the price with rate in step with the price typed here. It reacts only while this
        // field has focus, so the other watcher's setText cannot trigger a loop; incomplete
        // numbers such as "" or "." throw NumberFormatException and are ignored.
        SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    View v = getCurrentFocus();
                    if (v == SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT) {
                        Float SELL_DET_SELL_PRICE_WO_DISCOUNT_FLOAT = Float.parseFloat(SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT.getText().toString());
                        Float SELL_DET_SELL_PRICE_W_PVN_FLOAT = Float.parseFloat(SELL_DET_SELL_PRICE_W_PVN_EDIT.getText().toString());

                        Spinner spinner_SELL_DET_PVN_RATE = (Spinner) findViewById(R.id.spinner_SELL_DET_PVN_RATE);

                        Float pvn_float = Float.parseFloat(spinner_SELL_DET_PVN_RATE.getSelectedItem().toString().replace("%", ""));
                        pvn_float = (pvn_float / 100);
                        Float price_w_pvn = SELL_DET_SELL_PRICE_WO_DISCOUNT_FLOAT * (pvn_float + 1);
                        Log.v("price_w_pvn", price_w_pvn + "");
                        // Writes only when the two-decimal forms differ. For example, 10 at 21%
                        // gives 12.1; if the other field already reads 12.10, both format as
                        // "12.10" and nothing is rewritten.
                        if (!String.format("%.2f", SELL_DET_SELL_PRICE_W_PVN_FLOAT).equals(String.format("%.2f", (price_w_pvn))))
                            SELL_DET_SELL_PRICE_W_PVN_EDIT.setText(price_w_pvn.toString());
                    }
                }
                catch (NumberFormatException numberFormatException) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Reverse direction: the typed price with rate is divided by (rate/100 + 1), for example
        // 12.1 / 1.21 = 10. The same focus check and two-decimal comparison apply.
        SELL_DET_SELL_PRICE_W_PVN_EDIT.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    View v = getCurrentFocus();
                    if (v == SELL_DET_SELL_PRICE_W_PVN_EDIT) {
                        Float SELL_DET_SELL_PRICE_WO_DISCOUNT_FLOAT = Float.parseFloat(SELL_DET_SELL_PRICE_W_PVN_EDIT.getText().toString());
                        Float SELL_DET_SELL_PRICE_WO_DISCOUNT_FLOAT_2 = Float.parseFloat(SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT.getText().toString());
                        Spinner spinner_SELL_DET_PVN_RATE = (Spinner) findViewById(R.id.spinner_SELL_DET_PVN_RATE);
                        Float pvn_float = Float.parseFloat(spinner_SELL_DET_PVN_RATE.getSelectedItem().toString().replace("%", ""));
                        pvn_float = (pvn_float / 100);
                        Log.v("pvn",pvn_float+"");
                        // Despite its name, price_w_pvn here holds the price without the rate.
                        Float price_w_pvn = (Float) (SELL_DET_SELL_PRICE_WO_DISCOUNT_FLOAT / (pvn_float + 1));

                        if (!String.format("%.2f", SELL_DET_SELL_PRICE_WO_DISCOUNT_FLOAT_2).equals(String.format("%.2f", (price_w_pvn))))
                            SELL_DET_SELL_PRICE_WO_DISCOUNT_EDIT.setText(price_w_pvn.toString());
                    }
                }
                catch (NumberFormatException numberFormatException) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
        // Picking a suggestion fills the good's code, id, name, barcode, measure, price, rate and
        // stock from the parallel goods lists.
        input_good.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                input_good_interacting=false;
                // The picked text is searched in GOOD_MIXED_NAMES, so with duplicate labels the
                // first matching good is used.
                int index = GOOD_MIXED_NAMES.indexOf(parent.getItemAtPosition(position).toString());
                // The picked text is looked up in GOOD_MIXED_NAMES, so the index fits the parallel
                // goods lists even when the adapter shows a filtered list.
                String clickedGoodId = GOOD_IDS.get(index);
                String CODE1 = CODES.get(index);
                String NAME = NAMES.get(index);
                String BARCODE = BARCODES.get(index);
                // A measure of "null" is treated as id 0, which is then looked up in
                // measure_id_list.
                Integer MEASURE_ID = MEASURES.get(index).equals("null") ? 0 : Integer.parseInt(MEASURES.get(index));
                Log.v("MEASURE_IDD",MEASURE_ID+"");
                Integer measureIndex = measure_id_list.indexOf(MEASURE_ID);
                Log.v("MEASURE_IDD",measureIndex+"");
                Float GOOD_SELL_PRICE = Float.parseFloat(GOOD_SELL_PRICES.get(index));
                Integer PVN_ID = Integer.parseInt(PVNS.get(index));
                int pvn_index = pvn_id.indexOf(PVN_ID);
                Log.v("STOCK_NRS", STOCK_NRS.toString());
                Log.v("position", index+"");
                // A stock of "null" falls back to the document's stock number; otherwise the
                // good's own stock number is used.
                Integer STOCK_NR = -1;
                if(STOCK_NRS.get(index).equals("null")){
                    STOCK_NR = Integer.parseInt(DOC_STOCK_NR);
                }
                else if (STOCK_NRS.size()>0) {
                    STOCK_NR = Integer.parseInt(STOCK_NRS.get(index));
                }
                // Defaults to 1 when no amounts are loaded; any amount above 0, for example "3",
                // ticks the from-stock box, while 0 leaves it as it is.
                Float AMOUNT = 1.0f;
                if(AMOUNT_ARRAY.size()>0) {
                    AMOUNT = Float.parseFloat(AMOUNT_ARRAY.get(index));
                }
                Log.v("MEASURE_IDD","2");
                ((EditText) findViewById(R.id.BARCODE)).setText(BARCODE);
                TextView input_good = (TextView) findViewById(R.id.input_good);
                TextView SELL_DET_GOOD_ID = (TextView) findViewById(R.id.SELL_DET_GOOD_ID);
                TextView SELL_DET_NAME = (TextView) findViewById(R.id.SELL_DET_NAME);
                Spinner SELL_DET_MEASURE_ID = (Spinner) findViewById(R.id.spinner_MEASURE_L1);
                TextView SELL_DET_SELL_PRICE_WO_DISCOUNT = (TextView) findViewById(R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT);
                Spinner SELL_DET_PVN_RATE = (Spinner) findViewById(R.id.spinner_SELL_DET_PVN_RATE);
                Spinner SELL_DET_STOCK_NR = (Spinner) findViewById(R.id.spinner_stock);
                CheckBox add_from_stock = (CheckBox) findViewById(R.id.from_stock);

                Log.v("MEASURE_IDD","3");
                input_good.setText(CODE1);
                SELL_DET_GOOD_ID.setText(clickedGoodId);
                SELL_DET_NAME.setText(NAME);
                SELL_DET_MEASURE_ID.setSelection(measureIndex);
                SELL_DET_SELL_PRICE_WO_DISCOUNT.setText(GOOD_SELL_PRICE + "");
                SELL_DET_PVN_RATE.setSelection(pvn_index);
                // The stock spinner is changed only when the stock number is one of its ids, so an
                // unknown number keeps the current selection.
                int stockIndex = stock_name_id.indexOf(STOCK_NR);
                if(stockIndex>-1) {
                    SELL_DET_STOCK_NR.setSelection(stockIndex);
                }
                if(AMOUNT>0){
                    add_from_stock.setChecked(true);
                }
                Log.v("MEASURE_IDD","4");
                Spinner spinner_SELL_DET_PVN_RATE = ((Spinner) findViewById(R.id.spinner_SELL_DET_PVN_RATE));
                // Recomputes the price with rate from the new price and the newly selected rate,
                // for example 8 at 21% gives 9.68.
                if (spinner_SELL_DET_PVN_RATE != null && spinner_SELL_DET_PVN_RATE.getSelectedItemPosition()>-1) {
                    Float pvn_float = Float.parseFloat(spinner_SELL_DET_PVN_RATE.getSelectedItem().toString().replace("%", ""));
                    pvn_float = (pvn_float / 100);
                    Float price_w_pvn = GOOD_SELL_PRICE * (pvn_float + 1);
                    ((EditText) findViewById(R.id.SELL_DET_SELL_PRICE_W_PVN)).setText(price_w_pvn + "");
                }
                Log.v("MEASURE_IDD","5");


            }

        });
        // Debounces typing: each change cancels the pending timer and schedules a new lookup 700
        // ms later, so typing "abc" quickly sends one lookup for "abc" rather than three.
        input_good.addTextChangedListener(new TextWatcher() {

            private Timer timer = new Timer();
            private final long DELAY = 700; // milliseconds

            @Override
            public void onTextChanged(final CharSequence starts, int i, int i1, int count) {
                final String stringFinal = starts.toString();
                Log.v("starts.toString", starts.toString());
                Log.v("start )",i+"");
                Log.v("start )",(i+1)+"");
                // A scanned barcode arrives terminated by a newline
                if(starts.toString().contains("\n")) {
                    Log.v("barcode",starts.toString());
                    Map<String, String> goods_map = new HashMap<String, String>();
                    goods_map.put("L1", stringFinal.replace("\n","").trim());
                    goods_map.put("USER_ID", user_id + "");
                    goods_map.put("DOC_STOCK_NR", DOC_STOCK_NR + "");
                    goods_map.put("SELL_DOC_ID", sell_doc_id);
                    String message = getString(R.string.add_sell_det_by_barcode);
                    Request request = new Request("addSellDetByBarcode", goods_map, sell_detedit.this, false, message, true);
                    request.delegate = sell_detedit.this;
                    request.execute();
                }
                else {

                    // A cancelled Timer cannot schedule again, so a fresh one replaces it each
                    // time.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Looks up only when the text is longer than 2 characters, the
                                    // goods field still has focus, and the change did not come
                                    // from a picked suggestion.
                                    if (stringFinal.length() > 2 && (getCurrentFocus() == input_good && !input_good.isPerformingCompletion())) {
                                    /***autocomplete ***/
                                        Map<String, String> goods_map = new HashMap<String, String>();
                                        if(offline==1) {
                                            DBManager dbm = new DBManager(sell_detedit.this);
                                            dbm.open();

                                            // The term is upper-cased and single quotes are
                                            // doubled before it goes into the SQL text, so "o'k"
                                            // becomes "O''K"; it is matched as a substring of
                                            // CODE1 or MIXED_NAME regardless of case.
                                            String term = stringFinal.toUpperCase().replace("'", "''");
                                            // The LEFT JOIN keeps goods without stock rows, and
                                            // COALESCE turns their missing amount and stock number
                                            // into 0; a good with several stock rows appears once
                                            // per row.
                                            Cursor cursor = dbm.fetchRaw("SELECT GOODS._id, GOODS.NAME, GOODS.CODE1, GOODS.BARCODE, GOODS.GOOD_ID, COALESCE(GOODS.MEASURE_ID,0) MEASURE_ID, GOODS.MIXED_NAME, GOODS.GOOD_SELL_PRICE_FINAL, GOODS.PVN_ID, COALESCE(STOCK.AMOUNT,0) AMOUNT, COALESCE(STOCK.STOCK_NR,0) STOCK_NR FROM GOODS LEFT JOIN STOCK ON STOCK.GOOD_ID = GOODS.GOOD_ID WHERE  UPPER(GOODS.CODE1) LIKE '%" + term + "%' OR UPPER(GOODS.MIXED_NAME) LIKE '%" + term + "%'", goods_map, "", "OR");
                                            cursor.moveToFirst();
                                            GOOD_MIXED_NAMES.clear();
                                            GOOD_IDS.clear();
                                            MEASURES.clear();
                                            NAMES.clear();
                                            GOOD_SELL_PRICES.clear();
                                            PVNS.clear();
                                            AMOUNT_ARRAY.clear();
                                            STOCK_NRS.clear();
                                            BARCODES.clear();
                                            CODES.clear();
                                            while (!cursor.isAfterLast()) {
                                                GOOD_MIXED_NAMES.add(cursor.getString(cursor.getColumnIndex("MIXED_NAME")));
                                                GOOD_IDS.add(cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                                                if (cursor.getString(cursor.getColumnIndex("MEASURE_ID")).equals("null")) {
                                                    MEASURES.add("0");
                                                } else {
                                                    MEASURES.add(cursor.getString(cursor.getColumnIndex("MEASURE_ID")));
                                                }
                                                NAMES.add(cursor.getString(cursor.getColumnIndex("NAME")));
                                                GOOD_SELL_PRICES.add(cursor.getString(cursor.getColumnIndex("GOOD_SELL_PRICE_FINAL")));
                                                PVNS.add(cursor.getString(cursor.getColumnIndex("PVN_ID")));
                                                AMOUNT_ARRAY.add(cursor.getString(cursor.getColumnIndex("AMOUNT")));
                                                STOCK_NRS.add(cursor.getString(cursor.getColumnIndex("STOCK_NR")));
                                                BARCODES.add(cursor.getString(cursor.getColumnIndex("BARCODE")));
                                                CODES.add(cursor.getString(cursor.getColumnIndex("CODE1")));
                                                cursor.moveToNext();
                                            }
                                            // The dropdown is built from GOOD_MIXED_NAMES, so each
                                            // dropdown label comes from the same index as the
                                            // other goods lists.
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(sell_detedit.this, android.R.layout.simple_dropdown_item_1line, GOOD_MIXED_NAMES);
                                            AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
                                            input_good.setAdapter(adapter);
                                            input_good.showDropDown();
                                            cursor.close();
                                            dbm.close();
                                        }
                                        else {
                                            // Online lookup sends the typed term, the document's
                                            // stock number and the user id; the reply arrives in
                                            // processFinish under "getGoods".
                                            goods_map.put("term", stringFinal);
                                            goods_map.put("STOCK_NR", DOC_STOCK_NR);
                                            goods_map.put("user_id", user_id + "");
                                            // Skips a single lookup after a suggestion pick and
                                            // then re-arms the flag, so the next typed change
                                            // searches again.
                                            if(input_good_interacting==true) {
                                                String message = getString(R.string.loading_goods);
                                                Request request = new Request("getGoods", goods_map, sell_detedit.this, false, message, true);
                                                request.delegate = sell_detedit.this;
                                                request.execute();
                                            }
                                            input_good_interacting=true;
                                        }
                                    }
                                }
                            },
                            DELAY
                    );
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final Button save_sellDet = (Button) findViewById(R.id.save_sellDet);
        final Button save_job = (Button) findViewById(R.id.save_job);
        // Both the line tab's save button and the service tab's save button send the same full
        // save, covering the good and the service details together.
        save_sellDet.setOnClickListener
                (
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveSellDet();
                            }

                        }
                );
        // Service tasks
        save_job.setOnClickListener
                (
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveSellDet();
                            }

                        }
                );
        delete_sellDet.setOnClickListener
                (
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AutoCompleteTextView view_inpt_good = (AutoCompleteTextView)findViewById(R.id.input_good);
                                // Sends only the line id and user id; processFinish closes the
                                // editor when the reply reports success.
                                Map<String, String> sellDet_map = new HashMap<String, String>();
                                sellDet_map.put("SELL_DET_ID", sell_det_id);
                                sellDet_map.put("user_id", user_id+"");
                                String message = getString(R.string.deletingSellDet);
                                Request request = new Request("deleteSellDet", sellDet_map, sell_detedit.this, false, message, true);
                                request.delegate = sell_detedit.this;
                                request.execute();
                            }

                        }
                );

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.setItemBackgroundResource(R.drawable.white);
        /**
         *
         * Service tasks activity
         * */


        final TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
        final TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
        final TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
        final TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);
        final TextView SELL_DET_NOTES = (TextView)findViewById(R.id.SELL_DET_NOTES);
        final TextView input_car_id = (TextView)findViewById(R.id.input_car_client_id);
        final TextView input_car = (TextView)findViewById(R.id.input_car);
        // A new line ("0") starts with today's date as dd.MM.yyyy and the current time as HH:mm in
        // both start and end; Calendar months count from 0, hence the +1, so day 5 of the third
        // month shows "05.03.".
        if(sell_det_id.equals("0")){
            int mMonthPrinted = (Calendar.getInstance().get(Calendar.MONTH) + 1);
            WORK_START_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(mMonthPrinted) + "." + Calendar.getInstance().get(Calendar.YEAR));
            WORK_END_DATE.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(mMonthPrinted) + "." + Calendar.getInstance().get(Calendar.YEAR));
            WORK_START_TIME.setText(zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)));
            WORK_END_TIME.setText(zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)));
        }
        else{
            // An existing line shows the work dates and times stored with it.
            WORK_START_DATE.setText(intent.getExtras().getString("WORK_START_DATE"));
            WORK_START_TIME.setText(intent.getExtras().getString("WORK_START_TIME"));
            WORK_END_DATE.setText(intent.getExtras().getString("WORK_END_DATE"));
            WORK_END_TIME.setText(intent.getExtras().getString("WORK_END_TIME"));
        }
        SELL_DET_NOTES.setText(intent.getExtras().getString("SELL_DET_NOTES"));
        input_car_id.setText(intent.getExtras().getString("SELL_DET_CAR_ID"));
        input_car.setText(intent.getExtras().getString("SELL_DET_CAR"));

        // The saved worker list is split on commas and each worker id is matched as a whole entry,
        // so "3,7" ticks ids "3" and "7" but not "37".
        String[] SELL_DET_WORKER_LIST_VALUES = intent.getExtras().getString("SELL_DET_WORKER_LIST").split(",");
        checkedItems = new boolean[workers_id_arr.size()];
        int k = 0;
        for(String obj : workers_id_arr) {
            Log.v("oobject."+obj, workers_id_arr.toString());
            if (Arrays.asList(SELL_DET_WORKER_LIST_VALUES).contains(obj)) {
                checkedItems[k] = true;
            } else {
                checkedItems[k] = false;
            }
            k++;
        }
        // Date and time pickers and the car autocomplete are wired only after the fields hold
        // their starting text, which the pickers parse when opened.
        loadTimes();
        activateCarAutocomplete();
        ImageView qrcode = (ImageView) findViewById(R.id.qrcode);
        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without camera permission this tap only asks for it; once it is granted, a later
                // tap opens the scanner, whose result comes back under request code 2.
                if (ContextCompat.checkSelfPermission(sell_detedit.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(sell_detedit.this,
                            new String[]{Manifest.permission.CAMERA},
                            ZXING_CAMERA_PERMISSION);
                } else {
                    Intent activity_sell_detedit = new Intent(sell_detedit.this, SimpleScannerActivity.class);
                    startActivityForResult(activity_sell_detedit, 2);
                }
            }
        });
        // For this one host the barcode title and field are shown and filled from the intent's
        // BARCODE extra.
        if(host.equals("bc.shopserver.example")) {
            findViewById(R.id.barcode_title).setVisibility(View.VISIBLE);
            findViewById(R.id.BARCODE).setVisibility(View.VISIBLE);
            String BARCODE = intent.getExtras().getString("BARCODE");
            ((EditText)findViewById(R.id.BARCODE)).setText(BARCODE);

        }

    }
    /**
     * The toolbar's up arrow closes the editor without saving.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shows task type names and selects the position whose abbreviation equals task_type; both
     * lists come from the intent in the same order.
     */
    public void fillWorkTypes() {
        String[] ITEMS = task_type_name.toArray(new String[0]);
        Spinner spinner_task_type = (Spinner) findViewById(R.id.spinner_task_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  R.layout.spinner_row, ITEMS);
        spinner_task_type.setAdapter(adapter);

        spinner_task_type.setSelection(task_type_abbr.indexOf(task_type));

    }
    /**
     * Each tap builds a new multi-choice dialog over the worker names with checkedItems as its
     * state. Neither button restores earlier flags; the negative button only closes the dialog.
     */
    public void checkServiceWorkers(){
        Button service_workers = (Button) findViewById(R.id.service_workers);
        service_workers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(sell_detedit.this);
                builder.setTitle(R.string.workers);

                // add a list
                String[] animals = workers_name_arr.toArray(new String[0]);

                builder.setMultiChoiceItems(animals, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                    }
                });
                // add OK and Cancel buttons
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

    }
    /**
     * Each date or time field opens a picker starting at the value it shows. The parsed parts are
     * stored in the WS and WE fields; when the text does not parse, the picker opens at the last
     * stored values, which start at 0.
     */
    public void loadTimes(){
        final TextView WORK_START_DATE = (TextView)findViewById(R.id.WORK_START_DATE);
        final TextView WORK_END_DATE = (TextView)findViewById(R.id.WORK_END_DATE);
        final TextView WORK_START_TIME = (TextView)findViewById(R.id.WORK_START_TIME);
        final TextView WORK_END_TIME = (TextView)findViewById(R.id.WORK_END_TIME);
        WORK_START_DATE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String dateS = WORK_START_DATE.getText().toString();
                Calendar cal = Calendar.getInstance();
                // The same day.month.year pattern is used to show dates, so the picker's start
                // matches what the field displays.
                String dateParse = "dd.MM.yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(dateParse, Locale.ENGLISH);
                try {
                    Date date = sdf.parse(dateS);
                    cal.setTime(date);
                    yearWS = cal.get(Calendar.YEAR);
                    monthWS= cal.get(Calendar.MONTH);
                    dayWS= cal.get(Calendar.DAY_OF_MONTH);
                }catch (Exception exception){

                }

                DatePickerDialog dpd = new DatePickerDialog(sell_detedit.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Display Selected date in textbox
                                WORK_START_DATE.setText(zeroNumber(dayOfMonth) + "." + zeroNumber(monthOfYear+1) + "." + year);

                            }
                        }, yearWS, monthWS, dayWS);
                // The chosen month from the picker is zero-based and is written back with +1 and
                // zero padding.
                dpd.show();

            }
        });

        WORK_END_DATE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String dateS2 = WORK_END_DATE.getText().toString();
                Calendar cal = Calendar.getInstance();
                String dateParse = "dd.MM.yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(dateParse, Locale.ENGLISH);
                try {
                    Date date = sdf.parse(dateS2);
                    cal.setTime(date);
                    yearWE = cal.get(Calendar.YEAR);
                    monthWE= cal.get(Calendar.MONTH);
                    dayWE= cal.get(Calendar.DAY_OF_MONTH);
                }catch (Exception exception){

                }

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(sell_detedit.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Display Selected date in textbox
                                WORK_END_DATE.setText(zeroNumber(dayOfMonth) + "." + zeroNumber(monthOfYear+1) + "." + year);

                            }
                        }, yearWE, monthWE, dayWE);
                dpd.show();
            }
        });
        WORK_START_TIME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Process to get Current Time
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                String dateS = WORK_START_TIME.getText().toString();
                Calendar cal = Calendar.getInstance();
                // "H:mm" parses the 24-hour clock, so "14:30" reads as 14:30.
                String dateParse = "H:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(dateParse, Locale.ENGLISH);
                try {
                    Date date = sdf.parse(dateS);
                    cal.setTime(date);
                    hourOfDayWS = cal.get(Calendar.HOUR_OF_DAY);
                    minuteWS = cal.get(Calendar.MINUTE);
                }catch (Exception exception){

                }
                Log.v("hourOfDayWS", dateS);
                Log.v("hourOfDayWS", hourOfDayWS+"");
                Log.v("minuteWS", minuteWS+"");
                TimePickerDialog timePickerDialog = new TimePickerDialog(sell_detedit.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        WORK_START_TIME.setText(zeroNumber(hourOfDay)+":"+zeroNumber(minute));
                    }
                }, hourOfDayWS, minuteWS, true);
                timePickerDialog.setTitle(getString(R.string.select_time));
                timePickerDialog.show();
            }
        });

        WORK_END_TIME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Process to get Current Time
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                String dateS = WORK_END_TIME.getText().toString();
                Calendar cal = Calendar.getInstance();
                String dateParse = "H:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(dateParse, Locale.ENGLISH);
                try {
                    Date date = sdf.parse(dateS);
                    cal.setTime(date);
                    hourOfDayWE = cal.get(Calendar.HOUR_OF_DAY);
                    minuteWE = cal.get(Calendar.MINUTE);
                }catch (Exception exception){

                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(sell_detedit.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        WORK_END_TIME.setText(zeroNumber(hourOfDay)+":"+zeroNumber(minute));
                    }
                }, hourOfDayWE, minuteWE, true);
                timePickerDialog.setTitle(getString(R.string.select_time));
                timePickerDialog.show();
            }
        });

    }
    /**
     * Last parsed start (WS) and end (WE) date and time parts; they persist between picker
     * openings.
     */
    private int yearWS, monthWS, dayWS, hourOfDayWS, minuteWS;
    private int yearWE, monthWE, dayWE, hourOfDayWE, minuteWE;

    /**
     * Pads numbers below 10 with a leading zero for dates and times, so 7 gives "07" and 12 stays
     * "12".
     */
    public String zeroNumber(int number) {
        String returnString = "";
        if (number < 10) {
            returnString = "0" + number;
        } else {
            returnString = "" + number;
        }
        return returnString;
    }

    /**
     * Sets CAR_NAMES as the car field's suggestions and opens the dropdown at once.
     */
    public void fillCarAutocomplete() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_dropdown_item_1line, CAR_NAMES);
        AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);
        input_car.setAdapter(adapter);
        input_car.showDropDown();

    }
    /**
     * Sets GOOD_MIXED_NAMES as the goods field's suggestions and opens the dropdown; hosts
     * containing "sample-client" get the smaller row layout.
     */
    public void fillGoodsAutocomplete() {
        Log.v("MIXED_NAMEs",GOOD_MIXED_NAMES.toString());
        ArrayAdapter<String> adapter;
        if(host.contains("sample-client")) {
            adapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.spinner_row_mini, GOOD_MIXED_NAMES);
        }
        else {
            adapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.spinner_row, GOOD_MIXED_NAMES);
        }
        AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
        input_good.setAdapter(adapter);
        input_good.showDropDown();

    }
    /**
     * Calls getCars on an Autocomplete helper and hands it the car field together with the field
     * that receives the car's id.
     */
    public void activateCarAutocomplete(){
        AutoCompleteTextView input_car = (AutoCompleteTextView) findViewById(R.id.input_car);
        TextView input_car_client_id = (TextView) findViewById(R.id.input_car_client_id);
        Autocomplete autocomplete = new Autocomplete(this);
        autocomplete.getCars();
        autocomplete.initAutocomplete(input_car, input_car_client_id);
    }
    /**
     * Gathers the whole form, from both tabs, into one map and sends it as "saveSellDet";
     * processFinish closes the editor on success. Spinner selections are sent as ids by reading
     * the parallel id lists at the selected positions.
     */
    public void saveSellDet(){
        AutoCompleteTextView input_good = (AutoCompleteTextView)findViewById(R.id.input_good);
        EditText SELL_DET_GOOD_ID = (EditText) findViewById(R.id.SELL_DET_GOOD_ID);
        EditText SELL_DET_NAME = (EditText) findViewById(R.id.SELL_DET_NAME);
        EditText SELL_DET_AMOUNT = (EditText) findViewById(R.id.SELL_DET_AMOUNT);
        Spinner SELL_DET_MEASURE_ID = (Spinner)findViewById(R.id.spinner_MEASURE_L1);
        EditText SELL_DET_SELL_PRICE_WO_DISCOUNT = (EditText)findViewById(R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT);
        EditText SELL_DET_SELL_PRICE_W_PVN = (EditText)findViewById(R.id.SELL_DET_SELL_PRICE_W_PVN);
        EditText SELL_DET_DISCOUNT = (EditText)findViewById(R.id.SELL_DET_DISCOUNT);
        Spinner SELL_DET_PVN_RATE = (Spinner)findViewById(R.id.spinner_SELL_DET_PVN_RATE);
        Spinner SELL_DET_STOCK_NR = (Spinner)findViewById(R.id.spinner_stock);
        CheckBox from_stock = (CheckBox) findViewById(R.id.from_stock);
        // Service tasks:
        Spinner spinner_task_type= (Spinner)findViewById(R.id.spinner_task_type);
        TextView WORK_START_DATE= (TextView)findViewById(R.id.WORK_START_DATE);
        TextView WORK_START_TIME= (TextView)findViewById(R.id.WORK_START_TIME);
        TextView WORK_END_DATE= (TextView)findViewById(R.id.WORK_END_DATE);
        TextView WORK_END_TIME= (TextView)findViewById(R.id.WORK_END_TIME);
        EditText input_car_client_id= (EditText)findViewById(R.id.input_car_client_id);
        EditText SELL_DET_NOTES= (EditText)findViewById(R.id.SELL_DET_NOTES);

        Map<String, String> sellDet_map = new HashMap<String, String>();
        sellDet_map.put("GOOD_ID", SELL_DET_GOOD_ID.getText().toString());
        sellDet_map.put("L1", SELL_DET_NAME.getText().toString());
        sellDet_map.put("PRINT_CODE", input_good.getText().toString());
        sellDet_map.put("AMOUNT", SELL_DET_AMOUNT.getText().toString());
        sellDet_map.put("MEASURE_ID", measure_id_list.get(SELL_DET_MEASURE_ID.getSelectedItemPosition()).toString());
        // For document type "K" the price with rate is sent under the SELL_PRICE_WO_DISCOUNT key;
        // for all other types the price without rate is sent.
        if(DOC_TYPE.equals("K")) {
            sellDet_map.put("SELL_PRICE_WO_DISCOUNT", SELL_DET_SELL_PRICE_W_PVN.getText().toString());
        }
        else {
            sellDet_map.put("SELL_PRICE_WO_DISCOUNT", SELL_DET_SELL_PRICE_WO_DISCOUNT.getText().toString());
        }
        sellDet_map.put("DISCOUNT", SELL_DET_DISCOUNT.getText().toString());
        sellDet_map.put("PVN_ID", pvn_id.get(SELL_DET_PVN_RATE.getSelectedItemPosition()).toString());
        sellDet_map.put("STOCK_NR", stock_name_id.get(SELL_DET_STOCK_NR.getSelectedItemPosition()).toString());
        String check_value = "0";
        if(from_stock.isChecked()){
            check_value = "1";
        }
        sellDet_map.put("ADD_FROM_STOCK", check_value);
        sellDet_map.put("SELL_DOC_ID", sell_doc_id);
        sellDet_map.put("SELL_DET_ID", sell_det_id);

        // Service tasks:
        Integer task_type_index = spinner_task_type.getSelectedItemPosition();
        // Position 0 of the task type spinner sends an empty status; any other position sends its
        // abbreviation.
        sellDet_map.put("COMPLETION_STATUS_detail", task_type_index > 0 ? task_type_abbr.get(task_type_index)+"" : "");
        sellDet_map.put("FACILITY", input_car_client_id.getText().toString());
        sellDet_map.put("startDate", WORK_START_DATE.getText().toString());
        sellDet_map.put("startTime", WORK_START_TIME.getText().toString());
        sellDet_map.put("endDate", WORK_END_DATE.getText().toString());
        sellDet_map.put("endTime", WORK_END_TIME.getText().toString());
        sellDet_map.put("SELL_DET_NOTES", SELL_DET_NOTES.getText().toString());

        // Each ticked worker is sent under its own indexed key, for example id "7" as
        // SELL_DET_WORKER_ID[7] with value "7"; unticked workers are only logged.
        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                Log.v("WORKER_CHECKED",workers_id_arr.get(i));
                sellDet_map.put("SELL_DET_WORKER_ID[" + workers_id_arr.get(i) + "]", workers_id_arr.get(i));
            }
            else {
                Log.v("FALSE",i+"");
                Log.v("WORKER_UNCHECKED", workers_id_arr.get(i));
            }
        }
        Spinner batch_number = (Spinner)findViewById(R.id.batch_number);
        // A batch is sent only when there is a batch list, together with the previous batch number
        // so both old and new are sent.
        if(!BATCH_NUMBERS.equals("")) {
            int selectedItem =  batch_number.getSelectedItemPosition();
            if (selectedItem > -1) {
                String batch = batches[selectedItem];
                sellDet_map.put("OLD_BATCH_NUMBER", BATCH_NUMBER);
                sellDet_map.put("BATCH_NUMBER", batch);
            }
        }

        sellDet_map.put("user_id",user_id+"");
        String message = getString(R.string.saving_sell_det);
        Request request = new Request("saveSellDet", sellDet_map, sell_detedit.this, false, message, true);
        request.delegate = sell_detedit.this;
        request.execute();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the scanner started from the camera icon; a scanned code is sent as
        // "addSellDetByBarcode" like a typed scan, but with true as the fourth Request argument
        // instead of false.
        if (requestCode == 2) {
            Log.v("FinishActivity","2");
            if (data != null) {
                String barcode = data.getStringExtra("barcode");
                Map<String, String> goods_map = new HashMap<String, String>();
                goods_map.put("L1", barcode);
                goods_map.put("USER_ID", user_id + "");
                goods_map.put("DOC_STOCK_NR", DOC_STOCK_NR + "");
                goods_map.put("SELL_DOC_ID", sell_doc_id);
                String message = getString(R.string.add_sell_det_by_barcode);
                Request request = new Request("addSellDetByBarcode", goods_map, sell_detedit.this, true, message, true);
                request.delegate = sell_detedit.this;
                request.execute();
            }
        }
    }
    /**
     * Builds the batch spinner from BATCH_NUMBERS and selects BATCH_NUMBER. It hides the spinner
     * when there are no batches and, when batches are shown, locks the goods field for existing
     * lines.
     */
    public void loadBatches() {
        // Makes sure the line's own batch is in the list. Whole entries are compared, so "12"
        // is not found in "123". An empty list gains a leading comma, for example "" becomes
        // ",5".
        if(!Arrays.asList(BATCH_NUMBERS.split(",")).contains(BATCH_NUMBER)) {
            BATCH_NUMBERS = BATCH_NUMBERS + "," + BATCH_NUMBER ;
        }

        // Spinner positions index into batches, which saveSellDet reads at the selected position.
        batches = BATCH_NUMBERS.split(",");
        TextView batch_number_title = (TextView) findViewById(R.id.batch_number_title);
        Spinner batch_number = (Spinner) findViewById(R.id.batch_number);


        // With an empty batch list and an empty current batch the text stays "", so the batch
        // title and spinner are hidden.
        if(BATCH_NUMBERS.equals("")){
            batch_number_title.setVisibility(View.GONE);
            batch_number.setVisibility(View.GONE);
        }
        else{
            batch_number_title.setVisibility(View.VISIBLE);
            batch_number.setVisibility(View.VISIBLE);
            // When batches are shown, the goods field stays editable only for a new line ("0").
            if(sell_det_id.equals("0")) {
                findViewById(R.id.input_good).setEnabled(true);
            }
            else {
                findViewById(R.id.input_good).setEnabled(false);
            }
            }
        Log.v("batches",BATCH_NUMBERS);
        ArrayAdapter myAdapter = new ArrayAdapter(this, R.layout.spinner_row, batches);
        batch_number.setAdapter(myAdapter);
        // Preselects the current batch; for example "A1,B2" with current batch "B2" selects
        // position 1.
        int batchIndex = Arrays.asList(batches).indexOf(BATCH_NUMBER);
        if(batchIndex>-1){
            batch_number.setSelection(batchIndex);
        }
        }

}
