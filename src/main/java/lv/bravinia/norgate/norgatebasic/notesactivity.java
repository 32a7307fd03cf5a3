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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one note of a job, client, car or checklist item with its pictures, and saves it.
 * Online the note goes to the server (saveNote) and pictures are uploaded with FileCentral as
 * CAR_NOTES files of the note; offline it is saved locally through Background's saveNoteDB, which
 * queues the pictures of a new note in SEND_FILES for BackgroundSync to upload later.
 */
public class notesactivity extends AppCompatActivity implements AsyncResponse {

    private static final int TAKE_PICTURE = 0;
    private static final int CHOOSE_PICTURE = 1;

    private String host, offline, sellDocId, sellDetId, carId, clientId, serviceChecklistId;
    private int userId, noteId;
    private boolean canEdit;

    private EditText noteText;
    private LinearLayout myGallery;
    private Uri imageUri;

    /** Pictures of a note that has no server id yet; uploaded once saveNote returns the id. */
    private final List<Bitmap> pending = new ArrayList<>();
    /** Offline: MediaStore uris of the pictures and their angles, for Background.putFileList. */
    private final ArrayList<String> fileUris = new ArrayList<>();
    private final ArrayList<String> angles = new ArrayList<>();
    /** Uploads still running after a save; the screen closes when it reaches 0. */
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
        Bundle extras = getIntent().getExtras();
        // Callers send these with mixed types (NOTE_ID as "" or int, NOTE as CharSequence,
        // SERVICE_CHECKLIST_ID as String), so every extra is read through its string form.
        host = extra(extras, "host", prefs.getString("host", ""));
        userId = toInt(extra(extras, "user_id", "" + prefs.getInt("user_id", 0)));
        noteId = toInt(extra(extras, "NOTE_ID", "0"));
        sellDocId = extra(extras, "SELL_DOC_ID", "0");
        sellDetId = extra(extras, "SELL_DET_ID", "0");
        carId = extra(extras, "CAR_ID", "0");
        clientId = extra(extras, "CLIENT_ID", "0");
        serviceChecklistId = extra(extras, "SERVICE_CHECKLIST_ID", "0");
        // ChecklistAdapter sends no can_edit: its note is the user's own, so editing is the default.
        canEdit = extra(extras, "can_edit", "1").equals("1");
        offline = extra(extras, "offline", "0");

        noteText = (EditText) findViewById(R.id.note_text);
        noteText.setText(extra(extras, "NOTE", ""));
        myGallery = (LinearLayout) findViewById(R.id.id_gallery);

