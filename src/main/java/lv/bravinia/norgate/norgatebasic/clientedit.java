/*
 * Shows one client's details for viewing or editing. It reads the client row from the local
 * CLIENTS table through DBManager and loads a list of extra entries in the background. onCreate
 * fills the form, wires the save button and starts the getClientsExtraDB load. The results of that
 * load, of a saveClient request and of a note-file lookup all come back through processFinish,
 * which branches on the request name. Saving writes the local row first; with a network it also
 * sends a saveClient request and closes only on a success reply, and without one it closes at once
 * with the row marked MODIFIED.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements AsyncResponse so the Request and Background tasks started here can hand their results
 * back to processFinish.
 */
public class clientedit extends AppCompatActivity implements AsyncResponse {

    /**
     * Built in the list click handler for a note and started later in processFinish once
     * getNotesFiles returns, so it must be set before that request is sent; a second tap before
     * the reply replaces it.
     */
    Intent intent;

    ListView listView_clientedit_summary;

    private String host;
    /**
     * client_id comes from the launching intent's extras; a value above zero loads an existing row
     * and its extra data, while zero or less skips both and leaves the form empty.
     */
    private int user_id,client_id;
    /**
     * Read from shared preferences; 0 makes the form read-only and hides the save button, and any
     * other value allows editing.
     */
    private int admin=0;

    /**
     * Filter for the CLIENTS lookup, holding only CLIENT_ID as a string.
     */
    private Map<String,String> map = new HashMap<>();

    /**
     * Requests with names other than the three handled here are ignored. Any exception, such as a
     * missing response object or a non-numeric success value, is caught and printed, so a failed
     * save leaves the screen open with no dialog.
     */
    @Override
    public void processFinish(String output,String request_name,List<HashMap<String,String>> SQLresults){
        try{
            if (request_name.equals("saveClient") ) {
                Map<String, String> result = new HashMap<>();
                // The keys of the response object are copied into a string map; only success is
                // read, and it must parse as an integer.
                JSONObject jsono = new JSONObject(output).getJSONObject("response");
                Iterator<String> values = jsono.keys();
                while(values.hasNext()) {
                    String key = values.next();
                    result.put(key, jsono.getString(key));
                }

                // success equal to 1 closes the screen; any other number shows an error dialog and
                // keeps the entered data for another try.
                if(Integer.parseInt(result.get("success"))==1){
                    finish();
                }else{
                    AlertDialog alertdialog = new AlertDialog.Builder(clientedit.this).create();
                    alertdialog.setTitle("Kļūda");
                    alertdialog.setMessage("Ievades dati nav pareizi");
                    alertdialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertdialog.show();
                }
            }else if(request_name.equals("getClientsExtraDB")){
                showClientsExtra(SQLresults);
            }else if(request_name.equals("getNotesFiles")) {
                // The raw server output is passed on unparsed as the urls extra of the intent
                // prepared by the note click handler.
                intent.putExtra("urls", output);
                startActivity(intent);
            }



        }catch(Exception e){
            System.out.println(e);
        }
    }



