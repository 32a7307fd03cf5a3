/*
 * Runs one named local-database task off the UI thread and hands the outcome to a listener: the
 * action string given at construction picks a branch in doInBackground that either reads tables
 * into a list of string maps or writes checklist, status and note rows. onPreExecute can show a
 * blocking progress dialog. doInBackground opens a DBManager, runs the branch inside one
 * transaction and returns the list as text. onPostExecute passes that text, the action and the
 * list itself to delegate, then dismisses the dialog. listHash is the state shared between the
 * background and UI steps, and file names and angles for a new note must be supplied through
 * putFileList and putAngles before execute is called.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Inputs come from the constructor's map and the two put methods. Each result row is a HashMap of
 * strings, and many lists mix title rows flagged by IS_TITLE with ordinary rows.
 */
public class Background extends AsyncTask<String, String, String> {

    /**
     * Receives the result in onPostExecute. It must be assigned before the task finishes, because
     * processFinish is called on it without a null check.
     */
    public AsyncResponse delegate = null;

    /**
     * Task name compared against fixed strings in doInBackground to choose a branch. A name that
     * matches none of them runs no query and yields "[]".
     */
    String action;

    /**
     * The caller's map, kept by reference. Branches read keys from it and hand it to DBManager as
     * a filter. The two extra-details branches also put SELL_DET_ID and SELL_DOC_ID entries of "0"
     * into it, so the caller sees those changes.
     */
    Map<String, String> map;

    /**
     * Used to open DBManager, build the dialog, read string resources and check the locale
     * language.
     */
    Context context;

    View v;

    private String showMessage;

    /**
     * Created only in onPreExecute when showLoader is true and otherwise left null, which is why
     * the dismissal in onPostExecute is guarded by the same flag.
     */
    private ProgressDialog progressDialog;

    /**
     * Image file names for the note branch. saveNoteDB writes one SEND_FILES row per entry, and
     * only when it inserts a new note.
     */
    ArrayList<String> fileList = new ArrayList<>();

    /**
     * Angles paired with fileList by index. When non-empty, it must hold at least as many entries
     * as fileList, because angles.get(i) is read for each file.
     */
    ArrayList<String> angles = new ArrayList<>();

    /**
     * Result rows. The list is created at the start of doInBackground, filled by the chosen branch
     * and read again in onPostExecute, which AsyncTask runs only after doInBackground returns.
     */
    List<HashMap<String, String>> listHash;

    boolean showLoader;

    /**
     * Only stores its arguments; nothing is queried until execute is called. An AsyncTask instance
     * can be executed only once, so each request needs a new Background.
     */
    public Background(String taskName, Map<String, String> map, Context context, View v, String message, boolean showLoader) {

        this.action = taskName;

        this.showMessage = message;

        this.context = context;

        this.v = v;

        this.map = map;

        this.showLoader = showLoader;

    }

