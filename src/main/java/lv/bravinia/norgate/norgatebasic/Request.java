package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends one action to mobile_new.php on the stored host and hands the raw reply body to delegate,
 * with the action name, on the UI thread. The short sibling of RequestSync: the same link and
 * parameter form, but the reply is not parsed here.
 */
public class Request extends AsyncTask<String, String, String> {
    /**
     * Must be set before the task runs, because onPostExecute calls it with no null check.
     */
    public AsyncResponse delegate = null;
    Map<String, String> map;
    List<HashMap<String, String>> extraList;
    Context context;
    ProgressDialog progressDialog;
    boolean loader;
    boolean cancelable;
    private String action;
    private String message;
    private String host;
    /**
     * Form body sent with POST; null sends a GET.
     */
    String postBody = null;

    public Request(String action, Map<String, String> map, Context context, boolean loader, String message, boolean isOnline) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        this.host = prefs.getString("host", "");
        this.action = action;
        this.map = map;
        this.context = context;
        this.loader = loader;
        this.message = message;
        this.cancelable = isOnline;
    }

    /**
     * The link as RequestSync builds it: http only for hosts containing "samplehost", spaces in
     * values as "~" and the values URL-encoded, entries with a null value left out, and the stored
     * DEVICE_ID last.
     */
    String buildLink() {
        StringBuilder link = new StringBuilder(host.toLowerCase().contains("samplehost") ? "http://" : "https://");
        link.append(host).append("/mobile_new.php?");
        if (action.length() > 0) {
            link.append("&action=").append(action);
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                link.append("&").append(entry.getKey()).append("=").append(Uri.encode(entry.getValue().replace(" ", "~")));
            }
        }
        String android_id = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("DEVICE_ID", "");
        if (!android_id.isEmpty()) {
            link.append("&device_id=").append(android_id);
        }
        return link.toString();
    }

    @Override
    protected String doInBackground(String... args) {
        HttpURLConnection con = null;
        try {
            String link = buildLink();
            Log.v("http_hostings", link);
            con = (HttpURLConnection) new URL(link).openConnection();
            con.setRequestProperty("Accept-Encoding", "identity");
            if (postBody != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = con.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // The same error reply as RequestSync's, which the login screen shows as host not found.
            return "{'response':[{  'ERROR': 1, 'USER_ID' : 0  }]}";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (loader) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setTitle(context.getString(R.string.please_wait));
            progressDialog.setCancelable(cancelable);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (loader) {
            progressDialog.dismiss();
        }
        try {
            delegate.processFinish(result, action, extraList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the shared thread pool, as RequestSync does.
     */
    public void execute() {
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
