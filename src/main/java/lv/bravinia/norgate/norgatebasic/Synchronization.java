/*
 * Shows, for each table, how many changed rows the server reports next to how many local rows are
 * flagged MODIFIED = 1, and runs the sync as a series of network tasks. Every task returns through
 * processFinish, which picks a branch by controller name, and each branch issues the next request
 * itself, so the order of steps is fixed by which branch starts which controller. Queued images in
 * SEND_FILES are uploaded by the inner UploadImage task during the approveSync step, and each row
 * is deleted only after a server reply that parses. onCreate reads host and user_id from the
 * shared preferences file, and user_id is sent with each request built here.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the sync chain: postData (only when local changes exist) leads to executeAllTableSync,
 * which leads to approveSync or a full sync (getFullSync, then commitSync); both end with
 * countData to refresh the table counts.
 */
public class Synchronization extends AppCompatActivity implements AsyncResponse {
    private String host;
    /**
     * Defaults to 0 when the preference is absent; sent as the user_id parameter and in the upload
     * query string.
     */
    private int user_id;
    /**
     * Holds one row per table from the countData reply, bound in showSync.
     */
    ListView listView;
    /**
     * Acts as the sync button; it spins from initAnimation until a countData reply is shown.
     */
    ImageView imageView;

    /**
     * Single callback for every task whose delegate is this activity: output is the raw response
     * body and controller names the finished request. The items argument is not read. A controller
     * that matches no branch, or getFullSync with a non-empty output, issues nothing further, so
     * the chain stops there.
     */
    @Override
    public void processFinish(String output, final String controller, List<HashMap<String, String>> items) {
    // Expects output shaped as {"response":[{"TABLE":...,"COUNT":...}, ...]} and builds one list
    // row per server table.
    if (controller.equals("countData")) {
    final DBManager dbManager = new DBManager(this);
    dbManager.open();
    try {
        JSONObject dataJson = new JSONObject(output);
        JSONArray array = dataJson.getJSONArray("response");
        List<HashMap<String, String>> listHash = new ArrayList<>();
        // All count queries run between beginTransaction and closeTransaction on the same open
        // DBManager.
        dbManager.beginTransaction();

        for (int i = 0; i < array.length(); i++) {

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("TABLE", array.getJSONObject(i).get("TABLE").toString());

            // The table name comes from the server reply, so it is quoted as an identifier; for
            // example CARS becomes "CARS" in the query.
            String query = "SELECT COUNT(*) COUNT FROM " + quoteIdentifier(array.getJSONObject(i).get("TABLE").toString ()) + " WHERE MODIFIED = 1";

            hashMap.put("TRADER_MODIFIED", array.getJSONObject(i).get("COUNT").toString());
            Cursor cursor = dbManager.fetchRaw(query, new HashMap<String, String>(), "", "OR");
            int MODIFIED = 0;

            // COUNT(*) returns exactly one row, so the loop leaves MODIFIED holding that value; it
            // stays 0 only if the cursor is empty.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                MODIFIED = cursor.getInt(cursor.getColumnIndex("COUNT"));
            }
            cursor.close();
            hashMap.put("ANDROID_MODIFIED", MODIFIED + "");
            listHash.add(hashMap);
        }
        dbManager.closeTransaction();
        dbManager.close();
        showSync(listHash);
        // Clearing the animation stops the spinner. On a JSON or database error the catch below
        // only closes the database and prints the error, so the list and spinner are left as they
        // were.
        imageView.setAnimation(null);
    } catch (Exception e) {
        dbManager.close();
        System.out.println(e);
        }
    } else if (controller.equals("approveSync")) {
    final DBManager dbManager = new DBManager(this);
    dbManager.open();
    List<HashMap<String, String>> SEND_FILES = new ArrayList<>();

    // Copying the rows into a list lets the cursor close before the loop deletes rows from this
    // same table.
    Cursor cursor = dbManager.fetchRaw("SELECT ANDROID_FILE_ID, NOTE_ID, FILE_NAME, ANGLE, FROMTYPE FROM SEND_FILES", new HashMap<String, String>(), "", "");
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("ANDROID_FILE_ID", cursor.getString(cursor.getColumnIndex("ANDROID_FILE_ID")));
        hashMap.put("NOTE_ID", cursor.getString(cursor.getColumnIndex("NOTE_ID")));
        hashMap.put("FILE_NAME", cursor.getString(cursor.getColumnIndex("FILE_NAME")));
        hashMap.put("FROMTYPE", cursor.getString(cursor.getColumnIndex("FROMTYPE")));
        hashMap.put("ANGLE", cursor.getString(cursor.getColumnIndex("ANGLE")));
        SEND_FILES.add(hashMap);
    }
    cursor.close();