    /**
     * Runs on the UI thread before the background work and builds the dialog only when showLoader
     * is set.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showLoader) {
            this.progressDialog = new ProgressDialog(this.context);

            this.progressDialog.setMessage(this.showMessage);
            this.progressDialog.setTitle(this.context.getString(R.string.please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgress(0);
            // Clearing both formats hides the number and percent labels, so with
            // setIndeterminate(true) only the moving bar, the title and the message remain.
            // setCancelable(false) keeps the back key from closing the dialog while the database
            // work runs.
            this.progressDialog.setProgressNumberFormat(null);
            this.progressDialog.setProgressPercentFormat(null);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();
        }

    }

    /**
     * Runs on the UI thread after doInBackground. result is the list's toString, and listHash is
     * passed as well so the listener gets the structured rows.
     */
    @Override
    protected void onPostExecute(String result) {

        try {
            // A JSONException from the listener is only printed. Control still reaches the
            // dismissal below, so the dialog does not stay on screen.
            this.delegate.processFinish(result, action, listHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (showLoader) {
            this.progressDialog.dismiss();
        }
    }


    /**
     * Every branch except loadChecklistDB, saveChecklistDB, changing_statusDB and saveNoteDB first
     * calls db.allowOperate(). When that returns false, nothing is added and the task returns
     * "[]".
     */
    @Override
    protected String doInBackground(String... params) {

        // A new DBManager is opened on each run. The transaction begun here is ended at the bottom
        // of this method after whichever branch ran, so no branch may return early.
        DBManager db = new DBManager(context);
        db.open();
        db.beginTransaction();

        // Created before any branch, so every action returns a list rather than null, including
        // actions that only write or whose allowOperate check fails. Branches that assign a fresh
        // list again do so before adding anything.
        listHash = new ArrayList<HashMap<String, String>>();

        Cursor cursor;

        // getClientsExtraDB builds one list of four sections: cars, contact persons, service
        // schedule and notes. Each section gets a title row with IS_TITLE "1" only when it has
        // rows. Every row carries the same seven keys: TITLE, IS_TITLE, NOTE_ID, USER_ID,
        // FILE_COUNT, CAR_ID and IN_ACTIVE.
        if ( action.equals("getClientsExtraDB") ) {

            if ( db.allowOperate() ) {

                // CLIENT_ID goes into the SQL through sqlNumber, so "15" is written as 15 and a
                // non-numeric value as a quoted literal. An empty filter map is passed because the
                // condition is already in the text.
                String rawSql = "SELECT CARS.* FROM CARS WHERE CARS.CAR_CLIENT_ID = " + sqlNumber(map.get("CLIENT_ID"));

                cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "=", "OR");

                // isAfterLast is true for an empty cursor, so after moveToFirst the while loop
                // below simply does not run when there are no rows. Every read in this method
                // follows the same pattern.
                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                // The title row is added only when the query returned rows, so an empty section
                // leaves no header behind.
                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("TITLE", context.getResources().getString(R.string.cars));
                    temp.put("IS_TITLE", "1");
                    temp.put("NOTE_ID", "0");
                    temp.put("USER_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("CAR_ID", "0");
                    temp.put("IN_ACTIVE", "");
                    listHash.add(temp);
                }

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("IS_TITLE", "0");
                    temp.put("NOTE_ID", "0");
                    temp.put("USER_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("CAR_ID", cursor.getString(cursor.getColumnIndex("CAR_ID")));
                    // Car rows show make, model and plate joined by commas, for example "M, X, N".
                    // CAR_ID is the only row-specific id kept.
                    temp.put("TITLE", cursor.getString(cursor.getColumnIndex("CAR_MARKA")) + ", " + cursor.getString(cursor.getColumnIndex("CAR_MODELIS")) + ", " + cursor.getString(cursor.getColumnIndex("CAR_NR")));
                    temp.put("IN_ACTIVE", "");
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();

                // CONTACT PERSONS
                cursor = db.fetch("CLIENTS_CONTACT_PERSONS", new String[] {"_id", "PERSON_NAME", "PERSON_SURNAME", "PHONE1", "IN_ACTIVE"}, map, "=", "OR");

                // Contact persons are fetched with the caller's map and OR joining. At this point
                // the map still holds only what the caller passed, because the zero SELL_DET_ID
                // and SELL_DOC_ID entries are added later.
                cursor.moveToFirst();

                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("TITLE", context.getResources().getString(R.string.client_contact_persons));
                    temp.put("IS_TITLE", "1");
                    temp.put("NOTE_ID", "0");
                    temp.put("USER_ID", "0");
                    temp.put("CAR_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("IN_ACTIVE", "");
                    listHash.add(temp);
                }

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    String contactPerson = cursor.getString(cursor.getColumnIndex("PERSON_NAME")) + " " + cursor.getString(cursor.getColumnIndex("PERSON_SURNAME"));

                    // The phone is appended in parentheses only when PHONE1 is non-null and
                    // non-empty, so "Name Surname" becomes "Name Surname (phone)". IN_ACTIVE is
                    // copied from the row here, while every other section sets it to an empty
                    // string.
                    if ( cursor.getString(cursor.getColumnIndex("PHONE1")) != null && cursor.getString(cursor.getColumnIndex("PHONE1")).length() > 0 ) {
                        contactPerson = contactPerson + " (" + cursor.getString(cursor.getColumnIndex("PHONE1")) + ")";
                    }

                    temp.put("TITLE", contactPerson);
                    temp.put("IS_TITLE", "0");
                    temp.put("NOTE_ID", "0");
                    temp.put("USER_ID", "0");
                    temp.put("CAR_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("IN_ACTIVE", cursor.getString(cursor.getColumnIndex("IN_ACTIVE")));
                    listHash.add(temp);
                    cursor.moveToNext();

                }
                cursor.close();

                // SERVICE SCHEDULE

                rawSql = "SELECT CLIENT_SERVICE_SCHEDULE.SERVICE_MONTH, CLIENT_SERVICE_SCHEDULE.SERVICE_DAY, CLIENT_SERVICE_SCHEDULE.SERVICE_CHECKLIST_TYPE, CLIENT_SERVICE_SCHEDULE.SERVICE_LENGTH, GOODS.CODE1, GOODS.NAME " +
                        " FROM CLIENT_SERVICE_SCHEDULE LEFT JOIN GOODS ON GOODS.GOOD_ID = CLIENT_SERVICE_SCHEDULE.GOOD_ID";

                // The schedule query has no WHERE clause of its own. The map is handed to fetchRaw
                // with "=" and "OR", the same way as in the contact person fetch.
                cursor = db.fetchRaw(rawSql, map, "=", "OR");
                cursor.moveToFirst();

                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("TITLE", context.getResources().getString(R.string.scheduleGraphic));
                    temp.put("IS_TITLE", "1");
                    temp.put("NOTE_ID", "0");
                    temp.put("USER_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("CAR_ID", "0");
                    temp.put("IN_ACTIVE", "");
                    listHash.add(temp);
                }
                // Twelve month names indexed by SERVICE_MONTH minus one, so month 1 picks the
                // first entry and month 12 the last. SERVICE_MONTH must not exceed 12; a value of
                // 0 or below leaves the month part out.
                String months[] = {"Janvāris", "Februāris", "Marts", "Aprīlis", "Maijs",
                        "Jūnijs",
                        "Jūlijs", "Augusts", "Septembris", "Oktobris", "Novembris",
                        "Decembris"};

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    // The text joins checklist type, optional month, day, optional goods name and
                    // duration. For type "T", month 3, day 15, name "Oil" and a length of 1.5, it
                    // becomes "T " plus the third month name plus ", 15 · Oil 1:30 ".
                    String serviceScheduleText = cursor.getString(cursor.getColumnIndex("SERVICE_CHECKLIST_TYPE")) + " ";

                    if ( cursor.getInt(cursor.getColumnIndex("SERVICE_MONTH")) > 0 ) {
                        serviceScheduleText = serviceScheduleText + months[cursor.getInt(cursor.getColumnIndex("SERVICE_MONTH")) -1] + ", ";
                    }

                    serviceScheduleText = serviceScheduleText + cursor.getInt(cursor.getColumnIndex("SERVICE_DAY")) + " · ";

                    // NAME comes from a LEFT JOIN and is NULL when the schedule's GOOD_ID has no
                    // goods row; in that case it is left out of the text.
                    if ( cursor.getString(cursor.getColumnIndex("NAME")) != null ) {
                        serviceScheduleText = serviceScheduleText + cursor.getString(cursor.getColumnIndex("NAME")) + " ";
                    }

                    // SERVICE_LENGTH is stored in hours as a fraction
                    float timeLeft =  cursor.getFloat(cursor.getColumnIndex("SERVICE_LENGTH"));
                    // The integer part gives hours and the fraction times 60 gives minutes,
                    // truncated toward zero. For example, 1.5 gives 1 and 30, and 0.75 gives 0 and
                    // 45.
                    int hours = (int) timeLeft;
                    int minutes = (int) ((timeLeft - hours) * 60);
                    String waitTime = hours + ":" + minutes;
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    try {
                        // The text is parsed with HH:mm and formatted again with H:mm so the
                        // minutes always get two digits. Hours 2 and minutes 5 build "2:5", which
                        // comes back as "2:05", while "1:30" stays "1:30".
                        Date waitDate = sdf.parse(waitTime);
                        sdf = new SimpleDateFormat("H:mm");
                        serviceScheduleText = serviceScheduleText + sdf.format(waitDate) + " ";
                    } catch (ParseException e) {
                        db.close();
                        e.printStackTrace();
                    }

                    temp.put("TITLE", serviceScheduleText);
                    temp.put("IS_TITLE", "0");
                    temp.put("NOTE_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("USER_ID", "0");
                    temp.put("CAR_ID", "0");
                    temp.put("IN_ACTIVE", "");
                    listHash.add(temp);
                    cursor.moveToNext();

                }
                cursor.close();

                // NOTES

                map.put("SELL_DET_ID", "0");
                // The zero SELL_DET_ID and SELL_DOC_ID entries go into the caller's map only after
                // the earlier fetches, which received this same map object. Placed earlier, they
                // would have been part of those filters too.
                map.put("SELL_DOC_ID", "0");

                // The map, now holding the two zero entries as well as the caller's keys, is
                // passed with "=" and "AND", unlike the OR used for the sections above.
                cursor = db.fetch("CAR_NOTES", new String[] {"_id", "NOTE_ID", "USER_ID", "NOTE", "FILE_COUNT"}, map, "=", "AND");
                cursor.moveToFirst();

                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("NOTE_ID", "0");
                    temp.put("TITLE", context.getResources().getString(R.string.notes));
                    temp.put("IS_TITLE", "1");
                    temp.put("USER_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    temp.put("CAR_ID", "0");
                    temp.put("IN_ACTIVE", "");
                    listHash.add(temp);
                }

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    String title =  cursor.getString(cursor.getColumnIndex("NOTE"));

                    temp.put("NOTE_ID", cursor.getString(cursor.getColumnIndex("NOTE_ID")));
                    temp.put("TITLE", title);
                    temp.put("IS_TITLE", "0");
                    // USER_ID is read with getInt and turned back into text here, whereas the
                    // getCarsExtraDB branch copies it with getString.
                    temp.put("USER_ID", "" + cursor.getInt(cursor.getColumnIndex("USER_ID")));
                    temp.put("FILE_COUNT", cursor.getString(cursor.getColumnIndex("FILE_COUNT")));
                    temp.put("CAR_ID", "0");
                    temp.put("IN_ACTIVE", "");

                    listHash.add(temp);
                    cursor.moveToNext();

                }
                cursor.close();
            }


        } else if ( action.equals("getCarsExtraDB") ) {

            // getCarsExtraDB builds two sections, spare parts and notes, each with a title row
            // only when rows exist. Its rows carry only TITLE, IS_TITLE, NOTE_ID, USER_ID and
            // FILE_COUNT, without the CAR_ID and IN_ACTIVE keys used in the client branch.
            if ( db.allowOperate() ) {

                listHash = new ArrayList<>();


                // rezerves dalas
                String rawSql = "SELECT CARS_SPARE_PARTS.AMOUNT, CARS_SPARE_PARTS.NOTES, CARS_SPARE_PARTS.REPLACE_ON_MAINTENANCE, GOODS.CODE1, GOODS.NAME " +
                        " FROM CARS_SPARE_PARTS LEFT JOIN GOODS ON GOODS.GOOD_ID = CARS_SPARE_PARTS.GOOD_ID ";

                // Spare parts come from a LEFT JOIN on GOODS, so a part whose GOOD_ID has no goods
                // row still appears, with CODE1 and NAME NULL. The map is handed to fetchRaw the
                // same way as in the schedule query.
                cursor = db.fetchRaw(rawSql, map, "=", "OR");

                cursor.moveToFirst();

                Log.v("getRawSql", map.toString());

                if ( cursor.getCount() > 0 ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("TITLE", context.getResources().getString(R.string.spare_parts));
                    temp2.put("IS_TITLE", "1");
                    temp2.put("NOTE_ID", "0");
                    temp2.put("USER_ID", "0");
                    temp2.put("FILE_COUNT", "0");
                    listHash.add(temp2);

                }
                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    String sparePart =  "[" + cursor.getString(cursor.getColumnIndex("CODE1")) + "] " + cursor.getString(cursor.getColumnIndex("NAME"));

                    // A part reads "[code] name(amount)", for example "[F12] Filter(2.0)".
                    // getFloat makes whole amounts show with ".0".
                    sparePart = sparePart + "(" + cursor.getFloat(cursor.getColumnIndex("AMOUNT")) + ")";

                    // NOTES must be non-null because length() is called on it. A non-empty note is
                    // appended after the localized notes label and a colon.
                    if ( cursor.getString(cursor.getColumnIndex("NOTES")).length() > 0 ) {
                        sparePart = sparePart + " " + context.getString(R.string.notes) + ": " + cursor.getString(cursor.getColumnIndex("NOTES"));
                    }

                    temp.put("TITLE", sparePart);
                    temp.put("IS_TITLE", "0");
                    temp.put("NOTE_ID", "0");
                    temp.put("USER_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    listHash.add(temp);
                    cursor.moveToNext();

                }
                cursor.close();

                // As in the client branch, these zero entries are added only after the spare part
                // query has already used the map.
                map.put("SELL_DET_ID", "0");
                map.put("SELL_DOC_ID", "0");

                cursor = db.fetch("CAR_NOTES", new String[] {"_id", "NOTE_ID", "USER_ID", "NOTE", "FILE_COUNT"}, map, "=", "AND");
                cursor.moveToFirst();

                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("NOTE_ID", "0");
                    temp.put("TITLE", context.getResources().getString(R.string.notes));
                    temp.put("IS_TITLE", "1");
                    temp.put("USER_ID", "0");
                    temp.put("FILE_COUNT", "0");
                    listHash.add(temp);
                }

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    String title =  cursor.getString(cursor.getColumnIndex("NOTE"));

                    temp.put("NOTE_ID", cursor.getString(cursor.getColumnIndex("NOTE_ID")));
                    temp.put("TITLE", title);
                    temp.put("IS_TITLE", "0");
                    temp.put("USER_ID", cursor.getString(cursor.getColumnIndex("USER_ID")));
                    temp.put("FILE_COUNT", cursor.getString(cursor.getColumnIndex("FILE_COUNT")));

                    listHash.add(temp);
                    cursor.moveToNext();

                }
                cursor.close();

            }
        } else if ( action.equals("getCategoriesDB") ) {

            if ( db.allowOperate() ) {

                // Categories are read with an empty filter map. Each row becomes ID, NAME and
                // TREE_AMOUNT, the same three keys the group and subgroup branches produce.
                cursor = db.fetch("CATEGORIES", new String[] {"_id", "CATEGORY_ID", "NAME", "TREE_AMOUNT"}, new HashMap<String, String>(), "=", "and");

                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("ID", cursor.getString(cursor.getColumnIndex("CATEGORY_ID")));
                    temp.put("NAME", cursor.getString(cursor.getColumnIndex("NAME")));
                    temp.put("TREE_AMOUNT", cursor.getString(cursor.getColumnIndex("TREE_AMOUNT")));
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } else if ( action.equals("getGroupsDB") ) {

            if ( db.allowOperate() ) {

                Log.v("background_process", "process");

                // Groups are filtered by the caller's map with "=" and "and", and mapped to the
                // same ID, NAME and TREE_AMOUNT keys as categories.
                cursor = db.fetch("GROUPS", new String[] {"_id", "GROUP_ID", "NAME", "TREE_AMOUNT"}, map, "=", "and");

                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("ID", cursor.getString(cursor.getColumnIndex("GROUP_ID")));
                    temp.put("NAME", cursor.getString(cursor.getColumnIndex("NAME")));
                    temp.put("TREE_AMOUNT", cursor.getString(cursor.getColumnIndex("TREE_AMOUNT")));
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();

            }
        } else if ( action.equals("getSubgroupsDB") ) {

            if ( db.allowOperate() ) {

                // Same shape as the group branch, with SUBGROUP_ID as ID.
                cursor = db.fetch("SUBGROUPS", new String[] {"_id", "SUBGROUP_ID", "NAME", "TREE_AMOUNT"}, map, "=", "and");

                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("ID", cursor.getString(cursor.getColumnIndex("SUBGROUP_ID")));
                    temp.put("NAME", cursor.getString(cursor.getColumnIndex("NAME")));
                    temp.put("TREE_AMOUNT", cursor.getString(cursor.getColumnIndex("TREE_AMOUNT")));
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();

            }
        } else if ( action.equals("getGoodsDB") ) {

            if ( db.allowOperate() ) {

                // Goods are read with the caller's map, "=" and "and". The three display fields
                // below are reformatted rather than copied as they are.
                cursor = db.fetch("GOODS", new String[] {"_id", "GOOD_ID", "CODE1", "NAME", "GOOD_SELL_PRICE"}, map, "=", "and");

                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("ID", cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                    // CODE1 becomes "[code]", or an empty string when it is NULL or only blanks.
                    // So "A1" shows as "[A1]" and "  " shows as nothing.
                    temp.put("CODE1", cursor.getString(cursor.getColumnIndex("CODE1")) == null || cursor.getString(cursor.getColumnIndex("CODE1")).trim().equals("") ? "" : "[" + cursor.getString(cursor.getColumnIndex("CODE1")) + "]");
                    // NAME gets a line break after every 20 characters, so a 45-character name
                    // becomes lines of 20, 20 and 5; a NULL name becomes empty. GOOD_SELL_PRICE
                    // gets a closing bracket, so "12.50" gives "12.50]", and a NULL price gives "
                    // ]".
                    temp.put("NAME", cursor.getString(cursor.getColumnIndex("NAME")) != null ? cursor.getString(cursor.getColumnIndex("NAME")).replaceAll("(.{20})", "$1\n") : "");                    temp.put("GOOD_SELL_PRICE", cursor.getString(cursor.getColumnIndex("GOOD_SELL_PRICE")) != null ? cursor.getString(cursor.getColumnIndex("GOOD_SELL_PRICE")) + "]" : " ]");
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();


            }
        } else if ( action.equals("getGoodsFindDB") ) {

            if ( db.allowOperate() ) {

                // The find variant passes "LIKE" and "OR" to fetch instead of "=" and "and". Its
                // rows are shaped like getGoodsDB's, apart from the null handling noted below.
                cursor = db.fetch("GOODS", new String[] {"_id", "GOOD_ID", "CODE1", "NAME", "GOOD_SELL_PRICE"}, map, "LIKE", "OR");

                cursor.moveToFirst();

                Log.v("getGoodsFindDB", map.toString());

                listHash = new ArrayList<HashMap<String, String>>();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("ID", cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                    // Unlike getGoodsDB, CODE1 must be non-null here because trim() is called on
                    // it directly. GOOD_SELL_PRICE also gets "]" appended with no NULL check.
                    temp.put("CODE1", cursor.getString(cursor.getColumnIndex("CODE1")).trim().equals("") ? "" : "[" + cursor.getString(cursor.getColumnIndex("CODE1")) + "]");
                    String name = cursor.getString(cursor.getColumnIndex("NAME"));
                    if ( name == null ) {
                        name = "";
                    }

                    // A NULL NAME is replaced by an empty string before wrapping. The 20-character
                    // count restarts at each existing line break, because the dot in the pattern
                    // does not match a newline.
                    temp.put("NAME", name.replaceAll("(.{20})", "$1\n"));
                    temp.put("GOOD_SELL_PRICE", cursor.getString(cursor.getColumnIndex("GOOD_SELL_PRICE")) + "]");

                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();

            }
        } else if ( action.equals("getStockDB") ) {

            if ( db.allowOperate() ) {

                // getStockDB sums stock per store number and goods: GROUP BY STOCK_NR and GOOD_ID
                // with SUM(AMOUNT), while the other columns use MAX so each group yields one
                // value. For example, two rows of the same goods in one store with amounts 3 and 2
                // come back as one row with AMOUNT 5.
                String rawSql = "SELECT MAX(STOCKS.STOCK_NAME) as STOCK_NAME, MAX(STOCK.STOCK_ID) as STOCK_ID, STOCK.STOCK_NR, STOCK.GOOD_ID, MAX(STOCK.CODE1) as CODE1, MAX(STOCK.BARCODE) as BARCODE, MAX(STOCK.L1) as L1, SUM(STOCK.AMOUNT) as AMOUNT, MAX(GOODS.IS_SER_NR) as IS_SER_NR ";

                // The inner JOINs through STOCKS, GOODS, SUBGROUPS, GROUPS and CATEGORIES drop a
                // stock row when any link in that chain is missing. Because of that, the category,
                // group and subgroup filters below can be plain equality tests.
                rawSql = rawSql + " FROM STOCK JOIN STOCKS on STOCKS.STOCK_NAME_ID = STOCK.STOCK_NR JOIN GOODS ON GOODS.GOOD_ID = STOCK.GOOD_ID ";
                rawSql = rawSql + " JOIN SUBGROUPS ON SUBGROUPS.SUBGROUP_ID = GOODS.SUBGROUP_ID JOIN GROUPS ON GROUPS.GROUP_ID = SUBGROUPS.GROUP_ID JOIN CATEGORIES ON CATEGORIES.CATEGORY_ID = GROUPS.CATEGORY_ID";

                // The term in CODE1 is matched as a substring against five code columns, five name
                // columns and the barcode. The Latin name column is compared with slug of the term
                // instead, so diacritics in the term become plain letters for that one column.
                // CODE1 must be non-null, because slug calls replace on it.
                rawSql = rawSql + " WHERE " +
                        "(" +
                        "UPPER(GOODS.CODE1) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE2) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE3) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE4) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE5) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        " OR UPPER(GOODS.NAME) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.LATIN_NAME) LIKE '%" + sqlEscape(slug(map.get("CODE1"))) + "%' " +
                        "OR UPPER(GOODS.NAME2) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.NAME3) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.NAME4) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.NAME5) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.BARCODE) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "     " +
                        ") " +
                        "    \n";

                // When NFC is given and not "0", the goods must carry one of the four NFC forms
                // from the map, and the store, category, group, subgroup and barcode filters are
                // all skipped. A "0" value, like an absent key, leaves the NFC test out.
                if ( map.get("NFC") != null && !map.get("NFC").equals("0") ) {
                    rawSql = rawSql + " AND (GOODS.NFC = '" + sqlEscape(map.get("NFC")) + "' OR GOODS.NFC = '" + sqlEscape(map.get("NFC_REVERSE")) + "' OR GOODS.NFC = '" + sqlEscape(map.get("NFC_DECIMAL")) + "' OR GOODS.NFC = '" + sqlEscape(map.get("NFC_DECIMAL_REVERSE")) + "' )";
                } else {

                    // Only a value other than "0" and the empty string limits the result to one
                    // store, so either of those lists all stores.
                    if ( map.containsKey("STOCK_NR") && !map.get("STOCK_NR").equals("0") && !map.get("STOCK_NR").equals("") ) {
                        rawSql = rawSql + " AND STOCK.STOCK_NR = " + sqlNumber(map.get("STOCK_NR"));
                    }

                    if ( map.get("CATEGORY_ID") != null && !map.get("CATEGORY_ID").equals("0") ) {
                        rawSql = rawSql + " AND CATEGORIES.CATEGORY_ID = " + sqlNumber(map.get("CATEGORY_ID"));
                    }

                    if ( map.get("GROUP_ID") != null && !map.get("GROUP_ID").equals("0") ) {
                        rawSql = rawSql + " AND GROUPS.GROUP_ID = " + sqlNumber(map.get("GROUP_ID"));
                    }

                    if ( map.get("SUBGROUP_ID") != null && !map.get("SUBGROUP_ID").equals("0")  ) {
                        rawSql = rawSql + " AND SUBGROUPS.SUBGROUP_ID = " + sqlNumber(map.get("SUBGROUP_ID"));
                    }

                    if ( map.get("BARCODE") != null && !map.get("BARCODE").equals("0") ) {
                        // Any '+' is removed from the barcode and it is upper-cased before the
                        // exact comparison with the upper-cased column, so "+ab12" matches a
                        // stored "AB12".
                        rawSql = rawSql + " AND UPPER(GOODS.BARCODE) = '" + sqlEscape(map.get("BARCODE").replace("+", "").toUpperCase()) + "'";
                    }
                }

                // This condition, like each optional one, starts with AND, which works because the
                // WHERE clause above always opens with the search group. Rows with zero or
                // negative amount are excluded before grouping, so SUM adds only positive rows.
                rawSql = rawSql + " AND STOCK.AMOUNT > 0 ";

                rawSql = rawSql + " GROUP BY STOCK.STOCK_NR, STOCK.GOOD_ID";

                // Ordering by store id keeps each store's rows together, which the title-row logic
                // below depends on.
                rawSql = rawSql + " ORDER BY STOCKS.STOCK_NAME_ID ASC";

                Log.v("rawSql", rawSql);

                // The whole condition is already in rawSql, so an empty filter map is passed.
                cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "LIKE", "OR");
                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                String stockName = "";


                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    // a title row is inserted whenever the stock name changes
                    if ( !stockName.equals(cursor.getString(cursor.getColumnIndex("STOCK_NAME"))) ) {

                        // Rows from stores A, A, B become: title A, A, A, title B, B. Title rows
                        // get placeholder values such as GOOD_ID "0", CHECKED "0" and IS_SER_NR
                        // "F".
                        HashMap<String, String> temp2 = new HashMap<>();
                        temp2.put("STOCK_NAME", cursor.getString(cursor.getColumnIndex("STOCK_NAME")));
                        temp2.put("IS_TITLE", "1");
                        temp2.put("STOCK_ID", "");
                        temp2.put("GOOD_ID", "0");
                        temp2.put("CODE1", "");
                        temp2.put("BARCODE", "");
                        temp2.put("L1", "");
                        temp2.put("OUR_PRICE", "");
                        temp2.put("CHECKED", "0");
                        temp2.put("IS_SER_NR", "F");

                        listHash.add(temp2);
                    }

                    temp.put("STOCK_NAME", cursor.getString(cursor.getColumnIndex("STOCK_NAME")));
                    temp.put("STOCK_ID", cursor.getString(cursor.getColumnIndex("STOCK_ID")));
                    temp.put("STOCK_NR", cursor.getString(cursor.getColumnIndex("STOCK_NR")));
                    temp.put("GOOD_ID", cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                    temp.put("IS_TITLE", "0");
                    temp.put("CODE1", "[" + cursor.getString(cursor.getColumnIndex("CODE1")) + "]");
                    temp.put("BARCODE", cursor.getString(cursor.getColumnIndex("BARCODE")));


                    // L1 wraps every 20 characters, as in the goods branches, and NULL becomes
                    // empty.
                    if ( cursor.getString(cursor.getColumnIndex("L1")) != null ) {
                        temp.put("L1", cursor.getString(cursor.getColumnIndex("L1")).replaceAll("(.{20})", "$1\n"));
                    } else {
                        temp.put("L1", "");
                    }

                    // The summed amount is stored twice, as AMOUNT and AMOUNT_ORIGINAL, and
                    // CHECKED starts at "0" on every item row.
                    temp.put("AMOUNT", cursor.getString(cursor.getColumnIndex("AMOUNT")));
                    temp.put("AMOUNT_ORIGINAL", cursor.getString(cursor.getColumnIndex("AMOUNT")));
                    temp.put("IS_SER_NR", cursor.getString(cursor.getColumnIndex("IS_SER_NR")));
                    temp.put("CHECKED", "0");

                    listHash.add(temp);

                    stockName = cursor.getString(cursor.getColumnIndex("STOCK_NAME"));

                    cursor.moveToNext();
                }
                cursor.close();
            }

        } else if ( action.equals("getStockDBCustom") ) {

            if ( db.allowOperate() ) {

                // getStockDBCustom reads GOODS directly instead of STOCK. The store fields are the
                // constants '' and 0, NAME is taken as L1 and IN_STOCK as AMOUNT, so the row loop
                // can build the same keys as getStockDB. There is no GROUP BY and no store filter,
                // and only goods with IN_STOCK above zero are kept.
                String rawSql = "SELECT '' AS STOCK_NAME, 0 AS STOCK_ID, 0 AS STOCK_NR, GOODS.GOOD_ID, GOODS.CODE1, GOODS.BARCODE, GOODS.NAME L1, GOODS.IN_STOCK AS AMOUNT, GOODS.IS_SER_NR ";

                rawSql = rawSql + " FROM GOODS  ";
                rawSql = rawSql + " JOIN SUBGROUPS ON SUBGROUPS.SUBGROUP_ID = GOODS.SUBGROUP_ID JOIN GROUPS ON GROUPS.GROUP_ID = SUBGROUPS.GROUP_ID JOIN CATEGORIES ON CATEGORIES.CATEGORY_ID = GROUPS.CATEGORY_ID";

                rawSql = rawSql + " WHERE " +
                        "(" +
                        "UPPER(GOODS.CODE1) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE2) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE3) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE4) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.CODE5) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        " OR UPPER(GOODS.NAME) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.LATIN_NAME) LIKE '%" + sqlEscape(slug(map.get("CODE1"))) + "%' " +
                        "OR UPPER(GOODS.NAME2) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.NAME3) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.NAME4) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.NAME5) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "OR UPPER(GOODS.BARCODE) LIKE '%" + sqlEscape(map.get("CODE1")) + "%' " +
                        "     " +
                        ") " +
                        "    \n";

                if ( map.get("NFC") != null && !map.get("NFC").equals("0") ) {
                    rawSql = rawSql + " AND (GOODS.NFC = '" + sqlEscape(map.get("NFC")) + "' OR GOODS.NFC = '" + sqlEscape(map.get("NFC_REVERSE")) + "' OR GOODS.NFC = '" + sqlEscape(map.get("NFC_DECIMAL")) + "' OR GOODS.NFC = '" + sqlEscape(map.get("NFC_DECIMAL_REVERSE")) + "' )";
                } else {

                    if ( map.get("CATEGORY_ID") != null && !map.get("CATEGORY_ID").equals("0") ) {
                        rawSql = rawSql + " AND CATEGORIES.CATEGORY_ID = " + sqlNumber(map.get("CATEGORY_ID"));
                    }

                    if ( map.get("GROUP_ID") != null && !map.get("GROUP_ID").equals("0") ) {
                        rawSql = rawSql + " AND GROUPS.GROUP_ID = " + sqlNumber(map.get("GROUP_ID"));
                    }

                    if ( map.get("SUBGROUP_ID") != null && !map.get("SUBGROUP_ID").equals("0")  ) {
                        rawSql = rawSql + " AND SUBGROUPS.SUBGROUP_ID = " + sqlNumber(map.get("SUBGROUP_ID"));
                    }

                    if ( map.get("BARCODE") != null && !map.get("BARCODE").equals("0") ) {
                        rawSql = rawSql + " AND UPPER(GOODS.BARCODE) = '" + sqlEscape(map.get("BARCODE").replace("+", "").toUpperCase()) + "'";
                    }
                }

                rawSql = rawSql + " AND GOODS.IN_STOCK > 0 ";

                Log.v("rawSql", rawSql);

                cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "LIKE", "OR");
                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                String stockName = "";


                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    if ( !stockName.equals(cursor.getString(cursor.getColumnIndex("STOCK_NAME"))) ) {

                        HashMap<String, String> temp2 = new HashMap<>();
                        temp2.put("STOCK_NAME", cursor.getString(cursor.getColumnIndex("STOCK_NAME")));
                        temp2.put("IS_TITLE", "1");
                        temp2.put("STOCK_ID", "");
                        temp2.put("GOOD_ID", "0");
                        temp2.put("CODE1", "");
                        temp2.put("BARCODE", "");
                        temp2.put("L1", "");
                        temp2.put("OUR_PRICE", "");
                        temp2.put("CHECKED", "0");
                        temp2.put("IS_SER_NR", "F");

                        listHash.add(temp2);
                    }

                    temp.put("STOCK_NAME", cursor.getString(cursor.getColumnIndex("STOCK_NAME")));
                    temp.put("STOCK_ID", cursor.getString(cursor.getColumnIndex("STOCK_ID")));
                    temp.put("STOCK_NR", cursor.getString(cursor.getColumnIndex("STOCK_NR")));
                    temp.put("GOOD_ID", cursor.getString(cursor.getColumnIndex("GOOD_ID")));
                    temp.put("IS_TITLE", "0");
                    temp.put("CODE1", "[" + cursor.getString(cursor.getColumnIndex("CODE1")) + "]");
                    temp.put("BARCODE", cursor.getString(cursor.getColumnIndex("BARCODE")));


                    if ( cursor.getString(cursor.getColumnIndex("L1")) != null ) {
                        temp.put("L1", cursor.getString(cursor.getColumnIndex("L1")).replaceAll("(.{20})", "$1\n"));
                    } else {
                        temp.put("L1", "");
                    }

                    temp.put("AMOUNT", cursor.getString(cursor.getColumnIndex("AMOUNT")));
                    temp.put("AMOUNT_ORIGINAL", cursor.getString(cursor.getColumnIndex("AMOUNT")));
                    temp.put("IS_SER_NR", cursor.getString(cursor.getColumnIndex("IS_SER_NR")));
                    temp.put("CHECKED", "0");

                    listHash.add(temp);

                    stockName = cursor.getString(cursor.getColumnIndex("STOCK_NAME"));

                    cursor.moveToNext();
                }
                cursor.close();
            }

            Log.v("rawHash", listHash.toString());

        } else if ( action.equals("getClientsDB") ) {

            if ( db.allowOperate() ) {

                cursor = db.fetch("CLIENTS", new String[] {"_id", "CLIENT_ID", "CLIENT_NAME", "EMAIL", "MOBILE_PHONE", "REG_NR",
                        "ADDRESS", "CLIENT_NAME_PAYER", "MANAGER", "GPS_COORDS", "OBJECT_NAME"}, map, "LIKE", " and ");
                cursor.close();

                // The query starts from WHERE 1=1 so each optional condition can be appended with
                // AND, whichever ones are present.
                String rawSql = "SELECT CLIENTS.* FROM CLIENTS WHERE 1=1";

                // The LOCATION_ID check must come first: it replaces rawSql with a fresh query
                // instead of appending to it, so any condition added before it would be lost.
                if ( map.get("LOCATION_ID") != null ) {
                    rawSql = "SELECT CLIENTS.* FROM CLIENTS WHERE 1=1 AND ( LOCATION_ID = " + sqlNumber(map.get("LOCATION_ID")) + " )";
                }

                // CLIENT_NAME is matched as a substring of either the name or CLIENT_NR, so the
                // search text can be part of a name or part of a client number.
                if ( map.get("CLIENT_NAME") != null ) {
                    rawSql = rawSql + " AND ( CLIENT_NAME LIKE '%" + sqlEscape(map.get("CLIENT_NAME")) + "%'  OR CLIENT_NR LIKE '%" + sqlEscape(map.get("CLIENT_NAME")) + "%' )";
                }

                if ( map.get("CLIENT_NAME_PAYER") != null ) {
                    rawSql = rawSql + " AND ( CLIENT_NAME_PAYER LIKE '%" + sqlEscape(map.get("CLIENT_NAME_PAYER")) + "%' )";
                }

                Log.v("rawSql", rawSql);

                cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "LIKE", "OR");

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp = new HashMap<>();

                    temp.put("CLIENT_ID", cursor.getString(cursor.getColumnIndex("CLIENT_ID")));
                    temp.put("CLIENT_NAME", cursor.getString(cursor.getColumnIndex("CLIENT_NAME")));
                    temp.put("EMAIL", cursor.getString(cursor.getColumnIndex("EMAIL")));
                    temp.put("MOBILE_PHONE", cursor.getString(cursor.getColumnIndex("MOBILE_PHONE")));
                    temp.put("REG_NR", cursor.getString(cursor.getColumnIndex("REG_NR")));
                    temp.put("ADDRESS", cursor.getString(cursor.getColumnIndex("ADDRESS")));
                    temp.put("MANAGER", cursor.getString(cursor.getColumnIndex("MANAGER")));
                    temp.put("GPS_COORDS", cursor.getString(cursor.getColumnIndex("GPS_COORDS")));
                    temp.put("OBJECT_NAME", cursor.getString(cursor.getColumnIndex("OBJECT_NAME")));
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();

            }

        } else if ( action.equals("getLocationsDB") ) {

            if ( db.allowOperate() ) {

                listHash = new ArrayList<HashMap<String, String>>();

                Map<String, String> temp = new HashMap<>();

                // An empty filter map fetches every location.
                cursor = db.fetch("LOCATIONS", new String[] {"_id", "LOCATION_ID", "LOCATION_NAME"}, temp, "=", "and");

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("LOCATION_NAME", cursor.getString(cursor.getColumnIndex("LOCATION_NAME")));
                    temp2.put("LOCATION_ID", cursor.getString(cursor.getColumnIndex("LOCATION_ID")));
                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } else if ( action.equals("getStocksDB") ) {

            if ( db.allowOperate() ) {

                listHash = new ArrayList<HashMap<String, String>>();

                Map temp = new HashMap<>();

                // Stores are listed by name here, while getStockDB orders its groups by
                // STOCK_NAME_ID.
                String rawSql = "SELECT STOCK_NAME_ID, STOCK_NAME FROM STOCKS ORDER BY STOCK_NAME ASC";

                cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "=", "OR");
                cursor.moveToFirst();

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("STOCK_NAME", cursor.getString(cursor.getColumnIndex("STOCK_NAME")));
                    temp2.put("STOCK_NAME_ID", cursor.getString(cursor.getColumnIndex("STOCK_NAME_ID")));
                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } else if ( action.equals("getDocTypesDB") ) {

            if ( db.allowOperate() ) {

                Map<String, String> temp = new HashMap<>();

                // Only DOCUMENT_TYPE is copied from the caller's map. Without it, the filter is
                // empty and every document type is listed.
                if ( map.get("DOCUMENT_TYPE") != null ) {
                    temp.put("DOCUMENT_TYPE", map.get("DOCUMENT_TYPE"));
                }

                cursor = db.fetch("DOC_TYPES", new String[] {"_id", "TITLE", "TITLE_EN", "ABR"}, temp, "=", "and");

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("ABR", cursor.getString(cursor.getColumnIndex("ABR")));

                    // The English title is used only for an "en" language with a non-empty
                    // TITLE_EN, otherwise TITLE. TITLE_EN must be non-null, because length() is
                    // called on it.
                    if ( context.getResources().getConfiguration().locale.getLanguage().equals("en") && cursor.getString(cursor.getColumnIndex("TITLE_EN")).length() > 0 ) {
                        temp2.put("TITLE", cursor.getString(cursor.getColumnIndex("TITLE_EN")));
                    } else {
                        temp2.put("TITLE", cursor.getString(cursor.getColumnIndex("TITLE")));
                    }

                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } else if ( action.equals("checkIfStartDay") ) {

            if ( db.allowOperate() ) {

                Log.v("userMapCheck", map.toString());

                // The caller's whole map is the filter, and each result row carries only
                // DAY_STARTED. An empty list means no user row matched.
                cursor = db.fetch("USERS", new String[] {"_id", "DAY_STARTED"}, map, "=", "and");

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("DAY_STARTED", cursor.getString(cursor.getColumnIndex("DAY_STARTED")));

                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();
            }

            Log.v("userMapCheck", listHash.toString());

        } else if ( action.equals("getTodayServices") ) {

            if ( db.allowOperate() ) {

                listHash = new ArrayList<HashMap<String, String>>();

                Map<String, String> temp = new HashMap<>();

                // Only SF_SELL_DOC_ID is copied from the caller's map. Without it, the filter is
                // empty and every SERVICES row is returned.
                if ( map.get("SF_SELL_DOC_ID") != null ) {
                    temp.put("SF_SELL_DOC_ID", map.get("SF_SELL_DOC_ID"));
                }

                cursor = db.fetch("SERVICES", new String[] {"_id", "SE_CAR", "CAR_NOTES", "SE_CAR_ID", "SF_CLIENT_NAME", "SF_WORKER", "SF_PAYER", "SF_CONTACT_PERSONS", "SF_MANAGER", "SF_MANAGER_PHONE", "SF_DESCRIPTION", "SF_PHONE", "SF_DATE_START", "SF_DATE_END", "SF_TIME_START", "SF_TIME_END", "SF_SELL_DOC_ID", "SF_TASK_QUEUE_ID", "SF_SELL_DET_ID", "SF_BACKGROUND", "SF_USER_NAME", "SE_CLIENT_COMPLAINT", "SE_WORKERS", "SE_DOC_STATE_NAME", "SE_ALREADY_SIGNED", "SE_DOC_NR", "SE_TASK_TYPE", "SE_LATITUDE", "SE_LONGITUDE", "SE_WORK_PERIOD"}, temp, "=", "and");

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("client_name", cursor.getString(cursor.getColumnIndex("SF_CLIENT_NAME")));
                    temp2.put("payer", cursor.getString(cursor.getColumnIndex("SF_PAYER")));
                    temp2.put("contact_persons", cursor.getString(cursor.getColumnIndex("SF_CONTACT_PERSONS")));
                    temp2.put("manager", cursor.getString(cursor.getColumnIndex("SF_MANAGER")));
                    temp2.put("manager_phone", cursor.getString(cursor.getColumnIndex("SF_MANAGER_PHONE")));
                    temp2.put("description", cursor.getString(cursor.getColumnIndex("SF_DESCRIPTION")));
                    temp2.put("phone", cursor.getString(cursor.getColumnIndex("SF_PHONE")));
                    temp2.put("WORKER", cursor.getString(cursor.getColumnIndex("SF_WORKER")));
                    temp2.put("user_name", cursor.getString(cursor.getColumnIndex("SF_USER_NAME")));
                    temp2.put("date_start", cursor.getString(cursor.getColumnIndex("SF_DATE_START")));
                    temp2.put("date_end", cursor.getString(cursor.getColumnIndex("SF_DATE_END")));
                    temp2.put("time_start", cursor.getString(cursor.getColumnIndex("SF_TIME_START")));
                    temp2.put("time_end", cursor.getString(cursor.getColumnIndex("SF_TIME_END")));
                    temp2.put("car_notes", cursor.getString(cursor.getColumnIndex("CAR_NOTES")));

                    // offline is set to "1" on every row built in this branch.
                    temp2.put("offline", "1");

                    // When date_start is present, date_end, time_start and time_end must be
                    // non-null too, because toString is called on each. The same start and end
                    // date give "D 08:00 - 10:00", and different dates give "D1 08:00 - D2 10:00".
                    // A NULL date_start gives an empty date.
                    if ( temp2.get("date_start") != null ) {

                        if ( temp2.get("date_start").toString().equals(temp2.get("date_end").toString()) ) {
                            temp2.put("date", temp2.get("date_start").toString() + " " + temp2.get("time_start").toString() + " - " + temp2.get("time_end").toString());

                        } else {
                            temp2.put("date", temp2.get("date_start").toString() + " " + temp2.get("time_start").toString() + " - " + temp2.get("date_end").toString() + " " + temp2.get("time_end").toString());
                        }

                    } else {
                        temp2.put("date", "");
                    }

                    temp2.put("SELL_DOC_ID", cursor.getString(cursor.getColumnIndex("SF_SELL_DOC_ID")));
                    temp2.put("TASK_QUEUE_ID", cursor.getString(cursor.getColumnIndex("SF_TASK_QUEUE_ID")));
                    temp2.put("SELL_DET_ID", cursor.getString(cursor.getColumnIndex("SF_SELL_DET_ID")));
                    temp2.put("background", cursor.getString(cursor.getColumnIndex("SF_BACKGROUND")));
                    temp2.put("client_complaint", cursor.getString(cursor.getColumnIndex("SE_CLIENT_COMPLAINT")));
                    temp2.put("workers", cursor.getString(cursor.getColumnIndex("SE_WORKERS")));
                    temp2.put("DOC_STATE_NAME", cursor.getString(cursor.getColumnIndex("SE_DOC_STATE_NAME")));
                    temp2.put("ALREADY_SIGNED", cursor.getString(cursor.getColumnIndex("SE_ALREADY_SIGNED")));
                    temp2.put("DOC_NR", cursor.getString(cursor.getColumnIndex("SE_DOC_NR")));
                    temp2.put("TASK_TYPE", cursor.getString(cursor.getColumnIndex("SE_TASK_TYPE")));
                    temp2.put("car", cursor.getString(cursor.getColumnIndex("SE_CAR")));
                    temp2.put("CAR_ID", cursor.getString(cursor.getColumnIndex("SE_CAR_ID")));
                    temp2.put("latitude", cursor.getString(cursor.getColumnIndex("SE_LATITUDE")));
                    temp2.put("longitude", cursor.getString(cursor.getColumnIndex("SE_LONGITUDE")));
                    temp2.put("WORK_PERIOD", cursor.getString(cursor.getColumnIndex("SE_WORK_PERIOD")));

                    Log.v("SERVICES", temp2.toString());

                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } else if ( action.equals("getTodayServicesDets") ) {

            if ( db.allowOperate() ) {

                listHash = new ArrayList<HashMap<String, String>>();

                Map<String, String> temp = new HashMap<>();

                // getTodayServicesDets lists the document's detail rows in two sections: PRODUCT
                // "0" first under the service title, then PRODUCT "1" under the products title.
                // The temp map is reused, and put replaces PRODUCT before the second fetch.
                temp.put("SELL_DOC_ID", map.get("SELL_DOC_ID"));
                temp.put("PRODUCT", "0");

                Log.v("serviceMap", temp.toString());

                cursor = db.fetch("SERVICES_DETS", new String[] {"_id", "WEIGHT_TYPE_TRUCK", "SELL_DET_ID", "SELL_DOC_ID", "FROM_SELL_DOC_ID", "L1", "CAR_ID", "WORK_START", "WORK_END", "FACILITY", "INCOMPLETE", "COLOR", "COMPLETION_STATUS", "IS_CHECKLIST", "SELL_DET_NOTES", "PHYSICAL_LOCATION", "WORK_START_DATE", "WORK_START_TIME", "WORK_END_DATE", "WORK_END_TIME", "DISABLED", "SECONDS", "WORKER_HOURS", "WORKER_MINUTES", "WORKER_SECONDS", "PRODUCT"}, temp, "=", "and");

                cursor.moveToFirst();

                // The title row carries SELL_DET_ID "0", COMPLETION_STATUS "C" and empty strings
                // for the other display keys. It is added only when the section has rows.
                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("SELL_DET_ID", "0");
                    temp2.put("L1", context.getResources().getString(R.string.service));
                    temp2.put("PRODUCT", "0");
                    temp2.put("FACILITY", "");
                    temp2.put("INCOMPLETE", "");
                    temp2.put("COLOR", "");
                    temp2.put("COMPLETION_STATUS", "C");
                    temp2.put("DET_TIMES", "");
                    temp2.put("WORKER_HOURS", "");
                    temp2.put("WORKER_MINUTES", "");
                    temp2.put("WORKER_SECONDS", "");
                    temp2.put("SECONDS", "");
                    temp2.put("DISABLED", "");
                    temp2.put("PHYSICAL_LOCATION", "");
                    temp2.put("DATE", "");
                    temp2.put("SELL_DET_NOTES", "");
                    temp2.put("IS_CHECKLIST", "");
                    temp2.put("WEIGHT_TYPE_TRUCK", "");

                    listHash.add(temp2);
                }

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("PRODUCT", cursor.getString(cursor.getColumnIndex("PRODUCT")));
                    temp2.put("SELL_DET_ID", cursor.getString(cursor.getColumnIndex("SELL_DET_ID")));
                    // L1 must be non-null, because the 20-character wrap is applied without a
                    // check.
                    temp2.put("L1", cursor.getString(cursor.getColumnIndex("L1")).replaceAll("(.{20})", "$1\n"));
                    temp2.put("FACILITY", cursor.getString(cursor.getColumnIndex("FACILITY")));
                    temp2.put("INCOMPLETE", cursor.getString(cursor.getColumnIndex("INCOMPLETE")));
                    temp2.put("COLOR", cursor.getString(cursor.getColumnIndex("COLOR")));
                    temp2.put("COMPLETION_STATUS", cursor.getString(cursor.getColumnIndex("COMPLETION_STATUS")));
                    // WORKER_HOURS, WORKER_MINUTES and WORKER_SECONDS must hold integer text,
                    // because each goes through Integer.parseInt. zeroNumber pads each part, so 1,
                    // 5 and 30 give "01h:05m:30s", and 12, 0 and 7 give "12h:00m:07s".
                    temp2.put("DET_TIMES", zeroNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex("WORKER_HOURS")))) + "h:" + zeroNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex("WORKER_MINUTES")))) + "m:" + zeroNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex("WORKER_SECONDS")))) + "s");
                    temp2.put("WORKER_HOURS", cursor.getString(cursor.getColumnIndex("WORKER_HOURS")));
                    temp2.put("WORKER_MINUTES", cursor.getString(cursor.getColumnIndex("WORKER_MINUTES")));
                    temp2.put("WORKER_SECONDS", cursor.getString(cursor.getColumnIndex("WORKER_SECONDS")));
                    temp2.put("SECONDS", cursor.getString(cursor.getColumnIndex("SECONDS")));
                    temp2.put("DISABLED", cursor.getString(cursor.getColumnIndex("DISABLED")));
                    temp2.put("PHYSICAL_LOCATION", cursor.getString(cursor.getColumnIndex("PHYSICAL_LOCATION")));
                    temp2.put("SELL_DOC_ID", cursor.getString(cursor.getColumnIndex("SELL_DOC_ID")));
                    temp2.put("FROM_SELL_DOC_ID", cursor.getString(cursor.getColumnIndex("FROM_SELL_DOC_ID")));
                    temp2.put("CAR_ID", cursor.getString(cursor.getColumnIndex("CAR_ID")));
                    temp2.put("WORK_START", cursor.getString(cursor.getColumnIndex("WORK_START")));
                    temp2.put("WORK_END", cursor.getString(cursor.getColumnIndex("WORK_END")));
                    temp2.put("IS_CHECKLIST", cursor.getString(cursor.getColumnIndex("IS_CHECKLIST")));
                    temp2.put("SELL_DET_NOTES", cursor.getString(cursor.getColumnIndex("SELL_DET_NOTES")));

                    temp2.put("WORK_START_DATE", cursor.getString(cursor.getColumnIndex("WORK_START_DATE")));
                    temp2.put("WORK_START_TIME", cursor.getString(cursor.getColumnIndex("WORK_START_TIME")));
                    temp2.put("WORK_END_DATE", cursor.getString(cursor.getColumnIndex("WORK_END_DATE")));
                    temp2.put("WORK_END_TIME", cursor.getString(cursor.getColumnIndex("WORK_END_TIME")));

                    // WORK_START_DATE must be non-null for equals. DATE follows the same one-date
                    // or two-date pattern as the services list, built from the WORK_ start and end
                    // fields.
                    if ( cursor.getString(cursor.getColumnIndex("WORK_START_DATE")).equals(cursor.getString(cursor.getColumnIndex("WORK_END_DATE"))) ) {
                        temp2.put("DATE", cursor.getString(cursor.getColumnIndex("WORK_START_DATE")) + " " + cursor.getString(cursor.getColumnIndex("WORK_START_TIME")) + " - " + cursor.getString(cursor.getColumnIndex("WORK_END_TIME")));
                    } else {
                        temp2.put("DATE", cursor.getString(cursor.getColumnIndex("WORK_START_DATE")) + " " + cursor.getString(cursor.getColumnIndex("WORK_START_TIME")) + " - " + cursor.getString(cursor.getColumnIndex("WORK_END_DATE")) + " " + cursor.getString(cursor.getColumnIndex("WORK_END_TIME")));
                    }



                    // A WEIGHT_TYPE_TRUCK value of only blanks becomes "F". The column must be
                    // non-null, because trim is called on it.
                    temp2.put("WEIGHT_TYPE_TRUCK", !cursor.getString(cursor.getColumnIndex("WEIGHT_TYPE_TRUCK")).trim().isEmpty() ? cursor.getString(cursor.getColumnIndex("WEIGHT_TYPE_TRUCK")) : "F");

                    Log.v("SERVICES", temp2.toString());

                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();

                temp.put("SELL_DOC_ID", map.get("SELL_DOC_ID"));
                temp.put("PRODUCT", "1");

                Log.v("serviceMap", temp.toString());

                cursor = db.fetch("SERVICES_DETS", new String[] {"_id", "WEIGHT_TYPE_TRUCK", "SELL_DET_ID", "SELL_DOC_ID", "FROM_SELL_DOC_ID", "L1", "CAR_ID", "WORK_START", "WORK_END", "FACILITY", "INCOMPLETE", "COLOR", "COMPLETION_STATUS", "IS_CHECKLIST", "SELL_DET_NOTES", "PHYSICAL_LOCATION", "WORK_START_DATE", "WORK_START_TIME", "WORK_END_DATE", "WORK_END_TIME", "DISABLED", "SECONDS", "WORKER_HOURS", "WORKER_MINUTES", "WORKER_SECONDS", "PRODUCT"}, temp, "=", "and");

                cursor.moveToFirst();

                if ( cursor.getCount() > 0 ) {
                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("SELL_DET_ID", "0");
                    temp2.put("L1", context.getResources().getString(R.string.products));
                    temp2.put("PRODUCT", "1");
                    temp2.put("FACILITY", "");
                    temp2.put("INCOMPLETE", "");
                    temp2.put("COLOR", "");
                    temp2.put("COMPLETION_STATUS", "C");
                    temp2.put("DET_TIMES", "");
                    temp2.put("WORKER_HOURS", "");
                    temp2.put("WORKER_MINUTES", "");
                    temp2.put("WORKER_SECONDS", "");
                    temp2.put("SECONDS", "");
                    temp2.put("DISABLED", "");
                    temp2.put("PHYSICAL_LOCATION", "");
                    temp2.put("DATE", "");
                    temp2.put("SELL_DET_NOTES", "");
                    temp2.put("IS_CHECKLIST", "");
                    temp2.put("WEIGHT_TYPE_TRUCK", "");

                    listHash.add(temp2);
                }

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("PRODUCT", cursor.getString(cursor.getColumnIndex("PRODUCT")));
                    temp2.put("SELL_DET_ID", cursor.getString(cursor.getColumnIndex("SELL_DET_ID")));
                    temp2.put("L1", cursor.getString(cursor.getColumnIndex("L1")).replaceAll("(.{20})", "$1\n"));
                    temp2.put("FACILITY", cursor.getString(cursor.getColumnIndex("FACILITY")));
                    temp2.put("INCOMPLETE", cursor.getString(cursor.getColumnIndex("INCOMPLETE")));
                    temp2.put("COLOR", cursor.getString(cursor.getColumnIndex("COLOR")));
                    temp2.put("COMPLETION_STATUS", cursor.getString(cursor.getColumnIndex("COMPLETION_STATUS")));
                    temp2.put("DET_TIMES", zeroNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex("WORKER_HOURS")))) + "h:" + zeroNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex("WORKER_MINUTES")))) + "m:" + zeroNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex("WORKER_SECONDS")))) + "s");
                    temp2.put("WORKER_HOURS", cursor.getString(cursor.getColumnIndex("WORKER_HOURS")));
                    temp2.put("WORKER_MINUTES", cursor.getString(cursor.getColumnIndex("WORKER_MINUTES")));
                    temp2.put("WORKER_SECONDS", cursor.getString(cursor.getColumnIndex("WORKER_SECONDS")));
                    temp2.put("SECONDS", cursor.getString(cursor.getColumnIndex("SECONDS")));
                    // Product rows always get DISABLED "true", whatever the column holds, while
                    // service rows copy the stored DISABLED value.
                    temp2.put("DISABLED", "true");
                    temp2.put("PHYSICAL_LOCATION", cursor.getString(cursor.getColumnIndex("PHYSICAL_LOCATION")));
                    temp2.put("SELL_DOC_ID", cursor.getString(cursor.getColumnIndex("SELL_DOC_ID")));
                    temp2.put("FROM_SELL_DOC_ID", cursor.getString(cursor.getColumnIndex("FROM_SELL_DOC_ID")));
                    temp2.put("CAR_ID", cursor.getString(cursor.getColumnIndex("CAR_ID")));
                    temp2.put("WORK_START", cursor.getString(cursor.getColumnIndex("WORK_START")));
                    temp2.put("WORK_END", cursor.getString(cursor.getColumnIndex("WORK_END")));
                    temp2.put("IS_CHECKLIST", cursor.getString(cursor.getColumnIndex("IS_CHECKLIST")));
                    temp2.put("SELL_DET_NOTES", cursor.getString(cursor.getColumnIndex("SELL_DET_NOTES")));

                    temp2.put("WORK_START_DATE", cursor.getString(cursor.getColumnIndex("WORK_START_DATE")));
                    temp2.put("WORK_START_TIME", cursor.getString(cursor.getColumnIndex("WORK_START_TIME")));
                    temp2.put("WORK_END_DATE", cursor.getString(cursor.getColumnIndex("WORK_END_DATE")));
                    temp2.put("WORK_END_TIME", cursor.getString(cursor.getColumnIndex("WORK_END_TIME")));

                    if ( cursor.getString(cursor.getColumnIndex("WORK_START_DATE")).equals(cursor.getString(cursor.getColumnIndex("WORK_END_DATE"))) ) {
                        temp2.put("DATE", cursor.getString(cursor.getColumnIndex("WORK_START_DATE")) + " " + cursor.getString(cursor.getColumnIndex("WORK_START_TIME")) + " - " + cursor.getString(cursor.getColumnIndex("WORK_END_TIME")));
                    } else {
                        temp2.put("DATE", cursor.getString(cursor.getColumnIndex("WORK_START_DATE")) + " " + cursor.getString(cursor.getColumnIndex("WORK_START_TIME")) + " - " + cursor.getString(cursor.getColumnIndex("WORK_END_DATE")) + " " + cursor.getString(cursor.getColumnIndex("WORK_END_TIME")));
                    }

                    temp2.put("WEIGHT_TYPE_TRUCK", !cursor.getString(cursor.getColumnIndex("WEIGHT_TYPE_TRUCK")).trim().isEmpty() ? cursor.getString(cursor.getColumnIndex("WEIGHT_TYPE_TRUCK")) : "F");

                    Log.v("SERVICES", temp2.toString());

                    listHash.add(temp2);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } else if ( action.equals("loadChecklistDB") ) {

            // loadChecklistDB returns spare parts first, then checklist lines. Spare parts are the
            // SERVICES_DETS rows whose SERVICE_SELL_DET_ID equals the given SELL_DET_ID, marked
            // SPARE "1" and IS_SUMMARY "0". Checklist lines are the CHECKLISTS rows with that
            // SELL_DET_ID, marked SPARE "0".
            String rawSql = "SELECT SERVICES_DETS.SERVICE_SELL_DET_ID, SERVICES_DETS.SELL_DET_ID, SERVICES_DETS.AMOUNT, SERVICES_DETS.SELL_DET_NOTES, SERVICES_DETS.L1, SERVICES_DETS.CHANGE_STATUS, GOODS.CODE1 " +
                    "FROM SERVICES_DETS LEFT JOIN GOODS ON GOODS.GOOD_ID = SERVICES_DETS.GOOD_ID ";

            // This local action holds the SELL_DET_ID value and hides the field of the same name
            // for the rest of the branch. It is used only in the two WHERE clauses.
            String action = map.get("SELL_DET_ID");

            rawSql = rawSql + "WHERE SERVICES_DETS.SERVICE_SELL_DET_ID = " + sqlNumber(action);

            Log.v("rawSqlCustom", rawSql);

            cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "=", "OR");
            cursor.moveToFirst();

            while ( !cursor.isAfterLast() ) {

                HashMap<String, String> temp2 = new HashMap<>();

                temp2.put("SELL_DET_ID", cursor.getString(cursor.getColumnIndex("SELL_DET_ID")));
                temp2.put("AMOUNT", cursor.getString(cursor.getColumnIndex("AMOUNT")));
                temp2.put("SELL_DET_NOTES", cursor.getString(cursor.getColumnIndex("SELL_DET_NOTES")));
                temp2.put("CHANGE_STATUS", cursor.getString(cursor.getColumnIndex("CHANGE_STATUS")));
                temp2.put("CODE1", cursor.getString(cursor.getColumnIndex("CODE1")));
                temp2.put("SERVICE_SELL_DET_ID", cursor.getString(cursor.getColumnIndex("SERVICE_SELL_DET_ID")));
                temp2.put("SPARE", "1");
                temp2.put("IS_SUMMARY", "0");
                // The spare part label appends the amount in brackets, so L1 "Filter" with AMOUNT
                // 2 becomes "Filter[2]".
                temp2.put("L1", cursor.getString(cursor.getColumnIndex("L1")) + "[" + cursor.getString(cursor.getColumnIndex("AMOUNT")) + "]");

                listHash.add(temp2);
                cursor.moveToNext();
            }
            cursor.close();

            rawSql =  "SELECT SERVICE_CHECKLIST_ID, NUMBER, TITLE, CHECKED, NOTES, IS_TITLE, READ_MEASURE, READ_MEASURE_VALUE " +
                    "  FROM CHECKLISTS WHERE CHECKLISTS.SELL_DET_ID = " + sqlNumber(action);

            cursor = db.fetchRaw(rawSql, new HashMap<String, String>(), "=", "OR");
            cursor.moveToFirst();

            cursor.moveToFirst();

            while ( !cursor.isAfterLast() ) {

                HashMap<String, String> temp2 = new HashMap<>();

                temp2.put("SERVICE_CHECKLIST_ID", cursor.getString(cursor.getColumnIndex("SERVICE_CHECKLIST_ID")));
                // Checklist titles are prefixed with NUMBER and a space and wrap every 50
                // characters, wider than the 20 used elsewhere. TITLE must be non-null for the
                // wrap.
                temp2.put("TITLE", cursor.getString(cursor.getColumnIndex("NUMBER")) + " " + cursor.getString(cursor.getColumnIndex("TITLE")).replaceAll("(.{50})", "$1\n"));
                temp2.put("CHECKED", cursor.getString(cursor.getColumnIndex("CHECKED")));
                temp2.put("NOTES", cursor.getString(cursor.getColumnIndex("NOTES")));
                temp2.put("IS_TITLE", cursor.getString(cursor.getColumnIndex("IS_TITLE")));
                temp2.put("READ_MEASURE", cursor.getString(cursor.getColumnIndex("READ_MEASURE")));
                temp2.put("READ_MEASURE_VALUE", cursor.getString(cursor.getColumnIndex("READ_MEASURE_VALUE")));
                temp2.put("SPARE", "0");
                listHash.add(temp2);
                cursor.moveToNext();
            }
            cursor.close();


        } else if ( action.equals("saveChecklistDB") ) {

            // saveChecklistDB passes only SERVICE_CHECKLIST_ID as the search map to db.update. It
            // writes only those of notes, checked state and measure value that are non-null in the
            // map, and always sets MODIFIED to "1".
            Map<String, String> values = new HashMap<>();
            Map<String, String> searchMap = new HashMap<>();

            searchMap.put("SERVICE_CHECKLIST_ID", map.get("SERVICE_CHECKLIST_ID"));

            if ( map.get("CHECKLIST_NOTES") != null ) {
                values.put("NOTES", map.get("CHECKLIST_NOTES"));
            }

            if ( map.get("CHECKED") != null ) {
                values.put("CHECKED", map.get("CHECKED"));
            }

            if ( map.get("READ_MEASURE_VALUE") != null ) {
                values.put("READ_MEASURE_VALUE", map.get("READ_MEASURE_VALUE"));
            }

            values.put("MODIFIED", "1");

            db.update("CHECKLISTS", values, searchMap, "=", "or");

        } else if ( action.equals("changing_statusDB") ) {

            Map<String, String> values = new HashMap<>();
            Map<String, String> searchMap = new HashMap<>();

            // changing_statusDB writes the new CHANGE_STATUS and MODIFIED "1" to SERVICES_DETS,
            // with SELL_DET_ID from the map as the only search value.
            searchMap.put("SELL_DET_ID", map.get("SELL_DET_ID"));

            values.put("CHANGE_STATUS", map.get("CHANGE_STATUS"));
            values.put("MODIFIED", "1");

            db.update("SERVICES_DETS", values, searchMap,"=", "or");

        } else if ( action.equals("saveNoteDB") ) {

            Map<String, String> values = new HashMap<>();
            Map<String, String> searchMap = new HashMap<>();

            // saveNoteDB updates the note with the given NOTE_ID. For NOTE_ID "0", it inserts a
            // new note under a fresh negative id and records its image files in SEND_FILES.
            // NOTE_ID must be integer text, because it is parsed twice.
            int maxNoteId = -1;

            if ( Integer.parseInt(map.get("NOTE_ID")) != 0 ) {
                maxNoteId = Integer.parseInt(map.get("NOTE_ID"));
            } else {
                // new local notes get negative ids, one below the current minimum
                maxNoteId = -1;
                Map<String, String> temp =  new HashMap<>();
                // MIN is taken over all of CAR_NOTES, not only this document's notes. A minimum of
                // -3 gives -4, and a minimum of 12 leaves -1.
                cursor = db.fetchRaw("SELECT MIN(NOTE_ID) AS NOTE_ID FROM CAR_NOTES", temp, "", "");

                cursor.moveToFirst();
                while ( !cursor.isAfterLast() ) {
                    if ( cursor.getInt(cursor.getColumnIndex("NOTE_ID")) < 0 ) {
                        maxNoteId = cursor.getInt(cursor.getColumnIndex("NOTE_ID"));
                        maxNoteId--;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // The user id comes from the lowercase user_id key, unlike the upper-case keys used
            // for the other values.
            values.put("NOTE", map.get("NOTE"));
            values.put("USER_ID", map.get("user_id"));
            values.put("SELL_DOC_ID", map.get("SELL_DOC_ID"));

            // SERVICE_CHECKLIST_ID is stored only when it is present and not "0".
            if ( map.get("SERVICE_CHECKLIST_ID") != null && !map.get("SERVICE_CHECKLIST_ID").equals("0") ) {
                values.put("SERVICE_CHECKLIST_ID", "" + map.get("SERVICE_CHECKLIST_ID"));
            }

            values.put("NOTE_ID", "" + maxNoteId);
            values.put("MODIFIED", "1");

            HashMap<String, String> tempMap = new HashMap<>();

            tempMap.put("NOTE_ID", "" + maxNoteId);
            // The chosen id is returned as the only row, for example "[{NOTE_ID=-4}]", so the
            // caller learns the id given to a newly inserted note.
            listHash.add(tempMap);

            // The same NOTE_ID test is repeated to choose between update and insert. Only the
            // insert path records files.
            if ( Integer.parseInt(map.get("NOTE_ID")) != 0 ) {
                searchMap.put("NOTE_ID", "" + maxNoteId);
                db.update("CAR_NOTES", values, searchMap, "=", "or");
            } else {
                db.insert("CAR_NOTES", values);

                Log.v("fileList2", fileList.toString());

                for ( int i = 0; i < fileList.size(); i++ ) {

                    Map <String, String> temp2 = new HashMap<>();

                    // MAX is read again on every pass, after the previous insert, so the files get
                    // consecutive ids. With a current maximum of 7, two files get 8 and 9.
                    cursor = db.fetchRaw("SELECT MAX(ANDROID_FILE_ID) AS ANDROID_FILE_ID FROM SEND_FILES", new HashMap<String, String>(), "", "");

                    cursor.moveToFirst();

                    int android_file_id = 1;

                    while ( !cursor.isAfterLast() ) {
                        android_file_id = (cursor.getInt(cursor.getColumnIndex("ANDROID_FILE_ID")) + 1);
                        cursor.moveToNext();
                    }
                    cursor.close();


                    Log.v("fileList2", fileList.get(i).toString());

                    temp2.put("NOTE_ID", "" + maxNoteId);
                    temp2.put("FILE_NAME", fileList.get(i));

                    if ( angles.size() > 0 ) {
                        temp2.put("ANGLE", angles.get(i));
                    }

                    temp2.put("FROMTYPE", "CAMERA");
                    // Each file row is linked to the note through NOTE_ID and marked FROMTYPE
                    // "CAMERA".
                    temp2.put("ANDROID_FILE_ID", "" + android_file_id);

                    db.insert("SEND_FILES", temp2);

                }
            }

        } else if ( action.equals("loadNotes") ) {

            if ( db.allowOperate() ) {

                listHash = new ArrayList<HashMap<String, String>>();

                Map temp = new HashMap<>();

                // Notes are selected by the caller's SF_SELL_DOC_ID value, placed under the
                // SELL_DOC_ID key of the filter.
                temp.put("SELL_DOC_ID", map.get("SF_SELL_DOC_ID"));

                cursor = db.fetch("CAR_NOTES", new String[] {"_id", "IMAGE_URLS", "FULL_NAME", "ENTERED", "CAR", "TITLE", "NOTE_ID", "FILE_COUNT", "USER_ID", "CAR_ID", "CLIENT_ID", "SELL_DOC_ID", "SELL_DET_ID", "NOTE", "SERVICE_CHECKLIST_VALUE_ID"}, temp, "=", "and");

                cursor.moveToFirst();

                while ( !cursor.isAfterLast() ) {

                    HashMap<String, String> temp2 = new HashMap<>();

                    temp2.put("NOTE_ID", cursor.getString(cursor.getColumnIndex("NOTE_ID")));
                    temp2.put("USER_ID", cursor.getString(cursor.getColumnIndex("USER_ID")));
                    temp2.put("CAR_ID", cursor.getString(cursor.getColumnIndex("CAR_ID")));
                    temp2.put("CLIENT_ID", cursor.getString(cursor.getColumnIndex("CLIENT_ID")));
                    temp2.put("SELL_DOC_ID", cursor.getString(cursor.getColumnIndex("SELL_DOC_ID")));
                    temp2.put("SELL_DET_ID", cursor.getString(cursor.getColumnIndex("SELL_DET_ID")));
                    temp2.put("NOTE", cursor.getString(cursor.getColumnIndex("NOTE")));
                    temp2.put("SERVICE_CHECKLIST_VALUE_ID", cursor.getString(cursor.getColumnIndex("SERVICE_CHECKLIST_VALUE_ID")));
                    temp2.put("FILE_COUNT", cursor.getString(cursor.getColumnIndex("FILE_COUNT")));

                    // EXTRA_INFO starts with FULL_NAME, a space, an opening parenthesis and
                    // ENTERED. CAR and TITLE are added in their own parentheses only when
                    // non-empty, so both must be non-null for the length checks.
                    String titleText = cursor.getString(cursor.getColumnIndex("FULL_NAME")) + " (" + cursor.getString(cursor.getColumnIndex("ENTERED"));

                    if ( cursor.getString(cursor.getColumnIndex("CAR")).length() > 0 ) {
                        titleText = titleText + " (" + cursor.getString(cursor.getColumnIndex("CAR")) + ")";
                    }

                    if ( cursor.getString(cursor.getColumnIndex("TITLE")).length() > 0 ) {
                        titleText = titleText + " (" + cursor.getString(cursor.getColumnIndex("TITLE")) + ")";
                    }

                    temp2.put("EXTRA_INFO", titleText);
                    temp2.put("IMAGE_URLS", cursor.getString(cursor.getColumnIndex("IMAGE_URLS")));
                    temp2.put("CAR", cursor.getString(cursor.getColumnIndex("CAR")));

                    listHash.add(temp2);
                    cursor.moveToNext();

                }
                cursor.close();

                Log.v("listHashNotes", listHash.toString());

            }

        } else if ( action.equals("getCarsDB") ) {

            if ( db.allowOperate() ) {

                String rawSQL = "SELECT CARS.*, CLIENTS.CLIENT_NAME FROM CARS LEFT JOIN CLIENTS ON CARS.CAR_CLIENT_ID = CLIENTS.CLIENT_ID";

                // An NFC value other than "0" takes precedence over BARCODE, and each adds its own
                // WHERE clause. Only when neither is set is the caller's map handed to fetchRaw as
                // the filter.
                if ( map.get("NFC") != null  && !map.get("NFC").equals("0") ) {
                    rawSQL = rawSQL + " WHERE (CARS.NFC = '" + sqlEscape(map.get("NFC")) + "' OR CARS.NFC = '" + sqlEscape(map.get("NFC_REVERSE")) + "' OR CARS.NFC = '" + sqlEscape(map.get("NFC_DECIMAL")) + "' OR CARS.NFC = '" + sqlEscape(map.get("NFC_DECIMAL_REVERSE")) + "' )";
                    cursor = db.fetchRaw(rawSQL, new HashMap<String, String>(), "LIKE", "OR");
                } else if ( map.get("BARCODE") != null  && !map.get("BARCODE").equals("0") ) {
                    rawSQL = rawSQL + " WHERE (CARS.BARCODE = '" + sqlEscape(map.get("BARCODE")) + "' )";
                    cursor = db.fetchRaw(rawSQL, new HashMap<String, String>(), "LIKE", "OR");
                } else {
                    cursor = db.fetchRaw(rawSQL, map, "LIKE", "OR");
                }

                Log.v("rawSqlBarcode", rawSQL);

                cursor.moveToFirst();

                listHash = new ArrayList<HashMap<String, String>>();

                while ( !cursor.isAfterLast() ) {
                    HashMap<String, String> temp = new HashMap<>();
                    temp.put("CAR_ID", cursor.getString(cursor.getColumnIndex("CAR_ID")));
                    // CAR_MARKA, CAR_MODELIS, CAR_NR, CLIENT_NAME and BARCODE are stored with a
                    // leading space; the ids and MIXED_NAME are not.
                    temp.put("CAR_MARKA", " " + cursor.getString(cursor.getColumnIndex("CAR_MARKA")));
                    temp.put("CAR_MODELIS", " " + cursor.getString(cursor.getColumnIndex("CAR_MODELIS")));
                    temp.put("CAR_NR", " " + cursor.getString(cursor.getColumnIndex("CAR_NR")));
                    temp.put("CAR_CLIENT_ID", cursor.getString(cursor.getColumnIndex("CAR_CLIENT_ID")));
                    temp.put("CLIENT_NAME", " " + cursor.getString(cursor.getColumnIndex("CLIENT_NAME")));
                    temp.put("BARCODE", " " + cursor.getString(cursor.getColumnIndex("BARCODE")));

                    // MIXED_NAME joins make, model and plate with ", ". Make "M", model "X" and
                    // plate "N" give "M, X, N", and an empty make with model "X" and plate "N"
                    // gives "X, N". All three columns must be non-null for the equals checks.
                    String mixedName = "";

                    if ( !cursor.getString(cursor.getColumnIndex("CAR_MARKA")).equals("") ) {
                        mixedName = mixedName + cursor.getString(cursor.getColumnIndex("CAR_MARKA"));
                    }

                    if ( mixedName.isEmpty() && !cursor.getString(cursor.getColumnIndex("CAR_MODELIS")).equals("") ) {
                        mixedName = mixedName + cursor.getString(cursor.getColumnIndex("CAR_MODELIS"));
                    } else {
                        mixedName = mixedName + ", " + cursor.getString(cursor.getColumnIndex("CAR_MODELIS"));
                    }

                    if ( mixedName.isEmpty() && !cursor.getString(cursor.getColumnIndex("CAR_NR")).equals("") ) {
                        mixedName = mixedName + cursor.getString(cursor.getColumnIndex("CAR_NR"));
                    } else {
                        mixedName = mixedName + ", " + cursor.getString(cursor.getColumnIndex("CAR_NR"));
                    }

                    temp.put("MIXED_NAME", mixedName);
                    listHash.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();

            }

        }

        // Ends the transaction begun at the top and closes the database for every action, after
        // the branch has closed its own cursors.
        db.closeTransaction();
        db.close();

        // The returned text is the list's toString, for example "[]" when nothing was added.
        // listHash itself is what onPostExecute passes on as structured data.
        return listHash.toString();
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private String sqlEscape(String value) {
        // "O'Neil" gives "O''Neil". A null value returns null, which string concatenation writes
        // into the SQL as the word null.
        return value == null ? null : value.replace("'", "''");
    }

    // numeric values are written as they are, anything else as a quoted SQL string literal
    private String sqlNumber(String value) {
        // A null value becomes the SQL keyword null, so a condition such as CLIENT_ID = null
        // matches no rows.
        if ( value == null ) {
            return "null";
        }
        String trimmed = value.trim();
        // The pattern accepts an optional minus, digits and an optional decimal part, so " 7 "
        // gives 7, "-1" gives -1 and "3.5" gives 3.5. Text such as "1e3" or "12a" becomes a quoted
        // literal like '12a', and the quoted form uses the untrimmed value.
        return trimmed.matches("-?\\d+(\\.\\d+)?") ? trimmed : "'" + sqlEscape(value) + "'";
    }

    /**
     * Replaces each listed accented letter with a plain one, one pair at a time, so "Šķ" becomes
     * "Sk"; other characters are left unchanged. str must be non-null.
     */
    public String slug(String str) {

        String[][] replace = {
                {"Ā" , "A"},
                {"Č" , "C"},
                {"Ē" , "E"},
                {"Ģ" , "G"},
                {"Ī" , "I"},
                {"Ķ" , "K"},
                {"Ļ" , "L"},
                {"Ņ" , "N"},
                {"Š" , "S"},
                {"Ū" , "U"},
                {"Ž" , "Z"},
                {"Ō" , "O"},
                {"Ŗ" , "r"},
                {"ā" , "a"},
                {"č" , "c"},
                {"ē" , "e"},
                {"ģ" , "g"},
                {"ī" , "i"},
                {"ķ" , "k"},
                {"ļ" , "l"},
                {"ņ" , "n"},
                {"š" , "s"},
                {"ū" , "u"},
                {"ž" , "z"}};


        for(int i = 0; i < replace.length; i++) {
            str = str.replace(replace[i][0], replace[i][1]);
        }

        return str;
    }

    /**
     * Pads a value below 10 with one leading zero, so 7 gives "07" and 12 gives "12". It formats
     * the hour, minute and second parts of DET_TIMES.
     */
    public String zeroNumber(int number) {

        return number < 10 ? "0" + number : "" + number;

    }

    /**
     * Replaces the file name list read by the saveNoteDB branch. It must be called before execute,
     * because doInBackground reads the list on a background thread.
     */
    public void putFileList(ArrayList<String> fileList) {
        this.fileList = fileList;
    }

    /**
     * Replaces the angle list paired with fileList by index. Like putFileList, it must be called
     * before execute.
     */
    public void putAngles(ArrayList<String> angles) {
        this.angles = angles;
    }

}
