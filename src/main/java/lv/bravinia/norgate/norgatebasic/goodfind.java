/*
 * Searches goods by a typed term, lists the hits and opens goodedit for a tapped row. searchGoods
 * runs on every resume and on each Enter press in the term field, and sends the term under the tag
 * getGoodsFindDB. processFinish routes the reply by its tag: it either builds rows from a JSON
 * response array or shows ready-made database rows, and in both cases it then hides the loading
 * panel. showGoods binds the rows to the list through a SimpleAdapter. onCreate reads host,
 * user_id and ADMIN from shared preferences and sizes the term field to the screen.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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

public class goodfind extends AppCompatActivity implements AsyncResponse{
    /**
     * Receives a background result, and from selects the branch. output is read as JSON only for
     * getGoods, and DBoutput is used only for getGoodsFindDB. Any other tag leaves the list as it
     * was but still hides the loading panel.
     */
    public void processFinish(String output, String from, List<HashMap<String, String>> DBoutput){
        try {
            if (from.equals("getGoods")) {
                JSONObject json_data = new JSONObject(output);
                JSONArray jArray = json_data.getJSONArray("response");
                //arrays to use in lists
                List<HashMap<String, String>> categories = new ArrayList<>();
                // An empty response array shows a nothing_found dialog and clears the list, rather
                // than binding an empty adapter.
                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("ID", jArray.getJSONObject(i).get("ID").toString());
                        // A blank or whitespace-only code becomes an empty string. Any other code
                        // is bracketed untrimmed, so A12 shows as [A12] and " A12" as [ A12].
                        map.put("CODE1", (jArray.getJSONObject(i).get("CODE1").toString().trim().equals("")) ? "" : "[" + jArray.getJSONObject(i).get("CODE1").toString() + "]");
                        // Inserts a line break after every full run of 20 characters. A
                        // 45-character name becomes 20, a break, 20, a break and 5, and a name of
                        // exactly 40 ends with a break.
                        map.put("NAME", jArray.getJSONObject(i).get("NAME").toString().replaceAll("(.{20})", "$1\n"));
                        map.put("GOOD_SELL_PRICE", jArray.getJSONObject(i).get("GOOD_SELL_PRICE").toString());
                        categories.add(map);
                    }
                    showGoods(categories);
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Not cancelable, so only the OK button dismisses it; its handler adds nothing
                    // beyond closing the dialog.
                    builder.setMessage(getString(R.string.nothing_found))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    listview.setAdapter(null);
                }
            }else if (from.equals("getGoodsFindDB")){
                showGoods(DBoutput);
            }
        }catch (Exception e) {
            System.out.println(e);
        }
        // Sits outside the try, so the loading panel is hidden even when parsing throws.
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }
    /**
     * Set in onCreate, before onResume starts the first search, and read by processFinish and
     * showGoods.
     */
    ListView listview;
    String host;
    private int user_id;
    private int admin=0;
    private int offline;
    EditText goodfind_term;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodfind);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getIntent();
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        // Read only so it can be forwarded to goodedit when a row is tapped.
        admin = prefs.getInt("ADMIN", 0);
        offline = 0;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        goodfind_term = (EditText) findViewById(R.id.goodfind_term);
        goodfind_term.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a search, so one press runs it once.
                // Returning false lets the field still handle the key itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchGoods();
                }
                return false;
            }
        });

        listview = (ListView) findViewById(R.id.listView_GOODS);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView good_id = (TextView) view.findViewById(R.id.good_id);
                Intent myIntent = new Intent(goodfind.this, goodedit.class);
                // The row's good_id view holds the ID column bound in showGoods. parseInt throws
                // if that text is not a whole number, for example when it is empty.
                myIntent.putExtra("good_id", Integer.parseInt(good_id.getText().toString()));
                myIntent.putExtra("host", host);
                myIntent.putExtra("user_id", user_id);
                // A fixed subgroup_id of 0 is sent here, whereas the goods screen forwards its own
                // subgroup.
                myIntent.putExtra("subgroup_id", 0);
                myIntent.putExtra("admin", admin);
                goodfind.this.startActivity(myIntent);
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dividing pixels by dots per inch gives physical inches. For example, 1080x1920 at 400
        // dpi is 2.7 by 4.8 inches, a diagonal of about 5.5 inches.
        float screenHeight = dm.heightPixels/dm.ydpi;
        float screenWidth = dm.widthPixels/dm.xdpi;
        double diagonalInches = Math.sqrt(screenHeight*screenHeight+screenWidth*screenWidth);
        Double proc=0.7;
        // A diagonal of 6.5 inches or more gets 85% of the width, anything smaller gets 70%. The
        // 5.5-inch example gets 1080 * 0.7 = 756 px.
        if (diagonalInches >=6.5)
            proc=0.85;
        Double titleWidth =  dm.widthPixels * proc;
        EditText title = (EditText) findViewById(R.id.goodfind_term);
        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        // intValue truncates the fraction, so a computed 756.9 becomes 756.
        layoutParams.width = titleWidth.intValue();
        title.setLayoutParams(layoutParams);
    }
    public void searchGoods(){
        Map<String, String> hashMapParam = new HashMap<String, String>();
        // The same term is sent under both the CODE1 and NAME keys; an empty field sends two empty
        // strings.
        hashMapParam.put("CODE1", goodfind_term.getText().toString());
        hashMapParam.put("NAME", goodfind_term.getText().toString());
        // getGoodsFindDB is the tag that processFinish matches to show DBoutput. The root view and
        // the loading_goods text are handed to Background with it.
        Background insertData = new Background("getGoodsFindDB", hashMapParam, this, getWindow().getDecorView().getRootView(), getString(R.string.loading_goods), true);
        // Points the task's delegate at this activity, whose processFinish handles the
        // getGoodsFindDB tag.
        insertData.delegate = this;
        insertData.execute();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one after onCreate and each return from
        // goodedit, so the list is reloaded for the current term.
        searchGoods();
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes this activity and returns to whatever started it.
        finish();
        return true;
    }

    public void showGoods(List<HashMap<String, String>> jArray){
        // Keys and view IDs pair by position: ID fills good_id, CODE1 fills good_code, NAME fills
        // good_name and GOOD_SELL_PRICE fills good_sell_price. A row that lacks a key leaves that
        // view empty.
        String[] fields = new String[] {"ID", "CODE1", "NAME", "GOOD_SELL_PRICE"};
        int[] you = new int[] {R.id.good_id, R.id.good_code, R.id.good_name, R.id.good_sell_price};
        //create list
        SimpleAdapter listAdapter = new SimpleAdapter(this, jArray, R.layout.goods_list, fields, you);
        // Each call replaces the whole adapter rather than appending to it.
        listview.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }
}
