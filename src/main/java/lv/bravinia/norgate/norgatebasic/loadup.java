/*
 * Shows the goods to be loaded for one date, grouped under client headings, and lets the user load
 * or put back each good and then close the loading document. onCreate reads the host, user and
 * date, then sends a getLoadup request. processFinish turns that reply into title and item rows in
 * sellDets and calls showSellDets, whose adapter builds each row and sends loadupGood requests
 * when a row is tapped. The loadupGood reply adjusts stock on every row of the same good and
 * starts a BackgroundSync, and the end button sends endLoadup, whose reply locks all rows.
 * sellDets is shared by all of these and holds every value as a string.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class loadup extends AppCompatActivity implements AsyncResponse {
    /**
     * The list is built in onCreate and given its adapter only once the getLoadup reply arrives;
     * until then its adapter is null.
     */
    ListView listView_loadup;
    /**
     * Flat list of rows in display order: a title row (IS_TITLE "1") before each client's items,
     * then item rows (IS_TITLE "0"). Title rows lack keys such as CHECKED, CAN_RETRIEVE and
     * STOCK_ID, so item-only code must not read them from title rows.
     */
    List<HashMap<String,String>> sellDets;
    /**
     * Server host from preferences, passed on to goodedit on long click.
     */
    String host;
    /**
     * Date from the launching intent, sent as "today" or "date" with every request.
     */
    String date;
    int user_id;
    LayoutInflater inflater;
    /**
     * Read from preferences with default 0.
     */
    int disableGoodedit=0;

    /**
     * Dispatches on the request tag. Reply text is parsed as JSON, and any exception ends the
     * handler through the outer catch, leaving sellDets as far as it got.
     */
    @Override
    public void processFinish(String result, String tag, List<HashMap<String,String>> extras_list) {
        try {
            if(tag.equals("getLoadup")) {
                JSONObject json = new JSONObject(result);

                ((TextView) findViewById(R.id.whatstockdocument)).setText(getString(R.string.moving_stock_document) + json.getString("DOC_NR"));
                // The end button is enabled only when a document exists (DOC_NR not "-") and its
                // status is "0".
                if(!json.getString("DOC_NR").equals("-") && json.getString("LOADING_DOC_STATUS").equals("0")) {
                    ((Button) findViewById(R.id.end_loadup)).setEnabled(true);
                }
                JSONArray arr = json.getJSONArray("SELL_DETS");

                // Holds the previous row's client name. A title row is inserted whenever the name
                // changes, so rows must arrive grouped by client. For example, clients A, A, B
                // give title A, A, A, title B, B: five rows.
                String whichClient="";
                for (int i = 0; i < arr.length(); i++) {
                    if(!whichClient.equals(arr.getJSONObject(i).get("CLIENT_NAME").toString())) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("CLIENT_NAME", arr.getJSONObject(i).get("CLIENT_NAME").toString());
                        if(arr.getJSONObject(i).has("CLIENT_NR")) {
                            map.put("CLIENT_NR", arr.getJSONObject(i).get("CLIENT_NR").toString());
                        }
                        // Title rows carry placeholder GOOD_ID and IN_STOCK of "0", so the
                        // parseInt in the loadupGood loop can read them too.
                        map.put("SELL_DET_ID", "");
                        map.put("L1", "");
                        map.put("CODE1", "");
                        map.put("SELL_PRICE_WO_DISCOUNT","");
                        map.put("AMOUNT","0");
                        map.put("GOOD_ID","0");
                        map.put("IN_STOCK","0");
                        map.put("IS_TITLE","1");
                        sellDets.add(map);
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("CLIENT_NAME", arr.getJSONObject(i).get("CLIENT_NAME").toString());
                    map.put("SELL_DET_ID", arr.getJSONObject(i).get("SELL_DET_ID").toString());
                    // A newline is inserted after every run of 20 characters. For example, a
                    // 45-character name becomes lines of 20, 20 and 5.
                    map.put("L1", arr.getJSONObject(i).get("L1").toString().replaceAll("(.{20})", "$1\n"));
                    map.put("CODE1", arr.getJSONObject(i).get("CODE1").toString());
                    map.put("SELL_PRICE_WO_DISCOUNT",arr.getJSONObject(i).get("SELL_PRICE_WO_DISCOUNT").toString());
                    map.put("AMOUNT",arr.getJSONObject(i).get("AMOUNT").toString());
                    map.put("IN_STOCK",arr.getJSONObject(i).get("IN_STOCK").toString());
                    map.put("CAN_RETRIEVE",arr.getJSONObject(i).get("CAN_RETRIEVE").toString());
                    map.put("IS_TITLE","0");
                    // The document status is copied into each item row, because the click handler
                    // and getView read it per row.
                    map.put("LOADING_DOC_STATUS",json.getString("LOADING_DOC_STATUS"));
                    map.put("GOOD_ID",arr.getJSONObject(i).get("GOOD_ID").toString());
                    map.put("CHANGE_STATUS",arr.getJSONObject(i).get("CHANGE_STATUS").toString());
                    map.put("LOADED_UP",arr.getJSONObject(i).get("LOADED_UP").toString());
                    // AMOUNT and LOADED_UP are compared as text, not as numbers. A row is checked
                    // when both strings match exactly.
                    if ((arr.getJSONObject(i).get("AMOUNT").toString().equals(arr.getJSONObject(i).get("LOADED_UP").toString()))) {
                        map.put("CHECKED","1");
                    }
                    else {map.put("CHECKED","0");}
                    // A missing STOCK_ID is stored as "", which getView treats as no stock
                    // location.
                    map.put("STOCK_ID",arr.getJSONObject(i).has("STOCK_ID") ? arr.getJSONObject(i).getString("STOCK_ID") : "");
                    sellDets.add(map);
                    whichClient = arr.getJSONObject(i).get("CLIENT_NAME").toString();
                }

                Log.v("getLoadUp", sellDets.toString());
                showSellDets();
            }


            else if(tag.equals("loadupGood")) {
                //loading up good

                for(int i=0;i<sellDets.size();i++) {
                    // Re-enables the rows the click handler disabled before sending the request.
                    getViewByPosition(i,listView_loadup).setEnabled(true);
                }

                JSONObject obj = new JSONObject(result);
                Log.v("objectPosition",obj.toString());

                // The position read from the reply picks the row whose checkbox is toggled. The
                // toggle reflects the ADD or REMOVE that the server has just done.
                int position=obj.getInt("position");
                Log.v("loadupPosition", ""+position);
                View v=getViewByPosition(position,listView_loadup);
                CheckBox cb= (CheckBox)v.findViewById(R.id.can_check);
                if(cb.isChecked()) {
                    cb.setChecked(false);
                }
                else {
                    cb.setChecked(true);
                }
                ((TextView) findViewById(R.id.whatstockdocument)).setText(getString(R.string.moving_stock_document) + obj.getString("LOADING_DOC"));

                Button end_loadup= (Button)findViewById(R.id.end_loadup);
                // Unlike the getLoadup case, here the button follows only whether a document
                // number exists, not its status.
                if(!obj.getString("LOADING_DOC").equals("-")) {
                    end_loadup.setEnabled(true);
                }
                else {
                    end_loadup.setEnabled(false);
                }

                Log.v("OVERALLGOOD_ID0", obj.getString("GOOD_ID"));
                // Each row's IN_STOCK must be an integer string, because parseInt throws on text
                // such as "2.5" and the outer catch then stops the update part-way.
                int loadup_amount=obj.getInt("AMOUNT");
                for (int j = 0; j < sellDets.size(); j++){
                    Log.v("OVERALLGOOD_ID", obj.getString("GOOD_ID"));
                    Log.v("sellDetsGOOD_ID", sellDets.get(j).get("GOOD_ID"));
                    int in_stock=Integer.parseInt(sellDets.get(j).get("IN_STOCK"));
                    // Every row of the same good shares one stock figure, so all of them are
                    // updated, not only the tapped row.
                    if(sellDets.get(j).get("GOOD_ID").equals(obj.getString("GOOD_ID"))) {
                        if(obj.getString("STATUS").equals("ADD")) {
                            Log.v("ADDING_ONCE",sellDets.get(j).get("GOOD_ID"));
                            // ADD subtracts the loaded amount from stock. For example, IN_STOCK 10
                            // with AMOUNT 3 leaves 7 on every row of that good, and the loaded row
                            // gets LOADED_UP 3 and CAN_RETRIEVE 3.
                            int new_amount=in_stock-loadup_amount;
                            Log.v("ADDING_ONCE_AMOUNT",""+new_amount);
                            sellDets.get(j).put("IN_STOCK", ""+new_amount);
                            // Only the row that was actually loaded records LOADED_UP and
                            // CAN_RETRIEVE; other rows of the same good only see their stock change.
                            if (sellDets.get(j).get("SELL_DET_ID").equals(obj.getString("SELL_DET_ID"))) {
                                sellDets.get(j).put("CAN_RETRIEVE", ""+loadup_amount);
                                sellDets.get(j).put("LOADED_UP", ""+loadup_amount);
                            }
                        }else {
                            Log.v("REMOVING_ONCE",sellDets.get(j).get("GOOD_ID"));
                            Log.v("REMOVING_ONCE",""+in_stock);
                            Log.v("REMOVING_ONCE",""+loadup_amount);
                            // REMOVE puts the amount back. For example, 7 + 3 gives 10. The
                            // returned row resets LOADED_UP and CAN_RETRIEVE to 0, while the other
                            // rows of the good get CAN_RETRIEVE 10.
                            int new_amount=in_stock+loadup_amount;
                            Log.v("REMOVING_ONCE",""+new_amount);
                            sellDets.get(j).put("IN_STOCK", ""+new_amount);
                            if (sellDets.get(j).get("SELL_DET_ID").equals(obj.getString("SELL_DET_ID"))) {
                                sellDets.get(j).put("LOADED_UP", "0");
                                sellDets.get(j).put("CAN_RETRIEVE", "0");
                            }
                            else {
                                sellDets.get(j).put("CAN_RETRIEVE", ""+new_amount);
                            }
                        }

                    }
                }
                // Rebuilds the visible rows from the changed maps, so colours and enabled states
                // follow the new stock.
                listView_loadup.invalidateViews();

                BackgroundSync sync = new BackgroundSync(this, false);
                sync.executeAllTableSync();
            }


            else if(tag.equals("endLoadup")) {
                // lock all rows once the loading document is closed
                int first=listView_loadup.getFirstVisiblePosition();
                // The loop covers every row of sellDets and updates LOADING_DOC_STATUS for each.
                // Title rows have no can_check, which is why null is checked.
                int last=sellDets.size();
                // The views come from getViewByPosition, so off-screen rows are freshly built
                // views. The persistent lock is the "C" status, which getView applies on redraw.
                for(int i=0;i<last;i++) {
                    View v=getViewByPosition(i,listView_loadup);
                    CheckBox cb= (CheckBox)v.findViewById(R.id.can_check);
                    if(cb!=null) {
                        cb.setEnabled(false);
                        sellDets.get(i).put("LOADING_DOC_STATUS","C");
                        listView_loadup.invalidateViews();
                    }
                }

                Button end_loadup= (Button)findViewById(R.id.end_loadup);
                // With the document closed, the end button stays disabled until a later reply
                // enables it.
                end_loadup.setEnabled(false);
            }

        }catch(Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, toolbar and inflater must exist before the adapter's getView runs, because it
        // inflates row layouts through this inflater.
        setContentView(R.layout.activity_loadup);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent=getIntent();
        SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host=prefs.getString("host", "");
        user_id=prefs.getInt("user_id", 0);
        disableGoodedit=prefs.getInt("disableGoodedit", 0);
        // The launching intent must carry extras with a "date" string, since getExtras is
        // dereferenced directly.
        date=intent.getExtras().getString("date");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.loadup));

        listView_loadup = (ListView)findViewById(R.id.listView_loadup);
        sellDets=new ArrayList<HashMap<String, String>>();

        View footerView = getLayoutInflater().inflate(R.layout.footer_loadup, null);
        // The footer is added while the adapter is still null. showSellDets later sets the real
        // adapter.
        listView_loadup.addFooterView(footerView);
        listView_loadup.setAdapter(null);

        final Button end_loadup= (Button)findViewById(R.id.end_loadup);
        // Sends endLoadup for this user and date. Its reply reaches processFinish through the
        // delegate.
        end_loadup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String,String> extras = new HashMap<String, String>();
                extras.put("user_id",""+user_id);
                extras.put("date",date);

                String progressdialog_message=getString(R.string.end_loadup);
                // The tag string is the same one processFinish branches on.
                Request request = new Request("endLoadup",  extras, loadup.this, true,progressdialog_message,true);
                request.delegate = loadup.this;
                request.execute();
            }
        });

        // The first load request uses the key "today" for the date, where endLoadup uses "date".
        HashMap<String,String> extras = new HashMap<String, String>();
        extras.put("user_id",""+user_id);
        extras.put("today", date);

        String progressdialog_message=getString(R.string.loading_summary);
        Request request = new Request("getLoadup",  extras, this, true,progressdialog_message,true);
        request.delegate = this;
        request.execute();
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Binds sellDets to the list with a SimpleAdapter whose getView is overridden. Each call
     * inflates a new view without reusing convertView and applies the checkbox rules and click
     * handlers per row.
     */
    public void showSellDets() {
        Log.v("test","123");
        String[] from = {"SELL_DET_ID","L1","CODE1","AMOUNT","IN_STOCK"};
        int[] to = {R.id.sell_det_id,R.id.l1, R.id.code1, R.id.amount, R.id.in_stock};

        SimpleAdapter adapter = new SimpleAdapter(this, sellDets,R.layout.loadup_list, from, to) {
            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                View v=null;
                Log.v("testDets",sellDets.get(position).toString());

                // Title rows use their own layout, showing only the client name and, if present,
                // the client number as "(Nr. n)".
                if (sellDets.get(position).get("IS_TITLE").equals("1")) {
                    v= inflater.inflate(R.layout.stock_title_list, null);
                    TextView stock_name = (TextView) v.findViewById(R.id.stock_name);
                    TextView client_nr = (TextView) v.findViewById(R.id.client_nr);
                    stock_name.setText(sellDets.get(position).get("CLIENT_NAME"));
                    if (sellDets.get(position).containsKey("CLIENT_NR")) {
                        client_nr.setText("(Nr. "+sellDets.get(position).get("CLIENT_NR")+")");
                    }
                } else {
                    v = inflater.inflate(R.layout.loadup_list, null);
                    Log.v("testDets",v.toString());
                    try {
                        final TextView sell_det_id = (TextView)v.findViewById(R.id.sell_det_id);
                        TextView l1 = (TextView)v.findViewById(R.id.l1);
                        TextView code1 = (TextView)v.findViewById(R.id.code1);
                        TextView amount = (TextView)v.findViewById(R.id.amount);
                        TextView in_stock = (TextView)v.findViewById(R.id.in_stock);

                        sell_det_id.setText(sellDets.get(position).get("SELL_DET_ID"));
                        l1.setText(sellDets.get(position).get("L1"));
                        code1.setText("["+sellDets.get(position).get("CODE1")+" ]");
                        amount.setText(getString(R.string.need_to_loadup) + ": " + sellDets.get(position).get("AMOUNT")+" / ");
                        in_stock.setText(getString(R.string.in_stock) + ": " + sellDets.get(position).get("IN_STOCK"));


                        CheckBox can_check = (CheckBox)v.findViewById(R.id.can_check);
                        // CHECKED only ever sets the box. A fresh inflate starts unchecked, so "0"
                        // needs no else branch.
                        if (sellDets.get(position).get("CHECKED").equals("1")) {
                            can_check.setChecked(true);
                        }

                        // Not enough stock for an unloaded row: the row turns red and cannot be
                        // checked. For example, IN_STOCK 2 with AMOUNT 5 and CHECKED "0" locks the
                        // box.
                        if((Double.parseDouble(sellDets.get(position).get("IN_STOCK")))<(Double.parseDouble(sellDets.get(position).get("AMOUNT")))) {

                            if (sellDets.get(position).get("CHECKED").equals("0")) {
                                amount.setTextColor(Color.RED);
                                in_stock.setTextColor(Color.RED);
                                can_check.setEnabled(false);
                            }
                        }

                        // A loaded row whose retrievable quantity is below the required amount
                        // cannot be put back. For example, CAN_RETRIEVE 0 with AMOUNT 3 disables
                        // the box.
                        if ((Double.parseDouble(sellDets.get(position).get("CAN_RETRIEVE"))) < (Double.parseDouble(sellDets.get(position).get("AMOUNT")))) {
                            if (sellDets.get(position).get("CHECKED").equals("1")) {
                                can_check.setEnabled(false);
                            }
                        }


                        // "C" is set by the endLoadup reply, so every row locks once the document
                        // is closed.
                        if (sellDets.get(position).get("LOADING_DOC_STATUS").equals("C")) {
                            Log.v("ESCAPING", "3");
                            can_check.setEnabled(false);
                        }

                        // Rows tied to a stock location cannot be unloaded once checked.
                        if (!sellDets.get(position).get("STOCK_ID").equals("")) {
                            if(can_check.isChecked()) {
                                can_check.setEnabled(false);

                            }
                        }

                        Log.v("theTest",sellDets.get(position).get("CHANGE_STATUS"));
                        // Only CHANGE_STATUS "S" or "M" leaves the row usable. Any other value
                        // greys it and disables both row and checkbox.
                        if((!sellDets.get(position).get("CHANGE_STATUS").equals("S"))&&(!sellDets.get(position).get("CHANGE_STATUS").equals("M"))) {
                            can_check.setEnabled(false);
                            v.setBackgroundColor(Color.parseColor("#d3d3d3"));
                            v.setEnabled(false);
                            Log.v("theTest","1");
                        }


                        v.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Disables every row while the request is pending. The loadupGood
                                // reply or invalidateViews brings them back, because getView
                                // rebuilds the rows.
                                for(int i=0;i<sellDets.size();i++) {
                                    getViewByPosition(i,listView_loadup).setEnabled(false);
                                }

                                CheckBox can_check = (CheckBox) v.findViewById(R.id.can_check);

                                Double whatInStock=Double.parseDouble(sellDets.get(position).get("IN_STOCK"));
                                Double whatLoadedUp=Double.parseDouble(sellDets.get(position).get("LOADED_UP"));
                                Double loadupAmount=Double.parseDouble(sellDets.get(position).get("AMOUNT"));
                                Double whatCanRetrieve=Double.parseDouble(sellDets.get(position).get("CAN_RETRIEVE"));

                                Log.v("testIN_STOCK",""+whatInStock);
                                Log.v("testLOADED_UP",""+whatLoadedUp);
                                Log.v("testAMOUNT",""+loadupAmount);
                                Log.v("testCAN_RETRIEVE",""+whatCanRetrieve);

                                // Stock plus what this row already holds must cover the amount.
                                // For example, IN_STOCK 2, LOADED_UP 0, AMOUNT 5 sends nothing.
                                // After a load, 7 + 3 ≥ 3 lets the put-back through.
                                if ((whatInStock+whatLoadedUp)<loadupAmount) {
                                    // not enough stock, only restore the rows
                                    listView_loadup.invalidateViews();
                                }
                                else if (!sellDets.get(position).get("LOADING_DOC_STATUS").equals("0")) {
                                    // loading document no longer open, only restore the rows
                                    listView_loadup.invalidateViews();
                                }
                                else {
                                    Log.v("testentered","1");
                                    HashMap<String,String> extras = new HashMap<String, String>();
                                    extras.put("position",""+position);
                                    // The box's current state decides the direction: checked means
                                    // put back (REMOVE), unchecked means load (ADD).
                                    if (can_check.isChecked()) {
                                        Log.v("testentered","2");
                                        // A put-back needs the box enabled and CAN_RETRIEVE at
                                        // least AMOUNT, matching the rules getView applied.
                                        if ((can_check.isEnabled())&&(whatCanRetrieve>=loadupAmount)) {

                                            Log.v("testentered","3");

                                            // CHECKED is changed before the reply arrives. The
                                            // reply then toggles the visible box and adjusts the
                                            // stock.
                                            sellDets.get(position).put("CHECKED","0");

                                            String progressdialog_message=getString(R.string.put_back_good);
                                            extras.put("STATUS","REMOVE");
                                            extras.put("user_id",""+user_id);
                                            // The id is taken from the row's TextView, which
                                            // getView filled from SELL_DET_ID.
                                            extras.put("SELL_DET_ID",""+sell_det_id.getText().toString());
                                            extras.put("today", date);

                                            Request request = new Request("loadupGood",  extras, loadup.this, true,progressdialog_message,true);
                                            request.delegate = loadup.this;
                                            request.execute();
                                        }
                                        else {
                                            listView_loadup.invalidateViews();
                                        }
                                    } else {
                                        Log.v("testentered","4");
                                        // Loading sets CHECKED to "1" ahead of the reply, as in
                                        // the put-back branch.
                                        sellDets.get(position).put("CHECKED","1");

                                        String progressdialog_message=getString(R.string.take_good);
                                        extras.put("STATUS","ADD");
                                        extras.put("user_id",""+user_id);
                                        extras.put("SELL_DET_ID",""+sell_det_id.getText().toString());
                                        extras.put("today", date);

                                        Request request = new Request("loadupGood",  extras, loadup.this, true,progressdialog_message,true);
                                        request.delegate = loadup.this;
                                        request.execute();
                                    }
                                }

                            }
                        });

                        v.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                Intent intent = new Intent(loadup.this, goodedit.class);
                                // GOOD_ID must parse as an integer. Failure throws inside the
                                // listener, outside the getView try block.
                                intent.putExtra("good_id", Integer.parseInt(sellDets.get(position).get("GOOD_ID")));
                                intent.putExtra("host", host);
                                intent.putExtra("user_id", user_id);

                                startActivity(intent);


                                // Returning true keeps the click listener from also firing after a
                                // long click.
                                return true;
                            }
                        });




                    } catch (Exception e) {
                        // Errors while binding a row are only logged, and the partly bound view is
                        // still returned.
                        Log.v("catching errors", e.getMessage());
                    }
                }



                // Title rows and item rows are built from different layouts.
                return v;
            }

        };

        listView_loadup.setAdapter(adapter);
    }

    /**
     * Returns the on-screen child for a visible position, or else a new view from the adapter that
     * is not attached to the list. For example, with the first visible row at 4 and 6 children,
     * positions 4 to 9 map to children 0 to 5, and position 12 gets a freshly built view.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}