        View save = findViewById(R.id.save_note);
        View pictureButtons = findViewById(R.id.picture_buttons);
        if (!canEdit) {
            noteText.setKeyListener(null);
            save.setVisibility(View.GONE);
            pictureButtons.setVisibility(View.GONE);
        } else if (offline.equals("1") && noteId != 0) {
            // saveNoteDB attaches files only to new notes.
            pictureButtons.setVisibility(View.GONE);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, TAKE_PICTURE);
            }
        });
        findViewById(R.id.choose_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.lbl_notes_choose_picture)), CHOOSE_PICTURE);
            }
        });

        if (new DBManager(this).isNetworkAvailable()) {
            showPictures(extra(extras, "urls", ""));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * "urls" is either the raw getNotesFiles reply (caredit, clientedit) or a note's IMAGE_URLS
     * (serviceedit). Accepted: {"response": [...]}, a JSON array, or a comma-separated list; each
     * entry an object with FILE_DOCUMENT_ID and FILE_PATH / http / URL, or a plain path or URL.
     */
    private void showPictures(String urls) {
        urls = urls.trim();
        if (urls.isEmpty()) return;
        JSONArray files = new JSONArray();
        try {
            if (!urls.startsWith("{") && !urls.startsWith("[")) throw new Exception("not JSON");
            Object json = new JSONTokener(urls).nextValue();
            if (json instanceof JSONObject) json = ((JSONObject) json).opt("response");
            if (json instanceof JSONArray) files = (JSONArray) json;
            else if (json != null) files.put(json);
        } catch (Exception e) {
            for (String url : urls.split(",")) files.put(url.trim());
        }

        for (int i = 0; i < files.length(); i++) {
            Object file = files.opt(i);
            String path;
            int fileId = 0;
            boolean fromHostRoot = false;
            if (file instanceof JSONObject) {
                JSONObject o = (JSONObject) file;
                fileId = o.optInt("FILE_DOCUMENT_ID", 0);
                path = o.optString("FILE_PATH", "");
                if (path.isEmpty()) {
                    // saveTaskFile's "http" for CAR_NOTES is relative to the host root.
                    path = o.optString("http", o.optString("URL", ""));
                    fromHostRoot = true;
                }
            } else {
                path = String.valueOf(file).trim();
            }
            if (path.isEmpty() || path.equals("null")) continue;
            String url = path.startsWith("http") ? path
                    : "https://" + host + (fromHostRoot ? "/" : "/data/files/") + path;

            if (fileId > 0) {
                View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
                DownloadImageTask task = new DownloadImageTask(this, child, fileId, myGallery);
                task.putNote(noteId);
                task.execute(url);
            } else {
                // Without a file id DownloadImageTask draws into the view's fullScreenImage, so a
                // plain ImageView carrying that id is added to the gallery instead.
                ImageView image = new ImageView(this);
                image.setId(R.id.fullScreenImage);
                int size = (int) (120 * getResources().getDisplayMetrics().density);
                myGallery.addView(image, new LinearLayout.LayoutParams(size, size));
                new DownloadImageTask(this, image, 0, myGallery).execute(url);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || (requestCode != TAKE_PICTURE && requestCode != CHOOSE_PICTURE)) return;

        Uri uri = requestCode == TAKE_PICTURE ? imageUri : (data != null ? data.getData() : null);
        Bitmap bmp = null;
        try {
            if (uri != null) bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        // Some cameras ignore EXTRA_OUTPUT and return only a thumbnail in "data".
        if (bmp == null && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            bmp = (Bitmap) data.getExtras().get("data");
        }
        if (bmp == null) return;
        bmp = resize(bmp, 1500);

        if (offline.equals("1")) {
            // BackgroundSync reads the file back later, so it must be a uri this app still owns:
            // the camera's MediaStore row, or a MediaStore copy of a picked picture.
            String stored = (requestCode == TAKE_PICTURE && uri != null) ? uri.toString()
                    : MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "note", "");
            if (stored == null) return;
            fileUris.add(stored);
            angles.add("0");
            showLocal(bmp);
        } else if (noteId > 0) {
            upload(bmp);
        } else {
            pending.add(bmp);
            showLocal(bmp);
        }
    }

    private void showLocal(Bitmap bmp) {
        View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
        new HorizontalScrollAdd(child, this, myGallery, bmp, "", 0).execute();
    }

    /**
     * Uploads one picture of the note. FileCentral sends the note id as ID; BackgroundSync sends
     * it as FILE_DOCUMENT_ID for CAR_NOTES, so it is appended as that too.
     */
    private void upload(Bitmap bmp) {
        View child = getLayoutInflater().inflate(R.layout.activity_gallery_item, myGallery, false);
        FileCentral fileCentral = new FileCentral(this, child, myGallery) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (uploadsLeft > 0 && --uploadsLeft == 0) done();
            }
        };
        fileCentral.setImage(bmp);
        fileCentral.setType("CAR_NOTES");
        fileCentral.setIdent(noteId);
        fileCentral.setUser(userId);
        fileCentral.setMoreTaskQueueID("&FILE_DOCUMENT_ID=" + noteId);
        fileCentral.execute();
    }

    private void save() {
        String text = noteText.getText().toString();
        Map<String, String> map = new HashMap<String, String>();
        map.put("NOTE_ID", "" + noteId);
        map.put("user_id", "" + userId);
        map.put("SELL_DOC_ID", sellDocId);
        map.put("SERVICE_CHECKLIST_ID", serviceChecklistId);

        if (offline.equals("1")) {
            map.put("NOTE", text);
            Background background = new Background("saveNoteDB", map, this, getWindow().getDecorView().getRootView(), getString(R.string.lbl_notes_saving), true);
            background.putFileList(fileUris);
            background.putAngles(angles);
            background.delegate = this;
            background.execute();
        } else {
            try {
                // Request puts values into the link as they are, so the text is encoded here.
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            map.put("NOTE", text);
            map.put("SELL_DET_ID", sellDetId);
            map.put("CAR_ID", carId);
            map.put("CLIENT_ID", clientId);
            Request r = new Request("saveNote", map, this, true, getString(R.string.lbl_notes_saving), true);
            r.delegate = this;
            r.execute();
        }
    }

    @Override
    public void processFinish(String output, String function, List<HashMap<String, String>> arr) {
        if (function.equals("saveNoteDB")) {
            if (arr != null && !arr.isEmpty()) noteId = toInt(arr.get(0).get("NOTE_ID"));
            done();
        } else if (function.equals("saveNote")) {
            // "success" is the note id for a new note, and positive when an existing one was saved.
            int success = 0;
            try {
                success = toInt(new JSONObject(output).getJSONObject("response").getString("success"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success <= 0) {
                Toast.makeText(this, R.string.lbl_notes_not_saved, Toast.LENGTH_LONG).show();
                return;
            }
            if (noteId <= 0) noteId = success;
            if (pending.isEmpty()) {
                done();
                return;
            }
            uploadsLeft = pending.size();
            for (Bitmap bmp : pending) upload(bmp);
            pending.clear();
        }
        // deleteFile replies (from HorizontalScrollAdd's long press) need nothing here.
    }

    /** serviceedit waits for request code 2 and then syncs and reloads; the others ignore the result. */
    private void done() {
        Intent result = new Intent();
        result.putExtra("NOTE_ID", noteId);
        result.putExtra("NOTE", noteText.getText().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    private static String extra(Bundle extras, String key, String def) {
        Object value = extras == null ? null : extras.get(key);
        return value == null || value.toString().isEmpty() ? def : value.toString();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Bitmap resize(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize) return image;
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = (int) (width / ratio);
        } else {
            height = maxSize;
            width = (int) (height * ratio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
