/*
 * Hosts the main screen after sign-in: it reads the session from the launching intent, records the
 * user in the local USERS table and shared preferences, and swaps list fragments into one
 * container as drawer or action items are picked. Which drawer items appear comes from a JSON menu
 * map in the intent, and onCreateOptionsMenu opens the first screen, which has to come after the
 * action menu exists because setMenuItem toggles its items. Replies from Request and
 * LatestAndroidVersion return through processFinish, keyed by request tag, to post job
 * notifications, report the day's end, log out or offer an update. A timer, a location listener
 * and NFC foreground dispatch run alongside, feeding job checks, saved coordinates and tag ids
 * shown in hex and decimal.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own AsyncResponse delegate, so every network helper started here reports back to
 * processFinish.
 */
public class BraviNia extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,AsyncResponse {

    /**
     * Name from the intent; it goes into the drawer header and is one of the three keys that find
     * this user's USERS row.
     */
    private String username;
    private String tradertype;
    /**
     * Server user id, sent with job checks and logout and passed to most editor screens.
     */
    private int user_id;
    /**
     * Last job list from a notifyJob reply; each element must carry CLIENT_NAME, ID and BEGIN_TIME
     * or the outer catch drops the rest.
     */
    private JSONArray arr;
    /**
     * Ids of the job notifications this activity posted, kept so the next notifyJob reply can
     * cancel exactly those before posting the new set.
     */
    ArrayList<Integer> notifyIds = new ArrayList<Integer>();
    /**
     * Action bar menu kept from onCreateOptionsMenu; setMenuItem and the loadup watcher
     * dereference it, so both depend on that call having run.
     */
    private Menu upMenu;
    String host;
    /**
     * Flags from the intent; admin equal to 1 unlocks the new client, new car and new task items.
     */
    private int offline,admin;
    /**
     * Names of drawer items enabled by the android_menu JSON, in the order the JSON lists them;
     * the first one picks the start screen unless service is among them.
     */
    ArrayList<String> menuList = new ArrayList<String>();
    /**
     * Class of the fragment on screen; the search and cancel buttons match its name to decide
     * which search field to open or clear.
     */
    Class fragmentClass;
    Map<String, String> map = new HashMap<String, String>();
    double longitude = 0;
    double latitude = 0;
    /**
     * Default stock id; the loadup screen is refused unless it is above zero.
     */
    private int user_stock_id;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Raw JSON text of the menu map, also written into the USERS row on insert.
     */
    String android_menu;
    /**
     * Becomes 1 when the goods item is enabled and is stored in shared preferences under
     * disableGoodedit.
     */
    private int disableGoodedit=0;
    /**
     * Arms the GPS-off dialog in onProviderDisabled: the first disable event only sets it, a later
     * one shows the dialog, and pressing ok clears it.
     */
    boolean providerThread = false;
    /**
     * Flag text from the intent; only the value "0" lets configure_button request a location fix.
     */
    private String IGNORE_GPS = "0";
    /**
     * Request code for the camera permission asked before opening the scanner;
     * onRequestPermissionsResult matches on it.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Runs the ten-minute job check and sync; onDestroy cancels it.
     */
    private Timer timer;

