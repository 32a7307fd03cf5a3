/*
 * Runs a sync round with a server and then uploads images that are queued in a local table.
 * executeAllTableSync starts the round, and each network request calls back into processFinish
 * with its method name, which picks the next step: post local changes, fetch the server's changes,
 * then either run a full download followed by commitSync or apply the changes and approve them.
 * When approval comes back, each SEND_FILES row is read and its image is uploaded through the
 * inner UploadImage task, one upload at a time. The outer instance and every UploadImage it
 * creates share the host and user_id fields.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class BackgroundSync implements AsyncResponse {

    /**
     * Read once from the "MyPrefsFile" preferences in the constructor and sent as "user_id" in
     * every request, so a missing setting is sent as 0.
     */
    private int user_id = 0;
    private String host;
    private Context context;
    /**
     * Must be an Activity if it is set, because the approveSync step casts it to Activity before
     * finishing it; a plain Context would throw ClassCastException.
     */
    Context finishContext = null;
    /**
     * Passed to most of the Request and RequestPost objects built here; the full-download and
     * commit requests pass true instead.
     */
    boolean loader = false;

    /**
     * Takes host and user_id from "MyPrefsFile", with defaults of an empty host and 0, so both
     * must be saved before a sync runs.
     */
    public BackgroundSync(Context context, boolean loader) {
        SharedPreferences settings;
        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        host  = settings.getString("host", "");
        this.user_id  = settings.getInt("user_id", 0);
        this.context = context;
        this.loader = loader;
    }

    public void setLoader(boolean loader) {
        this.loader = loader;
    }

    /**
     * Receives the callback from every request this class starts and dispatches on the method
     * name; with this as the delegate, each request's result decides which request is sent next.
     */
    @Override
    public void processFinish(String result, String method, List<HashMap<String, String>> list) {

        // The result is expected to look like {"response":[{...}]}. If the "response" key or its
        // first element is missing, JSONException is caught below and the chain stops without
        // sending another request.
        if (method.equals("executeAllTableSync")) {
            try {
                Log.v("fullsynCE", "check");
                JSONObject json = new JSONObject(result);

                JSONArray response =  json.getJSONArray("response");

                JSONObject player = response.getJSONObject(0);

                // A missing "fullSync" key counts as "0". For example,
                // {"response":[{"fullSync":"1"}]} takes the full-download branch and
                // {"response":[{}]} takes the incremental one.
                String fullsyn = player.has("fullSync") ? player.getString("fullSync") : "0";

                if (fullsyn.equals("1")) {

                    Map<String, String> postData;
                    postData = new HashMap<String, String>();
                    postData.put("user_id", user_id + "");

                    boolean isOnline = true;

                    // This is the only step that uses RequestSync rather than Request; its
                    // "getFullSync" result comes back to the branch that calls commitSync.
                    RequestSync request = new RequestSync("getFullSync", postData, context, true ,context.getResources().getString(R.string.updating_data), isOnline);
                    request.delegate = this;
                    request.execute();

                } else  {
                    // The whole server reply is handed to ParseSync at construction, and the
                    // approval is sent only after that constructor returns.
                    ParseSync parseSync = new ParseSync(context,result);

                    HashMap<String, String> postData;
                    postData = new HashMap<String, String>();

                    postData.put("user_id", user_id + "");

                    HashMap<String, String> headers;
                    headers = new HashMap<String, String>();

                    String DEVICE_ID = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("DEVICE_ID", "");
                    postData.put("device_id", DEVICE_ID);

                    boolean isOnline = true;

                    Request request = new Request("approveSync", postData, context ,  loader, context.getResources().getString(R.string.accept_data), isOnline);
                    request.delegate = this;
                    request.execute();

                }
            }
            catch (Exception e) {
                // Parse failures and request-setup failures are only printed, so a failed round
                // leaves the server unapproved and sends nothing more.
                System.out.println(e);
            }
        }
        else if (method.equals("postData")) {

            // The server's reply to the posted changes goes to ModifiedDataBuilder before changes
            // are fetched, so local edits are handled before remote ones are applied.
            ModifiedDataBuilder modifiedDataBuilder = new ModifiedDataBuilder(context);
            modifiedDataBuilder.approveSended(result);

            Map<String, String> postData;
            postData = new HashMap<String, String>();
            postData.put("user_id", user_id + "");

            boolean isOnline = true;

            Request request = new Request("executeAllTableSync", postData, context, loader, context.getResources().getString(R.string.receiving_data), isOnline);
            request.delegate = this;
            request.execute();
        }
        else if (method.equals("approveSync")) {
            // Closes the calling screen as soon as approval arrives, before the image uploads
            // begin.
            if (finishContext != null) {
                Activity activity = (Activity) finishContext; activity.finish();
            }

            DBManager mDBManager = new DBManager(context);
            mDBManager.open();

            List<Map<String, String>> carheaders = new ArrayList<>();

            // Every queued row is read into memory and the cursor is closed first, so the loop
            // below can delete rows without reading from a table it is changing.
            Cursor scan = mDBManager.fetchRaw("SELECT ANDROID_FILE_ID, NOTE_ID, FILE_NAME, ANGLE, FROMTYPE FROM SEND_FILES", new HashMap<String, String>(), "", "");

            // On an empty table moveToFirst leaves the cursor after the last row, so the while
            // loop never runs.
            scan.moveToFirst();

            Log.v("drakeCurse", "test1");
            // loop through all found results
            while (!scan.isAfterLast()) {
                Log.v("drakeCurse", "testttt11111");

                Map<String, String> dataRow = new HashMap<String, String>();

                dataRow.put("ANDROID_FILE_ID", scan.getString(scan.getColumnIndex("ANDROID_FILE_ID")));
                dataRow.put("NOTE_ID", scan.getString(scan.getColumnIndex("NOTE_ID")));
                dataRow.put("FILE_NAME", scan.getString(scan.getColumnIndex("FILE_NAME")));
                dataRow.put("FROMTYPE", scan.getString(scan.getColumnIndex("FROMTYPE")));
                dataRow.put("ANGLE", scan.getString(scan.getColumnIndex("ANGLE")));

                carheaders.add(dataRow);

                scan.moveToNext();
            }

            Log.v("backgroundSync", carheaders.toString());

            scan.close();


            for (int i = 0; i < carheaders.size(); i++) {

                // FILE_NAME holds a content URI string, which MediaStore resolves through the
                // ContentResolver.
                Uri path = Uri.parse(carheaders.get(i).get("FILE_NAME"));

                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), path);
                } catch (IOException e) {
                    // A row whose image cannot be opened is deleted, so a missing file is not
                    // retried on later syncs.
                    String sql2 = "DELETE FROM SEND_FILES WHERE ANDROID_FILE_ID = " + carheaders.get(i).get("ANDROID_FILE_ID");
                    mDBManager.execSQL(sql2);
                    e.printStackTrace();
                    // the image could not be loaded, so there is nothing to upload
                    continue;
                }


                UploadImage uploadImages = new UploadImage(context);

                uploadImages.setNote_id(carheaders.get(i).get("NOTE_ID"));
                uploadImages.setType("CAR_NOTES");
                uploadImages.hideProgressDialog(true);
                // Only camera images are rotated, by the stored ANGLE in degrees; for example,
                // "90" turns a 100x50 bitmap into 50x100.
                if (carheaders.get(i).get("FROMTYPE").equals("CAMERA")) {
                    bitmap = rotateImage(bitmap, Integer.parseInt(carheaders.get(i).get("ANGLE")));
                }

                uploadImages.setImage(bitmap);

                try {
                    // get() waits for the task to finish, so the images go up one after another
                    // and each row is deleted only after its own upload. An empty string means
                    // doInBackground failed or read no reply.
                    if (uploadImages.execute("uri").get().isEmpty()) {
                        // no response arrived, so the row stays queued for the next sync
                        continue;
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    mDBManager.close();
                    e.printStackTrace();
                }

                // The row is removed once a response arrives, whether or not the server accepted the file; after an
                // InterruptedException the database has already been closed above, so this delete
                // runs on a closed manager.
                String sql2 = "DELETE FROM SEND_FILES WHERE ANDROID_FILE_ID = " + carheaders.get(i).get("ANDROID_FILE_ID");

                mDBManager.execSQL(sql2);
            }

            // The manager opened for this whole branch is closed only after every row has been
            // handled.
            mDBManager.close();
        }
        else if (method.equals("getFullSync") && result.isEmpty()) {
            // Only a full download that was written (an empty result) is committed.
            commitSync();
        }
        else if (method.equals("commitSync")) {

        }
    }

    public void setFinishContext(Context finishContext) {
        this.finishContext = finishContext;
    }

    /**
     * Sends the final "commitSync" request with the stored user_id and DEVICE_ID; its callback
     * branch does nothing more, so this is the last step of a full-download round.
     */
    public void commitSync() {
        Map<String, String> postData;
        postData = new HashMap<String, String>();
        postData.put("user_id", user_id + "");
        String DEVICE_ID = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("DEVICE_ID", "");
        postData.put("device_id", DEVICE_ID + "");

        boolean isOnline = true;

        Request request = new Request("commitSync", postData, context , true, context.getResources().getString(R.string.commit_sync), isOnline);
        request.delegate = this;
        request.execute();
    }

    /**
     * Starts a round; ModifiedDataBuilder decides whether there are local changes to send first.
     */
    public void executeAllTableSync() {
        ModifiedDataBuilder modifiedDataBuilder = new ModifiedDataBuilder(context);
        String listRequest = modifiedDataBuilder.buildString();

        HashMap<String, String> postData;
        postData = new HashMap<String, String>();

        SharedPreferences settings2 = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String DEVICE_ID = settings2.getString("DEVICE_ID", "");

        postData.put("user_id", user_id + "");
        postData.put("device_id", DEVICE_ID);

        // If there are changes, the round begins with "postData", whose callback then requests
        // "executeAllTableSync". If there are none, that request is sent directly, so either way
        // the next step is the same fetch.
        if (listRequest.length() > 0) {

            RequestPost post = new RequestPost("postData", postData, listRequest, context , loader, context.getResources().getString(R.string.sending_data));
            post.delegate = this;
            post.execute();

        } else {
            // Only user_id is sent on this path, unlike the post path, which also sends device_id.
            Map<String, String> data = new HashMap<String, String>();

            data.put("user_id", user_id + "");



            boolean isOnline = true;

            Request request = new Request("executeAllTableSync", data, context , loader, context.getResources().getString(R.string.receiving_data), isOnline);
            request.delegate = this;
            request.execute();
        }
    }


    /**
     * createBitmap with a rotation matrix returns a bitmap sized to the rotated bounds, and the
     * true argument turns on filtering; the source bitmap is left unchanged.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Uploads one bitmap as a multipart POST and keeps the server's text reply in sBuilder.
     * setNote_id, setType, hideProgressDialog and setImage must all be called before execute,
     * because onPreExecute and doInBackground read those fields.
     */
    class UploadImage extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        Context context;
        Bitmap bmp;
        File file;
        JSONArray LINE_ARRAY;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        ArrayList<String> images = new ArrayList<String>();
        String type = "";
        String sBuilder = "";
        boolean hideProgressDialog = false;
        FileInputStream fileStream = null;
        String note_id = "0";
        /**
         * Writes the enclosing instance's host field again from preferences, so the outer class
         * and this task use the same value.
         */
        public UploadImage(Context context) {
            host = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("host", "");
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

            // The caller passes "uri", and this text is sent as the multipart filename.
            String lastFilePart = args[0];

            // note_id goes in as FILE_DOCUMENT_ID, and user_id comes from the enclosing instance.
            String urlFile = "https://" + host + "/mobile_new.php?action=saveTaskFile&type=CAR_NOTES&FILE_DOCUMENT_ID=" + note_id + "&user_id=" + user_id;

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";


            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            int maxBufferSize = 1 * 1024 * 1024;
            URL url = null;
            String Tag = "MediaPlayer";
            HttpURLConnection httpUrlConnection = null;
            DataOutputStream request = null;
            try
            {
                url = new URL(urlFile);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary "*****" declared here must match the "--*****" lines written around
                // the file part and the closing "--*****--".
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                request = new DataOutputStream( httpUrlConnection.getOutputStream());
                request.writeBytes(twoHyphens + boundary + lineEnd);

                // The form has a single part named fileToUpload, and a blank line separates its
                // headers from the raw bytes.
                request.writeBytes("Content-Disposition: form-data; name=\"fileToUpload\";filename=\""+ lastFilePart + "\"" + lineEnd);
                request.writeBytes(lineEnd);

                Log.e(Tag, "Headers are written");

                // create a buffer of maximum size

                if (fileStream == null) {
                    // fileStream starts as null and nothing here sets it, so the bitmap path is
                    // the one taken.
                    Log.v("fileStream", "isFileStream");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 0 has no effect and the full image is
                    // sent.
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byteArray = stream.toByteArray();

                    ByteArrayInputStream is2 = new ByteArrayInputStream(byteArray);

                    bytesAvailable = is2.available();

                    // Chunks are at most 1 MiB. For a 300 KB image, one read takes all of it; the
                    // next read finds no bytes left and the loop ends.
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);

                    buffer = new byte[bufferSize];

                    // read the image bytes and write them into the form
                    bytesRead = is2.read(buffer, 0, bufferSize);

                    while (bytesRead > 0)
                    {

                        request.write(buffer, 0, bufferSize);
                        bytesAvailable = is2.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = is2.read(buffer, 0, bufferSize);

                    }

                    request.writeBytes(lineEnd);
                    request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Asking for the input stream finishes the request and gets the status. An
                    // error status makes it throw IOException, so control goes to the catch block,
                    // which returns "".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                    stream.close();
                    request.flush();
                    request.close();


                } else {
                    // Same chunked copy as above, reading from a file stream instead of the
                    // compressed bitmap bytes.
                    Log.v("fileStream", "isNoFileStream");
                    FileInputStream is2 = fileStream;

                    bytesAvailable = is2.available();

                    bufferSize = Math.min(bytesAvailable, maxBufferSize);

                    buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = is2.read(buffer, 0, bufferSize);

                    while (bytesRead > 0)
                    {

                        request.write(buffer, 0, bufferSize);
                        bytesAvailable = is2.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = is2.read(buffer, 0, bufferSize);

                    }

                    request.writeBytes(lineEnd);
                    request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                    is2.close();
                    request.flush();
                    request.close();

                }

            }
            catch (IOException ioe)
            {
                // Closing the stream and disconnecting here releases the connection before the
                // empty result reaches the caller's isEmpty check.
                if (request != null) {
                    try {
                        request.close();
                    } catch (IOException e) {
                    }
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
                return "";
            }

            // Each reply line gets a trailing "\n", so a one-line reply {"a":1} comes back as
            // {"a":1} followed by a newline, which JSONObject still parses.
            StringBuilder responseStrBuilder  = new StringBuilder();

            try
            {
                // The response is read in a second step; a failed upload has already returned.
                DataInputStream inStream = new DataInputStream ( httpUrlConnection.getInputStream() );
                String str;
                while (( str = inStream.readLine()) != null)
                {
                    responseStrBuilder.append(str + "\n");
                    Log.e(Tag,"Server Response"+str);

                }
                inStream.close();

            }
            catch (IOException ioex)
            {
            }
            // The reply is kept in a field as well as returned, and onPostExecute parses the
            // field.
            sBuilder = responseStrBuilder.toString();
            return responseStrBuilder.toString();
        }


        @Override
        protected void onPostExecute(String response2) {

            Log.e("MediaPlayer", response2.toString());
            String FullFilePath = "";

            try {

                // A reply that is not JSON, including an empty one, throws JSONException and is
                // only printed.
                JSONObject response =  new JSONObject(sBuilder);

                if (type.equals("CAR_NOTES")) {
                    // CAR_NOTES paths are built from the host root, while other types are placed
                    // under /data/files/.
                    FullFilePath = "https://" + host + "/"  + response.get("http").toString();

                    if (response.has("http") && response.has("FILE_DOCUMENT_ID")) {

                    }
                } else {
                    FullFilePath = "https://" + host + "/data/files/"  + response.get("http").toString();
                }

                // The dialog exists only if onPreExecute created it, which is when
                // hideProgressDialog was false before execute.
                if (!hideProgressDialog) {
                    progressDialog.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public void setImage(Bitmap bmp2) {
            bmp = bmp2;
        }

        public void setType(String string) {
            type = string;
        }

        @Override
        protected void onPreExecute() {
            // The sync path calls hideProgressDialog(true), so the uploads there run with no
            // dialog.
            if (!hideProgressDialog) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.uploading_file));
                progressDialog.setTitle(context.getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }
    }

}
