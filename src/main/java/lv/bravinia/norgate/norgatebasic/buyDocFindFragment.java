/*
 * Shows a list of purchase documents fetched from a server and lets the user filter it by client
 * name, a date range, a document type and a document number. onCreateView reads the user id from
 * shared preferences and wires the listeners. It then starts two async jobs, a Request named
 * "getBuyDocs" and a Background named "getDocTypesDB", and both report back through processFinish,
 * which branches on the task name to fill either the list or the type spinner. searchBuyDocs
 * rebuilds the post data from the filter views and issues getBuyDocs again; it runs on Enter in
 * the number field, on the search button and on every onResume. The chosen start and end dates
 * live in day, month and year fields that seed each date picker, with months kept 1-based.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that Request and Background can hand their results to processFinish
 * through their delegate field.
 */
public class buyDocFindFragment extends Fragment implements AsyncResponse {
    View myFragmentView;

    private static LayoutInflater inflaterView;
    ListView listView;
    /**
     * Holds the "response" array of the latest getBuyDocs result and is replaced each time one
     * arrives.
     */
    private JSONArray arr;
    double diagonalInches=0;
    String host="";
    int user_id=0;
    /**
     * Zero means "not chosen yet"; onCreateView replaces each zero with today's value, and month
     * is stored 1-based.
     */
    int year =0;
    int month=0;
    int day=0;
    int year_end =0;
    int month_end=0;
    int day_end=0;

    /**
     * Parallel to doc_type_names: the spinner position indexes both lists, and index 0 is the "--
     * --" placeholder whose abbreviation is empty.
     */
    ArrayList<String> doc_type_abr = new ArrayList<String>();
    ArrayList<String> doc_type_names = new ArrayList<String>();

