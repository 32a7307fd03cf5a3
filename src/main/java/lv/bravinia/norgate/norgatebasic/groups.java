/*
 * Shows the groups of one category, filters them as the user types and opens subgroups for a
 * tapped group. onCreate reads category_id from the intent extras and requests getGroupsDB rows
 * for it once. processFinish passes those rows, or rows parsed from a JSON getGroups response, to
 * showGroups. showGroups binds ID, NAME and TREE_AMOUNT to the category_list layout and attaches a
 * filtering watcher to the search field. The search field is sized to 70% or 85% of the screen
 * width, depending on the screen's diagonal.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class groups extends AppCompatActivity implements AsyncResponse {
    /**
     * Routes by tag: getGroups parses output as JSON, getGroupsDB shows DBoutput as it is, and any
     * other tag does nothing.
     */
    public void processFinish(String output, String from, List<HashMap<String, String>> DBoutput){
        try {
            if (from.equals("getGroups")) {
                JSONObject json_data = new JSONObject(output);
                JSONArray jArray = json_data.getJSONArray("response");
                //arrays to use in lists
                List<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();
                for(int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("ID", jArray.getJSONObject(i).get("ID").toString());
                    // The cast needs NAME to be a JSON string. A number there throws
                    // ClassCastException, which the catch below prints, and no list is shown.
                    map.put("NAME", (String) jArray.getJSONObject(i).get("NAME"));
                    // Converted with toString, so a numeric 5 shows as 5.
                    map.put("TREE_AMOUNT", jArray.getJSONObject(i).get("TREE_AMOUNT").toString());
                    categories.add(map);
                }
                showGroups(categories);
            }else if (from.equals("getGroupsDB")){
                showGroups(DBoutput);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    EditText inputSearch;
    ListView listView;
    String host;
    private int user_id;
    private int admin=0;
    private int category_id;
    private int offline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Intent myIntent = getIntent();
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        admin = prefs.getInt("ADMIN", 0);
        Bundle extras = myIntent.getExtras();
        // A missing category_id reads as 0, while an intent with no extras makes getExtras return
        // null.
        category_id = extras.getInt("category_id");
        offline = 0;
        inputSearch = (EditText) findViewById(R.id.editText_title_groups);
        listView = (ListView) findViewById(R.id.listView_groups);
        Map<String, String> hashMapParam = new HashMap<String, String>();
        hashMapParam.put("CATEGORY_ID", String.valueOf(category_id));
        // The request starts in onCreate rather than onResume, so the list loads once per creation
        // and is not refreshed on return from subgroups.
        Background insertData = new Background("getGroupsDB", hashMapParam, this, getWindow().getDecorView().getRootView(), getString(R.string.loading_groups), false);
        insertData.delegate = this;
        insertData.execute();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The category_id view holds the group's ID column bound in showGroups, and it is
                // sent to subgroups as group_id.
                TextView cid = (TextView) view.findViewById(R.id.category_id);
                Intent myIntent = new Intent(groups.this, subgroups.class);
                myIntent.putExtra("group_id", Integer.parseInt(cid.getText().toString()));
                groups.this.startActivity(myIntent);
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = dm.heightPixels/dm.ydpi;
        float screenWidth = dm.widthPixels/dm.xdpi;
        // Same sizing rule as the goods screens: physical inches come from pixels and dpi, and the
        // field gets 85% of the width at 6.5 inches or more, otherwise 70%.
        double diagonalInches = Math.sqrt(screenHeight*screenHeight+screenWidth*screenWidth);
        Double proc=0.7;
        if (diagonalInches >=6.5)
            proc=0.85;
        Double titleWidth =  dm.widthPixels * proc;
        EditText title = (EditText) findViewById(R.id.editText_title_groups);
        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        layoutParams.width = titleWidth.intValue();
        title.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void showGroups(List<HashMap<String, String>> jArray){
        // Keys and view IDs pair by position: ID fills category_id, NAME fills category_name and
        // TREE_AMOUNT fills cTREE_AMOUNT.
        String[] fields = new String[] {"ID", "NAME", "TREE_AMOUNT"};
        int[] you = new int[] {R.id.category_id, R.id.category_name, R.id.cTREE_AMOUNT};
        //create list
        final SimpleAdapter listAdapter = new SimpleAdapter(this, jArray, R.layout.category_list, fields, you);
        listView.setAdapter(listAdapter);
        // Each keystroke filters this call's adapter by the typed text, and an empty text shows
        // all rows again.
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            // When user changed the Text
                listAdapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }
}
