/*
 * Lists clients from the local database and lets the user filter them by name, payer and location
 * before opening one in clientedit. onCreateView wires the views and starts a getLocationsDB load
 * that fills the location spinner. onResume and the search actions call searchClients, which sends
 * a getClientsDB request built from the current filters. Both results come back through
 * processFinish, which branches on the request name, and showClients binds the client rows. A
 * tappable header shows or hides the extra filter controls.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class clientsFragment extends Fragment  implements AsyncResponse {

    private OnFragmentInteractionListener mListener;

    // Containers
    ListView listView;
    View myFragmentView;

    // Elements on screen
    EditText search_clients;

    /**
     * offline is set to 0 in onCreateView and is only passed on to clientedit.
     */
    private int user_id,offline;
    private int admin=0;
    String host;

    /**
     * Parallel lists: index i of locations_ids is the id of the spinner item at position i, with
     * index 0 being the '-' entry mapped to 0.
     */
    ArrayList<Integer> locations_ids = new ArrayList<>();
    ArrayList<String> location_names = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Reloads the list each time the fragment resumes, so changes saved in clientedit show on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        searchClients();
    }

    /**
     * isAdded stops the search when the fragment is not attached, when getString and getContext
     * cannot be used. Empty fields add no filter, so with every filter empty the map is empty.
     */
    public void searchClients(){
        if(isAdded()){
            Map<String,String> map=new HashMap<String,String>();
            TextView search_client_payer=(TextView) myFragmentView.findViewById(R.id.input_client_payer);
            if(search_clients.getText().length()>0){
                map.put("CLIENT_NAME", search_clients.getText().toString());
            }
            if(search_client_payer.getText().length()>0){
                map.put("CLIENT_NAME_PAYER", search_client_payer.getText().toString());
            }

            Spinner input_location_spinner= (Spinner) myFragmentView.findViewById(R.id.input_location_spinner);
            int location_position = input_location_spinner.getSelectedItemPosition();
            // Position -1 means no item is selected. For example, position 0 gives id 0 from the
            // '-' placeholder and adds no LOCATION_ID filter, while position 2 gives the id read
            // from the second location row.
            if (location_position>-1){
                Integer location_id = locations_ids.get(location_position);
                if(location_id>0){
                    map.put("LOCATION_ID",location_id+"");
                }
            }

            // The rows come back in processFinish as getClientsDB.
            Background request = new Background("getClientsDB",map,getContext(),getView(),getString(R.string.loading_clients),true);
            request.delegate=this;
            request.execute();
        }
    }

    /**
     * Any exception is caught and printed, leaving the list as it was.
     */
    public void processFinish(String output,String request_name,List<HashMap<String,String>> SQLresults){
        try{
            if (request_name.equals("getClients") ) {
                // Handles a JSON reply whose response array holds client objects; each object
                // needs all six keys, which are copied as strings.
                JSONArray response = new JSONObject(output).getJSONArray("response");
                final List<HashMap<String,String>> list = new ArrayList<>();
                if(response.length()>0){
                    for(int i = 0; i < response.length(); i++){
                        HashMap<String,String> map = new HashMap<String,String>();
                        map.put("CLIENT_ID", response.getJSONObject(i).get("CLIENT_ID").toString());
                        map.put("CLIENT_NAME", response.getJSONObject(i).get("CLIENT_NAME").toString());
                        map.put("EMAIL", response.getJSONObject(i).get("EMAIL").toString());
                        map.put("MOBILE_PHONE", response.getJSONObject(i).get("MOBILE_PHONE").toString());
                        map.put("REG_NR", response.getJSONObject(i).get("REG_NR").toString());
                        map.put("ADDRESS", response.getJSONObject(i).get("ADDRESS").toString());
                        list.add(map);
                    }
                    showClients(list);
                }else{
                        // Duration 0 is Snackbar.LENGTH_LONG; an empty result shows this message
                        // in the orange colour and clears the list.
                        Snackbar mSnackBar = Snackbar.make(getView(),R.string.nothing_found , 0).setAction("Action", null);

                    mSnackBar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.norgate_orange));
                    mSnackBar.show();
                    listView.setAdapter(null);
                }
               }else if(request_name.equals("getClientsDB") ){
                showClients(SQLresults);
            }else if(request_name.equals("getLocationsDB") ){

                // The "-"/0 placeholder is added first so the spinner and the id list stay
                // aligned. Both lists are cleared first, so a second getLocationsDB result
                // replaces the earlier entries.
                location_names.clear();
                locations_ids.clear();
                location_names.add("-");
                locations_ids.add(0);

                for ( int j = 0; j< SQLresults.size();j++) {

                    location_names.add(SQLresults.get(j).get("LOCATION_NAME"));
                    // LOCATION_ID must parse as an integer, otherwise the exception stops the fill
                    // before the spinner gets its adapter.
                    locations_ids.add(Integer.parseInt(SQLresults.get(j).get("LOCATION_ID")));
                }

                String[] simpleArray = new String[ location_names.size() ];
                location_names.toArray( simpleArray );
                Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.input_location_spinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_row, simpleArray);
                spinner.setAdapter(adapter);

            }
        }catch(Exception e){
            System.out.println(e);
        }
    }

    public static clientsFragment newInstance(String param1, String param2) {
        clientsFragment fragment = new clientsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public clientsFragment() {
        // Required empty public constructor


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // host, user_id and ADMIN from the MyPrefsFile preferences are forwarded to clientedit
        // with each tap.
        myFragmentView = inflater.inflate(R.layout.fragment_clients, container, false);
        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        host=prefs.getString("host","");
        user_id=prefs.getInt("user_id",0);
        admin= prefs.getInt("ADMIN",0);

        offline=0;

        // The name search box is looked up in the hosting activity's layout, not this fragment's,
        // so the activity must already contain editText_client_name.
        search_clients=(EditText) getActivity().findViewById(R.id.editText_client_name);

        listView =(ListView) myFragmentView.findViewById(R.id.listView_clients);

        // An Enter key-down runs the search and consumes the event; other keys pass through.
        search_clients.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    searchClients();
                    return true;
                }
                return false;
            }
        });

        // The id is read back from the client_id TextView that showClients binds to CLIENT_ID, so
        // that text must be numeric.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView client_id = (TextView) view.findViewById(R.id.client_id);
                Intent intent = new Intent(getActivity(), clientedit.class);
                intent.putExtra("client_id", Integer.parseInt(client_id.getText().toString()));
                intent.putExtra("host",host);
                intent.putExtra("offline",offline);
                intent.putExtra("user_id",user_id);
                intent.putExtra("admin",admin);
                startActivity(intent);
            }
        });

        //Populate locations
        Map<String,String> map = new HashMap<String,String>();
        // getView() is still null at this point because the view is only returned at the end of
        // this method.
        Background request = new Background("getLocationsDB",map,getContext(),getView(), getString(R.string.loading_stock),true);
        request.delegate=this;
        request.execute();

        // Tapping the header swaps header_text for header_tex2 and shows the payer field and the
        // search button.
        LinearLayout header_layout=(LinearLayout) myFragmentView.findViewById(R.id.tv_header);
        header_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView header_text = (TextView)  myFragmentView.findViewById(R.id.header_text);
                TextView header_text2 = (TextView)  myFragmentView.findViewById(R.id.header_tex2);

                header_text.setVisibility(View.GONE);
                header_text2.setVisibility(View.VISIBLE);

                myFragmentView.findViewById(R.id.client_payer).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.input_client_payer).setVisibility(View.VISIBLE);
                myFragmentView.findViewById(R.id.search_clients).setVisibility(View.VISIBLE);

                SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
                // CAN_CHANGE_LOCATIONS is stored as a string and must parse as an integer for any
                // host. When host contains strops, the location controls appear only if that value
                // is above zero; for other hosts they always appear.
                int allow_update_account_manager=Integer.parseInt(prefs.getString("CAN_CHANGE_LOCATIONS",""));
                if (host.contains("strops") && allow_update_account_manager > 0){
                    myFragmentView.findViewById(R.id.location_title).setVisibility(View.VISIBLE);
                    myFragmentView.findViewById(R.id.input_location_spinner).setVisibility(View.VISIBLE);

                } else if (host.contains("strops") == false){
                    myFragmentView.findViewById(R.id.location_title).setVisibility(View.VISIBLE);
                    myFragmentView.findViewById(R.id.input_location_spinner).setVisibility(View.VISIBLE);
                }
            }
        });

        TextView header_text2 = (TextView) myFragmentView.findViewById(R.id.header_tex2);
        // Tapping header_tex2 hides the filters again without searching.
        header_text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView header_text = (TextView)  myFragmentView.findViewById(R.id.header_text);
                TextView header_text2 = (TextView)  myFragmentView.findViewById(R.id.header_tex2);

                header_text.setVisibility(View.VISIBLE);
                header_text2.setVisibility(View.GONE);

                myFragmentView.findViewById(R.id.client_payer).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_client_payer).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.search_clients).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.location_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_location_spinner).setVisibility(View.GONE);
            }
        });


        // This local Button shadows the search_clients EditText field, so within the rest of this
        // method the name refers to the button.
        Button search_clients = (Button) myFragmentView.findViewById(R.id.search_clients);
        // Hides the filters the same way header_tex2 does, then runs searchClients with the values
        // still entered.
        search_clients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView header_text = (TextView)  myFragmentView.findViewById(R.id.header_text);
                TextView header_text2 = (TextView)  myFragmentView.findViewById(R.id.header_tex2);

                header_text.setVisibility(View.VISIBLE);
                header_text2.setVisibility(View.GONE);

                myFragmentView.findViewById(R.id.client_payer).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_client_payer).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.location_title).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.input_location_spinner).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.search_clients).setVisibility(View.GONE);
                searchClients();
            }
        });

        return myFragmentView;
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
     * Binds the six keys of each row map to the matching TextViews of clients_list; the client_id
     * text is what the item click later parses.
     */
    public void showClients(List<HashMap<String,String>> values){
        String[] from = new String[] {"CLIENT_ID","CLIENT_NAME","EMAIL","MOBILE_PHONE","REG_NR","ADDRESS"};
        int[] to = new int[] {R.id.client_id, R.id.client_name, R.id.email, R.id.mobile_phone, R.id.reg_nr, R.id.address};
        SimpleAdapter notificaton_adapter = new SimpleAdapter(getActivity(), values, R.layout.clients_list, from, to);
        listView.setAdapter(notificaton_adapter);
    }
}
