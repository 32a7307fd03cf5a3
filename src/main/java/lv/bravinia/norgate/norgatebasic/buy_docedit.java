/*
 * Screen for creating or editing one purchase document and its lines. onCreate reads stocks,
 * document types, payment types, VAT rates and measures from the local database into index-aligned
 * id and label lists and fills the spinners from them. For an existing document (buy_doc_id above
 * 0), onResume sends a getBuyDoc Request. Its reply reaches processFinish, which sets stock_nr,
 * pvn_rate, doc_type and doc_pay_type, reselects the spinners and builds the detail and collection
 * lists. The save and delete buttons send saveBuyDoc and deleteBuyDoc requests, whose replies come
 * back through the same processFinish and are told apart by the task name. A bottom navigation bar
 * switches between the document, detail and collection panels.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.LayoutInflater;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that every Request started here hands its reply to processFinish on
 * this activity, with the task name that was given to the Request.
 */
public class buy_docedit extends AppCompatActivity implements AsyncResponse {

    private String task_type;
    private String host;
    private String starting_doc_nr;
    private String starting_doc_ser_nr;
    /**
     * Stock id to preselect in the stock spinner. fillStock replaces it with user_stock_id for a
     * new document, and processFinish sets it from the STOCK_NR of a loaded document.
     */
    private int stock_nr;
    private int user_stock_id;
    private int user_id;
    private int offline;
    /**
     * VAT rate to preselect. fillVAT forces 21 for a new document; a loaded document sets it from
     * PVN_RATE, and -1 stands for the without-VAT row.
     */
    private int pvn_rate;
    /**
     * Document id from the starting Intent; 0 means a new document. A successful first save
     * replaces it with the id returned by the server.
     */
    private int buy_doc_id;
    private TextView mTextMessage;
    private String doc_type;
    private String doc_pay_type;
    /**
     * doc_type_abr and doc_type_names are filled row by row together, so a spinner position
     * indexes both lists; the abbreviation is what gets saved.
     */
    List<String> doc_type_abr = new ArrayList<String>();
    List<String> doc_type_names = new ArrayList<String>();
    /**
     * Same pairing as the document type lists: the spinner shows the names, and the abbreviation
     * at the selected position is sent as DOC_PAY_TYPE.
     */
    List<String> doc_pay_type_abr = new ArrayList<String>();
    List<String> doc_pay_type_names = new ArrayList<String>();
    /**
     * pvn_id and pvn_percent stay index-aligned. A PVN_PERCENT of "-1" is stored as the localized
     * wo_vat label with id -1, so the spinner shows text instead of the number.
     */
    ArrayList<Integer> pvn_id = new ArrayList<Integer>();
    ArrayList<String> pvn_percent = new ArrayList<String>();
    /**
     * stock_name_id holds the stock id for each label in stock_list at the same index; the
     * selected spinner position is turned into an id through this list.
     */
    ArrayList<Integer> stock_name_id = new ArrayList<Integer>();
    ArrayList<String> stock_list = new ArrayList<String>();
    /**
     * Filled from the MEASURES table in onCreate, with one id and one default name per row at
     * matching indexes.
     */
    ArrayList<Integer> measure_id = new ArrayList<Integer>();
    ArrayList<String> measure_name = new ArrayList<String>();
    private int hourOfDayWS; // datuma izr sakuma laiks
    private int minuteWS;
    private int yearWS;
    private int monthWS;
    private int dayWS;
    private int hourOfDayWE;// datuma izr beigu laiks
    private int minuteWE;
    private int yearWE;
    private int monthWE;
    private int dayWE;
    ListView listView;
    ListView listView_collection;
    /**
     * Rows for the detail list. Index 0 is a column-title row added after the lines, so the row at
     * list position n is the nth line.
     */
    List<HashMap<String, String>> listHash1;
    /**
     * Rows for the collection list. It holds the same HashMap objects as listHash1, plus its own
     * title row at index 0.
     */
    List<HashMap<String, String>> listHash2;
    /**
     * BATCH_NUMBER preference read in onCreate. Any value other than "0" (ignoring case) makes the
     * batch column visible in the detail rows.
     */
    private String SHOW_BATCH_NUMBER;
    /**
     * Filter for DBManager.fetch. It holds DOCUMENT_TYPE=BUY only for the DOC_TYPES query and is
     * cleared right after, so the later lookups get an empty filter.
     */
    private Map<String,String> map = new HashMap<String, String>();
    /**
     * Seed for the date picker. They are fields so the click listener can set them; if parsing the
     * shown date fails, they keep their earlier values, which start at 0.
     */
    private int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_buy_docedit);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // The listener below shows one of three panels per menu item. The save button also
            // calls it by clicking the document item.
            BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            navigation.setItemBackgroundResource(R.drawable.white);

            // The add-line icon opens buy_detedit with buy_det_id "0" for a new line. It passes
            // the document's selected stock id and the VAT and stock lookup lists, so the line
            // editor gets the same choices.
            ImageView new_detail = (ImageView) findViewById(R.id.add_new_detail);
            new_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent =new Intent(buy_docedit.this,buy_detedit.class);
                    // buy_doc_id goes out as a String extra here and from the detail click
                    // handler, but as an int extra to BuyCollectActivity, so each receiver must
                    // read the type it is given.
                    myIntent.putExtra("buy_doc_id",""+buy_doc_id);
                    myIntent.putExtra("buy_det_id","0");
                    Spinner sp = (Spinner)findViewById(R.id.spinner_stock);
                    Integer doc_stock_position = sp.getSelectedItemPosition(); // stock drop down sel id get
                    // The selected spinner position is turned into a stock id through
                    // stock_name_id, which has the same order as the spinner labels.
                    myIntent.putExtra("DOC_STOCK_NR",""+stock_name_id.get(doc_stock_position));
                    myIntent.putIntegerArrayListExtra("pvn_id", pvn_id);
                    myIntent.putStringArrayListExtra("pvn_percent", pvn_percent);
                    myIntent.putIntegerArrayListExtra("stock_name_id", stock_name_id);
                    myIntent.putStringArrayListExtra("stock_list", stock_list);
                    // The result is not read in this class. Coming back runs onResume, which
                    // reloads the document and its lines when buy_doc_id is above 0.
                    startActivityForResult(myIntent,2);
                }
            });

            // The document panel is shown first, matching the navigation item that shows
            // documentLayout and hides the other two panels.
            View documentLayout = findViewById(R.id.documentLayout);
            documentLayout.setVisibility(View.VISIBLE);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.buy_docedit));

            Intent myIntent = getIntent();
            // host, user_id and user_stock_id come from the shared MyPrefsFile store. user_id is
            // added to every request, and user_stock_id is the default stock for new documents.
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            host = prefs.getString("host", "");
            user_id = prefs.getInt("user_id", 0);
            user_stock_id = prefs.getInt("user_stock_id", 0);
            SHOW_BATCH_NUMBER=prefs.getString("BATCH_NUMBER", "0");

            // getInt returns 0 when the Intent has no buy_doc_id extra, which this screen treats
            // as a new document. getExtras itself must not be null.
            buy_doc_id = myIntent.getExtras().getInt("buy_doc_id");
            offline=0;

            listView = (ListView) findViewById(R.id.listView_sellDet);
            listView_collection = (ListView) findViewById(R.id.listView_collection);

            LayoutInflater inflater = getLayoutInflater();
            // The footer_buy_collect layout is added as a header of the collection list. This
            // moves every adapter position there up by one, which the collection click handler
            // undoes.
            View footer_elements = inflater.inflate(R.layout.footer_buy_collect, null);
            listView_collection.addHeaderView(footer_elements);


            // Opens the collection screen for the whole document. The per-line entry point is the
            // collection list click handler in processFinish.
            Button collect = (Button) findViewById(R.id.collect);
            collect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("test","collect");
                    Intent myIntent =new Intent(buy_docedit.this,BuyCollectActivity.class);
                    myIntent.putExtra("buy_doc_id",buy_doc_id);
                    startActivityForResult(myIntent,2);
                }
            });

            // Starts the date field at today's date in dd.MM.yyyy form. This is also the format
            // the date picker parses and that BUY_DATE is saved in.
            final TextView txtsellDate = (TextView) findViewById(R.id.sellDate);
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the increment. For day 5 and MONTH 2 the text
            // starts "05.03.".
            int curMonth = Calendar.getInstance().get(Calendar.MONTH);
            ++curMonth;
            txtsellDate.setText(zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))+"."+ zeroNumber(curMonth)+"."+Calendar.getInstance().get(Calendar.YEAR));
            // All lookup queries below run on one open DBManager inside a single transaction. The
            // transaction is closed and the database released after the measures are read.
            DBManager dbm = new DBManager(buy_docedit.this);
            dbm.open();
            dbm.beginTransaction();
            // An empty filter map fetches every stock row. The rows fill stock_list and
            // stock_name_id in cursor order.
            Cursor cursor = dbm.fetch("STOCKS", new String[] {"_id", "STOCK_NAME_ID", "STOCK_NAME"}, new HashMap<String, String>(), "=", "and");
            // moveToFirst on an empty cursor leaves it after the last row, so the loop body never
            // runs and the list stays empty. The same pattern is used for each lookup below.
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false){
                stock_list.add(cursor.getString(cursor.getColumnIndex("STOCK_NAME")));
                stock_name_id.add(cursor.getInt(cursor.getColumnIndex("STOCK_NAME_ID")));
                cursor.moveToNext();
            }
            cursor.close();
            // At this point buy_doc_id alone decides the preselected stock. For an existing
            // document stock_nr is still 0 until the getBuyDoc reply calls fillStock again.
            fillStock();

            // Restricts the document type query to rows whose DOCUMENT_TYPE is BUY.
            map.put("DOCUMENT_TYPE", "BUY");

            cursor = dbm.fetch("DOC_TYPES", new String[] {"_id", "TITLE", "ABR", "NEW_DEFAULT"}, map, "=", "and");
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false){
                doc_type_names.add(cursor.getString(cursor.getColumnIndex("TITLE")));
                doc_type_abr.add(cursor.getString(cursor.getColumnIndex("ABR")));
                // The NEW_DEFAULT row becomes the preselected type only for a new document. If
                // several rows carry "1", the last one read wins.
                if(cursor.getString(cursor.getColumnIndex("NEW_DEFAULT")).equals("1") && buy_doc_id == 0){
                    doc_type = cursor.getString(cursor.getColumnIndex("ABR"));
                }
                cursor.moveToNext();
            }
            cursor.close();
            fillDocTypes();
            // Cleared so the payment type, VAT and measure queries are not limited to BUY rows.
            map.clear();

            cursor = dbm.fetch("DOC_PAY_TYPES", new String[] {"_id", "TITLE", "ABR"}, map, "=", "");
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false){
                doc_pay_type_names.add(cursor.getString(cursor.getColumnIndex("TITLE")));
                doc_pay_type_abr.add(cursor.getString(cursor.getColumnIndex("ABR")));
                cursor.moveToNext();
            }
            cursor.close();
            fillDocPayTypes();

            cursor = dbm.fetch("PVN_VALUE", new String[] {"_id", "PVN_ID", "PVN_PERCENT"}, map, "=", "and");
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false){
                // The "-1" row is relabelled with wo_vat and given id -1. fillVAT finds it again
                // by that label when pvn_rate is -1.
                if(cursor.getString(cursor.getColumnIndex("PVN_PERCENT")).equals("-1")){
                    pvn_percent.add(getString(R.string.wo_vat));
                    pvn_id.add(-1);
                }else{
                    pvn_percent.add(cursor.getString(cursor.getColumnIndex("PVN_PERCENT")));
                    pvn_id.add(cursor.getInt(cursor.getColumnIndex("PVN_ID")));
                }
                cursor.moveToNext();
            }
            cursor.close();
            // For an existing document pvn_rate is still the field default 0 here, so the "0" row
            // is preselected, if there is one, until the loaded document calls fillVAT again.
            fillVAT();

            cursor = dbm.fetch("MEASURES", new String[] {"_id","MEASURE_ID","DEFAULT_NAME"}, map, "=", "and");
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false){
                measure_id.add(cursor.getInt(cursor.getColumnIndex("MEASURE_ID")));
                measure_name.add(cursor.getString(cursor.getColumnIndex("DEFAULT_NAME")));
                Log.v("measures123",""+measure_id);
                Log.v("measure_names123",""+measure_name);
                cursor.moveToNext();
            }
            cursor.close();

            // Closes the transaction opened before the stock query, then releases the database.
            dbm.closeTransaction();
            dbm.close();

            // Validates before sending: a client id must be present, and then a document type must
            // be selected. Each failure switches to the document panel, focuses the client field
            // and shows a Snackbar instead of saving.
            Button save_sellDoc = (Button) findViewById(R.id.save_sellDoc);
            save_sellDoc.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Map<String, String> data = new HashMap<String, String>();
                    TextView client_id = (TextView)findViewById(R.id.input_client_id);
                    Spinner sp_dt = (Spinner)findViewById(R.id.spinner_doc_type);
                    Integer doc_type_position = sp_dt.getSelectedItemPosition(); // doc type drop down sel id get
                    Log.v("DOC_TYPEPOS", ""+doc_type_position);
                    // getSelectedItemPosition gives -1 when the spinner has nothing selected.
                    // DOC_TYPE is added only for a real position, and the check below stops the
                    // save in the -1 case.
                    if(doc_type_position>-1){
                        data.put("DOC_TYPE", "" + doc_type_abr.get(doc_type_position));
                    }

                    if(client_id.getText().toString().equals("")){
                        String text; // dialog uznirsanas tekstam
                        // Clicking the navigation item view runs the navigation listener, which
                        // shows the document panel that holds the fields being checked.
                        findViewById(R.id.navigation_buyDoc).performClick();
                        client_id.requestFocus();
                        text=getString(R.string.choose_client); // noradam dialoga tekstu, ja nav klients
                        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                                .show();
                    }else{
                        if (doc_type_position<0){
                            String text; // dialog uznirsanas tekstam
                            findViewById(R.id.navigation_buyDoc).performClick();
                            client_id.requestFocus();
                            text=getString(R.string.choose_document_type); // noradam dialoga tekstu, ja nav dokumenta tipa
                            Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                                    .show();
                        }else{
                            // Every field is sent as its text. The client id comes from the field
                            // the autocomplete fills, not from the visible client name.
                            data.put("CLIENT_ID",""+((TextView)findViewById(R.id.input_client_id)).getText().toString());
                            data.put("BUY_DOC_ID",""+buy_doc_id);
                            data.put("DOC_SER_NR",""+((TextView)findViewById(R.id.input_doc_ser_nr)).getText().toString());
                            data.put("DOC_NR",""+((TextView)findViewById(R.id.input_doc_nr)).getText().toString());
                            data.put("NOTES",""+((TextView)findViewById(R.id.input_notes)).getText().toString());
                            // BUY_DATE is sent exactly as shown, in dd.MM.yyyy form.
                            data.put("BUY_DATE",""+((TextView) findViewById(R.id.sellDate)).getText().toString());
                            Spinner sp_pt = (Spinner)findViewById(R.id.spinner_doc_pay_type);
                            Integer doc_pay_type_position = sp_pt.getSelectedItemPosition(); // pay type drop down sel id get
                            // If doc_pay_type matched no row, fillDocPayTypes keeps the adapter's
                            // default first row. The stock and VAT lookups below may still get
                            // position -1, and then get() throws.
                            data.put("DOC_PAY_TYPE",""+doc_pay_type_abr.get(doc_pay_type_position));

                            Spinner sp = (Spinner)findViewById(R.id.spinner_stock);
                            Integer doc_stock_position = sp.getSelectedItemPosition(); // stock drop down sel id get
                            // STOCK_NR is sent as the stock id found at the spinner position, not
                            // as the label.
                            data.put("STOCK_NR",""+stock_name_id.get(doc_stock_position));
                            sp = (Spinner)findViewById(R.id.vat);
                            Integer doc_vat_position = sp.getSelectedItemPosition(); // vat drop down sel id get
                            // PVN_RATE is the displayed percent text at the selected position. For
                            // the without-VAT row this is the wo_vat label, not -1.
                            data.put("PVN_RATE",""+pvn_percent.get(doc_vat_position));
                            data.put("user_id",""+user_id);
                            String progress_text=getString(R.string.saving_buy_doc);
                            // The reply reaches processFinish with task "saveBuyDoc", where the
                            // success value decides what happens next.
                            Request request = new Request("saveBuyDoc", data, buy_docedit.this, true,progress_text,true);
                            request.delegate = buy_docedit.this;
                            request.execute();
                            }
                        }
                    }
                });

        // This is the same view as txtsellDate. Tapping it opens a date picker seeded from the
        // date currently shown.
        TextView sellDate = (TextView) findViewById(R.id.sellDate);
        sellDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker from the displayed text. A load can replace that text with the
                // server's BUY_DATE, and it must still parse as dd.MM.yyyy to be used.
                String date = txtsellDate.getText().toString();

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                try {
                    // If parsing fails, the exception is ignored and year, month and day keep
                    // their previous values, which are 0 before the first successful parse.
                    c.setTime(df.parse(date));
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } catch(Exception e) {}

                // Create a new instance of DatePickerDialog and show it
                DatePickerDialog tpd = new DatePickerDialog(buy_docedit.this,
                        new DatePickerDialog.OnDateSetListener() {
                            // when a date is set, below method will be called.
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                                // monthOfYear counts from 0, so it is shifted by one and padded.
                                // Day 9 with monthOfYear 10 gives "09.11." followed by the year.
                                txtsellDate.setText(zeroNumber(dayOfMonth)+"."+ zeroNumber(monthOfYear + 1)+"."+year);
                                Log.v("zeroNumber",""+zeroNumber(dayOfMonth)+"."+ zeroNumber(monthOfYear + 1)+"."+year);
                            }
                        }, year, month, day);
                // The picker opens on the field values year, month and day, so Calendar's
                // zero-based month is passed unchanged.
                tpd.show();
            }
        });

        TextView car_client_id = (TextView)findViewById(R.id.input_car_client_id);
        Autocomplete car_autocomplete = new Autocomplete(this);
        AutoCompleteTextView client = (AutoCompleteTextView) findViewById(R.id.input_client);
        TextView client_id = (TextView)findViewById(R.id.input_client_id);
        // This autocomplete fetches clients and binds the name field to input_client_id. The save
        // check relies on that id field, not on the typed name.
        Autocomplete autocomplete = new Autocomplete(this);
        autocomplete.getClients();
        autocomplete.initAutocomplete(client,client_id);	// autocomplete on
        Button delete_sellDoc = (Button) findViewById(R.id.delete_sellDoc);
        // Deleting asks for no confirmation. The request goes out at once, and the deleteBuyDoc
        // reply closes the activity in processFinish.
        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoCompleteTextView good = (AutoCompleteTextView) findViewById(R.id.input_good);
                Map<String, String> data = new HashMap<String, String>();
                data.put("BUY_DOC_ID",""+buy_doc_id);
                data.put("user_id",""+user_id);
                String progress_text=getString(R.string.deletingBuyDoc);
                Request request = new Request("deleteBuyDoc", data, buy_docedit.this,true,progress_text,true);
                request.delegate = buy_docedit.this;
                request.execute(); // izpilda vaicajumu
            }
        };
        delete_sellDoc.setOnClickListener(oclBtnOk);
        Log.v("DEBUGGING","123");
        // The add-line icon is shown only for a document that already has an id. After a new
        // document's first save, processFinish shows it as well.
        if(buy_doc_id>0) {
            Log.v("DEBUGGING","123");
            View addSellDet = (View) findViewById(R.id.add_new_detail);
            addSellDet.setVisibility(View.VISIBLE);
        }

        }

    /**
     * Left-pads values below 10 with one zero for the date text, so 7 gives "07" and 12 gives
     * "12".
     */
    public String zeroNumber(int number){
        String zero_number;
        if(number<10){
            return zero_number="0"+number; // noliku rinda pirma cipara
        }else{
            return zero_number=""+number;
        }
    }

    /**
     * Rebuilds the stock spinner adapter from stock_list and selects the position of stock_nr in
     * stock_name_id. It is called from onCreate and again after every getBuyDoc reply.
     */
    public void fillStock(){
        String[] my_array = stock_list.toArray(new String[stock_list.size()]);

        Spinner sp = (Spinner)findViewById(R.id.spinner_stock);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_row, my_array);
        // A new document always starts on the user's own stock from preferences, overwriting any
        // earlier stock_nr.
        if(buy_doc_id==0){
            stock_nr = user_stock_id;
        }
        // indexOf returns -1 when stock_nr is not among the loaded stock ids. That value is passed
        // to setSelection unchanged.
        int arrayIndex = stock_name_id.indexOf(stock_nr);
        sp.setAdapter(adapter);
        sp.setSelection(arrayIndex);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Rebuilds the document type adapter and selects the row whose abbreviation equals doc_type.
     * doc_type is null for an existing document until its reply arrives, so indexOf gives -1 then.
     */
    public void fillDocTypes(){
        String[] my_array = doc_type_names.toArray(new String[doc_type_names.size()]);

        Spinner sp_dt = (Spinner)findViewById(R.id.spinner_doc_type);
        ArrayAdapter<String> dt_adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_row, my_array);
        sp_dt.setAdapter(dt_adapter);
        int arrayIndex = doc_type_abr.indexOf(doc_type);
        sp_dt.setSelection(arrayIndex);
    }

    /**
     * Rebuilds the payment type adapter and selects the row for doc_pay_type. doc_pay_type stays
     * null until a document is loaded.
     */
    public void fillDocPayTypes(){
        String[] my_array = doc_pay_type_names.toArray(new String[doc_pay_type_names.size()]);
        Spinner sp_pt = (Spinner)findViewById(R.id.spinner_doc_pay_type);
        ArrayAdapter<String> pt_adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_row, my_array);
        sp_pt.setAdapter(pt_adapter);
        int arrayIndex = doc_pay_type_abr.indexOf(doc_pay_type);
        // When doc_pay_type has no match, setSelection is not called, so the first row stays
        // selected.
        if(arrayIndex > -1) {
            sp_pt.setSelection(arrayIndex);
        }
    }

    /**
     * Rebuilds the VAT adapter and selects a row by its displayed text, because pvn_percent holds
     * labels and not ids.
     */
    public void fillVAT(){
        String[] my_array = pvn_percent.toArray(new String[pvn_percent.size()]);
        Spinner sp = (Spinner)findViewById(R.id.vat);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_row, my_array);
        sp.setAdapter(adapter);
        int arrayIndex=0;
        // A new document is always preset to 21, so fillVAT selects the row whose text is exactly
        // "21".
        if(buy_doc_id==0){
            pvn_rate = 21;
        }
        // -1 maps to the localized without-VAT label. Any other rate is looked up as its decimal
        // text, so a rate of 12 looks for the row "12".
        if(pvn_rate == -1){
            arrayIndex = pvn_percent.indexOf(getString(R.string.wo_vat));
        }else{
            arrayIndex = pvn_percent.indexOf(""+pvn_rate);
        }

        sp.setSelection(arrayIndex);
    }

    /**
     * Each case hides the other panels, shows its own and scrolls to the top. operateDocument,
     * which holds the document buttons, is visible only with the document panel.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
            switch (item.getItemId()) {
                case R.id.navigation_buyDet:
                    View collectionLayout = (View) findViewById(R.id.collectionLayout);
                    collectionLayout.setVisibility(View.GONE);
                    View sellDetLayout = (View) findViewById(R.id.sellDetLayout);
                    sellDetLayout.setVisibility(View.VISIBLE);
                    View documentLayout = (View) findViewById(R.id.documentLayout);
                    documentLayout.setVisibility(View.GONE);
                    View operateDocument = (View) findViewById(R.id.operateDocument);
                    operateDocument.setVisibility(View.GONE);
                    sv.smoothScrollTo(0, 0);
                    return true;
                case R.id.navigation_buyDoc:
                    View sellDetLayout_1 = (View) findViewById(R.id.sellDetLayout);
                    sellDetLayout_1.setVisibility(View.GONE);
                    View collectionLayout_1 = (View) findViewById(R.id.collectionLayout);
                    collectionLayout_1.setVisibility(View.GONE);
                    View documentLayout_1 = (View) findViewById(R.id.documentLayout);
                    documentLayout_1.setVisibility(View.VISIBLE);
                    View operateDocument_1 = (View) findViewById(R.id.operateDocument);
                    operateDocument_1.setVisibility(View.VISIBLE);
                    sv.smoothScrollTo(0, 0);
                    return true;
                case R.id.navigation_collection:
                    View collectionLayout_2 = (View) findViewById(R.id.collectionLayout);
                    collectionLayout_2.setVisibility(View.VISIBLE);
                    View documentLayout_2 = (View) findViewById(R.id.documentLayout);
                    documentLayout_2.setVisibility(View.GONE);
                    View sellDetLayout_2 = (View) findViewById(R.id.sellDetLayout);
                    sellDetLayout_2.setVisibility(View.GONE);
                    View operateDocument_2 = (View) findViewById(R.id.operateDocument);
                    operateDocument_2.setVisibility(View.GONE);
                    sv.smoothScrollTo(0, 0);
                    return true;
            }
            // Returning false for any other item id tells BottomNavigationView not to mark that
            // item as selected.
            return false;
        }

    };

    /**
     * Up navigation just finishes this activity, going back to whatever started it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    /**
     * Runs on first start and on every return from the line editor or collection screen. For an
     * existing document it reloads everything, so changes made there appear here.
     */
    public void onResume(){
        super.onResume();
        if(buy_doc_id>0){
            initBuyDoc();
        }
        ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
        sv.smoothScrollTo(0, 0);
    }
    /**
     * Loads the document by id. The reply goes to processFinish under the task name getBuyDoc.
     */
    public void initBuyDoc(){
        Map<String, String> data = new HashMap<String, String>();
        data.put("BUY_DOC_ID",""+ buy_doc_id);
        data.put("user_id",""+user_id);
        String progress_text = getString(R.string.loading_buy_doc); // Objekta datu ielades teksts
        Request request = new Request("getBuyDoc", data, buy_docedit.this,false, progress_text, true); // pievieno objektu instancei , lai var vaicaat parejiem procesiem
        request.delegate = buy_docedit.this; // noraksta aktivitati
        request.execute(); // izpilda vaicajumu
    }

    /**
     * Single callback for all three requests, told apart by task. Anything other than getBuyDoc,
     * deleteBuyDoc and saveBuyDoc is ignored.
     */
    public void processFinish(String response, String task, List<HashMap<String, String>> amo) throws JSONException {
        if(task.equals("getBuyDoc")) {
            // Expects an object whose "response" key is an array. Only its first element is read,
            // and a missing key or an empty array throws JSONException.
            JSONObject jsonresp = new JSONObject(response);
            // Getting JSON Array node
            JSONArray json= jsonresp.getJSONArray("response");
            EditText docNrView = (EditText) findViewById(R.id.input_doc_nr);
            EditText docSerNrView = (EditText) findViewById(R.id.input_doc_ser_nr);
            EditText clientIdView = (EditText) findViewById(R.id.input_client_id);
            EditText clientNameView = (EditText) findViewById(R.id.input_client);
            EditText notesView = (EditText) findViewById(R.id.input_notes);
            TextView sellDateView = (TextView) findViewById(R.id.sellDate);
            // The text fields are filled straight from the first element. A JSON null shows as the
            // text "null".
            docNrView.setText(json.getJSONObject(0).get("DOC_NR").toString());
            docSerNrView.setText(json.getJSONObject(0).get("DOC_SER_NR").toString());
            clientIdView.setText(json.getJSONObject(0).get("CLIENT_ID").toString());
            clientNameView.setText(json.getJSONObject(0).get("CLIENT_NAME").toString());
            notesView.setText(json.getJSONObject(0).get("NOTES").toString());
            sellDateView.setText(json.getJSONObject(0).get("BUY_DATE").toString());
            // The comparison is with the string "0", so a numeric STOCK_NR goes on to the cast.
            // The cast needs the value to be a JSON integer; a string value would fail with
            // ClassCastException.
            stock_nr =0;
            if(!json.getJSONObject(0).get("STOCK_NR").equals("0")) {
                stock_nr = (int) json.getJSONObject(0).get("STOCK_NR");
            }
            // A JSON null PVN_RATE reads as the text "null" and leaves pvn_rate at -1, which
            // selects the without-VAT row. Any other value must be a JSON integer.
            pvn_rate=-1;
            if(!json.getJSONObject(0).get("PVN_RATE").toString().trim().equals("null")) {
                pvn_rate = (int) json.getJSONObject(0).get("PVN_RATE");
            }
            Log.v("pvn_rating", ""+pvn_rate);
            doc_type=(String) json.getJSONObject(0).get("DOC_TYPE").toString();
            doc_pay_type=(String) json.getJSONObject(0).get("DOC_PAY_TYPE").toString();
            // doc_type, doc_pay_type, pvn_rate and stock_nr are all set before these calls,
            // because each fill method reads its field to choose the selection.
            fillDocTypes();
            fillDocPayTypes();
            fillVAT();
            fillStock(); // Fill spinner

            // New lists on every load, so a reload does not pile rows onto the previous ones.
            listHash1 = new ArrayList<HashMap<String, String>>();
            listHash2 = new ArrayList<HashMap<String, String>>(); // collectionam

            // When BUY_DETS is missing or null, both lists are emptied by clearing their adapters
            // instead of building rows.
            if(json.getJSONObject(0).has("BUY_DETS") && !json.getJSONObject(0).get("BUY_DETS").toString().trim().equals("null")) {

                JSONArray lines = json.getJSONObject(0).getJSONArray("BUY_DETS");
                Log.v("testo","123");
                for(int i=0 ; i < lines.length(); i++) {
                    int number=i+1;
                    // This local map hides the query filter field of the same name inside the
                    // loop.
                    HashMap<String, String> map = new HashMap<String, String>();

                        map.put("NUMBER", ""+number);
                        map.put("BUY_DET_ID", lines.getJSONObject(i).get("BUY_DET_ID").toString());
                        // This PVN_RATE entry is overwritten further down with a value that turns
                        // a JSON null into "0".
                        map.put("PVN_RATE", lines.getJSONObject(i).get("PVN_RATE").toString());
                        map.put("OUR_PRICE", lines.getJSONObject(i).get("OUR_PRICE").toString());
                        map.put("DISCOUNT", lines.getJSONObject(i).get("DISCOUNT").toString());
                        map.put("AMOUNT", lines.getJSONObject(i).get("AMOUNT").toString());
                        map.put("COLLECTED", lines.getJSONObject(i).get("COLLECTED").toString());
                        map.put("STOCK_NR", lines.getJSONObject(i).get("STOCK_NR").toString());
                        map.put("CODE", lines.getJSONObject(i).get("CODE").toString());
                        map.put("NAME", lines.getJSONObject(i).get("NAME").toString());
                        // Packaging values default to "0" when a line has no such keys. The click
                        // handler reads them back from listHash1 by position.
                        String PACKAGING_AMOUNT,PACKAGING_ID;
                        PACKAGING_AMOUNT="0";
                        PACKAGING_ID="0";
                        if(lines.getJSONObject(i).has("PACKAGING_AMOUNT")) {
                            PACKAGING_AMOUNT = lines.getJSONObject(i).get("PACKAGING_AMOUNT").toString();
                        }
                        if(lines.getJSONObject(i).has("PACKAGING_ID")) {
                            PACKAGING_ID = lines.getJSONObject(i).get("PACKAGING_ID").toString();
                        }
                        map.put("PACKAGING_AMOUNT", PACKAGING_AMOUNT);
                        map.put("PACKAGING_ID", PACKAGING_ID);
                        // BATCH_NUMBER is stored only when the line has it. Without the key,
                        // SimpleAdapter binds an empty text to that view.
                        if(lines.getJSONObject(i).has("BATCH_NUMBER")){
                            map.put("BATCH_NUMBER", lines.getJSONObject(i).get("BATCH_NUMBER").toString());
                        }

                    // LINE1 to LINE4 build labelled summary texts from localized labels. The
                    // discount gets a "%" sign and LINE4 shows PRICE as the total.
                    map.put("LINE1",getString(R.string.name)+": "+lines.getJSONObject(i).get("NAME").toString()+" "+getString(R.string.code)+": "+lines.getJSONObject(i).get("CODE").toString());
                    map.put("LINE2",getString(R.string.price)+": "+lines.getJSONObject(i).get("OUR_PRICE").toString()+
                            " "+getString(R.string.discount)+": "+lines.getJSONObject(i).get("DISCOUNT").toString()+"%"+
                            " "+getString(R.string.amount)+": "+lines.getJSONObject(i).get("AMOUNT").toString());
                    map.put("LINE3",getString(R.string.stock)+": "+lines.getJSONObject(i).get("STOCK_NAME").toString());
                    map.put("LINE4",getString(R.string.total)+": "+lines.getJSONObject(i).get("PRICE").toString());

                    map.put("TOTAL", lines.getJSONObject(i).get("PRICE").toString());
                    map.put("GOOD_ID", lines.getJSONObject(i).get("GOOD_ID").toString());
                    String pvn_rate = "0"; // rindas pvn likme
                    // A JSON null reads as the text "null" and keeps the default "0".
                    if(!lines.getJSONObject(i).get("PVN_RATE").toString().equals("null")){
                        pvn_rate = lines.getJSONObject(i).get("PVN_RATE").toString();
                    }

                    map.put("PVN_RATE", pvn_rate);
                    // DIFFERENCE is collected minus ordered as a float. COLLECTED "3" and AMOUNT
                    // "5" give -2.0, stored as "-2.0".
                    float difference=(0);
                    difference = Float.parseFloat(lines.getJSONObject(i).getString("COLLECTED")) - Float.parseFloat(lines.getJSONObject(i).getString("AMOUNT"));
                    map.put("DIFFERENCE",""+difference);

                    // The same map object goes into both lists, so the detail list and the
                    // collection list share each line's data.
                    listHash1.add(map);
                    listHash2.add(map);
                }

                // Column-title row put at index 0 of the detail list, so the list shows a heading
                // in the same layout as the lines.
                HashMap<String, String> map = new HashMap<String, String>(); // pievieno default vertibas
                map.put("NUMBER", "#");
                map.put("CODE", getString(R.string.code));
                map.put("NAME", getString(R.string.name));
                map.put("BATCH_NUMBER",getString(R.string.batch_nr));
                map.put("OUR_PRICE", getString(R.string.price));
                map.put("DISCOUNT", getString(R.string.discount));
                map.put("AMOUNT", getString(R.string.amount));
                map.put("PACKAGING_ID", "0");
                map.put("PACKAGE_AMOUNT", "0");
                listHash1.add(0,map);

                // Keys and view ids are matched by position. Some keys, such as OUR_PRICE, feed
                // two views: a visible column and a BUY_DET_ view that the click handler reads the
                // value back from.
                String[] sell_det_keys = new String[]{"BATCH_NUMBER","NUMBER","CODE","NAME","OUR_PRICE","DISCOUNT","AMOUNT","BUY_DET_ID","OUR_PRICE","DISCOUNT","AMOUNT","STOCK_NR","CODE","NAME","TOTAL","GOOD_ID","PVN_RATE"};
                SimpleAdapter adb=new SimpleAdapter(this,listHash1,R.layout.buydet_list_new,sell_det_keys,new int[]{R.id.BATCH_NUMBER,R.id.NUMBER,R.id.CODE,R.id.NAME,R.id.PRICE,R.id.DISCOUNT,R.id.AMOUNT,R.id.BUY_DET_BUY_DET_ID,R.id.BUY_DET_OUR_PRICE,R.id.BUY_DET_DISCOUNT,R.id.BUY_DET_AMOUNT,R.id.BUY_DET_STOCK_NR,R.id.BUY_DET_CODE,R.id.BUY_DET_NAME,R.id.BUY_DET_TOTAL,R.id.BUY_DET_GOOD_ID,R.id.BUY_DET_PVN_RATE}){

                    @Override
                    public View getView (int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        try{
                            // The batch column is turned visible only when the preference is not
                            // "0". Any exception here is caught, so a row is returned even without
                            // that view.
                            if(!SHOW_BATCH_NUMBER.equalsIgnoreCase("0")) {
                                view.findViewById(R.id.BATCH_NUMBER).setVisibility(View.VISIBLE);
                            }
                        }catch(Exception e){}

                        return view;
                    }
                };
                listView.setAdapter(adb);
                // The detail list has no header views, so an adapter position is also an index
                // into listHash1. Position 0 is the title row, which the check below skips.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        if(position>0) {
                            TextView buy_det_id = (TextView) view.findViewById(R.id.BUY_DET_BUY_DET_ID);
                            TextView amount = (TextView) view.findViewById(R.id.BUY_DET_AMOUNT);
                            TextView code = (TextView) view.findViewById(R.id.BUY_DET_CODE);
                            TextView name = (TextView) view.findViewById(R.id.BUY_DET_NAME);
                            TextView discount = (TextView) view.findViewById(R.id.BUY_DET_DISCOUNT);
                            TextView our_price = (TextView) view.findViewById(R.id.BUY_DET_OUR_PRICE);
                            TextView stock = (TextView) view.findViewById(R.id.BUY_DET_STOCK_NR);
                            TextView batchNumber = (TextView) view.findViewById(R.id.BATCH_NUMBER);
                            TextView good_id = (TextView) view.findViewById(R.id.BUY_DET_GOOD_ID);
                            TextView pvn_rate = (TextView) view.findViewById(R.id.BUY_DET_PVN_RATE);
                            Intent myIntent = new Intent(buy_docedit.this, buy_detedit.class);
                            myIntent.putExtra("buy_doc_id", "" + buy_doc_id);
                            myIntent.putExtra("DOC_TYPE", doc_type.toString());
                            myIntent.putExtra("buy_det_id", "" + buy_det_id.getText().toString());
                            myIntent.putExtra("BUY_DET_AMOUNT", "" + amount.getText().toString());
                            myIntent.putExtra("BUY_DET_CODE", "" + code.getText().toString());
                            myIntent.putExtra("BUY_DET_NAME", "" + name.getText().toString());
                            myIntent.putExtra("BUY_DET_DISCOUNT", "" + discount.getText().toString());
                            myIntent.putExtra("BUY_DET_OUR_PRICE", "" + our_price.getText().toString());
                            myIntent.putExtra("BUY_DET_GOOD_ID", "" + good_id.getText().toString());
                            myIntent.putExtra("BUY_DET_PVN_RATE", "" + pvn_rate.getText().toString());
                            myIntent.putExtra("BUY_DET_STOCK_NR", "" + stock.getText().toString());
                            myIntent.putExtra("BUY_DET_BATCH_NUMBER", "" + batchNumber.getText().toString());

                            // The packaging values are bound to no view, so they are taken from
                            // listHash1 at the clicked position.
                            myIntent.putExtra("PACKAGING_AMOUNT", listHash1.get(position).get("PACKAGING_AMOUNT"));
                            myIntent.putExtra("PACKAGING_ID", listHash1.get(position).get("PACKAGING_ID"));

                            Spinner sp = (Spinner) findViewById(R.id.spinner_stock);
                            Integer doc_stock_position = sp.getSelectedItemPosition(); // stock drop down sel id get
                            // This extra key is the same "DOC_STOCK_NR" key used by the
                            // add-detail button.
                            myIntent.putExtra("DOC_STOCK_NR", "" + stock_name_id.get(doc_stock_position));
                            myIntent.putIntegerArrayListExtra("pvn_id", pvn_id);
                            myIntent.putStringArrayListExtra("pvn_percent", pvn_percent);
                            myIntent.putIntegerArrayListExtra("stock_name_id", stock_name_id);
                            myIntent.putStringArrayListExtra("stock_list", stock_list);
                            // Opened without a request code. The edit shows up here because
                            // onResume reloads the document on return.
                            startActivity(myIntent);
                        }
                    }
                });

                // The collection list shows the code, ordered, collected and difference columns.
                // The title row below gives those headings with BUY_DOC_ID "0".
                String[] buy_coll_keys = new String[]{"BUY_DOC_ID","CODE","AMOUNT","COLLECTED","DIFFERENCE"};
                HashMap<String, String> coll_map = new HashMap<String, String>(); // pievieno
                coll_map.put("BUY_DOC_ID", "0");
                coll_map.put("CODE", getString(R.string.code));
                coll_map.put("AMOUNT", getString(R.string.ordered));
                coll_map.put("COLLECTED", getString(R.string.collected));
                coll_map.put("DIFFERENCE", getString(R.string.difference));
                // Index 0 of listHash2 is this title row, which sits below the footer view added
                // as a list header in onCreate.
                listHash2.add(0,coll_map);

                // AMOUNT is bound to the ORDERED view, so the ordered column shows each line's
                // AMOUNT.
                SimpleAdapter adb_coll=new SimpleAdapter(this,listHash2,R.layout.buy_collection_list,buy_coll_keys,new int[]{R.id.BUY_DOC_ID,R.id.CODE,R.id.ORDERED,R.id.COLLECTED,R.id.DIFFERENCE}){
                    @Override
                    public View getView (int position, View convertView, ViewGroup parent){
                        View view = super.getView(position, convertView, parent);

                        try{
                            // The title row is recognised by its COLLECTED text equal to the
                            // collected label, and it gets no colour.
                            if(!listHash2.get(position).get("COLLECTED").equals(getString(R.string.collected))){
                                // Green when COLLECTED and AMOUNT are equal strings and the amount
                                // is above 0; otherwise red. "5" and "5" give green, while "0" and
                                // "0" give red.
                                if(listHash2.get(position).get("COLLECTED").equals(listHash2.get(position).get("AMOUNT")) && Float.parseFloat(listHash2.get(position).get("AMOUNT"))>0){
                                    view.setBackgroundColor(Color.parseColor("#008000"));
                                }else{
                                    view.setBackgroundColor(Color.parseColor("#db6042"));
                                }
                            }
                        }catch(Exception e){}

                        return view;
                    }
                };
                // Each getBuyDoc reply replaces the adapter, so the row colours are worked out
                // again from the new data.
                listView_collection.setAdapter(adb_coll);
                listView_collection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Adapter position 0 is the footer header, 1 is the title row at
                        // listHash2[0], and 2 is the first line at listHash2[1].
                        Log.v("pposition",""+position);
                        position = position-1; // the list has a header view
                        // The title row has no BUY_DET_ID, so a tap on it does nothing; only real
                        // lines open the collection screen.
                        if(position >= 0 && listHash2.get(position).get("BUY_DET_ID")!=null) {
                            Intent myIntent = new Intent(buy_docedit.this, BuyCollectActivity.class);
                            Log.v("changeBuyDetCollected",""+listHash2.toString());
                            myIntent.putExtra("buy_doc_id", buy_doc_id);
                            myIntent.putExtra("collected", "" + listHash2.get(position).get("COLLECTED"));
                            Log.v("changeBuyDetCollected", "" + listHash2.get(position).get("BUY_DET_ID"));
                            myIntent.putExtra("buy_det_id", "" + listHash2.get(position).get("BUY_DET_ID"));
                            myIntent.putExtra("name", "" + listHash2.get(position).get("NAME"));
                            startActivity(myIntent);
                        }

                    }
                });
            }else{
                // Clearing the adapters keeps rows from an earlier load off screen when the
                // document now has no lines.
                listView.setAdapter(null);
                listView_collection.setAdapter(null);
            }
        }else if(task.equals("deleteBuyDoc")) {
            // The activity closes whatever the reply contains; the response text is not read.
            finish();

        }else if(task.equals("saveBuyDoc")) {
            // Expects "response" to be a JSON object. Its values are copied into a string map, and
            // "success" must be present and a whole number, or parsing throws.
            JSONObject jObject = new JSONObject(response);
            // Getting JSON Object node
            JSONObject json= jObject.getJSONObject("response");

            Map<String,String> resp = new HashMap<String, String>();
            Iterator iterator = json.keys();
            while(iterator.hasNext()){
                String key = (String) iterator.next();
                resp.put(key,json.getString(key));
            }
            // The success value decides the outcome: 1 means an existing document was saved, above
            // 1 is the id of a newly created document, and 0 or less shows an error dialog.
            int bd_id = Integer.parseInt(resp.get("success"));
            if (bd_id == 1){
                // saved, nothing more to do
            }else if(bd_id > 1){
                // The new id is kept so that later saves update this document and new lines can be
                // attached. Nothing is reloaded until the next onResume.
                buy_doc_id = bd_id;
                View addBuyDet = (View) findViewById(R.id.add_new_detail);
                addBuyDet.setVisibility(View.VISIBLE);

            } else{
                // Error dialog with fixed title and message text instead of string resources; OK
                // only dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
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
    }
}
