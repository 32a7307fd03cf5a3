/*
 * Shows the summary of one service document and collects the customer's sign-off. onCreate reads
 * the host and user id from preferences, inflates a list header sized to the screen's diagonal,
 * and sends a loadSummary request with this activity as delegate. processFinish then fills the
 * header fields, the contact-person spinner and the rating faces, locks the form if the document
 * is already signed, and turns the SELL_DETS array into rows for showSellDets. The fields RATING,
 * ccp_person_id and sellDets are shared state: they are filled on load, changed by face taps or
 * the spinner, and read when the save_pna button builds an AcceptPNA submission. The save button
 * instead writes the signature as JPG and SVG files into the public Pictures folder.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lv.bravinia.norgate.norgatebasic.views.SignaturePad;

import org.json.JSONArray;
import org.json.JSONObject;

public class summary extends AppCompatActivity implements AsyncResponse {
    private SignaturePad mSignaturePad;
    private Button mSaveButton, mClearButton, mSavePna;
    ListView listView_maintenance;
    String host;
    int user_id;
    int SELL_DOC_ID;
    List<HashMap<String, String>> sellDets;
    /**
     * Runs in parallel with ccp_full_name, so the same index in both lists is the same spinner
     * position. Index 0 holds the placeholder pair 0 and "-", so spinner position i maps to CCP
     * entry i-1.
     */
    ArrayList<Integer> ccp_person_id = new ArrayList<Integer>();
    ArrayList<String> ccp_full_name = new ArrayList<String>();
    /**
     * Holds 0 when nothing is rated, 1 for sad, 2 for neutral and 3 for happy. It is set from
     * TASK_RATING on load, changed by the face click handlers, and sent with the signature.
     */
    int RATING;

    @Override
    public void processFinish(String result, String callback, List<HashMap<String, String>> listView_array) {
        try {
            // Only the loadSummary reply is handled. Any JSON or parse error jumps to the empty
            // catch, which leaves the rest of the screen unfilled and skips showSellDets.
            if (callback.equals("loadSummary")) {
                JSONObject data = new JSONObject(result);
                TextView payer_tv = (TextView) findViewById(R.id.payer);
                TextView object_tv = (TextView) findViewById(R.id.object);
                TextView manager_tv = (TextView) findViewById(R.id.project_manager);
                TextView manager_notes_tv = (TextView) findViewById(R.id.project_manager_notes);
                TextView sell_doc_worker_tv = (TextView) findViewById(R.id.sell_doc_worker);
                EditText sell_doc_manager_custom_et = (EditText) findViewById(R.id.sell_doc_manager_custom);
                sell_doc_manager_custom_et.setText(data.getString("CUSTOM_CONTACT_PERSON"));
                TextView entered_tv = (TextView) findViewById(R.id.entered);
                TextView sell_doc_notes_tv = (TextView) findViewById(R.id.service_notes);
                payer_tv.setText(data.getString("PAYER"));
                object_tv.setText(data.getString("CLIENT"));
                manager_tv.setText(data.getString("MANAGER"));
                manager_notes_tv.setText(data.getString("MANAGER_NOTES"));
                sell_doc_worker_tv.setText(data.getString("WORKER"));
                entered_tv.setText(data.getString("ENTERED"));
                sell_doc_notes_tv.setText(data.getString("CLIENT_COMPLAINT"));
                JSONArray CCP = data.getJSONArray("CCP");

                // The placeholder is added before the CCP entries so that picking "-" at position
                // 0 means "no listed person" and opens the free-text contact block.
                ccp_person_id.add(0);
                ccp_full_name.add("-");
                int http_position = 0;
                for (int j = 0; j < CCP.length(); j++) {
                    ccp_person_id.add(CCP.getJSONObject(j).getInt("PERSON_ID"));
                    ccp_full_name.add(CCP.getJSONObject(j).getString("FULL_NAME"));
                    if (CCP.getJSONObject(j).has("MAIN_PERSON")) {
                        if (CCP.getJSONObject(j).getString("MAIN_PERSON").equals("T")) {
                            // The +1 accounts for the placeholder. For example, MAIN_PERSON "T" on
                            // CCP entry 2 gives spinner position 3. If several entries are marked,
                            // the last one wins.
                            http_position = j + 1;
                        }
                    }
                }
                Log.v("http_position", String.valueOf(http_position));
                String[] spinner_ccp_full_name = ccp_full_name.toArray(new String[0]);
                Spinner spinner = (Spinner) findViewById(R.id.sell_doc_manager);
                spinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_row, spinner_ccp_full_name));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position 0 is the "-" placeholder. Showing custom_manager_block lets the
                        // user type a contact name instead of choosing one.
                        if (i == 0) {
                            findViewById(R.id.custom_manager_block).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.custom_manager_block).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                int person_id = data.getInt("PERSON_ID");
                int get_position = ccp_person_id.indexOf(person_id);
                // as ccp_person_id.indexOf(0) also returns 0, we have check if 0 was actually received in CCP list
                spinner.setSelection(get_position);
                // Falls back to the main person only when the stored PERSON_ID landed on the
                // placeholder. For example, PERSON_ID 0 with MAIN_PERSON on CCP entry 1 first
                // selects 0 and then position 2.
                if (get_position == 0 && http_position > 0) {
                    spinner.setSelection(http_position);
                }

                RATING = data.getInt("TASK_RATING");
                final ImageView happyface = (ImageView) findViewById(R.id.happyface);
                final ImageView neutralface = (ImageView) findViewById(R.id.neutralface);
                final ImageView sadface = (ImageView) findViewById(R.id.sadface);
                // Highlights the stored rating with the same backgrounds the click handlers use.
                // Any other value, such as 0, leaves all three faces plain.
                if (RATING==1) {
                    sadface.setBackgroundResource(R.drawable.circle_red);
                } else if (RATING==2) {
                    neutralface.setBackgroundResource(R.drawable.circle_yellow);
                } else if (RATING==3) {
                    happyface.setBackgroundResource(R.drawable.circle_green);
                }

                // An ALREADY_SIGNED value of "1" freezes the form. The notes and faces are
                // disabled, the stored signature image is fetched from the host by SELL_DOC_ID
                // into the pad, and the clear and submit buttons are hidden so the document cannot
                // be signed twice from here.
                if (data.getString("ALREADY_SIGNED").equals("1")) {
                    sell_doc_notes_tv.setEnabled(false);
                    happyface.setEnabled(false);
                    neutralface.setEnabled(false);
                    sadface.setEnabled(false);

                    // load signature into signature pad
                    String fileurl = "https://" + host + "/data/signatures/SIG_" + SELL_DOC_ID + ".png";
                    new DownloadSignature(summary.this, mSignaturePad).execute(fileurl);
                    mSignaturePad.setEnabled(false);
                    Button button_clear_button = (Button) findViewById(R.id.clear_button);
                    button_clear_button.setVisibility(View.GONE);
                    Button button_save_pna = (Button) findViewById(R.id.save_pna);
                    button_save_pna.setVisibility(View.GONE);
                }

                JSONArray SELL_DETS = data.getJSONArray("SELL_DETS");
                // The list is rebuilt on each load. When SELL_DETS is empty it stays empty, and
                // the list shows only its header and footer.
                sellDets = new ArrayList<HashMap<String, String>>();
                if (SELL_DETS.length() > 0) {
                    for (int w = 0; w < SELL_DETS.length(); w++) {
                        HashMap<String, String> hash = new HashMap<String, String>();
                        hash.put("SELL_DET_ID", SELL_DETS.getJSONObject(w).get("SELL_DET_ID").toString());
                        // The regex adds a newline after every run of 20 characters. A
                        // 26-character L1 becomes its first 20 characters, a newline, then the
                        // last 6.
                        hash.put("L1", SELL_DETS.getJSONObject(w).get("L1").toString().replaceAll("(.{20})", "$1\n"));
                        hash.put("FACILITY", SELL_DETS.getJSONObject(w).get("FACILITY").toString());
                        hash.put("INCOMPLETE", SELL_DETS.getJSONObject(w).get("INCOMPLETE").toString());
                        hash.put("COLOR", SELL_DETS.getJSONObject(w).get("COLOR").toString());
                        hash.put("NOTES", SELL_DETS.getJSONObject(w).get("NOTES").toString());
                        hash.put("PHYSICAL_LOCATION", SELL_DETS.getJSONObject(w).get("PHYSICAL_LOCATION").toString());
                        hash.put("IS_CHECKLIST", SELL_DETS.getJSONObject(w).get("IS_CHECKLIST").toString());
                        // WORKER_HOURS and WORKER_MINUTES must be integer strings. Hours 3 and
                        // minutes 5 give "03h:05m". A non-numeric value throws and ends the whole
                        // load in the catch.
                        hash.put("DET_TIMES", zeroNumber(Integer.parseInt(SELL_DETS.getJSONObject(w).get("WORKER_HOURS").toString())) + "h:" + zeroNumber(Integer.parseInt(SELL_DETS.getJSONObject(w).get("WORKER_MINUTES").toString())) + "m");
                        hash.put("WORKER_HOURS", SELL_DETS.getJSONObject(w).get("WORKER_HOURS").toString());
                        hash.put("WORKER_MINUTES", SELL_DETS.getJSONObject(w).get("WORKER_MINUTES").toString());
                        // DATE is empty when there is no start date. When the start and end dates
                        // match, only the start date is written with both times, as in "S T1 -
                        // T2". Otherwise both dates appear, as in "S T1 - E T2".
                        if (SELL_DETS.getJSONObject(w).get("WORK_START_DATE").toString().length() > 0) {
                            if (SELL_DETS.getJSONObject(w).get("WORK_START_DATE").toString().equals(SELL_DETS.getJSONObject(w).get("WORK_END_DATE").toString())) {
                                hash.put("DATE", SELL_DETS.getJSONObject(w).get("WORK_START_DATE").toString() + " " + SELL_DETS.getJSONObject(w).get("WORK_START_TIME").toString() + " - " + SELL_DETS.getJSONObject(w).get("WORK_END_TIME").toString());
                            } else {
                                hash.put("DATE", SELL_DETS.getJSONObject(w).get("WORK_START_DATE").toString() + " " + SELL_DETS.getJSONObject(w).get("WORK_START_TIME").toString() + " - " + SELL_DETS.getJSONObject(w).get("WORK_END_DATE").toString() + " " + SELL_DETS.getJSONObject(w).get("WORK_END_TIME").toString());
                            }
                        } else {
                            hash.put("DATE", "");
                        }
                        sellDets.add(hash);
                    }
                }

                // The list adapter is built only after every row has parsed, because sellDets
                // backs the adapter directly.
                showSellDets();
            }
        } catch (Exception e) {
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the write permission up front, because both save paths write to public external
        // storage. The answer arrives in onRequestPermissionsResult.
        verifyStoragePermissions(this);
        setContentView(R.layout.activity_summary);
        Intent intent = getIntent();
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Falls back to an empty host and user id 0 when the preferences were never set. The host
        // is used later to build the signature URL and is passed on to the checklist screen.
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        // The launching intent must carry extras, or getExtras returns null here. SELL_DOC_ID keys
        // the summary request, the signature URL and the submission.
        SELL_DOC_ID = intent.getExtras().getInt("SELL_DOC_ID");

        HashMap<String, String> post_vars = new HashMap<String, String>();
        post_vars.put("SELL_DOC_ID", "" + SELL_DOC_ID);
        post_vars.put("user_id", "" + user_id);
        listView_maintenance = (ListView) findViewById(R.id.listView_maintenance);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixels to physical inches per axis. For example, 1080x1920 at 400 dpi gives 2.7
        // by 4.8 inches and a diagonal of about 5.5, so the compact header is used. 1200x1920 at
        // 240 dpi gives 5 by 8 inches and about 9.4, so the full header is used.
        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diaogonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        Log.v("yInches", "" + yInches);
        Log.v("xInches", "" + xInches);
        View header;
        if (diaogonalInches >= 6.5) {
            Log.v("diaogonalInches1", "" + diaogonalInches);
            header = getLayoutInflater().inflate(R.layout.summary_header, null);
        } else {
            Log.v("diaogonalInches2", "" + diaogonalInches);
            header = getLayoutInflater().inflate(R.layout.summary_header_min, null);
        }
        View footer = getLayoutInflater().inflate(R.layout.summary_footer, null);
        // The header and footer are attached before showSellDets sets the adapter. The header
        // shifts every row's list position by one, which onItemClick undoes.
        listView_maintenance.addHeaderView(header);
        listView_maintenance.addFooterView(footer);
        // The callback name "loadSummary" must match the string checked in processFinish. The
        // delegate is assigned before execute so the reply reaches this activity.
        Request request1 = new Request("loadSummary", post_vars, summary.this, true, getString(R.string.loading_summary), true);
        request1.delegate = this;
        request1.execute();

        // signature pad
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // The listener refers to the three button fields assigned just below. They are set before
        // any signing gesture can fire the callbacks.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // The save, clear and submit buttons become usable only once the pad holds
                // strokes. onClear disables them again.
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
                mSavePna.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
                mSavePna.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSavePna = (Button) findViewById(R.id.save_pna);

        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                // Both formats are written independently. Each shows its own success or failure
                // toast, so one can fail while the other succeeds.
                if (addJpgSignatureToGallery(signatureBitmap)) {
                    Toast.makeText(summary.this, "Signature saved into the Gallery", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(summary.this, "Unable to store the signature", Toast.LENGTH_SHORT).show();
                }
                if (addSvgSignatureToGallery(mSignaturePad.getSignatureSvg())) {
                    Toast.makeText(summary.this, "SVG Signature saved into the Gallery", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(summary.this, "Unable to store the SVG signature", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mSavePna.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                EditText sell_doc_notes_et = (EditText) findViewById(R.id.service_notes);
                Spinner spinner = (Spinner) findViewById(R.id.sell_doc_manager);
                // CONTACT_PERSON_ID stays 0 for the placeholder or a 0 id. For example, position 2
                // sends ccp_person_id.get(2), the PERSON_ID of CCP entry 1. With 0, the typed
                // custom contact is what identifies the person.
                Integer pos = spinner.getSelectedItemPosition();
                int CONTACT_PERSON_ID = 0;
                if (pos > 0 && ccp_person_id.get(pos) > 0) {
                    CONTACT_PERSON_ID = ccp_person_id.get(pos);
                }
                EditText sell_doc_manager_custom_et = (EditText) findViewById(R.id.sell_doc_manager_custom);

                // Sends the current RATING, which is the loaded TASK_RATING unless a face was
                // tapped afterwards.
                new AcceptPNA(summary.this, SELL_DOC_ID, CONTACT_PERSON_ID, signatureBitmap, sell_doc_notes_et.getText().toString(), sell_doc_manager_custom_et.getText().toString(), RATING).execute();
            }
        });

        final ImageView happyface = (ImageView) findViewById(R.id.happyface);
        final ImageView neutralface = (ImageView) findViewById(R.id.neutralface);
        final ImageView sadface = (ImageView) findViewById(R.id.sadface);
        // Each face handler clears the other two backgrounds, since resource 0 removes a
        // background, and sets RATING. Only one face is ever highlighted and RATING stays in step
        // with it.
        happyface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                happyface.setBackgroundResource(R.drawable.circle_green);
                neutralface.setBackgroundResource(0);
                sadface.setBackgroundResource(0);
                RATING = 3;
            }
        });
        neutralface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                happyface.setBackgroundResource(0);
                neutralface.setBackgroundResource(R.drawable.circle_yellow);
                sadface.setBackgroundResource(0);
                RATING = 2;
            }
        });
        sadface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                happyface.setBackgroundResource(0);
                neutralface.setBackgroundResource(0);
                sadface.setBackgroundResource(R.drawable.circle_red);
                RATING = 1;
            }
        });

        // action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.summary));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the storage request code is handled. A denial or an empty result just shows a
        // toast, and the later saves then fail and report it.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length <= 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    // Returns the album folder inside the public pictures directory
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this log can appear on
        // every save after the first. The File is returned either way.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG has no alpha channel, so the signature is drawn onto a white ARGB canvas first,
        // turning transparent areas white. It is then compressed at quality 80.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The millisecond timestamp keeps each save in a new file. Any IOException from
            // writing makes the method return false.
            File photo = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            scanMediaFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void scanMediaFile(File photo) {
        // Broadcasts the file's URI to the media scanner so the new image or SVG shows up in
        // gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    public boolean addSvgSignatureToGallery(String signatureSvg) {
        boolean result = false;
        try {
            File svgFile = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.svg", System.currentTimeMillis()));
            OutputStream stream = new FileOutputStream(svgFile);
            // Closing the writer flushes the encoded text. The finally block still closes the
            // underlying stream if the write throws.
            try {
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                writer.write(signatureSvg);
                writer.close();
                stream.flush();
            } finally {
                stream.close();
            }
            scanMediaFile(svgFile);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Static so any activity can call it. It requests the permission only when it is not already
     * granted, using the same request code that onRequestPermissionsResult checks.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow, enabled in onCreate, simply closes this screen.
        this.finish();
        return true;
    }

    public void showSellDets() {
        // Keys used in Hashmap
        String[] from = {"SELL_DET_ID", "L1", "INCOMPLETE", "FACILITY", "DATE", "COLOR"};
        // Ids of views in maintenance_list
        int[] to = {R.id.maintenance_sell_det_id, R.id.maintenance_L1, R.id.incomplete, R.id.maintenance_car, R.id.maintenance_service_date, R.id.color};
        // Instantiating an adapter to store each items
        // R.layout.maintenance_list defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(this, sellDets, R.layout.maintenance_list, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated for every position instead of reusing convertView. Any
                // missing view throws into the empty catch and returns a partly filled row.
                View view = getLayoutInflater().inflate(R.layout.maintenance_list, null);
                try {
                    TextView incomplete_iv = (TextView) view.findViewById(R.id.incomplete);
                    TextView color_tv = (TextView) view.findViewById(R.id.color);
                    TextView sell_det_id_tv = (TextView) view.findViewById(R.id.maintenance_sell_det_id);
                    TextView l1_tv = (TextView) view.findViewById(R.id.maintenance_L1);
                    TextView car_tv = (TextView) view.findViewById(R.id.maintenance_car);
                    TextView service_date_tv = (TextView) view.findViewById(R.id.maintenance_service_date);
                    TextView time_spent_tv = (TextView) view.findViewById(R.id.service_time_spent);
                    TextView time_spent_header_tv = (TextView) view.findViewById(R.id.service_time_spent_title);
                    TextView sell_det_notes_title = (TextView) view.findViewById(R.id.sell_det_notes_title);
                    TextView sell_det_notes = (TextView) view.findViewById(R.id.sell_det_notes);
                    TextView physical_loc_tv = (TextView) view.findViewById(R.id.PHYSICAL_LOCATION);
                    // Rows whose SELL_DET_ID is "0" show only the summary fields. The same rows
                    // are also ignored by onItemClick.
                    if (sellDets.get(position).get("SELL_DET_ID").equals("0")) {
                        service_date_tv.setVisibility(View.GONE);
                        car_tv.setVisibility(View.GONE);
                        service_date_tv.setVisibility(View.GONE);
                        time_spent_tv.setVisibility(View.GONE);
                        time_spent_header_tv.setVisibility(View.GONE);
                        sell_det_notes_title.setVisibility(View.GONE);
                        sell_det_notes.setVisibility(View.GONE);
                    }
                    time_spent_tv.setText(sellDets.get(position).get("DET_TIMES"));
                    incomplete_iv.setText(sellDets.get(position).get("INCOMPLETE"));
                    color_tv.setText(sellDets.get(position).get("COLOR"));
                    sell_det_id_tv.setText(sellDets.get(position).get("SELL_DET_ID"));
                    l1_tv.setText(sellDets.get(position).get("L1"));
                    car_tv.setText(sellDets.get(position).get("FACILITY"));
                    service_date_tv.setText(sellDets.get(position).get("DATE"));
                    sell_det_notes.setText(sellDets.get(position).get("NOTES"));
                    physical_loc_tv.setText(sellDets.get(position).get("PHYSICAL_LOCATION"));

                    // hide play/pause/stop buttons
                    View imageview1 = view.findViewById(R.id.action_start);
                    imageview1.setVisibility(View.GONE);
                    View imageview2 = view.findViewById(R.id.action_pause);
                    imageview2.setVisibility(View.GONE);
                    View imageview3 = view.findViewById(R.id.action_stop);
                    imageview3.setVisibility(View.GONE);
                }catch (Exception e){}
                return view;
            }
        };

        // onClick listner on each listview item
        listView_maintenance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView_maintenance, View view,
                                    int position, long id) {
                // position 0 is the header, the last position is the footer
                if (position > 0 && position <= sellDets.size() && !sellDets.get(position - 1).get("SELL_DET_ID").equals("0")) {
                    Intent intent = new Intent(summary.this, checklist.class);
                    // The id is read back from the row's TextView text, which getView filled from
                    // SELL_DET_ID. It must be an integer string or parseInt throws.
                    intent.putExtra("SELL_DET_ID", Integer.parseInt(((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString()));
                    intent.putExtra("host", host);
                    intent.putExtra("IS_SUMMARY", "1");
                    intent.putExtra("user_id", user_id);
                    startActivity(intent);
                }
            }
        });
        // Setting the adapter to the listView
        listView_maintenance.setAdapter(adapter);
        // Called from processFinish after sellDets is built, so the list appears only once data
        // has loaded.
        listView_maintenance.setVisibility(View.VISIBLE);
    }

    /**
     * Pads values below 10 with a leading zero so times read as two digits. 7 gives "07" and 12
     * gives "12".
     */
    public String zeroNumber(int number) {
        String output = "";
        if (number < 10) {
            output = "0" + number;
        } else {
            output = "" + number;
        }
        return output;
    }
}
