/*
 * Shows a job's notes in a list and keeps this activity's data in step with the server. showNotes
 * binds note rows to the list view and opens notesactivity when a row is tapped. It also compares
 * note IDs against those saved under NOTES in MyPrefsFile to flag notes that have not been seen.
 * BackgroundSync runs a chain of requests: upload local changes, fetch table changes, then either
 * ask for a full sync or apply the changes and confirm them. The final step can close a given
 * activity and reload the job using SELL_DOC_ID and TASK_QUEUE_ID.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class serviceedit extends AppCompatActivity implements AsyncResponse {
    BottomNavigationView navigation;
    ListView listView_notes;
    /**
     * user_id decides whether a tapped note is editable; SELL_DOC_ID and TASK_QUEUE_ID are passed
     * to the notes screen and used when a sync asks to reload the job.
     */
    private int user_id,SELL_DOC_ID,TASK_QUEUE_ID;
    /**
     * Passed unchanged to notesactivity as the "offline" extra.
     */
    private String offline="0";
    List<HashMap<String, String>> carNotes = new ArrayList<HashMap<String, String>>();

    /**
     * Stores the given list in carNotes so the adapter and the click handler read the same rows.
     */
    public void showNotes(List<HashMap<String, String>> carNotes1) {
        carNotes = carNotes1;
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        String savedNotes = prefs.getString("NOTES", "");
        // NOTES is split on commas and stripped of brackets and spaces, so "[3, 7]" gives "3" and
        // "7".
        String savedNotes1[] = savedNotes.split(",");
        ArrayList<String> savedNotesArr = new ArrayList<String>();
        for (int i = 0; i < savedNotes1.length; i++)
        {
            savedNotesArr.add(savedNotes1[i].replace("[","").replace("]","").trim());
        }
        Log.v("savedNotes",savedNotesArr.toString());
        for (int j = 0; j < carNotes1.size(); j++)
        {
            String cNote = carNotes1.get(j).get("NOTE_ID");
            Log.v("savedNotes",cNote);
            // Any note whose ID is not in the saved set turns the notes tab icon red; one unseen
            // note is enough.
            if(savedNotesArr.indexOf(cNote) == -1)
            {
                Log.v("savedNotes",cNote);
                BottomNavigationView navigation = findViewById(R.id.navigation);
                MenuItem menuItem = navigation.getMenu().findItem(R.id.navigation_notes);
                menuItem.setIcon(R.drawable.ic_warning_red);
            }
        }
        // Each key in from fills the view with the same index in to, for example NOTE_ID into
        // R.id.NOTE_ID.
        String[] from = { "NOTE_ID","NOTE","USER_ID","EXTRA_INFO"};
        int[] to = { R.id.NOTE_ID, R.id.NOTE,R.id.NOTE_USER_ID,R.id.EXTRA_INFO };
        final ListAdapter adapter = new SimpleAdapter(serviceedit.this , carNotes, R.layout.notes_list,from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ImageView imageCountImage = (ImageView) row.findViewById(R.id.IMAGE_COUNT_IMAGE);
                TextView imageCount = (TextView) row.findViewById(R.id.IMAGE_COUNT);
                // Show the attachment counter only for notes that have files
                if(Integer.parseInt(carNotes1.get(position).get("FILE_COUNT")) > 0)
                {
                    imageCountImage.setVisibility(View.VISIBLE);
                    imageCount.setVisibility(View.VISIBLE);
                    imageCount.setText(carNotes1.get(position).get("FILE_COUNT"));
                }
                return row;
            }
        };
        listView_notes.setAdapter(adapter);
        listView_notes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The IDs are read back from the row's text views, so NOTE_ID and USER_ID must
                // render as plain integers.
                TextView NOTE_ID = view.findViewById(R.id.NOTE_ID);
                TextView NOTE = view.findViewById(R.id.NOTE);
                TextView NOTE_USER_ID = view.findViewById(R.id.NOTE_USER_ID);
                Intent intent = new Intent(serviceedit.this,notesactivity.class);
                intent.putExtra("NOTE_ID",Integer.parseInt(NOTE_ID.getText().toString()));
                intent.putExtra("CAR_ID",0);
                intent.putExtra("CLIENT_ID",0);
                intent.putExtra("NOTE",NOTE.getText());
                intent.putExtra("offline",offline);
                intent.putExtra("SELL_DOC_ID",SELL_DOC_ID);
                // Only the author of a note, matched by USER_ID against this activity's user_id,
                // gets can_edit "1".
                if(Integer.parseInt(NOTE_USER_ID.getText().toString()) == user_id)
                {
                    intent.putExtra("can_edit","1");
                }else{
                    intent.putExtra("can_edit","0");
                }
                Log.v("urlx",carNotes1.get(position).get("IMAGE_URLS").toString());
                intent.putExtra("urls",carNotes1.get(position).get("IMAGE_URLS").toString());
                // Request code 2 marks the result that comes back from the notes screen.
                startActivityForResult(intent,2);
            }
        });
    }
    /**
     * Returns the on-screen row when pos is visible, otherwise asks the adapter to build a fresh
     * row with no recycled view. With the first visible position at 5 and 4 children, the visible
     * range is 5 to 8; pos 7 returns child 2, and pos 10 is built new.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * Haversine distance in meters on a sphere of radius 6371000 m. Two points one degree of
     * latitude apart on the same longitude give about 111195 m. The float arguments and result
     * limit precision to about seven significant digits.
     */
    public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        float dist = (float) (earthRadius * c);

        return dist;
        }
    /**
     * True when Double.parseDouble accepts the string, such as "12.5" or "-3"; false for text like
     * "abc".
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Sync steps are chained through processFinish, which branches on each request's tag. Start
     * with executeAllTableSync. A reply from postData leads to the executeAllTableSync request,
     * and a reply from that request leads either to getFullSync or to approveSync.
     */
    public class BackgroundSync implements AsyncResponse {
        /**
         * This user_id hides the activity's field and is loaded from preferences, defaulting to 0.
         */
        private int user_id =0;
        private String host;
        private Context context;
        Context finishContext = null;
        /**
         * loader is passed to each Request as its loading flag; refreshJob chooses whether
         * approveSync reloads the job.
         */
        boolean loader = false,refreshJob = false;
        public BackgroundSync(Context context,boolean userPoint) {
            SharedPreferences sp;
            sp = context.getSharedPreferences("MyPrefsFile", context.MODE_PRIVATE);
            host = sp.getString("host","");
            user_id = sp.getInt("user_id",0);
            this.context = context;
        }
        public void setLoader(boolean loading)
        {
            this.loader = loading;
        }
        public void processFinish(String output,String tag,List<HashMap<String, String>> all)
        {
            try {
                if(tag.equals("executeAllTableSync"))
                {

                    // The reply must hold a "response" array whose first object has a fullSync
                    // string.
                    JSONObject jsonResponse = new JSONObject(output);
                    JSONArray jsonMainArr = jsonResponse.getJSONArray("response");
                    JSONObject c = jsonMainArr.getJSONObject(0);
                    String fullSync = c.getString("fullSync");
                    Log.v("fullsynCE",fullSync);
                    // When fullSync is "1", the full download goes to the activity itself, not to
                    // this object. In that case no approveSync is sent from here.
                    if(fullSync.equals("1")){
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", ""+user_id);
                        RequestSync asyncRequestObject = new RequestSync("getFullSync",params,context,true,context.getResources().getString(R.string.updating_data),true);
                        asyncRequestObject.delegate = serviceedit.this;
                        asyncRequestObject.execute();
                    }else{
                        // ParseSync is built from the reply before approveSync is sent, with the
                        // device ID from preferences, to confirm the data.
                        ParseSync parseSync = new ParseSync(context,output);
                        Map<String, String> params2 = new HashMap<String, String>();
                        params2.put("user_id", ""+user_id);
                        HashMap<String, String> urlLinks = new HashMap<>();
                        SharedPreferences sp = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                        String device_id = sp.getString("DEVICE_ID", "");
                        params2.put("device_id", device_id);
                        Request asyncRequestObject1 = new Request("approveSync",params2,context,loader,context.getResources().getString(R.string.accept_data),true);
                        asyncRequestObject1.delegate = this;
                        asyncRequestObject1.execute();
                    }
                }
                else if(tag.equals("postData"))
                {
                    // The server's reply to the upload is handed to approveSended before the table
                    // changes are fetched.
                    ModifiedDataBuilder approveData = new ModifiedDataBuilder(context);
                    approveData.approveSended(output);
                    Map<String, String> params1 = new HashMap<String, String>();
                    params1.put("user_id", ""+user_id);
                    Request asyncRequestObject1 = new Request("executeAllTableSync",params1,context,loader,context.getResources().getString(R.string.receiving_data),true);
                    asyncRequestObject1.delegate = this;
                    asyncRequestObject1.execute();
                }
                else if(tag.equals("approveSync"))
                {
                    // Last step of the chain: the activity set by setFinishContext is closed, then
                    // the job is reloaded if refreshJob was set.
                    if(finishContext!=null) ((Activity)finishContext).finish();
                    if(refreshJob) loadJob(SELL_DOC_ID,0,TASK_QUEUE_ID);
                }
            }catch(Exception  e){
                System.out.println(e);
            }
        }
        /**
         * Must be called before the chain finishes to have an effect; the context must be an
         * Activity or the cast fails.
         */
        public void setFinishContext(Context finishContextX)
        {
            finishContext = finishContextX;
        }
        public void refreshJob(boolean is_refresh)
        {
            refreshJob = is_refresh;
        }
        /**
         * Builds pending local changes with ModifiedDataBuilder. If there are any, they are posted
         * first; otherwise the table change fetch starts at once. Either way the same
         * executeAllTableSync request follows.
         */
        public void executeAllTableSync(){
            ModifiedDataBuilder test = new ModifiedDataBuilder(context);
            String jsonJobItemData = test.buildString();
            SharedPreferences sp = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String device_id = sp.getString("DEVICE_ID", "");
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id", ""+user_id);
            params.put("device_id",device_id);
            if(jsonJobItemData.length()>0) {
                RequestPost asyncRequestObject = new RequestPost("postData",params, jsonJobItemData, context,loader,context.getResources().getString(R.string.sending_data));
                asyncRequestObject.delegate = this;
                asyncRequestObject.execute();
            } else {
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("user_id", ""+user_id);
                Request asyncRequestObject1 = new Request("executeAllTableSync",params2,context,loader,context.getResources().getString(R.string.receiving_data),true);
                asyncRequestObject1.delegate = this;
                asyncRequestObject1.execute();
            }
        }
    }
    public void initContactPersons()
    {
    }
}
