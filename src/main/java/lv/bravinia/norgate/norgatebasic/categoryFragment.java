/*
 * Lists product categories and opens a category's groups screen when a row is tapped. onCreateView
 * reads host, offline, user and admin values from the fragment arguments and starts a Background
 * task tagged "getCategoriesDB", whose rows processFinish passes to showCategories. showCategories
 * binds the rows and attaches a filter watcher to the activity's search field, replacing any
 * earlier one; onDestroyView removes it. A floating button opens the goods search screen.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class categoryFragment extends Fragment implements AsyncResponse {

    String host;
    ListView listView;
    EditText inputSearch;
    private OnFragmentInteractionListener mListener;
    private int offline, user_id;
    private int admin =0;
    /**
     * Tracked so only one filter watcher sits on the activity's search field at a time.
     */
    private TextWatcher searchWatcher;

    /**
     * json is the request tag: "getCategories" parses raw JSON from output, while
     * "getCategoriesDB" uses the rows in list as given. Exceptions are printed and the current
     * list stays.
     */
    public void processFinish(String output, String json, List<HashMap<String, String>> list) {
        try {
            if (json.equals("getCategories")) {
                JSONObject jObject = new JSONObject(output);
                JSONArray jArray = jObject.getJSONArray("response");
                List<HashMap<String, String>> list2 = new ArrayList<>();
                // An empty array is not treated specially: the loop adds nothing and
                // showCategories shows an empty list.
                int count_goods_groups = jArray.length();

                for (int i = 0; i<count_goods_groups; i++) {
                    HashMap < String,String > map = new HashMap<> ();
                    map.put ("ID",jArray.getJSONObject(i).get("ID").toString ());
                    map.put ("NAME",jArray.getJSONObject(i).get("NAME").toString ());
                    map.put ("TREE_AMOUNT",jArray.getJSONObject(i).get("TREE_AMOUNT").toString ());
                    list2.add(map);
                }

                showCategories(list2);

            } else if (json.equals("getCategoriesDB")) {

                showCategories ( list );
                }

        } catch (Exception ex) {
            System.out.println (ex);
        }
    }

    public categoryFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored and the bundle is empty, so onCreateView would read a null host
     * and zero ints; callers must fill the arguments themselves.
     */
    public static categoryFragment newInstance(String param1, String param2) {
        categoryFragment fragment = new categoryFragment();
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
        View myFragmentView;
            myFragmentView = inflater.inflate(R.layout.fragment_category2, container, false);

            listView = (ListView) myFragmentView.findViewById ( R.id.listView_categories );
            // Settings come from the arguments rather than shared preferences; getArguments must
            // be non-null or these calls throw.
            host = getArguments().getString ("host");
            offline = getArguments ().getInt ("offline");
            user_id = getArguments ().getInt ("user_id");
            admin = getArguments ().getInt ("admin");

            HashMap < String, String > map = new HashMap<>();
            // The search field belongs to the activity; showCategories attaches its filter watcher
            // there.
            inputSearch = (EditText) getActivity ().findViewById ( R.id.editText_title_categories );

            DBManager nwdb = new DBManager (getContext ());
            nwdb.isNetworkAvailable ();

            // An empty criteria map asks for all categories; the delegate is set before execute so
            // the result reaches processFinish.
            Background runnerGO = new Background ( "getCategoriesDB", map, getContext (), getView(),getString(R.string.loading_categories),true);
        runnerGO.delegate = this;
        runnerGO.execute ();


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener ()
            {
                @Override public void onItemClick(AdapterView<?> listView, View view,
                                                  int position, long id)
                { TextView category_id = (TextView) view.findViewById ( R.id.category_id );

                    // The row's category_id view holds the ID bound in showCategories; it is
                    // parsed to an int and sent with host, user_id and admin to groups.
                    Intent intent = new Intent(getActivity(), groups.class);
                    intent.putExtra("category_id", Integer.parseInt(category_id.getText().toString ()));
                    intent.putExtra("host",host);
                    intent.putExtra("user_id",user_id);
                    intent.putExtra("admin",admin);

                    startActivity ( intent );
                }
            });

        FloatingActionButton fab = (FloatingActionButton) myFragmentView.findViewById(R.id.search_goods_fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.v("fabonclick", "test");
                // Opens goodfind with host, offline and admin; no result is expected back.
                Intent intent = new Intent(getActivity(), goodfind.class);
                intent.putExtra("host",host);
                intent.putExtra("offline",offline);
                intent.putExtra("admin",admin);
                startActivity ( intent );
                }
        });

        return myFragmentView;
    }


    public void showCategories(List<HashMap<String, String>> list) {

            // Keys map by position onto category_list views; ID goes to category_id, which the row
            // click handler parses.
            String[] from = new String[] {"ID","NAME","TREE_AMOUNT" };
            int[] to = new int[]{R.id.category_id,R.id.category_name,R.id.cTREE_AMOUNT};

            final SimpleAdapter sblist = new SimpleAdapter(getActivity(), list, R.layout.category_list,
                    from, to);
            listView.setAdapter(sblist);

            // Each call replaces the previous watcher on the same field, so only the current
            // adapter is filtered.
            if (searchWatcher != null) {
                inputSearch.removeTextChangedListener(searchWatcher);
            }
            searchWatcher = new TextWatcher() {

                // Uses the sblist captured when this watcher was made, so each keystroke filters
                // the adapter current at that time.
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                    sblist.getFilter().filter(cs);

                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                              int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            };
            inputSearch.addTextChangedListener(searchWatcher);
    }

    @Override
    public void onDestroyView() {
        // Done before super so the activity's field does not keep a watcher that points at this
        // fragment's old adapter after the view is gone.
        if (inputSearch != null && searchWatcher != null) {
            inputSearch.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
