/*
 * Builds a screen for moving goods from one stock to another. Rows to move are added from a
 * barcode field in the hosting activity or from a search of the local GOODS and STOCK tables, and
 * each row's amount is capped by what that stock holds. listHash is the shared model behind the
 * ListView, and every add or remove calls checkIfLockspinner so the source stock is locked while
 * rows exist. The stock spinners are filled in processFinish once the "getStocksDB" task reports
 * back, and stock_name_id turns each spinner position into a stock id. moveGoods checks the client
 * and both stocks, then sends the rows as "postMove"; when the JSON reply has an empty error, the
 * list is cleared and a sync of all tables starts.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link moveFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class moveFragment extends Fragment implements AsyncResponse {
    /**
     * Keys under which newInstance stores its two strings in the arguments Bundle and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Root view inflated in onCreateView; every later lookup goes through it, so addSellDet,
     * checkIfLockspinner, moveGoods and processFinish all need onCreateView to have run first.
     */
    View myFragmentView;

    private int user_id;


    /**
     * Server host read from preferences; processFinish tests it for a substring to choose which
     * spinners get the user's default stock.
     */
    String host;


    /**
     * Parallel to stock_list_array: the spinner position is the index and the value is the stock
     * id, with index 0 holding id 0 for the "-" entry.
     */
    ArrayList<Integer> stock_name_id = new ArrayList<Integer>();
    ArrayList<String> stock_list_array = new ArrayList<String>();
    /**
     * Preferred stock id from preferences; 0 means none, and then no spinner is preselected.
     */
    private int user_stock_id = 0;
    private int disableGoodedit = 0;
    private int admin = 0;
    /**
     * When above 0, onCreateView looks up this client and fills both client fields with it.
     */
    private int default_client_id = 0;
    /**
     * One map per row to move, with the keys GOOD_ID, NAME, CODE, AMOUNT and MAX_AMOUNT as
     * strings; rows added from the search also carry STOCK_NR and MIXED_NAMES. AMOUNT starts at
     * "1".
     */
    List<HashMap<String, String>> listHash = new ArrayList<HashMap<String, String>>();

    /**
     * Six parallel lists refilled together by the goods search, so one index names the same result
     * row in each; onItemClick reads all of them at the chosen index.
     */
    ArrayList<String> GOOD_IDS = new ArrayList<String>();
    ArrayList<String> CODES = new ArrayList<String>();
    ArrayList<String> NAMES = new ArrayList<String>();
    ArrayList<String> MIXED_NAMES = new ArrayList<String>();
    ArrayList<String> STOCK_NRS = new ArrayList<String>();
    ArrayList<String> AMOUNT_ARRAY = new ArrayList<String>();
    /**
     * Kept in a field because the barcode view belongs to the activity, and onDestroyView must
     * detach this same watcher from it.
     */
    private TextWatcher barcodeWatcher;
    public moveFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment moveFragment.
     */
    public static moveFragment newInstance(String param1, String param2) {
        // The strings travel in the arguments Bundle, which the framework keeps when it re-creates
        // the fragment.
        moveFragment fragment = new moveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Preferences are read each time the view is created; missing keys give "" or 0, and 0
        // means not set for the stock and the client.
        SharedPreferences myPrefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        host = myPrefs.getString("host", "");
        user_id = myPrefs.getInt("user_id",0);
        user_stock_id = myPrefs.getInt("user_stock_id",0);
        disableGoodedit = myPrefs.getInt("disableGoodedit",0);
        admin = myPrefs.getInt("ADMIN",0);
        default_client_id = myPrefs.getInt("DEFAULT_CLIENT_ID",0);


        // Looked up on the activity, not on this fragment's layout, because the barcode field sits
        // outside the fragment.
        final TextView barcode = (TextView) getActivity().findViewById(R.id.barcode);

        barcodeWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text entering the field is taken whole as one barcode and the field is
                // cleared. That setText("") calls this method again with length 0, which the check
                // ignores. isAdded skips input that arrives while the fragment is detached.
                if(s.length() > 0 & isAdded()) {
                    barcode.setText("");
                    addSellDet(s.toString());

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        barcode.addTextChangedListener(barcodeWatcher);

        // myFragmentView is set here, and every listener below reaches its views through it.
        myFragmentView = inflater.inflate(R.layout.fragment_move, container, false);
        final ListView listView1 = (ListView) myFragmentView.findViewById(R.id.listView_movement);

        // MAX_AMOUNT is shown in the STOCK_AMOUNT view, and AMOUNT is shown as the text of a
        // button that opens the amount dialog.
        String[] from = new String[]{"CODE", "NAME", "MAX_AMOUNT", "AMOUNT"};
        int[] to = new int[]{R.id.CODE, R.id.NAME, R.id.STOCK_AMOUNT, R.id.AMOUNT};

        SimpleAdapter adapter1 = new SimpleAdapter(getActivity(), listHash, R.layout.list_movement, from, to) {
            // Listeners are attached again each time a row view is bound; the final position ties
            // them to that row's entry in listHash.
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                Button btnDetail = (Button) view.findViewById(R.id.AMOUNT);
                btnDetail.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger lift opens the dialog, so one tap opens one dialog;
                        // returning false leaves the event to the button's normal handling.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        final View customView = inflater.inflate(R.layout.stockamountviewcustom, null);
                        builder1.setMessage(getActivity().getResources().getString(R.string.change_amount))
                                .setView(customView)
                                .setCancelable(true);
                        final AlertDialog alert = builder1.create();
                        alert.show();

                        final TextView edit_amount = (TextView) customView.findViewById(R.id.edit_amount);
                        // The field starts with the row's current amount, and select-all-on-focus
                        // lets one entry replace it.
                        edit_amount.setText(listHash.get(position).get("AMOUNT"));
                        edit_amount.setSelectAllOnFocus(true);
                        edit_amount.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Empty text counts as 0. For example, with MAX_AMOUNT "5", typing
                                // "12" gives 12 > 5, so the text is reset to "5"; that reset calls
                                // this method again with 5, which passes the check and stops.
                                Integer STOCK_AMOUNT = 0;
                                if (s.toString().length() > 0) {
                                    STOCK_AMOUNT = Integer.parseInt(s.toString());
                                }

                                Integer maxAmount = Integer.parseInt(listHash.get(position).get("MAX_AMOUNT"));

                                if (maxAmount < STOCK_AMOUNT) {
                                    edit_amount.setText(""+maxAmount);
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });

                        edit_amount.setOnKeyListener(new View.OnKeyListener(){

                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Enter on key down commits the same way as the save button.
                                // Returning false lets the key event carry on.
                                if((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)){
                                    // The text is stored unchanged as the row's AMOUNT, and
                                    // invalidateViews redraws the rows so the button shows it.
                                    listHash.get(position).put("AMOUNT", edit_amount.getText().toString());
                                    listView1.invalidateViews();
                                    alert.dismiss();
                                }
                                return false;
                            }
                        });



                        // The button saves the amount exactly as the Enter key does: it updates
                        // the row, redraws and closes the dialog.
                        Button saveAmount = (Button) customView.findViewById(R.id.saveamount);
                        //saves the entered amount onclick
                        saveAmount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listHash.get(position).put("AMOUNT", edit_amount.getText().toString());
                                listView1.invalidateViews();
                                alert.dismiss();

                            }
                        });


                        return false;
                    }
                });



                // A long press asks to delete the row; the source spinner unlocks once the last
                // row is gone.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {


                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setMessage(getActivity().getResources().getString(R.string.delete_detail))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Removes by the bound position; later rows shift down one
                                        // place and are bound again on invalidateViews.
                                        listHash.remove(position);
                                        listView1.invalidateViews();
                                        checkIfLockspinner();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setCancelable(true);
                        AlertDialog alert = builder1.create();
                        alert.show();
                        return false;
                    }
                });
                return view;
            }
        };
        listView1.setAdapter(adapter1);

        View header = (View) getActivity().getLayoutInflater().inflate(R.layout.header_movement, null);
        View footer = (View) getActivity().getLayoutInflater().inflate(R.layout.footer_movement, null);
        // Header and footer become children of listView1 here, so lookups through myFragmentView
        // can reach views inside them.
        listView1.addHeaderView(header);
        listView1.addFooterView(footer);
        //set default client
        if (default_client_id > 0) {
            // The loop keeps the CLIENT_NAME of the last row returned. If no row matches, the name
            // stays "" but the id is still written to client_name_id, and that is the field
            // moveGoods checks.
            DBManager dbManagerpos = new DBManager(getActivity());
            dbManagerpos.open();
            String querypos = "SELECT CLIENT_NAME FROM CLIENTS WHERE CLIENT_ID = " + default_client_id;
            Cursor cursor = dbManagerpos.fetchRaw(querypos, new HashMap<String, String>(), "", "OR");
            cursor.moveToFirst();
            String clinet_name = "";
            while (!cursor.isAfterLast()) {
                clinet_name = cursor.getString(cursor.getColumnIndex("CLIENT_NAME"));
                cursor.moveToNext();
            }
            ((TextView) myFragmentView.findViewById(R.id.input_client)).setText(clinet_name);
            ((TextView) myFragmentView.findViewById(R.id.client_name_id)).setText("" + default_client_id);
            cursor.close();
            dbManagerpos.close();
        }

        //fetch stocks from local db
        String method = "getStocksDB";
        HashMap<String, String> post_data = new HashMap<String, String>();
        // Starts loading the stock list with this fragment as delegate; the result comes back to
        // processFinish under "getStocksDB".
        Background backgroundtask = new Background(method, post_data, getActivity(), getView(), getString(R.string.loading_stocks), true);
        backgroundtask.delegate = this;
        backgroundtask.execute();

        // Connects the client name field to client_name_id, the hidden id field that moveGoods
        // reads.
        initClientAutocomplete();

        // Both buttons lead to the same confirmation in moveGoods.
        Button buttonmove2 = (Button) myFragmentView.findViewById(R.id.move2);
        Button buttonmove = (Button) myFragmentView.findViewById(R.id.move);
        buttonmove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveGoods();
            }
        });

        buttonmove2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveGoods();
            }
        });

        //autocomplete callback for adding

        final AutoCompleteTextView textView = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_good);
        textView.setOnTouchListener(new AutoCompleteTextView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Focus is requested 300 ms after each touch; returning false leaves the touch to
                // the field's own handling.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        Log.v("testo", "onTouch");
                        textView.requestFocus();
                    }
                }, 300);
                return false;
            }
        });

        textView.addTextChangedListener(new TextWatcher() {

            private Timer timer = new Timer();
            private final long DELAY = 700;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search runs only from three characters on, only while this field has focus,
                // and not while a picked suggestion is being written into the field, which would
                // otherwise rerun the search and reopen the list.
                if (s.toString().length() > 2) {
                    View view = getActivity().getCurrentFocus();
                    if (view == textView) {
                        if (!textView.isPerformingCompletion()) {
                            //query goods
                            DBManager dbManager = new DBManager(getActivity());
                            dbManager.open();

                            // Uppercased to match the UPPER(...) comparisons, with single quotes
                            // doubled for the SQL literal; for example "o'b" becomes "O''B".
                            String filter = s.toString().toUpperCase().replace("'", "''");
                            // Only stock rows with a positive amount count. Grouping by GOOD_ID
                            // sums them into AMOUNT, and MAX picks one value for each of the other
                            // columns, so without a stock filter STOCK_NR is the highest of that
                            // good's stocks.
                            String query = "SELECT MAX(GOODS.MIXED_NAME) MIXED_NAME, MAX(GOODS.NAME) NAME,  MAX(GOODS.CODE1) CODE1, GOODS.GOOD_ID, SUM(STOCK.AMOUNT) AMOUNT, MAX(STOCK.STOCK_NR) STOCK_NR FROM GOODS JOIN STOCK ON STOCK.GOOD_ID = GOODS.GOOD_ID WHERE STOCK.AMOUNT > 0 ";
                            //query additional parameters
                            query += " AND (UPPER(GOODS.MIXED_NAME) LIKE " + "'%" + filter + "%'" + " OR UPPER(GOODS.CODE1) LIKE " + "'%" + filter + "%'" + " ) ";

                            Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner);
                            /*filter by selected stock*/
                            if (spinner.getSelectedItemPosition() != 0) {
                                query = query + " AND STOCK.STOCK_NR = " + stock_name_id.get(spinner.getSelectedItemPosition());
                            }
                            query = query + " GROUP BY GOODS.GOOD_ID";

                            Cursor cursor1 = dbManager.fetchRaw(query, new HashMap<String, String>(), "", "OR");
                            cursor1.moveToFirst();
                            // All lists are cleared and refilled in the same loop so their indexes
                            // stay aligned with MIXED_NAMES, which backs the new adapter.
                            GOOD_IDS.clear();
                            CODES.clear();
                            NAMES.clear();
                            MIXED_NAMES.clear();
                            STOCK_NRS.clear();
                            AMOUNT_ARRAY.clear();
                            STOCK_NRS.clear();
                            while (!cursor1.isAfterLast()) {
                                Log.v("text1", ""+cursor1.getString(cursor1.getColumnIndex("GOOD_ID")));
                                GOOD_IDS.add(cursor1.getString(cursor1.getColumnIndex("GOOD_ID")));
                                Log.v("text1", "text2");
                                AMOUNT_ARRAY.add(cursor1.getString(cursor1.getColumnIndex("AMOUNT")));
                                Log.v("text1", "text2");
                                STOCK_NRS.add(cursor1.getString(cursor1.getColumnIndex("STOCK_NR")));
                                Log.v("text1", "text2");
                                CODES.add(cursor1.getString(cursor1.getColumnIndex("CODE1")));
                                Log.v("text1", "text2");
                                NAMES.add(cursor1.getString(cursor1.getColumnIndex("NAME")));
                                Log.v("text1", "text2");
                                MIXED_NAMES.add(cursor1.getString(cursor1.getColumnIndex("MIXED_NAME")));


                                cursor1.moveToNext();
                            }
                            Log.v("MIXED_NAMES",MIXED_NAMES.toString());
                            // The adapter is built over MIXED_NAMES itself, and the dropdown opens
                            // right away without waiting for the field's own filtering.
                            ArrayAdapter<String> liststocks = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, MIXED_NAMES);
                            AutoCompleteTextView input_good = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_good);
                            input_good.setAdapter(liststocks);
                            input_good.showDropDown();
                            cursor1.close();

                            dbManager.close();
                        }
                    }
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });


        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The dropdown may show a filtered subset, so the clicked item is located in
                // MIXED_NAMES to get its index in the parallel lists.
                Object item = adapterView.getItemAtPosition(pos);
                // The match is by reference, which finds the entry because the adapter hands back
                // the very String objects held in MIXED_NAMES; if nothing matches, pos stays the
                // dropdown position.
                for (int k = 0; k < MIXED_NAMES.size(); k++) {
                    if (MIXED_NAMES.get(k) == item) {
                        pos = k;
                        break;
                    }
                }
                boolean already_added = false;
                // Compared by GOOD_ID against every row, so one good can appear only once in the
                // list.
                for (int i = 0; i < listHash.size(); i++) {
                    if(GOOD_IDS.get(pos).equals(listHash.get(i).get("GOOD_ID"))) {
                        already_added = true;
                    }
                }

                if (already_added) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.movement))
                            .setMessage(getString(R.string.good_already_added))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                } else {

                    ((AutoCompleteTextView) myFragmentView.findViewById(R.id.input_good)).setText("");
                    // A new row starts with amount 1, and its MAX_AMOUNT is the summed stock
                    // amount from the search.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("GOOD_ID", "" + GOOD_IDS.get(pos));
                    map.put("NAME", "" + NAMES.get(pos));
                    map.put("CODE", "" + CODES.get(pos));
                    map.put("AMOUNT", "" + 1);
                    map.put("MAX_AMOUNT", "" + AMOUNT_ARRAY.get(pos));
                    map.put("STOCK_NR", "" + STOCK_NRS.get(pos));
                    map.put("MIXED_NAMES", "" + MIXED_NAMES.get(pos));
                    Log.v("maphash",""+pos);
                    Log.v("maphash",NAMES.toString());
                    Log.v("maphash",map.toString());
                    listHash.add(map);

                    ListView listView = (ListView) myFragmentView.findViewById(R.id.listView_movement);
                    listView.invalidateViews();
                    // The first added row locks the source stock spinner.
                    checkIfLockspinner();
                }


            }
        });

        ((AutoCompleteTextView)  myFragmentView.findViewById(R.id.input_client)).requestFocus();
        return myFragmentView;
    }



    /**
     * Nothing is checked until the user confirms; the checks then run in order, and the first one
     * that fails shows its message and sends nothing.
     */
    public void moveGoods() {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.movement))
                .setMessage(getString(R.string.do_you_want_to_move))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Filled either with the default client or by the client autocomplete.
                        String CLIENT_ID = ((TextView) myFragmentView.findViewById(R.id.client_name_id)).getText().toString();

                        Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner);
                        Spinner spinner_to = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner_to);

                            Log.v("spinnerPos", ""+spinner.getSelectedItemPosition());

                            // Example: with a client chosen, source at position 2 and destination
                            // at position 2, the last check fires. Both spinners share one
                            // adapter, so equal positions mean the same stock id.
                            if (CLIENT_ID.equals("")) {

                                Snackbar.make(getView(), R.string.no_client_selected, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else if (spinner.getSelectedItemPosition() == 0) {

                                Snackbar.make(getView(), R.string.no_stock_from_selected, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else if (spinner_to.getSelectedItemPosition() == 0) {
                                Snackbar.make(getView(), R.string.no_stock_to_selected, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else if (spinner_to.getSelectedItemPosition() == spinner.getSelectedItemPosition()) {

                                Snackbar.make(getView(), R.string.cant_move_to_same_stock, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else {

                                String method = "postMove";

                                //send movement
                                HashMap<String, String> post_data = new HashMap<String, String>();


                                post_data.put("user_id", ""+user_id);
                                post_data.put("CLIENT_ID", CLIENT_ID);


                                // Spinner positions are turned into stock ids through
                                // stock_name_id.
                                Integer STOCK_NR_TO_ID = stock_name_id.get(spinner_to.getSelectedItemPosition());
                                post_data.put("STOCK_NR_FROM_ID",  stock_name_id.get(spinner.getSelectedItemPosition()) + "");
                                post_data.put("STOCK_NR_TO_ID", STOCK_NR_TO_ID + "");

                                // Each row becomes one group keyed by its GOOD_ID, and only the
                                // name is URI-encoded. For example, GOOD_ID 15, amount 3 and name
                                // "A B" give
                                // "&GOODS[15][GOOD_ID]=15&GOODS[15][AMOUNT]=3&GOODS[15][L1]=A%20B".
                                String postData = "";
                                for(int i = 0;i < listHash.size();i++) {
                                    final String goodsid_id = "&GOODS[" + listHash.get(i).get("GOOD_ID") + "]";
                                    postData += goodsid_id + "[GOOD_ID]=" + listHash.get(i).get("GOOD_ID");
                                    postData += goodsid_id + "[AMOUNT]=" + listHash.get(i).get("AMOUNT");
                                    postData += goodsid_id + "[L1]=" + Uri.encode(listHash.get(i).get("NAME"));


                                }

                                RequestPost requestpost = new RequestPost(method, post_data, postData, getActivity(), true, getActivity().getResources().getString(R.string.moving_goods));
                                // The reply comes back to processFinish under "postMove".
                                requestpost.delegate = moveFragment.this;
                                requestpost.execute();
                            }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }


    /**
     * Looks up a scanned barcode in the selected source stock; without a source stock it only
     * shows a message.
     */
    public void addSellDet(final String filter) {
        Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner);

        if (spinner.getSelectedItemPosition() == 0) {
            Snackbar.make(getView(), R.string.first_select_stock, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            // Sums positive stock amounts for this barcode and groups them per good, so one
            // barcode can add several goods, one for each result row.
            String query1 = "SELECT STOCK.GOOD_ID, SUM(STOCK.AMOUNT) AMOUNT, MAX(GOODS.NAME) NAME, MAX(GOODS.CODE1) CODE  FROM STOCK JOIN GOODS ON GOODS.GOOD_ID = STOCK.GOOD_ID WHERE STOCk.AMOUNT > 0 AND STOCK.BARCODE = '" + filter.replace("'", "''") + "'";

            /*filter by selected stock*/
            if (spinner.getSelectedItemPosition() != 0) {
                query1 = query1 + " AND STOCK.STOCK_NR = " + stock_name_id.get(spinner.getSelectedItemPosition());
            }
            query1 = query1 + " GROUP BY STOCK.GOOD_ID";


            DBManager dbManager = new DBManager(getActivity());
            dbManager.open();

            Cursor cursor = dbManager.fetchRaw(query1, new HashMap<String, String>(), "", "");
            cursor.moveToFirst();


            // Set for every row found, even one already in the list, so the not-found message
            // shows only when the query returns no rows.
            boolean addedGood = false;
            while (!cursor.isAfterLast()) {

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("GOOD_ID", cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                map.put("MAX_AMOUNT", cursor.getString(cursor.getColumnIndex("AMOUNT")));
                map.put("AMOUNT", "1");
                map.put("NAME", cursor.getString(cursor.getColumnIndex("NAME")));
                map.put("CODE", cursor.getString(cursor.getColumnIndex("CODE")));

                // A good already in the list is not added a second time; a dialog tells the user
                // instead.
                boolean already_added = false;
                for (int i = 0; i < listHash.size(); i++) {
                    if(cursor.getString(cursor.getColumnIndex("GOOD_ID")).equals(listHash.get(i).get("GOOD_ID"))) {
                        already_added = true;
                    }
                }
                if (already_added) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.movement))
                            .setMessage(getString(R.string.good_already_added))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })

                            .show();
                } else {
                    listHash.add(map);
                }
                cursor.moveToNext();
                addedGood = true;

            }
            cursor.close();
            dbManager.close();
            ListView listView = (ListView) myFragmentView.findViewById(R.id.listView_movement);
            // Redraws the list and updates the lock on the source spinner after all matches are
            // handled.
            listView.invalidateViews();
            checkIfLockspinner();
            if (addedGood == false) {
                Snackbar.make(getView(), getActivity().getResources().getString(R.string.detail_not_added_or_good_not_found), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

            }
        }
    }


    /**
     * Locks the source stock while any row exists, since each row's MAX_AMOUNT was read for that
     * stock; the spinner unlocks again when the list is empty.
     */
    public void checkIfLockspinner() {
        Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner);
        if (listHash.size() > 0) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }

    @Override
    public void processFinish(String output, String method, List<HashMap<String, String>> listPost) {
        // Handles background results by the method name they were started with.
        if (method.equals("getStocksDB")) {
            // Position 0 is the "-" placeholder (id 0) that the move checks read as "no stock".
            stock_list_array.clear();
            stock_name_id.clear();
            stock_list_array.add("-");
            stock_name_id.add(0);
            // Each result row must hold STOCK_NAME and a numeric STOCK_NAME_ID, which is parsed to
            // int.
            for (int i = 0; i < listPost.size(); i++) {
                stock_list_array.add(listPost.get(i).get("STOCK_NAME"));
                stock_name_id.add(Integer.parseInt(listPost.get(i).get("STOCK_NAME_ID")));
            }

        String[] stocks = stock_list_array.toArray(new String[0]);

        Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner);
        Spinner spinner_to = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner_to);

        // One adapter serves both spinners, so a position means the same stock in each.
        ArrayAdapter<String> liststocks = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, stocks);

        spinner.setAdapter(liststocks);
        spinner_to.setAdapter(liststocks);

        //set default stock for user
        if (user_stock_id > 0) {
            // When the host contains the tested substring, only the destination gets the user's
            // stock; otherwise both do, and moveGoods then rejects the move until one of them is
            // changed.
            int userstocksPos = stock_name_id.indexOf(user_stock_id);
            if(host.toLowerCase().contains("strops")) {
                spinner_to.setSelection(userstocksPos);

            } else {
                spinner.setSelection(userstocksPos);
                spinner_to.setSelection(userstocksPos);
            }

        }
        } else if(method.equals("postMove")) {

            try {
                // The reply must have an "error" field. If it is missing, the JSONException is
                // caught and printed and nothing else changes; a non-empty error also leaves the
                // list as it was.
                JSONObject result = new JSONObject(output);
                String error = result.getString("error");
                if (error.isEmpty()) {
                    Snackbar.make(getView(), R.string.successfully_moved, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // On success the rows are cleared, the source spinner unlocks, and all tables
                    // start syncing.
                    listHash.clear();
                    ListView listView = (ListView) myFragmentView.findViewById(R.id.listView_movement);
                    listView.invalidateViews();
                    checkIfLockspinner();

                    /*sync*/
                    BackgroundSync backgroundsync = new BackgroundSync(getActivity(), false);
                    backgroundsync.executeAllTableSync();


                    // Old search results are cleared so onItemClick cannot pick rows from before
                    // the move.
                    GOOD_IDS.clear();
                    CODES.clear();
                    NAMES.clear();
                    MIXED_NAMES.clear();
                    STOCK_NRS.clear();
                    AMOUNT_ARRAY.clear();
                    STOCK_NRS.clear();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDestroyView() {
        // The barcode view outlives this fragment's view, so the watcher is removed here to stop
        // it calling addSellDet on a view that is gone.
        super.onDestroyView();
        TextView barcode = (TextView) getActivity().findViewById(R.id.barcode);
        if (barcode != null && barcodeWatcher != null) {
            barcode.removeTextChangedListener(barcodeWatcher);
        }
    }

    /**
     * getClients runs before initAutocomplete, which ties the client name field to the id field
     * that moveGoods checks.
     */
    public void initClientAutocomplete() {
        Autocomplete autocomplete =  new Autocomplete(getActivity());

        AutoCompleteTextView input_client = (AutoCompleteTextView) myFragmentView.findViewById(R.id.input_client);
        TextView input_client_id = (TextView)  myFragmentView.findViewById(R.id.client_name_id);

        Autocomplete myAutocomplete = new  Autocomplete(getActivity());
        myAutocomplete.getClients();
        myAutocomplete.initAutocomplete(input_client, input_client_id);
    }

    /**
     * Callback interface that a hosting activity can implement to receive a Uri from this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
