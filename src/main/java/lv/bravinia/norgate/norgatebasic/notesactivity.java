package lv.bravinia.norgate.norgatebasic;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one note of a job, client, car or checklist item with its pictures, and saves it.
 * Online the note goes to the server (saveNote) and pictures are uploaded with FileCentral as
 * CAR_NOTES files of the note; offline it is saved locally through Background's saveNoteDB, which
 * queues the pictures of a new note in SEND_FILES for BackgroundSync to upload later.
 */
public class notesactivity extends AppCompatActivity implements AsyncResponse {
    private String host, offline, can_edit, SERVICE_CHECKLIST_ID;
    private int user_id, NOTE_ID, SELL_DOC_ID, CAR_ID, CLIENT_ID;
    private EditText note_text;
    private LinearLayout myGallery;
    private Uri imageUri;
    // Pictures of a new note, uploaded once saveNote returns the note's id.
    ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
    // Offline: the pictures' uris and angles, for Background.putFileList and putAngles.
    ArrayList<String> fileList = new ArrayList<String>();
    ArrayList<String> angles = new ArrayList<String>();
    // Uploads still running after a save; the screen closes when the last one ends.
    private int uploadsLeft = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notesactivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.notes));

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        Bundle extras = getIntent().getExtras();
        // serviceedit sends a new note's NOTE_ID as "", which getInt reads as 0.
        NOTE_ID = extras.getInt("NOTE_ID");
        SELL_DOC_ID = extras.getInt("SELL_DOC_ID");
        CAR_ID = extras.getInt("CAR_ID");
        CLIENT_ID = extras.getInt("CLIENT_ID");
        SERVICE_CHECKLIST_ID = extras.getString("SERVICE_CHECKLIST_ID", "0");
        // ChecklistAdapter sends no can_edit: its note is the user's own.
        can_edit = extras.getString("can_edit", "1");
        offline = extras.getString("offline", "0");

        note_text = (EditText) findViewById(R.id.note_text);
        note_text.setText(extras.getCharSequence("NOTE"));
        myGallery = (LinearLayout) findViewById(R.id.id_gallery);

        View save_note = findViewById(R.id.save_note);
        View picture_buttons = findViewById(R.id.picture_buttons);
        if (!can_edit.equals("1")) {
            note_text.setKeyListener(null);
            save_note.setVisibility(View.GONE);
            picture_buttons.setVisibility(View.GONE);
        } else if (offline.equals("1") && NOTE_ID != 0) {
            // saveNoteDB attaches files only to new notes.
            picture_buttons.setVisibility(View.GONE);
        }

        save_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 0 marks a camera capture in onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
        findViewById(R.id.choose_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 1 marks a gallery pick in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.lbl_notes_choose_picture)), 1);
            }
        });

        if (new DBManager(this).isNetworkAvailable()) {
            showPictures(extras.getString("urls", ""));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * caredit and clientedit send the getNotesFiles reply, {"response": [{FILE_DOCUMENT_ID,
     * FILE_PATH}]}; serviceedit sends the note's IMAGE_URLS, comma-separated paths. Both paths are
     * under /data/files/.
     */
    private void showPictures(String urls) {
        if (urls.startsWith("{")) {
            try {
                JSONArray files = new JSONObject(urls).getJSONArray("response");
                for (int i = 0; i < files.length(); i++) {
                    String img = "https://" + host + "/data/files/" + files.getJSONObject(i).getString("FILE_PATH");
                    View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                    DownloadImageTask downloadImageTask = new DownloadImageTask(this, child, files.getJSONObject(i).getInt("FILE_DOCUMENT_ID"), myGallery);
                    downloadImageTask.putNote(NOTE_ID);
                    downloadImageTask.execute(img);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!urls.isEmpty()) {
            for (String path : urls.split(",")) {
                // Without a file id DownloadImageTask draws into the view's fullScreenImage.
                ImageView image = new ImageView(this);
                image.setId(R.id.fullScreenImage);
                int size = (int) (120 * getResources().getDisplayMetrics().density);
                myGallery.addView(image, new LinearLayout.LayoutParams(size, size));
                new DownloadImageTask(this, image, 0, myGallery).execute("https://" + host + "/data/files/" + path);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri uri = imageUri;
            if (requestCode == 1) {
                uri = data.getData();
            }
            try {
                Bitmap bmp = getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), uri), 1500);
                if (offline.equals("1")) {
                    // BackgroundSync reads the picture back later, so a picked one is copied to
                    // MediaStore; a camera picture is already there.
                    if (requestCode == 1) {
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "note", ""));
                    }
                    fileList.add(uri.toString());
                    angles.add("0");
                    View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                    new HorizontalScrollAdd(child, this, myGallery, bmp, "", 0).execute();
                } else if (NOTE_ID > 0) {
                    uploadPicture(bmp);
                } else {
                    bmpList.add(bmp);
                    View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                    new HorizontalScrollAdd(child, this, myGallery, bmp, "", 0).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadPicture(Bitmap bmp) {
        View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
        FileCentral files = new FileCentral(notesactivity.this, child, myGallery) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (uploadsLeft > 0) {
                    uploadsLeft--;
                    if (uploadsLeft == 0) {
                        finish();
                    }
                }
            }
        };
        files.setImage(bmp);
        files.setType("CAR_NOTES");
        files.setUser(user_id);
        files.setIdent(NOTE_ID);
        files.execute();
    }

    private void saveNote() {
        String NOTE = note_text.getText().toString();
        Map<String, String> map = new HashMap<String, String>();
        map.put("NOTE_ID", "" + NOTE_ID);
        map.put("user_id", "" + user_id);
        map.put("SELL_DOC_ID", "" + SELL_DOC_ID);
        map.put("SERVICE_CHECKLIST_ID", SERVICE_CHECKLIST_ID);
        if (offline.equals("1")) {
            map.put("NOTE", NOTE);
            Background background = new Background("saveNoteDB", map, this, getWindow().getDecorView().getRootView(), getString(R.string.lbl_notes_saving), true);
            background.putFileList(fileList);
            background.putAngles(angles);
            background.delegate = this;
            background.execute();
        } else {
            map.put("NOTE", NOTE);
            map.put("CAR_ID", "" + CAR_ID);
            map.put("CLIENT_ID", "" + CLIENT_ID);
            Request request = new Request("saveNote", map, this, true, getString(R.string.lbl_notes_saving), true);
            request.delegate = this;
            request.execute();
        }
    }

    /**
     * saveNote's "success" is the id of a new note, and 1 when an existing one was saved; 0 means
     * not saved. serviceedit's request code 2 reloads the job when this screen closes.
     */
    @Override
    public void processFinish(String output, String action, List<HashMap<String, String>> arr) {
        if (action.equals("saveNoteDB")) {
            finish();
        } else if (action.equals("saveNote")) {
            int success = 0;
            try {
                success = Integer.parseInt(new JSONObject(output).getJSONObject("response").getString("success"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success <= 0) {
                Toast.makeText(this, R.string.lbl_notes_not_saved, Toast.LENGTH_LONG).show();
            } else {
                if (NOTE_ID <= 0) {
                    NOTE_ID = success;
                }
                if (bmpList.isEmpty()) {
                    finish();
                } else {
                    uploadsLeft = bmpList.size();
                    for (Bitmap bmp : bmpList) {
                        uploadPicture(bmp);
                    }
                    bmpList.clear();
                }
            }
        }
    }

    /**
     * Scales the image so that its longer side equals maxSize and keeps the aspect ratio.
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
}
