/*
 * Lists the subgroups of the group whose id arrives in the launching intent's "group_id" extra. It
 * loads them through a background getSubgroupsDB task and shows them in a ListView that the search
 * field filters. Both the JSON getSubgroups result and the ready-made getSubgroupsDB rows end up
 * in showSubgroups. Tapping a row opens the goods screen for that subgroup, and the search field's
 * width scales with screen size.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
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

public class subgroups extends AppCompatActivity implements AsyncResponse {

    String host;
    private int user_id;
    /**
     * Read from the ADMIN preference, with 0 when it is absent.
     */
    private int admin = 0;
    ListView listView;
    EditText inputSearch;
    private int group_id;
    private int offline;

    @Override
    public void processFinish(String output, String methodName, List<HashMap<String, String>> results){
        try {
            if(methodName.equals("getSubgroups")) {
                JSONObject json = new JSONObject(output);
                JSONArray arr = json.getJSONArray("response");
                List<HashMap<String, String>> dat = new ArrayList<>();
                for(int i=0; i<arr.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ID",arr.getJSONObject(i).get("ID").toString());
                    // The cast needs NAME to be a JSON string; any other type throws, the catch
                    // prints the error, and no list is shown.
                    map.put("NAME", (String) arr.getJSONObject(i).get("NAME"));
                    map.put("TREE_AMOUNT",arr.getJSONObject(i).get("TREE_AMOUNT").toString());
                    dat.add(map);
                }
                showSubgroups(dat);
            }else if(methodName.equals("getSubgroupsDB")){
                showSubgroups(results);
            }
        } catch (Exception e) {
            System.out.println (e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subgroups);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent i = getIntent();

        final SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        host = sharedPref.getString("host", "");
        user_id = sharedPref.getInt("user_id", 0);
        admin = sharedPref.getInt("ADMIN", 0);

        Bundle extras = i.getExtras();
        // getInt returns 0 when the extra is missing, and that value is then sent as GROUP_ID.
        group_id = extras.getInt("group_id");
        offline=0;
        listView = (ListView) findViewById(R.id.listView_subgroups);
        inputSearch = (EditText) findViewById(R.id.editText_title_subgroups);

        Map<String, String> map = new HashMap<String, String>();
        map.put("GROUP_ID", ""+group_id);
        Background subgroups = new Background("getSubgroupsDB", map, this, getWindow().getDecorView().getRootView(), getString(R.string.loading_subgroups), true);
        subgroups.delegate = this;
        subgroups.execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The subgroup id is parsed from the row's category_id view, which showSubgroups
                // fills from the ID key.
                TextView tv = (TextView) view.findViewById(R.id.category_id);
                Intent i = new Intent(subgroups.this, goods.class);
                i.putExtra("subgroup_id", Integer.parseInt(tv.getText().toString()));
                startActivity(i);
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screen size in inches is pixels divided by dots per inch on each axis. For example,
        // 1080×1920 px at 420 dpi gives about 2.57 by 4.57 inches, a diagonal of about 5.24.
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        double width_f;
        // Screens of 6.5 inches or more get 85% of the width, smaller ones 70%; in the 1080 px
        // example above, 1080 × 0.7 sets the field to 756 px.
        if (diagonalInches>=6.5){
            width_f = 0.85;
        }else{
            width_f = 0.7;
        }
        Double width = metrics.widthPixels*width_f;
        EditText editText_title_subgroups = (EditText) findViewById(R.id.editText_title_subgroups);
        ViewGroup.LayoutParams params = editText_title_subgroups.getLayoutParams();
        params.width = width.intValue();
        editText_title_subgroups.setLayoutParams(params);
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    public void showSubgroups(List<HashMap<String, String>> dat){
        String[] from = {"ID", "NAME","TREE_AMOUNT"};
        int[] to = {R.id.category_id, R.id.category_name, R.id.cTREE_AMOUNT};

        // Keys in from map by position onto the ids in to inside the category_list row layout.
        final SimpleAdapter adapter = new SimpleAdapter(this, dat, R.layout.category_list, from, to);

        listView.setAdapter(adapter);

        // Each typed change passes the whole current text to the adapter's filter, which narrows
        // the rows of the adapter built in this call.
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.getFilter().filter(cs);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
