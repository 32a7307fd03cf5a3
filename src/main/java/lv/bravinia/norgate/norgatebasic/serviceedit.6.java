/*
 * Changes the work status of service job lines. Each line can be started, paused or stopped, and
 * the list row and its backing map are updated to match. When offline is "1", operatemaintenance
 * writes the change straight into the local SERVICES_TIMES, SERVICES_DETS and SERVICES tables. If
 * a network is then available, it asks BackgroundSync to sync all tables. Otherwise the action
 * name and ids go to a Request whose delegate is this activity, as operateJob also does for whole
 * jobs. The fields offline, user_id, listView_maintenance and sellDets must be set before either
 * method is called.
 */
package lv.bravinia.norgate.norgatebasic;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class serviceedit extends AppCompatActivity implements AsyncResponse{

    /**
     * Only the exact string "1" selects the local-database path in operatemaintenance. Any other
     * value sends the action to the server.
     */
    private String offline =  "0";
    /**
     * Sent as user_id on server requests. Stored as WORKER_USER_ID on time intervals created
     * offline.
     */
    private int user_id;

    /**
     * Set to true when a line is started offline and back to false when it is paused or stopped.
     */
    boolean lock_job_buttons=false;

    /**
     * Used only by operateJob. In operatemaintenance the SELL_DET_ID parameter hides the field of
     * the same name.
     */
    private int SELL_DOC_ID;
    private int SELL_DET_ID;

    ListView listView_maintenance;

    /**
     * Row maps behind listView_maintenance. Offline changes write COMPLETION_STATUS, INCOMPLETE
     * and COLOR into the map at position - 1.
     */
    List<HashMap<String, String>> sellDets;

    /**
     * Sends a job-level status change to the server. The action name in variable is passed to
     * Request together with the user, line and document ids held in the fields.
     */
    public void operateJob(String variable) {

        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("user_id", ""+user_id);
        nameValuePairs.put("SELL_DET_ID",""+SELL_DET_ID);
        nameValuePairs.put("SELL_DOC_ID",""+SELL_DOC_ID);
        Request request = new Request(variable, nameValuePairs, serviceedit.this, true, getString(R.string.changing_status_of_job), true);
        // The delegate is assigned before execute() so the result can come back through this
        // activity's AsyncResponse implementation.
        request.delegate = this;
        request.execute();

    }
    /**
     * Here variable must be "startJobM", "pauseJobM" or "stopJobM" for the offline path to do any
     * work. SELL_DET_ID is the line id as a string and is pasted directly into the SQL text.
     * position selects the list row; the sellDets map used for it is one index lower.
     */
    public void operatemaintenance(String variable,String SELL_DET_ID,int position){

        // Stays true only when an offline action actually changed data, and only then is a sync
        // attempted at the end.
        boolean green = true;
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so January gives 0 and is stored as 1.
        int month = c.get(Calendar.MONTH) + 1;

        Map<String, String> nameValuePairs = new HashMap<String, String>();
        // This key stays in the map, so the offline insert and update of SERVICES_TIMES also write
        // SELL_DET_ID.
        nameValuePairs.put("SELL_DET_ID",SELL_DET_ID);


        if(offline.equals("1")) {
            boolean insert = false;
            String color = " ";
            if (variable.equals("startJobM")) {
                DBManager databaseManager = new DBManager(serviceedit.this);
                databaseManager.open();

                //next free negative id for time entries created offline
                Cursor holder = databaseManager.fetchRaw("SELECT MIN(SELL_DET_TIME_ID) AS SELL_DET_TIME_ID FROM SERVICES_TIMES", new HashMap<String, String>(), "", "");
                holder.moveToFirst();
                // The new id is one below the current minimum, counting only negative ids. If the
                // minimum is -3, the new id is -4. If the minimum is 0 or positive, -1 is used.
                int negative = -1;
                while (holder.isAfterLast() == false) {
                    if (holder.getInt(holder.getColumnIndex("SELL_DET_TIME_ID")) < 0) {
                        negative = holder.getInt(holder.getColumnIndex("SELL_DET_TIME_ID")) - 1;
                    }
                    holder.moveToNext();
                }

                // These values describe the new interval. They are only inserted after the
                // open-interval check below passes.
                nameValuePairs.put("SELL_DET_TIME_ID", negative+"");
                nameValuePairs.put("WORKER_USER_ID", user_id+"");
                nameValuePairs.put("IS_FINISHED", "F");
                nameValuePairs.put("MODIFIED", "1");
                // Built as day.month.year hour:minute:second, each part except the year passed
                // through zeroNumber. The same layout is used for END_TIME on pause and stop.
                nameValuePairs.put("BEGIN_TIME",   zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(month) + "." + Calendar.getInstance().get(Calendar.YEAR) + " " + zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.SECOND)) );

                //check for open intervals of any task
                Cursor open = databaseManager.fetchRaw("SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = ''", new HashMap<String, String>(), "", "");
                open.moveToFirst();

                // Any interval with an empty END_TIME, on any line, blocks a new start. So at most
                // one interval is left open through this path.
                if (open.getCount() > 0) {
                    insert = false;
                } else {
                    insert = true;
                }
                open.close();

                if(insert==true) {
                    // If several WORK_TYPES rows match, the loop keeps the last COLOR. If none
                    // match, color keeps its initial value.
                    Cursor interim2 = databaseManager.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = 'A'", new HashMap<String, String>(), "", "");
                    interim2.moveToFirst();
                    while (interim2.isAfterLast() == false) {
                        color = interim2.getString(interim2.getColumnIndex("COLOR"));
                        interim2.moveToNext();
                    }
                    // Finds the parent document of this line. It stays "0" when the line is not
                    // found.
                    Cursor sellDocM = databaseManager.fetchRaw( "SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    sellDocM.moveToFirst();
                    String sellDocMid = "0";
                    while (sellDocM.isAfterLast() == false) {
                        sellDocMid = sellDocM.getString(sellDocM.getColumnIndex("SELL_DOC_ID"));
                        sellDocM.moveToNext();
                    }
                    sellDocM.close();

                    //UPDATE SERVICES_DETS
                    Map<String, String> nameValuePairs2 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs3 = new HashMap<String, String>();
                    nameValuePairs2.put("COLOR", color);
                    nameValuePairs2.put("COMPLETION_STATUS", "A");
                    nameValuePairs2.put("INCOMPLETE", "1");
                    nameValuePairs2.put("MODIFIED", "1");
                    nameValuePairs3.put("SELL_DET_ID", SELL_DET_ID);
                    // Marks the line as started ("A") and incomplete, and sets MODIFIED to "1".
                    databaseManager.update("SERVICES_DETS", nameValuePairs2, nameValuePairs3, "=", "OR");
                    //UPDATE SERVICES_DETS



                    //UPDATE SERVICES
                    Map<String, String> nameValuePairs4 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs5 = new HashMap<String, String>();
                    nameValuePairs4.put("SE_TASK_TYPE", "A");
                    nameValuePairs4.put("SF_BACKGROUND", color);
                    nameValuePairs4.put("MODIFIED", "1");
                    nameValuePairs5.put("SF_SELL_DOC_ID", sellDocMid);
                    // The document row in SERVICES is matched by SF_SELL_DOC_ID and gets the same
                    // "A" type and color as the line.
                    databaseManager.update("SERVICES", nameValuePairs4, nameValuePairs5, "=", "OR");
                    //UPDATE SERVICES



                    //Handles buttons
                    View v = getViewByPosition(position,listView_maintenance);
                    // A started row shows stop and pause and hides start.
                    View actionStart2 = v.findViewById(R.id.action_start);
                    actionStart2.setVisibility(View.GONE);
                    View actionStop2 = v.findViewById(R.id.action_stop);
                    actionStop2.setVisibility(View.VISIBLE);
                    View actionPause = v.findViewById(R.id.action_pause);
                    actionPause.setVisibility(View.VISIBLE);

                    v.setBackgroundColor(Color.parseColor(color));


                    // sellDets is indexed one below position: position 3 updates the map at index
                    // 2, while the row view is fetched with position itself.
                    sellDets.get(position-1).put("COMPLETION_STATUS", "A");
                    sellDets.get(position-1).put("INCOMPLETE", "1");
                    sellDets.get(position-1).put("COLOR", color);

                    // invalidateViews redraws the rows after the flag and the maps have changed.
                    lock_job_buttons = true;
                    listView_maintenance.invalidateViews();

                    // The interval row is written last, after the line and document updates, using
                    // the map filled before the checks.
                    databaseManager.insert("SERVICES_TIMES", nameValuePairs);




                } else {
                    Log.v("http", "snackbarito");
                    // Start is refused because another interval is still open. green is cleared so
                    // no sync follows.
                    AlertDialog alertDialog = new AlertDialog.Builder(serviceedit.this).create();
                    alertDialog.setTitle(getString(R.string.error));

                    alertDialog.setMessage(getString(R.string.already_started_job_today));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();


                    insert = false;
                    green = false;
                }
                databaseManager.close();



            } else if (variable.equals("pauseJobM")) {

                    DBManager databaseManager = new DBManager(serviceedit.this);

                    //check for intervals of the task in question, close the last one found

                    databaseManager.open();
                    // This query has no END_TIME filter. The loop keeps the last SELL_DET_TIME_ID
                    // returned for the line, or -1 if the line has none.
                    Cursor open3 = databaseManager.fetchRaw( "SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    open3.moveToFirst();
                    int open3id = -1;

                    while (open3.isAfterLast() == false) {
                        open3id = open3.getInt(open3.getColumnIndex("SELL_DET_TIME_ID"));

                        open3.moveToNext();
                    }


                    //update the interval in the services_times
                    nameValuePairs.put("END_TIME", zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(month) + "." + Calendar.getInstance().get(Calendar.YEAR) + " " + zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.SECOND)) );
                    // The map already holds SELL_DET_ID, so the update below writes that column as
                    // well as END_TIME and MODIFIED.
                    nameValuePairs.put("MODIFIED", "1");

                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("SELL_DET_TIME_ID", open3id+"");

                    Log.v("SELL_DET_TIME_PAUSE", "SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = '' AND SELL_DET_ID = " + SELL_DET_ID);
                    Log.v("SELL_DET_TIME_PAUSE", nameValuePairs.toString());
                    Log.v("SELL_DET_TIME_PAUSE", fields.toString());

                    // Pausing only closes the interval; it does not insert a new one. A later
                    // start creates a fresh interval with the next negative id.
                    databaseManager.update("SERVICES_TIMES", nameValuePairs, fields, "=", "AND");

                    color = "";
                    Cursor interim2 = databaseManager.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = 'P'", new HashMap<String, String>(), "", "");
                    interim2.moveToFirst();
                    while (interim2.isAfterLast() == false) {
                        color = interim2.getString(interim2.getColumnIndex("COLOR"));
                        interim2.moveToNext();
                    }
                    Cursor sellDocM = databaseManager.fetchRaw( "SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = "+SELL_DET_ID, new HashMap<String, String>(), "", "");
                    sellDocM.moveToFirst();
                    String sellDocMid = "";
                    while (sellDocM.isAfterLast() == false) {
                        sellDocMid = sellDocM.getString(sellDocM.getColumnIndex("SELL_DOC_ID"));
                        sellDocM.moveToNext();
                    }
                    sellDocM.close();

                    //UPDATE SERVICES_DETS
                    Map<String, String> nameValuePairs2 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs3 = new HashMap<String, String>();
                    nameValuePairs2.put("COLOR", color);
                    // Pause sets status "P" and INCOMPLETE "0" on the line. The SERVICES document
                    // row is not touched here.
                    nameValuePairs2.put("COMPLETION_STATUS", "P");

                    nameValuePairs2.put("INCOMPLETE", "0");
                    nameValuePairs2.put("MODIFIED", "1");

                    nameValuePairs3.put("SELL_DET_ID", SELL_DET_ID);
                    Log.v("updateSellDet", nameValuePairs2.toString());
                    Log.v("updateSellDet", nameValuePairs3.toString());

                    databaseManager.update("SERVICES_DETS", nameValuePairs2, nameValuePairs3, "=", "OR");
                    //UPDATE SERVICES_DETS

                    sellDets.get(position-1).put("COMPLETION_STATUS", "P");
                    sellDets.get(position-1).put("INCOMPLETE", "0");
                    sellDets.get(position-1).put("COLOR", color);

                    //handles buttons
                    View v = getViewByPosition(position,listView_maintenance);


                    // A paused row offers only start again.
                    View actionStart2 = v.findViewById(R.id.action_start);
                    actionStart2.setVisibility(View.VISIBLE);
                    View actionStop2 = v.findViewById(R.id.action_stop);
                    actionStop2.setVisibility(View.GONE);
                    View actionPause = v.findViewById(R.id.action_pause);
                    actionPause.setVisibility(View.GONE);

                    v.setBackgroundColor(Color.parseColor(color));

                    databaseManager.close();

                    lock_job_buttons = false;
                    listView_maintenance.invalidateViews();


            } else if (variable.equals("stopJobM")) {

                    DBManager databaseManager = new DBManager(serviceedit.this);
                    //check for open intervals for the task in question, close the one found
                    color = "";
                    databaseManager.open();
                    // Unlike pause, stop selects only intervals of this line whose END_TIME is
                    // still empty. If none are found, open3id stays -1 and the update matches that
                    // id.
                    Cursor open3 = databaseManager.fetchRaw( "SELECT SELL_DET_TIME_ID FROM SERVICES_TIMES WHERE END_TIME = '' AND SELL_DET_ID = "+ SELL_DET_ID, new HashMap<String, String>(), "", "");
                    open3.moveToFirst();
                    int open3id = -1;

                    while (open3.isAfterLast() == false) {
                        open3id = open3.getInt(open3.getColumnIndex("SELL_DET_TIME_ID"));

                        open3.moveToNext();
                    }
                    nameValuePairs.put("SELL_DET_TIME_ID", open3id+"");
                    // IS_FINISHED "T" distinguishes a stop from a pause, which leaves IS_FINISHED
                    // untouched.
                    nameValuePairs.put("IS_FINISHED", "T");
                    //update the interval in the services_times
                    nameValuePairs.put("END_TIME", zeroNumber(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "." + zeroNumber(month) + "." + Calendar.getInstance().get(Calendar.YEAR) + " " + zeroNumber(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.MINUTE)) + ":" + zeroNumber(Calendar.getInstance().get(Calendar.SECOND)) );
                    nameValuePairs.put("MODIFIED", "1");
                    //check the checklist for the current job, if not all checked then no stop execution!
                    boolean chlfinished = true;
                    boolean spareexist = true;
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("SELL_DET_TIME_ID", open3id+"");//the open entry from the SERVICES_TIMES

                    // Counts checklist entries of this line that no other entry names as
                    // PARENT_ID, meaning leaf items, and that still have an empty CHECKED. Even
                    // one such row blocks the stop.
                    Cursor checklist = databaseManager.fetchRaw( "SELECT SERVICE_CHECKLIST_ID FROM CHECKLISTS WHERE SERVICE_CHECKLIST_ID NOT IN ( SELECT PARENT_ID FROM CHECKLISTS  ) AND  CHECKED = '' AND SELL_DET_ID = "+ SELL_DET_ID, new HashMap<String, String>(), "", "");
                    checklist.moveToFirst();

                    if (checklist.getCount() > 0) {
                        chlfinished = false;
                    }


                    // Child rows of this line, linked by SERVICE_SELL_DET_ID, with CHANGE_STATUS
                    // empty, "M" or "R" also block the stop. spareexist stays true only when there
                    // are none.
                    Cursor spares = databaseManager.fetchRaw( "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE (CHANGE_STATUS = '' OR CHANGE_STATUS = 'M' OR CHANGE_STATUS = 'R' ) AND SERVICE_SELL_DET_ID = "+ SELL_DET_ID, new HashMap<String, String>(), "", "");
                    spares.moveToFirst();

                    if (spares.getCount() > 0) {
                        spareexist = false;
                    }

                    // Nothing is written unless both checks pass. Otherwise the interval stays
                    // open and the line keeps its current status.
                    if(spareexist==true && chlfinished==true) {
                         databaseManager.update("SERVICES_TIMES", nameValuePairs, fields, "=", "AND");


                    //UPDATE SERVICES_DETS
                    Map<String, String> nameValuePairs2 = new HashMap<String, String>();
                    Map<String, String> nameValuePairs3 = new HashMap<String, String>();



                    // A stopped row hides all three buttons, so the line cannot be restarted from
                    // this row.
                    sellDets.get(position-1).put("COMPLETION_STATUS", "C");
                    sellDets.get(position-1).put("INCOMPLETE", "0");

                    //handles buttons
                    View v = getViewByPosition(position,listView_maintenance);


                    View actionStart2 = v.findViewById(R.id.action_start);
                    actionStart2.setVisibility(View.GONE);
                    View actionStop2 = v.findViewById(R.id.action_stop);
                    actionStop2.setVisibility(View.GONE);
                    View actionPause = v.findViewById(R.id.action_pause);
                    actionPause.setVisibility(View.GONE);
                    //handles buttons

                    Cursor interim2 = databaseManager.fetchRaw("SELECT COLOR FROM WORK_TYPES WHERE ABBR = 'C'", new HashMap<String, String>(), "", "");
                    interim2.moveToFirst();
                    while (interim2.isAfterLast() == false) {
                        color = interim2.getString(interim2.getColumnIndex("COLOR"));
                        interim2.moveToNext();
                    }


                    sellDets.get(position-1).put("COLOR", color);

                    v.setBackgroundColor(Color.parseColor(color));

                    Cursor sellDocM = databaseManager.fetchRaw("SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = " + SELL_DET_ID, new HashMap<String, String>(), "", "");
                    sellDocM.moveToFirst();
                    String sellDocMid = "0";
                    while (sellDocM.isAfterLast() == false) {
                        sellDocMid = sellDocM.getString(sellDocM.getColumnIndex("SELL_DOC_ID"));
                        sellDocM.moveToNext();
                    }
                    sellDocM.close();


                    nameValuePairs2.put("COLOR", color);
                    nameValuePairs2.put("COMPLETION_STATUS", "C");
                    nameValuePairs2.put("INCOMPLETE", "0");
                    nameValuePairs2.put("MODIFIED", "1");

                    nameValuePairs3.put("SELL_DET_ID", SELL_DET_ID);
                    // The line must be saved as "C" before the query below runs. Otherwise the
                    // line itself would be counted as unfinished and the document would never
                    // complete.
                    databaseManager.update("SERVICES_DETS", nameValuePairs2, nameValuePairs3, "=", "OR");
                    //UPDATE SERVICES_DETS



                        Log.v("SELL_DOC_SQL",  "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE COMPLETION_STATUS <> 'C' AND  PRODUCT = 0 AND SELL_DOC_ID = "+ sellDocMid);
                        // Counts the other lines of the same document that are not yet "C",
                        // looking only at rows with PRODUCT = 0.
                        Cursor sellDetKeyComplete = databaseManager.fetchRaw("SELECT SELL_DET_ID FROM SERVICES_DETS WHERE COMPLETION_STATUS <> 'C' AND  PRODUCT = 0 AND SELL_DOC_ID = "+sellDocMid, new HashMap<String, String>(), "", "");
                        boolean allCompleteSellDoc = true;

                        sellDetKeyComplete.moveToFirst();
                        Log.v("SELL_DOC_SQL",  ""+sellDetKeyComplete.getCount());
                        if (sellDetKeyComplete.getCount()>0) {

                            allCompleteSellDoc = false;
                        }

                        sellDetKeyComplete.close();
                    // The document row is set to "C", with this line's color, only when no such
                    // line remains.
                    if(allCompleteSellDoc) {
                        //UPDATE SERVICES only if ALL line items finished
                        Map<String, String> nameValuePairs4 = new HashMap<String, String>();
                        Map<String, String> nameValuePairs5 = new HashMap<String, String>();
                        nameValuePairs4.put("SE_TASK_TYPE", "C");
                        nameValuePairs4.put("SF_BACKGROUND", color);
                        nameValuePairs4.put("MODIFIED", "1");
                        nameValuePairs5.put("SF_SELL_DOC_ID", sellDocMid);
                        databaseManager.update("SERVICES", nameValuePairs4, nameValuePairs5, "=", "OR");
                    }
                        //UPDATE SERVICES ALL COMPLETE

                        //update list view to correct state

                    lock_job_buttons = false;
                        listView_maintenance.invalidateViews();


                } else {
                    green = false;
                    // The dialog cannot be cancelled. Its OK button has an empty handler and
                    // relies on the dialog closing when a button is pressed.
                    new AlertDialog.Builder(serviceedit.this)
                        .setMessage(R.string.please_end_spares_and_checklist)
                        .setCancelable(false)

                        .setPositiveButton("ok",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(
                                        android.content.DialogInterface dialog, int whichButton) {

                                }
                            }).show();

                }
                // The database is closed on both outcomes of the stop checks.
                databaseManager.close();

            } else {
                // An unknown action name changes nothing and triggers no sync.
                green = false;
            }

            // isNetworkAvailable is the only condition checked before BackgroundSync runs with its
            // loader enabled. Without a network the MODIFIED rows simply wait for a later sync.
            if(green==true) {
                boolean connected = false;
                DBManager databaseManager = new DBManager(serviceedit.this);

                connected = databaseManager.isNetworkAvailable();
                if(connected==true) {
                    BackgroundSync backgroundSync2 = new BackgroundSync(serviceedit.this,false);
                    backgroundSync2.setLoader(true);
                    backgroundSync2.executeAllTableSync();
                }
            }

        } else {

            // Online mode writes nothing locally. position is sent along with user_id and the line
            // id, and the same Request pattern as operateJob is used.
            nameValuePairs.put("user_id", "" + user_id);
            nameValuePairs.put("SELL_DET_ID", "" + SELL_DET_ID);
            nameValuePairs.put("position", "" + position);
            Request request = new Request(variable, nameValuePairs, serviceedit.this, true, getString(R.string.changing_status_of_job), true);
            request.delegate = this;
            request.execute();

        } //endif not offline
    }
}
