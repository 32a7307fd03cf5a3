/*
 * Runs the screen for one order document. It loads the document from the server and fills the
 * header fields, the row list and the acceptance list. The user can add goods through category,
 * group and subgroup filters or through a local database search, edit a row in a dialog or swipe
 * it away, and record collected amounts with a signature. Every Request, RequestPost and
 * Background task reports to processFinish, which picks a branch by its code string. The load
 * order is getOrderDoc, then getCategoriesDB, then getStocksDB, each started from the previous
 * reply. Fields such as orderDets, ORDER_DOC_ID, STATUS and SIGNED carry state between handlers,
 * and checkIfUnlockDoc turns STATUS into which controls are shown or enabled.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lv.bravinia.norgate.norgatebasic.views.SignaturePad;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also acts as the AsyncResponse delegate for every background request it starts.
 * Each request stores this activity in its delegate field before execute, so all replies arrive in
 * processFinish.
 */
public class order_docedit extends AppCompatActivity implements AsyncResponse {

    private String host = "";
    /**
     * User id from SharedPreferences, 0 when absent. It is sent as user_id with most requests and
     * set on every FileCentral upload.
     */
    private int user_id = 0;
    /**
     * The category names and category_ids are parallel lists: index i in one matches index i in
     * the other. Slot 0 always holds the "-- --" placeholder with id "0", so a spinner position
     * can index category_ids directly and position 0 means no filter.
     */
    ArrayList<String> categories = new ArrayList<String>();
    ArrayList<String> category_ids = new ArrayList<String>();
    /**
     * Group names and ids, kept in parallel like the category lists, with the "-- --" placeholder
     * and id "0" at slot 0. They are rebuilt by each getGroupsDB reply.
     */
    ArrayList<String> groups = new ArrayList<String>();
    ArrayList<String> group_ids = new ArrayList<String>();
    /**
     * Subgroup names and ids, parallel and with the same placeholder rule. The subgroup spinner
     * listener sends no goods request when the id at the chosen position is "0".
     */
    ArrayList<String> subgroups = new ArrayList<String>();
    ArrayList<String> subgroup_ids = new ArrayList<String>();

    /**
     * Manufacturer names and ids in parallel. Slot 0 holds the choose-manufacturer prompt with id
     * 0, but only when the server sent at least one manufacturer.
     */
    ArrayList<String> man_names = new ArrayList<>();
    ArrayList<Integer> man_ids = new ArrayList<>();

    /**
     * Worker names and ids in parallel, filled from WORKERS in the getOrderDoc reply. The
     * autocomplete listeners turn a picked name back into an id with indexOf on worker_names, so
     * when two workers share a name the first one's id wins.
     */
    ArrayList<String> worker_names = new ArrayList<>();
    ArrayList<Integer> worker_ids = new ArrayList<>();

    /**
     * Results of the last local goods search, kept in parallel: goods_ids holds the ids and
     * mixed_names the "[CODE1] MIXED_NAME" labels shown in the dropdown. Both lists are replaced
     * only when a search returns at least one row.
     */
    ArrayList<String> goods_ids = new ArrayList<String>();
    ArrayList<String> mixed_names = new ArrayList<String>();

    /**
     * Supplier ids and names from the CLIENTS array of the orderDetExtraInfo reply, in parallel.
     * The row dialog's supplier spinner shows supplier_name, and its position indexes supplier_id
     * when the row is saved.
     */
    ArrayList<Integer> supplier_id = new ArrayList<>();
    ArrayList<String> supplier_name = new ArrayList<>();

    /**
     * Layout of the amount dialog opened after a good is picked in the search field. The
     * getGoodImage reply writes the good's picture into this view, so it must be inflated before
     * that request starts.
     */
    View autoCompleteEditView;

    /**
     * Client names and ids from Autocomplete. onCreate fills them, and opening the supplier dialog
     * replaces them. The getOrderDoc reply and the GPS checkbox both turn a client id into its
     * name through IDS.indexOf on the id's string form.
     */
    ArrayList<String> NAMES = new ArrayList<String>() {};
    ArrayList<String> IDS = new ArrayList<String>() {};

    /**
     * Client id sent by the server in every getOrderDoc reply. When the GPS box is checked, the
     * client field is filled with it, but only if it is above 0 and present in IDS.
     */
    private int CLOSEST_CLIENT_ID = 0;

    /**
     * Filter spinners for category, group and subgroup. Their positions index the matching id
     * lists, and both the local search and the YMAL request read them.
     */
    Spinner categorySpinner;
    Spinner groupSpinner;
    Spinner subgroupSpinner;

    // контроллер для вывода списка
    ListView orderDocedit_listView;
    /**
     * Second list, shown in place of the row list by the bottom navigation. It holds only rows
     * whose COLLECTED value is not "0", each with a checkbox and an editable collected amount.
     */
    ListView orderDocedit_acceptance;

    /**
     * Stock ids that run parallel to stock_list_array. Both are filled by getStocksDB, and the
     * save handler reads the id at the stock spinner's selected position.
     */
    ArrayList<Integer> stock_name_id = new ArrayList<>();

    ArrayList<String> stock_list_array = new ArrayList<>();

    /**
     * Rows of the document backing globalAdapter. orderDetsForDelivery holds some of the same
     * HashMap objects, not copies, so a CHECKED or COLLECTED change made through one list is
     * visible through the other.
     */
    List<HashMap<String, String>> orderDets = new ArrayList<HashMap<String, String>>();
    List<HashMap<String, String>> orderDetsForDelivery = new ArrayList<HashMap<String, String>>();
    /**
     * Both adapters stay null until a getOrderDoc reply arrives for a saved document. The handlers
     * for saveOrderDet, addOrderDet and deleteOrderDet, and the swipe callback, call
     * notifyDataSetChanged on globalAdapter.
     */
    SimpleAdapter globalAdapter = null;
    SimpleAdapter globalAdapterForDelivery = null;

    /**
     * Date for the header's delivery-date picker. month uses the zero-based Calendar value, so the
     * text adds 1 when it is shown.
     */
    int year;
    int month;
    int day;

    // для галереи
    LinearLayout myGallery;
    /**
     * Order status ids and titles in parallel. Each getOrderDoc reply rebuilds them with "-" and
     * id 0 at slot 0, and the save handler reads the id at the status spinner's position.
     */
    ArrayList<Integer> statuses_id = new ArrayList<Integer>();
    ArrayList<String> statuses_title = new ArrayList<String>();

    /**
     * Content URI set only by the gallery branch for platforms before JELLY_BEAN, which inserts an
     * empty MediaStore entry. The camera intent passes this field as EXTRA_OUTPUT whatever its
     * current value.
     */
    private Uri imageUri;

    /**
     * Holds the row most recently removed by a swipe. A failed deleteOrderDet reply puts it back
     * at the position the server echoes.
     */
    List<HashMap<String, String>> tempOrderDets = new ArrayList<HashMap<String, String>>();

    /**
     * Related goods and attached files of the row whose detail dialog is open. Each
     * orderDetExtraInfo reply replaces them with new lists.
     */
    List<HashMap<String, String>> related_goods_list = new ArrayList<HashMap<String, String>>();
    List<HashMap<String, String>> files_list = new ArrayList<HashMap<String, String>>();

    /**
     * 0 for a new document, otherwise the saved document id. It is read from the intent extra in
     * onCreate and replaced by the id in the saveOrderDoc reply.
     */
    int ORDER_DOC_ID = 0;

    /**
     * Date for the row dialog's picker, also with a zero-based month. It is set from the row's
     * PLANNED_DATE and read again from the text each time the picker opens.
     */
    int yearDet;
    int monthDet;
    int dayDet;

    /**
     * Default stock preselected for a new document. DOC_STOCK_NR is the stock of the loaded
     * document, and getStocksDB chooses between the two by ORDER_DOC_ID.
     */
    int user_stock_id = 0;
    int DOC_STOCK_NR = 0;

    /**
     * Goods shown in the add-goods dialog. The getGoodsWImages and loadYMALDets replies replace it
     * only when they carry at least one row, so an empty reply leaves the previous list.
     */
    List<HashMap<String, String>> subgroupList;

    /**
     * Target length in pixels of the longer side of every image uploaded from the camera or the
     * gallery. It is passed to getResizedBitmap as maxSize.
     */
    private int BITMAP_CONSTANT = 1500;

    /**
     * Coordinates from the float preferences, turned into text such as "0.0" when no value is
     * stored, and sent with every getOrderDoc request.
     */
    String latitude;
    String longitude = "";

    /**
     * "0" means open and editable. "C" means closed. A non-empty CLOSED field, a new document, or
     * a tap on the unlock icon sets "C". A saveOrderDoc reply or a tap on the lock icon sets "0".
     */
    public String STATUS = "0";

    int MANAGER_ID = 0;

    /**
     * The signature pad and its three buttons are assigned only in the getOrderDoc branch for a
     * saved document. The pad listener reads the button fields, so it has to run after they are
     * set.
     */
    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private Button mSavePna;

    /**
     * Becomes 1 when the loaded document already has a signature. checkIfUnlockDoc then keeps both
     * lock icons hidden.
     */
    int SIGNED = 0;

    /**
     * Lock permission flag from the getOrderDoc reply. The value "F" makes checkIfUnlockDoc hide
     * both lock icons whatever STATUS is.
     */
    String CAN_LOCK_ORDER_DOC = "N";

    /**
     * Id of the row whose detail dialog was opened last. onActivityResult tags every uploaded
     * image with it, so pictures are attached to that row.
     */
    int ORDER_DET_ID = 0;

