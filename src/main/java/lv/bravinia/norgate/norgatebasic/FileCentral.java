/*
 * Uploads a bitmap as a Base64 PNG to the saveTaskFile action on the configured host, then adds
 * the returned file as a tile in a horizontal gallery. Callers use the setters before execute.
 * setImage fills both bmp and its Base64 text, setType decides how the response is handled, and
 * the id, user and queue-id setters feed the query string. doInBackground posts the form and keeps
 * the body in sBuilder. onPostExecute parses that body as JSON; for type "GOODS" it also stores an
 * IMAGES row through DBManager. It then builds the file URL and passes view, gallery, bitmap and
 * file id to HorizontalScrollAdd. A progress dialog covers the whole run.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FileCentral extends AsyncTask<String, String, String> {
    int ID;
    Bitmap bmp;
    int user_id;
    ProgressDialog progressDialog;
    /**
     * sBuilder holds the response body written by doInBackground, and onPostExecute parses it
     * instead of its own result parameter; both carry the same text.
     */
    String type, host, bmpBase64, sBuilder;
    /**
     * Defaults to empty, so the query carries MORE_TASK_QUEUE_ID= even when setMoreTaskQueueID is
     * never called.
     */
    String MORE_TASK_QUEUE_ID = "";
    Context context;
    LinearLayout myGallery;
    View view;


    public FileCentral(Context context, View view, LinearLayout gallery) {
        // host is read once here, so later changes to the stored preference do not reach this
        // task.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsFile", 0);
        this.host = sharedPreferences.getString("host", "");
        this.context = context;
        this.view = view;
        this.myGallery = gallery;
    }

    /**
     * Must run before execute: doInBackground URL-encodes bmpBase64, which fails on null, and
     * onPostExecute passes bmp to the tile. PNG is lossless, so the quality argument of 100 has no
     * effect, and Base64.DEFAULT inserts line breaks into the text.
     */
    public void setImage(Bitmap bmp) {
        this.bmp = bmp;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG,100, baos);
        bmpBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        Log.v("bmpBase64", bmpBase64);
    }

    /**
     * Needed before execute, since onPostExecute calls type.equals("GOODS") on it.
     */
    public void setType(String type) {
        this.type = type;
    }


    public void setMoreTaskQueueID(String id) {
        MORE_TASK_QUEUE_ID = id;
    }

    public void setIdent(int ID) {
        this.ID = ID;
        Log.v("TASK_ID_ID", "" + ID);
    }


    public void setUser(int user_id) {
        this.user_id = user_id;
    }

    public void setView(View view) { this.view = view; }

    public void setGallery(LinearLayout gallery) { this.myGallery = gallery; }

    @Override
    protected String doInBackground(String... params) {
        StringBuilder result = new StringBuilder();


        HttpURLConnection conn = null;
        try {
            URL url;
            String user_id_string = user_id + "";

            SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefsFile", 0);
            String DEVICE_ID = sharedPreferences.getString("DEVICE_ID", "");
            String urlDeviceParams = "";
            // device_id is appended only when a DEVICE_ID is stored, and it is left out of the
            // logged URL below.
            if (!DEVICE_ID.isEmpty()) urlDeviceParams = "&device_id=" + DEVICE_ID;


            // Values are concatenated without URL encoding, so type and the queue id go into the
            // query exactly as given.
            url = new URL("https://" + host + "/mobile_new.php?action=saveTaskFile&type=" + this.type + "&ID=" + this.ID
                    + "&user_id=" + this.user_id + "&MORE_TASK_QUEUE_ID=" + this.MORE_TASK_QUEUE_ID + urlDeviceParams);
            Log.v("http", "https://" + host + "/mobile_new.php?action=saveTaskFile&type=" + this.type + "&ID=" + this.ID
                    + "&user_id=" + this.user_id + "&MORE_TASK_QUEUE_ID=" + this.MORE_TASK_QUEUE_ID);

            conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 15 seconds with an IOException, which is
            // caught below and leaves the result empty.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("base64", this.bmpBase64);




            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The body is a single form field, base64=<text>; URLEncoder percent-escapes the
            // Base64 characters + / = and its line breaks.
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            Log.v("responseCode", "" + responseCode);
            Log.v("responseCode", "" + HttpsURLConnection.HTTP_OK);

            // Only a 200 response is read. Any other code leaves the result empty, and
            // onPostExecute then fails to parse it and goes to its JSONException branch.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    // A newline is appended after every line, so the text differs slightly from
                    // the raw body but still parses as JSON.
                    result.append(line + "\n");
                }
                br.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        sBuilder = result.toString();

        return result.toString();


    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject jObject = null;
        String url = "";
        int fileID;
        DBManager db =  new DBManager(context);
        try {
            // A body that is empty, not JSON, or missing http or FILE_DOCUMENT_ID ends in the
            // catch below, so no tile is added.
            jObject = new JSONObject(sBuilder);
            if (type.equals("GOODS")) {
                url = "https://" + host + "/" + jObject.get("http").toString();
                // Save the image record.
                Log.v("imagomap123", jObject.toString());
                // The row is inserted only when both keys exist. IMAGE_ORDER reuses IMAGE_ID, and
                // GOOD_ID takes the value of FILE_DOCUMENT_ID.
                if (jObject.has("http") && jObject.has("IMAGE_ID")) {
                    db.open();
                    db.beginTransaction();

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("IMAGE_ID", jObject.getString("IMAGE_ID"));
                    map.put("IMAGE_PATH", jObject.getString("http"));
                    map.put("GOOD_ID", jObject.getString("FILE_DOCUMENT_ID"));
                    map.put("IMAGE_ORDER", jObject.getString("IMAGE_ID"));
                    Log.v("imagomap", map.toString());

                    db.insert("IMAGES", map);

                    db.closeTransaction();
                    db.close();
                }
            } else {
                url = "https://" + host + "/data/files/" + jObject.get("http").toString();
            }
            // getInt throws JSONException when the id is absent or not numeric, which skips adding
            // the tile.
            fileID = jObject.getInt("FILE_DOCUMENT_ID");

            // The tile reuses the view and gallery given to the constructor or setters, and shows
            // the uploaded bitmap unless the URL contains ".pdf".
            HorizontalScrollAdd horizontalScrollAdd = new HorizontalScrollAdd(view, context, myGallery, bmp, url, fileID);
            horizontalScrollAdd.execute();

            progressDialog.dismiss();

        } catch (JSONException e) {
            db.close();
            // Dismissing here keeps a bad response from leaving the non-cancelable dialog on
            // screen.
            if (progressDialog != null) progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getResources().getString(R.string.uploading_file));
        this.progressDialog.setTitle(context.getString(R.string.please_wait));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressNumberFormat(null);
        this.progressDialog.setProgressPercentFormat(null);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();
    }


    /**
     * Joins the entries as key=value pairs separated by &, with both sides URL-encoded in UTF-8.
     * With the single entry used here, the result is just base64=<encoded text>, so the unordered
     * HashMap iteration does not matter.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