    for (int i = 0; i < SEND_FILES.size(); i++) {

        Log.v("listHash1", SEND_FILES.toString());
        // FILE_NAME holds a URI string, and the bitmap is loaded through the content resolver.
        Uri uri = Uri.parse(SEND_FILES.get(i).get("FILE_NAME"));
        Log.v("listHash2", SEND_FILES.toString());
        Bitmap mBitmap = null;
        try {
            mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        } catch (Exception e) {
            dbManager.execSQL("DELETE FROM SEND_FILES WHERE ANDROID_FILE_ID = " + SEND_FILES.get(i).get("ANDROID_FILE_ID"));

            System.out.println(e);
            // the file can no longer be read, so its entry is dropped and nothing is uploaded
            continue;
        }
        Log.v("listHash3", SEND_FILES.toString());

        UploadImage uploadImage = new UploadImage(this);
        uploadImage.setNote_id(SEND_FILES.get(i).get("NOTE_ID"));
        uploadImage.setType("CAR_NOTES");
        // Passing true means onPreExecute shows no dialog and onPostExecute dismisses none, so
        // several uploads started in this loop run without dialogs.
        uploadImage.hideProgressDialog(true);
        // Only CAMERA rows are rotated, by ANGLE parsed as an integer; for example, ANGLE "90"
        // turns a 4000x3000 bitmap into a 3000x4000 one. Bitmaps from other sources are sent as
        // loaded.
        if (SEND_FILES.get(i).get("FROMTYPE").equals("CAMERA")) {
            mBitmap = rotateImage(mBitmap, Integer.parseInt(SEND_FILES.get(i).get("ANGLE")));
        }
        uploadImage.setImage(mBitmap);

        // The row is deleted once the server answers with the stored file, so a failed upload is
        // tried again on the next sync.
        uploadImage.android_file_id = SEND_FILES.get(i).get("ANDROID_FILE_ID");
        // The argument becomes the multipart filename, so each file is sent as "uri". execute
        // returns at once, so the loop starts all uploads without waiting for any of them.
        uploadImage.execute("uri");
    }

