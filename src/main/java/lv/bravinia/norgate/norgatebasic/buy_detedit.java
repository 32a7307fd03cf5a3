/*
 * Edits one line of a purchase document: when buy_det_id is above zero the form is prefilled from
 * intent extras, otherwise it starts empty for a new line. Typing into the good field searches the
 * local GOODS table. Choosing a result fills the code, name, price and VAT from that row. Each
 * pick of a good, and opening an existing line, asks the server for the good's package measures,
 * which processFinish turns into three aligned lists behind the measure spinner. Save, delete and
 * measure requests go through Request with this activity as delegate, and processFinish branches
 * on the request name; a save or delete reply closes the screen.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class buy_detedit extends AppCompatActivity implements AsyncResponse {

    /**
     * Ids arrive as strings from intent extras; a buy_det_id of "0" marks a new line, and any
     * value above zero marks an existing line to edit.
     */
    String buy_doc_id = "0";
    String DOC_STOCK_NR = "0";
    String buy_det_id = "0";
    String host = "";
    int user_id = 0;
    String DOC_TYPE = "";
    /**
     * Warehouse id of the line; it stays "0" for a new line and may hold the text "null", which
     * onCreate maps to stock spinner position 0.
     */
    String stock_nr = "0";
    String good_id = "";
    /**
     * Default VAT percent for a new line; onCreate preselects the VAT spinner by finding this
     * exact text in pvn_percent.
     */
    String pvn_rate = "21";
    /**
     * pvn_id and pvn_percent come from the intent as aligned lists: the same position holds a
     * rate's id and its percent label, so a good's PVN_ID is turned into a spinner position
     * through pvn_id.
     */
    ArrayList<Integer> pvn_id = new ArrayList<Integer>();
    List<String> pvn_percent;
    /**
     * Aligned with the stock_list labels shown in spinner_stock, so a spinner position picks the
     * warehouse id at the same index.
     */
    ArrayList<Integer> stock_name_id = new ArrayList<Integer>();

    /**
     * Parallel lists filled row by row by the search watcher; index i in each list refers to the
     * same GOODS row, so they must be cleared and refilled together.
     */
    ArrayList<String> GOOD_NAMES = new ArrayList<>();
    ArrayList<String> GOOD_IDS = new ArrayList<>();
    ArrayList<String> GOOD_MIXED_NAMES = new ArrayList<>();
    ArrayList<String> MEASURES = new ArrayList<>();
    ArrayList<String> NAMES = new ArrayList<>();
    ArrayList<String> OUR_PRICES = new ArrayList<>();
    ArrayList<String> PVNS = new ArrayList<>();
    /**
     * Read on a dropdown pick; while it is empty the picked amount falls back to 1.
     */
    ArrayList<String> AMOUNT_ARRAY = new ArrayList<>();
    ArrayList<String> STOCK_NRS = new ArrayList<>();
    ArrayList<String> CODES = new ArrayList<>();
    /**
     * Three lists aligned by index: position 0 holds the good's base measure with id "0" and unit
     * count "0", then one entry per package from the server, and the measure spinner position
     * indexes all three.
     */
    ArrayList<String> packagemeasures = new ArrayList<String>();
    ArrayList<String> packagesunitcounts = new ArrayList<String>();
    ArrayList<String> packagemeasuresids = new ArrayList<String>();
    /**
     * Set from intent extras in edit mode; PACKAGING_ID is used again when the package list
     * arrives to reselect the saved package.
     */
    String PACKAGING_AMOUNT = "0";
    String PACKAGING_ID = "0";
    /**
     * Setting read from preferences; the batch number fields are shown for any value other than
     * "0".
     */
    private String SHOW_BATCH_NUMBER;

    boolean input_good_interacting = true;

    /**
     * Reads settings and intent extras, prefills the form in edit mode, fills the VAT and stock
     * spinners, and wires search, pick, save and delete. The intent must carry buy_doc_id,
     * DOC_STOCK_NR, buy_det_id and the lists pvn_id, pvn_percent, stock_name_id and stock_list, or
     * the later list reads fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_detedit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // user_id defaults to 0 when the preference is absent and is sent with every request this
        // screen makes.
        SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        host = sp.getString("host", "");
        user_id = sp.getInt("user_id", 0);
        SHOW_BATCH_NUMBER = sp.getString("BATCH_NUMBER", "0");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.buy_detedit));

        Intent intent = getIntent();
        buy_doc_id = intent.getExtras().getString("buy_doc_id");
        DOC_STOCK_NR = intent.getExtras().getString("DOC_STOCK_NR");
        buy_det_id = intent.getExtras().getString("buy_det_id");

        Log.v("BUY_DOC_ID", "" + buy_doc_id);

        Log.v("BUY_DOC_ID", "test");

        // The comparison ignores case, so "0" is the only value that keeps the batch fields at
        // their layout visibility.
        if (!SHOW_BATCH_NUMBER.equalsIgnoreCase("0")) {
            findViewById(R.id.buy_det_batch_nr_title).setVisibility(View.VISIBLE);
            findViewById(R.id.BUY_DET_BATCH_NR).setVisibility(View.VISIBLE);
        }

        // Integer.parseInt throws on a non-numeric id; a positive id switches to edit mode, which
        // fills every field from extras and shows the delete button.
        if (Integer.parseInt(buy_det_id) > 0) {
            String BUY_DET_AMOUNT = intent.getExtras().getString("BUY_DET_AMOUNT");
            DOC_TYPE = intent.getExtras().getString("DOC_TYPE");
            // Square brackets are stripped from the code and name before they are shown.
            String BUY_DET_CODE = intent.getExtras().getString("BUY_DET_CODE").replace("[", "").replace("]", "");
            String BUY_DET_NAME = intent.getExtras().getString("BUY_DET_NAME").replace("[", "").replace("]", "");
            String BUY_DET_DISCOUNT = intent.getExtras().getString("BUY_DET_DISCOUNT");
            String BUY_DET_OUR_PRICE = intent.getExtras().getString("BUY_DET_OUR_PRICE");
            stock_nr = intent.getExtras().getString("BUY_DET_STOCK_NR");
            String BUY_DET_TOTAL = intent.getExtras().getString("BUY_DET_TOTAL");
            good_id = intent.getExtras().getString("BUY_DET_GOOD_ID");
            pvn_rate = intent.getExtras().getString("BUY_DET_PVN_RATE");
            String BUY_DET_MEASURE_ID = intent.getExtras().getString("BUY_DET_MEASURE_ID");
            String BUY_DET_BATCH_NUMBER = intent.getExtras().getString("BUY_DET_BATCH_NUMBER");
            PACKAGING_ID = intent.getExtras().getString("PACKAGING_ID");
            PACKAGING_AMOUNT = intent.getExtras().getString("PACKAGING_AMOUNT");
            Log.v("pvn_rate", pvn_rate);

            if (!pvn_rate.trim().equals("null")) {
                Float pvn = Float.parseFloat(pvn_rate);
            }

            AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.input_good);
            actv.setText(BUY_DET_CODE);
            EditText et = (EditText) findViewById(R.id.BUY_DET_GOOD_ID);
            et.setText(good_id);
            et = (EditText) findViewById(R.id.BUY_DET_NAME);
            et.setText(BUY_DET_NAME);
            et = (EditText) findViewById(R.id.BUY_DET_AMOUNT);
            // A line saved in a package shows its package amount, e.g. PACKAGING_ID "5" with
            // PACKAGING_AMOUNT "2" shows 2; with PACKAGING_ID "0" the base amount is shown.
            if (!PACKAGING_ID.equals("0")) {
                et.setText(PACKAGING_AMOUNT + "");
            } else {
                et.setText(BUY_DET_AMOUNT + "");
            }
            et = (EditText) findViewById(R.id.BUY_DET_OUR_PRICE);
            et.setText(BUY_DET_OUR_PRICE + "");
            et = (EditText) findViewById(R.id.BUY_DET_DISCOUNT);
            et.setText(BUY_DET_DISCOUNT + "");
            et = (EditText) findViewById(R.id.BUY_DET_BATCH_NR);
            et.setText(BUY_DET_BATCH_NUMBER);
            Button bt = (Button) findViewById(R.id.delete_buydet);
            bt.setVisibility(View.VISIBLE);
            // Measures for the saved good are requested here; the reply handled in processFinish
            // fills the measure spinner and reselects PACKAGING_ID.
            Map<String, String> values = new HashMap<>();
            values.put("GOOD_ID", good_id);
            values.put("user_id", "" + user_id);
            String loadingData = getString(R.string.getMeasures);
            Request request = new Request("getPackageMeasures", values,
                    this, false, loadingData, true);
            request.delegate = this;
            request.execute();
        }
        Log.v("sstock_nr", stock_nr);
        pvn_id = intent.getExtras().getIntegerArrayList("pvn_id");
        pvn_percent = intent.getExtras().getStringArrayList("pvn_percent");

        stock_name_id = intent.getExtras().getIntegerArrayList("stock_name_id");

        List<String> stock_list = intent.getExtras().getStringArrayList("stock_list");

        String[] pvn_names = pvn_percent.toArray(new String[0]);

        Spinner s = (Spinner) findViewById(R.id.spinner_BUY_DET_PVN_RATE);
        ArrayAdapter adapter_pvn = new ArrayAdapter(this, R.layout.spinner_row, pvn_names);
        s.setAdapter(adapter_pvn);
        // Selects the VAT rate by its text, so a new line opens on "21" when that label is in
        // pvn_percent.
        s.setSelection(pvn_percent.indexOf(pvn_rate));

        String[] stock_nm = stock_list.toArray(new String[0]);
        Spinner sl = (Spinner) findViewById(R.id.spinner_stock);
        ArrayAdapter adapter_st = new ArrayAdapter(this, R.layout.spinner_row, stock_nm);
        sl.setAdapter(adapter_st);
        int position_stock = 0;
        Log.v("sstock_nr", stock_nr);

        // The text "null" keeps position 0; otherwise the position is that of the id in
        // stock_name_id, e.g. ids [0, 3, 7] with stock_nr "7" select position 2.
        if (!stock_nr.equals("null")) {
            position_stock = stock_name_id.indexOf(Integer.parseInt(stock_nr));
        }
        sl.setSelection(position_stock);

        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.input_good);

        // Picking a suggestion copies the matching GOODS row into the form and reloads package
        // measures for that good.
        textView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        input_good_interacting = false;
                        // The clicked position is relative to the adapter's filtered list, so it
                        // is remapped by finding the clicked text in GOOD_MIXED_NAMES; duplicate
                        // mixed names resolve to the first matching row.
                        position = GOOD_MIXED_NAMES.indexOf(parent.getItemAtPosition(position));
                        final String temp_good_id = GOOD_IDS.get(position);
                        final String temp_btn_code_print = CODES.get(position);
                        final String sunit_ot_l1 = NAMES.get(position);
                        final Float temp_price = Float.parseFloat(OUR_PRICES.get(position));
                        final Integer pvn_id_get = Integer.parseInt(PVNS.get(position));
                        // The good's VAT position is looked up in pvn_id and selected in the VAT
                        // spinner below.
                        final Integer pvn_nr = pvn_id.indexOf(pvn_id_get);
                        Float amount = 1f;
                        if (AMOUNT_ARRAY.size() > 0) {
                            amount = Float.parseFloat(AMOUNT_ARRAY.get(position));
                        }
                        Spinner spinner = (Spinner) findViewById(R.id.spinner_BUY_DET_PVN_RATE);
                        // If the good's PVN_ID is not in pvn_id, the VAT spinner keeps its current
                        // choice.
                        if (pvn_nr > -1) {
                            spinner.setSelection(pvn_nr);
                        }
                        AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
                        input_good.setText(temp_btn_code_print);
                        EditText et = (EditText) findViewById(R.id.BUY_DET_GOOD_ID);
                        et.setText(temp_good_id);
                        et = (EditText) findViewById(R.id.BUY_DET_NAME);
                        et.setText(sunit_ot_l1);
                        // A fresh pick resets amount to 1 and discount to 0, takes the price from
                        // the row's OUR_PRICE, then fetches the new good's package measures.
                        et = (EditText) findViewById(R.id.BUY_DET_AMOUNT);
                        et.setText("1");
                        et = (EditText) findViewById(R.id.BUY_DET_OUR_PRICE);
                        et.setText(temp_price + "");
                        et = (EditText) findViewById(R.id.BUY_DET_DISCOUNT);
                        et.setText("0");
                        Map<String, String> values = new HashMap<>();
                        values.put("GOOD_ID", temp_good_id);
                        values.put("user_id", "" + user_id);
                        String loadingData = getString(R.string.getMeasures);
                        Request request = new Request("getPackageMeasures", values,
                                buy_detedit.this, false, loadingData, true);
                        request.delegate = buy_detedit.this;
                        request.execute();
                    }
                });

        // Runs a local GOODS search on each edit of the good field and rebuilds the dropdown from
        // the result.
        TextWatcher watcher = new TextWatcher() {
            private final long DELAY = 700;
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                final String buff = s.toString();
                // Text containing a newline is ignored, and fewer than three characters run no
                // query: "ab" does nothing, "abc" searches.
                if (!s.toString().contains("\n")) {

                    if (buff.length() > 2) {

                        // Searching only while the field has focus and is not completing keeps
                        // text written by a dropdown pick, or set while another view has focus,
                        // from starting a new search.
                        if (getCurrentFocus() == textView) {
                            if (textView.isPerformingCompletion()) {
                            } else {

                                Map<String, String> values = new HashMap<>();
                                DBManager dbManager = new DBManager(buy_detedit.this);
                                dbManager.open();
                                // single quotes are doubled so the typed text stays inside the SQL literal
                                String term = s.toString().toUpperCase().replace("'", "''");
                                // The code matches anywhere while the mixed name matches only as a
                                // prefix: "ABC" finds code "XABCY" and mixed name "ABC LTD" but
                                // not mixed name "XABC".
                                String sql = "SELECT GOODS._id, GOODS.NAME, GOODS.CODE1, GOODS.OUR_PRICE, " +
                                        "GOODS.GOOD_ID, COALESCE(GOODS.MEASURE_ID,0) MEASURE_ID, " +
                                        "GOODS.MIXED_NAME, GOODS.GOOD_SELL_PRICE_FINAL, GOODS.PVN_ID " +
                                        "FROM GOODS WHERE  UPPER(GOODS.CODE1) LIKE '%" + term + "%' " +
                                        "OR UPPER(GOODS.MIXED_NAME) LIKE '" + term + "%'";

                                // The values map is empty because the whole condition is already
                                // in the SQL text.
                                Cursor cursor = dbManager.fetchRaw(sql, values, "", "OR");
                                Log.v("DbgRawSql", sql);
                                cursor.moveToFirst();
                                // All seven lists are cleared before refilling so that one index
                                // keeps pointing to one row across them.
                                GOOD_MIXED_NAMES.clear();
                                GOOD_IDS.clear();
                                MEASURES.clear();
                                NAMES.clear();
                                OUR_PRICES.clear();
                                PVNS.clear();
                                CODES.clear();
                                while (!cursor.isAfterLast()) {
                                    GOOD_MIXED_NAMES.add(cursor.getString(cursor.getColumnIndex("MIXED_NAME")));
                                    GOOD_IDS.add(cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                                    // COALESCE already turns SQL NULL into 0; the text "null" is
                                    // mapped to "0" as well.
                                    if (cursor.getString(cursor.getColumnIndex("MEASURE_ID")).equals("null")) {
                                        MEASURES.add("0");
                                    } else {
                                        MEASURES.add(cursor.getString(cursor.getColumnIndex("MEASURE_ID")));
                                    }

                                    NAMES.add(cursor.getString(cursor.getColumnIndex("NAME")));
                                    OUR_PRICES.add(cursor.getString(cursor.getColumnIndex("OUR_PRICE")));
                                    PVNS.add(cursor.getString(cursor.getColumnIndex("PVN_ID")));
                                    CODES.add(cursor.getString(cursor.getColumnIndex("CODE1")));
                                    cursor.moveToNext();

                                }
                                Log.v("DbgNAMES", NAMES.toString());
                                Log.v("DbgNAMES", GOOD_MIXED_NAMES.toString());
                                // A new adapter over the fresh names replaces the old one, and
                                // showDropDown opens the list without waiting for the widget's own
                                // filtering.
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                        (buy_detedit.this, android.R.layout.simple_dropdown_item_1line,
                                                GOOD_MIXED_NAMES);
                                AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.input_good);
                                actv.setAdapter(adapter);
                                actv.showDropDown();
                                // The cursor and database are closed only after every row has been
                                // copied into the lists.
                                cursor.close();
                                dbManager.close();
                            }
                        }

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        textView.addTextChangedListener(watcher);


        Button btn = (Button) findViewById(R.id.save_buydet);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBuyDet();
            }
        });

        // Deletes by BUY_DET_ID; this button is made visible only in edit mode, where buy_det_id
        // is above zero.
        btn = (Button) findViewById(R.id.delete_buydet);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
                Map<String, String> values = new HashMap<>();
                values.put("BUY_DET_ID", buy_det_id);
                values.put("user_id", "" + user_id);
                String loadingData = getString(R.string.deletingSellDet);
                Request request = new Request("deleteBuyDet", values,
                        buy_detedit.this, false, loadingData, true);
                request.delegate = buy_detedit.this;
                request.execute();
            }
        });

    }

    /**
     * Collects the form into request values and sends saveBuyDet; BUY_DET_ID "0" goes out for a
     * new line and the real id for an edited one.
     */
    public void saveBuyDet() {
        AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
        EditText et, et2, et3, et4, et5, et6;
        Spinner choosed_pvn, stock;
        et = (EditText) findViewById(R.id.BUY_DET_GOOD_ID);
        et2 = (EditText) findViewById(R.id.BUY_DET_NAME);
        et3 = (EditText) findViewById(R.id.BUY_DET_AMOUNT);
        et4 = (EditText) findViewById(R.id.BUY_DET_OUR_PRICE);
        et5 = (EditText) findViewById(R.id.BUY_DET_DISCOUNT);
        et6 = (EditText) findViewById(R.id.BUY_DET_BATCH_NR);
        choosed_pvn = (Spinner) findViewById(R.id.spinner_BUY_DET_PVN_RATE);
        stock = (Spinner) findViewById(R.id.spinner_stock);
        Map<String, String> values = new HashMap<>();
        values.put("GOOD_ID", et.getText().toString());
        values.put("L1", et2.getText().toString());
        values.put("PRINT_CODE", input_good.getText().toString());
        values.put("AMOUNT", et3.getText().toString());
        values.put("OUR_PRICE", et4.getText().toString());
        values.put("DISCOUNT", et5.getText().toString());
        values.put("BATCH_NUMBER", et6.getText().toString());

        values.put("PVN_ID", pvn_percent.get(choosed_pvn.getSelectedItemPosition()).toString());
        // The stock spinner position is turned into a warehouse id through stock_name_id, which is
        // aligned with the spinner labels.
        values.put("STOCK_NR", stock_name_id.get(stock.getSelectedItemPosition()).toString());
        values.put("BUY_DOC_ID", buy_doc_id + "");
        values.put("BUY_DET_ID", buy_det_id);
        values.put("user_id", "" + user_id);
        Spinner spinner = (Spinner) findViewById(R.id.spinner_MEASURE_L1);

        // Package fields are added only after the measures list has loaded; choosing position 0
        // sends PACKAGE_ID "0" and UNIT_COUNT "0" with the base measure name.
        if (spinner.getSelectedItemPosition() > -1 && packagemeasuresids.size() > 0) {
            values.put("PACKAGE_ID", packagemeasuresids.get(spinner.getSelectedItemPosition()));
            values.put("UNIT_COUNT", packagesunitcounts.get(spinner.getSelectedItemPosition()));
            values.put("PACKAGING_NAME", packagemeasures.get(spinner.getSelectedItemPosition()));

        }

        // Stock spinner position 0 counts as no stock chosen: a toast is shown and nothing is
        // sent.
        if (stock.getSelectedItemPosition()!=0){


            String loadingData = getString(R.string.saving_buy_det);
            Request request = new Request("saveBuyDet", values, this, false, loadingData, true);
            request.delegate = buy_detedit.this;
            request.execute();
        }else {
            Toast.makeText(this,getString(R.string.no_stock_choosed_to), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Closes the screen on the toolbar up arrow; returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * Handles replies by the name each Request was created with: saves and deletes close the
     * screen, and package measures rebuild the measure spinner.
     */
    @Override
    public void processFinish(String json, String TABLE_HEADER, List<HashMap<String, String>> parsed_json

    ) throws JSONException {
        if (TABLE_HEADER.equals("saveBuyDet")) {
           finish();
        } else if (TABLE_HEADER.equals("deleteBuyDet")) {
            finish();
        }else if (TABLE_HEADER.equals("getPackageMeasures")) {
            // E.g. measure_name "kg" with one package {PACKAGING_ID "5", UNIT_COUNT "10",
            // PACKAGING_MEASURE "box"} gives ids ["0","5"], counts ["0","10"] and names
            // ["kg","box"].
            JSONObject response = new JSONObject(json);
            String main_measure = response.getString("measure_name");
            String pack_meas = response.getString("packages");
            JSONArray json_array_measures = new JSONArray(pack_meas);
            // New lists replace the old ones, so a reply for a newly picked good drops the
            // previous good's packages, with the base measure at index 0.
            packagemeasures = new ArrayList<String>();
            packagesunitcounts = new ArrayList<String>();
            packagemeasuresids = new ArrayList<String>();
            packagemeasuresids.add("0");
            packagesunitcounts.add("0");
            packagemeasures.add(main_measure);

            for (int i = 0; i < json_array_measures.length(); i++){
                JSONObject temp_obj = (JSONObject)json_array_measures.get(i);
                packagemeasuresids.add(temp_obj.getString("PACKAGING_ID"));
                packagesunitcounts.add(temp_obj.getString("UNIT_COUNT"));
                packagemeasures.add(temp_obj.getString("PACKAGING_MEASURE"));

            }

            if (packagemeasures.size()>0){
                String[] names = packagemeasures.toArray(new String[0]);
                Spinner s = (Spinner) findViewById(R.id.spinner_MEASURE_L1);
                ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_row, names);
                s.setAdapter(adapter);
                // Reselects the saved package: PACKAGING_ID "0" picks the base measure at 0, "5"
                // in the example above picks 1, and an id not in the list leaves the spinner's
                // default choice.
                int select_pos =  packagemeasuresids.indexOf(PACKAGING_ID);

                if (select_pos>-1) {
                    s.setSelection(select_pos);
                }
            }


        }
    }

}
