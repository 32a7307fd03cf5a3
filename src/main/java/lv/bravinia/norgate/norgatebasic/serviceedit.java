/*
 * Activity screen with a bottom navigation bar that switches between a service panel and a notes
 * panel. The fields hold state that other activity code is expected to fill before a tab is
 * chosen, notably host and carNotes. On the notes tab, the listener merges every NOTE_ID from
 * carNotes into a comma-separated list saved under "NOTES" in the "MyPrefsFile" preferences, then
 * replaces the notes tab icon. Later visits read that list back and append only ids not already
 * stored, so the saved list keeps growing without duplicates.
 */
package lv.bravinia.norgate.norgatebasic;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class serviceedit extends AppCompatActivity implements AsyncResponse{

    BottomNavigationView navigation;
    private int user_id;
    private String task_type;
    private int isTask;
    private String host;
    private String offline = "0";
    private int dayWS,monthWS,yearWS,hourOfDayWS,minuteWS,dayWE,monthWE,yearWE,hourOfDayWE,minuteWE,dayV,monthV,yearV;
    private int SELL_DET_ID;
    private int SELL_DOC_ID;
    private int TASK_QUEUE_ID;
    ArrayList<String> task_type_abbr = new ArrayList<String>();
    ArrayList<String> task_type_name = new ArrayList<String>();
    ArrayList<String> CAR_NAMES = new ArrayList<String >() {};
    ArrayList<String> CAR_IDS = new ArrayList<String >() {};
    ArrayList<String> workers_id_arr = new ArrayList<String>();
    ArrayList<String> workers_name_arr = new ArrayList<String >();
    List<HashMap<String, String>> sellDets;
    List<HashMap<String, String>> sellDetsProducts;
    private CountDownTimer countdowntimer;
    boolean[] checkedItems;
    LocationManager locationManager;
    LocationListener locationListener;
    double my_latitude = 0,my_longitude = 0,client_latitude = 0,client_longitude = 0;
    float meterValid = 500,meters = 0;
    double diagonalInches = 0;
    boolean lock_job_buttons = false;
    boolean day_started = false;
    private int user_stock_id = 0;
    private String IGNORE_GPS = "0";
    public static int count;
    ArrayList<String> goods_ids = new ArrayList<>();
    ArrayList<String> mixed_names = new ArrayList<>();
    ArrayList<String> stock_amounts = new ArrayList<>();
    ArrayList<String> doc_state_names = new ArrayList<>();
    ArrayList<String> doc_state_abbrs = new ArrayList<>();
    ArrayList<String> doc_state_goods = new ArrayList<>();
    float global_amount = 0;
    String tmpString = "";
    List<HashMap<String, String>> carNotes = new ArrayList<HashMap<String, String>>();

    ListView listView_maintenance,listView_notes;
    LinearLayout myGallery;

    Autocomplete newAutocomplete;

    /**
     * Entries are matched by position, and index 0 holds an empty string ahead of the letter
     * codes.
     */
    ArrayList<String> change_status = new ArrayList<String >() {{add(""); add("C"); add("M"); add("B"); add("N"); add("S"); add("P"); add("R");}};

    ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
    private Uri imageUri;
    int TAKE_PHOTO_CODE = 1;

    int startedLunchIsStarted = 0;

    Timer timer;
    boolean userIsInteracting;

    /**
     * Showing one panel always hides the other and swaps which add button is visible, so only one
     * add action is offered at a time.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_service:

                    findViewById(R.id.serviceLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.notesblock).setVisibility(View.GONE);

                    findViewById(R.id.add_new_note).setVisibility(View.GONE);

                    // host must be set before this tab is chosen, because toLowerCase on a null
                    // host throws. The check ignores case, so any host containing "strops" in any
                    // casing keeps the add-service button hidden.
                    if(!host.toLowerCase().contains("strops"))
                        findViewById(R.id.add_new_service).setVisibility(View.VISIBLE);

                    // Returning true lets BottomNavigationView show the item as selected.
                    return true;
                case R.id.navigation_notes:

                    findViewById(R.id.serviceLayout).setVisibility(View.GONE);
                    findViewById(R.id.notesblock).setVisibility(View.VISIBLE);

                    findViewById(R.id.add_new_note).setVisibility(View.VISIBLE);
                    findViewById(R.id.add_new_service).setVisibility(View.GONE);

                    // Mark all current car notes as seen in the stored note id list
                    SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    // The saved value is a list's toString, for example "[12, 15]", written back
                    // in that same form at the end of this branch.
                    String readnotes = pref.getString("NOTES", "");

                    String[] viensList = readnotes.split(",");

                    ArrayList<String> notesList = new ArrayList<>();

                    int size = viensList.length;

                    // Splitting "[12, 15]" gives "[12" and " 15]"; stripping brackets and trimming
                    // leaves "12" and "15", so they match NOTE_ID strings exactly.
                    for (int i = 0; i < size; i++) {
                        viensList[i] = viensList[i].replace("[","").replace("]","");
                        viensList[i] = viensList[i].trim();
                        notesList.add(viensList[i]);
                    }

                    List<String> idBuff = new ArrayList<String>(Arrays.asList(readnotes.split(",")));
                    Log.v("NOTOO", notesList.toString());

                    // indexOf keeps each id once, so repeated visits to the tab never add
                    // duplicate ids. Ids already saved from notes no longer in carNotes are kept.
                    for(int i=0; i< carNotes.size();i++){
                        String id = carNotes.get(i).get("NOTE_ID");
                        if(notesList.indexOf(id) == -1){
                            notesList.add(id);
                        }
                    }

                    // The merged list is stored again as a bracketed toString. apply writes in the
                    // background, so a read that runs straight after may still see the old value.
                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                    editor.putString("NOTES", notesList.toString());
                    editor.apply();

                    BottomNavigationView navtemp = (BottomNavigationView) findViewById(R.id.navigation);

                    Menu menu = navtemp.getMenu();

                    MenuItem menuItem = menu.findItem(R.id.navigation_notes);

                    // The icon changes every time the notes tab is chosen, even if carNotes added
                    // no new ids.
                    menuItem.setIcon(R.drawable.ic_order);

                    return true;

            }
            // Ids other than the two handled tabs return false, so BottomNavigationView leaves
            // them unselected.
            return false;
        }
    };

}
