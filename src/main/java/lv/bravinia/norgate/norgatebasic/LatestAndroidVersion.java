package lv.bravinia.norgate.norgatebasic;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;

/**
 * Asks the app store for the newest published version name of this app and hands it to delegate
 * with the tag "latestVersion". The store's address is the setting store_version_url (in
 * MyPrefsFile, else the string resource); when the store can't be reached, delegate is not called.
 */
public class LatestAndroidVersion extends AsyncTask<String, String, String> {
    public AsyncResponse delegate = null;
    private Context context;

    public LatestAndroidVersion(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            String store = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    .getString("store_version_url", context.getString(R.string.store_version_url));
            URL url = new URL(store + context.getPackageName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            try {
                String version = reader.readLine();
                return version;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String version) {
        if (version != null) {
            try {
                delegate.processFinish(version, "latestVersion", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void execute() {
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
