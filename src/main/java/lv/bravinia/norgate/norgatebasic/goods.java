/*
 * Lists the goods of one subgroup, lets the user narrow the list by typing and opens a good in
 * goodedit. subgroup_id comes from the launching intent's extras. Every resume calls searchGoods,
 * which requests getGoodsDB rows for that subgroup and resizes the search field. processFinish
 * passes those rows, or rows parsed from a JSON getGoods response, to showGoods. showGoods swaps
 * in a new adapter and moves the single text watcher onto it, so typing filters the rows currently
 * shown. The options menu offers new_good only while a network is available.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class goods extends AppCompatActivity implements AsyncResponse {
    /**
     * Routes by tag like the search screen does, but here an empty response array still yields an
     * empty list, and no loading panel is touched.
     */
    public void processFinish(String output, String from, List<HashMap<String, String>> DBoutput){
        try {
            if (from.equals("getGoods")) {

                JSONObject json_data = new JSONObject(output);
                JSONArray jArray = json_data.getJSONArray("response");
                //arrays to use in lists
                List<HashMap<String, String>> categories = new ArrayList<>();
                for(int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ID", jArray.getJSONObject(i).get("ID").toString());
                    // Blank codes become empty and all others are bracketed as they are, so B7
                    // shows as [B7].
                    map.put("CODE1", (jArray.getJSONObject(i).get("CODE1").toString().trim().equals(""))?"":"["+jArray.getJSONObject(i).get("CODE1").toString()+"]");
                    // Breaks the name after each run of 20 characters, so a 25-character name
                    // splits into 20 and 5.
                    map.put("NAME", jArray.getJSONObject(i).get("NAME").toString().replaceAll("(.{20})", "$1\n"));
                    map.put("GOOD_SELL_PRICE", jArray.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                    categories.add(map);
                }
                showGoods(categories);
            } else if (from.equals("getGoodsDB")){
                showGoods(DBoutput);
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
    private int subgroup_id;
    private int offline;
    /**
     * Holds the one watcher currently attached to inputSearch; it is null until the first
     * showGoods call. It captures the adapter from that call.
     */
    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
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
        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with extras. A missing subgroup_id key reads as 0.
        subgroup_id = extras.getInt("subgroup_id");
        offline = 0;
        inputSearch = (EditText) findViewById(R.id.editText_title_goods);
        listView = (ListView) findViewById(R.id.listView_goods);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView good_id = (TextView) view.findViewById(R.id.good_id);
                Intent myIntent = new Intent(goods.this, goodedit.class);
                // Parses the row's good_id text, which throws if that text is not numeric.
                myIntent.putExtra("good_id", Integer.parseInt(good_id.getText().toString()));
                // Only good_id and subgroup_id are sent; host, user_id and admin are not, unlike
                // on the search screen.
                myIntent.putExtra("subgroup_id", subgroup_id);
                goods.this.startActivity(myIntent);
            }
        });
    }

    public void searchGoods(){
        Map<String, String> hashMapParam = new HashMap<String, String>();
        // The subgroup id is sent as decimal text, so 12 becomes "12".
        hashMapParam.put("SUBGROUP_ID", String.valueOf(subgroup_id));
        // getGoodsDB is the tag that processFinish matches to display DBoutput.
        Background insertData = new Background("getGoodsDB", hashMapParam, this, getWindow().getDecorView().getRootView(), getString(R.string.loading_goods), true);
        insertData.delegate = this;
        insertData.execute();

        // The search field is resized on every call, so on every resume. A 1080 px wide screen
        // with a 5.5-inch diagonal gets 70% of its width, 756 px; diagonals from 6.5 inches get
        // 85%.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = dm.heightPixels/dm.ydpi;
        float screenWidth = dm.widthPixels/dm.xdpi;
        double diagonalInches = Math.sqrt(screenHeight*screenHeight+screenWidth*screenWidth);
        Double proc=0.7;
        if (diagonalInches >=6.5)
            proc=0.85;
        Double titleWidth =  dm.widthPixels * proc;
        EditText title = (EditText) findViewById(R.id.editText_title_goods);
        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        layoutParams.width = titleWidth.intValue();
        title.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        // Reloads the subgroup's goods on every resume, so returning from goodedit refreshes the
        // list.
        searchGoods();
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_good, menu);
        DBManager db = new DBManager(this);
        // The network check runs when the menu is built, and new_good is hidden if DBManager
        // reports no network.
        if (!db.isNetworkAvailable()){
            menu.findItem(R.id.new_good).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items.
        if(item.getItemId()==R.id.new_good){
            Intent myIntent = new Intent(this, goodedit.class);
            // Starts goodedit with good_id 0 and the current subgroup_id.
            myIntent.putExtra("good_id", 0);
            myIntent.putExtra("subgroup_id", subgroup_id);
            this.startActivity(myIntent);
        }
        // Passing the item on to super still lets the framework handle any other item.
        return super.onOptionsItemSelected(item);
    }

    public void showGoods(List<HashMap<String, String>> jArray){
        String[] fields = new String[] {"ID", "CODE1", "NAME", "GOOD_SELL_PRICE"};
        int[] you = new int[] {R.id.good_id, R.id.good_code, R.id.good_name, R.id.good_sell_price};
        //create list
        final SimpleAdapter listAdapter = new SimpleAdapter(this, jArray, R.layout.goods_list, fields, you);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // The watcher from the previous showGoods call is removed, so each keystroke filters
        // only the current adapter.
        if (searchWatcher != null) {
            inputSearch.removeTextChangedListener(searchWatcher);
        }
        // Filtering runs on the adapter's own filter over the bound fields. Clearing the text
        // restores every row.
        searchWatcher = new TextWatcher() {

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
        };
        inputSearch.addTextChangedListener(searchWatcher);
    }
}
