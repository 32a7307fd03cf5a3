/*
 * Shows stock rows filtered by category, group, subgroup, stock, code, NFC tag or barcode, and
 * lets the user tick rows and move the ticked goods from one stock to another. Every server call
 * goes through Background or RequestPost with this fragment as delegate, and processFinish routes
 * each reply by its response type. Category, group and subgroup replies fill their spinners, a
 * stock-list reply fills both stock spinners, and a stock query fills listHash, which
 * showStockResults draws. Ticks are kept in listHash under CHECKED, and showFooter derives
 * MOVE_STOCK_NR_FROM from them. The move button and the serial-number dialog then send that value
 * as the source stock. The filter map in the field map is rebuilt by activateStockEntries before
 * each stock query and is also reused for the stock-list request that follows the category reply.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its screen state in fields: parallel name and id lists for the spinners, the current
 * result rows and the source stock of a move. The view fields and spinners are set in
 * onCreateView, so the other methods only work after it has run.
 */
public class stockFragment extends Fragment implements AsyncResponse{

    /**
     * Copied from the preference disableGoodedit; when it equals 1, showStockResults installs the
     * long-press handler that opens goodedit for a good.
     */
    private int disableGoodedit = 0;

    /**
     * Stock id saved in preferences; when above 0 it preselects the stock spinners once their list
     * arrives and is the STOCK_NR fallback in activateStockEntries.
     */
    private int user_stock_id = 0;
    /**
     * Each name list has an id list at the same index, and index 0 is always the placeholder entry
     * with id "0", so a spinner position maps straight to an id.
     */
    ArrayList<String> categories = new ArrayList<String>();
    ArrayList<String> category_ids = new ArrayList<String>();
    ArrayList<String> groups = new ArrayList<String>();
    ArrayList<String> group_ids = new ArrayList<String>();
    ArrayList<String> subgroups = new ArrayList<String>();
    ArrayList<String> subgroup_ids = new ArrayList<String>();
    /**
     * Stock ids parallel to stock_list_array; index 0 is the dash entry with id 0, which the move
     * checks read as no stock chosen.
     */
    ArrayList<Integer> stock_name_id = new ArrayList<Integer>();
    ArrayList<String> stock_list_array = new ArrayList<String>();

    Spinner groupSpinner;
    Spinner categorySpinner;
    Spinner subgroupSpinner;
    Spinner stockSpinner;
    EditText edittext;

    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Filter parameters of the last stock query; activateStockEntries replaces it with a new map,
     * and the category reply reuses whatever it holds for the stock-list request.
     */
    Map<String,String> map = new HashMap<String, String>();


    private OnFragmentInteractionListener mListener;
    String host;
    View myFragmentView;
    ListView listView;
    /**
     * Layout resource id chosen in showStockResults from the screen size and used for every
     * non-title row.
     */
    private int synclist = 0;
    /**
     * Preference flag kept as a string; "1" switches the stock query to getStockDBCustom and also
     * stops showFooter from ever returning true, so the move controls stay hidden.
     */
    public String PLUGIN_GOOD_STOCK_AMOUNT = "0";

    /**
     * Stock number the ticked rows come from, where 0 means not yet known. activateStockEntries
     * and each row click reset it, and showFooter then sets it.
     */
    private int MOVE_STOCK_NR_FROM = 0;
    private int user_id;
    private int admin = 0;