    Log.v("listHash4", SEND_FILES.toString());
    dbManager.close();
    // Uploads may still be running, so the SEND_FILES count that comes back can include rows
    // deleted shortly afterward.
    countData();

    } else if (controller.equals("executeAllTableSync")) {

        try {
            JSONObject dataJson = new JSONObject(output);
            JSONArray array = dataJson.getJSONArray("response");
            // Only the first element of response is checked for the fullSync flag, and a missing
            // flag counts as "0".
            JSONObject jsonObject = array.getJSONObject(0);

            String fullSync = "0";
            if (jsonObject.has("fullSync")) {
                fullSync = jsonObject.getString("fullSync");
            }
            // "1" switches to downloading everything through RequestSync (getFullSync). Any other
            // value means output is an incremental change set, which ParseSync applies before
            // approveSync is requested.
            if (fullSync.equals("1")) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", user_id + "");
                RequestSync doTask = new RequestSync("getFullSync", params, this, true, getResources().getString(R.string.updating_data), true);
                doTask.delegate = this;
                doTask.execute();
            } else {
                // The instance is not kept; it is built only to act on output.
                new ParseSync(this, output);
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", user_id + "");
                Request doTask = new Request("approveSync", params, this, true, getResources().getString(R.string.sync_accept), true);
                doTask.delegate = this;
                doTask.execute();
            }
        } catch (Exception e) {
            // On a JSON or request error the exception is printed and no further request is
            // issued.
            System.out.println(e);
        }

    } else if (controller.equals("getFullSync") && output.isEmpty()) {
        // The full download is written (an empty result); commitSync tells the server this device
        // is level. A failed one was rolled back and is not committed, so the server offers it again.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user_id + "");
        Request doTask = new Request("commitSync", params, this, true, getString(R.string.commit_sync), true);
        doTask.delegate = this;
        doTask.execute();
    } else if (controller.equals("commitSync")) {
        countData();
    }  else if (controller.equals("postData")) {
        // The postData reply goes to approveSended before the sync request is built, so
        // executeAllTableSync runs only after the local changes were sent.
        ModifiedDataBuilder modifiedDataBuilder = new ModifiedDataBuilder(this);
        modifiedDataBuilder.approveSended(output);

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user_id + "");
        SharedPreferences mySharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // device_id is sent as an empty string when DEVICE_ID was never stored.
        params.put("device_id", mySharedPreferences.getString("DEVICE_ID", "") + "");
        Request doTask = new Request("executeAllTableSync", params, this, true, getResources().getString(R.string.sync), true);
        doTask.delegate = this;
        doTask.execute();
    }
    }

    /**
     * Sets up the toolbar, the optional offline switch and two buttons, then starts the spinner
     * and asks for the first counts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronization);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.Synchronization));

        getIntent();
        SharedPreferences mySharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = mySharedPreferences.getString("host", "");
        // With no stored user_id, requests carry 0.
        user_id = mySharedPreferences.getInt("user_id", 0);

        listView = (ListView) findViewById(R.id.listView_synchronization);

        LayoutInflater inflater = getLayoutInflater();
        View footer = inflater.inflate(R.layout.footer_sync, null);

        // The footer with the offline switch is added only when host contains this substring. For
        // any other host, the offline preference is forced back to "0", so a stored "1" does not
        // carry over.
        if (host.contains("strops")) {
            listView.addFooterView(footer);

            Switch simpleSwitch = (Switch) findViewById(R.id.offline);
            String offline = "0";
            // The switch starts checked only when the stored value is exactly "1".
            offline = mySharedPreferences.getString("offline", "0");
            if (offline.equals("1")) {
                simpleSwitch.setChecked(true);
            }
            simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle stores "1" or "0" right away; apply writes to disk in the
                    // background.
                    SharedPreferences mySharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                    if (isChecked) {
                        myEditor.putString("offline", "1");
                    }
                    else {
                        myEditor.putString("offline", "0");
                    }
                    myEditor.apply();
                }
            });
        } else {
            SharedPreferences mySharedPreferences2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor myEditor2 = mySharedPreferences2.edit();
            myEditor2.putString("offline", "0");
            myEditor2.apply();
        }

        // Tapping the spinning image starts a sync, and executeAllTableSync calls initAnimation
        // again, so each tap starts a fresh rotation.
        imageView = (ImageView) findViewById(R.id.syncimage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAllTableSync();
            }

        });

        // The spinner runs from launch until the first countData reply is shown, because countData
        // is requested right after it starts.
        initAnimation();
        countData();

        // The second button hands the root view, host and user_id to an OfflineNew task. Its
        // checked ExecutionException and InterruptedException are only printed.
        Button sync = (Button) findViewById(R.id.sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OfflineNew inner = new OfflineNew(Synchronization.this, getWindow().getDecorView().getRootView(), host, 1);
                    inner.putUser(user_id);
                    inner.execute();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Up navigation just finishes the activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Binds each row map to a list item: TABLE, TRADER_MODIFIED (server count) and
     * ANDROID_MODIFIED (local count) fill three text views, and getView adds an icon and a
     * localized label chosen by table name.
     */
    public void showSync(final List<HashMap<String, String>> listHash) {

        String[] FROM = {
                "TABLE", "TRADER_MODIFIED", "ANDROID_MODIFIED"};

        int[] TO = {
                R.id.TABLE_NAME,
                R.id.TRADER_MODIFIED,
                R.id.ANDROID_MODIFIED};

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Gives the diagonal in inches from the pixel sizes divided by dpi. For example, 1080x1920
        // px at 440 dpi gives about 2.45 and 4.36 inches, a 5.0-inch diagonal, so the minified
        // layout is used.
        double screenInches = Math.sqrt((Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2)));

        // screens with a diagonal of 6.5 inches or more get the full row layout
        int layout = screenInches >= 6.5 ? R.layout.sync_list_count : R.layout.sync_list_count_minified;

        SimpleAdapter adapter = new SimpleAdapter(this, listHash, layout, FROM, TO) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ImageView status_icon = (ImageView)view.findViewById(R.id.sync_icon);
                    TextView LANG_VAR = (TextView) view.findViewById(R.id.LANG_VAR);
                    // A table other than the ten named here keeps whatever icon and label the
                    // layout or a recycled view already holds. The last seven names all share the
                    // ic_stock2 icon.
                    if (listHash.get(position).get("TABLE").equals("CLIENTS")) {
                        status_icon.setImageResource(R.drawable.ic_client);
                        LANG_VAR.setText(getString(R.string.clients));
                    } else if (listHash.get(position).get("TABLE").equals("GOODS")) {
                        status_icon.setImageResource(R.drawable.ic_good);
                        LANG_VAR.setText(getString(R.string.goods));
                    } else if (listHash.get(position).get("TABLE").equals("CARS")) {
                        status_icon.setImageResource(R.drawable.ic_car);
                        LANG_VAR.setText(getString(R.string.cars));
                    } else if (listHash.get(position).get("TABLE").equals("STOCK")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.stock));
                    } else if (listHash.get(position).get("TABLE").equals("SERVICES")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.sell_documents));
                    } else if (listHash.get(position).get("TABLE").equals("SERVICES_DETS")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.sell_details));
                    } else if (listHash.get(position).get("TABLE").equals("SERVICES_TIMES")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.sell_det_times));
                    } else if (listHash.get(position).get("TABLE").equals("CHECKLISTS")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.checklists));
                    } else if (listHash.get(position).get("TABLE").equals("CAR_NOTES")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.car_notes));
                    } else if (listHash.get(position).get("TABLE").equals("SEND_FILES")) {
                        status_icon.setImageResource(R.drawable.ic_stock2);
                        LANG_VAR.setText(getString(R.string.files));
                    }
                    return view;
                }
            };

        listView.setAdapter(adapter);
    }

    /**
     * Starts a sync. Local changes from ModifiedDataBuilder are posted first (postData) when the
     * built string is non-empty; otherwise the executeAllTableSync request goes out at once with
     * user_id and device_id.
     */
    public void executeAllTableSync() {

        String sendData = new ModifiedDataBuilder(this).buildString();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user_id + "");

        if (sendData.length() > 0) {
            RequestPost doTask = new RequestPost("postData", params, sendData, this, false, getResources().getString(R.string.sending_clients));
            doTask.delegate = this;
            doTask.execute();
        } else {
            Map<String, String> params2 = new HashMap<String, String>();
            params2.put("user_id", user_id + "");
            SharedPreferences mySharedPreferences2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            params2.put("device_id", mySharedPreferences2.getString("DEVICE_ID", "") + "");
            Request doTask2 = new Request("executeAllTableSync", params2, this, true, getResources().getString(R.string.sync), true);
            doTask2.delegate = this;
            doTask2.execute();
        }
        initAnimation();
    }

    public void initAnimation() {
        // Type 1 with pivots 0.5 and 0.5 turns the image about its own centre, a full 360 degrees
        // every 700 ms at constant speed. The rotation repeats until the animation is cleared.
        RotateAnimation RA = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
        RA.setInterpolator(new LinearInterpolator());
        RA.setRepeatCount(Animation.INFINITE);
        RA.setDuration(700L);
        imageView.startAnimation(RA);
    }

    /**
     * Asks the server for per-table counts. The reply is handled by the countData branch of
     * processFinish, which adds the local counts and redraws the list.
     */
    public void countData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user_id + "");
        SharedPreferences mySharedPreferences2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        params.put("device_id", mySharedPreferences2.getString("DEVICE_ID", "") + "");
        Request doTask2 = new Request("countData", params, this, true, getString(R.string.counting_data), true);
        doTask2.delegate = this;
        doTask2.execute();
    }

    /**
     * Rotates the whole source by angle degrees with filtering. createBitmap sizes the result to
     * the rotated bounds, so 90 degrees on a 400x300 bitmap gives 300x400.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Wraps a name in double quotes and doubles any embedded double quote, as SQLite identifiers
     * need; for example, CAR"X becomes "CAR""X".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Posts one image as a multipart/form-data request to the host's upload endpoint, tagged with
     * note_id and user_id. On a CAR_NOTES reply it deletes the matching SEND_FILES row by
     * android_file_id. Callers set the note id, type, image and android_file_id before calling
     * execute.
     */
    class UploadImage extends AsyncTask<String, String, String> {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        ArrayList<String> images = new ArrayList<String>();
        File file;
        String type = "";
        Context context;
        ProgressDialog pDialog;
        String sBuilder = "";
        JSONArray LINE_ARRAY;
        boolean hideProgressDialog = false;
        Bitmap bmp;
        /**
         * When set, its bytes are sent in place of bmp; while null, bmp is compressed and sent.
         */
        FileInputStream fileStream = null;
        String note_id = "0";
        /**
         * Key of the SEND_FILES row deleted after a reply; the activity assigns it directly before
         * execute.
         */
        String android_file_id;

        /**
         * Besides keeping the context, this overwrites the enclosing activity's host field from
         * preferences.
         */
        public UploadImage(Context context) {
            SharedPreferences mySharedPreferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            host = mySharedPreferences.getString("host", "");
            this.context = context;
        }

        public void hideProgressDialog(boolean hideProgressDialog) {
            this.hideProgressDialog = hideProgressDialog;
        }

        public void setNote_id(String note_id) {
            this.note_id = note_id;
        }

        @Override
        protected String doInBackground(String... args) {
            String lastFile = args[0];
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            DataInputStream inStream = null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            byte[] buffer;
            StringBuilder sb = new StringBuilder();
            try {
                // The query string carries the note id as FILE_DOCUMENT_ID and the activity's
                // user_id; the type in the URL is CAR_NOTES.
                String urlInside = "https://" + host + "/mobile_new.php?action=saveTaskFile&type=CAR_NOTES&FILE_DOCUMENT_ID=" + note_id + "&user_id=" + user_id;
                URL url = new URL(urlInside);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // The body opens with -- plus the boundary and closes with -- boundary --, so this
                // boundary string must match the one written to the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"fileToUpload\";filename=\"" + lastFile + "\"" + lineEnd);
                dos.writeBytes(lineEnd);
                Log.e("MediaPlayer", "Headers are written");

                if (fileStream == null) {
                    Log.v("fileStream", "isFileStream");
                    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                    // PNG is lossless, so the quality argument 0 has no effect. The whole image is
                    // compressed into memory before being copied out in chunks.
                    bmp.compress(compressFormat, 0, outstr);

                    byte[] imgbyte = outstr.toByteArray();
                    ByteArrayInputStream zzz = new ByteArrayInputStream(imgbyte);

                    // Each chunk is what the stream still holds, capped at 1 MiB. For example, a
                    // 2.5 MiB PNG goes out as 1, 1 and 0.5 MiB, and the loop ends when available()
                    // reaches 0 and read returns 0. An empty stream writes nothing.
                    int bufferSize = Math.min(zzz.available(), 1 * 1024 * 1024);
                    buffer = new byte[bufferSize];
                    int bytesRead = zzz.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(zzz.available(), 1 * 1024 * 1024);
                        bytesRead = zzz.read(buffer, 0, bufferSize);
                    }
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    // Calling getInputStream completes the request and waits for the response.
                    inStream = new DataInputStream(conn.getInputStream());
                    outstr.close();
                    dos.flush();
                    dos.close();
                } else {
                    Log.v("fileStream", "isNoFileStream");
                    FileInputStream fileInputStream = fileStream;
                    int bufferSize = Math.min(fileInputStream.available(), 1 * 1024 * 1024);
                    byte[] buffer2 = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer2, 0, bufferSize);
                    while (bytesRead > 0) {
                        dos.write(buffer2, 0, bufferSize);
                        bufferSize = Math.min(fileInputStream.available(), 1 * 1024 * 1024);
                        bytesRead = fileInputStream.read(buffer2, 0, bufferSize);
                    }
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    inStream = new DataInputStream(conn.getInputStream());
                    fileInputStream.close();
                    dos.flush();
                    dos.close();
                }
            } catch (IOException ioex) {
            }
            // Reads the reply line by line into sb. An empty reply produces an empty string, which
            // fails JSON parsing in onPostExecute, so the row stays queued.
            try {
                inStream = new DataInputStream(conn.getInputStream());
                String str;
                while ((str = inStream.readLine()) != null) {
                    sb.append(str+"\n");
                    Log.e("MediaPlayer", "Server Response" + str);
                }
                inStream.close();
            } catch (IOException ioex) {
            }
            // Kept in sBuilder because onPostExecute parses that field, not its result argument.
            sBuilder = sb.toString();
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {


            Log.e("MediaPlayer", result.toString());
            JSONObject json = null;
            try {
                json = new JSONObject(sBuilder);
                // Only the CAR_NOTES type deletes its queue row. json.get throws JSONException
                // when the http key is missing, which skips both the delete and the dialog
                // dismissal.
                if (type.equals("CAR_NOTES")) {

                    String http = "https://" + host + "/" + json.get("http").toString();
                    if (json.has("http")) {
                        json.has("FILE_DOCUMENT_ID");
                    }
                    DBManager dbManager = new DBManager(context);
                    dbManager.open();
                    // Here the row id is bound as a parameter rather than joined into the SQL
                    // text.
                    dbManager.execSQL("DELETE FROM SEND_FILES WHERE ANDROID_FILE_ID = ?", new Object[]{android_file_id});
                    dbManager.close();

                } else  {

                    String http = "https://" + host + "/data/files/" + json.get("http").toString();
                }
                // pDialog exists only when onPreExecute created it, which happens under the same
                // false check.
                if (hideProgressDialog == false) {
                    pDialog.dismiss();
                }
            } catch (
                    JSONException e1) {
                e1.printStackTrace();
            }

        }

        public void setImage(Bitmap bmp) {
            this.bmp = bmp;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Runs on the UI thread before doInBackground. With hideProgressDialog false it shows a
         * non-cancelable, indeterminate dialog whose number and percent texts are null, so no
         * figures appear.
         */
        @Override
        protected void onPreExecute() {
            if (hideProgressDialog == false) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getResources().getString(R.string.uploading_file));
                pDialog.setTitle(context.getString(R.string.please_wait));
                pDialog.setCancelable(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setMax(100);
                pDialog.setProgress(0);
                pDialog.setProgressNumberFormat(null);
                pDialog.setProgressPercentFormat(null);
                pDialog.setIndeterminate(true);
                pDialog.show();
            }

        }
    }
}