    /**
     * Переключение между списками заказов и приёмкой
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Shows one of the two lists and hides the other. It returns true so the tapped item shows
        // as selected. An unknown item id returns false and changes nothing.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
            switch (item.getItemId()) {
                case R.id.navigation_orderDoc:
                    findViewById(R.id.orderDocedit_listView).setVisibility(ListView.VISIBLE);
                    findViewById(R.id.orderDocedit_acceptance).setVisibility(ListView.GONE);
                    return true;
                case R.id.navigation_acceptance:
                    findViewById(R.id.orderDocedit_listView).setVisibility(ListView.GONE);
                    findViewById(R.id.orderDocedit_acceptance).setVisibility(ListView.VISIBLE);
                    return true;
            }
            return false;
        }
    };

    /**
     * Single callback for all Request, RequestPost and Background tasks started here, keyed by
     * code. Any exception, including a missing JSON key or an out-of-range index, ends in the catch
     * at the end, which leaves the rest of the screen as it was and shows an unknown-error toast.
     */
    public void processFinish(String response, String code, List<HashMap<String,String>> rows ){
        try{
            // Rebuilds the category lists from local rows, with the placeholder first, and then
            // starts getStocksDB. Stocks are loaded only after categories, never alone.
            if(code.equals("getCategoriesDB")) {
                categories.clear();
                category_ids.clear();
                categories.add("-- --");
                category_ids.add("0");
                for(int i = 0; i<rows.size(); i++) {
                    categories.add(rows.get(i).get("NAME"));
                    category_ids.add(rows.get(i).get("ID"));
                }
                String[] list = categories.toArray(new String[categories.size()]);
                ArrayAdapter adapter = new ArrayAdapter<String>(this,R.layout.spinner_row, list);
                categorySpinner.setAdapter(adapter);

                Background background = new Background("getStocksDB",new HashMap<String, String>(), order_docedit.this,
                        getWindow().getDecorView().getRootView(), getString(R.string.loading_stocks), true);
                background.delegate = this;
                background.execute();
            } else if(code.equals("getGroupsDB")) {
                groups.clear();
                group_ids.clear();
                groups.add("-- --");
                group_ids.add("0");
                for(int i = 0; i<rows.size(); i++) {
                    groups.add(rows.get(i).get("NAME"));
                    group_ids.add(rows.get(i).get("ID"));
                }
                String[] list = groups.toArray(new String[groups.size()]);
                ArrayAdapter adapter = new ArrayAdapter<String>(this,R.layout.spinner_row, list);
                groupSpinner.setAdapter(adapter);
            }
            else if(code.equals("getSubgroupsDB")) {
                subgroups.clear();
                subgroup_ids.clear();
                subgroups.add("-- --");
                subgroup_ids.add("0");
                for(int i = 0; i<rows.size(); i++) {
                    subgroups.add(rows.get(i).get("NAME"));
                    subgroup_ids.add(rows.get(i).get("ID"));
                }
                String[] list = subgroups.toArray(new String[subgroups.size()]);
                ArrayAdapter adapter = new ArrayAdapter<String>(this,R.layout.spinner_row, list);
                subgroupSpinner.setAdapter(adapter);
            }
            else if (code.equals("getOrderDoc")) {
                JSONObject jObject = new JSONObject(response);
                JSONArray mans = jObject.getJSONArray("MANUFACTURERS");
                JSONArray workers = jObject.getJSONArray("WORKERS");
                this.CAN_LOCK_ORDER_DOC = jObject.getString("CAN_LOCK_ORDER_DOC");
                // Reset before reading the document, so a reload of a new document does not keep
                // an earlier stock number.
                DOC_STOCK_NR = 0;
                // New lists are made on every load, so status entries from an earlier reply never
                // pile up. The placeholder gives index 0 the id 0.
                this.statuses_id = new ArrayList<Integer>();
                this.statuses_title = new ArrayList<String>();
                this.statuses_id.add(0);
                this.statuses_title.add("-");

                // ORDER_STATUS may be missing from the reply. In that case the spinner offers only
                // the "-" placeholder, and saving sends status id 0.
                if(jObject.has("ORDER_STATUS")) {
                    JSONArray statuses = jObject.getJSONArray("ORDER_STATUS");
                    for (int i = 0; i < statuses.length(); i++) {
                        this.statuses_id.add(statuses.getJSONObject(i).getInt("ORDER_STATUS_ID"));
                        this.statuses_title.add(statuses.getJSONObject(i).getString("STATUS_TEXT"));
                    }
                }
                Log.v("status_title", this.statuses_title.toString());
                Spinner order_status = (Spinner) findViewById(R.id.order_status);
                String[] list = this.statuses_title.toArray(new String[this.statuses_title.size()]);
                ArrayAdapter adapter = new ArrayAdapter<String>(this,R.layout.spinner_row, list);
                Log.v("status_title", this.statuses_title.toString());

                order_status.setAdapter(adapter);

                String notes = "";
                int MAIN_CLIENT_ID = 0;

                int SIGNATURE_EXISTS = 0;
                // Only saved documents read ORDER_DOC. For ORDER_DOC_ID 0, MAIN_CLIENT_ID, notes
                // and SIGNATURE_EXISTS keep their defaults.
                if (ORDER_DOC_ID > 0) {
                    JSONObject order_doc = jObject.getJSONObject("ORDER_DOC");
                    Log.v("status_title", this.statuses_title.toString());
                    MAIN_CLIENT_ID = order_doc.getInt("CLIENT_ID");
                    this.MANAGER_ID = order_doc.getInt("MANAGER_ID");
                    Log.v("status_title", this.statuses_title.toString());

                    int CURRENT_ORDER_STATUS_ID = 0;
                    if (order_doc.has("CURRENT_ORDER_STATUS_ID")) {
                        CURRENT_ORDER_STATUS_ID = order_doc.getInt("CURRENT_ORDER_STATUS_ID");
                    }
                    Log.v("status_titleg", this.statuses_title.toString());

                    // The status id is turned into a spinner position through statuses_id. For
                    // example, with ids [0, 5, 7] and current id 7, indexOf gives 2. An id of 0
                    // leaves the spinner where it was.
                    if (CURRENT_ORDER_STATUS_ID > 0) {
                        order_status.setSelection(statuses_id.indexOf(CURRENT_ORDER_STATUS_ID));
                    }
                    Log.v("status_title5", this.statuses_title.toString());

                    this.DOC_STOCK_NR = order_doc.getInt("STOCK_NR");

                    // Any non-empty CLOSED text closes the document. An empty value leaves STATUS
                    // as it was before the reply, which is "0" after a saveOrderDoc reply.
                    if (order_doc.getString("CLOSED").length() > 0) {
                        STATUS = "C";
                    }
                    Log.v("status_title6", this.statuses_title.toString());
                    TextView createdByTitle = (TextView) findViewById(R.id.created_by);
                    createdByTitle.setVisibility(View.VISIBLE);
                    createdByTitle.setText(getString(R.string.created) + ": " + order_doc.getString("USER_INFO"));
                    ((TextView) findViewById(R.id.deliveryDate)).setText(order_doc.getString("PLANNED_DATE"));

                    // Replaces the title set in onCreate with the server's document number.
                    getSupportActionBar().setTitle(getString(R.string.order_edit) + " #" + order_doc.getString("DOC_NR"));
                    Log.v("status_title7", this.statuses_title.toString());
                    // On the first load stock_name_id is still empty, because stocks are fetched
                    // later in the chain. The getStocksDB reply applies the same selection again
                    // from DOC_STOCK_NR.
                    Spinner input_stock_spinner = (Spinner) findViewById(R.id.input_stock_spinner);
                    if(order_doc.getInt("STOCK_NR") > 0) {
                        input_stock_spinner.setSelection(stock_name_id.indexOf(order_doc.getInt("STOCK_NR")));
                    }
                    notes = order_doc.getString("NOTES");
                    TextView notesText = (TextView) findViewById(R.id.notes);
                    notesText.setText(notes);

                    // Kept until the signature section below, which locks the pad and related
                    // controls when the value is above 0.
                    SIGNATURE_EXISTS = order_doc.getInt("SIGNATURE_EXISTS");
                    String GIVE_WORKER_ID = order_doc.getString("GIVE_WORKER_ID");
                    String ACCEPTED_WORKER_ID = order_doc.getString("ACCEPTED_WORKER_ID");
                    String GIVER_FULL_NAME = order_doc.getString("GIVER_FULL_NAME");
                    String ACCEPTER_FULL_NAME = order_doc.getString("ACCEPTER_FULL_NAME");

                    AutoCompleteTextView good_give_worker = (AutoCompleteTextView) findViewById(R.id.good_give_worker);
                    AutoCompleteTextView good_accept_worker = (AutoCompleteTextView) findViewById(R.id.good_accept_worker);
                    TextView good_give_worker_id = (TextView) findViewById(R.id.good_give_worker_id);
                    TextView good_accept_worker_id = (TextView) findViewById(R.id.good_accept_worker_id);
                    // Names go into the visible autocomplete fields and ids into the separate id
                    // views. The save and acceptance handlers read the id views only.
                    good_give_worker.setText(GIVER_FULL_NAME.trim());
                    good_accept_worker.setText(ACCEPTER_FULL_NAME.trim());
                    good_give_worker_id.setText(GIVE_WORKER_ID);
                    good_accept_worker_id.setText(ACCEPTED_WORKER_ID);

                    Log.v("status_title8", this.statuses_title.toString());
                }

                // Read for every document, new or saved, so the GPS checkbox can fill the client
                // later.
                CLOSEST_CLIENT_ID = jObject.getInt("CLOSEST_CLIENT_ID");

                AutoCompleteTextView input_client = (AutoCompleteTextView) findViewById(R.id.input_client);
                EditText input_client_id = (EditText) findViewById(R.id.input_client_id);

                Log.v("MAIN_CLIENT_ID", MAIN_CLIENT_ID+"");
                Log.v("status_title9", this.statuses_title.toString());

                // Looks up the client name from the document's client id. For example,
                // MAIN_CLIENT_ID 42 is searched as "42" in IDS. A new document keeps 0 and the
                // ORDER_DOC_ID check skips the fill, as it does when the id is absent from IDS
                // (position -1).
                int position = IDS.indexOf(MAIN_CLIENT_ID+"");
                Log.v("MAIN_CLIENT_ID", position+"");
                if (position > -1 && ORDER_DOC_ID > 0)  {
                    input_client.setText(NAMES.get(position));
                    input_client_id.setText(IDS.get(position));
                }

                // первым элементом идёт подсказка выбора
                man_ids.clear();
                man_names.clear();
                // The prompt is added only when there are manufacturers, so an empty reply leaves
                // an empty spinner with no prompt.
                if( mans.length() > 0 ) {
                    man_ids.add(0);
                    man_names.add(getResources().getString(R.string.choose_manufacturer));
                }
                Log.v("status_title10", this.statuses_title.toString());
                for (int i = 0; i < mans.length(); i++) {
                    man_ids.add(mans.getJSONObject(i).getInt("MAN_ID"));
                    man_names.add(mans.getJSONObject(i).getString("NAME"));
                }
                String[] manList = man_names.toArray(new String[man_names.size()]);
                Spinner manufact = (Spinner) findViewById(R.id.manufact);
                manufact.setAdapter(new ArrayAdapter<String>(this,R.layout.spinner_row, manList));

                // работники - создаём автокомплитеры
                // первым элементом идёт подсказка выбора
                worker_ids.clear();
                worker_names.clear();
                // Same rule for workers. With no workers, both worker autocompletes get an empty
                // list.
                if( workers.length() > 0 ) {
                    worker_ids.add(0);
                    worker_names.add(getResources().getString(R.string.choose_worker));
                }

                for (int i = 0; i < workers.length(); i++) {
                    worker_ids.add(workers.getJSONObject(i).getInt("WORKER_ID"));
                    worker_names.add(workers.getJSONObject(i).getString("FULL_NAME"));
                }
                // Both adapters are built over the same worker_names list, prompt included. The
                // prompt can therefore be suggested, and picking it maps to id 0.
                final ArrayAdapter<String> give_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, worker_names);
                final ArrayAdapter<String> accept_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, worker_names);
                final AutoCompleteTextView give_worker = (AutoCompleteTextView) findViewById(R.id.good_give_worker);
                final AutoCompleteTextView accept_worker = (AutoCompleteTextView) findViewById(R.id.good_accept_worker);
                final TextView good_give_worker_id = (TextView) findViewById(R.id.good_give_worker_id);
                final TextView good_accept_worker_id = (TextView) findViewById(R.id.good_accept_worker_id);
                give_worker.setAdapter(give_adapter);
                accept_worker.setAdapter(accept_adapter);
                // Turns the picked name into its id through the parallel lists. For example, if
                // "Anna" is at index 3, worker_ids.get(3) is written to the id view. The lookup
                // uses the field text, not the adapter position.
                give_worker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (give_worker.getText().toString().length() > 0) {
                            Log.v("worker_names", worker_names.toString());
                            Log.v("worker_names_give_worker", give_worker.getText().toString());
                            int position_worker = worker_names.indexOf(give_worker.getText().toString());
                            Log.v("worker_names", worker_ids.toString());
                            Log.v("worker_namesposition", "" + position_worker);
                            int id_worker = worker_ids.get(position_worker);
                            good_give_worker_id.setText("" + id_worker);
                        } else {
                            good_give_worker_id.setText("");
                        }
                    }
                });
                // Same name-to-id lookup for the accepting worker, written into
                // good_accept_worker_id.
                accept_worker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (accept_worker.getText().toString().length() > 0) {
                            int position_worker = worker_names.indexOf(accept_worker.getText().toString());
                            int id_worker = worker_ids.get(position_worker);
                            good_accept_worker_id.setText("" + id_worker);
                        } else {
                            good_accept_worker_id.setText("");
                        }
                    }
                });

                // When the field is emptied the id view becomes "0", not "". A cleared worker is
                // therefore sent as GIVE_WORKER_ID 0 by both save paths.
                give_worker.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(s.length() == 0) {
                            good_give_worker_id.setText("0");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Same rule for the accepting worker: an empty field writes "0" into
                // good_accept_worker_id.
                accept_worker.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(s.length() == 0) {
                            good_accept_worker_id.setText("0");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Both row lists are replaced on each load. Adapters built over the old lists keep
                // showing them until they are rebuilt below, which happens only for a saved
                // document.
                orderDets = new ArrayList<HashMap<String, String>>();
                orderDetsForDelivery = new ArrayList<HashMap<String, String>>();

                Log.v("NewLogging", "1");

                // Rows are only loaded for a saved document (ORDER_DOC_ID > 0). For any other
                // value the else branch marks the screen closed.
                if(ORDER_DOC_ID > 0) {
                    // Copies each row into a map of strings. get(...).toString() turns numbers
                    // into text and a JSON null into "null", and a missing key throws to the
                    // shared catch.
                    JSONArray order_dets = jObject.getJSONArray("ORDER_DETS");
                    for (int i = 0; i < order_dets.length(); i++) {
                        HashMap<String, String> details = new HashMap<String, String>();
                        details.put("ORDER_DET_ID", order_dets.getJSONObject(i).get("ORDER_DET_ID").toString());
                        details.put("AMOUNT", order_dets.getJSONObject(i).get("AMOUNT").toString());
                        details.put("CODE1", order_dets.getJSONObject(i).get("CODE1").toString());
                        details.put("L1", order_dets.getJSONObject(i).get("L1").toString());
                        details.put("COLOR", order_dets.getJSONObject(i).get("COLOR").toString());
                        details.put("IS_TITLE", order_dets.getJSONObject(i).get("IS_TITLE").toString());
                        details.put("NOTES", order_dets.getJSONObject(i).get("NOTES").toString());
                        details.put("PLANNED_DATE", order_dets.getJSONObject(i).get("PLANNED_DATE").toString());
                        details.put("DELIVERED", order_dets.getJSONObject(i).get("DELIVERED").toString());
                        details.put("COLLECTED", order_dets.getJSONObject(i).get("COLLECTED").toString());
                        details.put("GOOD_ID", order_dets.getJSONObject(i).get("GOOD_ID").toString());
                        details.put("BUY_DET_IDS", order_dets.getJSONObject(i).get("BUY_DET_IDS").toString());
                        details.put("ORDERED_PREV_AMOUNT", order_dets.getJSONObject(i).get("ORDERED_PREV_AMOUNT").toString());
                        details.put("CONTRACT_AMOUNT", order_dets.getJSONObject(i).get("CONTRACT_AMOUNT").toString());
                        // Every row starts unchecked on each load, so acceptance ticks do not
                        // survive a reload, including the one after order_pna.
                        details.put("CHECKED", "0");
                        details.put("COUNT_IMG", order_dets.getJSONObject(i).get("COUNT_IMG").toString());
                        Log.v("testy", "1");
                        details.put("SUPPLIER_NAME", order_dets.getJSONObject(i).get("SUPPLIER_NAME").toString());
                        Log.v("testy", order_dets.toString());
                        Log.v("ORDERING_DET", order_dets.getJSONObject(i).toString());
                        // Rows with any COLLECTED value other than "0" also go into the acceptance
                        // list. The same map object is added to both lists.
                        if(!order_dets.getJSONObject(i).get("COLLECTED").toString().equals("0")) {
                            orderDetsForDelivery.add(details);
                        }
                        orderDets.add(details);
                    }
                    Log.v("NewLogging", "2");

                    // Keys map to view ids by position in the two arrays. For example, CODE1, the
                    // third key, fills R.id.CODE, the third id.
                    String[] scrollViewElements = new String[]{"ORDER_DOC_ID", "AMOUNT", "CODE1", "CONTRACT_AMOUNT", "L1", "SUPPLIER_NAME"};
                    int[] listViewElementIDs = new int[]{R.id.ORDER_DOC_ID, R.id.AMOUNT, R.id.CODE, R.id.CONTRACT_AMOUNT, R.id.NAME, R.id.SUPPLIER_NAME};

                    // getView receives the adapter position, which does not count the list header,
                    // so orderDets.get(position) is the row being drawn.
                    globalAdapter = new SimpleAdapter(order_docedit.this, orderDets, R.layout.listview_orderedit_dets, scrollViewElements, listViewElementIDs) {
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            View myView = super.getView(position, convertView, parent);
                            // The notes and image indicators below each have a visible and a blank
                            // variant. Exactly one of each pair is shown, and title rows always
                            // get the blank ones.
                            TextView CONTRACT_AMOUNT = (TextView) myView.findViewById(R.id.CONTRACT_AMOUNT);
                            TextView AMOUNT = (TextView) myView.findViewById(R.id.AMOUNT);
                            CONTRACT_AMOUNT.setVisibility(TextView.VISIBLE);

                            //показывать значок наличия комментария у заказа
                            if (orderDets.get(position).get("IS_TITLE").equals("0") && !orderDets.get(position).get("NOTES").equals("")) {
                                myView.findViewById(R.id.notesIndicatior).setVisibility(TextView.VISIBLE);
                                myView.findViewById(R.id.notesIndicatior_blank).setVisibility(TextView.GONE);
                            } else {
                                myView.findViewById(R.id.notesIndicatior).setVisibility(TextView.GONE);
                                myView.findViewById(R.id.notesIndicatior_blank).setVisibility(TextView.VISIBLE);
                            }

                            //показывать значок наличия изображений у заказа
                            if (orderDets.get(position).get("IS_TITLE").equals("0") && orderDets.get(position).containsKey("COUNT_IMG") && !orderDets.get(position).get("COUNT_IMG").equals("0")) {
                                myView.findViewById(R.id.imageIndicator).setVisibility(TextView.VISIBLE);
                                myView.findViewById(R.id.imageIndicator_blank).setVisibility(TextView.GONE);
                            } else {
                                myView.findViewById(R.id.imageIndicator).setVisibility(TextView.GONE);
                                myView.findViewById(R.id.imageIndicator_blank).setVisibility(TextView.VISIBLE);
                            }

                            // Item rows show the amount with the earlier ordered amount in
                            // brackets. For example, AMOUNT "5" and ORDERED_PREV_AMOUNT "3" show
                            // "5 (3)". Title rows keep the plain value that super.getView bound.
                            if (orderDets.get(position).get("IS_TITLE").equals("0")) {
                                //в скобках ранее заказанное кол-во
                                AMOUNT.setText(orderDets.get(position).get("AMOUNT") + " (" + orderDets.get(position).get("ORDERED_PREV_AMOUNT") + ")");
                            }

                            // COLOR must be a string that Color.parseColor accepts, such as
                            // "#FFFFFF". Otherwise the throw happens inside getView, outside the
                            // try of processFinish.
                            myView.setBackgroundColor(Color.parseColor(orderDets.get(position).get("COLOR")));
                            return myView;
                        }
                    };
                    orderDocedit_listView.setAdapter(globalAdapter);
                    // List positions count the header as 0, so row index is position - 1, and the
                    // guard drops the header and the footer. With 3 rows, positions 1 to 3 pass
                    // and 4, the footer, returns. Only item rows start orderDetExtraInfo, and the
                    // position sent is echoed back in its reply.
                    orderDocedit_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                            if (position < 1 || position > orderDets.size()) {
                                return;
                            }
                            Log.v("typeoff position", orderDets.get(position - 1).toString());
                            final int SELECTED_POSITION = position - 1;
                            if (orderDets.get(position - 1).get("IS_TITLE").equals("0")) {
                                Map<String,String> map = new HashMap<String, String>();
                                map.put("ORDER_DET_ID", "" + orderDets.get(SELECTED_POSITION).get("ORDER_DET_ID"));
                                map.put("position", "" + SELECTED_POSITION);
                                String title = getString(R.string.loading_more_info);
                                Request request = new Request("orderDetExtraInfo", map, order_docedit.this, true, title, true);
                                request.delegate = order_docedit.this;
                                request.execute();
                            }
                        }
                    });


                    // Kept final so the amount dialogs opened from acceptance rows can inflate
                    // their layout.
                    final LayoutInflater inflater = (LayoutInflater) order_docedit.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    String[] scrollViewElements1 = new String[]{"ORDER_DOC_ID", "COLLECTED", "CODE1", "L1"};
                    int[] listViewElementIDs1 = new int[]{R.id.ORDER_DOC_ID, R.id.COLLECTED_EDITABLE, R.id.CODE, R.id.NAME};

                    Log.v("orderDetsForDelivery", orderDetsForDelivery.toString());
                    // Acceptance adapter over orderDetsForDelivery. It uses the same row layout as
                    // the main list but shows the checkbox and an editable COLLECTED button.
                    globalAdapterForDelivery = new SimpleAdapter(order_docedit.this, orderDetsForDelivery, R.layout.listview_orderedit_dets, scrollViewElements1, listViewElementIDs1) {
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            View myView = super.getView(position, convertView, parent);
                            final Button COLLECTED = (Button) myView.findViewById(R.id.COLLECTED_EDITABLE);
                            final TextView AMOUNT = (TextView) myView.findViewById(R.id.AMOUNT);
                            final CheckBox cb = (CheckBox) myView.findViewById(R.id.isChecked);

                            cb.setVisibility(CheckBox.VISIBLE);

                            // The checkbox is set from the row's CHECKED value on every draw,
                            // because recycled views carry the previous row's state.
                            if (orderDetsForDelivery.get(position).get("CHECKED").equals("1")) {
                                cb.setChecked(true);
                            } else {
                                cb.setChecked(false);
                            }

                            // Item rows show the COLLECTED button and hide AMOUNT. Title rows do
                            // the opposite and show their AMOUNT text.
                            if (orderDetsForDelivery.get(position).get("IS_TITLE").equals("0")) {
                                Log.v("orderDetIposition", "" + position);
                                Log.v("orderDetI", orderDetsForDelivery.get(position).toString());
                                COLLECTED.setVisibility(Button.VISIBLE);
                                AMOUNT.setVisibility(TextView.GONE);
                            } else {
                                COLLECTED.setVisibility(Button.GONE);
                                AMOUNT.setVisibility(TextView.VISIBLE);
                                AMOUNT.setText(orderDetsForDelivery.get(position).get("AMOUNT"));
                            }

                            COLLECTED.setText(orderDetsForDelivery.get(position).get("COLLECTED"));
                            myView.setBackgroundColor(Color.parseColor(orderDetsForDelivery.get(position).get("COLOR")));

                            // Opens the amount dialog on ACTION_UP only. Returning false leaves
                            // the event to the button's normal handling. Save stores the typed
                            // text as COLLECTED without a numeric check and marks the row checked
                            // in the shared map.
                            COLLECTED.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() != MotionEvent.ACTION_UP) {
                                        return false;
                                    }
                                    final AlertDialog.Builder alertDleleteAll = new AlertDialog.Builder(order_docedit.this);
                                    final View autoCompleteEdit = inflater.inflate(R.layout.stockamountview, null);

                                    // Forces the soft keyboard open so the amount can be typed at
                                    // once.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                                    alertDleleteAll.setMessage(getResources().getString(R.string.change_amount)).setView(autoCompleteEdit).setCancelable(true);
                                    final AlertDialog alertIDS = alertDleleteAll.create();
                                    alertIDS.show();
                                    final TextView edit_amount = (TextView) autoCompleteEdit.findViewById(R.id.edit_amount);
                                    edit_amount.setText(orderDetsForDelivery.get(position).get("COLLECTED"));
                                    edit_amount.setSelectAllOnFocus(true);

                                    Button SAVE = (Button) autoCompleteEdit.findViewById(R.id.saveamount);

                                    SAVE.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            orderDetsForDelivery.get(position).put("COLLECTED", edit_amount.getText().toString());
                                            orderDetsForDelivery.get(position).put("CHECKED", "1");
                                            CheckBox cb = (CheckBox) myView.findViewById(R.id.isChecked);
                                            cb.setChecked(true);
                                            alertIDS.dismiss();
                                        }
                                    });
                                    return false;
                                }
                            });

                            if (orderDetsForDelivery.get(position).get("CHECKED").equals("1")) {
                                cb.setChecked(true);
                            }

                            return myView;
                        }
                    };

                    // A long press on an item row opens the goods editor for its GOOD_ID with the
                    // same host and user. GOOD_ID goes through Integer.parseInt, so it must be
                    // numeric text.
                    orderDocedit_acceptance.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position includes the header, hence the minus 1. The size check
                            // rejects taps on the footer, and position > 0 rejects the header.
                            if( position > 0 && orderDetsForDelivery.size() >position - 1) {
                                if (orderDetsForDelivery.get(position - 1).get("IS_TITLE").equals("0")) {
                                    // открываем карточку товара
                                    Intent DocEdit = new Intent(order_docedit.this, goodedit.class);
                                    DocEdit.putExtra("good_id", Integer.parseInt(orderDetsForDelivery.get(position - 1).get("GOOD_ID")));
                                    DocEdit.putExtra("host", host);
                                    DocEdit.putExtra("user_id", user_id);
                                    startActivity(DocEdit);
                                }
                            }
                            return false;
                        }
                    });

                    // Taps toggle a row's CHECKED value and its box. The position counts the
                    // header as 0.
                    orderDocedit_acceptance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                            CheckBox cb = (CheckBox) v.findViewById(R.id.isChecked);

                            // SELECTED_POSITION is the row index. Index 0 takes the else branch,
                            // which writes one CHECKED value, the opposite of the tapped box, to
                            // every row and then redraws.
                            final int SELECTED_POSITION = position - 1;

                            if (SELECTED_POSITION != 0) {
                                if (cb != null) {
                                    if (cb.isChecked()) {
                                        cb.setChecked(false);
                                        orderDetsForDelivery.get(SELECTED_POSITION).put("CHECKED", "0");
                                    } else {
                                        orderDetsForDelivery.get(SELECTED_POSITION).put("CHECKED", "1");
                                        cb.setChecked(true);
                                    }
                                }
                            } else {
                                for (int i = 0; i < orderDetsForDelivery.size(); i++) {
                                    String CHECKED = "1";
                                    if (cb.isChecked()) {
                                        CHECKED = "0";
                                    }
                                    orderDetsForDelivery.get(i).put("CHECKED", CHECKED);
                                }
                                globalAdapterForDelivery.notifyDataSetChanged();
                            }
                        }
                    });

                    // Signature section for a saved document. The notes text read from ORDER_DOC
                    // is also copied into the service notes field.
                    mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
                    EditText SERVICE_NOTES = (EditText) findViewById(R.id.service_notes);
                    SERVICE_NOTES.setText(notes);
                    // With a signature on the server, the PNG is drawn into the pad from a URL
                    // built from host and ORDER_DOC_ID. Notes, the accept button, the lock icons
                    // and the clear button are disabled or hidden, and SIGNED becomes 1.
                    if (SIGNATURE_EXISTS > 0) {
                        String signatureImgURL = "https://" + host + "/data/signatures/SIG_ORD_" + this.ORDER_DOC_ID + ".png";
                        Log.v("urlSignature", signatureImgURL);
                        new DownloadSignature(this, mSignaturePad).execute(signatureImgURL);
                        SERVICE_NOTES.setEnabled(false);
                        findViewById(R.id.save_pna).setVisibility(View.GONE);
                        ImageView order_unlocked = (ImageView) findViewById(R.id.order_unlocked);
                        ImageView order_locked = (ImageView) findViewById(R.id.order_locked);
                        order_unlocked.setVisibility(View.GONE);
                        order_locked.setVisibility(View.GONE);
                        findViewById(R.id.clear_button).setVisibility(View.GONE);
                        mSignaturePad.setEnabled(false);
                        SIGNED = 1;
                    }

                    // The times row is always hidden for saved documents, and the accept button is
                    // relabelled.
                    findViewById(R.id.tableRowTimes).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.save_pna)).setText(getString(R.string.accepting));

                    // Signing enables the save, clear and accept buttons, and clearing disables
                    // them. The fields are assigned a few statements later, before any touch can
                    // fire these callbacks.
                    mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
                        @Override
                        public void onStartSigning() {
                            //Event triggered when the pad is touched
                        }

                        @Override
                        public void onSigned() {
                            //Event triggered when the pad is signed
                            mSaveButton.setEnabled(true);
                            mClearButton.setEnabled(true);
                            mSavePna.setEnabled(true);
                        }

                        @Override
                        public void onClear() {
                            //Event triggered when the pad is cleared
                            mSaveButton.setEnabled(false);
                            mClearButton.setEnabled(false);
                            mSavePna.setEnabled(false);
                        }
                    });

                    // Reassigned on every load because the whole section runs again after each
                    // reply for a saved document.
                    mClearButton = (Button) findViewById(R.id.clear_button);
                    mSaveButton = (Button) findViewById(R.id.save_button);
                    mSavePna = (Button) findViewById(R.id.save_pna);

                    mClearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSignaturePad.clear();
                        }
                    });

                    // Accept flow. The pad image is compressed to JPEG at quality 100,
                    // Base64-encoded, and then URL-encoded as SIGNATURE. Each checked item row
                    // adds three GOODS fields keyed by BUY_DET_IDS. For example, BUY_DET_IDS "12",
                    // GOOD_ID "7" and COLLECTED "3" give
                    // "&GOODS[12][GOOD_ID]=7&GOODS[12][AMOUNT]=3&GOODS[12][BUY_DET_IDS]=12".
                    mSavePna.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] b = baos.toByteArray();
                            String encodedImageSign = Base64.encodeToString(b, Base64.DEFAULT);

                            EditText notes = (EditText) findViewById(R.id.service_notes);

                            Map<String, String> postVars = new HashMap<String, String>();
                            postVars.put("NOTES", notes.getText().toString());
                            String postDataParameters = "";
                            boolean hasGoods = false;
                            for (int i = 0; i < orderDetsForDelivery.size(); i++) {
                                if (orderDetsForDelivery.get(i).get("CHECKED").equals("1") && orderDetsForDelivery.get(i).get("IS_TITLE").equals("0")) {
                                    String postToAdd =  "&GOODS["+orderDetsForDelivery.get(i).get("BUY_DET_IDS")+"]";
                                    postDataParameters += postToAdd+"[GOOD_ID]=" + orderDetsForDelivery.get(i).get("GOOD_ID");
                                    postDataParameters += postToAdd + "[AMOUNT]=" + orderDetsForDelivery.get(i).get("COLLECTED");
                                    postDataParameters += postToAdd + "[BUY_DET_IDS]=" + orderDetsForDelivery.get(i).get("BUY_DET_IDS");
                                    hasGoods = true;
                                }
                            }

                            // Worker ids come from the id views that the autocomplete pick and the
                            // text watchers write, not from the visible names.
                            postVars.put("ORDER_DOC_ID", ORDER_DOC_ID + "");
                            postVars.put("user_id", user_id + "");
                            TextView give_worker_id = (TextView) findViewById(R.id.good_give_worker_id);
                            TextView accept_worker_id = (TextView) findViewById(R.id.good_accept_worker_id);
                            postVars.put("GIVE_WORKER_ID", give_worker_id.getText().toString());
                            postVars.put("ACCEPT_WORKER_ID", accept_worker_id.getText().toString());

                            try {
                                String SIGNATURE = URLEncoder.encode(encodedImageSign, "UTF-8");
                                postDataParameters += "&" + URLEncoder.encode("SIGNATURE", "UTF-8") + "=" + SIGNATURE;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // Nothing is sent unless at least one checked item row exists. Title
                            // rows never count, even when checked.
                            if (hasGoods) {
                                String title = getResources().getString(R.string.collecting);
                                RequestPost request = new RequestPost("order_pna", postVars, postDataParameters, order_docedit.this, false, title);
                                request.delegate = order_docedit.this;
                                request.execute();
                            } else {
                                Toast.makeText(order_docedit.this, getResources().getString(R.string.no_goods_selected), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // The acceptance adapter is attached after its click listeners and the
                    // signature setup.
                    orderDocedit_acceptance.setAdapter(globalAdapterForDelivery);
                } else {
                    STATUS = "C";
                }

                // Continues the load chain: categories now, and then stocks from that reply.
                Background background = new Background("getCategoriesDB", new HashMap<String, String>(), order_docedit.this,
                        getWindow().getDecorView().getRootView(), getString(R.string.loading_categories), true);
                background.delegate = this;
                background.execute();
                // Called last, so STATUS is final by this point: "C" from CLOSED or from the
                // new-document branch, or left as it was.
                checkIfUnlockDoc();
            } else if(code.equals("getStocksDB")) {

                // Stock lists are cleared first, so a reload does not repeat entries.
                stock_list_array.clear();
                stock_name_id.clear();
                // STOCK_NAME_ID must be numeric text. parseInt throws otherwise, and the spinner
                // is then left unbuilt.
                for(int i = 0; i < rows.size(); i++) {
                    stock_list_array.add(rows.get(i).get("STOCK_NAME"));
                    stock_name_id.add(Integer.parseInt(rows.get(i).get("STOCK_NAME_ID")));
                }

                String[] categoriesArray = stock_list_array.toArray(new String[stock_list_array.size()]);
                Spinner stock_spinner = (Spinner)findViewById(R.id.input_stock_spinner);
                stock_spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_row, categoriesArray));

                // A saved document selects its own stock and a new one selects the user's default
                // stock. A value of 0 leaves the spinner at position 0.
                if (this.ORDER_DOC_ID > 0) {
                    if (DOC_STOCK_NR > 0) {
                        stock_spinner.setSelection(stock_name_id.indexOf(DOC_STOCK_NR));
                    }
                } else {
                    if (user_stock_id > 0) {
                        stock_spinner.setSelection(stock_name_id.indexOf(user_stock_id));
                    }
                }
            } else if (code.equals("saveOrderDoc")) {
                JSONObject jObject = new JSONObject(response);
                ORDER_DOC_ID = jObject.getInt("ORDER_DOC_ID");
                STATUS = "0";
                getOrderDoc();
            } else if (code.equals("deleteOrder")) {
                JSONObject jObject = new JSONObject(response);
                int success = jObject.getInt("success");
                if(success==1) {
                    finish();
                } else {
                    Toast.makeText(order_docedit.this, getResources().getString(R.string.cannot_delete_order_doc), Toast.LENGTH_LONG).show();
                }
            } else if (code.equals("orderDetExtraInfo")) {
                JSONObject jObject = new JSONObject(response);
                Log.v("output", response.toString());
                JSONArray goods = jObject.getJSONArray("related_goods");
                JSONArray files = jObject.getJSONArray("files");
                final int SELECTED_POSITION = jObject.getInt("position");
                ORDER_DET_ID = Integer.parseInt(orderDets.get(SELECTED_POSITION).get("ORDER_DET_ID"));
                related_goods_list = new ArrayList<HashMap<String, String>>();
                files_list = new ArrayList<HashMap<String, String>>();
                // Related goods start with amount "1" and unchecked. The dialog's checkboxes and
                // amount buttons change these map values in place.
                for (int i=0;i<goods.length();i++){
                    HashMap<String, String> details = new HashMap<String, String>();
                    details.put("GOOD_ID", goods.getJSONObject(i).getString("GOOD_ID"));
                    details.put("L1", goods.getJSONObject(i).getString("L1"));
                    details.put("CODE1", goods.getJSONObject(i).getString("CODE1"));
                    details.put("AMOUNT", "1");
                    details.put("CHECKED", "0");
                    details.put("IMAGE_ORIGINAL_LINK", goods.getJSONObject(i).getString("IMAGE_ORIGINAL_LINK"));
                    details.put("BASE64", goods.getJSONObject(i).getString("BASE64"));
                    related_goods_list.add(details);
                }

                Log.v("checke", "1");

                // Cleared before filling, so supplier entries from a previously opened row do not
                // remain.
                this.supplier_id.clear();
                this.supplier_name.clear();
                JSONArray clients = jObject.getJSONArray("CLIENTS");
                for(int i = 0; i < clients.length(); i++) {
                    JSONObject client = clients.getJSONObject(i);
                    supplier_name.add(client.getString("CLIENT_NAME"));
                    supplier_id.add(client.getInt("CLIENT_ID"));
                }

                final LayoutInflater inflater = (LayoutInflater) order_docedit.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                AlertDialog.Builder builder = new AlertDialog.Builder(order_docedit.this);
                final View autoCompleteEdit = inflater.inflate(R.layout.showorderdet, null);

                builder.setTitle(getResources().getString(R.string.order_det) + ": " + orderDets.get(SELECTED_POSITION).get("CODE1")).setView(autoCompleteEdit).setCancelable(true);

                final ListView listViewRelated = (ListView) autoCompleteEdit.findViewById(R.id.orderDetEdit_listView);

                // Помещаем header с заголовками колонок
                LayoutInflater headerInflater = getLayoutInflater();
                // The header shifts the dialog list's positions by one, which its click listener
                // undoes with position - 1.
                View header = headerInflater.inflate(R.layout.header_showorderdet, null);
                listViewRelated.addHeaderView(header);
                listViewRelated.setAdapter(null);

                String[] listSupplier = supplier_name.toArray(new String[supplier_name.size()]);
                ArrayAdapter<String> adapterSuppliers = new ArrayAdapter<String>(this,R.layout.spinner_row, listSupplier);


                final Spinner newSpinner = (Spinner)autoCompleteEdit.findViewById(R.id.supplier_spinner);
                final AutoCompleteTextView supplier_name = (AutoCompleteTextView)autoCompleteEdit.findViewById(R.id.supplier_name);
                final Button custom_supplier = (Button)autoCompleteEdit.findViewById(R.id.custom_supplier);
                final Button good_supplier = (Button)autoCompleteEdit.findViewById(R.id.good_supplier);
                // With no clients from the server, the dialog starts in free-text mode: the
                // spinner is hidden, and the button that switches back to the spinner is shown.
                if (clients.length() == 0) {
                    newSpinner.setVisibility(Spinner.GONE);
                    supplier_name.setVisibility(AutoCompleteTextView.VISIBLE);
                    custom_supplier.setVisibility(Button.GONE);
                    good_supplier.setVisibility(Button.VISIBLE);
                }
                Log.v("checke", "1");

                // The two buttons switch between spinner mode and free-text mode. The row's save
                // handler decides where SUPPLIER_ID comes from by the spinner's visibility.
                custom_supplier.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        custom_supplier.setVisibility(View.GONE);
                        good_supplier.setVisibility(View.VISIBLE);
                        supplier_name.setVisibility(AutoCompleteTextView.VISIBLE);
                        newSpinner.setVisibility(Spinner.GONE);
                    }
                });

                good_supplier.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        custom_supplier.setVisibility(View.VISIBLE);
                        good_supplier.setVisibility(View.GONE);
                        supplier_name.setVisibility(AutoCompleteTextView.GONE);
                        newSpinner.setVisibility(Spinner.VISIBLE);
                    }
                });
                Log.v("checke", "3");

                // Touching the free-text field (ACTION_DOWN) opens a supplier search dialog. It
                // reloads IDS and NAMES from Autocomplete, which replaces the client lists that
                // the GPS checkbox also reads. The autocomplete writes the chosen id into the row
                // dialog's supplier_id view.
                supplier_name.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            AlertDialog.Builder alertDleleteAll = new AlertDialog.Builder(order_docedit.this);

                            final View supplierDialogView = inflater.inflate(R.layout.supplier_autocomplete, null);

                            alertDleleteAll.setMessage(getResources().getString(R.string.change_supplier)).setView(supplierDialogView).setCancelable(true);
                            final AlertDialog alertIDS = alertDleleteAll.create();
                            alertIDS.show();

                            final AutoCompleteTextView supplier_name_dialog = (AutoCompleteTextView) alertIDS.findViewById(R.id.supplier_name);
                            supplier_name_dialog.setSelectAllOnFocus(true);
                            supplier_name_dialog.setText(supplier_name.getText().toString());
                            TextView supplier_id_temp = (TextView) autoCompleteEdit.findViewById(R.id.supplier_id);

                            Autocomplete suppliersAutocomplete = new Autocomplete(order_docedit.this);
                            suppliersAutocomplete.getClients();
                            IDS = suppliersAutocomplete.getIDS();
                            NAMES = suppliersAutocomplete.getValues();
                            suppliersAutocomplete.initAutocomplete(supplier_name_dialog, supplier_id_temp);

                            Button SAVE_SUPPLIER_TO_AUTOCOMPLETE = (Button) alertIDS.findViewById(R.id.save_supplier);
                            SAVE_SUPPLIER_TO_AUTOCOMPLETE.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Copies the chosen name to the field and to the row's map.
                                    // The id was already written to supplier_id by the
                                    // autocomplete.
                                    supplier_name.setText(supplier_name_dialog.getText().toString());
                                    orderDets.get(SELECTED_POSITION).put("SUPPLIER_NAME", supplier_name_dialog.getText().toString());
                                    alertIDS.dismiss();
                                }
                            });

                            Button Cancel = (Button) alertIDS.findViewById(R.id.cancel);
                            Cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertIDS.dismiss();
                                }
                            });
                        }
                        return false;
                    }
                });

                newSpinner.setAdapter(adapterSuppliers);

                // A custom supplier shows its name and id in free-text mode. Otherwise a positive
                // id is found in supplier_id. A position of 0 is not applied here, but the spinner
                // already starts at position 0.
                int supplierId = jObject.getInt("SUPPLIER_ID");

                final TextView supplier_id_temp = (TextView) autoCompleteEdit.findViewById(R.id.supplier_id);
                Log.v("mapmap", jObject.toString());
                if(jObject.getInt("CUSTOM_SUPPLIER") == 1) {
                    custom_supplier.setVisibility(View.GONE);
                    newSpinner.setVisibility(Spinner.GONE);
                    good_supplier.setVisibility(View.VISIBLE);
                    supplier_name.setVisibility(AutoCompleteTextView.VISIBLE);
                    supplier_name.setText(jObject.getString("SUPPLIER_NAME"));
                    supplier_id_temp.setText(jObject.getString("SUPPLIER_ID"));
                } else if (supplierId>0) {
                    int position_supplier = supplier_id.indexOf(supplierId);
                    Log.v("SUPPLIER_ID", supplier_id.toString());
                    Log.v("SUPPLIER_ID", position_supplier+"");
                    if(position_supplier > 0) {
                        Log.v("SUPPLIER_ID", position_supplier+"");
                        newSpinner.setSelection(position_supplier);
                    }
                }

                Log.v("checke", "4");

                // Each file becomes a gallery tile. Paths containing ".pdf" get a local icon, and
                // other paths are downloaded from host + "/data/files/" + path.
                myGallery = (LinearLayout)autoCompleteEdit.findViewById(R.id.id_gallery);

                for(int i = 0; i < files.length(); i++) {
                    HashMap<String, String> details = new HashMap<String, String>();
                    details.put("FILE_DOCUMENT_ID", files.getJSONObject(i).getString("FILE_DOCUMENT_ID"));
                    details.put("FILE_PATH", files.getJSONObject(i).getString("FILE_PATH"));
                    details.put("NR", files.getJSONObject(i).getString("NR"));
                    files_list.add(details);
                    String img = "https://" + this.host + "/data/files/" + files.getJSONObject(i).getString("FILE_PATH");
                    int fdoc_id = files.getJSONObject(i).getInt("FILE_DOCUMENT_ID");
                    View view = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                    if (files.getJSONObject(i).getString("FILE_PATH").contains(".pdf")) {
                        Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.pdf_icon);
                        new HorizontalScrollAdd(view, this, myGallery, icon, img, fdoc_id).execute();
                    } else {
                        new DownloadImageTask(this, view, fdoc_id, myGallery).execute(img);
                    }
                }

                final TextView deliveryDateDet = (TextView) autoCompleteEdit.findViewById(R.id.deliveryDate);

                // PLANNED_DATE is read as "dd.MM.yyyy". If it is empty or does not parse, the
                // calendar stays at today. The month is zero-based in Calendar, so text month 03
                // gives monthDet 2, and the display adds 1 back.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                if(!orderDets.get(SELECTED_POSITION).get("PLANNED_DATE").isEmpty()) {
                    try {
                        calendar.setTime(format.parse(orderDets.get(SELECTED_POSITION).get("PLANNED_DATE")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                yearDet = calendar.get(Calendar.YEAR);
                monthDet = calendar.get(Calendar.MONTH);
                dayDet = calendar.get(Calendar.DAY_OF_MONTH);

                deliveryDateDet.setText(zeroNumber(dayDet)+"."+zeroNumber(monthDet + 1)+"."+yearDet);
                // Each tap parses the field again, so the picker opens on the date currently
                // shown. If parsing fails, the fields keep their last values.
                deliveryDateDet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String deliveryDateText = deliveryDateDet.getText().toString();
                        Calendar calendar = Calendar.getInstance();
                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                            calendar.setTime(formatter.parse(deliveryDateText));
                            yearDet = calendar.get(Calendar.YEAR);
                            monthDet = calendar.get(Calendar.MONTH);
                            dayDet = calendar.get(Calendar.DAY_OF_MONTH);
                        } catch (Exception e) {
                        }

                        DatePickerDialog datePickerDialog = new DatePickerDialog(order_docedit.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int yearDet, int monthOfYear, int dayOfMonth) {
                                deliveryDateDet.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+yearDet);
                                Log.v("zeroNumber", zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+yearDet);
                            }
                        }, yearDet, monthDet, dayDet);
                        datePickerDialog.show();
                    }
                });

                final TextView input_notes = (TextView) autoCompleteEdit.findViewById(R.id.input_notes);
                input_notes.setText(orderDets.get(SELECTED_POSITION).get("NOTES"));

                final Spinner supplier = (Spinner) autoCompleteEdit.findViewById(R.id.supplier_spinner);

                // The notes dialog changes only the field's text. The row map and the server get
                // the new notes when save_orderdet is pressed.
                input_notes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        android.app.AlertDialog.Builder alertDleleteAll = new android.app.AlertDialog.Builder(order_docedit.this);
                        final View autoCompleteEdit = inflater.inflate(R.layout.change_notes, null);

                        alertDleleteAll.setMessage(getResources().getString(R.string.change_notes)).setView(autoCompleteEdit).setCancelable(true);
                        final android.app.AlertDialog alertIDS = alertDleleteAll.create();
                        alertIDS.show();

                        final TextView change_notes = (TextView) autoCompleteEdit.findViewById(R.id.change_notes);
                        change_notes.setText(input_notes.getText().toString());
                        change_notes.setSelectAllOnFocus(true);

                        Button SAVE_supplier_to_autocomplete = (Button) alertIDS.findViewById(R.id.save_notes);
                        SAVE_supplier_to_autocomplete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                input_notes.setText(change_notes.getText().toString());
                                alertIDS.dismiss();
                            }
                        });

                        Button Cancel = (Button) alertIDS.findViewById(R.id.cancel);
                        Cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertIDS.dismiss();
                            }
                        });
                    }
                });

                final TextView amount_edit =  (TextView) autoCompleteEdit.findViewById(R.id.amount);
                amount_edit.setText(orderDets.get(SELECTED_POSITION).get("AMOUNT"));
                // The amount dialog likewise changes only the field. The value is sent and copied
                // into the row on save.
                amount_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AlertDialog.Builder alertDleleteAll = new AlertDialog.Builder(order_docedit.this);
                        final View autoCompleteEdit = inflater.inflate(R.layout.stockamountview, null);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        alertDleleteAll.setMessage(getResources().getString(R.string.change_amount)).setView(autoCompleteEdit).setCancelable(true);
                        final AlertDialog alertIDS = alertDleleteAll.create();
                        alertIDS.show();
                        final TextView edit_amount = (TextView) autoCompleteEdit.findViewById(R.id.edit_amount);
                        edit_amount.setText(orderDets.get(SELECTED_POSITION).get("AMOUNT"));
                        edit_amount.setSelectAllOnFocus(true);

                        Button SAVE = (Button) alertIDS.findViewById(R.id.saveamount);
                        SAVE.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                amount_edit.setText(edit_amount.getText().toString());
                                alertIDS.dismiss();
                            }
                        });
                    }
                });

                final CheckBox checkBox = (CheckBox) autoCompleteEdit.findViewById(R.id.checkAll);


                // With no related goods, the select-all box and the related-goods heading are
                // hidden.
                if(related_goods_list.size() == 0) {
                    checkBox.setVisibility(CheckBox.GONE);
                    View related_goods = autoCompleteEdit.findViewById(R.id.related_goods);
                    related_goods.setVisibility(TextView.GONE);
                }

                // Sets CHECKED on every related good to match the box, then redraws the rows so
                // their checkboxes follow.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for(int j=0; j<related_goods_list.size(); j++) {
                            if(checkBox.isChecked()) {
                                related_goods_list.get(j).put("CHECKED", "1");
                            } else {
                                related_goods_list.get(j).put("CHECKED", "0");
                            }
                        }
                        listViewRelated.invalidateViews();
                    }
                });

                // Builds a picFolder path under the public Pictures directory and creates any
                // missing folders.
                final String MEDIA_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
                Log.v("directory", MEDIA_PATH);

                File dir = new File(MEDIA_PATH);
                dir.mkdirs();

                ImageView takeFromStorage = (ImageView)autoCompleteEdit.findViewById(R.id.takeFromStorage);
                // Request code 1 means the gallery. On JELLY_BEAN and later, ACTION_GET_CONTENT
                // allows several images. Earlier platforms insert an empty MediaStore entry and
                // pass its URI as EXTRA_OUTPUT.
                takeFromStorage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            intent = new Intent();
                            intent.setType("image/*");

                            intent.putExtra("outputX", 256);
                            intent.putExtra("outputY", 256);
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.putExtra("return-data", true);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                        } else {
                            // Создаём Интент для вызова платформенного Галлери приложения
                            intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                            // Задаём тип получаемых объектов - images
                            intent.setType("image/*");

                            intent.putExtra("outputX", 256);
                            intent.putExtra("outputY", 256);
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);

                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.putExtra("return-data", true);

                            ContentValues values = new ContentValues();
                            imageUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                            startActivityForResult(intent, 1);
                        }
                    }
                });

                ImageView takePicture = (ImageView)autoCompleteEdit.findViewById(R.id.takePicture);
                // Request code 0 means the camera. onActivityResult reads the image from the
                // result's "data" extra.
                takePicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Создаём Интент для съёмки камерой
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                        startActivityForResult(intent, 0);
                    }
                });

                // The dialog is shown first, and its list adapter is attached right after.
                AlertDialog alert = builder.create();

                alert.show();
                String[] listViewElements = new String[] { "CODE1", "L1", "AMOUNT" };
                int[] listViewElementIDs = new int[] { R.id.CODE, R.id.NAME, R.id.EDIT_AMOUNT };

                // Related goods show a thumbnail decoded from BASE64. Tapping it opens the full
                // image at host + "/" + IMAGE_ORIGINAL_LINK.
                listViewRelated.setAdapter(new SimpleAdapter(order_docedit.this, related_goods_list, R.layout.listview_orderedit_dets, listViewElements, listViewElementIDs) {
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View myView = super.getView(position, convertView, parent);
                        CheckBox cb = (CheckBox)myView.findViewById(R.id.isChecked);

                        if(related_goods_list.get(position).get("CHECKED").equals("1")) {
                            cb.setChecked(true);
                        } else {
                            cb.setChecked(false);
                        }

                        ((CheckBox)myView.findViewById(R.id.isChecked)).setVisibility(CheckBox.VISIBLE);
                        ((TextView)myView.findViewById(R.id.AMOUNT)).setVisibility(TextView.GONE);
                        ((Button)myView.findViewById(R.id.EDIT_AMOUNT)).setVisibility(TextView.VISIBLE);

                        ImageView iv = ((ImageView)myView.findViewById(R.id.image));
                        iv.setVisibility(ImageView.VISIBLE);
                        byte[] decodedString = Base64.decode(related_goods_list.get(position).get("BASE64"), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        iv.setImageBitmap(decodedByte);

                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.v("http", related_goods_list.get(position).toString());
                                Intent image = new Intent(order_docedit.this, FullScreenImage.class);
                                image.putExtra("URL", "https://"+host+"/"+related_goods_list.get(position).get("IMAGE_ORIGINAL_LINK"));
                                startActivity(image);
                            }
                        });

                        ((Button)myView.findViewById(R.id.EDIT_AMOUNT)).setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() != MotionEvent.ACTION_UP) {
                                    return false;
                                }
                                final CheckBox cb = (CheckBox)myView.findViewById(R.id.isChecked);
                                cb.setChecked(true);

                                final AlertDialog.Builder alertDleleteAll = new AlertDialog.Builder(order_docedit.this);
                                final View autoCompleteEdit = inflater.inflate(R.layout.stockamountview, null);

                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                                alertDleleteAll.setMessage(getResources().getString(R.string.change_amount)).setView(autoCompleteEdit).setCancelable(true);
                                final AlertDialog alertIDS = alertDleleteAll.create();
                                alertIDS.show();
                                final TextView edit_amount = (TextView) autoCompleteEdit.findViewById(R.id.edit_amount);
                                edit_amount.setText(related_goods_list.get(position).get("AMOUNT"));
                                edit_amount.setSelectAllOnFocus(true);

                                Button SAVE = (Button) alertIDS.findViewById(R.id.saveamount);
                                SAVE.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        related_goods_list.get(position).put("AMOUNT", edit_amount.getText().toString());
                                        related_goods_list.get(position).put("CHECKED", "1");
                                        cb.setChecked(true);
                                        listViewRelated.invalidateViews();
                                        alertIDS.dismiss();
                                    }
                                });

                                return false;
                            }
                        });
                        return myView;
                    }
                });

                // Toggles CHECKED for the tapped related good. position - 1 removes the header
                // offset.
                listViewRelated.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                        CheckBox cb = (CheckBox)v.findViewById(R.id.isChecked);
                        int POSITION_SELECTED = position-1;
                        if(cb.isChecked()){
                            related_goods_list.get(POSITION_SELECTED).put("CHECKED", "0");
                            cb.setChecked(false);
                        } else {
                            related_goods_list.get(POSITION_SELECTED).put("CHECKED", "1");
                            cb.setChecked(true);
                        }
                    }
                });

                Button save_orderdet =  (Button)autoCompleteEdit.findViewById(R.id.save_orderdet);

                if(STATUS=="C") {
                    save_orderdet.setVisibility(Button.GONE);
                }

                final AlertDialog finalAlert = alert;
                // Sends the row's notes, date, amount, supplier and the checked related goods.
                // Goods are keyed by list index: if items 0 and 2 are checked, the body holds
                // GOODS[0] and GOODS[2]. The local row is updated and redrawn before the request,
                // and the saveOrderDet reply then appends the rows the server returns.
                save_orderdet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> postVars = new HashMap<String, String>();
                        postVars.put("user_id", user_id + "");
                        postVars.put("ORDER_DET_ID", ORDER_DET_ID + "");
                        postVars.put("ORDER_DOC_ID", ORDER_DOC_ID + "");
                        postVars.put("NOTES", input_notes.getText().toString());
                        postVars.put("PLANNED_DATE", deliveryDateDet.getText().toString());
                        postVars.put("AMOUNT", amount_edit.getText().toString());
                        // With the spinner visible, the supplier comes from its position (no
                        // selection means none sent). Otherwise the id is whatever the
                        // autocomplete wrote into supplier_id.
                        if(newSpinner.getVisibility() == Spinner.VISIBLE) {
                            int supplier_select = supplier.getSelectedItemPosition();
                            orderDets.get(SELECTED_POSITION).put("SUPPLIER_NAME", supplier.getSelectedItem().toString());
                            if(supplier_select>=0) {
                                postVars.put("SUPPLIER_ID", supplier_id.get(supplier_select) + "");
                            }
                        } else {
                            postVars.put("SUPPLIER_ID", supplier_id_temp.getText().toString());
                        }

                        // GOODS values are concatenated without encoding, unlike SIGNATURE in the
                        // accept flow.
                        String postDataParameters = "";
                        for (int i = 0; i < related_goods_list.size(); i++) {
                            if (related_goods_list.get(i).get("CHECKED").equals("1")) {
                                String postToAdd = "&GOODS[" + i + "]";
                                postDataParameters += postToAdd + "[GOOD_ID]=" + related_goods_list.get(i).get("GOOD_ID");
                                postDataParameters += postToAdd + "[AMOUNT]=" + related_goods_list.get(i).get("AMOUNT");
                            }
                        }

                        orderDets.get(SELECTED_POSITION).put("NOTES", input_notes.getText().toString());
                        orderDets.get(SELECTED_POSITION).put("PLANNED_DATE", deliveryDateDet.getText().toString());
                        orderDets.get(SELECTED_POSITION).put("AMOUNT", amount_edit.getText().toString());

                        globalAdapter.notifyDataSetChanged();

                        String title = getResources().getString(R.string.save_orderDet);
                        RequestPost request = new RequestPost("saveOrderDet", postVars,  postDataParameters, order_docedit.this,false,title);
                        request.delegate = order_docedit.this;
                        request.execute();

                        finalAlert.dismiss();
                    }
                });
                Button btnClose =  (Button)autoCompleteEdit.findViewById(R.id.cancel);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Закрываем диалоговое окно
                        finalAlert.dismiss();
                    }
                });

            } else if (code.equals("saveOrderDet")) {
                // Appends each returned row to orderDets as an item row with empty NOTES. Nothing
                // is added to the acceptance list. Both row dialogs and the add-goods dialog end
                // here.
                JSONObject jObject = new JSONObject(response);
                JSONArray orderDetsJSON = jObject.getJSONArray("ORDER_DETS");

                Log.v("ORDER_DETS", orderDetsJSON.toString());

                for (int i=0;i<orderDetsJSON.length();i++){
                    HashMap<String, String> details = new HashMap<String, String>();
                    details.put("ORDER_DET_ID", orderDetsJSON.getJSONObject(i).get("ORDER_DET_ID").toString());
                    details.put("AMOUNT", orderDetsJSON.getJSONObject(i).get("AMOUNT").toString());
                    details.put("CODE1", orderDetsJSON.getJSONObject(i).get("CODE1").toString());
                    details.put("L1", orderDetsJSON.getJSONObject(i).get("L1").toString());
                    details.put("COLOR", orderDetsJSON.getJSONObject(i).get("COLOR").toString());
                    details.put("IS_TITLE", "0");
                    details.put("NOTES", "");
                    details.put("PLANNED_DATE", orderDetsJSON.getJSONObject(i).get("PLANNED_DATE").toString());
                    details.put("CONTRACT_AMOUNT", orderDetsJSON.getJSONObject(i).get("CONTRACT_AMOUNT").toString());
                    details.put("ORDERED_PREV_AMOUNT", orderDetsJSON.getJSONObject(i).get("ORDERED_PREV_AMOUNT").toString());
                    orderDets.add(details);
                }
                globalAdapter.notifyDataSetChanged();
            } else if(code.equals("addOrderDet")) {
                // Appends the one added row. Its PLANNED_DATE is empty, so its detail dialog opens
                // on today's date.
                JSONObject jObject = new JSONObject(response);
                HashMap<String, String> details = new HashMap<String, String>();
                details.put("ORDER_DET_ID", jObject.getString("ORDER_DET_ID"));
                details.put("AMOUNT", jObject.getString("AMOUNT"));
                details.put("CODE1", jObject.getString("CODE1"));
                details.put("L1", jObject.getString("L1"));
                details.put("COLOR", jObject.getString("COLOR"));
                details.put("IS_TITLE", "0");
                details.put("NOTES", "");
                details.put("PLANNED_DATE", "");
                details.put("CONTRACT_AMOUNT", jObject.getString("CONTRACT_AMOUNT"));
                details.put("ORDERED_PREV_AMOUNT", jObject.getString("ORDERED_PREV_AMOUNT"));
                orderDets.add(details);
                globalAdapter.notifyDataSetChanged();
            } else if(code.equals("deleteOrderDet")) {
                // A swipe removes the row before the reply arrives. If success is 0 or less, the
                // row saved in tempOrderDets goes back at the index the server echoes.
                JSONObject jObject = new JSONObject(response);
                int position = jObject.getInt("position");
                int success = jObject.getInt("success");
                if(success <= 0) {
                    orderDets.add(position, tempOrderDets.get(0));
                    Toast.makeText(order_docedit.this, getResources().getString(R.string.cannot_delete_order_det), Toast.LENGTH_LONG).show();
                    globalAdapter.notifyDataSetChanged();
                }
            } else if(code.equals("getGoodsWImages")) {
                // Builds the add-goods list with amount "1" and unchecked rows, then opens the
                // dialog. An empty GOODS array opens nothing.
                JSONObject jObject = new JSONObject(response);
                JSONArray goods = jObject.getJSONArray("GOODS");
                if(goods.length()>0) {
                    subgroupList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < goods.length(); i++) {
                        HashMap<String, String> details = new HashMap<String, String>();
                        details.put("ID", goods.getJSONObject(i).get("GOOD_ID").toString());
                        details.put("NAME", goods.getJSONObject(i).get("NAME").toString());
                        details.put("CODE1", goods.getJSONObject(i).get("CODE1").toString());
                        details.put("BASE64", goods.getJSONObject(i).get("BASE64").toString());
                        details.put("IMAGE_ORIGINAL_LINK", goods.getJSONObject(i).get("IMAGE_ORIGINAL_LINK").toString());
                        details.put("AMOUNT", "1");
                        details.put("CHECKED", "0");
                        subgroupList.add(details);
                    }
                    showSubRelatedGoods();
                }
            } else if(code.equals("loadYMALDets")) {
                // YMAL rows are renamed to the keys that showSubRelatedGoods reads: L1 becomes
                // NAME and GOOD_ID becomes ID. An empty reply shows a snackbar instead of the
                // dialog.
                JSONObject jObject = new JSONObject(response);
                JSONArray dets = jObject.getJSONArray("dets");
                if (dets.length()>0) {
                    subgroupList = new ArrayList<HashMap<String, String>>();
                }
                if(dets.length()>0) {
                    for (int i = 0; i < dets.length(); i++) {
                        HashMap<String, String> details = new HashMap<String, String>();
                        details.put("CHECKED", "0");
                        details.put("AMOUNT", dets.getJSONObject(i).getString("AMOUNT"));
                        details.put("CODE1", dets.getJSONObject(i).getString("CODE1"));
                        details.put("NAME", dets.getJSONObject(i).getString("L1"));
                        details.put("ID", dets.getJSONObject(i).getString("GOOD_ID"));
                        details.put("IMAGE_ORIGINAL_LINK", dets.getJSONObject(i).getString("IMAGE_ORIGINAL_LINK"));
                        details.put("BASE64", dets.getJSONObject(i).getString("BASE64"));
                        subgroupList.add(details);
                    }
                    showSubRelatedGoods();
                } else {
                    Snackbar snackBar = Snackbar.make(getWindow().getDecorView(), getResources().getString(R.string.noYMALrelated), Snackbar.LENGTH_LONG).setAction("Action", null);
                    View sbView = snackBar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(order_docedit.this,R.color.norgate_orange));
                    snackBar.show();
                }
            } else if (code.equals("order_pna")){
                // The acceptance was saved, so the whole document is reloaded. That rebuilds both
                // lists and clears every CHECKED flag.
                getOrderDoc();
            } else if (code.equals("getGoodImage")) {

                // Draws the picked good's picture into the open amount dialog. A tap opens the
                // full-size image.
                JSONObject jObject = new JSONObject(response);

                final String IMAGE_ORIGINAL_LINK = jObject.getString("IMAGE_ORIGINAL_LINK");
                String imgString = jObject.getString("BASE64");
                ImageView iv = (ImageView)autoCompleteEditView.findViewById(R.id.image);
                iv.setVisibility(ImageView.VISIBLE);
                byte[] decodedString = Base64.decode(imgString, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                iv.setImageBitmap(decodedByte);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent image = new Intent(order_docedit.this, FullScreenImage.class);
                        image.putExtra("URL", "https://"+host+"/"+IMAGE_ORIGINAL_LINK);
                        startActivity(image);
                    }
                });
            } else if (code.equals("sendExcel")) {
                // success reports the address the sheet went to. Otherwise error "email" and any
                // other error show different toasts.
                JSONObject jObject = new JSONObject(response);
                if(jObject.has("success")) {
                    Toast.makeText(order_docedit.this, getResources().getString(R.string.email_successfully_sent) + ": " + jObject.getString("email"), Toast.LENGTH_LONG).show();
                } else {
                    if(jObject.getString("error").equals("email")) {
                        Toast.makeText(order_docedit.this, getResources().getString(R.string.email_not_found), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(order_docedit.this, getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Toast.makeText(order_docedit.this, getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views, preferences, list headers, the client autocomplete and listeners are set up here.
        // getOrderDoc starts the load after the spinner fields are assigned, because the reply
        // chain uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_docedit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        navigation.setItemBackgroundResource(R.drawable.white); // for one color for all items

        // ORDER_DOC_ID is still 0 here, since the intent extra is read later. For a saved document
        // the getOrderDoc reply replaces this title.
        if (this.ORDER_DOC_ID == 0) {
            getSupportActionBar().setTitle(getString(R.string.new_order));
        } else {
            getSupportActionBar().setTitle(getString(R.string.order_edit)+" ID: "+this.ORDER_DOC_ID);
        }

        Intent mainIntent = getIntent();

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // Float preferences become text such as "0.0" when no location was stored.
        longitude = settings.getFloat("longitude", 0.0f)+"";
        latitude = settings.getFloat("latitude", 0.0f)+"";

        this.host = settings.getString("host", "");
        this.user_id = settings.getInt("user_id", 0);

        // Two host substrings force fixed default stock ids, 14 and 4. Any other host takes
        // user_stock_id from preferences, 0 when absent.
        if(this.host.toLowerCase().contains("alphastock")) {
            this.user_stock_id = 14;
        } else if (this.host.toLowerCase().contains("betastock.example")) {
            this.user_stock_id = 4;
        } else {
            this.user_stock_id = settings.getInt("user_stock_id", 0);
        }

        // The intent must carry extras. If the ORDER_DOC_ID extra is absent, getInt returns 0 and
        // the screen opens as a new document.
        this.ORDER_DOC_ID = mainIntent.getExtras().getInt("ORDER_DOC_ID");

        orderDocedit_listView = (ListView) findViewById(R.id.orderDocedit_listView);

        orderDocedit_acceptance = (ListView) findViewById(R.id.orderDocedit_acceptance);

        // The swipe listener sees list positions that count the header as 0. canDismiss accepts 2
        // up to orderDets.size(), so the first row and the footer cannot be swiped, and nothing
        // can be swiped on a closed document. With 4 rows, positions 2 to 4 qualify.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                orderDocedit_listView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    public boolean canDismiss(int position) {
                        if(position >= 2 && position <= orderDets.size() && !STATUS.equals("C")) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    // Positions arrive in reverse order, so each removal leaves the lower
                    // positions still to be handled unchanged. Each row is sent for deletion,
                    // saved in tempOrderDets, removed and redrawn.
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            final int SELECTED_POSITION = position-1;
                            Map<String,String> map = new HashMap<String,String>();
                            map.put("ORDER_DET_ID", "" + orderDets.get(SELECTED_POSITION).get("ORDER_DET_ID"));
                            map.put("position", "" + SELECTED_POSITION);
                            map.put("user_id", "" + user_id);
                            String title = getString(R.string.adding_order_det);
                            Request request = new Request("deleteOrderDet", map, order_docedit.this, false, title, true);
                            request.delegate = order_docedit.this;
                            request.execute();
                            tempOrderDets = new ArrayList<HashMap<String, String>>();
                            tempOrderDets.add(orderDets.get(SELECTED_POSITION));
                            orderDets.remove(SELECTED_POSITION);
                            globalAdapter.notifyDataSetChanged();
                        }
                    }
                });
        orderDocedit_listView.setOnTouchListener(touchListener);

        // Header and footer are added before any adapter is set. Every click and swipe handler on
        // this list subtracts one for the header.
        LayoutInflater headerInflater = getLayoutInflater();
        View header = headerInflater.inflate(R.layout.header_order_docedit, null);
        orderDocedit_listView.addHeaderView(header);

        LayoutInflater footerInflater = getLayoutInflater();
        View footer = footerInflater.inflate(R.layout.footer_order_docedit, null);
        orderDocedit_listView.addFooterView(footer);
        orderDocedit_listView.setAdapter(null);

        LayoutInflater summaryFooterInflater = getLayoutInflater();
        View summaryFooter = summaryFooterInflater.inflate(R.layout.summary_footer_order, null);

        LayoutInflater headerInflater1 = getLayoutInflater();
        View header1 = headerInflater1.inflate(R.layout.header_order_docedit_acceptance, null);

        // The acceptance list gets its own header and summary footer. Its adapter is attached by
        // the getOrderDoc reply.
        orderDocedit_acceptance.addFooterView(summaryFooter);
        orderDocedit_acceptance.addHeaderView(header1);
        orderDocedit_acceptance.setAdapter(null);

        final AutoCompleteTextView input_client = (AutoCompleteTextView) findViewById(R.id.input_client);
        final TextView input_client_id = (TextView) findViewById(R.id.input_client_id);

        // Loads the client names and ids and binds them to the client field, which writes the
        // chosen id into input_client_id.
        Autocomplete tableAutocomplete = new Autocomplete(this);
        tableAutocomplete.getClients();
        IDS = tableAutocomplete.getIDS();
        NAMES = tableAutocomplete.getValues();

        tableAutocomplete.initAutocomplete(input_client, input_client_id);

        categorySpinner = (Spinner) findViewById(R.id.input_stock_category);
        groupSpinner = (Spinner) findViewById(R.id.input_stock_group);
        subgroupSpinner = (Spinner) findViewById(R.id.input_stock_subgroup);

        getOrderDoc();

        // Each category change loads the groups for that category id. The placeholder sends "0".
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Map<String,String> map = new HashMap<String,String>();
                map.put("CATEGORY_ID", category_ids.get(position)+"");
                Background background = new Background("getGroupsDB",map, order_docedit.this,
                        getWindow().getDecorView().getRootView(), getString(R.string.loading_groups), true);
                background.delegate = order_docedit.this;
                background.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Each group change loads subgroups for that group id.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Map<String,String> map = new HashMap<String,String>();
                map.put("GROUP_ID", group_ids.get(position)+"");
                Background background = new Background("getSubgroupsDB",map, order_docedit.this,
                        getWindow().getDecorView().getRootView(), getString(R.string.loading_subgroups), true);
                background.delegate = order_docedit.this;
                background.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // A real subgroup fetches its goods with images for the add-goods dialog. The placeholder
        // id "0" sends nothing.
        subgroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Map<String,String> map = new HashMap<String,String>();
                map.put("SUBGROUP_ID", subgroup_ids.get(position)+"");
                if(!map.get("SUBGROUP_ID").equals("0")) {
                    String title = getString(R.string.loading_goods);
                    Request request = new Request("getGoodsWImages", map, order_docedit.this, true, title, true);
                    request.delegate = order_docedit.this;
                    request.execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

            final AutoCompleteTextView input_good = (AutoCompleteTextView) findViewById(R.id.input_good);
            final TextView input_good_id = (TextView) findViewById(R.id.input_good_id);

            // Searches the local database once the text has at least three characters. "ab" does
            // nothing and "abc" runs the query. Single quotes are doubled before the text goes
            // into the LIKE patterns.
            input_good.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.toString().length() > 2) {
                        DBManager manager = new DBManager(order_docedit.this);
                        manager.open();
                        manager.beginTransaction();

                        // кавычки экранируются, чтобы ввод не ломал SQL
                        String searchText = s.toString().replace("'", "''");
                        String where = "SELECT GOODS.GOOD_ID, GOODS.CODE1, GOODS.MIXED_NAME FROM GOODS " +
                                "JOIN SUBGROUPS ON SUBGROUPS.SUBGROUP_ID = GOODS.SUBGROUP_ID " +
                                "JOIN GROUPS ON GROUPS.GROUP_ID = SUBGROUPS.GROUP_ID " +
                                " WHERE (CODE1 LIKE '%" + searchText + "%' OR MIXED_NAME LIKE '%" + searchText + "%' " +
                                " )";

                        // Each filter is added only when its spinner is past the placeholder. For
                        // example, category position 2 adds "AND GROUPS.CATEGORY_ID = " and the id
                        // at index 2.
                        int CATEGORY_POSITION = categorySpinner.getSelectedItemPosition();
                        if (CATEGORY_POSITION > 0) {
                            String CATEGORY_ID = category_ids.get(CATEGORY_POSITION);
                            if (!CATEGORY_ID.equals("0")) {
                                where += " AND GROUPS.CATEGORY_ID = " + CATEGORY_ID;
                            }
                        }

                        int GROUP_POSITION = groupSpinner.getSelectedItemPosition();
                        if (GROUP_POSITION > 0) {
                            String GROUP_ID = group_ids.get(GROUP_POSITION);
                            if (!GROUP_ID.equals("0")) {
                                where += " AND SUBGROUPS.GROUP_ID = " + GROUP_ID;
                            }
                        }

                        int SUBGROUP_POSITION = subgroupSpinner.getSelectedItemPosition();
                        if (SUBGROUP_POSITION > 0) {
                            String SUBGROUP_ID = subgroup_ids.get(SUBGROUP_POSITION);
                            if (!SUBGROUP_ID.equals("0")) {
                                where += " AND GOODS.SUBGROUP_ID = " + SUBGROUP_ID;
                            }
                        }

                        Log.v("rawingSql", where);

                        Map<String,String> params = new HashMap<String,String>();

                        // The whole query is already in the SQL string, so the parameter map is
                        // empty.
                        Cursor c = manager.fetchRaw(where, params, "LIKE", "OR");

                        c.moveToFirst();

                        int rCount = c.getCount();

                        // The result lists are replaced only when rows were found. With zero hits
                        // the dropdown is rebuilt from the previous results.
                        if (rCount > 0) {
                            goods_ids = new ArrayList<String>();
                            mixed_names = new ArrayList<String>();
                        }

                        while (!c.isAfterLast()) {
                            goods_ids.add(c.getString(c.getColumnIndex("GOOD_ID")));
                            mixed_names.add("["+c.getString(c.getColumnIndex("CODE1"))+"] "+ c.getString(c.getColumnIndex("MIXED_NAME")));
                            c.moveToNext();
                        }
                        Log.v("positionG_all_goods", goods_ids.toString());
                        Log.v("positionG_all_goods", mixed_names.toString());

                        c.close();
                        manager.closeTransaction();
                        manager.close();

                        input_good.setAdapter(new AutoCompleteAdapter(order_docedit.this, android.R.layout.simple_dropdown_item_1line,
                                mixed_names.toArray(new String[mixed_names.size()])));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            // The dropdown position indexes goods_ids, which follows the same order as the labels.
            // The dialog asks for an amount starting at "1", and the getGoodImage request fills in
            // its picture.
            input_good.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.v("positionG", position+"");
                    Log.v("positionG", goods_ids.toString());
                    String GOOD_ID = goods_ids.get(position);

                    final EditText input_good_id = (EditText) findViewById(R.id.input_good_id);
                    input_good_id.setText(GOOD_ID);

                    final LayoutInflater inflater = (LayoutInflater) order_docedit.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(order_docedit.this);
                    autoCompleteEditView = inflater.inflate(R.layout.change_collection_amount, null);

                    final EditText changeable_amount = (EditText) autoCompleteEditView.findViewById(R.id.changable_amount);

                    changeable_amount.setText("1");
                    changeable_amount.setSelectAllOnFocus(true);
                    changeable_amount.requestFocus();


                    builder.setMessage(getResources().getString(R.string.amount))
                            .setView(autoCompleteEditView).setCancelable(false);
                    final AlertDialog alert = builder.create();

                    alert.show();

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("GOOD_ID", input_good_id.getText().toString());

                    String title = getString(R.string.adding_order_det);
                    Request request = new Request("getGoodImage", map, order_docedit.this, false, title, true);
                    request.delegate = order_docedit.this;
                    request.execute();

                    Button change_amount_button = (Button)autoCompleteEditView.findViewById(R.id.change_amount_button);
                    // Adds the good with the typed amount to this document and then clears both
                    // search fields.
                    change_amount_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText input_good = (EditText) findViewById(R.id.input_good);
                            final EditText input_good_id = (EditText) findViewById(R.id.input_good_id);

                            Map<String,String> map = new HashMap<String,String>();
                            map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                            map.put("GOOD_ID", input_good_id.getText().toString()+"");
                            map.put("AMOUNT", changeable_amount.getText().toString()+"");
                            String title = getString(R.string.adding_order_det);
                            Request request = new Request("addOrderDet", map, order_docedit.this, true, title, true);
                            request.delegate = order_docedit.this;
                            request.execute();

                            input_good.setText("");
                            input_good_id.setText("");

                            alert.dismiss();
                        }
                    });

                    Button cancelDialog = (Button)autoCompleteEditView.findViewById(R.id.cancel);
                    cancelDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText input_good = (EditText) findViewById(R.id.input_good);
                            final EditText input_good_id = (EditText) findViewById(R.id.input_good_id);

                            input_good.setText("");
                            input_good_id.setText("");

                            alert.dismiss();
                        }
                    });
                    // Asks the window to show the keyboard for the amount field.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            });

        // The header date starts at today. A getOrderDoc reply for a saved document overwrites it
        // with PLANNED_DATE.
        final TextView deliveryDate = (TextView) findViewById(R.id.deliveryDate);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        deliveryDate.setText(zeroNumber(day)+"."+zeroNumber(month + 1)+"."+year);
        // Opens the picker on the date currently shown by parsing the text. If parsing fails, it
        // opens on the last stored values.
        deliveryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String deliveryDateText = deliveryDate.getText().toString();
                Calendar calendar = Calendar.getInstance();
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                    calendar.setTime(formatter.parse(deliveryDateText));
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e) {
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(order_docedit.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        deliveryDate.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                        Log.v("zeroNumber", zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                    }
                },year, month, day);
                datePickerDialog.show();
            }
        });

        Button save_order = (Button)findViewById(R.id.save_order);

        // Sends the header fields. The stock and status ids are read at their spinners' positions,
        // so both lists must be loaded. Without a client id nothing is sent and a toast asks for a
        // client.
        save_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String,String> map = new HashMap<String,String>();
                map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                map.put("user_id", user_id+"");
                TextView deliveryDate = (TextView) findViewById(R.id.deliveryDate);
                map.put("PLANNED_DATE", deliveryDate.getText().toString()+"");
                Spinner stock_spinner = (Spinner) findViewById(R.id.input_stock_spinner);

                map.put("STOCK_NR", stock_name_id.get(stock_spinner.getSelectedItemPosition()).toString());

                Spinner order_status = (Spinner) findViewById(R.id.order_status);
                map.put("CURRENT_ORDER_STATUS_ID", statuses_id.get(order_status.getSelectedItemPosition()).toString());

                final EditText input_client = (EditText) findViewById(R.id.input_client_id);
                map.put("CLIENT_ID", input_client.getText().toString());
                TextView notes = (TextView) findViewById(R.id.notes);
                map.put("NOTES", notes.getText().toString());

                TextView good_give_worker_id = (TextView) findViewById(R.id.good_give_worker_id);
                TextView good_accept_worker_id = (TextView) findViewById(R.id.good_accept_worker_id);

                map.put("GIVE_WORKER_ID", good_give_worker_id.getText().toString());
                map.put("ACCEPT_WORKER_ID", good_accept_worker_id.getText().toString());

                if(input_client.getText().toString().length()>0) {
                    String title = getString(R.string.saving_order_doc);
                    Request request = new Request("saveOrderDoc", map, order_docedit.this, true, title, true);
                    request.delegate = order_docedit.this;
                    request.execute();
                } else {
                    Toast.makeText(order_docedit.this, getResources().getString(R.string.choose_client), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button delete_order = (Button)findViewById(R.id.delete_order);
        // Asks the server to delete the whole document. Only the deleteOrder reply decides whether
        // the screen closes.
        delete_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Map<String,String> map = new HashMap<String,String>();
                    map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                    String title = getString(R.string.deleting_order);
                    Request request = new Request("deleteOrder", map, order_docedit.this, true, title, true);
                    request.delegate = order_docedit.this;
                    request.execute();
            }
        });

        final ImageView order_unlocked = (ImageView)findViewById(R.id.order_unlocked);
        final ImageView order_locked = (ImageView)findViewById(R.id.order_locked);
        // Unlocking sets STATUS to "C", tells the server, and redraws the controls at once without
        // waiting for the reply. The changeOrderStatus reply matches no branch in processFinish.
        order_unlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STATUS = "C";
                Map<String,String> map = new HashMap<String,String>();
                map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                map.put("STATUS", STATUS);
                String title = getString(R.string.lock_doc);
                Request request = new Request("changeOrderStatus", map, order_docedit.this, true, title, true);
                request.delegate = order_docedit.this;
                request.execute();
                checkIfUnlockDoc();
            }
        });
        // The locked icon does the reverse: it sets STATUS to "0", sends it, and redraws at once.
        order_locked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STATUS = "0";
                Map<String,String> map = new HashMap<String,String>();
                map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                map.put("STATUS", STATUS);
                String title = getString(R.string.unlock_doc);
                Request request = new Request("changeOrderStatus", map, order_docedit.this, true, title, true);
                request.delegate = order_docedit.this;
                request.execute();
                checkIfUnlockDoc();
            }
        });


        final CheckBox ymal_checkbox = (CheckBox) findViewById(R.id.ymal_checkbox);
        // Checking the box loads YMAL rows for the document, filtered by whichever category, group
        // and subgroup are past their placeholders. Unchecking does nothing.
        ymal_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ymal_checkbox.isChecked()){
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("ORDER_DOC_ID", ORDER_DOC_ID + "");
                    map.put("user_id", user_id+"");

                    int CATEGORY_POSITION = categorySpinner.getSelectedItemPosition();
                    if(CATEGORY_POSITION>0) {
                        map.put("CATEGORY_ID", category_ids.get(CATEGORY_POSITION)+"");
                    }
                    int GROUP_POSITION = groupSpinner.getSelectedItemPosition();
                    if(GROUP_POSITION>0) {
                        map.put("GROUP_ID", group_ids.get(GROUP_POSITION)+"");
                    }
                    int SUBGROUP_POSITION = subgroupSpinner.getSelectedItemPosition();
                    if(SUBGROUP_POSITION>0) {
                        map.put("SUBGROUP_ID", subgroup_ids.get(SUBGROUP_POSITION)+"");
                    }
                    String title = getString(R.string.loading_ymal_dets);
                    Request request = new Request("loadYMALDets", map, order_docedit.this,true, title, true);
                    request.delegate = order_docedit.this;
                    request.execute();
                }
            }
        });

        final CheckBox GPS = (CheckBox) findViewById(R.id.GPS);
        // Checking fills the client with CLOSEST_CLIENT_ID when it is present in IDS. Unchecking
        // empties both client fields.
        GPS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GPS.isChecked()){
                    int position = IDS.indexOf(CLOSEST_CLIENT_ID+"");
                    if (position > -1 && CLOSEST_CLIENT_ID > 0)  {
                        String CLIENT_POS = NAMES.get(position);
                        Log.v("CLIENT_POS", CLIENT_POS+"");

                        input_client.setText(CLIENT_POS);
                        input_client_id.setText(CLOSEST_CLIENT_ID +"");
                    }
                } else {
                    input_client.setText("");
                    input_client_id.setText("");
                }
            }
        });

        Button excel = (Button) findViewById(R.id.excel);
        // Sending a sheet by e-mail needs a saved document. A new one gets a toast.
        excel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ORDER_DOC_ID > 0) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                    map.put("user_id", user_id+"");
                    String title = getString(R.string.sending_excel);
                    Request request = new Request("sendExcel", map, order_docedit.this, true, title, false);
                    request.delegate = order_docedit.this;
                    request.execute();
                } else {
                    Toast.makeText(order_docedit.this, getResources().getString(R.string.first_enter_doc), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Requests the full document together with the stored coordinates. The getOrderDoc branch of
     * processFinish rebuilds the screen from the reply.
     */
    public void getOrderDoc() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
        map.put("user_id", this.user_id+"");
        map.put("longitude", longitude);
        map.put("latitude", latitude);

        Log.v("http_host_variable", map.toString());

        String title = getString(R.string.loading_order_doc);
        Request request = new Request("getOrderDoc", map, order_docedit.this, true, title, false);
        request.delegate = order_docedit.this;
        request.execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Pads values below 10 with one leading zero. For example, 7 gives "07" and 12 gives "12". It
     * is used for the day and the month in "dd.MM.yyyy".
     */
    public String zeroNumber(int month) {
        if(month<10) {
            return "0"+month;
        } else {
            return month+"";
        }
    }

    // Обработка снятых или выбранных изображений
    @Override
    protected void onActivityResult (int requestCode, int resultCode, final Intent intent)
    {
        // Handles camera and gallery results. Each image is resized to BITMAP_CONSTANT and
        // uploaded through FileCentral as an ORDER_DET file for ORDER_DET_ID, and its tile goes
        // into the open dialog's gallery.
        super.onActivityResult(requestCode, resultCode, intent);

        Log.v("requestCode", requestCode+"");

        // Camera result: the bitmap comes from the "data" extra. A missing intent, missing extras
        // or missing data skip the upload.
        if (requestCode == 0) {
            if(intent != null) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().get("data") != null) {
                        Bitmap myBitmap = (Bitmap)intent.getExtras().get("data");
                        Bitmap bmp = getResizedBitmap(myBitmap, BITMAP_CONSTANT);
                        View view = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                        FileCentral fileCentral = new FileCentral(order_docedit.this, view, myGallery);
                        fileCentral.setImage(bmp);
                        fileCentral.setType("ORDER_DET");
                        fileCentral.setUser(this.user_id);
                        fileCentral.setIdent(this.ORDER_DET_ID);
                        fileCentral.setView(view);
                        fileCentral.setGallery(myGallery);
                        fileCentral.execute();
                    }
                }
            }
        } else if (requestCode == 1) {
            if (intent != null) {
                // Several picked images come as ClipData. Each is read, resized and rotated, then
                // uploaded on its own. An IOException skips only that image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        ClipData.Item item = intent.getClipData().getItemAt(i);
                        Uri imageUri1 = item.getUri();
                        try {
                            Bitmap bmp1 = getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri1), BITMAP_CONSTANT);
                            // Multi-picked images are rotated by their stored orientation;
                            // single picks are not.
                            bmp1 = rotateImage(bmp1, getImageOrientation(imageUri1));
                            View view2 = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                            FileCentral fileCentral = new FileCentral(order_docedit.this, view2, myGallery);
                            fileCentral.setImage(bmp1);
                            fileCentral.setType("ORDER_DET");
                            fileCentral.setUser(this.user_id);
                            fileCentral.setIdent(this.ORDER_DET_ID);
                            fileCentral.setView(view2);
                            fileCentral.setGallery(myGallery);
                            fileCentral.execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A single pick uses getData. Its IOException is printed and no upload starts.
                    Uri imageUri1 = intent.getData();
                    try {
                        Bitmap bmp1 = getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri1), BITMAP_CONSTANT);
                        View view2 = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                        FileCentral fileCentral = new FileCentral(order_docedit.this, view2, myGallery);
                        fileCentral.setImage(bmp1);
                        fileCentral.setType("ORDER_DET");
                        fileCentral.setUser(this.user_id);
                        fileCentral.setIdent(this.ORDER_DET_ID);
                        fileCentral.setView(view2);
                        fileCentral.setGallery(myGallery);
                        fileCentral.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Изменение размеров битмапа
     * @param image изображение
     * @param maxSize размер
     * @return битмап, у которого большая сторона равна maxSize
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        // Scales so that the longer side equals maxSize and keeps the aspect ratio. For example,
        // 3000x2000 (ratio 1.5) becomes 1500x1000, and 1000x2000 (ratio 0.5) becomes 750x1500.
        // Smaller images are scaled up too.
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * поворот битмапа на угол angle
     * @param source битмап
     * @param angle угол
     * @return повёрнутый битмап
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        // Builds a new bitmap rotated by angle degrees about the origin, with filtering. The
        // source bitmap is left as it was.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Reads the MediaStore ORIENTATION column for the URI. A null cursor, an empty cursor or any
     * exception gives 0, which means no rotation.
     */
    private int getImageOrientation(Uri uri) {
        try {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor == null) {
                return 0;
            }
            int orientation = 0;
            if (cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
            return orientation;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps STATUS to the screen. "0" shows the goods-entry controls and enables the header fields.
     * Any other value hides those controls and, for saved documents only, disables the header
     * fields.
     */
    public void checkIfUnlockDoc() {
        if(STATUS.equals("0")) {
            findViewById(R.id.stock_category_title).setVisibility(View.VISIBLE);
            findViewById(R.id.input_stock_category).setVisibility(View.VISIBLE);
            findViewById(R.id.stock_group_title).setVisibility(View.VISIBLE);
            findViewById(R.id.input_stock_group).setVisibility(View.VISIBLE);
            findViewById(R.id.stock_subgroup_title).setVisibility(View.VISIBLE);
            findViewById(R.id.input_stock_subgroup).setVisibility(View.VISIBLE);
            findViewById(R.id.good_id_title).setVisibility(View.VISIBLE);
            findViewById(R.id.manufact_title).setVisibility(View.VISIBLE);
            findViewById(R.id.manufact).setVisibility(View.VISIBLE);
            findViewById(R.id.input_good).setVisibility(View.VISIBLE);
            findViewById(R.id.ymal_checkbox).setVisibility(View.VISIBLE);
            findViewById(R.id.load_object_defined_ymal).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_order).setVisibility(View.VISIBLE);
            // The unlocked icon appears only for a saved document without a signature.
            if(this.ORDER_DOC_ID > 0 && SIGNED==0) {
                findViewById(R.id.order_unlocked).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.save_order).setVisibility(View.VISIBLE);
            findViewById(R.id.order_locked).setVisibility(View.GONE);
            findViewById(R.id.orderDocedit_listView).setEnabled(true);
            findViewById(R.id.GPS).setEnabled(true);
            findViewById(R.id.input_client).setEnabled(true);
            findViewById(R.id.deliveryDate).setEnabled(true);
            findViewById(R.id.input_stock_spinner).setEnabled(true);
            findViewById(R.id.order_status).setEnabled(true);
        } else {
            findViewById(R.id.stock_category_title).setVisibility(View.GONE);
            findViewById(R.id.input_stock_category).setVisibility(View.GONE);
            findViewById(R.id.stock_group_title).setVisibility(View.GONE);
            findViewById(R.id.input_stock_group).setVisibility(View.GONE);
            findViewById(R.id.stock_subgroup_title).setVisibility(View.GONE);
            findViewById(R.id.input_stock_subgroup).setVisibility(View.GONE);
            findViewById(R.id.manufact_title).setVisibility(View.GONE);
            findViewById(R.id.manufact).setVisibility(View.GONE);
            findViewById(R.id.input_good).setVisibility(View.GONE);
            findViewById(R.id.good_id_title).setVisibility(View.GONE);
            findViewById(R.id.ymal_checkbox).setVisibility(View.GONE);
            findViewById(R.id.load_object_defined_ymal).setVisibility(View.GONE);
            findViewById(R.id.delete_order).setVisibility(View.GONE);
            findViewById(R.id.order_unlocked).setVisibility(View.GONE);
            if(this.ORDER_DOC_ID > 0 && SIGNED==0) {
                findViewById(R.id.order_locked).setVisibility(View.VISIBLE);
            }
            // A new document keeps its save button even though its STATUS is "C", so it can be
            // saved the first time.
            if(this.ORDER_DOC_ID > 0) {
                findViewById(R.id.save_order).setVisibility(View.GONE);
            }
            if(this.ORDER_DOC_ID > 0) {
                findViewById(R.id.GPS).setEnabled(false);
                findViewById(R.id.input_client).setEnabled(false);
                findViewById(R.id.deliveryDate).setEnabled(false);
                findViewById(R.id.input_stock_spinner).setEnabled(false);
                findViewById(R.id.order_status).setEnabled(false);
            }
        }

        // The "F" flag overrides both branches above.
        if(CAN_LOCK_ORDER_DOC.equals("F")) {
            findViewById(R.id.order_locked).setVisibility(View.GONE);
            findViewById(R.id.order_unlocked).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the add-goods dialog over subgroupList. Each checked good, with its amount, is sent as
     * a saveOrderDet request, and the reply appends the new rows to the main list.
     */
    public void showSubRelatedGoods() {
        final LayoutInflater inflater = (LayoutInflater) order_docedit.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(order_docedit.this);
        final View autoCompleteEdit = inflater.inflate(R.layout.showorderdet, null);

        builder.setTitle(getResources().getString(R.string.good_add)).setView(autoCompleteEdit).setCancelable(true);

        final ListView listViewRelated = (ListView) autoCompleteEdit.findViewById(R.id.orderDetEdit_listView);

        // Помещаем header с заголовками колонок
        LayoutInflater headerInflater = getLayoutInflater();
        // The minified header still takes list position 0, so the click listener subtracts one.
        View header = headerInflater.inflate(R.layout.header_showorderdet_minified, null);
        listViewRelated.addHeaderView(header);
        listViewRelated.setAdapter(null);

        final CheckBox checkBox = (CheckBox) autoCompleteEdit.findViewById(R.id.checkAll);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int j=0; j<subgroupList.size(); j++) {
                    if(checkBox.isChecked()) {
                        subgroupList.get(j).put("CHECKED", "1");
                    } else {
                        subgroupList.get(j).put("CHECKED", "0");
                    }
                }
                listViewRelated.invalidateViews();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();

        String[] listViewElements = new String[] { "CODE1", "NAME", "AMOUNT" };
        int[] listViewElementIDs = new int[] { R.id.CODE, R.id.NAME, R.id.EDIT_AMOUNT };

        listViewRelated.setAdapter(new SimpleAdapter(order_docedit.this, subgroupList, R.layout.listview_orderedit_dets, listViewElements, listViewElementIDs) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                View myView = super.getView(position, convertView, parent);
                final CheckBox cb = (CheckBox)myView.findViewById(R.id.isChecked);

                if(subgroupList.get(position).get("CHECKED").equals("1")) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }

                ((CheckBox)myView.findViewById(R.id.isChecked)).setVisibility(CheckBox.VISIBLE);
                ((TextView)myView.findViewById(R.id.AMOUNT)).setVisibility(TextView.GONE);
                ((Button)myView.findViewById(R.id.EDIT_AMOUNT)).setVisibility(TextView.VISIBLE);

                ImageView iv = ((ImageView)myView.findViewById(R.id.image));

                iv.setVisibility(ImageView.VISIBLE);
                // The thumbnail and full-size link are set only when IMAGE_ORIGINAL_LINK is
                // non-empty. The image view is shown either way.
                if(subgroupList.get(position).get("IMAGE_ORIGINAL_LINK").length()>0) {
                    byte[] decodedString = Base64.decode(subgroupList.get(position).get("BASE64"), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    iv.setImageBitmap(decodedByte);

                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.v("http", subgroupList.get(position).toString());
                            Intent image = new Intent(order_docedit.this, FullScreenImage.class);
                            image.putExtra("URL", "https://"+host+"/"+subgroupList.get(position).get("IMAGE_ORIGINAL_LINK"));
                            startActivity(image);
                        }
                    });
                }

                ((Button)myView.findViewById(R.id.EDIT_AMOUNT)).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        final CheckBox cb = (CheckBox)myView.findViewById(R.id.isChecked);
                        cb.setChecked(true);

                        final AlertDialog.Builder alertDleleteAll = new AlertDialog.Builder(order_docedit.this);
                        final View autoCompleteEdit = inflater.inflate(R.layout.stockamountview, null);

                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                        alertDleleteAll.setMessage(getResources().getString(R.string.change_amount)).setView(autoCompleteEdit).setCancelable(true);
                        final AlertDialog alertIDS = alertDleleteAll.create();
                        alertIDS.show();
                        final TextView edit_amount = (TextView) autoCompleteEdit.findViewById(R.id.edit_amount);
                        edit_amount.setText(subgroupList.get(position).get("AMOUNT"));
                        edit_amount.setSelectAllOnFocus(true);

                        Button SAVE = (Button) alertIDS.findViewById(R.id.saveamount);
                        SAVE.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                subgroupList.get(position).put("AMOUNT", edit_amount.getText().toString());
                                subgroupList.get(position).put("CHECKED", "1");
                                cb.setChecked(true);
                                listViewRelated.invalidateViews();
                                alertIDS.dismiss();
                            }
                        });

                        return false;
                    }
                });
                return myView;
            }
        });

        // Toggles the tapped good's CHECKED flag. position - 1 removes the header offset.
        listViewRelated.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                CheckBox cb = (CheckBox)v.findViewById(R.id.isChecked);
                final int SELECTED_POSITION = position-1;
                if(cb.isChecked()){
                    subgroupList.get(SELECTED_POSITION).put("CHECKED", "0");
                    cb.setChecked(false);
                } else {
                    subgroupList.get(SELECTED_POSITION).put("CHECKED", "1");
                    cb.setChecked(true);
                }
            }
        });

        Button save_orderdet =  (Button)autoCompleteEdit.findViewById(R.id.save_orderdet);
        // Goods are keyed by list index. For example, checked items 1 and 4 give GOODS[1] and
        // GOODS[4], each with GOOD_ID taken from ID and AMOUNT. The request is sent even if
        // nothing is checked, and the dialog closes at once.
        save_orderdet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> postVars = new HashMap<String, String>();
                postVars.put("user_id", user_id + "");
                postVars.put("ORDER_DOC_ID", ORDER_DOC_ID+"");
                String postDataParameters = "";
                for (int i = 0; i < subgroupList.size(); i++) {
                    if (subgroupList.get(i).get("CHECKED").equals("1")) {
                        String postToAdd = "&GOODS[" + i + "]";
                        postDataParameters += postToAdd + "[GOOD_ID]=" + subgroupList.get(i).get("ID");
                        postDataParameters += postToAdd + "[AMOUNT]=" + subgroupList.get(i).get("AMOUNT");
                    }
                }
                String title = getResources().getString(R.string.save_orderDet);
                RequestPost request = new RequestPost("saveOrderDet", postVars,  postDataParameters, order_docedit.this,false,title);
                request.delegate = order_docedit.this;
                request.execute();
                alert.dismiss();
            }
        });
        // Closing discards the ticks and amounts only for this dialog. subgroupList keeps them
        // until the next reply replaces it.
        Button btnClose =  (Button)autoCompleteEdit.findViewById(R.id.cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Закрываем диалоговое окно
                alert.dismiss();
            }
        });
    }
}
