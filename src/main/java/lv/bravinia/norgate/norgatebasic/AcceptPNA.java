/*
 * Saves a signed document in the background. The constructor turns the signature bitmap into
 * Base64 JPEG text and stores it with the notes, rating and contact person. onPreExecute shows a
 * blocking progress dialog, doInBackground POSTs these fields to the host read from shared
 * preferences, and onPostExecute turns the JSON reply into a message dialog. The reply string is
 * the only data passed from the background step to the UI step, and an empty string stands for any
 * failure. The context must be an Activity, because the dialog's finish button casts it to one,
 * and AsyncTask allows each instance to be executed only once.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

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

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptPNA extends AsyncTask<String, String, String> {
    String sBuilder;
    String bmpBase64;
    String notes;
    int rating;
    String custom_contact_person;
    Context context;
    /**
     * The document and person ids are sent in the query string of the save request, not in the
     * POST body.
     */
    int SELL_DOC_ID, person_id;
    int user_id;
    ProgressDialog progressDialog;
    /**
     * Read once at construction; an empty stored value gives a request URL with no host.
     */
    String host;

    public AcceptPNA(Context context, int SELL_DOC_ID, int person_id, Bitmap bmp, String notes, String custom_contact_person, int rating) {

        // host and user_id fall back to "" and 0 when nothing is stored yet, and stay fixed for
        // the task's lifetime; DEVICE_ID, by contrast, is read by doInBackground at send time.
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        host = prefs.getString("host", "");
        user_id = prefs.getInt("user_id", 0);
        this.context = context;
        this.SELL_DOC_ID = SELL_DOC_ID;
        this.person_id = person_id;
        this.notes = notes;
        this.rating = rating;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. Compression and encoding run on the thread that
        // constructs the task, not in doInBackground.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();

        // Base64.DEFAULT breaks the output into lines; the line breaks survive the POST because
        // getPostDataString URL-encodes every value.
        this.bmpBase64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        this.custom_contact_person = custom_contact_person;

    }

    @Override
    protected void onPostExecute(String result) {
        // Set by one of three branches: already signed, new document created, or plain success.
        String infoMessage;

        try {
            JSONObject resultJson = new JSONObject(result);
            // IS_NEW_DOCUMENT is read before "error", so a reply missing it ends in the catch, which
            // shows an error dialog. The reply must also carry an "error" key, even on success.
            String is_new_document = resultJson.getString("IS_NEW_DOCUMENT");

            if (resultJson.getString("error").equals("already_signed")) {
                infoMessage = "" + context.getResources().getString(R.string.already_signed);
            } else if (is_new_document.equals("1")) {
                String NEW_DOC_NR = resultJson.getString("NEW_DOC_NR");
                String MAINTENANCE = resultJson.getString("MAINTENANCE");
                String SERVICE = resultJson.getString("SERVICE");
                String SPARE_PARTS = resultJson.getString("SPARE_PARTS");

                infoMessage = "Jaunizveidotajā dokumentā " + NEW_DOC_NR + " tika pievienots " + "\n";

                // Counts are compared as strings, so only exactly "1" gets the singular word; for
                // example MAINTENANCE "2" appends "- 2 apkopes", and "0" is plural as well.
                if (MAINTENANCE.equals("1"))
                    infoMessage += "- " + MAINTENANCE + " apkope" + " \n";
                else
                    infoMessage += "- " + MAINTENANCE + " apkopes" + " \n";

                if (SERVICE.equals("1"))
                    infoMessage += "- " + SERVICE + " pakalpojums" + " \n";
                else
                    infoMessage += "- " + SERVICE + " pakalpojumi" + " \n";

                if (SPARE_PARTS.equals("1"))
                    infoMessage += "- " + SPARE_PARTS + " rezerves daļa" + " \n";
                else
                    infoMessage += "- " + SPARE_PARTS + " rezerves daļas" + " \n";

            } else {
                infoMessage = "PN Akts veiksmīgi parakstīts";
            }
            // set dialog message
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(context.getString(R.string.pna_info));
            alertDialogBuilder.setMessage(infoMessage);
            alertDialogBuilder.setCancelable(true);


            // Finishing the Activity closes the screen once the user acknowledges the result;
            // since the dialog is cancelable, dismissing it with back leaves the screen open.
            alertDialogBuilder.setPositiveButton(context.getString(R.string.finish), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, close
                    ((Activity) context).finish();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            Log.v("infoMessage", infoMessage);
        } catch (JSONException e) {
            // Any missing key or unparsable reply lands here, including the empty string that
            // doInBackground returns after a network failure or a non-200 status.
            e.printStackTrace();
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.pna_info))
                    .setMessage("PN Akts netika saglabāts")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        // Runs after either dialog is shown, so the progress dialog from onPreExecute is closed on
        // both the success and the error path.
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread and dismissed in onPostExecute; because it is not cancelable,
        // the user waits until the request finishes or times out.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.saving_pna));
        progressDialog.setTitle(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        // Horizontal style with null number and percent formats, in indeterminate mode, shows a
        // moving bar with no numeric labels; the max and progress values are never advanced.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setMax(100);

        progressDialog.setProgress(0);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);

        progressDialog.setIndeterminate(true);
        progressDialog.show();

    }

    /**
     * The args are ignored; all inputs come from fields set in the constructor. Returns the
     * response body with a newline after each line, or an empty string when the status is not 200
     * or an IOException occurs.
     */
    protected String doInBackground(String... args) {
        BufferedReader bufferedReader;
        StringBuilder builder = new StringBuilder();
        java.net.URL url;
        HttpURLConnection mapCon = null;

        try {
            String userid = "" + user_id;
            SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String DEVICE_ID = prefs.getString("DEVICE_ID", "");

            String requestUrl = "https://" + host + "/mobile_new.php?action=savePNA&SELL_DOC_ID=" + this.SELL_DOC_ID + "&user_id=" + userid + "&person_id=" + person_id;

            // device_id is added only when one is stored.
            if (!DEVICE_ID.isEmpty()) {
                requestUrl += "&device_id=" + DEVICE_ID;
            }

            url = new URL(requestUrl);
            // The logged URL leaves out device_id.
            Log.v("http", "https://" + host + "/mobile_new.php?action=savePNA&SELL_DOC_ID=" + this.SELL_DOC_ID + "&user_id=" + userid + "&person_id=" + person_id);
            mapCon = (HttpURLConnection) url.openConnection();
            // Connecting and reading each wait up to 15 seconds before throwing an IOException,
            // which ends in an empty result.
            mapCon.setReadTimeout(15000);
            mapCon.setConnectTimeout(15000);
            mapCon.setRequestMethod("POST");
            mapCon.setDoInput(true);
            mapCon.setDoOutput(true);

            // The large Base64 image and the free text go in the form-encoded body, while the ids
            // stay in the query string.
            HashMap<String, String> stringStringHashMap = new HashMap<>();

            stringStringHashMap.put("base64", bmpBase64);
            stringStringHashMap.put("notes", notes);
            stringStringHashMap.put("rating", "" + rating);
            stringStringHashMap.put("CUSTOM_CONTACT_PERSON", custom_contact_person);

            Log.v("mapstring", stringStringHashMap.toString());

            OutputStream outputStream = mapCon.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    outputStream, "UTF-8"));

            // The body must be fully written and closed before getResponseCode, which sends the
            // request and waits for the reply.
            writer.write(getPostDataString(stringStringHashMap));
            writer.flush();
            writer.close();
            outputStream.close();

            int responseCode = mapCon.getResponseCode();
            Log.v("responseCode", "" + responseCode);
            Log.v("responseCode", "" + HttpURLConnection.HTTP_OK);

            // Any other status code leaves the builder empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(mapCon.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line + "\n");
                }

                bufferedReader.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including after a caught exception.
            if (mapCon != null) {
                mapCon.disconnect();
            }
        }

        sBuilder = builder.toString();
        return builder.toString();
    }

    /**
     * Joins the entries as key=value pairs separated by &, URL-encoding each part in UTF-8.
     * HashMap order is unspecified, so pairs may come in any order; for example notes "a b" and
     * rating "5" give notes=a+b&rating=5 in some order. Every value must be non-null, because
     * URLEncoder.encode does not accept null.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag puts & between pairs but not before the first one.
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