    /**
     * Requires extras on the launching intent, because client_id is read from them. host, user_id
     * and ADMIN come from the MyPrefsFile preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientedit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.client_edit));

        final Intent i = getIntent();

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);

        host=prefs.getString("host","");
        user_id=prefs.getInt("user_id",0);
        admin= prefs.getInt("ADMIN",0);
        Bundle extra=i.getExtras();

        client_id=extra.getInt("client_id");
        map.put("CLIENT_ID",client_id+"");

        listView_clientedit_summary =(ListView) findViewById(R.id.listView_clientedit_summary);
        LayoutInflater inflater = getLayoutInflater();
        // The form fields live in this header layout, which is the list's first row; the null
        // adapter leaves the list without data rows until showClientsExtra sets one.
        View header = inflater.inflate(R.layout.header_clientedit, null);
        listView_clientedit_summary.addHeaderView(header);
        listView_clientedit_summary.setAdapter(null);

        if (admin==0){
            findViewById(R.id.input_client_name).setEnabled(false);
            findViewById(R.id.input_reg_nr).setEnabled(false);
            findViewById(R.id.input_real_address).setEnabled(false);
            findViewById(R.id.input_mobile_phone).setEnabled(false);
            findViewById(R.id.input_email).setEnabled(false);
            findViewById(R.id.save_client).setVisibility(View.GONE);
        }

        DBManager dbManager= new DBManager(this);
        dbManager.open();

        if (client_id>0){
            // fetch matches every map entry with = joined by and, here CLIENT_ID only. The cursor
            // is read without being moved, so this relies on fetch returning it already on the
            // matching row.
            Cursor c = dbManager.fetch("CLIENTS",new String[]{"_id","CLIENT_ID","CLIENT_NAME","EMAIL","MOBILE_PHONE","REG_NR","ADDRESS","CLIENT_NAME_PAYER","MANAGER","GPS_COORDS","OBJECT_NAME"},map,"="," and ");
            String client_name=c.getString(c.getColumnIndex("CLIENT_NAME"));
            String mobile_phone=c.getString(c.getColumnIndex("MOBILE_PHONE"));
            String email=c.getString(c.getColumnIndex("EMAIL"));
            String reg_nr=c.getString(c.getColumnIndex("REG_NR"));
            String real_address=c.getString(c.getColumnIndex("ADDRESS"));
            String payer=c.getString(c.getColumnIndex("CLIENT_NAME_PAYER"));
            String manager=c.getString(c.getColumnIndex("MANAGER"));
            String gps=c.getString(c.getColumnIndex("GPS_COORDS"));
            String client_object=c.getString(c.getColumnIndex("OBJECT_NAME"));
            c.close();
            dbManager.close();
            TextView name=(TextView)findViewById(R.id.input_client_name);
            name.setText(client_name);
            TextView phone=(TextView)findViewById(R.id.input_mobile_phone);
            phone.setText(mobile_phone);
            TextView emails=(TextView)findViewById(R.id.input_email);
            emails.setText(email);
            TextView reg=(TextView)findViewById(R.id.input_reg_nr);
            reg.setText(reg_nr);
            TextView address=(TextView)findViewById(R.id.input_real_address);
            address.setText(real_address);
            TextView payers=(TextView)findViewById(R.id.payer);
            payers.setText(payer);
            TextView managers=(TextView)findViewById(R.id.manager);
            managers.setText(manager);
            TextView gpss=(TextView)findViewById(R.id.gps);
            gpss.setText(gps);
            TextView objects=(TextView)findViewById(R.id.object);
            objects.setText(client_object);

        }

        Button save_client = (Button) findViewById(R.id.save_client);
        save_client.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("SUCCESS");
                // Builds the column values from the five editable fields plus CLIENT_ID, and
                // matches the row to update by CLIENT_ID.
                Map<String,String> content_values=new HashMap<String,String>();
                Map<String,String> condition_values=new HashMap<String,String>();
                DBManager dbManager= new DBManager(clientedit.this);
                dbManager.open();
                TextView client_name=(TextView) findViewById(R.id.input_client_name);
                TextView reg_nr=(TextView) findViewById(R.id.input_reg_nr);
                TextView real_address=(TextView) findViewById(R.id.input_real_address);
                TextView email=(TextView) findViewById(R.id.input_email);
                TextView mobile_phone=(TextView) findViewById(R.id.input_mobile_phone);
                content_values.put("CLIENT_NAME",client_name.getText().toString());
                content_values.put("REG_NR",reg_nr.getText().toString());
                content_values.put("ADDRESS",real_address.getText().toString());
                content_values.put("EMAIL",email.getText().toString());
                content_values.put("MOBILE_PHONE",mobile_phone.getText().toString());
                content_values.put("CLIENT_ID",client_id+"");
                condition_values.put("CLIENT_ID",client_id+"");
                // MODIFIED is 0 when the change goes to the server right away and 1 when it is
                // saved only locally, which marks rows not yet sent.
                if(dbManager.isNetworkAvailable()){
                    content_values.put("MODIFIED","0");
                }else{
                    content_values.put("MODIFIED","1");
                }
                // The local row is updated before any server call, so the edit is kept even if the
                // request fails.
                dbManager.update("CLIENTS",content_values,condition_values,"=","or");

                if(dbManager.isNetworkAvailable()){
                    //Update web
                    content_values.put("user_id",user_id+"");

                    // content_values now also carries user_id, so the server gets the client
                    // fields, CLIENT_ID, MODIFIED and user_id; the screen closes later in
                    // processFinish on success.
                    String message=getString(R.string.saving_client);
                    Request request = new Request("saveClient",content_values, clientedit.this,true,message,true);
                    request.delegate=clientedit.this;
                    request.execute();
                }else{
                    // Offline, the screen closes right after the local update.
                    finish();
                }
                dbManager.close();
            }

        });
        dbManager.close();
        // Load additional client data
        if(client_id>0){
            // The rows come back through processFinish as getClientsExtraDB and are shown by
            // showClientsExtra.
            Map<String,String> map = new HashMap<String,String>();
            map.put("CLIENT_ID",client_id+"");
            Background request = new Background("getClientsExtraDB",map,this,getWindow().getDecorView().getRootView(),getString(R.string.loading_additional_data),true);
            request.delegate=this;
            request.execute();
        }
    }

    /**
     * The up arrow only closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each row map must hold IS_TITLE. Title rows ('1') need TITLE; other rows need IN_ACTIVE,
     * TITLE, numeric FILE_COUNT and NOTE_ID, with numeric USER_ID when NOTE_ID is not '0' and
     * CAR_ID when it is. The getView override inflates a fresh view for every row and picks one of
     * two layouts.
     */
    public void showClientsExtra(final List<HashMap<String, String>> values){
        String[] from = new String[] {"TITLE"};
        int[] to = new int[] { R.id.title};
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SimpleAdapter notificaton_adapter = new SimpleAdapter(clientedit.this, values, R.layout.clientaddition_list, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View v;
                // '1' marks a section title row, shown in the title layout with only its TITLE
                // text.
                if(values.get(position).get("IS_TITLE").equals("1")){
                    v = inflater.inflate(R.layout.stock_title_list, null);
                    final TextView text_view = (TextView) v.findViewById(R.id.stock_name);
                    text_view.setText(values.get(position).get("TITLE"));
                }else{
                    v = inflater.inflate(R.layout.clientaddition_list, null);
                    // Rows with IN_ACTIVE 'T' get a red background.
                    if(values.get(position).get("IN_ACTIVE").equals("T")){
                        v.setBackgroundColor(Color.parseColor("#FF0000"));
                    }
                    final TextView title = (TextView) v.findViewById(R.id.title);
                    title.setText(values.get(position).get("TITLE"));
                    final TextView file_count = (TextView) v.findViewById(R.id.IMAGE_COUNT);
                    final ImageView picture = (ImageView) v.findViewById(R.id.IMAGE_COUNT_IMAGE);
                    // The count and its icon become visible only when FILE_COUNT is above zero:
                    // '3' shows 3 with the icon, while '0' keeps the layout's default visibility.
                    if(Integer.parseInt(values.get(position).get("FILE_COUNT"))>0){
                        file_count.setText(values.get(position).get("FILE_COUNT"));
                        file_count.setVisibility(View.VISIBLE);
                        picture.setVisibility(View.VISIBLE);
                    }
                }
                return v;
            }
        };

