/*
 * Edits one goods record from the local GOODS table and manages its images. onCreate loads the row
 * picked by good_id (and subgroup_id when positive) into the form. It locks fields according to
 * stored preference flags and links the purchase price, sell price and profit percent fields with
 * three text watchers. Saving writes the form to GOODS. When the network is available it also
 * sends the form through a Request with action "saveGood", whose reply comes back in
 * processFinish; otherwise the screen closes at once. Images come from the camera (request 0) or
 * the picker (request 1), are posted by the inner UploadImage task, and pendingUploads counts
 * running uploads so the activity restarts and reloads its gallery once they are done.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class goodedit extends AppCompatActivity implements AsyncResponse {
    /**
     * Row filter for the GOODS query in onCreate: GOOD_ID is always set, SUBGROUP_ID only when the
     * intent gave a positive value.
     */
    private Map<String, String> map = new HashMap<>();
    /**
     * Read from the "ADMIN" preference; 0 makes every field of a loaded good read-only and hides
     * the save button.
     */
    private int admin = 0;
    /**
     * Read from the "CAN_EDIT_GOODS" preference; the value "0" hides the save button even for
     * admins.
     */
    private String CAN_EDIT_GOODS = "1";
    private int user_id;
    private int good_id;
    private Uri imageUri;
    private int subgroup_id;
    private JSONArray arr;
    private int offline;
    LinearLayout myGallery;
    /**
     * Server host name from preferences, used to build every image and upload URL; UploadImage's
     * constructor reassigns this same field from the same preference.
     */
    String host;
    /**
     * Absolute path of the temp file the camera writes to; onActivityResult reads its EXIF
     * orientation for request 0, because ExifInterface here takes a file path, not the content
     * URI.
     */
    String imageFilePath = "";
    ArrayList<Bitmap> bmpList = new ArrayList<>();
    /**
     * Number of UploadImage tasks started and not yet finished. It is raised in onPreExecute and
     * lowered in onPostExecute on both the success and the failure path, all on the main thread.
     */
    private int pendingUploads = 0;

    @Override
    public void processFinish(String output, String action, List<HashMap<String, String>> output3){
        try {
            if(action.equals("saveGood")){
                JSONObject json = new JSONObject(output);
                Map<String,String> response = new HashMap<>();
                JSONObject innerJson = json.getJSONObject("response");
                // getString converts non-string JSON values to text, so numeric flags such as
                // success:1 still arrive as "1".
                Iterator<String> keys = innerJson.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    response.put(key,innerJson.getString(key));
                }

                if(Integer.parseInt(response.get("success"))==1) {
                    DBManager dbManager = new DBManager(this);
                    // The table sync starts only when the network is reachable, but finish() runs
                    // in both cases, so a successful save always closes the screen.
                    if (dbManager.isNetworkAvailable()) {
                        BackgroundSync backgroundSync = new BackgroundSync(this, false);
                        backgroundSync.setFinishContext(this);
                        backgroundSync.executeAllTableSync();
                    }
                    finish();
                } else {
                    // Any success value other than 1 keeps the screen open with a one-button alert
                    // so the user can correct the input.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Kļūda");
                    alertDialog.setMessage("Ievades dati nav pareizi");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            System.out.println(e);
            Toast.makeText(this, "Kļūda", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences must be read before the intent extras and the row load,
        // because host, admin and CAN_EDIT_GOODS decide which views are hidden or disabled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodedit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.goodedit));
        Intent intent = getIntent();
        // Same preferences file the UploadImage constructor reads.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        admin = prefs.getInt("ADMIN", 0);
        CAN_EDIT_GOODS = prefs.getString("CAN_EDIT_GOODS", "1");
        if(CAN_EDIT_GOODS.equals("0")) {
            findViewById(R.id.save_good).setVisibility(View.GONE);
        }
        // The intent must carry extras, because getExtras() returns null otherwise and this line
        // throws. A missing good_id or subgroup_id key yields 0.
        good_id = intent.getExtras().getInt("good_id");
        subgroup_id = intent.getExtras().getInt("subgroup_id");
        offline = 0;
        // For hosts whose name contains "strops", the purchase price and profit percent views are
        // hidden. Their watchers stay attached but cannot get input from the user.
        if(this.host.toLowerCase().contains("strops")) {
            findViewById(R.id.our_price_title).setVisibility(View.GONE);
            findViewById(R.id.input_our_price).setVisibility(View.GONE);
            findViewById(R.id.profit_percent_title).setVisibility(View.GONE);
            findViewById(R.id.input_profit_percent).setVisibility(View.GONE);

        }

        this.map.put("GOOD_ID", ""+this.good_id);
        if(subgroup_id>0) {
            this.map.put("SUBGROUP_ID", ""+this.subgroup_id);
        }

        // good_id 0 means a new good. The form stays empty, nothing is read from the database, and
        // takePictureListener hides both image buttons.
        if(good_id>0) {
            DBManager dbManager = new DBManager(this);
            dbManager.open();
            dbManager.beginTransaction();
            // The row and its images are read only when allowOperate is true; the transaction and
            // the connection are closed afterwards either way.
            if(dbManager.allowOperate()) {
                Cursor cursor = dbManager.fetchRaw("SELECT GOODS.* FROM GOODS ", this.map, "=", "AND");
                String test = cursor.getString(cursor.getColumnIndex("CODE1"));
                TextView input_code1 = (TextView) findViewById(R.id.input_code1);
                input_code1.setText(cursor.getString(cursor.getColumnIndex("CODE1")));
                TextView input_code2 = (TextView) findViewById(R.id.input_code2);
                input_code2.setText(cursor.getString(cursor.getColumnIndex("CODE2")));
                TextView input_code3 = (TextView) findViewById(R.id.input_code3);
                input_code3.setText(cursor.getString(cursor.getColumnIndex("CODE3")));
                TextView input_code4 = (TextView) findViewById(R.id.input_code4);
                input_code4.setText(cursor.getString(cursor.getColumnIndex("CODE4")));
                TextView input_code5 = (TextView) findViewById(R.id.input_code5);
                input_code5.setText(cursor.getString(cursor.getColumnIndex("CODE5")));
                TextView input_name = (TextView) findViewById(R.id.input_name);
                input_name.setText(cursor.getString(cursor.getColumnIndex("NAME")));
                TextView input_our_price = (TextView) findViewById(R.id.input_our_price);
                input_our_price.setText(cursor.getString(cursor.getColumnIndex("OUR_PRICE_CURRENCY")));
                TextView input_good_sell_price = (TextView) findViewById(R.id.input_good_sell_price);
                input_good_sell_price.setText(cursor.getString(cursor.getColumnIndex("GOOD_SELL_PRICE")));
                TextView input_profit_percent = (TextView) findViewById(R.id.input_profit_percent);
                input_profit_percent.setText(cursor.getString(cursor.getColumnIndex("PROFIT_PERCENT")));
                RadioButton cRadio = (RadioButton) findViewById(R.id.radio_price_type_c);
                RadioButton pRadio = (RadioButton) findViewById(R.id.radio_price_type_p);

                Log.v("cursorRadio", cursor.getString(cursor.getColumnIndex("PRICE_TYPE")));
                // PRICE_TYPE holds the resource entry name saved from the checked radio button.
                // "radio_price_type_c" checks C, and any other stored value checks P.
                if (cursor.getString(cursor.getColumnIndex("PRICE_TYPE")).equals("radio_price_type_c")) {
                    cRadio.setChecked(true);
                } else {
                    pRadio.setChecked(true);
                }

                TextView input_supplier1 = (TextView) findViewById(R.id.supplier1);
                TextView input_supplier2 = (TextView) findViewById(R.id.supplier2);
                TextView input_supplier3 = (TextView) findViewById(R.id.supplier3);
                TextView input_supplier4 = (TextView) findViewById(R.id.supplier4);
                TextView input_supplier5 = (TextView) findViewById(R.id.supplier5);
                TextView input_manufacturer = (TextView) findViewById(R.id.manufacturer);

                input_supplier1.setText(cursor.getString(cursor.getColumnIndex("SUPPLIER1")));
                input_supplier2.setText(cursor.getString(cursor.getColumnIndex("SUPPLIER2")));
                input_supplier3.setText(cursor.getString(cursor.getColumnIndex("SUPPLIER3")));
                input_supplier4.setText(cursor.getString(cursor.getColumnIndex("SUPPLIER4")));
                input_supplier5.setText(cursor.getString(cursor.getColumnIndex("SUPPLIER5")));
                input_manufacturer.setText(cursor.getString(cursor.getColumnIndex("MANUFACTURER")));
                cursor.close();

                // Supplier and manufacturer fields are display-only for every user; the save
                // handler never reads them.
                input_supplier1.setEnabled(false);
                input_supplier2.setEnabled(false);
                input_supplier3.setEnabled(false);
                input_supplier4.setEnabled(false);
                input_supplier5.setEnabled(false);
                input_manufacturer.setEnabled(false);

                // Non-admins see the loaded good but cannot change any field or save it.
                if(admin==0) {
                    input_code1.setEnabled(false);
                    input_code2.setEnabled(false);
                    input_code3.setEnabled(false);
                    input_code4.setEnabled(false);
                    input_code5.setEnabled(false);
                    input_name.setEnabled(false);
                    input_our_price.setEnabled(false);
                    input_good_sell_price.setEnabled(false);
                    input_profit_percent.setEnabled(false);
                    cRadio.setEnabled(false);
                    pRadio.setEnabled(false);
                    findViewById(R.id.save_good).setVisibility(View.GONE);
                }

                // Images of the good come back sorted by IMAGE_ORDER. good_id is an int, so
                // concatenating it into the SQL gives a plain number.
                Cursor imagesCursor = dbManager.fetchRaw(" SELECT * FROM IMAGES WHERE GOOD_ID = " + good_id + " ORDER BY IMAGE_ORDER ASC ", new HashMap<String, String>(), "=", "OR");
                imagesCursor.moveToFirst();
                List<HashMap<String, String>> galleryList = new ArrayList<>();
                // One gallery view and one DownloadImageGood task are created per image row; each
                // task is given the view, the good id and the gallery container.
                while (!imagesCursor.isAfterLast()) {
                    HashMap<String, String> galleryItem = new HashMap<>();
                    galleryItem.put("IMAGE_ID", " " + imagesCursor.getString(imagesCursor.getColumnIndex("IMAGE_ID")));
                    galleryItem.put("IMAGE_PATH", " " + imagesCursor.getString(imagesCursor.getColumnIndex("IMAGE_PATH")));
                    galleryList.add(galleryItem);

                    LinearLayout myGallery = (LinearLayout) findViewById(R.id.id_gallery);
                    View view = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                    DownloadImageGood downloadImageGood = new DownloadImageGood(this, view);
                    downloadImageGood.setGoodId(good_id);
                    downloadImageGood.setMyGallery(myGallery);
                    String[] parts = imagesCursor.getString(imagesCursor.getColumnIndex("IMAGE_PATH")).split("/");
                    String imgName = parts[parts.length-1];
                    downloadImageGood.execute("https://" + this.host + "/data/good_" + good_id + "/m/" + imgName);
                    imagesCursor.moveToNext();
                }

                imagesCursor.close();
            }
            dbManager.closeTransaction();
            dbManager.close();
        }

        // The three price fields are linked as profit% = sell / our × 100 − 100 and sell = our +
        // our × profit% / 100. For example, our 10 and sell 12.5 give 25.00, and our 10 with
        // profit 20 gives 12.00.
        final TextView input_good_sell_price = (TextView) findViewById(R.id.input_good_sell_price);
        final TextView input_our_price = (TextView) findViewById(R.id.input_our_price);
        final TextView input_profit_percent = (TextView) findViewById(R.id.input_profit_percent);

        input_good_sell_price.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                TextView profit_percent = (TextView) findViewById(R.id.input_profit_percent);
                TextView our_price      = (TextView) findViewById(R.id.input_our_price);
                TextView sell_price     = (TextView) findViewById(R.id.input_good_sell_price);
                try{
                    Float our_price_parsed     = Float.parseFloat(our_price.getText().toString());
                    Float sell_price_parsed    = Float.parseFloat(sell_price.getText().toString());
                    // our_price > 0 prevents division by zero. An empty or non-numeric field makes
                    // parseFloat throw, and the catch ignores it, so nothing is updated while
                    // input is incomplete.
                    if(our_price_parsed>0 && s.length()!=0 && !our_price.getText().toString().equals("") && !sell_price.getText().toString().equals("")) {
                        Float profit_percent_parsed = sell_price_parsed / our_price_parsed * 100 - 100;
                            // An empty profit field becomes NaN, which formats as "NaN" and never
                            // matches a number, so the profit field is filled in.
                            float h1 =  profit_percent.getText().toString().equals("") ? Float.NaN : Float.parseFloat(profit_percent.getText().toString());
                            if(!String.format("%.2f",h1).equals(String.format("%.2f",profit_percent_parsed))) {
                                profit_percent.setText(String.format(Locale.US, "%.2f", profit_percent_parsed));
                            }
                    }
                }catch (NumberFormatException e){
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        input_profit_percent.addTextChangedListener(new TextWatcher() {
            // Recomputes the sell price when profit percent changes. Since all three fields must
            // parse, an empty sell price field is not filled from here.
            public void afterTextChanged(Editable s) {
                TextView profit_percent = (TextView) findViewById(R.id.input_profit_percent);
                TextView our_price      = (TextView) findViewById(R.id.input_our_price);
                TextView sell_price     = (TextView) findViewById(R.id.input_good_sell_price);
                try{
                    Float our_price_parsed     = Float.valueOf(our_price.getText().toString());
                    Float profit_percent_parsed     = Float.valueOf(profit_percent.getText().toString());
                    Float sell_price_parsed     = Float.valueOf(sell_price.getText().toString());
                        if(our_price_parsed>0 && s.length()!=0 && !our_price.getText().toString().equals("") && !profit_percent.getText().toString().equals("")) {
                        Float sell_price_parsed_calc= our_price_parsed + (our_price_parsed * profit_percent_parsed)/100;
                        // Comparing two-decimal strings stops the sell watcher from rewriting
                        // profit after this write, because 10 + 10×25/100 = 12.5 formats to the
                        // same "12.50".
                        if(!String.format("%.2f",sell_price_parsed).equals(String.format("%.2f",sell_price_parsed_calc))) {
                            sell_price.setText(String.format("%.2f", sell_price_parsed_calc));
                        }
                    }
                }catch (NumberFormatException e){
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        input_our_price.addTextChangedListener(new TextWatcher() {
            // Recomputes profit percent when the purchase price changes, using the same formula as
            // the sell price watcher.
            public void afterTextChanged(Editable s) {
                TextView profit_percent = (TextView) findViewById(R.id.input_profit_percent);
                TextView our_price      = (TextView) findViewById(R.id.input_our_price);
                TextView sell_price     = (TextView) findViewById(R.id.input_good_sell_price);
                try{
                    Float our_price_parsed     = Float.parseFloat(our_price.getText().toString());
                    Float sell_price_parsed    = Float.parseFloat(sell_price.getText().toString());
                    if(our_price_parsed>0 && s.length()!=0 && !our_price.getText().toString().equals("") && !sell_price.getText().toString().equals("")) {
                        Float profit_percent_parsed = sell_price_parsed / our_price_parsed * 100 - 100;
                        // Unlike the sell price watcher, there is no NaN fallback, so an empty
                        // profit field throws and nothing is written.
                        float h1 =  Float.parseFloat(profit_percent.getText().toString());
                        if(!String.format("%.2f",h1).equals(String.format("%.2f",profit_percent_parsed))) {
                            profit_percent.setText(String.format("%.2f", profit_percent_parsed));
                        }
                    }
                }catch (NumberFormatException e){
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        Button button1 = (Button) findViewById(R.id.save_good);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                System.out.println("SUCCESS");
                Map<String, String> hashMap = new HashMap<>();
                Map<String, String> mapper = new HashMap<>();
                mapper.put("GOOD_ID", "" + good_id);
                DBManager dbManager = new DBManager(goodedit.this);
                dbManager.open();
                TextView input_code1         = (TextView) findViewById(R.id.input_code1);
                TextView input_code2         = (TextView) findViewById(R.id.input_code2);
                TextView input_code3         = (TextView) findViewById(R.id.input_code3);
                TextView input_code4         = (TextView) findViewById(R.id.input_code4);
                TextView input_code5         = (TextView) findViewById(R.id.input_code5);
                TextView input_our_price     = (TextView) findViewById(R.id.input_our_price);
                TextView input_sell_price    = (TextView) findViewById(R.id.input_good_sell_price);
                TextView input_name          = (TextView) findViewById(R.id.input_name);
                TextView input_profit_percent  = (TextView) findViewById(R.id.input_profit_percent);


                RadioGroup rg = (RadioGroup) findViewById(R.id.rg_price_type);
                // getCheckedRadioButtonId returns -1 when no button is checked; PRICE_TYPE is then
                // left out of the update.
                int selectedId = rg.getCheckedRadioButtonId();

                System.out.println(selectedId);
                System.out.println(selectedId);

                RadioButton r = (RadioButton) findViewById(selectedId);

                hashMap.put("CODE1", input_code1.getText().toString());
                hashMap.put("CODE2", input_code2.getText().toString());
                hashMap.put("CODE3", input_code3.getText().toString());
                hashMap.put("CODE4", input_code4.getText().toString());
                hashMap.put("CODE5", input_code5.getText().toString());
                hashMap.put("OUR_PRICE_CURRENCY", input_our_price.getText().toString());
                hashMap.put("GOOD_SELL_PRICE", input_sell_price.getText().toString());
                hashMap.put("PROFIT_PERCENT", input_profit_percent.getText().toString());
                if (selectedId > -1){
                    // The stored value is the view id's resource entry name, the same text
                    // onCreate compares against "radio_price_type_c".
                    hashMap.put("PRICE_TYPE", r.getResources().getResourceEntryName(selectedId));
                }
                hashMap.put("GOOD_ID", ""+good_id);
                hashMap.put("SUBGROUP_ID", ""+subgroup_id);
                hashMap.put("NAME", input_name.getText().toString());
                // MODIFIED is 0 when the row is about to be sent and 1 when it is saved offline,
                // which marks the local row as changed.
                if (dbManager.isNetworkAvailable()) {
                    hashMap.put("MODIFIED", "0");
                } else {
                    hashMap.put("MODIFIED", "1");
                    hashMap.remove("L1");
                }
                dbManager.update("GOODS", hashMap, mapper, "=", "or");
                if (dbManager.isNetworkAvailable()) {
                    Log.v("hashMap", hashMap.toString());
                    // user_id is added after the local update, so it goes only to the server and
                    // not into the GOODS columns.
                    hashMap.put("user_id", "" + user_id);
                    // The request's reply is delivered to processFinish through the delegate,
                    // which then decides whether the screen closes.
                    Request myTask = new Request("saveGood", hashMap, goodedit.this, true, getString(R.string.saving_good), true);
                    myTask.delegate = goodedit.this;
                    myTask.execute();
                } else {
                    finish();
                }

                // Runs right after execute, before the server answers; processFinish opens its own
                // DBManager.
                dbManager.close();
            }
        });

        takePictureListener();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Wires the storage and camera buttons. Both are hidden for a new good (good_id 0) because
     * uploads and the gallery reload are keyed by good_id.
     */
    public void takePictureListener(){
        myGallery = (LinearLayout)findViewById(R.id.id_gallery);
        ImageView takeFromStorage = (ImageView) findViewById(R.id.takeFromStorage);
        if(good_id==0) {
            takeFromStorage.setVisibility(View.GONE);
        }
        takeFromStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // On Jelly Bean and later, EXTRA_ALLOW_MULTIPLE lets the picker return several
                // images in ClipData, which onActivityResult handles per item under request 1.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    intent = new Intent();
                    intent.setType("image/*");
                    intent.putExtra("outputX", 256);
                    intent.putExtra("outputY", 256);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra("return-data", true);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                } else {
                    // The PICK action set here is replaced by ACTION_GET_CONTENT a few lines
                    // below.
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    intent.putExtra("outputX", 256);
                    intent.putExtra("outputY", 256);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra("return-data", true);

                    ContentValues values = new ContentValues();
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, 1);
                }
            }
        });

        ImageView takePicture = (ImageView) findViewById(R.id.takePicture);
        if(good_id==0) {
            takePicture.setVisibility(View.GONE);
        }
        // Only ACTION_UP launches the camera. Returning true consumes every touch event, so no
        // click listener on this view would fire.
        takePicture.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Log.v("actiond", "actionDown");
                        break;
                    case MotionEvent.ACTION_UP:
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        Calendar cal = Calendar.getInstance();
                        File fileWithinMyDir = null;
                        try {
                            // The temp file gets the current time in milliseconds as prefix inside
                            // the app's external Pictures directory; createTempFile adds its own
                            // unique part to the name.
                            fileWithinMyDir = File.createTempFile(""+cal.getTimeInMillis(), ".jpg", getExternalFilesDir(  Environment.DIRECTORY_PICTURES ));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        imageFilePath = fileWithinMyDir.getAbsolutePath();
                        // The authority must match a FileProvider declared for this app. The
                        // content URI lets the camera app write into the private file, and
                        // imageUri keeps it for reading the bitmap back.
                        imageUri = FileProvider.getUriForFile(goodedit.this, "lv.bravinia.norgate.norgatebasic.provider", fileWithinMyDir);
                        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                        startActivityForResult(i, 0);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returns a new bitmap turned by the given degrees with filtering on; the source is not
     * changed. A 4000×3000 image turned 90 becomes 3000×4000.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /** Turns the bitmap by an EXIF orientation's 90, 180 or 270 degrees; other values leave it as it is. */
    static Bitmap rotateToOrientation(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);
            default:
                return bitmap;
        }
    }


    /**
     * Scales so the longer side equals maxSize while keeping the ratio, enlarging smaller images
     * too. For example, 6000×4000 (ratio 1.5) gives 4000×2666, and a square image goes to the else
     * branch and becomes maxSize×maxSize.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();


        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }


    /**
     * Returns the DATA path of the external MediaStore image with the highest _ID, or "" when
     * there is none. Here it only names the camera upload in the multipart header.
     */
    private String getLastImageId(){
        final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
        String filePath = "";
        Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
        if(imageCursor.moveToFirst()){
            filePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        return filePath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1){
            if(requestCode == 0){
                Bitmap bitmap = null;
                try {
                    // Reads the full-size picture the camera wrote to imageUri; unlike a single
                    // picked image it is not resized before upload.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(imageFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Default 0 is the undefined orientation, which rotateToOrientation leaves
                // unrotated.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Log.v("orientation", orientation + "");

                bitmap = rotateToOrientation(bitmap, orientation);


                try {
                    getContentResolver().openInputStream(imageUri).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                View v1 = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                Log.v("requestCoding", requestCode + " 4444444");
                Log.v("uploady_image", "0");
                // Only the bitmap is sent; the path passed to execute becomes the multipart
                // filename and nothing else.
                UploadImage uploadImage = new UploadImage(goodedit.this, v1, myGallery);
                uploadImage.setImage(bitmap);
                uploadImage.setType("GOODS");
                uploadImage.setView(v1);
                uploadImage.execute(getLastImageId());
                Log.v("uploady_image", "1");
            }
            else if(requestCode==1) {
                Log.v("data","data123456789");
                if(data != null) {
                    try {
                        Log.v("data", Build.VERSION.SDK_INT + "");
                        // A single selection arrives in getData, and a multiple selection arrives
                        // in ClipData; before Jelly Bean only the single form is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || data.getClipData() == null) {
                            Uri uri = data.getData();
                            int takeFlags = data.getFlags();
                            Bitmap bitmap  = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            // Picked single images are capped at 4000 pixels on the longer side
                            // and then turned to match their EXIF orientation.
                            bitmap = getResizedBitmap(bitmap, 4000);
                            String[] filePathColumn = { MediaStore.Images.Media.DATA };
                            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            // The DATA column can be null for some content providers; then
                            // orientation stays 0 and the image is uploaded unrotated.
                            String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            cursor.close();
                            int orientation = 0;
                            try {
                                if (picturePath != null) {
                                    orientation = new ExifInterface(picturePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            bitmap = rotateToOrientation(bitmap, orientation);
                            View v1 = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                            getContentResolver().openInputStream(uri).close();

                            UploadImage uploadImage = new UploadImage(goodedit.this, v1, myGallery);
                            uploadImage.setType("GOODS");
                            uploadImage.setView(v1);
                            uploadImage.setImage(bitmap);
                            uploadImage.execute(picturePath);
                        } else {
                            // When an Image is picked
                            Log.v("jelly bean","over");
                            // Each picked image starts its own UploadImage without resizing or
                            // rotation, named by the URI path. execute runs onPreExecute before
                            // returning, so pendingUploads reaches the full count before any
                            // onPostExecute can run on the main thread.
                            for(int i = 0; i < data.getClipData().getItemCount(); i++) {
                                Uri uri = data.getClipData().getItemAt(i).getUri();
                                try {
                                    Bitmap bitmap  = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                                    String filePath = uri.getPath();
                                    Log.e("MediaPlayer Filename", filePath);

                                    View v1 = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                                    getContentResolver().openInputStream(uri).close();

                                    UploadImage uploadImage = new UploadImage(goodedit.this, v1, myGallery);
                                    uploadImage.setType("GOODS");
                                    uploadImage.setView(v1);
                                    uploadImage.setImage(bitmap);
                                    uploadImage.execute(filePath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Background task that posts one image as multipart form data to the server's saveTaskFile
     * action for the current good. On a JSON reply with http and IMAGE_ID it inserts an IMAGES
     * row, then closes its progress dialog and updates pendingUploads.
     */
    class UploadImage extends AsyncTask<String, String, String> {
        /**
         * Image source used when fileStream is null; the callers in this class set only the
         * bitmap, so the PNG path is the one they use.
         */
        Bitmap bmp;
        JSONObject data;
        JSONArray LINE_ARRAY;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        FileInputStream fileStream;
        /**
         * When true, no progress dialog is created in onPreExecute and none is dismissed in
         * onPostExecute.
         */
        boolean hideProgressDialog = false;
        ProgressDialog progressDialog;
        ArrayList<String> images = new ArrayList<String>();
        Context context;
        View view;
        LinearLayout myGallery;
        public UploadImage(Context context, View view, LinearLayout myGallery){
            SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            // UploadImage declares no host field, so this assigns the outer activity's host.
            host = sharedpreferences.getString("host", "");
            this.context = context;
            this.view = view;
            this.myGallery = myGallery;
        }

        public void hideProgressDialog(boolean hideProgressDialog){
            this.hideProgressDialog = hideProgressDialog;
        }

        /**
         * When set, its bytes are sent instead of the bitmap, and the stream is closed after the
         * upload.
         */
        public void setFileStream(FileInputStream fileStream){
            this.fileStream = fileStream;
        }
        /**
         * "GOODS" makes onPostExecute record the uploaded image in IMAGES; any other value only
         * reads the reply.
         */
        String type = "";
        @Override
        protected String doInBackground(String... params) {
            // good_id and user_id come from the outer activity when the task runs;
            // MORE_TASK_QUEUE_ID is sent empty.
            String urlServer = "https://" + host + "/mobile_new.php?action=saveTaskFile&type=GOODS&GOOD_ID=" + good_id + "&user_id=" + user_id + "&MORE_TASK_QUEUE_ID=";
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // The same boundary must appear in the Content-Type header. The part opens with
            // "--*****" and the body closes with "--*****--".
            String boundary = "*****";
            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            int maxBufferSize = 1024 * 1024;

            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;
            DataInputStream inputStream = null;

            String filePath = params[0];

            try {
                URL url = new URL(urlServer);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                connection.setRequestMethod("POST");

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // params[0] fills only the filename attribute; the part's bytes come from the
                // bitmap or fileStream.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"fileToUpload\";filename=\"" + filePath + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                Log.e("MediaPlayer", urlServer);
                Log.e("MediaPlayer", "Headers are written");

                // create a buffer of maximum size
                if(fileStream==null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 is ignored and the full image is
                    // sent.
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte imageInByte[] = stream.toByteArray();

                    ByteArrayInputStream fileStream2 = new ByteArrayInputStream(imageInByte);
                    // Copies in chunks of at most 1 MiB. A ByteArrayInputStream reports exactly
                    // what remains, so bufferSize matches bytesRead; for example, 2.5 MB is sent
                    // as 1048576, 1048576 and then the remainder.
                    bytesAvailable = fileStream2.available();

                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = fileStream2.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = fileStream2.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileStream2.read(buffer, 0, bufferSize);
                    }
                    // send multipart form data necesssary after file data...
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Responses from the server (code and message)
                    BufferedReader reader =  new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    stream.close();
                    outputStream.flush();
                    outputStream.close();
                } else {
                    // The chunk size follows available() of the file stream, capped at 1 MiB, in
                    // the same way as the bitmap branch.
                    int bufferSizeSmall = Math.min(fileStream.available(), maxBufferSize);
                    buffer = new byte[bufferSizeSmall];

                    // read file and write it into form...
                    bytesRead = fileStream.read(buffer, 0, bufferSizeSmall);

                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSizeSmall);
                        bufferSizeSmall = Math.min(fileStream.available(), maxBufferSize);
                        bytesRead = fileStream.read(buffer, 0, bufferSizeSmall);

                    }
                    // send multipart form data necesssary after file data...
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Responses from the server (code and message)
                    BufferedReader reader =  new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    fileStream.close();
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // Any connect or write failure ends with an empty result, which onPostExecute
                // treats as a failed upload.
                return "";
            }
            // An upload error returns an empty body at once, which then fails JSON parsing in
            // onPostExecute. Otherwise the response is read in a separate step.
            StringBuilder sBuilder = new StringBuilder();
            try {
                // getInputStream returns the response stream already opened above. Lines are
                // joined with "\n", and a read error keeps whatever text was read so far.
                inputStream = new DataInputStream(connection.getInputStream());
                String str;

                while ((str = inputStream.readLine()) != null) {
                    {
                        sBuilder.append(str + "\n");
                        Log.e("MediaPlayer", "Server Response" + str);
                    }
                    ;
                }
                inputStream.close();
            } catch (IOException ioex) {
            }
            // The body is kept in the field as well, and onPostExecute parses the field rather
            // than its result argument; both hold the same text.
            this.sBuilder = sBuilder.toString();
            return sBuilder.toString();
        }

        String sBuilder = "";
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. Parsing fails for an empty body, sending control to the
            // catch, which dismisses the dialog, counts the upload as finished and shows a toast.
            Log.e("MediaPlayer", result.toString());
            try {
                JSONObject json = new JSONObject(sBuilder);
                if(type.equals("GOODS")) {
                    // The image is recorded locally only when the reply has both http and
                    // IMAGE_ID. Without http, get throws before the check and the catch below
                    // reports the error.
                    String imgPath = json.get("http").toString();
                    String imgUrl = "https://" + host + "/" + imgPath;
                    Log.v("imagomap123", json.toString());
                    if (json.has("http") && json.has("IMAGE_ID")) {
                        DBManager dbManager = new DBManager(this.context);
                        dbManager.open();
                        dbManager.beginTransaction();
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("IMAGE_ID", json.getString("IMAGE_ID"));
                        hashMap.put("IMAGE_PATH", json.getString("http"));
                        hashMap.put("GOOD_ID", json.getString("FILE_DOCUMENT_ID"));
                        // GOOD_ID comes from the reply's FILE_DOCUMENT_ID and IMAGE_ORDER reuses
                        // the IMAGE_ID value; a missing key throws JSONException into the catch.
                        hashMap.put("IMAGE_ORDER", json.getString("IMAGE_ID"));

                        Log.v("imagomap", hashMap.toString());
                        dbManager.insert("IMAGES", hashMap);
                        dbManager.closeTransaction();
                        dbManager.close();
                    }
                } else {
                    // For other types the reply must still contain http, or the catch runs.
                    String imgPath = json.get("http").toString();
                    String imgUrl = "https://" + host + "/data/files/" + imgPath;
                }
                if(!hideProgressDialog) {
                    progressDialog.dismiss();
                }
                // The activity is restarted once the last pending upload is done, so that
                // onCreate reloads the gallery from IMAGES, including the new rows.
                pendingUploads--;
                if (pendingUploads == 0) {
                    finish();
                    // getIntent() carries the original extras, so the restarted screen loads the
                    // same good_id and subgroup_id.
                    startActivity(getIntent());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The count is lowered on failure too, so it keeps matching the number of tasks
                // still running.
                pendingUploads--;
                if(!hideProgressDialog) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "Kļūda", Toast.LENGTH_LONG).show();
            }
        }

        public void setImage(Bitmap bmp){
            this.bmp = bmp;
        }

        public void setType(String type){
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            pendingUploads++;
            if(!hideProgressDialog) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.uploading_file));
                progressDialog.setTitle(context.getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                // The dialog cannot be cancelled and shows no number or percent text; being
                // indeterminate, it only signals that work is going on.
                progressDialog.setIndeterminate(true);
                progressDialog.show(); // Displays the ProgressDialog on the screen
            }
        }

        /**
         * Replaces the view given to the constructor; the callers in this class pass the same
         * inflated gallery item to both.
         */
        public void setView(View view){
            this.view = view;
        }

    }
}