    /**
     * Branches on taskName, and any other task name is ignored. getBuyDocs parses the JSON string
     * in output, while getDocTypesDB reads the row maps in outputDB. JSON errors propagate to the
     * caller as JSONException.
     */
    @Override
    public void processFinish(String output, String taskName, List<HashMap<String, String>> outputDB) throws JSONException {

        if (taskName.equals("getBuyDocs")) {

            final List<HashMap<String, String>> listHash = new ArrayList<HashMap<String, String>>();

            // The output must be a JSON object with a "response" array; getJSONArray throws
            // JSONException when that key is missing.
            JSONObject reader = new JSONObject(output);
            arr = reader.getJSONArray("response");
            if(arr.length()>0) {

                for (int i = 0; i < arr.length(); i++) {
                    HashMap<String, String> MAP = new HashMap<String, String>();

                    // JSONObject.get throws when a key is absent, so every row must carry each key
                    // read below; a JSON null becomes the text "null".
                    MAP.put("DOC_SER_NR", "" + arr.getJSONObject(i).get("DOC_SER_NR").toString());

                    MAP.put("BUY_DOC_ID", "" + arr.getJSONObject(i).get("BUY_DOC_ID").toString());
                    // Display values get a leading space, but COLLECTED and AMOUNT are stored
                    // unpadded because getView compares them and parses AMOUNT as a number.
                    MAP.put("BUY_DATE", " " + arr.getJSONObject(i).get("BUY_DATE").toString());
                    MAP.put("COLLECTED", "" + arr.getJSONObject(i).get("COLLECTED").toString());
                    MAP.put("AMOUNT", "" + arr.getJSONObject(i).get("AMOUNT").toString());
                    String mixedName = arr.getJSONObject(i).get("DOC_NR").toString();
                    // A non-empty series is prefixed with a dash: series "AB" and number "123"
                    // give "AB-123", and an empty series leaves just "123".
                    if (!arr.getJSONObject(i).get("DOC_SER_NR").toString().equals("")) {
                        Log.v("DOC_SER_NR",""+arr.getJSONObject(i).get("DOC_SER_NR").toString());
                        mixedName = arr.getJSONObject(i).get("DOC_SER_NR").toString() + "-" + mixedName;
                    }




                    MAP.put("DOC", " " + mixedName);
                    // MIXED_NAME is the document label followed by a comma and BUY_DATE, for
                    // example " AB-123, " plus the date text.
                    MAP.put("MIXED_NAME", " " + mixedName + ", " + arr.getJSONObject(i).get("BUY_DATE").toString());
                    MAP.put("CLIENT_NAME", " " + arr.getJSONObject(i).get("CLIENT_NAME").toString() + " ");

                    MAP.put("GRAND_TOTAL", " " + arr.getJSONObject(i).get("GRAND_TOTAL").toString());
                    MAP.put("GRAND_TOTAL_W_PVN", " " + arr.getJSONObject(i).get("GRAND_TOTAL_W_PVN").toString());


                    listHash.add(MAP);


                }

                // from and to pair up by index, so DOC fills BUYDOCFIND_DOC_NR and MIXED_NAME
                // fills BUYDOCFIND_MIXED_NAME; COLLECTED and AMOUNT are not bound to any view and
                // serve only the highlight check.
                String[] from = {

                        "BUY_DATE", "BUY_DOC_ID", "DOC", "CLIENT_NAME", "GRAND_TOTAL_W_PVN", "MIXED_NAME"
                };

                //and names of our XML layout views, which will receive the data

                int[] to = {
                        R.id.BUYDOCFIND_BUY_DATE,
                        R.id.BUYDOCFIND_BUY_DOC_ID,
                        R.id.BUYDOCFIND_DOC_NR,
                        R.id.BUYDOCFIND_CLIENT_NAME,
                        R.id.BUYDOCFIND_W_PVN,
                        R.id.BUYDOCFIND_MIXED_NAME,


                };


                // An anonymous SimpleAdapter subclass so that getView can colour rows; it reads
                // the captured final listHash by position.
                SimpleAdapter sa = new SimpleAdapter(getActivity(), listHash, R.layout.buydoc_list, from, to) {
                    // A row turns green only when the COLLECTED text equals the AMOUNT text
                    // exactly and AMOUNT parses above zero. "10" and "10" qualify, "10.00" and
                    // "10" do not, and "0" and "0" fail the positive test. Thanks to the
                    // short-circuit, parseFloat runs only on rows whose two strings match.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Get the Item from ListView
                        View view = super.getView(position, convertView, parent);

                        // fully collected documents are highlighted
                        if(listHash.get(position).get("COLLECTED").equals(listHash.get(position).get("AMOUNT")) && Float.parseFloat(listHash.get(position).get("AMOUNT")) >0){
                            // Set the item background color
                            view.setBackgroundColor(Color.parseColor("#008000"));

                        }



                        return view;
                    }
                };


                // setting the view's adapter
                listView.setAdapter(sa);
            }else{

                // An empty response shows an orange "nothing found" snackbar, and setting the
                // adapter to null clears rows left from an earlier search.
                Snackbar snackbar =Snackbar.make(getView(), R.string.nothing_found ,Snackbar.LENGTH_LONG).setAction("Action", null);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.norgate_orange));
                snackbar.show();
                listView.setAdapter(null);
            }

        }else if (taskName.equals("getDocTypesDB")) {
            // Both lists are cleared together and get the placeholder at index 0, so they stay
            // aligned and do not duplicate entries when the task runs again.
            doc_type_names.clear();
            doc_type_abr.clear();
            doc_type_names.add("-- --");
            doc_type_abr.add("");
            for (int i = 0; i < outputDB.size(); i++) {

                // TITLE and ABR are appended in the same loop step, keeping names and
                // abbreviations at matching indexes.
                doc_type_names.add(outputDB.get(i).get("TITLE"));

                doc_type_abr.add(outputDB.get(i).get("ABR"));



            }

            String[] doc_types_f = doc_type_names.toArray(new String[0]);
            Spinner docTypeSpinner = (Spinner) myFragmentView.findViewById(R.id.input_doc_type);

            // The spinner shows only the names; searchBuyDocs maps the selected position back into
            // doc_type_abr.
            docTypeSpinner.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_row, doc_types_f));


        }


    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView (LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState){


        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float yInches= dm.heightPixels/dm.ydpi;
        float xInches= dm.widthPixels/dm.xdpi;
        diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);


        myFragmentView =  inflater.inflate(R.layout.fragment_buydoc_find, container, false);
        // With no stored values, user_id defaults to 0 and host defaults to an empty string.
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);

        listView =(ListView)  myFragmentView.findViewById(R.id.listView_buyDocs);
        inflaterView = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This same map later gets DOCUMENT_TYPE added and is passed to the doc-types Background
        // as well.
        Map<String, String> postData = new HashMap<>();
        postData.put("user_id", ""+user_id);

        // getString and getContext need the fragment to be attached, so the first unfiltered load
        // runs only when isAdded() holds. onResume then calls searchBuyDocs, so getBuyDocs is
        // requested a second time with the filters.
        if(isAdded()) {
            Request request = new Request("getBuyDocs", postData, getContext(), true, getString(R.string.loading_buy_docs), true);
            request.delegate = this;
            request.execute();
        }


        // Opening a row reads the document id from the row's BUYDOCFIND_BUY_DOC_ID text, which has
        // no padding, so parseInt accepts it; a non-numeric id would throw NumberFormatException.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {


                //start activity
                TextView buyDocId = (TextView) v.findViewById(R.id.BUYDOCFIND_BUY_DOC_ID);
                // buy_docedit receives the id as an int extra named "buy_doc_id".
                final Intent newINT = new Intent(getActivity(), buy_docedit.class);
                newINT.putExtra("buy_doc_id", Integer.parseInt(buyDocId.getText().toString()));
                startActivity(newINT);



            }
        });



        //check for enter hit
        final EditText editText_doc_nr = (EditText) getActivity().findViewById(R.id.editText_doc_nr);
        // Set an OnKeyListener on "editText_doc_nr" if a key's hit

        editText_doc_nr.setOnKeyListener(new View.OnKeyListener() {
            // Enter triggers a search only on ACTION_DOWN, so the key-up event does not search a
            // second time. Returning true consumes Enter, and false lets other keys reach the
            // field.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    Log.v("init1","init");
                    searchBuyDocs();

                    return true;

                }

                return false;

            }

        });



        //header_clicklistener
        final LinearLayout tv_header = (LinearLayout) myFragmentView.findViewById(R.id.tv_header);

        // Tapping the collapsed header swaps the two header texts and reveals the date, client,
        // type and search controls.
        tv_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView h1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView h2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);

                h1.setVisibility(View.GONE);

                h2.setVisibility(View.VISIBLE);
                //set header visible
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




        final TextView h3 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
        // Tapping the expanded header hides those same controls again, mirroring the expand
        // listener view for view.
        h3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView h1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView h2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
                h1.setVisibility(View.VISIBLE);
                h2.setVisibility(View.GONE);

                //set header gone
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



        // Click listener for button

        Button searchButton = (Button) myFragmentView.findViewById(R.id.search_sellDocs);
        // The search button collapses the filter panel first and then runs searchBuyDocs with the
        // current filter values.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView h1 = (TextView) myFragmentView.findViewById(R.id.header_text);
                TextView h2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
                h1.setVisibility(View.VISIBLE);
                h2.setVisibility(View.GONE);


                //set header gone
                myFragmentView.findViewById(R.id.work_start_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.startSellDate).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.endSellDate).setVisibility(View.GONE);

                myFragmentView.findViewById(R.id.client_name_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_sell_client_name).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.stock_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_doc_type).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.search_sellDocs).setVisibility(View.GONE);
                searchBuyDocs();
            }
        });



        //date picker for start date
        final TextView startSellDate = (TextView) myFragmentView.findViewById(R.id.startSellDate);

        // Only zero fields are filled with today, so a date picked earlier survives view
        // recreation while the fragment instance lives. Calendar.MONTH is 0-based, hence the +1.
        if (year == 0){
            year = Calendar.getInstance().get(Calendar.YEAR);
        }
        if (month == 0){
            month = Calendar.getInstance().get(Calendar.MONTH)+1;
        }
        if (day == 0){
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }

        // zeroNumber pads to dd.MM.yyyy, so day 5 of month 3 shows as "05.03." followed by the
        // year.
        startSellDate.setText(zeroNumber(day)+"."+zeroNumber(month)+"."+year);
        startSellDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePickerDialog expects a 0-based month, so the stored 1-based month is passed
                // as month-1 and picker results are stored as monthOfYear+1.
                DatePickerDialog ddd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int i_year,int monthOfYear, int dayOfMonth) {

                        startSellDate.setText(zeroNumber(dayOfMonth) + "." + zeroNumber(monthOfYear+1) + "." + i_year);
                        day=dayOfMonth;
                        // month is kept 1-based
                        month=monthOfYear+1;
                        year=i_year;


                    }

                }, year, month-1, day);

                ddd.show();

            }
        });

        //date picker for end date
        final TextView endSellDate = (TextView) myFragmentView.findViewById(R.id.endSellDate);

        // The end date follows the same defaulting to today and the same 1-based month rule as the
        // start date.
        if (year_end == 0){
            year_end = Calendar.getInstance().get(Calendar.YEAR);
        }
        if (month_end == 0){
            month_end = Calendar.getInstance().get(Calendar.MONTH)+1;
        }
        if (day_end == 0){
            day_end = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }

        endSellDate.setText(zeroNumber(day_end)+"."+zeroNumber(month_end)+"."+year_end);
        endSellDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog ddd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int i_year,int monthOfYear, int dayOfMonth) {

                        endSellDate.setText(zeroNumber(dayOfMonth) + "." + zeroNumber(monthOfYear+1) + "." + i_year);
                        day_end=dayOfMonth;
                        // month is kept 1-based
                        month_end=monthOfYear+1;
                        year_end=i_year;


                    }

                }, year_end, month_end-1, day_end);

                ddd.show();

            }
        });



        //load types DB
        postData.put("DOCUMENT_TYPE", "BUY");

        // Loads purchase document types, with DOCUMENT_TYPE "BUY" sent alongside user_id; the rows
        // arrive in the getDocTypesDB branch of processFinish.
        Background background =new Background("getDocTypesDB",postData,getContext(),getView(),getString(R.string.loading_doc_types),true);
        background.delegate=this;
        background.execute();

        return myFragmentView;


    }

    /**
     * Builds post data from the filter views, adding a key only for each non-empty filter, always
     * includes user_id, and then requests getBuyDocs; the result replaces the list in
     * processFinish.
     */
    public void searchBuyDocs(){
        Map<String, String> postData = new HashMap<>();
        //useful for matching different parameters
        ArrayList<String> salePostCollection = new ArrayList<String>();

        if(isAdded()) {

            //check client
            EditText clientName = (EditText) myFragmentView.findViewById(R.id.input_sell_client_name);

            String clientNameS = clientName.getText().toString();
            // An empty client name adds no CLIENT_NAME key, so the client filter is left out.
            if (clientNameS.length() > 0) {
                postData.put("CLIENT_NAME", clientNameS);
                salePostCollection.add("UPPER(CLIENT_NAME) LIKE '%" + clientNameS.toUpperCase() + "%'");
            }


            //check date


            TextView startSellDate = (TextView) myFragmentView.findViewById(R.id.startSellDate);
            String startSellDateS = startSellDate.getText().toString();
            // onCreateView always fills both date texts, so START_BUY_DATE and END_BUY_DATE are
            // normally sent in dd.MM.yyyy form.
            if (startSellDateS.length() > 0) {
                postData.put("START_BUY_DATE", startSellDateS);
                salePostCollection.add("( BUY_DATE > '" + startSellDate.getText() + "' OR SELL_DATE = '" + startSellDate.getText() + "')");
            }

            TextView endSellDate = (TextView) myFragmentView.findViewById(R.id.endSellDate);
            String endSellDateS = endSellDate.getText().toString();
            if (endSellDateS.length() > 0) {
                postData.put("END_BUY_DATE", endSellDateS);
                salePostCollection.add("( BUY_DATE < '" + endSellDate.getText() + "' OR SELL_DATE = '" + endSellDate.getText() + "')");
            } else {//current date
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                String cdate = sdf.format(date);
                salePostCollection.add("SELL_DATE = '" + cdate + "'");
            }

            //check doc_type
            Spinner gender = (Spinner) myFragmentView.findViewById(R.id.input_doc_type);
            // The position is -1 when the spinner has no selection, for example before the types
            // have loaded, and then no type key is added.
            int position = gender.getSelectedItemPosition();

            if (position > -1) {

                String docType = doc_type_abr.get(position);

                // Position 0 maps to the placeholder's empty abbreviation, so choosing "-- --"
                // sends no DOC_TYPE.
                if (docType.length() > 0) {
                    postData.put("DOC_TYPE", docType);
                    salePostCollection.add("DOC_TYPE = '" + docType);
                }

            }

            //check doc_nr
            final EditText editText_doc_nr = (EditText) getActivity().findViewById(R.id.editText_doc_nr);
            // The document number field is looked up in the activity's layout, not in
            // myFragmentView; its text length decides whether DOC_NR is sent.
            if (editText_doc_nr.length() > 0) {
                postData.put("DOC_NR", editText_doc_nr.getText().toString());
                salePostCollection.add("DOC_NR LIKE '%" + editText_doc_nr.getText().toString() + "%'");

            }
        }



        // user_id is added on every call, but the request is sent only when the fragment is
        // attached.
        postData.put("user_id",""+user_id);
        if(isAdded()) {
            Request request = new Request("getBuyDocs", postData, getContext(), true, getString(R.string.loading_buy_docs), true);
            request.delegate = this;
            request.execute();
        }


    }


    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12"; this keeps
     * dates in the dd.MM.yyyy form.
     */
    public String zeroNumber(int number){
        String numberS="";
        if(number<10) {
            numberS="0"+number;
        }else{
            numberS= ""+number;
        }

        return numberS;
    }

    /**
     * Re-runs the search on every resume, for example after returning from buy_docedit, so the
     * list reflects changes made there.
     */
    @Override
    public void onResume() {
        super.onResume();
        searchBuyDocs();
    }




}
