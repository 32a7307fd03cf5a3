/*
 * Login screen for the app: it restores the last login from the local USERS table, sends a new
 * login to the server, and then hands a filled intent over to BraviNia. onCreate reads USERS
 * through DBManager to prefill the host and username fields, feeds their autocomplete lists, and
 * launches BraviNia straight away for a row still marked LOGGED. The login button runs only when
 * six runtime permissions are granted; it stores the host, makes sure a device id exists and sends
 * a "login" Request whose reply comes back to processFinish through the AsyncResponse delegate.
 * processFinish parses the reply, caches the user settings and the lunch and day-start state in
 * the MyPrefsFile preferences, may start MyService, and passes the BraviNia intent to OfflineNew.
 * Permissions are requested one at a time, and onRequestPermissionsResult asks for the next
 * missing one and can trigger the login click once by itself.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * Host and username inputs whose suggestion lists come from the distinct HOST and USERNAME
     * values stored in USERS.
     */
    AutoCompleteTextView host_server;
    AutoCompleteTextView username;
    EditText password;

    /**
     * host_server_string is copied from the host field when the login button is clicked, and
     * processFinish writes that copy to preferences and the intent, so a later edit to the field
     * does not change it; user is read from the username field only after a successful reply.
     */
    String host_server_string, user, PID;
    int admin;

    String trader_type;
    String android_menu;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    /**
     * processFinish resets these three to 0 before parsing, and user_id > 0 afterwards is the
     * single test for a successful login.
     */
    int user_id,location_id,user_stock_id;
    Button btn;
    /**
     * Set by onUserInteraction and never reset, so once the user has touched this screen every
     * later onResume clears the LOGGED flags.
     */
    boolean userIsInteracting = false;
    /**
     * Backing lists for the two autocomplete adapters; onCreate clears them before filling them
     * from the database.
     */
    ArrayList<String> HOSTNAMES = new ArrayList<String>(){};
    ArrayList<String> USERNAMES= new ArrayList<String>(){};
    /**
     * Lets onRequestPermissionsResult perform the automatic login click at most once for this
     * activity instance.
     */
    private boolean threadpermission = true;
    /**
     * Defaults used when the login reply lacks a key; they are fields, so a value from an earlier
     * reply in the same instance also survives a reply that omits the key. IGNORE_GPS "0" leads
     * processFinish to start MyService. The click handler reads its own local token and deviceId
     * rather than these fields.
     */
    String token = "", deviceId = "", IGNORE_GPS = "0", CAN_EDIT_GOODS = "0",BATCH_NUMBER = "0",CAN_CHANGE_LOCATIONS = "0",PLUGIN_GOOD_STOCK_AMOUNT= "0";
    int default_client_id = 0;
    /**
     * Lunch settings with text defaults; processFinish overwrites them from the reply when
     * present, writes them to preferences and passes them to BraviNia.
     */
    String IS_LUNCH_TIME="F";
    String ACTIVATE_AFTER="00:00";
    String LUNCH_LENGTH="00:00";

    /**
     * Returns true without adding any items, so this screen contributes nothing to the options
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        host_server = (AutoCompleteTextView) findViewById(R.id.input_host);
        username = (AutoCompleteTextView) findViewById(R.id.input_username);
        password = (EditText) findViewById(R.id.input_password);

        //fetch device token
        try {
            // The token can still be null at this point; the try block keeps a failing lookup from
            // stopping the screen setup, and the click handler fetches the token again anyway.
            token = FirebaseInstanceId.getInstance().getToken();
            Log.v("tokenito", "Refreshed token: " + token);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //fetch last username
        DBManager dbManager = new DBManager(this);
        // The database stays open through the three queries below and is closed only after the
        // startup permission checks.
        dbManager.open();
        Map<String, String> variables = new HashMap<String, String>();
        String action = "=";
        String statusString = "OR";
        Cursor c = dbManager.fetchRaw("SELECT * FROM USERS  WHERE LASTLOGGED = '1'", variables, action, statusString);
        // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is
        // true at once, the loop body is skipped and both fields stay empty.
        c.moveToFirst();

        // Auto-login: any row marked both LASTLOGGED and LOGGED starts BraviNia directly with
        // the values cached at the last login. This screen still finishes setting itself up
        // underneath it.
        while (!c.isAfterLast()) {

            // LOGGED "1" means the cached session is still open; onResume sets it back to "0" once
            // the user has interacted with this screen.
            if(c.getString(c.getColumnIndex("LOGGED")).equals("1")){

                                Intent intent = new Intent(this, BraviNia.class);

                                // The host is lowercased here just as it is when the login click
                                // and processFinish store it.
                                intent.putExtra("host", c.getString(c.getColumnIndex("HOST")).toLowerCase());
                                intent.putExtra("username", c.getString(c.getColumnIndex("USERNAME")));
                                intent.putExtra("tradertype", c.getString(c.getColumnIndex("TRADER_TYPE")));
                                intent.putExtra("user_id", c.getInt(c.getColumnIndex("USER_ID")));
                                intent.putExtra("android_menu", c.getString(c.getColumnIndex("ANDROID_MENU")));
                                intent.putExtra("ADMIN", c.getInt(c.getColumnIndex("ADMIN")));
                                intent.putExtra("user_stock_id", c.getInt(c.getColumnIndex("USER_STOCK_ID")));
                                intent.putExtra("PID", c.getString(c.getColumnIndex("PID")));
                                intent.putExtra("DAY_STARTED", c.getInt(c.getColumnIndex("DAY_STARTED")));
                                intent.putExtra("SERVICE_DATE", c.getString(c.getColumnIndex("SERVICE_DATE")));
                                intent.putExtra("IGNORE_GPS", c.getString(c.getColumnIndex("IGNORE_GPS")));
                                intent.putExtra("CAN_EDIT_GOODS", c.getString(c.getColumnIndex("CAN_EDIT_GOODS")));
                                intent.putExtra("CAN_CHANGE_LOCATIONS", c.getString(c.getColumnIndex("CAN_CHANGE_LOCATIONS")));
                                intent.putExtra("DEFAULT_CLIENT_ID", c.getInt(c.getColumnIndex("DEFAULT_CLIENT_ID")));

                                intent.putExtra("IS_LUNCH_TIME", c.getString(c.getColumnIndex("IS_LUNCH_TIME")));
                                intent.putExtra("ACTIVATE_AFTER", c.getString(c.getColumnIndex("ACTIVATE_AFTER")));
                                intent.putExtra("LUNCH_LENGTH", c.getString(c.getColumnIndex("LUNCH_LENGTH")));

                                SharedPreferences preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                                String ign_gps = preferences.getString("IGNORE_GPS", IGNORE_GPS);

                                // Starting BraviNia does not end this loop, so the fields below
                                // are still filled and the rest of onCreate still runs.
                                startActivity(intent);

            }


            // Each flagged row overwrites the fields, so with several LASTLOGGED rows the last row
            // read is what the user sees.
            host_server.setText(c.getString(c.getColumnIndex("HOST")).toLowerCase());
            username.setText(c.getString(c.getColumnIndex("USERNAME")));

            c.moveToNext();

        }
        c.close();

        //fetch database host names list
        Map<String, String> variables2 = new HashMap<String, String>();
        // Distinct hosts of all stored users become the suggestion list of the host field.
        Cursor companies = dbManager.fetchRaw("SELECT DISTINCT HOST FROM USERS", variables2, "=", "");
        companies.moveToFirst();
        HOSTNAMES.clear();

        while (!companies.isAfterLast()) {

            HOSTNAMES.add(companies.getString(companies.getColumnIndex("HOST")));
            companies.moveToNext();

        }

        companies.close();

        ArrayAdapter<String> hostnames_adapter =
                new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_row, HOSTNAMES);

        host_server.setAdapter(hostnames_adapter);

        //get usernames
        Map<String, String> variables3 = new HashMap<String, String>();
        // Same pattern for usernames: every distinct stored USERNAME becomes a suggestion in the
        // username field.
        Cursor users = dbManager.fetchRaw("SELECT DISTINCT USERNAME FROM USERS", variables3, "=", "");
        users.moveToFirst();
        USERNAMES.clear();

        while (!users.isAfterLast()) {

            USERNAMES.add(users.getString(users.getColumnIndex("USERNAME")));
            users.moveToNext();

        }

        users.close();

        ArrayAdapter<String> usernames_adapter =
                new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_row, USERNAMES);

        username.setAdapter(usernames_adapter);

        // The button is kept in a field because processFinish re-enables it on failure and
        // onRequestPermissionsResult clicks it programmatically.
        btn = (Button) findViewById(R.id.btn_login);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //ask for permission

                int permbooksPermCheckReponse = checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
                // checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) for a granted
                // permission, which is what every comparison with 0 below tests.
                int permgpsCheckReponse = checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                int permphoneCheckReponse = checkCallingOrSelfPermission("android.permission.CALL_PHONE");
                int permnfcCheckReponse = checkCallingOrSelfPermission("android.permission.NFC");
                int permcameracheckresponse = checkCallingOrSelfPermission("android.permission.CAMERA");
                int phoneStateCheck = checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");

                // The login request is sent only when all six permissions are granted; otherwise
                // the else-if chain below asks for the first one still missing.
                if ((permbooksPermCheckReponse == 0) && (permgpsCheckReponse == 0) && (permphoneCheckReponse == 0) && (permnfcCheckReponse == 0) && (permcameracheckresponse == 0) && (phoneStateCheck == 0)) {

                    // Captured now so that processFinish, which runs later, uses the host the
                    // request was made for.
                    host_server_string = host_server.getText().toString();

                    //login
                    String username_string = username.getText().toString();
                    String password_string = password.getText().toString();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username_string);
                    params.put("password", password_string);

                    SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();

                    // The host is saved before the request is sent, so it stays in preferences
                    // even if the login then fails.
                    editor.putString("host", host_server_string.toLowerCase());
                    editor.apply();

                    // A fresh token is read here and sent only when it is non-null and non-empty;
                    // otherwise params has no token key at all.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null && !token.isEmpty()) {
                        params.put("token", token);
                    }

                    //generating a device id - if it already exists, use existing one
                    SharedPreferences preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    // The device id is created once as a 16-digit random string and saved under
                    // DEVICE_ID, so later reads of that preference return the same value.
                    String deviceId = preferences.getString("DEVICE_ID", "");
                    if (deviceId.equals("")) {
                        deviceId = random();
                        editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                        editor.putString("DEVICE_ID", deviceId);
                        editor.apply();
                    }

                    Log.v("DEVICE_ID", deviceId);

                    // Pointing delegate at this activity routes the server reply to processFinish,
                    // where all further handling happens.
                    Request task = new Request("login", params, MainActivity.this, true, getString(R.string.logging_in), true);
                    task.delegate = MainActivity.this;
                    task.execute();
                    // The button stays disabled while the request is in flight; processFinish
                    // enables it again on every failure path.
                    btn.setEnabled(false);
                    Log.v("Permission Accepted", "1");


                } else if(permbooksPermCheckReponse != 0){
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                    Log.v("Permission Accepted", "2");
                } else if(permgpsCheckReponse != 0){
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                    Log.v("Permission Accepted", "3");
                } else if(permphoneCheckReponse != 0){
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.CALL_PHONE"}, 1);
                    Log.v("Permission Accepted", "4");
                } else if(permnfcCheckReponse != 0){
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.NFC"}, 1);
                    Log.v("Permission Accepted", "5");
                } else if(permcameracheckresponse != 0){
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.CAMERA"}, 1);
                    Log.v("Permission Accepted", "6");
                } else if(phoneStateCheck != 0){
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
                    Log.v("Permission Accepted", "6");
                }



            }

        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // With nothing focused yet this call does nothing, because hideSoftKeyboard checks
        // getCurrentFocus first.
        hideSoftKeyboard();

        // The same chain runs at startup so that permission prompts begin before the first click
        // on login.
        int permbooksPermCheckReponse = checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
        int permgpsCheckReponse = checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
        int permphoneCheckReponse = checkCallingOrSelfPermission("android.permission.CALL_PHONE");
        int permnfcCheckReponse = checkCallingOrSelfPermission("android.permission.NFC");
        int permcameracheckresponse = checkCallingOrSelfPermission("android.permission.CAMERA");
        int phoneStateCheck = checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");

        if(permbooksPermCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
        } else if(permgpsCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        } else if(permphoneCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CALL_PHONE"}, 1);
        } else if(permnfcCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.NFC"}, 1);
        } else if(permcameracheckresponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1);
        } else if(phoneStateCheck != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
        }
        dbManager.close();

        Button enBtn = (Button) findViewById(R.id.setEN);
        Button lvBtn = (Button) findViewById(R.id.setLV);

        enBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Log.v("setLanguage","EN");
                // The English handler changes the JVM default locale and both the application and
                // activity resource configurations, then finishes and restarts this activity so
                // its layout reloads with the new strings; the restart runs onCreate again,
                // including the auto-login check.
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Resources resources = getResources();
                resources.updateConfiguration(config, resources.getDisplayMetrics());

                //code for restart
                finish();
                startActivity(getIntent());

            }

        });

        lvBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Log.v("setLanguage","LV");

                // Unlike the English handler, this one leaves Locale.getDefault unchanged and only
                // updates the resource configurations before restarting the activity.
                Locale locale = new Locale("lv");
                Configuration config = new Configuration();
                config.locale = locale;
                getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Resources resources = getResources();
                resources.updateConfiguration(config, resources.getDisplayMetrics());

                //code for restart
                finish();
                startActivity(getIntent());

            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so the call is skipped.
        if(getCurrentFocus() != null){
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Receives the raw login reply in s, which must be a JSON object whose "response" array holds
     * one or more user records.
     */
    @Override
    public void processFinish(String s, String request, List<HashMap<String, String>> rows) {

        // Becomes 1 when any record has USER_ID "0" or a non-zero ERROR; it decides which failure
        // dialog appears when no valid user_id is found.
        int intError = 0;

        // Lunch and day-start values taken only from this reply; they are locals, so a key that is
        // absent falls back to these defaults rather than an earlier reply.
        String L_NOW = "F";
        int L_HOUR = 0;
        int L_MINUTE = 0;
        int T_Lunched = 0;

        String ST_HOUR = "";
        String ST_MINUTE = "";
        String DAY_STARTED = "";
        int int_day_started = 0;

        try {

            // A reply that is not valid JSON, or that has no "response" array, throws into the
            // catch block at the end.
            String jsonString = s.trim();
            Log.v("logging_output", jsonString);

            JSONObject jObjects = new JSONObject(jsonString);
            JSONArray jArrays = jObjects.getJSONArray("response");

            // Resetting here keeps a user id from an earlier reply from making this one look
            // successful.
            user_id=0;
            user_stock_id=0;
            location_id=0;

            // Records are processed in order and later valid records overwrite values from earlier
            // ones.
            for(int i = 0; i < jArrays.length(); i++){
                Log.e("MediaPlayer", "Response 1");
                Log.e("MediaPlayer USER_ID", jArrays.getJSONObject(i).getString("USER_ID"));
                Log.e("MediaPlayer ERROR", jArrays.getJSONObject(i).getString("ERROR"));
                if (jArrays.getJSONObject(i).getString("USER_ID").equals("0") || !jArrays.getJSONObject(i).getString("ERROR").equals("0")) {
                    intError = 1;
                } else {
                    //response without error and with a valid user

                    if (!jArrays.getJSONObject(i).getString("USER_ID").equals("null")) {
                        user_id = Integer.parseInt(jArrays.getJSONObject(i).getString("USER_ID"));
                    }
                    Log.e("MediaPlayer USER_ID SUCCESS", jArrays.getJSONObject(i).getString("USER_ID"));
                    trader_type = jArrays.getJSONObject(i).getString("TRADER_TYPE");
                    // The username comes from the text field, not from the reply.
                    user = username.getText().toString();
                    android_menu = jArrays.getJSONObject(i).getString("ANDROID_MENU");
                    // TRADER_TYPE, ANDROID_MENU, ADMIN, PID and DAY_STARTED are read without has
                    // checks, so a valid record missing any of them throws into the catch block,
                    // which re-enables the button without showing a dialog.
                    admin = jArrays.getJSONObject(i).getInt("ADMIN");
                    if (!jArrays.getJSONObject(i).getString("USER_STOCK_ID").equals("null")) {
                        user_stock_id = Integer.parseInt(jArrays.getJSONObject(i).getString("USER_STOCK_ID"));
                    }

                    // LOCATION_ID is optional; when absent or null, location_id stays 0.
                    if (jArrays.getJSONObject(i).has("LOCATION_ID") && !jArrays.getJSONObject(i).getString("LOCATION_ID").equals("null")) {
                        location_id = Integer.parseInt(jArrays.getJSONObject(i).getString("LOCATION_ID"));
                    }

                    PID = jArrays.getJSONObject(i).getString("PID");

                    // Each optional key below replaces the field only when present; otherwise the
                    // field keeps its default or the value from an earlier reply.
                    if (jArrays.getJSONObject(i).has("IGNORE_GPS")) {
                        IGNORE_GPS = jArrays.getJSONObject(i).getString("IGNORE_GPS");
                    }

                    if (jArrays.getJSONObject(i).has("CAN_EDIT_GOODS")) {
                        CAN_EDIT_GOODS = jArrays.getJSONObject(i).getString("CAN_EDIT_GOODS");
                    }

                    if (jArrays.getJSONObject(i).has("BATCH_NUMBER")) {
                        BATCH_NUMBER = jArrays.getJSONObject(i).getString("BATCH_NUMBER");
                    }

                    if (jArrays.getJSONObject(i).has("CAN_CHANGE_LOCATIONS")) {
                        CAN_CHANGE_LOCATIONS = jArrays.getJSONObject(i).getString("CAN_CHANGE_LOCATIONS");
                    }

                    if (jArrays.getJSONObject(i).has("DEFAULT_CLIENT_ID")) {
                        default_client_id = jArrays.getJSONObject(i).getInt("DEFAULT_CLIENT_ID");
                    }

                    if (jArrays.getJSONObject(i).has("PLUGIN_GOOD_STOCK_AMOUNT")) {
                        PLUGIN_GOOD_STOCK_AMOUNT = jArrays.getJSONObject(i).getString("PLUGIN_GOOD_STOCK_AMOUNT");
                    }

                    if (jArrays.getJSONObject(i).has("IS_LUNCH_TIME")) {
                        IS_LUNCH_TIME = jArrays.getJSONObject(i).getString("IS_LUNCH_TIME");
                    }

                    if (jArrays.getJSONObject(i).has("ACTIVATE_AFTER")) {
                        ACTIVATE_AFTER = jArrays.getJSONObject(i).getString("ACTIVATE_AFTER");
                    }

                    if (jArrays.getJSONObject(i).has("LUNCH_LENGTH")) {
                        LUNCH_LENGTH = jArrays.getJSONObject(i).getString("LUNCH_LENGTH");
                    }

                    // The start time arrives as two strings, and they are used only if both end up
                    // non-empty.
                    if (jArrays.getJSONObject(i).has("START_HOUR")) {
                        ST_HOUR = jArrays.getJSONObject(i).getString("START_HOUR");
                    }

                    if (jArrays.getJSONObject(i).has("START_MINUTE")) {
                        ST_MINUTE = jArrays.getJSONObject(i).getString("START_MINUTE");
                    }

                    if (jArrays.getJSONObject(i).has("TODAY_LUNCHED")) {
                        T_Lunched = jArrays.getJSONObject(i).getInt("TODAY_LUNCHED");
                    }

                    if (jArrays.getJSONObject(i).has("LUNCHING_NOW")) {
                        L_NOW = jArrays.getJSONObject(i).getString("LUNCHING_NOW");
                    }

                    if (jArrays.getJSONObject(i).has("LUNCHING_HOUR")) {
                        L_HOUR = jArrays.getJSONObject(i).getInt("LUNCHING_HOUR");
                    }

                    if (jArrays.getJSONObject(i).has("LUNCHING_MINUTE")) {
                        L_MINUTE = jArrays.getJSONObject(i).getInt("LUNCHING_MINUTE");
                    }

                    // DATE becomes the SERVICE_DATE extra and is empty when absent.
                    if (jArrays.getJSONObject(i).has("DATE")) {
                        DAY_STARTED = jArrays.getJSONObject(i).getString("DATE");
                    } else {
                        DAY_STARTED = "";
                    }

                    int_day_started = jArrays.getJSONObject(i).getInt("DAY_STARTED");

                }
            }

            Log.v("intError", "" + jArrays.toString());

            //save user ID
            if (user_id > 0) {
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();

                editor.putString("host", host_server_string.toLowerCase());
                editor.putInt("user_id", user_id);
                editor.putInt("DEFAULT_CLIENT_ID", default_client_id);

                editor.putInt("user_stock_id", user_stock_id);

                editor.putInt("location_id", location_id);

                editor.putString("IGNORE_GPS", IGNORE_GPS);

                editor.putString("CAN_EDIT_GOODS", CAN_EDIT_GOODS);

                editor.putString("BATCH_NUMBER", BATCH_NUMBER);

                editor.putString("CAN_CHANGE_LOCATIONS", CAN_CHANGE_LOCATIONS);

                editor.putString("PLUGIN_GOOD_STOCK_AMOUNT", PLUGIN_GOOD_STOCK_AMOUNT);

                editor.putString("IS_LUNCH_TIME", IS_LUNCH_TIME);

                editor.putString("ACTIVATE_AFTER", ACTIVATE_AFTER);

                editor.putString("LUNCH_LENGTH", LUNCH_LENGTH);
                // DAY_STARTED is stored as text here, while the intent below carries it as an int.
                editor.putString("DAY_STARTED", String.valueOf(int_day_started));

                Log.v("LUNCHING_NOW", ""+L_NOW);

                // When the reply says lunch is in progress ("T"), its start hour and minute are
                // stored with seconds 0; any other value writes zeros, clearing lunch state left
                // from an earlier session.
                if (L_NOW.equals("T")) {

                    editor.putInt("startedLunchIsStarted", 1);

                    editor.putInt("startedLunchAtHours", L_HOUR);
                    editor.putInt("startedLunchAtMinute", L_MINUTE);
                    editor.putInt("startedLunchAtSeconds", 0);
                }else{

                    editor.putInt("startedLunchIsStarted", 0);

                    editor.putInt("startedLunchAtHours", 0);
                    editor.putInt("startedLunchAtMinute", 0);
                    editor.putInt("startedLunchAtSeconds", 0);
                }

                if (T_Lunched > 0){
                    // A positive TODAY_LUNCHED stores today's date as dd.MM.yyyy, for example
                    // 05.03.2024; otherwise endedlunch is emptied.
                    editor.putString("endedlunch", new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()));
                }else{
                    editor.putString("endedlunch", "");
                }

                // Day-start values are cleared first and overwritten only if both parts came back.
                editor.putString("startedDayForLunch", "");

                editor.putInt("startedAtHour", 0);
                editor.putInt("startedAtMinute", 0);
                editor.putInt("startedAtSeconds", 0);


                if(!ST_HOUR.equals("") && !ST_MINUTE.equals("")) {

                    // With START_HOUR "08" and START_MINUTE "30" this stores 8 and 30 and today's
                    // date as dd/MM/yyyy, a different separator than endedlunch; non-numeric text
                    // makes parseInt throw into the catch block before apply runs.
                    editor.putInt("startedAtHour", Integer.parseInt(ST_HOUR));
                    editor.putInt("startedAtMinute", Integer.parseInt(ST_MINUTE));

                    editor.putString("startedDayForLunch", new SimpleDateFormat("dd/MM/yyyy").format(new Date()).toLowerCase());
                }

                editor.putInt("ADMIN", admin);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already see these values.
                editor.apply();


                Log.v("IGNORING_GPS", IGNORE_GPS);

                //check if GPS logging is turned on
                if (IGNORE_GPS.equals("0")) {
                    //start gps service
                    startService(new Intent(this, MyService.class));
                }


                //launch trader if logged in correctly
                Intent intent = new Intent(this, BraviNia.class);

                intent.putExtra("host", host_server_string.toLowerCase());
                intent.putExtra("username", user);
                intent.putExtra("tradertype", trader_type);
                intent.putExtra("user_id", user_id);
                intent.putExtra("android_menu", android_menu);
                intent.putExtra("ADMIN", admin);
                intent.putExtra("user_stock_id", user_stock_id);
                intent.putExtra("PID", PID);
                intent.putExtra("DAY_STARTED", int_day_started);
                intent.putExtra("SERVICE_DATE", DAY_STARTED);
                intent.putExtra("IGNORE_GPS", IGNORE_GPS);
                intent.putExtra("CAN_EDIT_GOODS", CAN_EDIT_GOODS);
                intent.putExtra("BATCH_NUMBER", BATCH_NUMBER);
                intent.putExtra("CAN_CHANGE_LOCATIONS", CAN_CHANGE_LOCATIONS);
                intent.putExtra("DEFAULT_CLIENT_ID", default_client_id);
                intent.putExtra("IS_LUNCH_TIME", IS_LUNCH_TIME);
                intent.putExtra("ACTIVATE_AFTER", ACTIVATE_AFTER);
                intent.putExtra("LUNCH_LENGTH", LUNCH_LENGTH);

                // BraviNia is not started directly here: the intent and user id are handed to
                // OfflineNew together with the host text as the field holds it now, and this
                // method does not start the intent itself.
                OfflineNew ofline = new OfflineNew(this,getWindow().getDecorView().getRootView(),host_server.getText().toString(),0);
                ofline.putUser(user_id);
                ofline.putIntent(intent);
                ofline.execute();

            } else if (intError > 0) {

                // Reached when no record had a usable user id and at least one record had USER_ID
                // "0" or a non-zero ERROR; the user sees the host-not-found message.
                Log.e("MediaPlayer",host_server_string);

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();

                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(getString(R.string.host_not_found));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                // Re-enabled so the user can correct the input and try again.
                btn.setEnabled(true);
            } else {

                //dialog that the username is incorrect
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(getString(R.string.invalid_username_or_password));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                btn.setEnabled(true);
            }

        } catch (Exception e) {
            // Any parse, missing-key or number error ends here; the button is found again and
            // enabled, and no dialog is shown.
            Button btn = (Button) this.findViewById(R.id.btn_login);
            btn.setEnabled(true);
            System.out.println(e);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // The first onResume after onCreate sees false and changes nothing; after the user has
        // interacted, returning here sets LOGGED to "0" through DBManager.update with an empty
        // condition map, so the next onCreate does not auto-login from those rows.
        if (userIsInteracting){
            Map<String, String> variables = new HashMap<String, String>();
            variables.put("LOGGED", "0");
            DBManager dbManager = new DBManager(this);
            dbManager.open();
            dbManager.update("USERS", variables, new HashMap<String, String>(), "=", "or");
            dbManager.close();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called by the framework for touch, key and trackball events on this activity.
        userIsInteracting = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        Log.v("requestCode", ""+requestCode);
        Log.v("permissions", ""+permissions);
        switch (requestCode) {
            default:
                Log.v("default", ""+requestCode);

                break;
        }
        // Only the first entry of the result is checked, which matches the single permission each
        // request here asks for.
        if(grantResults.length > 0 && grantResults[0] == 0)
            Toast.makeText(this, getString(R.string.thanks_for_permissions), Toast.LENGTH_SHORT).show();

        // After each answer the next missing permission is requested, continuing the one-at-a-time
        // chain started in onCreate.
        int permbooksPermCheckReponse = checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
        int permgpsCheckReponse = checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
        int permphoneCheckReponse = checkCallingOrSelfPermission("android.permission.CALL_PHONE");
        int permnfcCheckReponse = checkCallingOrSelfPermission("android.permission.NFC");
        int permcameracheckresponse = checkCallingOrSelfPermission("android.permission.CAMERA");
        int phoneStateCheck = checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE");

        if(permbooksPermCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
        } else if(permgpsCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        } else if(permphoneCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CALL_PHONE"}, 1);
        } else if(permnfcCheckReponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.NFC"}, 1);
        } else if(permcameracheckresponse != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1);
        } else if(phoneStateCheck != 0){
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
        }

        // Once all six are granted and both host and username are filled in, the login is clicked
        // automatically; threadpermission then stops later results from clicking again, and the
        // button stays disabled while the request runs.
        if ((permbooksPermCheckReponse == 0) && (permgpsCheckReponse == 0) && (permphoneCheckReponse == 0) && (permnfcCheckReponse == 0) && (permcameracheckresponse == 0) && (phoneStateCheck == 0) && threadpermission && host_server.getText().toString().length() > 0 && username.getText().toString().length() > 0){
            btn.performClick();
            threadpermission = false;
            btn.setEnabled(false);

        }


    }

    /**
     * Builds a string of exactly 16 decimal digits, each from a new Random in the range 0 to 9, so
     * leading zeros are kept and the length never changes.
     */
    public static String random() {
        final Random myRandom = new Random();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 16; i++) {

            sb.append(""+ new Random().nextInt(10));
            Log.v("testRandomBuild", ""+sb.toString());
        }


        return sb.toString();
    }


}
