/*
 * Downloads a full data snapshot from the configured server in the background and replaces the
 * local database tables with it. The constructor reads the host from shared preferences. execute
 * starts the task on the thread pool, and onPreExecute can show a progress dialog. doInBackground
 * builds a GET URL, clears the tables and streams the JSON reply through one inserting method per
 * result set, all inside one database transaction. The inserting methods share the reader and
 * dbManager fields that doInBackground sets, and they post per-row progress text to the dialog
 * through ServiceHandler. onPostExecute passes an empty string on success, or an error string on
 * failure, to the delegate and closes the dialog.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The String params type is never read, and the String result is what the delegate receives. An
 * AsyncTask instance can be executed only once, and building the URL consumes the parameter map,
 * so each sync needs a new RequestSync.
 */
public class RequestSync extends AsyncTask<String, String, String>{
    private String response = "";
    /**
     * Query parameters for the request. doInBackground removes every entry with a non-null value
     * as it appends it to the URL. The constructor stores the caller's map itself, so those
     * entries also disappear from the caller's view of it.
     */
    Map<String,String> map = new HashMap<>();
    /**
     * Created only in onPreExecute, and only when loader is true. Every later use is guarded by
     * loader, including ServiceHandler, which the inserting methods create only when loader is
     * true.
     */
    ProgressDialog progressDialog;
    List<HashMap<String,String>> extraList;
    SimpleAdapter adapter;
    JSONArray arr;
    Context context;
    private String action;
    private String host;
    /**
     * The caller must set this before the task finishes, because onPostExecute calls processFinish
     * on it with the result string and the action.
     */
    public AsyncResponse delegate = null;
    int progress = 0;
    /**
     * When true, a progress dialog is shown, updated for each inserted row and dismissed at the
     * end. context must then be an Activity, because the inserting methods cast it when they
     * create a ServiceHandler; any other context throws, and the sync rolls back.
     */
    boolean loader;
    private String message;
    /**
     * Each doInBackground run opens a new instance here, and every inserting method reads it. It
     * is closed on both the success path and the failure path.
     */
    private DBManager dbManager;
    /**
     * Streaming parser over the HTTP body, set in doInBackground. The inserting methods receive
     * the same object as a parameter, so each one must leave it positioned just after the array it
     * consumed, or the next nextName call reads the wrong token.
     */
    private JsonReader reader;
    /**
     * Used only by the progress dialog, where it decides whether a back press can dismiss it.
     */
    boolean cancelable = true;

    //Nolasa info no servera
    public RequestSync(String action, Map<String,String> map, Context context, boolean loader, String message, boolean cancelable){
        // The host comes from the MyPrefsFile preferences under the key host and defaults to an
        // empty string. It is read once here, so a host changed after construction does not affect
        // this task.
        SharedPreferences prefs = context.getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        host = prefs.getString("host", "");
        this.action = action;
        // Kept by reference, not copied, so the removals in doInBackground act on the same map the
        // caller passed in.
        this.map = map;
        this.host = host;
        this.context = context;
        this.loader = loader;
        this.message = message;
        this.cancelable = cancelable;

    }

