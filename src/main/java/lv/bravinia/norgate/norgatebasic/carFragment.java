/*
 * Searches the server for cars and lists them, using the plate number typed into an activity-level
 * field, optional brand, model and client inputs, and NFC or barcode text written into activity
 * views. onCreateView reads the host and user settings from shared preferences, wires the
 * listeners and runs a first search. searchCars collects the non-empty criteria into the shared
 * map and starts a Background task tagged "getCarsDB", whose result returns through processFinish.
 * processFinish either opens the edit screen for the first match after a scan, for hosts
 * containing a fixed marker, or shows every row through showCars.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class carFragment extends Fragment implements AsyncResponse {

    /**
     * Server host read from shared preferences in onCreateView; whether it contains the fixed
     * marker decides if a scan result jumps straight to caredit and if the NFC field is cleared
     * after each scan.
     */
    String host;
    ListView listView;
    View myFragmentView;
    EditText searchCars;
    private OnFragmentInteractionListener mListener;
    /**
     * Search criteria shared by every searchCars call; it is cleared at the start of each call, so
     * criteria never carry over, and this same instance is handed to the Background task.
     */
    Map < String, String > map = new HashMap<>();
    private int offline, user_id;
    private int success = 0;
    private int user_stock_id = 0;
    private int admin =0;
    /**
     * Kept so onDestroyView can detach exactly the listeners this fragment added to the activity's
     * NFC and barcode fields.
     */
    private TextWatcher nfcWatcher, barcodeWatcher;

    /**
     * Handles a Background result: json is the request tag, output the raw response text and list
     * the rows already built for the "getCarsDB" tag. Any exception, such as malformed JSON or a
     * missing key, is caught and printed, so a bad response leaves the current list as it was.
     */
    public void processFinish(String output, String json, List<HashMap<String, String>> list) {
        try {
            if (json.equals("getCars")) {
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                List<HashMap<String, String>> list2 = new ArrayList<>();
                // Row count of the "response" array; zero takes the else branch, which shows a
                // snackbar and empties the list.
                int count_goods_groups = jArray.length();

                if (count_goods_groups > 0) {
                    for (int i = 0; i<count_goods_groups; i++) {
                        HashMap < String,String > map = new HashMap<> ();
                        map.put ("CAR_ID",jArray.getJSONObject(i).get("CAR_ID").toString ());
                        // Display fields get a leading space, so a brand "Audi" is stored as "
                        // Audi"; CAR_ID stays bare because the item click handler parses its view
                        // with Integer.parseInt.
                        map.put ("CAR_MARKA"," "+jArray.getJSONObject(i).get("CAR_MARKA").toString ());
                        map.put ("CAR_MODELIS"," "+jArray.getJSONObject(i).get("CAR_MODELIS").toString ());
                        map.put ("CAR_NR"," "+jArray.getJSONObject(i).get("CAR_NR").toString ());
                        map.put ("CAR_CLIENT_ID",jArray.getJSONObject(i).get("CAR_CLIENT_ID").toString ());
                        map.put ("CLIENT_NAME"," "+jArray.getJSONObject(i).get("CLIENT_NAME").toString ());
                        // Combined label without padding: brand "Audi", model "A4" and plate
                        // "AB123" give "Audi, A4, AB123".
                        map.put ("MIXED_NAME",jArray.getJSONObject(i).get("CAR_MARKA").toString ()+", "+jArray.getJSONObject(i).get("CAR_MODELIS").toString ()+", "+jArray.getJSONObject(i).get("CAR_NR").toString ());
                        list2.add(map);
                    }
                    showCars(list2);
                } else {
                    //noinspection ResourceType
                    Snackbar snack = Snackbar.make ( getView(), R.string.nothing_found, Snackbar.LENGTH_LONG )
                            .setAction ( "Action", null );

                    View snackView = snack.getView();
                    snackView.setBackgroundColor ( ContextCompat.getColor (getActivity (), R.color.norgate_orange) );

                    snack.show ();
                    // Removing the adapter empties the list, so earlier results are not left under
                    // the nothing-found message.
                    listView.setAdapter (null );
                }
            } else if (json.equals("getCarsDB")) {

                                // The "getCarsDB" rows go to showCars unchanged unless one of the
                                // scan shortcuts below applies.
                                Log.v("extraList", list.toString ());
                                // Both fields belong to the activity, not this fragment; non-empty
                                // text in one means the search came from a scan, because the
                                // watchers in onCreateView start a search whenever those fields
                                // get text.
                                final TextView nfcToString = (TextView) getActivity ().findViewById ( R.id.nfc );
                                TextView barcodeToString = (TextView) getActivity ().findViewById ( R.id.barcode );
                                Log.v("nfcToString", "123");
                                if (nfcToString == null) {
                                    Log.v("nfcToString", "456");
                                }
                                // Scan shortcut: only when the host contains the marker, at least
                                // one row came back and NFC text is present. The first row's
                                // CAR_ID is opened, e.g. a first row with CAR_ID "42" opens
                                // caredit with car_id 42. The NFC field is then cleared so a later
                                // result does not reopen it.
                                if( host.contains ( "laivucentrs" ) && list.size () > 0 && nfcToString != null && nfcToString.getText ().length ()>0 ) {
                                    Log.v("text11", "if1");
                                    Intent intent = new Intent ( getActivity (), caredit.class );
                                    intent.putExtra ( "car_id", Integer.parseInt(list.get(0).get("CAR_ID")) );
                                    startActivity ( intent );
                                    //cleanup
                                    nfcToString.setText("");

                                } else if ( host.contains ( "laivucentrs" ) && list.size () > 0 && nfcToString.getText ().length ()>0 ) {
                                    Log.v("text12", "if2");
                                    Intent intent = new Intent ( getActivity (), caredit.class );
                                    intent.putExtra ( "car_id", list.get(0).get("CAR_ID") );
                                    startActivity ( intent );
                                    //cleanup
                                    nfcToString.setText("");

                                } else if (  host.contains ( "laivucentrs" ) && list.size () > 0 && barcodeToString != null && barcodeToString.getText ().length ()>0 ) {
                                    Log.v("text13", "if3");
                                    // Barcode version of the shortcut, reached when no NFC text is
                                    // waiting; the first match opens and the barcode field is
                                    // cleared afterwards.
                                    Intent intent = new Intent ( getActivity (), caredit.class );
                                    intent.putExtra ( "car_id", Integer.parseInt(list.get(0).get("CAR_ID")) );
                                    startActivity ( intent );
                                    //cleanup
                                    barcodeToString.setText("");
                                } else if ( host.contains ( "laivucentrs" ) && list.size () > 0 && barcodeToString.getText ().length ()>0 ) {
                                    Log.v("text14", "if4");
                                    Log.v("nfcToString", "101112");
                                    Intent intent = new Intent ( getActivity (), caredit.class );
                                    intent.putExtra ( "car_id", list.get(0).get("CAR_ID") );
                                    startActivity ( intent );
                                    //cleanup
                                    barcodeToString.setText("");

                                } else {
                                    // Any other case, such as a host without the marker, no rows,
                                    // or a search typed by hand, just shows every returned row.
                                    showCars ( list );
                                }
            }
        } catch (Exception ex) {
            // Errors are only printed to standard output; the user gets no message.
            System.out.println (ex);
        }
    }

    public carFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored and the arguments bundle stays empty; onCreateView reads its
     * settings from shared preferences instead.
     */
    public static carFragment newInstance(String param1, String param2) {
        carFragment fragment = new carFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            myFragmentView = inflater.inflate(R.layout.fragment_car, container, false);
            // Settings come from the "MyPrefsFile" preferences in private mode (0); missing keys
            // default to an empty host and zero ids.
            SharedPreferences sharedPref = getActivity().getSharedPreferences ( "MyPrefsFile", 0 );
            host = sharedPref.getString("host", "");
            user_id = sharedPref.getInt("user_id", 0);
            user_stock_id = sharedPref.getInt ( "user_stock_id", 0 );
            admin = sharedPref.getInt("ADMIN", 0);

            offline = 0;
            listView = (ListView) myFragmentView.findViewById ( R.id.listView_cars );

            // Looked up on the activity, not in this fragment's layout; the activity layout must
            // contain it, because a key listener is set on it right below without a null check.
            searchCars = (EditText) getActivity ().findViewById ( R.id.editText_title_car );

        // Enter on key-down starts a search with no NFC or barcode; returning true consumes the
        // key. Key-up and every other key return false so the field handles them as usual.
        searchCars.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    System.out.println("success"+ success);
                    searchCars("","");
                    return true;
                    }
                return false;
            }
        });

        // Each row's car_id view holds the bare CAR_ID bound by showCars; it is parsed to an int
        // for caredit, so a non-numeric id would throw here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener ()
        {
            @Override public void onItemClick(AdapterView<?> listView, View view,
                                              int position, long id)
            { TextView car_id = (TextView) view.findViewById ( R.id.car_id );

                Intent intent = new Intent(getActivity(), caredit.class);
                intent.putExtra("car_id", Integer.parseInt(car_id.getText().toString ()));
                startActivity ( intent );
            }
        });

        // Tapping the header swaps header_text for header_tex2 and shows the brand, model and
        // client inputs with their search button.
        final LinearLayout btn = (LinearLayout) myFragmentView.findViewById(R.id.tv_header);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final TextView order_title = (TextView) myFragmentView.findViewById ( R.id.header_text );
                final TextView order_title2 = (TextView) myFragmentView.findViewById ( R.id.header_tex2 );
                order_title.setVisibility(View.GONE  );
                order_title2.setVisibility(View.VISIBLE  );

                myFragmentView.findViewById ( R.id.car_marka_title ).setVisibility(View.VISIBLE  );
                myFragmentView.findViewById ( R.id.input_car_marka ).setVisibility(View.VISIBLE  );
                myFragmentView.findViewById ( R.id.car_modelis_title ).setVisibility(View.VISIBLE  );
                myFragmentView.findViewById ( R.id.input_car_modelis ).setVisibility(View.VISIBLE  );
                myFragmentView.findViewById ( R.id.client_name_title ).setVisibility(View.VISIBLE  );
                myFragmentView.findViewById ( R.id.input_client_name ).setVisibility(View.VISIBLE  );
                myFragmentView.findViewById ( R.id.search_car ).setVisibility(View.VISIBLE  );

            }

        });

        // Tapping the second header reverses that and hides the filter panel, but typed values
        // remain and searchCars still reads them while hidden.
        final TextView order_title2 = (TextView) myFragmentView.findViewById ( R.id.header_tex2 );
        order_title2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final TextView order_title = (TextView) myFragmentView.findViewById ( R.id.header_text );
                final TextView order_title2 = (TextView) myFragmentView.findViewById ( R.id.header_tex2 );
                order_title.setVisibility(View.VISIBLE  );
                order_title2.setVisibility(View.GONE  );

                myFragmentView.findViewById ( R.id.car_marka_title ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.input_car_marka ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.car_modelis_title ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.input_car_modelis ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.client_name_title ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.input_client_name ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.search_car ).setVisibility(View.GONE  );


            }

        });

        // The search button hides the filter panel the same way, then searches with whatever
        // filters were entered.
        Button btn_search_category = (Button) myFragmentView.findViewById(R.id.search_car);
        btn_search_category.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final TextView order_title = (TextView) myFragmentView.findViewById ( R.id.header_text );

                final TextView order_title2 = (TextView) myFragmentView.findViewById ( R.id.header_tex2 );
                order_title.setVisibility(View.VISIBLE  );
                order_title2.setVisibility(View.GONE  );

                myFragmentView.findViewById ( R.id.car_marka_title ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.input_car_marka ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.car_modelis_title ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.input_car_modelis ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.client_name_title ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.input_client_name ).setVisibility(View.GONE  );
                myFragmentView.findViewById ( R.id.search_car ).setVisibility(View.GONE  );

                searchCars("","");


            }
        });


    // Activity-level NFC field: each non-empty change starts a search with that text as the NFC
    // criterion. The watcher is kept in nfcWatcher so onDestroyView can remove it.
    final TextView nfcToString = (TextView) getActivity ().findViewById ( R.id.nfc );
    nfcToString.addTextChangedListener ( nfcWatcher = new TextWatcher () {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The isAdded check stops a search while the fragment is detached, since searchCars
            // needs getActivity and getString.
            if (s.length ()>0 & isAdded ()) {
                searchCars(s.toString(),"");
                // Other hosts clear the field at once, which fires this watcher again with empty
                // text that the length check skips. Marker hosts keep the text so processFinish
                // can tell the result came from a scan.
                if (!host.contains ( "laivucentrs" )) {
                    nfcToString.setText ( "" );
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {}
    } );

            // First search with no scan values; if every field is empty, the map sent is empty.
            searchCars("","");

        // Activity-level barcode field, watched like the NFC field and detached in onDestroyView.
        final TextView barcodeToString = (TextView) getActivity ().findViewById ( R.id.barcode );
        barcodeToString.addTextChangedListener ( barcodeWatcher = new TextWatcher () {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length ()>0 & isAdded ()) {
                    Log.v("barcode_result",s.toString());
                    // Every "C-" in the scanned text is removed, e.g. "C-1234" is sent as barcode
                    // "1234".
                    searchCars("", s.toString().replace("C-","")) ;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        } );

        return myFragmentView;
    }


    /**
     * Builds criteria from non-empty inputs only, so an empty field adds no key. extra is scanned
     * NFC text and barcode a scanned code; neither may be null, since their lengths are read.
     */
    public void searchCars(String extra, String barcode) {
        map.clear();

        // myFragmentView is null until onCreateView inflates it; in that case no criteria are
        // added and an empty map is sent.
        if (myFragmentView != null) {

            Log.v("successFul", "1");
            TextView car_marka = (TextView) myFragmentView.findViewById(R.id.input_car_marka);
            TextView car_modelis = (TextView) myFragmentView.findViewById(R.id.input_car_modelis);
            TextView client_name = (TextView) myFragmentView.findViewById(R.id.input_client_name);

            if (car_marka != null && car_marka.getText().length() > 0)
                map.put("CAR_MARKA", car_marka.getText().toString());

            if (car_modelis != null && car_modelis.getText().length() > 0)
                map.put("CAR_MODELIS", car_modelis.getText().toString());

            if (barcode.length() > 0)
                map.put("BARCODE", barcode);

            // searchCars here is the EditText field, not this method; its text becomes the CAR_NR
            // criterion.
            if (searchCars.length() > 0) {
                map.put("CAR_NR", searchCars.getText().toString());
            }
            if (client_name != null && client_name.getText().length() > 0)
                map.put("CLIENT_NAME", client_name.getText().toString());

            // An NFC search also sends the three companion values shown in the activity's
            // nfc_reverse, nfc_decimal and nfc_decimal_reverse views, which must exist whenever
            // extra is non-empty.
            if (extra.length() > 0) {

                map.put("NFC", extra);

                TextView nfc_reverse = (TextView) getActivity().findViewById(R.id.nfc_reverse);
                TextView nfc_decimal = (TextView) getActivity().findViewById(R.id.nfc_decimal);
                TextView nfc_decimal_reverse = (TextView) getActivity().findViewById(R.id.nfc_decimal_reverse);
                map.put("NFC_REVERSE", nfc_reverse.getText().toString());
                map.put("NFC_DECIMAL", nfc_decimal.getText().toString());
                map.put("NFC_DECIMAL_REVERSE", nfc_decimal_reverse.getText().toString());
            }
            Log.v("NFC", extra);

        }
        Log.v ( "mapmap", map.toString() );
        // The "getCarsDB" tag selects the matching branch in processFinish; this fragment becomes
        // the delegate before execute is called.
        Background runnerGO = new Background ( "getCarsDB", map, getActivity(), getView(),getString(R.string.loading_cars),true);
        runnerGO.delegate = this;
        runnerGO.execute ();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The NFC and barcode fields belong to the activity and outlive this view, so the watchers are
     * removed to stop scans from searching on a fragment whose view is gone. getActivity can be
     * null here, hence the guard.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity () != null) {
            TextView nfcView = (TextView) getActivity ().findViewById ( R.id.nfc );
            TextView barcodeView = (TextView) getActivity ().findViewById ( R.id.barcode );
            if (nfcView != null && nfcWatcher != null) nfcView.removeTextChangedListener ( nfcWatcher );
            if (barcodeView != null && barcodeWatcher != null) barcodeView.removeTextChangedListener ( barcodeWatcher );
        }
        nfcWatcher = null;
        barcodeWatcher = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * SimpleAdapter pairs each key in from with the view id at the same position in to, so both
     * arrays must keep the same length and order; a row missing a key shows that view blank.
     */
    public void showCars(List<HashMap<String, String>> list) {


            String[] from = new String[] {"CAR_ID","CAR_MARKA","CAR_MODELIS","CAR_NR","CAR_CLIENT_ID","CLIENT_NAME","MIXED_NAME" };
            int[] to = new int[]{R.id.car_id,R.id.car_marka,R.id.car_modelis,R.id.car_nr,R.id.car_client_id,R.id.car_client_name,R.id.mixed_name};

            final SimpleAdapter sblist = new SimpleAdapter (getActivity(), list, R.layout.cars_list,
                    from, to);

            listView.setAdapter(sblist);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