    /**
     * Receives every network reply and branches on the request tag. The whole body sits in one
     * try, so a malformed reply or a missing JSON key is printed and dropped instead of closing
     * the activity.
     */
    @Override
    public void processFinish(String output, String requestTag, List<HashMap<String, String>> arrayMap)
    {
        try {
            if(requestTag.equals("notifyJob"))
            {
                // A notifyJob reply is a JSON object whose response array lists the user's undone
                // jobs.
                arr = new JSONObject(output).getJSONArray("response");
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Earlier job notifications are cancelled and the id list emptied before
                // reposting, so the tray holds exactly the jobs in this reply and stale ids do not
                // pile up.
                for(int i1 =0;i1<notifyIds.size();i1++)
                    notificationManager.cancel(notifyIds.get(i1));
                notifyIds = new ArrayList<Integer>();
                for(int i =0;i<arr.length();i++)
                {
                    // One notification per job, titled with the undone-job string, its text
                    // reading as client name, then # and the job id, then the begin time.
                    showJob(getResources().getString(R.string.undone_service_job),arr.getJSONObject(i).get("CLIENT_NAME").toString() + " #" + arr.getJSONObject(i).get("ID").toString() + " " + arr.getJSONObject(i).get("BEGIN_TIME").toString());
                }
            } else if(requestTag.equals("endDay"))
            {
                JSONObject jsonObject = new JSONObject(output);
                // success arrives as text inside response; only 1 counts as ended, any other
                // number shows the error string, and text that is not a number throws into the
                // outer catch.
                int success = Integer.parseInt(jsonObject.getJSONObject("response").getString("success"));
                String message="";
                if(success==1)
                    message = getString(R.string.day_ended);
                else
                    message=getString(R.string.error);

                // The result dialog can only be closed with its ok button, which does nothing
                // more.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(BraviNia.this);
                builder1.setMessage(message);
                builder1.setCancelable(false);
                builder1.setPositiveButton(
                        "ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }  else if(requestTag.equals("logOut"))
            {
                // On the logout reply the background service is stopped and this screen finished,
                // whatever the reply body says.
                stopService(new Intent(this, MyService.class));
                finish();

            } else if(requestTag.equals("latestVersion")) {
                // Installed versionName; it stays empty if the package lookup fails, which then
                // differs from any non-blank server reply.
                String version = "";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The server reply is the latest version name; any difference after trimming,
                // older or newer, brings up the update prompt.
                if(!version.trim().equals(output.trim()))
                {
                    final String appPackageName = getPackageName();
                    try {
                        Snackbar snackbar = Snackbar
                                .make(
                                        getWindow().getDecorView().getRootView(),
                                        getString(R.string.new_version),
                                        Snackbar.LENGTH_LONG
                                );
                        // The install action opens this package's store page through a market URI;
                        // if no app can handle it the exception is swallowed.
                        snackbar.setAction(getString(R.string.install), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.v("latestVersionClicked","clickD");
                                try {
                                    startActivity(
                                            new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)
                                            )
                                    );
                                } catch (android.content.ActivityNotFoundException anfe) {
                                }
                            }
                        });
                        // This indefinite duration replaces the long one given to make, so the
                        // prompt stays on screen until the user acts on it.
                        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                        View sbView = snackbar.getView();
                        snackbar.show();

                    } catch (android.content.ActivityNotFoundException anfe) {
                    }
                }
            }
        } catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Posts one auto-cancelling notification with default sound, vibration and lights; tapping it
     * opens MainActivity.
     */
    public void showJob(String title,String message)
    {
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder)new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.trader_icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("INFO");

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.putExtra("key","clicked");
        // Request code 0 and flags 0 on the same MainActivity intent each time, so every job
        // notification shares one pending intent.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        mBuilder.setContentIntent(intent);
        // The id is the current time in seconds reduced modulo Integer.MAX_VALUE to fit an int.
        // Several jobs posted in the same second would share it, so a repeat takes the largest
        // stored id plus one: with 500 already stored and 500 computed again, the new id is 501.
        long time_in_seconds = new Date().getTime()/1000;
        int id = (int)(time_in_seconds%Integer.MAX_VALUE);
        if(notifyIds.indexOf(id)>-1)
            id = java.util.Collections.max(notifyIds) + 1;
        notifyIds.add(id);

        notificationManager.notify(id, mBuilder.build());
    }

    // Asks the server for the user's undone jobs; the "notifyJob" reply shows them in processFinish.
    public void notifyJob()
    {
        // A local map shadowing the field; only the user id is sent.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id",user_id+"");
        // The notifyJob tag is what processFinish matches to rebuild the job notifications.
        Request request = new Request("notifyJob", map, this, false, "", true);
        request.delegate = this;
        request.execute();
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value)
    {
        // For example it's becomes it''s; null comes back as null, and string concatenation then
        // writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the screen and session in a fixed order: drawer items from the intent, preferences
     * and the USERS table, header text, search buttons, the job timer, location, QR scanning, NFC,
     * the version check and the loadup watcher. It reads extras for android_menu, host, user_id,
     * IGNORE_GPS, username, tradertype, PID, SERVICE_DATE and the numeric flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_trader);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        final Menu menu = navigationView.getMenu();
        View header = navigationView.getHeaderView(0);
        Intent intent = getIntent();
        // getExtras is dereferenced directly, so this activity must be started with extras
        // present.
        android_menu = intent.getExtras().getString("android_menu");
        Log.v("android_menu",android_menu);
        // Only overrides the default "0" when the launcher supplied this extra.
        if(intent.hasExtra("PLUGIN_GOOD_STOCK_AMOUNT"))
            PLUGIN_GOOD_STOCK_AMOUNT = intent.getExtras().getString("PLUGIN_GOOD_STOCK_AMOUNT");

        try {
            // The JSON maps drawer item names to flags; with goods set to 1 and cars set to 0,
            // only goods is added to menuList, made visible and sets disableGoodedit. Values are
            // compared as text, so both the number 1 and the string "1" count. Each enabled key is
            // used as a resource id name, so it must match an item id in the drawer menu.
            JSONObject jsonObject = new JSONObject(android_menu);
            Log.v("testMenuTest",jsonObject.names().toString());
            Log.v("testMenuTest",jsonObject.toString());
            for(int i =0;i<jsonObject.names().length();i++) {
                if(jsonObject.get(jsonObject.names().getString(i)).toString().equals("1")) {
                    String menuName = jsonObject.names().getString(i);
                    if(menuName.equals("goods"))
                        disableGoodedit = 1;
                    Log.v("testMenuTest", jsonObject.get(jsonObject.names().getString(i)).toString());
                    Log.v("testMenuTestName", jsonObject.names().getString(i));
                    menuList.add(menuName);
                    menu.findItem(getResources().getIdentifier(menuName, "id", getPackageName())).setVisible(true);
                }
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.v("testMenuTest3",menuList.toString());

        host = intent.getExtras().getString("host");
        user_id = intent.getExtras().getInt("user_id");
        IGNORE_GPS = intent.getExtras().getString("IGNORE_GPS");
        // For a host whose name contains this substring the service item gets a different fixed
        // title.
        if(host.toLowerCase().contains("strops"))
            menu.findItem(R.id.service).setTitle("Darba plāns");


        // The session is persisted under MyPrefsFile; apply writes it in the background without
        // blocking onCreate.
        SharedPreferences prefs =getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("host",host);
        editor.putInt("user_id",user_id);
        editor.putString("IGNORE_GPS",IGNORE_GPS);
        editor.putInt("disableGoodedit",disableGoodedit);
        editor.apply();

        username = intent.getExtras().getString("username");
        tradertype = intent.getExtras().getString("tradertype");
        offline = intent.getExtras().getInt("offline");
        admin = intent.getExtras().getInt("ADMIN");
        user_stock_id = intent.getExtras().getInt("user_stock_id");
        Log.v("user_stock_id",""+user_stock_id);
        // Day state and service date from the server; the row loop below resets both when the
        // service date is not today.
        DAY_STARTED = intent.getExtras().getInt("DAY_STARTED");
        Log.v("IFDAY_STARTED",""+DAY_STARTED);
        SERVICE_DATE = intent.getExtras().getString("SERVICE_DATE");
        DBManager dbManager = new DBManager(this);
        dbManager.open();
        Map<String, String> map = new HashMap<String, String>();
        Map<String, String> whereMap = new HashMap<String, String>();
        // An empty condition map is passed, so this update carries no row filter; it clears the
        // logged flags before the current user's row is marked.
        map.put("LOGGED", "0");
        map.put("LASTLOGGED", "0");
        map.put("DAY_STARTED", DAY_STARTED+"");
        dbManager.update("USERS", map, whereMap, "=", "or");
        // Stays 1 unless a matching row is found, in which case that row is updated and no new one
        // is inserted.
        int insertUser = 1;
        Map<String, String> insMap = new HashMap<String, String>();



        if(dbManager.allowOperate()) {
            // Rows are matched on username, host and PID together, with quotes escaped so a name
            // containing an apostrophe stays inside its literal.
            Cursor cursor = dbManager.fetchRaw("SELECT * FROM USERS WHERE USERNAME = '" + escapeSql(username) + "' AND HOST = '" + escapeSql(host) + "' AND PID = '" + escapeSql(intent.getExtras().getString("PID")) + "'", new HashMap<String, String>(), "=", "OR");
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            String TODAY = "";
            // Today as dd.MM.yyyy with zero padding, so day 5 of month 3 gives 05.03 followed by
            // the year.
            TODAY = TODAY + zeroNumber(day) + "." + zeroNumber(month) + "." + zeroNumber(year) + "";
            Log.v("TODAY",TODAY);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                insertUser = 0;
                insMap = new HashMap<String, String>();
                Map<String, String> map1 = new HashMap<String, String>();
                insMap.put("LOGGED", "1");
                insMap.put("LASTLOGGED", "1");
                insMap.put("IGNORE_GPS", IGNORE_GPS);

                map1.put("HOST", host);
                map1.put("PID", intent.getExtras().getString("PID"));
                map1.put("USERNAME", username);
                // The service date from the intent is compared with today; when it differs, the
                // day is reset to not started both in memory and in the row.
                if(!SERVICE_DATE.equals(TODAY))
                {
                    SERVICE_DATE = TODAY;
                    DAY_STARTED = 0;

                    insMap.put("SERVICE_DATE", TODAY);
                    insMap.put("DAY_STARTED", "0");
                }
                // The row update matches host, PID and username with LIKE, joined by AND.
                dbManager.update("USERS", insMap, map1, "LIKE", "AND");
                cursor.moveToNext();
            }
            cursor.close();
        }
        // No row matched, so a full row is inserted with every session field and marked as the
        // logged and last logged user.
        if(insertUser>0)
        {
            insMap.put("LOGGED", "1");
            insMap.put("LASTLOGGED", "1");
            insMap.put("USERNAME", username);
            insMap.put("HOST", host);
            insMap.put("PID", intent.getExtras().getString("PID"));
            insMap.put("TRADER_TYPE",tradertype);
            insMap.put("USER_ID",user_id+"");
            insMap.put("ANDROID_MENU", android_menu+"");
            insMap.put("ADMIN",admin+"");
            insMap.put("USER_STOCK_ID",user_stock_id+"");
            insMap.put("DAY_STARTED",DAY_STARTED+"");
            insMap.put("SERVICE_DATE",SERVICE_DATE);
            insMap.put("IGNORE_GPS",IGNORE_GPS);
            Log.v("userMap",insMap.toString());
            dbManager.insert("USERS", new HashMap<String, String>(insMap));
        }
        dbManager.close();

        TextView traderAddress = (TextView) header.findViewById(R.id.traderAddress);
        TextView traderType = (TextView) header.findViewById(R.id.traderType);
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The header shows the host with the installed version name, and the trader type with the
        // username in parentheses.
        traderAddress.setText(host+" " + version);
        traderType.setText(tradertype+" ("+username+")");



        ImageView searchImage = (ImageView) findViewById(R.id.searchnew);
        // Opens the search field that belongs to the current fragment and sizes it relative to the
        // screen width.
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Screen diagonal in inches from pixel counts and physical dpi: 1080 by 1920
                // pixels at 400 dpi gives 2.7 and 4.8 inches, a diagonal near 5.5, so it counts as
                // a phone.
                double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                double screenInches = Math.sqrt(x + y);
                double YtoX = 0.75;
                // Below 6.5 inches the field takes half the screen width, otherwise three
                // quarters; the 1080-pixel phone above gets a 540-pixel field.
                if(screenInches<6.5)//phone
                    YtoX=0.5;
                Double Y = dm.widthPixels*YtoX;
                EditText editText_title=null;
                // Matching is by substring of the class name; sell and buy document searches share
                // one field.
                if(fragmentClass.toString().contains("stockFragment"))
                {
                    findViewById(R.id.editText_title_stock).setVisibility(View.VISIBLE);
                    editText_title = (EditText) findViewById(R.id.editText_title_stock);

                } else if(fragmentClass.toString().contains("carFragment"))
                {
                    findViewById(R.id.editText_title_car).setVisibility(View.VISIBLE);
                    editText_title = (EditText) findViewById(R.id.editText_title_car);
                } else if(fragmentClass.toString().contains("categoryFragment"))
                {
                    findViewById(R.id.editText_title_categories).setVisibility(View.VISIBLE);
                    editText_title = (EditText) findViewById(R.id.editText_title_categories);
                } else if(fragmentClass.toString().contains("clientsFragment"))
                {
                    findViewById(R.id.editText_client_name).setVisibility(View.VISIBLE);
                    editText_title = (EditText) findViewById(R.id.editText_client_name);
                } else if(fragmentClass.toString().contains("sellDocFindFragment"))
                {
                    findViewById(R.id.editText_doc_nr).setVisibility(View.VISIBLE);
                    editText_title = (EditText) findViewById(R.id.editText_doc_nr);
                } else if(fragmentClass.toString().contains("buyDocFindFragment"))
                {
                    findViewById(R.id.editText_doc_nr).setVisibility(View.VISIBLE);
                    editText_title = (EditText) findViewById(R.id.editText_doc_nr);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }

                // editText_title stays null unless the fragment matches one of these names;
                // setMenuItem shows the search icon only on those six screens.
                editText_title.requestFocus();

                final ViewGroup.LayoutParams params = editText_title.getLayoutParams();
                params.width = Y.intValue();
                editText_title.setLayoutParams(params);

                // The cancel icon replaces the search icon and title, and bringToFront keeps it
                // above the widened field.
                findViewById(R.id.cancelNew).setVisibility(View.VISIBLE);
                findViewById(R.id.searchnew).setVisibility(View.GONE);
                findViewById(R.id.textView_title).setVisibility(View.GONE);
                findViewById(R.id.cancelNew).bringToFront();
            }
        });

        ImageView cancelImage = (ImageView) findViewById(R.id.cancelNew);
        // Reverses the search button: hides and empties the current fragment's field, hides the
        // keyboard, and restores the search icon and title.
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fragmentClass.toString().contains("stockFragment"))
                {
                    findViewById(R.id.editText_title_stock).setVisibility(View.GONE);
                    EditText editText_title = (EditText) findViewById(R.id.editText_title_stock);
                    // Setting empty text also fires any text watcher attached to the field, with
                    // an empty string.
                    editText_title.setText("");
                } else if(fragmentClass.toString().contains("carFragment"))
                {
                    findViewById(R.id.editText_title_car).setVisibility(View.GONE);
                    EditText editText_title = (EditText) findViewById(R.id.editText_title_car);
                    editText_title.setText("");
                } else if(fragmentClass.toString().contains("categoryFragment"))
                {
                    findViewById(R.id.editText_title_categories).setVisibility(View.GONE);
                    EditText editText_title = (EditText) findViewById(R.id.editText_title_categories);
                    editText_title.setText("");
                } else if(fragmentClass.toString().contains("clientsFragment"))
                {
                    findViewById(R.id.editText_client_name).setVisibility(View.GONE);
                    EditText editText_title = (EditText) findViewById(R.id.editText_client_name);
                    editText_title.setText("");
                } else if(fragmentClass.toString().contains("sellDocFindFragment"))
                {
                    findViewById(R.id.editText_doc_nr).setVisibility(View.GONE);
                    EditText editText_title = (EditText) findViewById(R.id.editText_doc_nr);
                    editText_title.setText("");
                } else if(fragmentClass.toString().contains("buyDocFindFragment"))
                {
                    findViewById(R.id.editText_doc_nr).setVisibility(View.GONE);
                    EditText editText_title = (EditText) findViewById(R.id.editText_doc_nr);
                    editText_title.setText("");
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view1 = getCurrentFocus();
                // The keyboard is hidden only when a focused view with a window token exists.
                if(imm!=null && view1!=null && view1.getWindowToken()!=null)
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);


                findViewById(R.id.cancelNew).setVisibility(View.GONE);
                findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
                findViewById(R.id.textView_title).setVisibility(View.VISIBLE);

            }
        });

        // The handler is created on the main thread in onCreate, so work posted to it runs on the
        // UI thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so the job check and the sync are posted to the
                // main thread through the handler. Sync errors are ignored so the timer keeps running.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            notifyJob();
                            BackgroundSync bg = new BackgroundSync(BraviNia.this,false);
                            bg.executeAllTableSync();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // 600000 ms: the first run comes ten minutes after start and then every ten minutes; the
        // direct call below covers startup.
        int tenMinutes = 10*60*1000;
        timer.schedule(doAsynchronousTask, tenMinutes, tenMinutes);
        notifyJob();

        //GPS COORDINATES
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //LOCATION LISTENER
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Coordinates are narrowed to float for preferences, which keeps about seven
                // significant digits.
                editor.putFloat("longitude",(float)location.getLongitude());
                editor.putFloat("latitude",(float)location.getLatitude());
                Log.v("location_latitude",""+location.getLatitude());
                Log.v("location_longitude",""+location.getLongitude());

                // Coordinates are shown only once the update-GPS item has set show_search_coords;
                // nothing here resets it, so later fixes are shown too.
                if(show_search_coords) {
                    Snackbar snackbar = Snackbar
                            .make(getWindow().getDecorView().getRootView(), getString(R.string.your_coordinates) + " " + location.getLatitude()+"/"+location.getLongitude(), Snackbar.LENGTH_LONG).setAction("Action", null);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(BraviNia.this, R.color.norgate_orange));
                    snackbar.show();
                }
                editor.apply();
            }
            @Override
            public void onProviderDisabled(String provider) {
                // Pressing ok opens location settings with request code 1, which onActivityResult
                // checks on return.
                if(providerThread) {
                    Log.v("providerDisabled","disableProvider");
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(BraviNia.this);
                    builder1.setMessage(R.string.please_turn_on_gps);
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                                    providerThread = false;
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                // Set after the check, so the first disable event only arms the dialog.
                providerThread = true;
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };

        // Without either location permission, onCreate asks for them and skips the first location
        // request. The QR button, NFC adapter, version check and loadup watcher below are set up
        // either way.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Runtime requests exist only from API 23; below that, nothing is asked here.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.INTERNET }
                        , 10);
            }

        } else {
            Log.v("latitude","test1");
            // Only the network provider is asked, for one fix, which arrives in locationListener.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,locationListener,null);

            // configure_button may request a second fix, but only when IGNORE_GPS is "0".
            configure_button();
        }

        ImageView qrcode = (ImageView) findViewById(R.id.qrcode);

        // Field set here; onResume and onPause look up their own adapter instead.
        nfcAdapter = NfcAdapter .getDefaultAdapter(this);

        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner starts here only when the camera is already allowed; otherwise
                // onRequestPermissionsResult starts it after a grant.
                if (ContextCompat.checkSelfPermission(BraviNia.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            BraviNia.this,
                            new String[]{Manifest.permission.CAMERA},
                            ZXING_CAMERA_PERMISSION
                    );
                } else {
                    Intent barCode = new Intent(BraviNia.this, SimpleScannerActivity.class);
                    // Request code 2 sends the scanned text to onActivityResult.
                    startActivityForResult(barCode, 2);
                }
            }
        });

        // Asks for the latest app version; the reply arrives in processFinish under latestVersion.
        LatestAndroidVersion latestAndroidVersion = new LatestAndroidVersion(this);
        latestAndroidVersion.delegate = this;
        latestAndroidVersion.execute();

        EditText editText = (EditText) findViewById(R.id.loadup_edit);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                // The loadup field holds a count: "0" shows the plain loadup title, and any other
                // text is appended in parentheses, so 3 gives the title followed by (3).
                if(s.toString().equals("0"))
                    upMenu.findItem(R.id.loadupStock).setTitle(getString(R.string.loadup));
                else
                    upMenu.findItem(R.id.loadupStock).setTitle(getString(R.string.loadup)+" ("+s.toString()+")");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }


    /**
     * Handles the camera request and the location request made with code 10; any other code is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // After camera permission is granted, the scanner starts with request code 2,
                // so its barcode result goes through onActivityResult.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, SimpleScannerActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
            // 10 is the code used for the location permission request, so a granted reply goes
            // back through configure_button. A refusal is not asked again here.
            case 10:
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    configure_button();
                break;
            default:
                break;
        }
    }


    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * checking the permissions
     */
    void configure_button() {

        // first check for permissions
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Reaching here without either location permission repeats the code 10 request and
            // returns; a grant brings control back here through onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                        , android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.INTERNET }
                        , 10);
            }

            return;

        }

        Log.v("checkPermissions","Permissions ENABLED");
        // With permission, one network fix is requested only when IGNORE_GPS is "0"; any other
        // value skips location.
        if(IGNORE_GPS.equals("0")) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }
    }




    /**
     * Day state from the intent; onCreate resets it to 0 when the service date is not today.
     */
    int DAY_STARTED=0;
    /**
     * Service date as dd.MM.yyyy text, compared with today in onCreate.
     */
    String SERVICE_DATE = "";
    /**
     * Stays "0" unless the intent supplies PLUGIN_GOOD_STOCK_AMOUNT.
     */
    String PLUGIN_GOOD_STOCK_AMOUNT = "0";
    /**
     * Routes returns by request code: 1 from location settings, 2 from the scanner, 4 from the
     * order editor; the result code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode==1)
        {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;

            // The network provider is what gets tested, the same provider used for every fix.
            // While it is off, the dialog sends the user back to settings with code 1, so this
            // repeats until it is turned on.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps_enabled==false)
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(BraviNia.this);
                builder1.setMessage(R.string.violated_rules);
                builder1.setCancelable(false);
                builder1.setPositiveButton(
                        "ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),1);
                                providerThread = false;
                            }
                        });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        } else if(requestCode == 2) {
            Log.v("FinishActivity","2");
            String barCodeText="";
            // With no returned intent the barcode view keeps its previous text.
            if(intent!=null) {
                barCodeText = intent.getStringExtra("barcode");
                Log.v("barcode", barCodeText);
                ((TextView) findViewById(R.id.barcode)).setText(barCodeText);
            }
        } else if(requestCode==4)
        {
            ((EditText) findViewById(R.id.refresh_orders)).setText("1");
            // Code 4 comes from the order editor; "1" is written into refresh_orders whenever it
            // returns.
            Log.v("refreshing_orders","1");
        }

    }

    /**
     * Set by the update-GPS item so the listener shows the coordinates it receives.
     */
    private boolean show_search_coords = false;
    /**
     * Hides every action item, then opens the first screen; this has to happen before any
     * setMenuItem call, since that method uses upMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.online_trader, menu);
        upMenu = menu;
        upMenu.findItem(R.id.new_client).setVisible(false);
        upMenu.findItem(R.id.new_client).setVisible(false);
        upMenu.findItem(R.id.new_order).setVisible(false);
        upMenu.findItem(R.id.new_sell_doc).setVisible(false);
        upMenu.findItem(R.id.new_buy_document).setVisible(false);
        upMenu.findItem(R.id.new_car).setVisible(false);
        upMenu.findItem(R.id.action_settings).setVisible(false);
        upMenu.findItem(R.id.more_filters_goodfind).setVisible(false);
        upMenu.findItem(R.id.loadupStock).setVisible(false);
        if(host.toLowerCase().contains("strops"))
            upMenu.findItem(R.id.new_service_job).setTitle("Jauns darbs");
        // The service screen is chosen whenever it is enabled, even if other items come first in
        // menuList; with nothing enabled, the date and search controls are hidden and a message is
        // shown.
        if(menuList.indexOf("service")>-1){

            initServiceView();
        } else if(menuList.isEmpty())
        {
            findViewById(R.id.selldocfind_arrow_left).setVisibility(View.GONE);
            findViewById(R.id.selldocfind_arrow_calendar).setVisibility(View.GONE);
            findViewById(R.id.selldocfind_arrow_right).setVisibility(View.GONE);
            findViewById(R.id.sell_docfindDates).setVisibility(View.GONE);
            findViewById(R.id.searchnew).setVisibility(View.GONE);
            findViewById(R.id.cancelNew).setVisibility(View.GONE);
            upMenu.findItem(R.id.new_job).setVisible(false);
            upMenu.findItem(R.id.new_service_job).setVisible(false);
            upMenu.findItem(R.id.update_gps).setVisible(false);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getString(R.string.ask_permissions));
            builder1.setCancelable(true);

            builder1.setNegativeButton(
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        } else
            initView(menuList.get(0));
        return true;
    }

    /**
     * Each action item opens an editor or tool screen with the session values it needs; the new
     * items pass 0 as the record id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if(id == R.id.logout){
            logOut();
        } else if(id == R.id.new_client) {
            Intent intent = new Intent(BraviNia.this,clientedit.class);
            intent.putExtra("client_id",0);
            intent.putExtra("host",host);
            intent.putExtra("offline",offline);
            intent.putExtra("user_id",user_id);
            intent.putExtra("admin",admin);
            startActivity(intent);
        } else if(id == R.id.new_car)
        {
            Intent intent = new Intent(BraviNia.this,caredit.class);
            intent.putExtra("car_id",0);
            intent.putExtra("host",host);
            intent.putExtra("offline",offline);
            intent.putExtra("user_id",user_id);
            intent.putExtra("admin",admin);
            startActivity(intent);
        } else if(id == R.id.new_sell_doc)
        {
            Intent intent = new Intent(BraviNia.this,sell_docedit.class);
            intent.putExtra("sell_doc_id",0);
            intent.putExtra("host",host);
            intent.putExtra("user_id",user_id);
            intent.putExtra("user_stock_id",user_stock_id);
            startActivity(intent);
        } else if(id== R.id.new_buy_document)
        {
            Intent intent = new Intent(BraviNia.this,buy_docedit.class);
            intent.putExtra("buy_doc_id",0);
            intent.putExtra("host",host);
            intent.putExtra("user_id",user_id);
            intent.putExtra("user_stock_id",user_stock_id);
            startActivity(intent);

        }else if(id==R.id.more_filters_goodfind)
        {
            Intent intent = new Intent(BraviNia.this,goodfind.class);
            intent.putExtra("host",host);
            intent.putExtra("offline",offline);
            intent.putExtra("admin",admin);
            startActivity(intent);
        }  else if(id == R.id.new_job)
        {
            Intent intent = new Intent(BraviNia.this,serviceedit.class);
            intent.putExtra("sell_doc_id",0);
            intent.putExtra("sell_det_id",0);
            intent.putExtra("task_queue_id",0);
            intent.putExtra("isTask",1);
            intent.putExtra("host",host);
            intent.putExtra("day_started","1");
            intent.putExtra("user_stock_id",user_stock_id);
            intent.putExtra("user_id",user_id);
            intent.putExtra("user_id",user_id);
            startActivity(intent);
        } else if(id == R.id.new_service_job)
        {
            Intent intent = new Intent(BraviNia.this,serviceedit.class);
            intent.putExtra("sell_doc_id",0);
            intent.putExtra("sell_det_id",0);
            intent.putExtra("task_queue_id",0);
            intent.putExtra("isTask",0);
            intent.putExtra("host",host);
            intent.putExtra("day_started","1");
            intent.putExtra("user_stock_id",user_stock_id);
            intent.putExtra("user_id",user_id);
            startActivity(intent);
        } else if(id == R.id.sync)
        {
            Intent intent = new Intent(BraviNia.this,Synchronization.class);
            intent.putExtra("host",host);
            intent.putExtra("user_id",user_id);
            startActivity(intent);
        } else if(id==R.id.loadupStock) {
            // Loadup needs a default stock, and the date shown in the service header is passed to
            // the loadup screen.
            if(user_stock_id>0) {
                Intent intent = new Intent(BraviNia.this, loadup.class);
                intent.putExtra("date", ((TextView) findViewById(R.id.sell_docfindDates)).getText().toString());
                startActivity(intent);
            } else
            {
                new AlertDialog.Builder(this).setMessage(R.string.no_default_stock).setCancelable(false).setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        }).show();
            }
        } else if(id == R.id.new_order)
        {
            Intent intent = new Intent(BraviNia.this,order_docedit.class);
            intent.putExtra("ORDER_DOC_ID",0);
            // Request code 4 so onActivityResult sets the orders refresh field on return.
            startActivityForResult(intent, 4);
        } else if(id==R.id.update_gps)
        {
            show_search_coords = true;
            // Without location permission the item returns false and no fix is requested, though
            // show_search_coords stays set.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            Snackbar snackbar = Snackbar
                    .make(getWindow().getDecorView().getRootView(), R.string.search_gps, Snackbar.LENGTH_LONG).setAction("Action", null);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.norgate_orange));
            snackbar.show();
            // The same single network fix as at startup; the listener shows the result because the
            // flag is now set.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        setMenuItem(item.getItemId());
        return true;
    }

    /**
     * Pads values below 10 with one zero, so 7 gives "07" and 12 gives "12".
     */
    public String zeroNumber(int number)
    {
        String x="";
        if(number<10)
            x="0";
        x=x+number;
        return x;
    }

    /**
     * Opens the service screen directly; unlike setMenuItem, it passes host, offline, user_id and
     * user_stock_id in the fragment's arguments, and the title is set but hidden.
     */
    public void initServiceView()
    {
        TextView textView_title = (TextView) findViewById(R.id.textView_title);
        textView_title.setText(getString(R.string.service));
        textView_title.setVisibility(View.GONE);
        if(host.toLowerCase().contains("strops"))
            upMenu.findItem(R.id.loadupStock).setVisible(true);
        Fragment fragment = null;
        try {
            fragment = serviceFragment.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.qrcode).setVisibility(View.GONE);

        Bundle bundle=new Bundle();
        bundle.putString("host",host);
        bundle.putInt("offline",offline);
        bundle.putInt("user_id",user_id);
        bundle.putInt("user_stock_id",user_stock_id);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment tagged categoryFragment is removed before the container is replaced.
        Fragment chumman = getSupportFragmentManager().findFragmentByTag("categoryFragment");
        if (chumman != null) {
            getSupportFragmentManager().beginTransaction().remove(chumman).commit();
        }
        fragmentManager.beginTransaction().replace(R.id.fragment_switch, fragment).commit();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Turns a menu key such as goods into its resource id by name and selects it like a drawer
     * tap.
     */
    public void initView(String chooseFragment)
    {
        Log.v("chooseFragment",chooseFragment);
        int notSwitch = getResources().getIdentifier(chooseFragment, "id", getPackageName());
        setMenuItem(notSwitch);
    }

    /**
     * Hides every toolbar control and action item, then turns on only those for the chosen screen,
     * so no screen keeps controls from the previous one. The fragment class is picked by drawer
     * item id and created by reflection with an empty argument bundle.
     */
    public void setMenuItem(int id)
    {
        Fragment fragment = null;
        fragmentClass = null;
        findViewById(R.id.editText_title_categories).setVisibility(View.GONE);
        findViewById(R.id.editText_title_car).setVisibility(View.GONE);
        findViewById(R.id.editText_title_stock).setVisibility(View.GONE);

        findViewById(R.id.editText_client_name).setVisibility(View.GONE);
        findViewById(R.id.editText_doc_nr).setVisibility(View.GONE);

        findViewById(R.id.service_today).setVisibility(View.GONE);
        findViewById(R.id.qrcode).setVisibility(View.GONE);
        findViewById(R.id.bar_warning).setVisibility(View.GONE);
        upMenu.findItem(R.id.new_client).setVisible(false);
        upMenu.findItem(R.id.new_sell_doc).setVisible(false);
        upMenu.findItem(R.id.new_car).setVisible(false);
        upMenu.findItem(R.id.new_job).setVisible(false);
        upMenu.findItem(R.id.new_service_job).setVisible(false);
        upMenu.findItem(R.id.update_gps).setVisible(false);
        upMenu.findItem(R.id.new_order).setVisible(false);
        upMenu.findItem(R.id.new_buy_document).setVisible(false);
        upMenu.findItem(R.id.more_filters_goodfind).setVisible(false);
        upMenu.findItem(R.id.loadupStock).setVisible(false);
        findViewById(R.id.selldocfind_arrow_left).setVisibility(View.GONE);
        findViewById(R.id.selldocfind_arrow_calendar).setVisibility(View.GONE);
        findViewById(R.id.selldocfind_arrow_right).setVisibility(View.GONE);
        findViewById(R.id.sell_docfindDates).setVisibility(View.GONE);
        findViewById(R.id.searchnew).setVisibility(View.GONE);
        findViewById(R.id.cancelNew).setVisibility(View.GONE);
        TextView textView_title = (TextView) findViewById(R.id.textView_title);
        textView_title.setVisibility(View.VISIBLE);

        DBManager dbManager = new DBManager(this);

        if(id == R.id.goods) {
            upMenu.findItem(R.id.more_filters_goodfind).setVisible(true);
            textView_title.setText(getString(R.string.goods));
            fragmentClass = categoryFragment.class;
            findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
        } else if (id == R.id.sell_documents) {
            upMenu.findItem(R.id.new_sell_doc).setVisible(true);
            textView_title.setText(getString(R.string.sell_documents));
            fragmentClass = sellDocFindFragment.class;
            findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
        } else if (id == R.id.clients) {
            // New client needs both a network connection and admin rights, checked when the screen
            // opens.
            if(dbManager.isNetworkAvailable()&& admin==1)
                upMenu.findItem(R.id.new_client).setVisible(true);
            textView_title.setText(getString(R.string.clients));
            fragmentClass = clientsFragment.class;
            findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
        } else if (id == R.id.cars) {
            if(dbManager.isNetworkAvailable()&& admin==1)
                upMenu.findItem(R.id.new_car).setVisible(true);
            textView_title.setText(getString(R.string.cars));
            fragmentClass = carFragment.class;
            // On the cars screen the QR button appears only for a host whose name contains a
            // particular substring.
            if(host.contains("laivucentrs"))
                findViewById(R.id.qrcode).setVisibility(View.VISIBLE);
            findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
        } else if (id == R.id.stock) {
            textView_title.setText(getString(R.string.stock));
            fragmentClass = stockFragment.class;
            findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
            findViewById(R.id.qrcode).setVisibility(View.VISIBLE);
        } else if(id == R.id.service){
            // The service screen shows the date arrows, calendar and today controls; new task
            // needs admin, while new service job is offered to everyone.
            findViewById(R.id.selldocfind_arrow_left).setVisibility(View.VISIBLE);
            findViewById(R.id.selldocfind_arrow_calendar).setVisibility(View.VISIBLE);
            findViewById(R.id.selldocfind_arrow_right).setVisibility(View.VISIBLE);
            findViewById(R.id.sell_docfindDates).setVisibility(View.VISIBLE);
            findViewById(R.id.service_today).setVisibility(View.VISIBLE);
            if(host.toLowerCase().contains("strops"))
                upMenu.findItem(R.id.loadupStock).setVisible(true);
            if(admin==1)
                upMenu.findItem(R.id.new_job).setVisible(true);

            upMenu.findItem(R.id.new_service_job).setVisible(true);

            // Update GPS is hidden for a host whose name contains a particular substring.
            if(!host.contains("sainttech"))
                upMenu.findItem(R.id.update_gps).setVisible(true);
            textView_title.setText(getString(R.string.service));
            textView_title.setVisibility(View.GONE);
            fragmentClass = serviceFragment.class;
        }
        else if (id == R.id.orders) {
            textView_title.setText(getString(R.string.orders));
            upMenu.findItem(R.id.new_order).setVisible(true);
            fragmentClass = orderFindFragment.class;
        } else if (id == R.id.buy_documents) {
            textView_title.setText(getString(R.string.buy_documents));
            upMenu.findItem(R.id.new_buy_document).setVisible(true);
            fragmentClass = buyDocFindFragment.class;
            findViewById(R.id.searchnew).setVisibility(View.VISIBLE);
        }else if (id == R.id.movement) {
            textView_title.setText(getString(R.string.movement));
            findViewById(R.id.qrcode).setVisibility(View.VISIBLE);
            fragmentClass = moveFragment.class;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if(imm!=null && view!=null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        try {
            // newInstance needs a public no-argument constructor; a failure is printed and leaves
            // fragment null.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle=new Bundle();
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment chumman = getSupportFragmentManager().findFragmentByTag("categoryFragment");
        if (chumman != null) {
            getSupportFragmentManager().beginTransaction().remove(chumman).commit();
        }
        // replace swaps whatever is in fragment_switch; commit is scheduled, so the new fragment
        // attaches after this method returns.
        fragmentManager.beginTransaction().replace(R.id.fragment_switch, fragment).commit();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Asks for confirmation first; only the logout button sends the request.
     */
    public void logOut()
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getString(R.string.logout));
        builder1.setMessage(getString(R.string.sure_if_logout));
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                getString(R.string.logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                        final HashMap<String, String> map = new HashMap<String, String>();
                        map.put("user_id",user_id+"");
                        String loadMessage = getResources().getString(R.string.logout);
                        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        // The device id stored under DEVICE_ID goes with the user id, as empty
                        // text if it was never stored.
                        map.put("device_id",prefs.getString("DEVICE_ID",""));
                        // All of this app's notifications are cleared before the request, not only
                        // the job ones.
                        NotificationManagerCompat.from(BraviNia.this).cancelAll();
                        // The logOut tag routes the reply to processFinish, which stops MyService
                        // and finishes the activity.
                        Request request = new Request("logOut", map, BraviNia.this,true,loadMessage,true);
                        request.delegate = BraviNia.this;
                        request.execute();
                    }
                });

        builder1.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the drawer instead of leaving the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
    }

    //NFC TAG:
    NfcAdapter nfcAdapter;

    /**
     * Tags reach here through foreground dispatch; the tag id is shown four ways: hex, hex with
     * byte order reversed, and both as decimals.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String s = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
        TextView txtView = (TextView) findViewById(R.id.nfc);
        TextView txtViewReverse = (TextView) findViewById(R.id.nfc_reverse);
        TextView txtViewDecimal = (TextView) findViewById(R.id.nfc_decimal);
        TextView txtViewDecimalReverse = (TextView) findViewById(R.id.nfc_decimal_reverse);
        String nfcString = "";
        // Splits the hex into two-character bytes and joins them from the end, so 04A1B2 becomes
        // B2A104.
        String chair[] = new String[s.length() / 2];
        for (int i1 = 0; i1 < s.length() / 2; i1++) {
            chair[i1] = s.substring(i1 * 2, (i1 * 2) + 2);
        }

        for (int i1 = chair.length - 1; i1 >= 0; i1--) {
            nfcString = nfcString.concat(chair[i1]);
        }
        Log.v("nfcString", nfcString);
        txtViewReverse.setText(nfcString);

        // Following the same tag, 04A1B2 reads as 303538 and B2A104 as 11706628.
        long nfcString_decimal = hex2decimal(s);
        long nfcString_decimal_reverse = hex2decimal(nfcString);
        Log.v("nfcString_decimal", nfcString_decimal + "");
        Log.v("nfcString_decimal_reverse", nfcString_decimal_reverse + "");
        txtViewDecimal.setText(nfcString_decimal + "");
        txtViewDecimalReverse.setText(nfcString_decimal_reverse + "");

        txtView.setText(s);
        super.onNewIntent(intent);
    }

    /**
     * A single inner array naming eight tag technologies, passed with the intent filter to
     * foreground dispatch.
     */
    private final String[][] techList = new String[][] { new String[] {
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName() }
    };

    /**
     * Foreground dispatch is on only while resumed and only with an NFC adapter that is enabled;
     * the pending intent targets this class with FLAG_ACTIVITY_SINGLE_TOP so tags come to this
     * instance through onNewIntent.
     */
    @Override
    protected void onResume() {
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = manager.getDefaultAdapter();
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter filter = new IntentFilter();
            // The filter covers all three tag discovery actions.
            filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
            mAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] { filter }, techList);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before the activity leaves the foreground, matching the enable in
        // onResume.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the ten-minute task so it posts no more work after the activity is gone.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Each byte is masked with 0xff so negative bytes map to 0 to 255, then its high and low
     * nibbles pick hex digits: byte -1 gives FF and byte 10 gives 0A.
     */
    private String ByteArrayToHexString(byte [] inarray){
        int j, in;
        String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String result = "";
        for( j = 0; j < inarray.length; ++j )
        {
            in = (int) inarray[j] & 0xff;
            result = result + hex[in >> 4 & 0x0f];
            result = result + hex[in & 0x0f];
        }
        return result;
    }

    /**
     * Reads hex text right to left after upper-casing, so lowercase digits convert too; the
     * logging prints each digit, its value, its position and its weighted value.
     */
    public static long hex2decimal(String s) {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        long val = 0;
        Log.v("chairSTART",s.toString());
        for (int i = s.length() - 1; i >= 0; i--)
        {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            Log.v("chairchar"+i,""+c);
            Log.v("chairchar"+i,""+d);
            Log.v("chairchar"+i,""+(s.length()-1-i));
            Log.v("chairchar"+i,""+(d * Math.pow(16, s.length()-1-i)));
            // Each digit is weighted by 16 raised to its distance from the right end, so "1A"
            // gives 10 * 1 + 1 * 16 = 26. The power is cast to long so the sum stays exact in
            // long arithmetic.
            val = val + (d * (long) Math.pow(16, s.length()-1-i));
            Log.v("chairboomboomval"+i,""+val);
        }
        Log.v("chairEnd",""+val);

        return val;
    }

}
