/*
 * Shows a searchable list of sell documents, with a collapsible filter panel (date range, client
 * name, document type) and a document-number field from the host activity. onCreateView wires the
 * widgets and starts a background load of document types. searchSellDocs runs on resume, on the
 * search button and on Enter in the number field. It reads the filters and either queries the
 * local database or sends a getSellDocs request. Both async results come back through
 * processFinish, which fills the list or the type spinner. The spinner position indexes
 * doc_type_abr, so the two lists must stay in step.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class sellDocFindFragment extends Fragment implements AsyncResponse {
    /**
     * Bundle keys under which newInstance stores its two arguments; onCreate reads them back with
     * the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    String host;
    private int user_id;
    private int user_stock_id;
    ListView listView;
    /**
     * Chooses the data source in searchSellDocs: 1 queries the local SELL_DOC table, any other
     * value sends a server request.
     */
    private int offline;
    private JSONArray arr;
    /**
     * Request parameters for the document-type load; onCreateView adds DOCUMENT_TYPE to it each
     * time the view is built.
     */
    Map<String, String> map = new HashMap<String, String>();
    private TextView startSellDate;
    static final int DATE_DIALOG_ID = 999;
    /**
     * Filter dates, with 0 meaning "not set yet"; onCreateView fills only zero fields with today,
     * so a picked date is kept while this fragment instance lives.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    int year_end = 0;
    int month_end = 0;
    int day_end = 0;
    /**
     * Parallel to doc_type_names: index i holds the abbreviation for the spinner row at position
     * i, and index 0 is the empty "no filter" entry.
     */
    ArrayList<String> doc_type_abr = new ArrayList<>();
    ArrayList<String> doc_type_names = new ArrayList<String>();

    View myFragmentView;

    @Override
    public void processFinish(String output, String methodName, List<HashMap<String, String>> results){
        try {
            // Builds one row map per returned document. It shows a snackbar and clears the list
            // when the response array is empty.
            if (methodName.equals("getSellDocs")) {
                JSONObject json = new JSONObject(output);
                arr = json.getJSONArray("response");
                List<HashMap<String, String>> dat = new ArrayList<>();
                if(arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        // Several display values get a leading space as padding. SELL_DOC_ID gets
                        // none, because the row click handler parses it with Integer.parseInt.
                        map.put("SELL_DATE", arr.getJSONObject(i).get("SELL_DATE").toString());
                        map.put("W_PVN", " " + arr.getJSONObject(i).get("W_PVN").toString());
                        map.put("SELL_DOC_ID", ""+arr.getJSONObject(i).get("SELL_DOC_ID").toString());

                        String DOC_NR = arr.getJSONObject(i).get("DOC_NR").toString();
                        // A non-empty series is joined in front of the number; for example, series
                        // "A" and number "15" give " A-15" in DOC and " A-15, <date>" in
                        // MIXED_NAME.
                        if(!arr.getJSONObject(i).get("DOC_SER_NR").toString().equals("")){
                            Log.v("DOC_SER_NR", arr.getJSONObject(i).get("DOC_SER_NR").toString());
                            DOC_NR=arr.getJSONObject(i).get("DOC_SER_NR").toString()+"-"+DOC_NR;
                        }
                        map.put("DOC", " "+DOC_NR);
                        map.put("MIXED_NAME", " "+DOC_NR+", "+arr.getJSONObject(i).get("SELL_DATE").toString());
                        map.put("CLIENT_NAME", " "+arr.getJSONObject(i).get("CLIENT_NAME").toString()+" ");
                        dat.add(map);
                    }

                    // from and to pair up by position, so each key's value is written into the
                    // view with the same index in the selldoc_list row layout.
                    String[] from = {"SELL_DATE", "SELL_DOC_ID", "DOC", "CLIENT_NAME", "W_PVN", "MIXED_NAME"};
                    int[] to = {R.id.SELLDOCFIND_SELL_DATE, R.id.SELLDOCFIND_SELL_DOC_ID, R.id.SELLDOCFIND_DOC_NR, R.id.SELLDOCFIND_CLIENT_NAME, R.id.SELLDOCFIND_W_PVN, R.id.SELLDOCFIND_MIXED_NAME};
                    SimpleAdapter adapter = new SimpleAdapter(getActivity(), dat, R.layout.selldoc_list, from, to);

                    listView.setAdapter(adapter);
                }else{
                    Snackbar snackbar = Snackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.norgate_orange));
                    snackbar.show();
                    // Clearing the adapter removes the rows of an earlier search, so the old
                    // results are not left beside the "nothing found" message.
                    listView.setAdapter(null);
                }
            }else if(methodName.equals("getDocTypesDB")){
                // The placeholder entry and its empty abbreviation are added first so spinner
                // positions and doc_type_abr indices stay aligned. Each load clears both lists
                // first.
                doc_type_names.clear();
                doc_type_abr.clear();
                doc_type_names.add("-- --");
                doc_type_abr.add("");
                for (int i = 0; i < results.size(); i++) {
                    doc_type_names.add(results.get(i).get("TITLE"));
                    doc_type_abr.add(results.get(i).get("ABR"));
                }
                String[] sArray = doc_type_names.toArray(new String[0]);
                Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_doc_type);
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(), R.layout.spinner_row, sArray);
                spinner.setAdapter(adapter);
            }
        }catch (Exception e) {
            // Any parse or view error is printed and dropped, so the list or spinner keeps its
            // previous contents.
            System.out.println (e);
        }
    }

    private OnFragmentInteractionListener mListener;

    public sellDocFindFragment() {
    }

    /**
     * Stores both strings in the fragment's arguments bundle, so they are read back in onCreate
     * after the system recreates the fragment.
     */
    public static sellDocFindFragment newInstance(String param1, String param2) {
        sellDocFindFragment fragment = new sellDocFindFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_sell_doc_find, container, false);
        // Connection and user settings come from the shared "MyPrefsFile" preferences. A missing
        // user_id or user_stock_id reads as 0, and a missing host as an empty string.
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        host = sharedPref.getString("host", "");
        user_id = sharedPref.getInt("user_id", 0);
        user_stock_id = sharedPref.getInt("user_stock_id", 0);
        offline=0;
        listView = (ListView) myFragmentView.findViewById(R.id.listView_sellDocs);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The document id is read back from the row's SELLDOCFIND_SELL_DOC_ID text view,
                // so that view must hold a plain integer or parseInt throws.
                TextView tv = (TextView) view.findViewById(R.id.SELLDOCFIND_SELL_DOC_ID);
                Intent intent = new Intent(getActivity(), sell_docedit.class);
                intent.putExtra("sell_doc_id", Integer.parseInt(tv.getText().toString()));
                startActivity(intent);
            }
        });

        // This EditText is looked up in the activity's layout, not in myFragmentView, so the host
        // activity must provide editText_doc_nr.
        EditText editText = (EditText) getActivity().findViewById(R.id.editText_doc_nr);
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a search, so one press runs it once;
                // returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.v("init1", "init");
                    searchSellDocs();
                    return true;
                }
                return false;
            }
        });

        // Tapping the header swaps the two header texts and shows every filter control. The
        // header_tex2 handler and the search button hide the same set again.
        LinearLayout lt_1 = (LinearLayout) myFragmentView.findViewById(R.id.tv_header);
        lt_1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TextView header_tv1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView header_tv2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
                header_tv1.setVisibility(View.GONE);
                header_tv2.setVisibility(View.VISIBLE);

                myFragmentView.findViewById(R.id.work_start_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.startSellDate).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.endSellDate).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.client_name_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_sell_client_name).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.stock_title).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_doc_type).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.search_sellDocs).setVisibility(View.VISIBLE);
            }
        });


        TextView lt_2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
        lt_2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TextView header_tv1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView header_tv2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
                header_tv1.setVisibility(View.VISIBLE);
                header_tv2.setVisibility(View.GONE);

                myFragmentView.findViewById(R.id.work_start_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.startSellDate).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.endSellDate).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.client_name_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_sell_client_name).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.stock_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_doc_type).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.search_sellDocs).setVisibility(View.GONE);
            }
        });

        // The search button collapses the filter panel the same way header_tex2 does, then runs
        // the search with the current filter values.
        Button search_sellDocs = (Button) myFragmentView.findViewById(R.id.search_sellDocs);
        search_sellDocs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TextView header_tv1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView header_tv2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
                header_tv1.setVisibility(View.VISIBLE);
                header_tv2.setVisibility(View.GONE);

                myFragmentView.findViewById(R.id.work_start_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.startSellDate).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.endSellDate).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.client_name_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_sell_client_name).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.stock_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_doc_type).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.search_sellDocs).setVisibility(View.GONE);
                searchSellDocs();
            }
        });

        // month fields hold 1-based months; the date picker expects 0-based ones
        final TextView startSellDate = (TextView) myFragmentView.findViewById(R.id.startSellDate);
        // Month is stored 1-based, so Calendar.MONTH, which runs 0 to 11, gets +1 here. Shown as
        // dd.MM.yyyy with zero padding, 5 March 2024 becomes "05.03.2024".
        if(year == 0) year = Calendar.getInstance().get(Calendar.YEAR);
        if(month == 0) month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if(day == 0) day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        startSellDate.setText(zeroNumber(day)+"."+zeroNumber(month)+"."+year);
        startSellDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets month - 1 because it works with 0-based months. Picking March
                // returns monthOfYear 2, which is stored as 3.
                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                startSellDate.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                                day = dayOfMonth;
                                month = monthOfYear + 1;
                                // The listener's year parameter hides the field, so the outer
                                // instance is named explicitly to update the field.
                                sellDocFindFragment.this.year = year;
                            }
                        }, year, month - 1, day).show();
            }
        });
        final TextView endSellDate = (TextView) myFragmentView.findViewById(R.id.endSellDate);
        if(year_end == 0) year_end = Calendar.getInstance().get(Calendar.YEAR);
        if(month_end == 0) month_end = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if(day_end == 0) day_end = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        endSellDate.setText(zeroNumber(day_end)+"."+zeroNumber(month_end)+"."+year_end);
        endSellDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                endSellDate.setText(zeroNumber(dayOfMonth)+"."+zeroNumber(monthOfYear + 1)+"."+year);
                                day_end = dayOfMonth;
                                month_end = monthOfYear + 1;
                                year_end = year;
                            }
                        }, year_end, month_end - 1, day_end).show();
            }
        });

        map.put("DOCUMENT_TYPE", "SELL");
        // The Background task loads SELL document types. With delegate set to this fragment, its
        // result arrives in processFinish under "getDocTypesDB", which fills the spinner.
        Background doc_type = new Background("getDocTypesDB", map, getContext(), getView(), getString(R.string.loading_doc_types), true);
        doc_type.delegate = this;
        doc_type.execute();
        return myFragmentView;
    }

    public void searchSellDocs() {
        // Two filter forms are built side by side: map holds raw values for the server request,
        // and whereArray holds SQL conditions for the local query. Both get a condition only when
        // its field is non-empty.
        Map<String, String> map = new HashMap<String, String>();
        ArrayList<String> whereArray = new ArrayList<String>();

        // When the fragment is not attached, no filters are read and neither map nor whereArray
        // gets any entries.
        if(isAdded()) {
            EditText input_sell_client_name = (EditText) myFragmentView.findViewById(R.id.input_sell_client_name);
            if(input_sell_client_name.length()>0){
                map.put("CLIENT_NAME", input_sell_client_name.getText().toString());
                // Both sides are upper-cased, so the match ignores case. The value is wrapped in %
                // and passed through sqlEscapeString, which quotes it and doubles inner quotes;
                // "ann" becomes '%ANN%'.
                whereArray.add("UPPER(CLIENT_NAME) LIKE "+DatabaseUtils.sqlEscapeString("%"+input_sell_client_name.getText().toString().toUpperCase()+"%"));
            }
            TextView startSellDate = (TextView) myFragmentView.findViewById(R.id.startSellDate);
            if(startSellDate.length()>0){
                map.put("START_SELL_DATE", startSellDate.getText().toString());
                String startDateLiteral = DatabaseUtils.sqlEscapeString(startSellDate.getText().toString());
                // Written as "greater or equal" via two comparisons against the same escaped
                // literal, so the start date itself is included.
                whereArray.add("( SELL_DATE > "+startDateLiteral+" OR SELL_DATE = "+startDateLiteral+")");
            }
            TextView endSellDate = (TextView) myFragmentView.findViewById(R.id.endSellDate);
            if(endSellDate.length()>0){
                map.put("END_SELL_DATE", endSellDate.getText().toString());
                String endDateLiteral = DatabaseUtils.sqlEscapeString(endSellDate.getText().toString());
                whereArray.add("( SELL_DATE < "+endDateLiteral+" OR SELL_DATE = "+endDateLiteral+")");
            }else{
                Date date = new Date();
                SimpleDateFormat formatter=new SimpleDateFormat("dd.MM.yyyy");
                whereArray.add("SELL_DATE = '"+formatter.format(date)+"'");
            }
            Spinner input_doc_type = (Spinner) myFragmentView.findViewById(R.id.input_doc_type);
            int spinnerPosition = input_doc_type.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 while the spinner has no items, for example if
            // onResume searches before the document types arrive. Position 0 maps to the empty
            // abbreviation and adds no type filter.
            if(spinnerPosition>-1){
                String doc_type_abr = this.doc_type_abr.get(spinnerPosition);
                if(doc_type_abr.length()>0){
                    map.put("DOC_TYPE", doc_type_abr);
                    whereArray.add("DOC_TYPE = "+DatabaseUtils.sqlEscapeString(doc_type_abr));
                }
            }
            EditText doc_nr_input = (EditText) getActivity().findViewById(R.id.editText_doc_nr);
            if(doc_nr_input.length()>0){
                map.put("DOC_NR", doc_nr_input.getText().toString());
                whereArray.add("DOC_NR LIKE "+DatabaseUtils.sqlEscapeString("%"+doc_nr_input.getText().toString()+"%"));
            }
        }

        if(offline==1){
            DBManager dbManager = new DBManager(getContext());
            dbManager.open();
            // The LEFT JOIN keeps documents that have no matching client. DOC joins series and
            // number with "-", and SELL_DOC._id is selected because SimpleCursorAdapter needs an
            // _id column.
            String query = "SELECT SELL_DOC._id, SELL_DOC.SELL_DATE, SELL_DOC.W_PVN, SELL_DOC.SELL_DOC_ID, SELL_DOC.DOC_SER_NR || \"-\" || SELL_DOC.DOC_NR AS DOC, CLIENTS.CLIENT_NAME || \" \" CLIENT_NAME FROM SELL_DOC LEFT JOIN CLIENTS ON CLIENTS.CLIENT_ID = SELL_DOC.CLIENT_ID";
            if(!whereArray.isEmpty()){
                // Conditions are combined with AND, so a row must pass every filter that was
                // filled in.
                query = "SELECT SELL_DOC._id, SELL_DOC.SELL_DATE, SELL_DOC.W_PVN, SELL_DOC.SELL_DOC_ID, SELL_DOC.DOC_SER_NR || \"-\" || SELL_DOC.DOC_NR AS DOC, CLIENTS.CLIENT_NAME || \" \" CLIENT_NAME FROM SELL_DOC LEFT JOIN CLIENTS ON CLIENTS.CLIENT_ID = SELL_DOC.CLIENT_ID WHERE "+TextUtils.join(" AND ", whereArray);
            }
            Log.v("rawSql", query.toString());
            HashMap<String, String> map2 = new HashMap<String, String>();
            Log.v("rawSql", query.toString());
            Cursor cursor = dbManager.fetchRaw(query, map2,"LIKE", "OR");

            // Same row layout as the online path but without MIXED_NAME, so that view is left as
            // the layout defines it.
            String[] from = {"SELL_DATE", "SELL_DOC_ID", "DOC", "CLIENT_NAME", "W_PVN"};
            int[] to = {R.id.SELLDOCFIND_SELL_DATE, R.id.SELLDOCFIND_SELL_DOC_ID, R.id.SELLDOCFIND_DOC_NR, R.id.SELLDOCFIND_CLIENT_NAME, R.id.SELLDOCFIND_W_PVN};

            SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.selldoc_list, cursor, from, to, 0);
            simpleCursorAdapter.notifyDataSetChanged();
            listView.setAdapter(simpleCursorAdapter);
            dbManager.closeTransaction();
            dbManager.close();
        }else{
            // user_id goes only into the server request, not into the local query.
            map.put("user_id", ""+user_id);
            // getString and getContext need an attached fragment, so the request is sent only
            // while the fragment is added.
            if(isAdded()) {
                Request sellDocs = new Request("getSellDocs", map, getContext(), true, getString(R.string.loading_sell_docs), true);
                sellDocs.delegate = this;
                sellDocs.execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running the search on every resume refreshes the list after returning from the
        // document editor opened by a row click.
        searchSellDocs();
    }


    /**
     * Forwards the uri to the listener only when one is set; onDetach sets it back to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Pads single digits to two characters for dd.MM display: 7 becomes "07", while 12 stays "12".
     */
    public String zeroNumber(int number){
        return (number<10)?("0"+number):(""+number);
    }
}