    /**
     * Called with each server reply, where response_type names the request that produced it. Any
     * exception, such as a JSON parse error or a missing view, is caught and printed, so the
     * screen just stays as it was.
     */
    @Override
    public void processFinish(String result,String response_type, List<HashMap<String, String>> listHash){
        try {
            if(response_type.equals("getStockDB") || response_type.equals("getStockDBCustom")){
                // The new rows replace the old ones, so all ticks and edited amounts from the
                // previous query are dropped.
                this.listHash = listHash;
                showStockResults();
            }else if (response_type.equals("getCategoriesDB")){
                // Names and ids are cleared and refilled together to stay aligned by index, with
                // the placeholder and id "0" first, then one entry per reply row in reply order.
                categories.clear();
                category_ids.clear();
                categories.add("-- --");
                category_ids.add("0");
                for(int i=0;i<listHash.size();i++){
                    categories.add(listHash.get(i).get("NAME"));
                    category_ids.add(listHash.get(i).get("ID"));
                }
                String[] categoriesArr = categories.toArray(new String[0]);
                ArrayAdapter<String> categoryadapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, categoriesArr);
                categorySpinner.setAdapter(categoryadapter);
                // Once categories are in, the stock list is requested, with the shared field map
                // as its parameters.
                Background background = new Background("getStocksDB", map, getActivity(), getView(), getString(R.string.loading_groups), true);
                background.delegate = this;
                background.execute();
            }else if (response_type.equals("getGroupsDB")){
                // Built the same way as the category lists, so group position 0 is the placeholder
                // with id "0".
                groups.clear();
                group_ids.clear();
                groups.add("-- --");
                group_ids.add("0");
                for(int i=0;i<listHash.size();i++){
                    groups.add(listHash.get(i).get("NAME"));
                    group_ids.add(listHash.get(i).get("ID"));
                }
                String[] groupsArr = groups.toArray(new String[0]);
                ArrayAdapter<String> groupsadapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, groupsArr);
                groupSpinner.setAdapter(groupsadapter);
            }else if (response_type.equals("getSubgroupsDB")){
                subgroups.clear();
                subgroup_ids.clear();
                subgroups.add("-- --");
                subgroup_ids.add("0");
                for(int i=0;i<listHash.size();i++){
                    subgroups.add(listHash.get(i).get("NAME"));
                    subgroup_ids.add(listHash.get(i).get("ID"));
                }
                String[] subgroupsArr = subgroups.toArray(new String[0]);
                ArrayAdapter<String> subgroupsadapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, subgroupsArr);
                subgroupSpinner.setAdapter(subgroupsadapter);
            }else if (response_type.equals("getStocksDB")){
                // STOCK_NAME_ID is parsed as an int, so a non-numeric id throws here and, through
                // the catch below, leaves both spinners without the new list.
                stock_list_array.clear();
                stock_name_id.clear();
                stock_list_array.add("-");
                stock_name_id.add(0);
                for(int i=0;i<listHash.size();i++){
                    stock_list_array.add(listHash.get(i).get("STOCK_NAME"));
                    stock_name_id.add(Integer.parseInt(listHash.get(i).get("STOCK_NAME_ID")));
                }
                String[] stockArr = stock_list_array.toArray(new String[0]);
                // The source and destination spinners share one adapter, so a position in either
                // maps to the same stock_name_id entry.
                Spinner spinner = (Spinner)myFragmentView.findViewById(R.id.input_stock_spinner);
                Spinner spinner2 = (Spinner)myFragmentView.findViewById(R.id.STOCK_NR_ID_TO);
                ArrayAdapter<String> stockadapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, stockArr);
                spinner.setAdapter(stockadapter);
                spinner2.setAdapter(stockadapter);
                Log.v("STOCKMAZA",user_stock_id+"");
                if(user_stock_id > 0){
                    // pos is the index of the saved stock in the list, or -1 when it is absent.
                    // Example: ids [0, 4, 7] with user_stock_id 7 give pos 2.
                    int pos = stock_name_id.indexOf(user_stock_id);
                    Log.v("STOCKMAZA_POS",stock_name_id.toString());
                    Log.v("STOCKMAZA_POS",""+pos);
                    // When host contains strops, the source spinner keeps its first entry and only
                    // the destination is preselected.
                    if(!host.toLowerCase().contains("strops")) {
                        spinner.setSelection(pos);
                    }
                    spinner2.setSelection(pos);
                }

            }else if (response_type.equals("postMove")){
                Log.v("output",result);
                // The reply must be a JSON object with an error field, and an empty error string
                // counts as success.
                JSONObject json = new JSONObject(result);
                if(json.getString("error").isEmpty()){
                    Toast.makeText(getActivity(), this.getActivity().getResources().getString(R.string.successfully_moved), Toast.LENGTH_SHORT).show();
                    Spinner spinner2 = (Spinner)myFragmentView.findViewById(R.id.input_stock_spinner);
                    if(stock_name_id.get(spinner2.getSelectedItemPosition()) < 1 && user_stock_id > 0){
                        int user_stock_id = this.user_stock_id;
                    }
                    //Update the tables
                    BackgroundSync backgroundSync = new BackgroundSync(getActivity(),false);
                    // After the full table sync, activateStockEntries reruns the current search,
                    // which also hides the move controls and clears MOVE_STOCK_NR_FROM.
                    backgroundSync.executeAllTableSync();

                    activateStockEntries("","");
                }else{
                    Toast.makeText(getActivity(), this.getActivity().getResources().getString(R.string.cant_move), Toast.LENGTH_SHORT).show();
                }
            }else if (response_type.equals("getGoodsSerNr")){
                JSONArray json;
                // The reply is a JSON array of serial numbers, and each becomes a row with CHECKED
                // "0". Only "T" counts as ticked in this dialog, so "0" and "F" both mean
                // unticked.
                json = new JSONArray(result);
                sernrlist = new ArrayList<HashMap<String, String>>();
                for(int i=0;i<json.length();i++){
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("NAME", json.get(i).toString());
                    map.put("CHECKED", "0");
                    sernrlist.add(map);
                }
                /** Alert dialog with listview to choose - MOVE SER NR STUFF **/
                LayoutInflater inflater;
                inflater = getActivity().getLayoutInflater();
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                View alertView = inflater.inflate(R.layout.sernrdialog, null);
                builder.setMessage(getActivity().getResources().getString(R.string.select_ser_nr)).setView(alertView).setCancelable(true);
                final AlertDialog alert = builder.create();
                ListView listView = (ListView) alertView.findViewById(R.id.sernrlistview);
                // The footer carries button_move, which is looked up further down through
                // alertView, the view that holds this list.
                View footer = this.getActivity().getLayoutInflater().inflate(R.layout.sernrdialog_footer, null);
                listView.addFooterView(footer);
                //listview
                String[] from = new String[]{"NAME","CHECKED"};
                int[] to = new int[]{R.id.NAME,R.id.CHECKED};
                // Each row is inflated fresh and its checkbox is set from sernrlist, so tick state
                // lives in the data rather than in reused views.
                SimpleAdapter lv = new SimpleAdapter(getActivity(),sernrlist,R.layout.ser_nr_list,from,to){
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent){
                        //here to modify single row views of listview, ListView lv
                        LayoutInflater inflater = null;
                        inflater = stockFragment.this.getActivity().getLayoutInflater();
                        View rowView = inflater.inflate(R.layout.ser_nr_list, null);
                        TextView good_name = (TextView) rowView.findViewById(R.id.NAME);
                        CheckBox can_check = (CheckBox) rowView.findViewById(R.id.CHECKED);
                        good_name.setText(sernrlist.get(position).get("NAME"));
                        if(sernrlist.get(position).get("CHECKED").equals("T")){
                            can_check.setChecked(true);
                        }
                        return rowView;
                    }
                };

                // A tap flips both the visible checkbox and the row's CHECKED value, writing "T"
                // or "F".
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                        CheckBox cb  = (CheckBox) view.findViewById(R.id.CHECKED);
                        if(cb.isChecked()){
                            cb.setChecked(false);
                            sernrlist.get(pos).put("CHECKED","F");
                        }else{
                            cb.setChecked(true);
                            sernrlist.get(pos).put("CHECKED","T");
                        }
                    }
                });

                listView.setAdapter(lv);
                alert.show();
                Button button = (Button)alertView.findViewById(R.id.button_move);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the current result rows at click time; this local shadows the
                        // processFinish parameter of the same name.
                        List<HashMap<String, String>> listHash = stockFragment.this.listHash;
                        String postString = "";
                        for(int i=0;i<listHash.size();i++) {
                            // Serial-numbered goods are left out of GOODS here because they go as
                            // SER_NR entries below. Example: a ticked plain good 12 with amount 3
                            // adds &GOODS[12][GOOD_ID]=12&GOODS[12][AMOUNT]=3.
                            if((listHash.get(i).get("CHECKED") != null && listHash.get(i).get("CHECKED").equals("1")) && !listHash.get(i).get("IS_SER_NR").equals("T")) {
                                String good_id_string = "&GOODS["+listHash.get(i).get("GOOD_ID")+"]";
                                String lString = good_id_string+"[GOOD_ID]="+listHash.get(i).get("GOOD_ID");
                                postString += lString;
                                String lString2 = good_id_string+"[AMOUNT]="+listHash.get(i).get("AMOUNT");
                                postString += lString2;
                            }
                        }
                        for(int i=0;i<sernrlist.size();i++) {
                            if (sernrlist.get(i).get("CHECKED").equals("T")) {
                                // Each ticked serial number adds a key with an empty value, for
                                // example &SER_NR[A1]= for a serial named A1.
                                String sernrString = "&SER_NR[" + sernrlist.get(i).get("NAME") + "]=";
                                postString += sernrString;
                            }
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("user_id",user_id+"");
                        Spinner sItem = (Spinner)myFragmentView.findViewById(R.id.STOCK_NR_ID_TO);
                        Spinner sItem_from = (Spinner)myFragmentView.findViewById(R.id.input_stock_spinner);
                        // Position 0 of the destination spinner is the dash entry, so id 0 means
                        // no destination was chosen.
                        int STOCK_NR_ID_TO = stock_name_id.get(sItem.getSelectedItemPosition());
                        map.put("STOCK_NR_FROM_ID", MOVE_STOCK_NR_FROM+"");
                        map.put("STOCK_NR_TO_ID", STOCK_NR_ID_TO + "");
                        // Checks run in order: nothing to move, then no destination, then source
                        // equal to destination. postMove is sent only when all three pass, and its
                        // reply comes back to processFinish.
                        if(postString.isEmpty()){
                            Toast.makeText(stockFragment.this.getActivity(), stockFragment.this.getActivity().getResources().getString(R.string.no_good_added), Toast.LENGTH_SHORT).show();
                        }else if(STOCK_NR_ID_TO == 0){
                            Toast.makeText(stockFragment.this.getActivity(), stockFragment.this.getActivity().getResources().getString(R.string.no_stock_choosed_to), Toast.LENGTH_SHORT).show();
                        }else if(MOVE_STOCK_NR_FROM == STOCK_NR_ID_TO){
                            Toast.makeText(stockFragment.this.getActivity(), stockFragment.this.getActivity().getResources().getString(R.string.cant_move_to_same_stock), Toast.LENGTH_SHORT).show();
                        }else {
                            Log.v("postString", "postString");
                            if (postString.length() > 0) {
                                RequestPost requestPost = new RequestPost("postMove", map, postString, getActivity(), true, stockFragment.this.getActivity().getResources().getString(R.string.moving_goods));
                                requestPost.delegate = stockFragment.this;
                                requestPost.execute();
                            }
                        }
                        // The dialog is closed whichever branch ran, so after a failed check the
                        // user has to start the move again from the list.
                        alert.dismiss();
                        alertView.setVisibility(View.GONE);

                    }
                });

            }
        }catch(Exception e){
            System.out.println(e);
        }
    }

    List<HashMap<String, String>> listHash;
    List<HashMap<String, String>> sernrlist;

    public stockFragment() {
        // Required empty public constructor
    }


    /**
     * param1 and param2 are not stored; the fragment gets an empty argument bundle.
     */
    public static stockFragment newInstance(String param1, String param2) {
        stockFragment fragment = new stockFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the screen, loads preferences and wires the filters, scan inputs and move button.
     * It then starts two requests: the categories and the first stock query. The code field and
     * the nfc and barcode views are looked up in the activity, not in this layout, so the hosting
     * activity must provide them or this method throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_stock, container, false);
        // All settings come from the preferences file MyPrefsFile. Missing keys fall back to an
        // empty host, plugin flag "0" and zeros.
        SharedPreferences prefs = this.getActivity().getSharedPreferences("MyPrefsFile", 0);
        host = prefs.getString("host","");

        PLUGIN_GOOD_STOCK_AMOUNT = prefs.getString("PLUGIN_GOOD_STOCK_AMOUNT","0");
        user_id = prefs.getInt("user_id",0);
        user_stock_id = prefs.getInt("user_stock_id",0);
        disableGoodedit = prefs.getInt("disableGoodedit",0);
        admin = prefs.getInt("ADMIN",0);


        listView = (ListView) myFragmentView.findViewById(R.id.listView_stock);
        View footer = this.getActivity().getLayoutInflater().inflate(R.layout.footer_stockfragment, null);
        listView.addFooterView(footer);

        // Pressing Enter in the activity's code field runs a search with no NFC or barcode value,
        // sending the field's text as CODE1.
        edittext = (EditText) getActivity().findViewById(R.id.editText_title_stock);
        edittext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    activateStockEntries("","");
                    return true;
                }
                return false;
            }
        });


        final LinearLayout tv_header = (LinearLayout)myFragmentView.findViewById(R.id.tv_header);
        categorySpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_category);
        groupSpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_group);
        subgroupSpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_subgroup);
        stockSpinner = (Spinner) myFragmentView.findViewById(R.id.input_stock_spinner);
        // Choosing a category requests its groups, and choosing a group requests its subgroups.
        // Position 0 sends the placeholder id "0".
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                Map<String,String> map = new HashMap<String, String>();
                map.put("CATEGORY_ID",""+category_ids.get(pos));
                Background background = new Background("getGroupsDB",map,getActivity(),getView(),getString(R.string.loading_groups),true);
                background.delegate = stockFragment.this;
                background.execute();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                Map<String,String> map = new HashMap<String, String>();
                map.put("GROUP_ID",""+group_ids.get(pos));
                Background background = new Background("getSubgroupsDB",map,getActivity(),getView(),getString(R.string.loading_subgroups),true);
                background.delegate = stockFragment.this;
                background.execute();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });

        // ON TITLE CLICK
        tv_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header opens the filter panel: header_text is swapped for
                // header_tex2, and the spinners and search button become visible.
                TextView tv_header_1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView tv_header_2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);

                tv_header_1.setVisibility(View.GONE);
                tv_header_2.setVisibility(View.VISIBLE);

                myFragmentView.findViewById(R.id.stock_category_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_stock_category).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.stock_group_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_stock_group).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.stock_subgroup_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_stock_subgroup).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.stock_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_stock_spinner).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.search_stock).setVisibility(View.VISIBLE);

            }
        });
        TextView tv = (TextView) myFragmentView.findViewById(R.id.header_tex2);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // header_tex2 hides the panel again; activateStockEntries collapses it the same
                // way after each search.
                TextView tv_header_1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView tv_header_2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);

                tv_header_1.setVisibility(View.VISIBLE);
                tv_header_2.setVisibility(View.GONE);

                myFragmentView.findViewById(R.id.stock_category_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_stock_category).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.stock_group_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_stock_group).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.stock_subgroup_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_stock_subgroup).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.stock_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_stock_spinner).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.search_stock).setVisibility(View.GONE);

            }
        });

        // On first creation the field map is still empty here. The reply to this request then
        // triggers the stock-list request.
        Background background = new Background("getCategoriesDB",map,getActivity(),getView(),getString(R.string.loading_categories),true);
        background.delegate = this;
        background.execute();




        Button button = (Button)myFragmentView.findViewById(R.id.search_stock);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateStockEntries("","");
            }
        });

        // A non-empty value written to the activity's nfc view starts an NFC search, and the view
        // is then cleared. Clearing fires this watcher again with length 0, which the length test
        // ignores. isAdded keeps the search from running while the fragment is not attached.
        TextView et = (TextView) getActivity().findViewById(R.id.nfc);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0 & stockFragment.this.isAdded()) {
                    activateStockEntries(s.toString(),"");
                    et.setText("");
                }
            }
        });

        // The barcode view works the same way but passes its value as the barcode argument.
        TextView ets = (TextView) getActivity().findViewById(R.id.barcode);
        ets.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0 & stockFragment.this.isAdded()) {
                    activateStockEntries("",s.toString());
                    ets.setText("");
                }
            }
        });
        // This first search runs before any spinner has an adapter, so their selected positions
        // are -1 and it filters only by user_stock_id and the code field.
        activateStockEntries("","");

        //CLICK THE MOVE BUTTON
        Button button_move = (Button) myFragmentView.findViewById(R.id.move);
        button_move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds GOODS parameters for every ticked row, serial-numbered or not.
                // isSerNrString only decides, by being non-empty, whether any ticked row has
                // IS_SER_NR "T".
                String postString = "";
                String isSerNrString = "";
                for(int i=0;i<listHash.size();i++) {
                    Log.v("lString",listHash.get(i).toString());
                    if(listHash.get(i).get("CHECKED") != null && listHash.get(i).get("CHECKED").equals("1")) {
                        String good_id_string = "&GOODS["+listHash.get(i).get("GOOD_ID")+"]";
                        String lString = good_id_string+"[GOOD_ID]="+listHash.get(i).get("GOOD_ID");
                        postString += lString;
                        String lString2 = good_id_string+"[AMOUNT]="+listHash.get(i).get("AMOUNT");
                        postString += lString2;
                        if(listHash.get(i).get("IS_SER_NR").equals("T")){
                            String sernr_id_string = isSerNrString+"[GOOD_ID]="+listHash.get(i).get("GOOD_ID");
                            isSerNrString += sernr_id_string;
                            String sernr_count_string = isSerNrString+"[AMOUNT]="+listHash.get(i).get("AMOUNT");
                            isSerNrString += sernr_count_string;
                        }
                    }
                }
                // With no serial-numbered goods the move is posted directly. Otherwise
                // getGoodsSerNr is posted first, and processFinish opens the serial-number dialog,
                // which sends postMove itself.
                String getSer = "postMove";
                if(!isSerNrString.equals("")){
                    getSer = "getGoodsSerNr";
                }
                Log.v("isSerNrString",isSerNrString);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_id",user_id+"");
                Spinner sItem = (Spinner)myFragmentView.findViewById(R.id.STOCK_NR_ID_TO);
                Spinner sItem_from = (Spinner)myFragmentView.findViewById(R.id.input_stock_spinner);
                int STOCK_NR_ID_TO = stock_name_id.get(sItem.getSelectedItemPosition());
                Log.v("STOCK_NR_TO_ID_INT",STOCK_NR_ID_TO+"");
                // MOVE_STOCK_NR_FROM was set by showFooter on the last row click, and it stays 0
                // if no ticked row was seen.
                map.put("STOCK_NR_FROM_ID", MOVE_STOCK_NR_FROM+"");
                map.put("STOCK_NR_TO_ID", STOCK_NR_ID_TO + "");

                // The same three checks as in the serial-number dialog, in the same order.
                if(postString.isEmpty()){
                    Toast.makeText(stockFragment.this.getActivity(), stockFragment.this.getActivity().getResources().getString(R.string.no_good_added), Toast.LENGTH_SHORT).show();
                }else if(STOCK_NR_ID_TO == 0){
                    Toast.makeText(stockFragment.this.getActivity(), stockFragment.this.getActivity().getResources().getString(R.string.no_stock_choosed_to), Toast.LENGTH_SHORT).show();
                }else if(MOVE_STOCK_NR_FROM == STOCK_NR_ID_TO){
                    Toast.makeText(stockFragment.this.getActivity(), stockFragment.this.getActivity().getResources().getString(R.string.cant_move_to_same_stock), Toast.LENGTH_SHORT).show();
                }else {
                    Log.v("postString", "postString");
                    if (postString.length() > 0) {
                        RequestPost requestPost = new RequestPost(getSer, map, postString, getActivity(), true, getActivity().getResources().getString(R.string.moving_goods));
                        requestPost.delegate = stockFragment.this;
                        requestPost.execute();
                    }
                }
            }
        });

        // For hosts containing strops, the filter panel starts open.
        if(host.toLowerCase().contains("strops")){
            tv_header.performClick();
        }

        return myFragmentView;
    }

    /**
     * Runs a stock query from the current filters; nfc and barcode are empty for a plain search. A
     * non-empty nfc leaves out the stock filter, so the tag is searched without a stock
     * restriction. It also hides the move controls and clears MOVE_STOCK_NR_FROM, because the
     * arriving rows replace all ticks.
     */
    public void activateStockEntries(String nfc,String barcode){
        MOVE_STOCK_NR_FROM = 0;
        myFragmentView.findViewById(R.id.footerStockFragment).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.title).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.STOCK_NR_ID_TO).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.move).setVisibility(View.GONE);
        map = new HashMap<String, String>();
        // A chosen stock takes precedence. The saved user_stock_id is used only when the spinner
        // has no selection, which is before the stock list arrives. Picking the dash entry (id 0)
        // sends no STOCK_NR at all.
        if(stockSpinner != null && stockSpinner.getSelectedItemPosition() > -1) {
            int stockid = stock_name_id.get(stockSpinner.getSelectedItemPosition());
            if (stockid > 0 && nfc.isEmpty()) {
                map.put("STOCK_NR", "" + stockid);
            }
        }else if(user_stock_id > 0 && nfc.isEmpty()){
            map.put("STOCK_NR",""+user_stock_id);
        }
        map.put("CODE1", edittext.getText().toString());
        if (categorySpinner.getSelectedItemPosition() > -1) {
            String category_id = category_ids.get(categorySpinner.getSelectedItemPosition());
            // Category id "0" from the placeholder, "-1" and the text "null" are treated as no
            // filter.
            if (category_id != null && !category_id.equals("null") && !category_id.equals("-1") && !category_id.equals("0")) {
                map.put("CATEGORY_ID", "" + category_id);
            }
        }
        // For groups and subgroups only "-1" and "null" are skipped, so the placeholder's "0" is
        // still sent as GROUP_ID or SUBGROUP_ID.
        if (groupSpinner.getSelectedItemPosition() > -1) {
            String group_id = group_ids.get(groupSpinner.getSelectedItemPosition());
            if (!group_id.equals("null") && !group_id.equals("-1")) {
                map.put("GROUP_ID", "" + group_id);
            }
        }
        if (subgroupSpinner.getSelectedItemPosition() > -1) {
            String subgroup_id = subgroup_ids.get(subgroupSpinner.getSelectedItemPosition());
            if (!subgroup_id.equals("null") && !subgroup_id.equals("-1")) {
                map.put("SUBGROUP_ID", "" + subgroup_id);
            }
        }
        // Three variants are added next to the raw NFC value. They are read as they currently
        // stand from the activity views nfc_reverse, nfc_decimal and nfc_decimal_reverse, not
        // computed here.
        if(nfc.length()>0){
            map.put("NFC", nfc);
            TextView nfc_reverse = (TextView)getActivity().findViewById(R.id.nfc_reverse);
            TextView nfc_decimal = (TextView)getActivity().findViewById(R.id.nfc_decimal);
            TextView nfc_decimal_reverse = (TextView)getActivity().findViewById(R.id.nfc_decimal_reverse);
            map.put("NFC_REVERSE",nfc_reverse.getText().toString());
            map.put("NFC_DECIMAL",nfc_decimal.getText().toString());
            map.put("NFC_DECIMAL_REVERSE",nfc_decimal_reverse.getText().toString());
        }
        if(barcode.length()>0){
            map.put("BARCODE", barcode);
        }
        // The filter panel is collapsed after every search.
        myFragmentView.findViewById(R.id.stock_category_title).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.input_stock_category).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.stock_group_title).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.input_stock_group).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.stock_subgroup_title).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.input_stock_subgroup).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.stock_title).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.input_stock_spinner).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.search_stock).setVisibility(View.GONE);
        TextView tv_header_1 = (TextView) myFragmentView.findViewById(R.id.header_text);
        TextView tv_header_2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
        tv_header_1.setVisibility(View.VISIBLE);
        tv_header_2.setVisibility(View.GONE);
        Log.v("PLUGIN_GOOD_STOCK_AMOUNT",PLUGIN_GOOD_STOCK_AMOUNT);
        // The custom query is used only when the flag is exactly "1", and processFinish sends both
        // kinds of reply to showStockResults.
        if(PLUGIN_GOOD_STOCK_AMOUNT.equals("1")){
            Background background = new Background("getStockDBCustom",map,getContext(),getView(),getString(R.string.loading_stock),true);
            background.delegate = this;
            background.execute();
        }else {
            Background background = new Background("getStockDB",map,getContext(),getView(),getString(R.string.loading_stock),true);
            background.delegate = this;
            background.execute();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }


    /**
     * Drops the listener reference when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    /**
     * Shows the orange nothing-found message and empties the list by removing its adapter.
     */
    public void setSnackBar(){
        Snackbar snackbar = Snackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.norgate_orange));
        snackbar.show();
        listView.setAdapter(null);
    }

    /**
     * Binds listHash to the list. Rows with IS_TITLE "1" are drawn as stock headings showing
     * STOCK_NAME, and other rows show the good's fields, a checkbox and an amount button. Every
     * row must carry IS_TITLE and every other row CHECKED, or getView throws. An empty result
     * shows the nothing-found message but still sets an empty adapter.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void showStockResults(){
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] from = new String[]{"STOCK_ID","CODE1","BARCODE","L1","AMOUNT"};
        int[] to = new int[]{R.id.stock_id,R.id.code1,R.id.barcode,R.id.l1,R.id.amount};
        Log.v("listHash",listHash.toString());
        if (listHash.size() == 0){
            Snackbar snackbar = Snackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.norgate_orange));
            snackbar.show();
        }
        // Diagonal in inches from pixels over dots per inch. Example: 1080x1920 px at 420 dpi
        // gives 2.57 by 4.57 inches and a diagonal near 5.24, so stock_list_min is used. 1600x2560
        // at 240 dpi gives about 12.6, so stock_list is used.
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        float screenWidth  = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        if (size >= 6.5) {
            // 6.5inch device or bigger
            synclist = R.layout.stock_list;
        } else {
            // smaller device
            synclist = R.layout.stock_list_min;
        }
        SimpleAdapter lv = new SimpleAdapter(getActivity(),listHash,this.synclist,from,to){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent){
                //here to modify single row views of listview, ListView lv
                View rowView;
                // Each call inflates a new view without reuse, so the checkbox is rebuilt from
                // CHECKED whenever the row is drawn again.
                if(listHash.get(position).get("IS_TITLE").equals("1")){
                    rowView = inflater.inflate(R.layout.stock_title_list, null);
                    TextView stock_name = (TextView) rowView.findViewById(R.id.stock_name);
                    stock_name.setText(listHash.get(position).get("STOCK_NAME"));
                }else {
                    rowView = inflater.inflate(synclist, null);


                    final TextView stock_id = (TextView) rowView.findViewById(R.id.stock_id);
                    final TextView code1 = (TextView) rowView.findViewById(R.id.code1);
                    final TextView barcode = (TextView) rowView.findViewById(R.id.barcode);
                    final TextView l1 = (TextView) rowView.findViewById(R.id.l1);
                    final TextView am = (TextView) rowView.findViewById(R.id.amount);

                    stock_id.setText(listHash.get(position).get("STOCK_ID"));
                    code1.setText(listHash.get(position).get("CODE1"));
                    barcode.setText(listHash.get(position).get("BARCODE"));
                    l1.setText(listHash.get(position).get("L1"));
                    am.setText(listHash.get(position).get("AMOUNT"));

                    Button button = (Button) rowView.findViewById(R.id.button_amount);
                    final View finalRowView = rowView;
                    // Touching the amount button sets the row's enabled flag to "0" and opens a
                    // dialog to edit the amount. A later click on that row then sees enabled not
                    // equal to "1" and keeps the row ticked instead of unticking it. Returning
                    // false leaves the touch unconsumed by this listener.
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            TextView enabled = (TextView) finalRowView.findViewById(R.id.enabled);
                            enabled.setText("0");

                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(stockFragment.this.getActivity());
                            View view = inflater.inflate(R.layout.stockamountview, null);
                            builder.setMessage(stockFragment.this.getActivity().getResources().getString(R.string.change_amount)).setView(view).setCancelable(true);
                            final AlertDialog alert = builder.create();
                            alert.show();

                            final TextView edit_amount = (TextView) view.findViewById(R.id.edit_amount);
                            edit_amount.setText(listHash.get(position).get("AMOUNT"));
                            edit_amount.setSelectAllOnFocus(true);

                            Button save = (Button)view.findViewById(R.id.saveamount);
                            save.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Save writes the amount as typed into the row data and ticks
                                    // the row, and the move requests send AMOUNT from there.
                                    listHash.get(position).put("AMOUNT",edit_amount.getText().toString());
                                    listHash.get(position).put("CHECKED","1");
                                    CheckBox chk  = (CheckBox) finalRowView.findViewById(R.id.can_check);
                                    chk.setChecked(true);
                                    alert.dismiss();
                                }
                            });

                            return false;
                        }
                    });

                    CheckBox chk  = (CheckBox) rowView.findViewById(R.id.can_check);
                    if(listHash.get(position).get("CHECKED").equals("1")){
                        chk.setChecked(true);
                    }

                }
                return rowView;
            }
        };
        // Long-press editing is installed only when the flag is exactly 1.
        if(disableGoodedit == 1){
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3){
                    // Title rows are skipped, and GOOD_ID must parse as an int.
                    if (listHash.get(pos).get("IS_TITLE").equals("0")){
                        int goodid = Integer.parseInt(listHash.get(pos).get("GOOD_ID"));
                        Intent intent = new Intent(getActivity(), goodedit.class);
                        intent.putExtra("good_id", goodid);
                        startActivity(intent);
                    }
                    return false;
                }
            });
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                //Get the checked box
                MOVE_STOCK_NR_FROM = 0;
                // MOVE_STOCK_NR_FROM was just reset, so showFooter recomputes it from all ticked
                // rows. Title rows have no can_check, so cb is null for them and only the footer
                // check runs.
                CheckBox cb  = (CheckBox) view.findViewById(R.id.can_check);
                final Button button = (Button) view.findViewById(R.id.button_amount);
                final TextView tv = (TextView) view.findViewById(R.id.amount);
                TextView enabled = (TextView) view.findViewById(R.id.enabled);

                if(cb != null) {
                    // A ticked row is unticked only when its enabled flag reads "1". In every
                    // other case the row is ticked and the amount button replaces the amount text,
                    // with the current AMOUNT as its label.
                    if (cb.isChecked() && enabled.getText().equals("1")) {
                        cb.setChecked(false);
                        listHash.get(pos).put("CHECKED", "0");
                        button.setVisibility(View.GONE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        listHash.get(pos).put("CHECKED", "1");
                        cb.setChecked(true);
                        button.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.GONE);
                        button.setText(listHash.get(pos).get("AMOUNT"));
                    }
                }
                // The move controls are shown only while every ticked row belongs to one stock, as
                // showFooter decides.
                if (showFooter()){
                    myFragmentView.findViewById(R.id.footerStockFragment).setVisibility(View.VISIBLE);
                    myFragmentView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    myFragmentView.findViewById(R.id.STOCK_NR_ID_TO).setVisibility(View.VISIBLE);
                    myFragmentView.findViewById(R.id.move).setVisibility(View.VISIBLE);
                }else{
                    myFragmentView.findViewById(R.id.footerStockFragment).setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.title).setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.STOCK_NR_ID_TO).setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.move).setVisibility(View.GONE);
                }
                //setting the pressed view with text enabled
                if(enabled != null){
                    // Re-arms the row so the next click can untick it again.
                    enabled.setText("1");
                }
            }
        });
        listView.setAdapter(lv);
    }

    /**
     * Returns true when at least one row is ticked and all ticked rows share a STOCK_NR, and
     * records that number in MOVE_STOCK_NR_FROM. Example: ticked rows in stocks 3 and 3 give true
     * with source 3. Stocks 3 and 5 give false, but the source stays 3. With the plugin flag not
     * "0" no row qualifies, and the result is false.
     */
    public boolean showFooter(){
        boolean show = false;
        for(int i=0;i<listHash.size();i++) {
            if(listHash.get(i).get("CHECKED").equals("1") && PLUGIN_GOOD_STOCK_AMOUNT.equals("0")) {
                Log.v("listHashSTOCK_NR",listHash.get(i).get("STOCK_NR"));
                Log.v("listHashMOVE_STOCK_NR_FROM",MOVE_STOCK_NR_FROM+"");
                if(MOVE_STOCK_NR_FROM == 0) {
                    MOVE_STOCK_NR_FROM = Integer.parseInt(listHash.get(i).get("STOCK_NR"));
                    show = true;
                    Log.v("showFootertrue","true");
                }else{
                    if(Integer.parseInt(listHash.get(i).get("STOCK_NR")) != MOVE_STOCK_NR_FROM){
                        //Detect if stocks are different
                        Log.v("showFooterfalse","false");
                        return false;
                    }
                }
            }
        }
        return show;
    }

    /**
     * Callback type of mListener, which onDetach clears.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