        listView_clientedit_summary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int _position, long id) {
                // The list has one header view, so list position 1 is values index 0. Tapping the
                // header gives -1, which is ignored.
                int position=_position-1;
                if(position<0){
                    return;
                }
                DBManager dbManager= new DBManager(clientedit.this);

                // A nonzero NOTE_ID opens the note only with a network, because the file list is
                // fetched from the server first; offline the tap does nothing. Rows with NOTE_ID
                // '0' open the car editor when CAR_ID is nonzero, and otherwise nothing happens.
                if(!values.get(position).get("NOTE_ID").equals("0")){
                    if(dbManager.isNetworkAvailable()){
                        intent = new Intent(lv.bravinia.norgate.norgatebasic.clientedit.this, lv.bravinia.norgate.norgatebasic.notesactivity.class);
                        // This intent is not started here; processFinish starts it after
                        // getNotesFiles adds the file list.
                        intent.putExtra("SELL_DOC_ID",0);

                        intent.putExtra("NOTE_ID", Integer.parseInt(values.get(position).get("NOTE_ID")));
                        intent.putExtra("CLIENT_ID", client_id);
                        intent.putExtra("NOTE",values.get(position).get("TITLE"));
                        Log.v("USERO",values.get(position).get("NOTE_ID"));
                        // Editing is allowed only when the note's USER_ID equals the logged-in
                        // user_id, passed on as the string '1' or '0'.
                        if(user_id==Integer.parseInt(values.get(position).get("USER_ID"))){
                            intent.putExtra("can_edit","1");
                        }else{
                            intent.putExtra("can_edit","0");
                        }


                        Map<String,String> map=new HashMap<String,String>();
                        map.put("NOTE_ID",values.get(position).get("NOTE_ID"));
                        String message=getString(R.string.searching_pictures);
                        Request request = new Request("getNotesFiles",map,clientedit.this,true,message,true);
                        request.delegate=clientedit.this;
                        request.execute();
                    }
                }else{
                    if(!values.get(position).get("CAR_ID").equals("0")) {
                        intent = new Intent(lv.bravinia.norgate.norgatebasic.clientedit.this, lv.bravinia.norgate.norgatebasic.caredit.class);
                        intent.putExtra("car_id", Integer.parseInt(values.get(position).get("CAR_ID")));
                        startActivity(intent);
                    }
                }
            }
        });

        listView_clientedit_summary.setAdapter(notificaton_adapter);

    }
}