    /**
     * Runs on the UI thread after doInBackground returns. result is either an empty string after a
     * committed sync or the error string built in the catch block. The delegate receives it
     * together with the action so it can tell the two cases apart and know which request finished.
     */
    @Override
    protected void onPostExecute(String result) {
        try {
            Log.v("fullSync done2",result);
            Log.v("fullSync done2",action);
            Log.v("fullSync done2","done2");
            // A JSONException thrown by the delegate is logged and swallowed, so the dialog
            // dismissal below still runs.
            delegate.processFinish(result,action,extraList);
            Log.v("fullSync done2","done2");
        } catch (JSONException e) {
            Log.v("fullSync done2","printStackTrace");
            e.printStackTrace();
        }
        // The dialog is dismissed after the delegate returns, whether the result was success or
        // failure, so the delegate can still see it while reacting.
        if (loader == true) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on a worker thread and treats the whole download as one unit. Tables are cleared and
     * refilled inside a single transaction. Any exception in the try block lands in the catch,
     * which rolls everything back and returns the error string. Causes include network errors, an
     * unexpected JSON shape, a value of the wrong type and database errors. The varargs args are
     * not read.
     */
    @Override
    protected String doInBackground(String... args) {
        // A partial wake lock keeps the CPU running while the screen is off, so a long download
        // and insert is not suspended. It is released on both return paths.
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        wakeLock.acquire();
        // These calls sit before the try, so the rollback handler does not cover them. The
        // transaction must already be open when the try starts, because the catch always calls
        // rollbackTransaction.
        dbManager = new DBManager(context);
        dbManager.open();
        // The transaction starts before the network call, so the catch block has to roll it back
        // even when the failure happens before any table is touched.
        dbManager.beginTransaction();
        try {
            String encodedParams = "";
            String link = "";
            if(host.toLowerCase().contains("samplehost")) {
                link = "http://" + host + "/mobile_new.php?";
            }else{
                link = "https://" + host + "/mobile_new.php?";
            }

            // The link already ends with ?, so every parameter is appended with a leading &,
            // giving for example mobile_new.php?&action=sync. An empty action adds nothing, and
            // the map parameters follow directly after the ?.
            if(action.length() > 0){
                encodedParams = "&action=" + action;
            }

            // An explicit iterator is used because entries are removed during the loop. Removing
            // them through the map itself while iterating would throw
            // ConcurrentModificationException.
            for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                // Entries whose value is null are neither sent nor removed, so they stay in the
                // map.
                if(entry.getValue() != null){
                    // Spaces are replaced with ~ rather than percent-encoded, and no other
                    // character is encoded. Example: key note with value two words becomes
                    // &note=two~words. The contains check only decides whether replace runs; both
                    // branches append the same key=value form.
                    if(entry.getValue().toString().contains(" ")){
                        encodedParams += "&" + entry.getKey() + "=" + entry.getValue().toString().replace(" ","~");
                    }else{
                        encodedParams += "&" + entry.getKey() + "=" + entry.getValue().toString();
                    }
                    // Each sent entry is removed from the map, so the map shrinks as it is
                    // consumed. A second run with the same map would send none of these values.
                    iterator.remove();
                }
            }

            link += encodedParams;
            Log.v("testo",link);
            // DEVICE_ID is appended last, and only when it is non-empty, so a device with no
            // stored ID sends no device_id parameter at all.
            SharedPreferences prefs = context.getSharedPreferences(
                    "MyPrefsFile", Context.MODE_PRIVATE);
            String android_id = prefs.getString("DEVICE_ID", "");
            if (!android_id.isEmpty()) {
                link += ("&device_id=" + android_id);
            }

            Log.v("http_hostings",link);
            Log.e("MediaPlayer http", link);
            // If the link is malformed, new URL throws, and the catch handles it as a failed sync
            // before any table has been cleared.
            URL url = new URL(link);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            
            con.setRequestMethod("GET");
            con.setAllowUserInteraction(true);
            // Accept-Encoding identity asks the server for an uncompressed body, so the stream can
            // go straight to the JSON reader without a decompressing wrapper.
            con.setRequestProperty("Accept-Encoding","identity");
            con.connect();
            // For HTTP error statuses, getInputStream throws, so an error page is never parsed.
            // The catch then rolls back a transaction in which no table has been cleared yet.
            InputStream in = con.getInputStream();

            try {
                // The body is decoded as UTF-8 whatever charset the server declares.
                reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Tables are cleared only when allowOperate returns true; otherwise the inserts below
            // add rows beside the existing ones. The clearing runs inside the open transaction, so
            // a later failure anywhere in the stream brings the cleared rows back.
            if(dbManager.allowOperate()) {
                dbManager.cleanTable("CLIENTS");
                dbManager.cleanTable("CARS");
                dbManager.cleanTable("CATEGORIES");
                dbManager.cleanTable("GROUPS");
                dbManager.cleanTable("SUBGROUPS");
                dbManager.cleanTable("STOCK");
                dbManager.cleanTable("GOODS");
                dbManager.cleanTable("STOCKS");
                dbManager.cleanTable("STOCK");
                dbManager.cleanTable("DOC_TYPES");
                dbManager.cleanTable("DOC_PAY_TYPES");
                dbManager.cleanTable("PVN_VALUE");
                dbManager.cleanTable("WORKERS");
                dbManager.cleanTable("MEASURES");
                dbManager.cleanTable("WORK_TYPES");
                dbManager.cleanTable("CAR_NOTES");
                dbManager.cleanTable("CARS_SPARE_PARTS");
                dbManager.cleanTable("CLIENT_SERVICE_SCHEDULE");
                dbManager.cleanTable("CLIENTS_CONTACT_PERSONS");
                dbManager.cleanTable("IMAGES");
                dbManager.cleanTable("LOCATIONS");
                dbManager.cleanTable("SERVICES_DETS");
                dbManager.cleanTable("SERVICES");
                dbManager.cleanTable("SERVICES_TIMES");
                dbManager.cleanTable("CHECKLISTS");
                dbManager.cleanTable("SEND_FILES");
                dbManager.cleanTable("DOC_STATES");
                dbManager.cleanTable("ORDER_STATUS");
            }

            // Trigger the whole stack
            String name = "";

            // Expected shape: a top-level object whose response key holds an array with one
            // object. That object maps result-set names to arrays of row objects. Example:
            // {"response":[{"getClients":[{"CLIENT_ID":"1"}],"getCars":[]}]}. Each name is matched
            // below and its array is handed to the matching inserting method.
            reader.beginObject();
            // While we have stuff to read...
            while (reader.hasNext()) {
                // If nulls in stream of data, skip it...
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                // Get name of result set
                name = reader.nextName();
                // not everything is response type
                if (!name.equals("response")) {
                    // Breaking here leaves the value of the other key unread. The endObject call
                    // after the loop then throws, and the sync is rolled back, so the top-level
                    // object effectively must hold only response keys.
                    break;
                }
                // response type, beginning array
                reader.beginArray();
                // trigger the stack for object in response -> more stuff beneath
                reader.beginObject();
                // while result set present
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    // Each handler consumes exactly one array, so the next nextName lands on the
                    // following result-set name. Result sets may arrive in any order. A name that
                    // appears twice inserts its rows a second time, because the tables are cleared
                    // only once before parsing.
                    String responseType = reader.nextName();
                    if(responseType.equals("getOrderStatuses")) {
                        Log.v("testo","insertingClients");
                        insertingOrderStatuses(reader);
                    }else if(responseType.equals("getClients")) {
                        Log.v("testo","insertingClients");
                        insertingClients(reader);
                    }else if(responseType.equals("getCars")) {
                        Log.v("testo","insertingCars");
                        insertingCars(reader);
                   }else if(responseType.equals("getCategories")) {
                        Log.v("testo","insertingCategories");
                        insertingCategories(reader);
                    }else if(responseType.equals("getGroups")) {
                        Log.v("testo","insertingGroups");
                        insertingGroups(reader);
                    }else if(responseType.equals("getSubgroups")) {
                        Log.v("testo","insertingSubgroups");
                        insertingSubgroups(reader);
                    }else if(responseType.equals("getGoods")) {
                        Log.v("testo","insertingGoods");
                        insertingGoods(reader);
                    }else if(responseType.equals("getStocks")) {
                        Log.v("testo","insertingStocks");
                        insertingStocks(reader);
                    }else if(responseType.equals("getStock")) {
                        Log.v("testo","insertingStock");
                        insertingStock(reader);
                    }else if(responseType.equals("getDocTypes")) {
                        Log.v("testo","insertingDocTypes");
                        insertingDocType(reader);
                    }else if(responseType.equals("getDocPayTypes")) {
                        Log.v("testo","insertingDocPayTypes");
                        insertingDocPayType(reader);
                    }else if(responseType.equals("getVAT")) {
                        Log.v("testo","insertingVAT");
                        insertingVAT(reader);
                    }else if(responseType.equals("getLocations")) {
                        Log.v("testo","insertingLocations");
                        insertingLocations(reader);
                    }else if(responseType.equals("getMeasures")) {
                        Log.v("testo","insertingMeasures");
                        insertingMeasures(reader);
                    }else if(responseType.equals("getWorkTypes")) {
                        Log.v("testo","insertingWorkTypes");
                        insertingWorktypes(reader);
                    }else if(responseType.equals("getWorkers")) {
                        Log.v("testo","insertingWorkers");
                        insertingWorkers(reader);
                    }else if(responseType.equals("getClientContactPersons")) {
                        Log.v("testo","insertingClientContactPersons");
                        insertingClientContactPersons(reader);
                    }else if(responseType.equals("getClientServiceSchedule")) {
                        Log.v("testo","insertingClientServiceSchedule");
                        insertingClientServiceSchedule(reader);
                    }else if(responseType.equals("getSpareParts")) {
                        Log.v("testo","insertingSpareParts");
                        insertingSpareParts(reader);
                    }else if(responseType.equals("getNotes")) {
                        Log.v("testo","insertingNotes");
                        insertingNotes(reader);
                    }else if(responseType.equals("getImages")) {
                        Log.v("testo","insertingImages");
                        insertingImages(reader);
                    }else if(responseType.equals("getServices")) {
                        Log.v("testo","insertingServices");
                        insertingServices(reader);
                    }else if(responseType.equals("getServicesDets")) {
                        Log.v("testo","insertingServicesDets");
                        insertingServicesDets(reader);
                    }else if(responseType.equals("getServicesTimes")) {
                        Log.v("testo","insertingServicesTimes");
                        insertingServicesTimes(reader);
                    }else if(responseType.equals("getTodayChecklists")) {
                        Log.v("testo","insertingChecklists");
                        insertingChecklists(reader);
                    }else if(responseType.equals("getDocStates")) {
                        Log.v("testo","insertingDocStates");
                        insertingDocStates(reader);
                    }else {
                        // Unrecognised result sets are read and discarded so parsing can go on to
                        // the next name. They must still be arrays of objects, or beginArray or
                        // beginObject throws and the whole sync rolls back.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                                continue;
                            }
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.skipValue();
                                    continue;
                                }
                                reader.skipValue();
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                }
                // Only the first element of the response array is read. endArray requires the
                // object just closed to be the last element, so a second element makes it throw
                // and triggers the rollback.
                reader.endObject();
                reader.endArray();
            }
            Log.v("reader ended","reader ended");
            // Closes the top-level object. This succeeds only if every name and value inside it
            // has been consumed.
            reader.endObject();
            Log.v("reader ended","reader ended");
            // The transaction is committed and the database released before the success return;
            // the catch block rolls it back instead, so a failed download keeps the old data.
            dbManager.closeTransaction();
            Log.v("reader ended","reader ended");
            dbManager.close();
            Log.v("reader ended","reader ended");
            // The empty string is the success result that onPostExecute passes to the delegate.
            response = "";
            Log.v("reader ended","reader ended");
        }catch (Exception e){
            Log.v("reader ended fail","reader ended fail");
            // Undoes every table clear and insert made since beginTransaction, so the local data
            // stays exactly as it was before the sync started.
            dbManager.rollbackTransaction();
            dbManager.close();
            Log.v("logging_background_catch", "1");
            e.printStackTrace();
            // The error result is a single-quoted, JSON-like string carrying ERROR 1 and USER_ID
            // 0. The delegate receives it in place of the empty success string.
            response = "{'response':[{  'ERROR': 1, 'USER_ID' : 0  }]}";
            // Released here as well, because this branch returns early and never reaches the
            // release at the end of the method.
            wakeLock.release();
            return response;
        }
        Log.v("reader ended fail end","reader ended fail end");
        Log.v("logging", response);
        Log.v("reader ended fail end","reader ended fail end");
        Log.v("http_response", response);
        Log.v("reader ended fail end","reader ended fail end");
        wakeLock.release();
        return response;
    }
    /**
     * Only logs and defers to the superclass. Nothing here touches the transaction, the wake lock
     * or the dialog.
     */
    @Override
    protected void onCancelled() {
        Log.e("CANCELLED", "TAB3");
        super.onCancelled();
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is created here, where creating
     * UI is allowed.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loader == true) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setTitle(context.getString(R.string.please_wait));
            // No cancel listener is attached, so dismissing the dialog with back does not stop the
            // download.
            progressDialog.setCancelable(cancelable);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
            // Indeterminate mode, with both number formats set to null, hides the bar position and
            // the numbers. Progress is shown only through the message text, which ServiceHandler
            // replaces row by row.
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    /**
     * Sets the bar to the progress field when a dialog exists. Because the dialog is
     * indeterminate, the value is not drawn.
     */
    @Override
    protected void onProgressUpdate(String... text) {
        if (loader == true) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Runs the task on THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks instead of
     * waiting in the default serial queue. Below Honeycomb the call returns without starting the
     * task. This no-argument overload passes no params, which doInBackground does not read anyway.
     */
    public void execute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the getServices array, turning each object into one SERVICES row. JSON names are
     * renamed to prefixed column names, for example title to SF_CLIENT_NAME and client_complaint
     * to SE_CLIENT_COMPLAINT, while car_notes, person_id and WORK_ASSIGNMENT keep unprefixed
     * column names. Fields that are null or have unknown names are left out of the row.
     */
    public void insertingServices(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing services");
        reader.beginArray();
        // i counts the rows for the progress text and starts at 1, so the first service shows 1,
        // the tenth shows 10.
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            // Null array elements are consumed without inserting a row or advancing the counter.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                // A null value is consumed and its field is left out of values, so the insert
                // gives that column whatever the table provides by default.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                // Every value is read with nextString, which also accepts JSON numbers and returns
                // their text. A boolean, array or object value throws instead, and the whole sync
                // rolls back.
                if (name.equals("title")) {
                    values.put("SF_CLIENT_NAME", reader.nextString());
                }else if (name.equals("payer")) {
                    values.put("SF_PAYER", reader.nextString());
                }else if (name.equals("contact_persons")) {
                    values.put("SF_CONTACT_PERSONS", reader.nextString());
                }else if (name.equals("manager")) {
                    values.put("SF_MANAGER", reader.nextString());
                }else if (name.equals("manager_phone")) {
                    values.put("SF_MANAGER_PHONE", reader.nextString());
                }else if (name.equals("description")) {
                    values.put("SF_DESCRIPTION", reader.nextString());
                }else if (name.equals("phone")) {
                    values.put("SF_PHONE", reader.nextString());
                }else if (name.equals("date_start")) {
                    values.put("SF_DATE_START", reader.nextString());
                }else if (name.equals("date_end")) {
                    values.put("SF_DATE_END", reader.nextString());
                }else if (name.equals("time_start")) {
                    values.put("SF_TIME_START", reader.nextString());
                }else if (name.equals("time_end")) {
                    values.put("SF_TIME_END", reader.nextString());
                }else if (name.equals("SELL_DOC_ID")) {
                    values.put("SF_SELL_DOC_ID", reader.nextString());
                }else if (name.equals("TASK_QUEUE_ID")) {
                    values.put("SF_TASK_QUEUE_ID", reader.nextString());
                }else if (name.equals("SELL_DET_ID")) {
                    values.put("SF_SELL_DET_ID", reader.nextString());
                }else if (name.equals("background")) {
                    values.put("SF_BACKGROUND", reader.nextString());
                }else if (name.equals("CLIENT_ID")) {
                    values.put("SF_CLIENT_ID", reader.nextString());
                }else if (name.equals("WORKER")) {
                    values.put("SF_WORKER", reader.nextString());
                }else if (name.equals("client_complaint")) {
                    values.put("SE_CLIENT_COMPLAINT", reader.nextString());
                }else if (name.equals("WORKERS")) {
                    values.put("SE_WORKERS", reader.nextString());
                }else if (name.equals("DOC_STATE_NAME")){
                    values.put("SE_DOC_STATE_NAME", reader.nextString());
                }else if (name.equals("ALREADY_SIGNED")) {
                    values.put("SE_ALREADY_SIGNED", reader.nextString());
                }else if (name.equals("DOC_NR")) {
                    values.put("SE_DOC_NR", reader.nextString());
                }else if (name.equals("TASK_TYPE")) {
                    values.put("SE_TASK_TYPE", reader.nextString());
                }else if (name.equals("car")) {
                    values.put("SE_CAR", reader.nextString());
                }else if (name.equals("CAR_ID")) {
                    values.put("SE_CAR_ID", reader.nextString());
                }else if (name.equals("latitude")) {
                    values.put("SE_LATITUDE", reader.nextString());
                }else if (name.equals("longitude")) {
                    values.put("SE_LONGITUDE", reader.nextString());
                }else if (name.equals("WORK_PERIOD")) {
                    values.put("SE_WORK_PERIOD", reader.nextString());
                }else if (name.equals("car_notes")) {
                    values.put("CAR_NOTES", reader.nextString());
                }else if (name.equals("person_id")) {
                    values.put("PERSON_ID", reader.nextString());
                }else if (name.equals("WORK_ASSIGNMENT")) {
					values.put("WORK_ASSIGNMENT", reader.nextString());
				}else {
                    // columnName is always empty and the switch has only a default, so the value
                    // of every unrecognised field is skipped. This keeps the reader aligned for
                    // the next name.
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            Log.v("SMAP",values.toString());
            // The row is written as soon as its object's fields are read. If a later part of the
            // stream fails, the transaction rollback still removes it.
            dbManager.insert("SERVICES", values);
            reader.endObject();
            if (loader) {
                // run is called directly rather than start, so this runs on the background thread,
                // and only the dialog update is posted to the UI thread. The cast requires context
                // to be an Activity.
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_services) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Services done");
    }

    /**
     * Reads getServicesDets into SERVICES_DETS using the same loop as insertingServices. Here each
     * recognised JSON name is stored under the identical column name, so adding a column means
     * adding one more matching branch. No MODIFIED value is set for these rows.
     */
    public void insertingServicesDets(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing services dets");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> serviceMap = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("SELL_DET_ID")) {
                    serviceMap.put("SELL_DET_ID", reader.nextString());
                }else if (name.equals("SELL_DOC_ID")) {
                    serviceMap.put("SELL_DOC_ID", reader.nextString());
                }else if (name.equals("FROM_SELL_DOC_ID")) {
                    serviceMap.put("FROM_SELL_DOC_ID", reader.nextString());
                }else if (name.equals("L1")) {
                    serviceMap.put("L1", reader.nextString());
                }else if (name.equals("CAR_ID")) {
                    serviceMap.put("CAR_ID", reader.nextString());
                }else if (name.equals("WORK_START")) {
                    serviceMap.put("WORK_START", reader.nextString());
                }else if (name.equals("WORK_END")) {
                    serviceMap.put("WORK_END", reader.nextString());
                }else if (name.equals("FACILITY")) {
                    serviceMap.put("FACILITY", reader.nextString());
                }else if (name.equals("INCOMPLETE")) {
                    serviceMap.put("INCOMPLETE", reader.nextString());
                }else if (name.equals("COLOR")) {
                    serviceMap.put("COLOR", reader.nextString());
                }else if (name.equals("COMPLETION_STATUS")) {
                    serviceMap.put("COMPLETION_STATUS", reader.nextString());
                }else if (name.equals("IS_CHECKLIST")) {
                    serviceMap.put("IS_CHECKLIST", reader.nextString());
                }else if (name.equals("SELL_DET_NOTES")) {
                    serviceMap.put("SELL_DET_NOTES", reader.nextString());
                }else if (name.equals("PHYSICAL_LOCATION")) {
                    serviceMap.put("PHYSICAL_LOCATION", reader.nextString());
                }else if (name.equals("WORK_START_DATE")) {
                    serviceMap.put("WORK_START_DATE", reader.nextString());
                }else if (name.equals("WORK_START_TIME")) {
                    serviceMap.put("WORK_START_TIME", reader.nextString());
                }else if (name.equals("WORK_END_DATE")) {
                    serviceMap.put("WORK_END_DATE", reader.nextString());
                }else if (name.equals("WORK_END_TIME")) {
                    serviceMap.put("WORK_END_TIME", reader.nextString());
                }else if (name.equals("DISABLED")) {
                    serviceMap.put("DISABLED", reader.nextString());
                }else if (name.equals("SECONDS")) {
                    serviceMap.put("SECONDS", reader.nextString());
                }else if (name.equals("WORKER_HOURS")) {
                    serviceMap.put("WORKER_HOURS", reader.nextString());
                }else if (name.equals("WORKER_MINUTES")) {
                    serviceMap.put("WORKER_MINUTES", reader.nextString());
                }else if (name.equals("WORKER_SECONDS")) {
                    serviceMap.put("WORKER_SECONDS", reader.nextString());
                }else if (name.equals("PRODUCT")) {
                    serviceMap.put("PRODUCT", reader.nextString());
                }else if (name.equals("SERVICE_SELL_DET_ID")) {
                    serviceMap.put("SERVICE_SELL_DET_ID", reader.nextString());
				}else if (name.equals("CHANGE_STATUS")) {
					serviceMap.put("CHANGE_STATUS", reader.nextString());
				}else if (name.equals("WEIGHT_TYPE_TRUCK")) {
					serviceMap.put("WEIGHT_TYPE_TRUCK", reader.nextString());
				}else if (name.equals("AMOUNT")) {
					serviceMap.put("AMOUNT", reader.nextString());
				}else if (name.equals("GOOD_ID")) {
                    serviceMap.put("GOOD_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            Log.v("serviceMap",serviceMap.toString());
            // One insert per object. When the server sends no fields or only null ones, the map is
            // empty and the insert receives an empty map.
            dbManager.insert("SERVICES_DETS", serviceMap);
            reader.endObject();
            if (loader) {
                // The counter is shown before it is incremented, so the message for the n-th
                // detail shows n.
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_services_dets) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Services done");
    }

    /**
     * Reads getOrderStatuses into ORDER_STATUS and keeps only STATUS_TEXT and ORDER_STATUS_ID; any
     * other field is skipped. The progress message reuses the inserted_clients text with the row
     * counter.
     */
    public void insertingOrderStatuses(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing clients");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("STATUS_TEXT")) {
                    values.put("STATUS_TEXT", reader.nextString());
                }else if (name.equals("ORDER_STATUS_ID")) {
                    values.put("ORDER_STATUS_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            // No MODIFIED value is added to these rows, whereas the GOODS and later tables set it.
            dbManager.insert("ORDER_STATUS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_clients) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
    }


    /**
     * Reads getClients into CLIENTS, copying thirteen recognised fields under their own names,
     * from CLIENT_ID through PVN_PERCENT. LOCATION_ID has the same column name that
     * insertingLocations fills. Nulls and unknown names are skipped the same way as in the other
     * inserting methods.
     */
    public void insertingClients(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing clients");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("CLIENT_ID")) {
                    values.put("CLIENT_ID", reader.nextString());
                }else if (name.equals("CLIENT_NAME")) {
                    values.put("CLIENT_NAME", reader.nextString());
                }else if (name.equals("EMAIL")) {
                    values.put("EMAIL", reader.nextString());
                }else if (name.equals("MOBILE_PHONE")) {
                    values.put("MOBILE_PHONE", reader.nextString());
                }else if (name.equals("REG_NR")) {
                    values.put("REG_NR", reader.nextString());
                }else if (name.equals("ADDRESS")) {
                    values.put("ADDRESS", reader.nextString());
                }else if (name.equals("CLIENT_NAME_PAYER")) {
                    values.put("CLIENT_NAME_PAYER", reader.nextString());
                }else if (name.equals("MANAGER")) {
                    values.put("MANAGER", reader.nextString());
                }else if (name.equals("GPS_COORDS")) {
                    values.put("GPS_COORDS", reader.nextString());
                }else if (name.equals("OBJECT_NAME")) {
                    values.put("OBJECT_NAME", reader.nextString());
                }else if (name.equals("LOCATION_ID")) {
                    values.put("LOCATION_ID", reader.nextString());
                }else if (name.equals("CLIENT_NR")) {
                    values.put("CLIENT_NR", reader.nextString());
                }else if (name.equals("PVN_PERCENT")) {
                    values.put("PVN_PERCENT", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }

            // CLIENTS rows get no MODIFIED value.
            dbManager.insert("CLIENTS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_clients) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Clients done");
    }

    /**
     * Reads getCars into CARS, copying each recognised field under its own name. CAR_CLIENT_ID
     * carries a client ID that CLIENTS rows hold as CLIENT_ID. Only NFC is rewritten before it is
     * stored; every other value is kept exactly as sent.
     */
    public void insertingCars(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing cars");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("CAR_ID")) {
                    values.put("CAR_ID", reader.nextString());
                }else if (name.equals("CAR_MARKA")) {
                    values.put("CAR_MARKA", reader.nextString());
                }else if (name.equals("CAR_MODELIS")) {
                    values.put("CAR_MODELIS", reader.nextString());
                }else if (name.equals("CAR_NR")) {
                    values.put("CAR_NR", reader.nextString());
                }else if (name.equals("CAR_CLIENT_ID")) {
                    values.put("CAR_CLIENT_ID", reader.nextString());
                }else if (name.equals("CAR_SASIJAS_NR")) {
                    values.put("CAR_SASIJAS_NR", reader.nextString());
                }else if (name.equals("CAR_NOTES")) {
                    values.put("CAR_NOTES", reader.nextString());
                }else if (name.equals("ENGINE_VOLUME")) {
                    values.put("ENGINE_VOLUME", reader.nextString());
                }else if (name.equals("ENGINE_POWER")) {
                    values.put("ENGINE_POWER", reader.nextString());
                }else if (name.equals("CAR_KARBA")) {
                    values.put("CAR_KARBA", reader.nextString());
                }else if (name.equals("CAR_MOTORS")) {
                    values.put("CAR_MOTORS", reader.nextString());
                }else if (name.equals("CAR_USER_ID")) {
                    values.put("CAR_USER_ID", reader.nextString());
                }else if (name.equals("REGULAR_SERVICE")) {
                    values.put("REGULAR_SERVICE", reader.nextString());
                }else if (name.equals("TYPE_NAME")) {
                    values.put("TYPE_NAME", reader.nextString());
                }else if (name.equals("PHYSICAL_LOCATION")) {
                    values.put("PHYSICAL_LOCATION", reader.nextString());
                }else if (name.equals("CHECKLIST")) {
                    values.put("CHECKLIST", reader.nextString());
				}else if (name.equals("REG_DATE")) {
					values.put("REG_DATE", reader.nextString());
				}else if (name.equals("IS_ACTIVE")) {
					values.put("IS_ACTIVE", reader.nextString());
				}else if (name.equals("PERSON")) {
					values.put("PERSON", reader.nextString());
				}else if (name.equals("KASKO_DATE")) {
					values.put("KASKO_DATE", reader.nextString());
				}else if (name.equals("OCTA_DATE")) {
					values.put("OCTA_DATE", reader.nextString());
				}else if (name.equals("SURVEY_DATE")) {
					values.put("SURVEY_DATE", reader.nextString());
				}else if (name.equals("VERIFICATION_DATE")) {
					values.put("VERIFICATION_DATE", reader.nextString());
				}else if (name.equals("RADIO_LIC_DATE")) {
					values.put("RADIO_LIC_DATE", reader.nextString());
				}else if (name.equals("FIRECHECK_DATE")) {
					values.put("FIRECHECK_DATE", reader.nextString());
				}else if (name.equals("PROTEHNIKA_DATE")) {
					values.put("PROTEHNIKA_DATE", reader.nextString());
                }else if (name.equals("CHANGE_FILTERS")) {
					values.put("CHANGE_FILTERS", reader.nextString());
                }else if (name.equals("CHANGE_FILTERS")) {
					values.put("CHANGE_FILTERS", reader.nextString());
                }else if (name.equals("BARCODE")) {
					values.put("BARCODE", reader.nextString());
                }else if (name.equals("NFC")) {
					// Colons are removed from NFC values. Example: 04:A2:1B:9C is stored as
					// 04A21B9C, while a value without colons is unchanged.
					values.put("NFC", reader.nextString().replace(":",""));
                }else if (name.equals("CLASS_ID")) {
					values.put("CLASS_ID", reader.nextString());
				}else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            // CARS rows get no MODIFIED value.
            dbManager.insert("CARS",values);
            reader.endObject();
            // Here the counter is incremented before the message is posted, so the first car shows
            // 2 and the n-th shows n+1.
            i++;
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_cars) + " " + i ).run();
            }
        }
        reader.endArray();
        Log.e("MediaPlayer", "Cars done");
    }

    /**
     * Reads getCategories into CATEGORIES. The JSON key ID is stored as CATEGORY_ID, the same
     * column name that insertingGroups fills for each group.
     */
    public void insertingCategories(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing categories");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                // The JSON key ID is stored as CATEGORY_ID.
                if (name.equals("ID")) {
                    values.put("CATEGORY_ID", reader.nextString());
                }else if (name.equals("NAME")) {
                    values.put("NAME", reader.nextString());
                }else if (name.equals("TREE_AMOUNT")) {
                    values.put("TREE_AMOUNT", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            dbManager.insert("CATEGORIES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_categories) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Categories done");
    }

    /**
     * Reads getGroups into GROUPS. ID becomes GROUP_ID, and CATEGORY_ID is kept as sent, so a
     * group row holds the ID of its category row.
     */
    public void insertingGroups(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing groups");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();

            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("ID")) {
                    // The generic ID key becomes GROUP_ID, the column that subgroup rows carry as
                    // well.
                    values.put("GROUP_ID", reader.nextString());
                }else if (name.equals("NAME")) {
                    values.put("NAME", reader.nextString());
                }else if (name.equals("TREE_AMOUNT")) {
                    values.put("TREE_AMOUNT", reader.nextString());
                }else if (name.equals("CATEGORY_ID")) {
                    values.put("CATEGORY_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            dbManager.insert("GROUPS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_groups) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Groups done");
    }

    /**
     * Reads getSubgroups into SUBGROUPS. ID becomes SUBGROUP_ID, and GROUP_ID is kept as sent.
     * GOODS rows carry a SUBGROUP_ID column filled from the AA or SUBGROUP_ID key.
     */
    public void insertingSubgroups(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing subgroups");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("ID")) {
                    // The generic ID key becomes SUBGROUP_ID, the same column name used on GOODS
                    // rows.
                    values.put("SUBGROUP_ID", reader.nextString());
                }else if (name.equals("NAME")) {
                    values.put("NAME", reader.nextString());
                }else if (name.equals("TREE_AMOUNT")) {
                    values.put("TREE_AMOUNT", reader.nextString());
                }else if (name.equals("GROUP_ID")) {
                    values.put("GROUP_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            dbManager.insert("SUBGROUPS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_subgroups) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Subgroups done");
    }

    /**
     * Reads getGoods into GOODS. Each column can arrive under either of two keys: a short key such
     * as K or AA, or the full column name. Both forms fill the same column, so the server may use
     * either.
     */
    public void insertingGoods(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing goods");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                // Short keys are mapped only through this chain. Keys not listed, such as V, fall
                // through to the skip branch and are not stored.
                if (name.equals("A")) {
                    values.put("ACTION_START", reader.nextString());
                }else if (name.equals("B")) {
                    values.put("ACTION_END", reader.nextString());
                }else if (name.equals("C")) {
                    values.put("IS_AKCIJA", reader.nextString());
                }else if (name.equals("D")) {
                    values.put("ACTION_PERCENT", reader.nextString());
                }else if (name.equals("E")) {
                    values.put("OUR_PRICE", reader.nextString());
                }else if (name.equals("F")) {
                    values.put("ACTION_PRICE", reader.nextString());
                }else if (name.equals("G")) {
                    values.put("PVN_ID", reader.nextString());
                }else if (name.equals("H")) {
                    values.put("PRICE_TYPE", reader.nextString());
                }else if (name.equals("I")) {
                    values.put("OUR_PRICE_CURRENCY", reader.nextString());
                }else if (name.equals("J")) {
                    values.put("CURRENCY_ID", reader.nextString());
                }else if (name.equals("K")) {
                    // K, X and the full GOOD_ID name all write GOOD_ID. When several of them
                    // appear in one object, the value read last overwrites the earlier ones in the
                    // map.
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("L")) {
                    values.put("NAME", reader.nextString());
                }else if (name.equals("M")) {
                    values.put("NAME2", reader.nextString());
                }else if (name.equals("N")) {
                    values.put("NAME3", reader.nextString());
                }else if (name.equals("O")) {
                    values.put("NAME4", reader.nextString());
                }else if (name.equals("P")) {
                    values.put("NAME5", reader.nextString());
                }else if (name.equals("R")) {
                    values.put("CODE1", reader.nextString());
                }else if (name.equals("S")) {
                    values.put("CODE2", reader.nextString());
                }else if (name.equals("Q")) {
                    values.put("CODE3", reader.nextString());
                }else if (name.equals("T")) {
                    values.put("CODE4", reader.nextString());
                }else if (name.equals("U")) {
                    values.put("CODE5", reader.nextString());
                }else if (name.equals("W")) {
                    values.put("GOOD_SELL_PRICE", reader.nextString());
                }else if (name.equals("X")) {
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("Y")) {
                    values.put("PROFIT_PERCENT", reader.nextString());
                }else if (name.equals("Z")) {
                    values.put("MEASURE_ID", reader.nextString());
                }else if (name.equals("AA")) {
                    values.put("SUBGROUP_ID", reader.nextString());
                }else if (name.equals("AB")) {
                    // Unlike insertingCars, NFC is stored here exactly as sent, colons included.
                    values.put("NFC", reader.nextString());
                }else if (name.equals("AC")) {
                    values.put("BARCODE", reader.nextString());
                }else if (name.equals("AD")) {
                    values.put("LATIN_NAME", reader.nextString());
                }else if (name.equals("AE")) {
                    values.put("IS_SER_NR", reader.nextString());
                }else if (name.equals("AF")) {
                    values.put("SUPPLIER1", reader.nextString());
                }else if (name.equals("AG")) {
                    values.put("SUPPLIER2", reader.nextString());
                }else if (name.equals("AH")) {
                    values.put("SUPPLIER3", reader.nextString());
                }else if (name.equals("AI")) {
                    values.put("SUPPLIER4", reader.nextString());
                }else if (name.equals("AJ")) {
                    values.put("SUPPLIER5", reader.nextString());
                }else if (name.equals("AK")) {
                    values.put("MANUFACTURER", reader.nextString());
                }else if (name.equals("AM")) {
                    values.put("STOCK_NR", reader.nextString());
                }else if (name.equals("AN")) {
                    values.put("STOCK_NAME", reader.nextString());
                }else if (name.equals("AP")) {
                    values.put("MIXED_NAME", reader.nextString());
                }else if (name.equals("AR")) {
                    values.put("WEIGHT_TYPE_TRUCK", reader.nextString());
                }else if (name.equals("AU")) {
                    values.put("IS_PAKALPOJUMS", reader.nextString());
                }else if (name.equals("AW")) {
                    values.put("IN_STOCK", reader.nextString());
                }
                else if (name.equals("ACTION_START")) {
                    values.put("ACTION_START", reader.nextString());
                }else if (name.equals("ACTION_END")) {
                    values.put("ACTION_END", reader.nextString());
                }else if (name.equals("IS_AKCIJA")) {
                    values.put("IS_AKCIJA", reader.nextString());
                }else if (name.equals("ACTION_PERCENT")) {
                    values.put("ACTION_PERCENT", reader.nextString());
                }else if (name.equals("OUR_PRICE")) {
                    values.put("OUR_PRICE", reader.nextString());
                }else if (name.equals("ACTION_PRICE")) {
                    values.put("ACTION_PRICE", reader.nextString());
                }else if (name.equals("PVN_ID")) {
                    values.put("PVN_ID", reader.nextString());
                }else if (name.equals("PRICE_TYPE")) {
                    values.put("PRICE_TYPE", reader.nextString());
                }else if (name.equals("OUR_PRICE_CURRENCY")) {
                    values.put("OUR_PRICE_CURRENCY", reader.nextString());
                }else if (name.equals("CURRENCY_ID")) {
                    values.put("CURRENCY_ID", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("NAME")) {
                    values.put("NAME", reader.nextString());
                }else if (name.equals("NAME2")) {
                    values.put("NAME2", reader.nextString());
                }else if (name.equals("NAME3")) {
                    values.put("NAME3", reader.nextString());
                }else if (name.equals("NAME4")) {
                    values.put("NAME4", reader.nextString());
                }else if (name.equals("NAME5")) {
                    values.put("NAME5", reader.nextString());
                }else if (name.equals("CODE1")) {
                    values.put("CODE1", reader.nextString());
                }else if (name.equals("CODE2")) {
                    values.put("CODE2", reader.nextString());
                }else if (name.equals("CODE3")) {
                    values.put("CODE3", reader.nextString());
                }else if (name.equals("CODE4")) {
                    values.put("CODE4", reader.nextString());
                }else if (name.equals("CODE5")) {
                    values.put("CODE5", reader.nextString());
                }else if (name.equals("GOOD_SELL_PRICE")) {
                    values.put("GOOD_SELL_PRICE", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("PROFIT_PERCENT")) {
                    values.put("PROFIT_PERCENT", reader.nextString());
                }else if (name.equals("MEASURE_ID")) {
                    values.put("MEASURE_ID", reader.nextString());
                }else if (name.equals("SUBGROUP_ID")) {
                    values.put("SUBGROUP_ID", reader.nextString());
                }else if (name.equals("NFC")) {
                    values.put("NFC", reader.nextString());
                }else if (name.equals("BARCODE")) {
                    values.put("BARCODE", reader.nextString());
                }else if (name.equals("LATIN_NAME")) {
                    values.put("LATIN_NAME", reader.nextString());
                }else if (name.equals("IS_SER_NR")) {
                    values.put("IS_SER_NR", reader.nextString());
                }else if (name.equals("SUPPLIER1")) {
                    values.put("SUPPLIER1", reader.nextString());
                }else if (name.equals("SUPPLIER2")) {
                    values.put("SUPPLIER2", reader.nextString());
                }else if (name.equals("SUPPLIER3")) {
                    values.put("SUPPLIER3", reader.nextString());
                }else if (name.equals("SUPPLIER4")) {
                    values.put("SUPPLIER4", reader.nextString());
                }else if (name.equals("SUPPLIER5")) {
                    values.put("SUPPLIER5", reader.nextString());
                }else if (name.equals("MANUFACTURER")) {
                    values.put("MANUFACTURER", reader.nextString());
                }else if (name.equals("STOCK_NR")) {
                    values.put("STOCK_NR", reader.nextString());
                }else if (name.equals("STOCK_NAME")) {
                    values.put("STOCK_NAME", reader.nextString());
                }else if (name.equals("WEIGHT_TYPE_TRUCK")) {
                    values.put("WEIGHT_TYPE_TRUCK", reader.nextString());
                }else if (name.equals("IS_PAKALPOJUMS")) {
                    values.put("IS_PAKALPOJUMS", reader.nextString());
                }else if (name.equals("IN_STOCK")) {
                    values.put("IN_STOCK", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            // default price type when the server sends none
            if(values.containsKey("PRICE_TYPE") == false){
                // A PRICE_TYPE sent as null is skipped above and is therefore missing here, so it
                // too becomes C. Example: {"K":"5","H":null} is stored with PRICE_TYPE C.
                values.put("PRICE_TYPE","C");
            }
            // MODIFIED is set to 0 on every GOODS row, and no JSON key maps to it.
            values.put("MODIFIED","0");
            dbManager.insert("GOODS",values);
            reader.endObject();
            // Logs the counter before the progress message, so the logcat line and the dialog show
            // the same number for each good.
            Log.d("INSERTING GOOD ITERATOR",i+"");
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_goods) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Goods done");
    }

    /**
     * Reads getStocks into STOCKS and keeps only STOCK_NAME_ID and STOCK_NAME. MODIFIED is set to
     * 0 on each row, and progress uses the inserte_stocks text with the counter.
     */
    public void insertingStocks(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing stocks");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("STOCK_NAME_ID")) {
                    values.put("STOCK_NAME_ID", reader.nextString());
                }else if (name.equals("STOCK_NAME")) {
                    values.put("STOCK_NAME", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            // A row is inserted even when both fields were null; it then holds only MODIFIED.
            dbManager.insert("STOCKS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserte_stocks) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Stocks done");
    }

    /**
     * Reads getStock into STOCK with nine recognised fields. GOOD_ID, CODE1 and BARCODE have the
     * same column names as GOODS rows. Each row is logged in full before it is inserted, with
     * MODIFIED set to 0.
     */
    public void insertingStock(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing stock");
        reader.beginArray();
        int i = 1;
        String columnName = "";

        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("STOCK_ID")) {
                    values.put("STOCK_ID", reader.nextString());
                }else if (name.equals("STOCK_NR")) {
                    values.put("STOCK_NR", reader.nextString());
                }else if (name.equals("CODE1")) {
                    values.put("CODE1", reader.nextString());
                }else if (name.equals("BARCODE")) {
                    values.put("BARCODE", reader.nextString());
                }else if (name.equals("L1")) {
                    values.put("L1", reader.nextString());
                }else if (name.equals("OUR_PRICE")) {
                    values.put("OUR_PRICE", reader.nextString());
                }else if (name.equals("GOOD_SELL_PRICE")) {
                    values.put("GOOD_SELL_PRICE", reader.nextString());
                }else if (name.equals("AMOUNT")) {
                    values.put("AMOUNT", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            Log.d("INSERTING STOCK",values.toString());
            // Cleared before parsing if allowOperate allows it, so these are the only STOCK rows
            // after a successful sync.
            dbManager.insert("STOCK",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_stocks) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Stock done");
    }

    /**
     * Reads getDocTypes into DOC_TYPES and keeps seven recognised fields, DOCUMENT_TYPE among
     * them. MODIFIED is set to 0 on each row.
     */
    public void insertingDocType(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing doctype");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("ABR")) {
                    values.put("ABR", reader.nextString());
                }else if (name.equals("TYPE_TRANSLATE")) {
                    values.put("TYPE_TRANSLATE", reader.nextString());
                }else if (name.equals("MANUAL_TITLE")) {
                    values.put("MANUAL_TITLE", reader.nextString());
                }else if (name.equals("TITLE")) {
                    values.put("TITLE", reader.nextString());
                }else if (name.equals("TITLE_EN")) {
                    values.put("TITLE_EN", reader.nextString());
                }else if (name.equals("NEW_DEFAULT")) {
                    values.put("NEW_DEFAULT", reader.nextString());
                }else if (name.equals("DOCUMENT_TYPE")) {
                    values.put("DOCUMENT_TYPE", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            // Every object becomes one DOC_TYPES row, even when only MODIFIED ends up in the map.
            dbManager.insert("DOC_TYPES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context,  context.getString(R.string.inserted_doctypes) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Doc type done");
    }

    /**
     * Reads getDocPayTypes into DOC_PAY_TYPES with the same fields as insertingDocType except
     * DOCUMENT_TYPE, which is skipped here like any other unknown name.
     */
    public void insertingDocPayType(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing docpaytype");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("ABR")) {
                    values.put("ABR", reader.nextString());
                }else if (name.equals("TYPE_TRANSLATE")) {
                    values.put("TYPE_TRANSLATE", reader.nextString());
                }else if (name.equals("MANUAL_TITLE")) {
                    values.put("MANUAL_TITLE", reader.nextString());
                }else if (name.equals("TITLE")) {
                    values.put("TITLE", reader.nextString());
                }else if (name.equals("TITLE_EN")) {
                    values.put("TITLE_EN", reader.nextString());
                }else if (name.equals("NEW_DEFAULT")) {
                    values.put("NEW_DEFAULT", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            // MODIFIED is set to 0 just before the insert, so every DOC_PAY_TYPES row has it.
            dbManager.insert("DOC_PAY_TYPES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_doc_pay_types) + " " + i).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Doc pay type done");
    }

    /**
     * Reads getVAT into PVN_VALUE and keeps PVN_ID and PVN_PERCENT. PVN_ID is the same column name
     * that insertingGoods fills from the G key, and PVN_PERCENT the one insertingClients fills.
     */
    public void insertingVAT(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing vat");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("PVN_ID")) {
                    values.put("PVN_ID", reader.nextString());
                }else if (name.equals("PVN_PERCENT")) {
                    values.put("PVN_PERCENT", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            // One PVN_VALUE row per non-null array element.
            dbManager.insert("PVN_VALUE",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_vat_values) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "VAT done");
    }

    /**
     * Reads getLocations into LOCATIONS with LOCATION_ID and LOCATION_NAME. LOCATION_ID matches
     * the column name insertingClients fills on client rows.
     */
    public void insertingLocations(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing Locations");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("LOCATION_ID")) {
                    values.put("LOCATION_ID", reader.nextString());
                }else if (name.equals("LOCATION_NAME")) {
                    values.put("LOCATION_NAME", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            dbManager.insert("LOCATIONS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_locations) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Locations done");
    }

    /**
     * Reads getMeasures into MEASURES with MEASURE_ID and DEFAULT_NAME. MEASURE_ID matches the
     * GOODS column filled from the Z key.
     */
    public void insertingMeasures(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing Measures");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("MEASURE_ID")) {
                    values.put("MEASURE_ID", reader.nextString());
                }else if (name.equals("DEFAULT_NAME")) {
                    values.put("DEFAULT_NAME", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            dbManager.insert("MEASURES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_measures) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Measures done");
    }

    /**
     * Reads getWorkTypes into WORK_TYPES with ABBR, NAME and COLOR, setting MODIFIED to 0. Unlike
     * the other inserting methods, it keeps no row counter.
     */
    public void insertingWorktypes(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing worktypes");
        reader.beginArray();
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("ABBR")) {
                    values.put("ABBR", reader.nextString());
                }else if (name.equals("NAME")) {
                    values.put("NAME", reader.nextString());
                }else if (name.equals("COLOR")) {
                    values.put("COLOR", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            dbManager.insert("WORK_TYPES",values);
            reader.endObject();
        }
        // Progress is posted only once, after all rows are inserted, and always with the number 1,
        // however many work types arrived. It still comes before endArray, so the reader has not
        // yet left the array.
        if(loader == true){
            new ServiceHandler((Activity) context, context.getString(R.string.inserted_worktypes) + " " + 1).run();
        }
        reader.endArray();
        Log.e("MediaPlayer", "Worktypes done");
    }

    /**
     * Reads getWorkers into WORKERS with WORKER_ID, WORKER_NAME and USER_WORKER. MODIFIED is set
     * to 0, and a progress message is posted per row.
     */
    public void insertingWorkers(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing workers");
        reader.beginArray();
        int i = 1;
        String columnName = "";

        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("WORKER_ID")) {
                    values.put("WORKER_ID", reader.nextString());
                }else if (name.equals("WORKER_NAME")) {
                    values.put("WORKER_NAME", reader.nextString());
                }else if (name.equals("USER_WORKER")) {
                    values.put("USER_WORKER", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            // WORKER_ID matches the column name used on SERVICES_TIMES rows.
            dbManager.insert("WORKERS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_workers) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "workers done");
    }

    /**
     * Reads getClientContactPersons into CLIENTS_CONTACT_PERSONS. CLIENT_ID has the same column
     * name as on CLIENTS rows, and PERSON_ID is kept as sent. Six fields are recognised, and
     * MODIFIED is set to 0.
     */
    public void insertingClientContactPersons(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing clients contact person");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("PERSON_ID")) {
                    values.put("PERSON_ID", reader.nextString());
                }else if (name.equals("CLIENT_ID")) {
                    values.put("CLIENT_ID", reader.nextString());
                }else if (name.equals("PERSON_NAME")) {
                    values.put("PERSON_NAME", reader.nextString());
                }else if (name.equals("PERSON_SURNAME")) {
                    values.put("PERSON_SURNAME", reader.nextString());
                }else if (name.equals("PHONE1")) {
                    values.put("PHONE1", reader.nextString());
                }else if (name.equals("IN_ACTIVE")) {
                    values.put("IN_ACTIVE", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }
            }
            values.put("MODIFIED","0");
            // Each contact person becomes its own row, so one client can have several rows sharing
            // its CLIENT_ID.
            dbManager.insert("CLIENTS_CONTACT_PERSONS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_contact_persons) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Clients contact person done");
    }

    /**
     * Reads getClientServiceSchedule into CLIENT_SERVICE_SCHEDULE, keeping eight fields including
     * SERVICE_MONTH, SERVICE_DAY and SERVICE_LENGTH exactly as the server sends them. MODIFIED is
     * set to 0.
     */
    public void insertingClientServiceSchedule(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing client service schedule!!");
        reader.beginArray();
        int i = 1;
        String columnName = "";

        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("CLIENT_SERVICE_SCHEDULE_ID")) {
                    values.put("CLIENT_SERVICE_SCHEDULE_ID", reader.nextString());
                }else if (name.equals("CLIENT_ID")) {
                    values.put("CLIENT_ID", reader.nextString());
                }else if (name.equals("SERVICE_MONTH")) {
                    values.put("SERVICE_MONTH", reader.nextString());
                }else if (name.equals("SERVICE_DAY")) {
                    values.put("SERVICE_DAY", reader.nextString());
                }else if (name.equals("SERVICE_CHECKLIST_TYPE_ID")) {
                    values.put("SERVICE_CHECKLIST_TYPE_ID", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("SERVICE_CHECKLIST_TYPE")) {
                    values.put("SERVICE_CHECKLIST_TYPE", reader.nextString());
                }else if (name.equals("SERVICE_LENGTH")) {
                    values.put("SERVICE_LENGTH", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            values.put("MODIFIED","0");
            // Values are stored as the strings nextString returned, numbers included, with no
            // range check on month or day.
            dbManager.insert("CLIENT_SERVICE_SCHEDULE",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_schedules) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Clients service schedule done!");
    }

    /**
     * Reads getSpareParts into CARS_SPARE_PARTS. CAR_ID and GOOD_ID have the same column names as
     * on CARS and GOODS rows. Six fields are recognised, and MODIFIED is set to 0.
     */
    public void insertingSpareParts(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing spare parts!!");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("SPARE_PART_ID")) {
                    values.put("SPARE_PART_ID", reader.nextString());
                }else if (name.equals("CAR_ID")) {
                    values.put("CAR_ID", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("AMOUNT")) {
                    values.put("AMOUNT", reader.nextString());
                }else if (name.equals("NOTES")) {
                    values.put("NOTES", reader.nextString());
                }else if (name.equals("REPLACE_ON_MAINTENANCE")) {
                    values.put("REPLACE_ON_MAINTENANCE", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            values.put("MODIFIED","0");
            dbManager.insert("CARS_SPARE_PARTS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_spareparts) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Spare parts done!");
    }


    /**
     * Reads getNotes into CAR_NOTES with fourteen recognised fields. They cover car, client and
     * sell document IDs, the note text, and IMAGE_URLS kept as one string. MODIFIED is set to 0 on
     * each row.
     */
    public void insertingNotes(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing notes!!");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("NOTE_ID")) {
                    values.put("NOTE_ID", reader.nextString());
                }else if (name.equals("CAR_ID")) {
                    values.put("CAR_ID", reader.nextString());
                }else if (name.equals("CLIENT_ID")) {
                    values.put("CLIENT_ID", reader.nextString());
                }else if (name.equals("SELL_DOC_ID")) {
                    values.put("SELL_DOC_ID", reader.nextString());
                }else if (name.equals("SELL_DET_ID")) {
                    values.put("SELL_DET_ID", reader.nextString());
                }else if (name.equals("NOTE")) {
                    values.put("NOTE", reader.nextString());
                }else if (name.equals("USER_ID")) {
                    values.put("USER_ID", reader.nextString());
                }else if (name.equals("FILE_COUNT")) {
                    values.put("FILE_COUNT", reader.nextString());
                }else if (name.equals("SERVICE_CHECKLIST_VALUE_ID")) {
                    values.put("SERVICE_CHECKLIST_VALUE_ID", reader.nextString());
                }else if (name.equals("TITLE")) {
                    values.put("TITLE", reader.nextString());
                }else if (name.equals("CAR")) {
                    values.put("CAR", reader.nextString());
                }else if (name.equals("ENTERED")) {
                    values.put("ENTERED", reader.nextString());
                }else if (name.equals("FULL_NAME")) {
                    values.put("FULL_NAME", reader.nextString());
                }else if (name.equals("IMAGE_URLS")) {
                    values.put("IMAGE_URLS", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            values.put("MODIFIED","0");
            // The table is cleared before parsing, so after a successful sync it holds only notes
            // from this response.
            dbManager.insert("CAR_NOTES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserting_notes) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Notes done!");
    }

    /**
     * Reads getImages into IMAGES with IMAGE_ID, GOOD_ID, IMAGE_PATH and IMAGE_ORDER. IMAGE_ORDER
     * is stored as text exactly as sent. MODIFIED is set to 0.
     */
    public void insertingImages(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing images!!");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("IMAGE_ID")) {
                    values.put("IMAGE_ID", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else if (name.equals("IMAGE_PATH")) {
                    values.put("IMAGE_PATH", reader.nextString());
                }else if (name.equals("IMAGE_ORDER")) {
                    values.put("IMAGE_ORDER", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            values.put("MODIFIED","0");
            dbManager.insert("IMAGES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_images) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Images done!");
    }

    /**
     * Reads getServicesTimes into SERVICES_TIMES with eight fields, including BEGIN_TIME, END_TIME
     * and IS_FINISHED. MODIFIED is set to 0, and the progress message reuses the inserted_images
     * text with the counter.
     */
    public void insertingServicesTimes(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing times!!");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("SELL_DET_TIME_ID")) {
                    values.put("SELL_DET_TIME_ID", reader.nextString());
                }else if (name.equals("ENTERED_BY")) {
                    values.put("ENTERED_BY", reader.nextString());
                }else if (name.equals("SELL_DET_ID")) {
                    values.put("SELL_DET_ID", reader.nextString());
                }else if (name.equals("WORKER_USER_ID")) {
                    values.put("WORKER_USER_ID", reader.nextString());
                }else if (name.equals("BEGIN_TIME")) {
                    values.put("BEGIN_TIME", reader.nextString());
                }else if (name.equals("END_TIME")) {
                    values.put("END_TIME", reader.nextString());
                }else if (name.equals("IS_FINISHED")) {
                    values.put("IS_FINISHED", reader.nextString());
                }else if (name.equals("WORKER_ID")) {
                    values.put("WORKER_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            values.put("MODIFIED","0");
            // SELL_DET_ID matches the column on SERVICES_DETS rows.
            dbManager.insert("SERVICES_TIMES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_images) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Times done!");
    }


    /**
     * Reads getTodayChecklists into CHECKLISTS with fourteen recognised fields. PARENT_ID and
     * SORT_ORDER are stored as sent and not rearranged. MODIFIED is set to 0 on each row.
     */
    public void insertingChecklists(JsonReader reader) throws IOException {
        Log.e("MediaPlayer", "Preparing checklists!!");
        reader.beginArray();
        int i = 1;
        String columnName = "";
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            HashMap<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                if (name.equals("SERVICE_CHECKLIST_ID")) {
                    values.put("SERVICE_CHECKLIST_ID", reader.nextString());
                }else if (name.equals("PARENT_ID")) {
                    values.put("PARENT_ID", reader.nextString());
                }else if (name.equals("TITLE")) {
                    values.put("TITLE", reader.nextString());
                }else if (name.equals("CAR_ID")) {
                    values.put("CAR_ID", reader.nextString());
                }else if (name.equals("SORT_ORDER")) {
                    values.put("SORT_ORDER", reader.nextString());
                }else if (name.equals("READ_MEASURE")) {
                    values.put("READ_MEASURE", reader.nextString());
                }else if (name.equals("CHECKED")) {
                    values.put("CHECKED", reader.nextString());
                }else if (name.equals("NOTES")) {
                    values.put("NOTES", reader.nextString());
                }else if (name.equals("IS_TITLE")) {
                    values.put("IS_TITLE", reader.nextString());
                }else if (name.equals("READ_MEASURE_VALUE")) {
                    values.put("READ_MEASURE_VALUE", reader.nextString());
                }else if (name.equals("SELL_DET_ID")) {
                    values.put("SELL_DET_ID", reader.nextString());
				}else if (name.equals("NUMBER")) {
					values.put("NUMBER", reader.nextString());
				}else if (name.equals("SPARE")) {
					values.put("SPARE", reader.nextString());
                }else if (name.equals("IS_SUMMARY")) {
                    values.put("IS_SUMMARY", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            values.put("MODIFIED","0");
            // Rows are inserted in stream order, whatever their PARENT_ID values are.
            dbManager.insert("CHECKLISTS",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context, context.getString(R.string.inserted_images) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Checklists done!");
    }

    /**
     * Reads getDocStates into DOC_STATES with DOC_STATE_ID, DOC_STATE_ABBR, DOC_STATE_NAME and
     * GOOD_ID. Each row is logged before MODIFIED is added, so the log shows only the server
     * fields.
     */
    public void insertingDocStates(JsonReader reader) throws IOException {
        reader.beginArray();

        int i = 1;
        String columnName = "";

        while (reader.hasNext()) {

            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();

            // create values map
            HashMap<String, String> values = new HashMap<>();

            // iterate through object fields
            while (reader.hasNext()) {
                // if nulls present
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                // if nulls present
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }

                if (name.equals("DOC_STATE_ID")) {
                    values.put("DOC_STATE_ID", reader.nextString());
                }else if (name.equals("DOC_STATE_ABBR")) {
                    values.put("DOC_STATE_ABBR", reader.nextString());
                }else if (name.equals("DOC_STATE_NAME")) {
                    values.put("DOC_STATE_NAME", reader.nextString());
                }else if (name.equals("GOOD_ID")) {
                    values.put("GOOD_ID", reader.nextString());
                }else {
                    switch (columnName) {
                        default:
                            reader.skipValue();
                    }
                }

            }
            Log.v("docState",values.toString());
            values.put("MODIFIED","0");
            // Like the other handlers, this writes inside the transaction opened in
            // doInBackground, so these rows are committed together with all the others or not at
            // all.
            dbManager.insert("DOC_STATES",values);
            reader.endObject();
            if(loader == true){
                new ServiceHandler((Activity) context,
                        context.getString(R.string.inserted_images) + " " + i ).run();
            }
            i++;
        }
        reader.endArray();
        Log.e("MediaPlayer", "Doc states done!");
    }

    /**
     * Posts a new message to the progress dialog. It extends Thread, but every caller in this
     * class invokes run directly, so no new thread starts. runOnUiThread queues the setMessage
     * call on the UI thread, where the dialog must be changed.
     */
    public class ServiceHandler extends Thread {
        private final Activity mActivity;
        /**
         * Set once per instance, so each queued update shows its own row count even if the UI
         * thread runs it after later rows have been inserted.
         */
        public String text;
        public ServiceHandler(Activity activity,String text) {
            mActivity = activity;
            this.text = text;
        }
        @Override
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // progressDialog is the outer task's field. It is non-null here because a
                    // ServiceHandler is created only when loader is true, and by then onPreExecute
                    // has built the dialog.
                    progressDialog.setMessage(text);
                }
            });
        }
    }
}
