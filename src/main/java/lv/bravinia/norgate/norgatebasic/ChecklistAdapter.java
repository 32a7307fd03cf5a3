/*
 * Renders a list of checklist rows and spare-part rows from string maps, and turns taps on their
 * controls into saves. Each save goes to the local path (Background) when offline is "1", and to
 * the network path (Request) otherwise. Both paths name this adapter as delegate, and
 * processFinish picks its branch by the request name. That branch recolours the row, writes the
 * new status into listHash, opens the notes screen for a non-"D" status, runs the serial-number
 * picker or starts a BackgroundSync. Click handlers and processFinish share state through fields
 * set before each request: global_position, global_CHECKED, NOTE, NOTE_TYPE, global_amount,
 * global_sell_det_id and the shared request map.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistAdapter extends BaseAdapter implements AsyncResponse{
    /**
     * "1" sends saves down the local Background path; any other value sends them down the network
     * Request path.
     */
    String offline;
    /**
     * Text from the last notes dialog, handed to the notes screen when processFinish opens it.
     */
    String NOTE;
    /**
     * "NOTES" or "TASK", set by the last status click or notes save. The saveChecklist reply is
     * handled only when this is not "TASK", and the saveChecklistDB reply only when it is "NOTES".
     */
    String NOTE_TYPE = "NOTES";
    Context context;
    /**
     * One map of string columns per row. getView reads it, and handlers write CHECKED,
     * CHANGE_STATUS and READ_MEASURE_VALUE back so that redrawn rows show the latest values.
     */
    List<HashMap<String, String>> listHash;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater=null;
    /**
     * "1" disables every status button, measure field and spinner, leaving rows read-only.
     */
    String IS_SUMMARY = "0";
    /**
     * Row index of the last action, read later by processFinish. The offline checklist branch
     * resets it to 0 after use.
     */
    int global_position = 0;
    /**
     * Status waiting for an offline save. Empty means nothing is pending, so the saveChecklistDB
     * branch skips its work, as it does after a measure save, which never sets this.
     */
    String global_CHECKED = "";
    /**
     * AMOUNT of the spare row whose serial numbers are being chosen. It is rounded to the exact
     * number of serials that must be ticked.
     */
    Float global_amount = Float.valueOf(0);
    int sell_det_id = 0;
    /**
     * SELL_DET_ID of that spare row, sent with the saveSerialNumbers request.
     */
    int global_sell_det_id = 0;
    /**
     * Read once from preferences. It is passed to the notes screen and tested in the spinner
     * handler to decide whether serial numbers are asked for.
     */
    private String host;
    private int user_id;
    /**
     * Shared request parameters reused by every online save. Keys put here stay in place for later
     * requests unless they are overwritten or removed.
     */
    Map<String,String> map = new HashMap<String,String>();
    /**
     * Screen view that holds listView_checklists. It is used to find row views and as the Snackbar
     * anchor.
     */
    View view;
    LinearLayout myGallery;
    ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
    View SpareView;
    View ChecklistView;
    public Uri imageUri;
    /**
     * Screen diagonal in inches, computed once and compared with 6.5 in getView to pick the row
     * layout.
     */
    double diagonalInches = (double)0;

    /**
     * Reads host and user_id from the "MyPrefsFile" preferences; when they are absent, the
     * defaults are "" and 0.
     */
    public ChecklistAdapter(Context mContext, View view, List<HashMap<String, String>> listHash, String IS_SUMMARY, String offline) {
        SharedPreferences settings = mContext.getSharedPreferences("MyPrefsFile", 0);
        host = settings.getString("host", "");
        user_id = settings.getInt("user_id", 0);
        context=mContext;
        this.listHash=listHash;
        this.IS_SUMMARY = IS_SUMMARY;
        this.view = view;
        this.offline = offline;
        // Seeds the shared map so every online save through it carries user_id.
        map.put("user_id", user_id+"");

        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm=context.getResources().getDisplayMetrics();
        // Inches per side are pixels divided by dots per inch. For example, 1080 px at 420 dpi is
        // about 2.57 in and 1920 px is about 4.57 in, giving a diagonal of about 5.24, which is
        // below 6.5 and selects the compact layout.
        float w=dm.widthPixels/dm.xdpi;
        float h=dm.heightPixels/dm.ydpi;
        diagonalInches= Math.sqrt(w*w + h*h);
    }

    @Override
    public void processFinish(String output, String name, List<HashMap<String, String>> listLink) throws JSONException {
        // Puts user_id back so later online saves through the shared map still carry it.
        map.put("user_id", user_id+"");
        if (name.equals("saveChecklist")) {
            try {
                Log.v("newMap", map.toString());
                Log.v("position2", NOTE_TYPE);
                // Replies to TASK notes change nothing on screen.
                if (!NOTE_TYPE.equals("TASK")) {
                    Log.v("position2", output);
                    // The reply is expected as {"response":{success, position, CHECKED,
                    // MAIL_SENT}}. A missing key or a non-numeric success or position throws, and
                    // the catch below leaves the row as it was.
                    JSONObject jsonparser = new JSONObject(output);
                    jsonparser = jsonparser.getJSONObject("response");
                    Log.v("position2", jsonparser.toString());

                    int success = Integer.parseInt(jsonparser.getString("success"));
                    Log.v("position2", "newPos");
                    // The row is found by the position echoed in the reply, which is the
                    // "position" value sent with the request, not by global_position.
                    int newPos = Integer.parseInt(jsonparser.getString("position"));
                    Log.v("position2", newPos + "");
                    String CHECKED = jsonparser.getString("CHECKED");
                    String MAIL_SENT = jsonparser.getString("MAIL_SENT");

                    View positionView = getViewByPosition(newPos, (ListView) view.findViewById(R.id.listView_checklists));
                    // Exactly one of the three cells is coloured for "D", "U" or "P". Any other
                    // value leaves the colours unchanged.
                    if (CHECKED.equals("D")) {
                        //check
                        positionView.findViewById(R.id.D_TYPE).setBackgroundColor(Color.GREEN);
                        positionView.findViewById(R.id.U_TYPE).setBackgroundColor(Color.WHITE);
                        positionView.findViewById(R.id.P_TYPE).setBackgroundColor(Color.WHITE);
                    } else if (CHECKED.equals("U")) {
                        //wrong
                        positionView.findViewById(R.id.D_TYPE).setBackgroundColor(Color.WHITE);
                        positionView.findViewById(R.id.U_TYPE).setBackgroundColor(Color.RED);
                        positionView.findViewById(R.id.P_TYPE).setBackgroundColor(Color.WHITE);
                    } else if (CHECKED.equals("P")) {
                        //minus
                        positionView.findViewById(R.id.D_TYPE).setBackgroundColor(Color.WHITE);
                        positionView.findViewById(R.id.U_TYPE).setBackgroundColor(Color.WHITE);
                        positionView.findViewById(R.id.P_TYPE).setBackgroundColor(Color.YELLOW);
                    }
                    // Keeps the backing data in step so the status survives when the row is
                    // redrawn.
                    listHash.get(newPos).put("CHECKED", CHECKED);
                    // A status other than "D" opens the notes screen, reusing the reply's success
                    // number as NOTE_ID.
                    if (!CHECKED.equals("D")) {
                        Intent notes = new Intent(context, notesactivity.class);
                        notes.putExtra("NOTE_ID", success);
                        notes.putExtra("NOTE", NOTE);
                        notes.putExtra("host", host);
                        notes.putExtra("SELL_DOC_ID", 0);
                        notes.putExtra("user_id", user_id);
                        notes.putExtra("urls", "");
                        context.startActivity(notes);
                    }
                    // "N" means the server reported that the mail went out unsent.
                    if (MAIL_SENT.equals("N")) {
                        String text = context.getResources().getString(R.string.email_not_sent);

                        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            } catch (Exception e) {}

        } else if (name.equals("changing_status")) {
            try {

                // A success of 0 warns with a Snackbar. Whether the reply succeeds, fails or
                // cannot be parsed, a full table sync still starts.
                JSONObject jsonparser = new JSONObject(output);
                jsonparser = jsonparser.getJSONObject("response");

                int success = Integer.parseInt(jsonparser.getString("success"));
                if (success == 0) {
                    Snackbar moveBack = Snackbar.make(view, R.string.cannot_change_status, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    moveBack.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.norgate_orange));
                    moveBack.show();
                }

                BackgroundSync bs = new BackgroundSync(context, false);
                bs.executeAllTableSync();
            } catch (Exception e) {
                Toast.makeText(context, R.string.cannot_change_status, Toast.LENGTH_LONG).show();
                BackgroundSync bs = new BackgroundSync(context, false);
                bs.executeAllTableSync();
            }
        } else if (name.equals("changing_statusDB")) {
            // An offline status change needs no reply handling, only a sync.
            BackgroundSync bs = new BackgroundSync(context, false);
            bs.executeAllTableSync();
        } else if (name.equals("saveChecklistDB")) {
            // Requires a pending status from an offline D, U or P save with NOTE_TYPE "NOTES".
            // Measure saves and TASK notes fall through untouched.
            if (NOTE_TYPE.equals("NOTES") && !global_CHECKED.equals("")) {
                // Offline requests carry no usable reply, so the row comes from the index stored
                // at click time.
                int newPos = global_position;
                Log.v("globalposition", newPos+"");
                Log.v("globalposition", listHash.get(newPos).toString()+"");
                String CHECKED = global_CHECKED;
                View positionView = getViewByPosition(newPos, (ListView) view.findViewById(R.id.listView_checklists));
                if (CHECKED.equals("D")) {
                    //check
                    positionView.findViewById(R.id.D_TYPE).setBackgroundColor(Color.GREEN);
                    positionView.findViewById(R.id.U_TYPE).setBackgroundColor(Color.WHITE);
                    positionView.findViewById(R.id.P_TYPE).setBackgroundColor(Color.WHITE);
                } else if (CHECKED.equals("U")) {
                    //wrong
                    positionView.findViewById(R.id.D_TYPE).setBackgroundColor(Color.WHITE);
                    positionView.findViewById(R.id.U_TYPE).setBackgroundColor(Color.RED);
                    positionView.findViewById(R.id.P_TYPE).setBackgroundColor(Color.WHITE);
                } else if (CHECKED.equals("P")) {
                    //minus
                    positionView.findViewById(R.id.D_TYPE).setBackgroundColor(Color.WHITE);
                    positionView.findViewById(R.id.U_TYPE).setBackgroundColor(Color.WHITE);
                    positionView.findViewById(R.id.P_TYPE).setBackgroundColor(Color.YELLOW);
                }
                // Saves the status into listHash so that a redrawn row, not just the possibly
                // detached view, shows it.
                listHash.get(newPos).put("CHECKED", CHECKED);
                DBManager db = new DBManager(context);
                db.open();
                Cursor cursor = null;

                // Two lookups lead from the checklist row to its SELL_DET_ID and then to its
                // SELL_DOC_ID. Each loop keeps the last matching row, and when no row matches the
                // value stays "0".
                cursor = db.fetchRaw("SELECT SELL_DET_ID FROM CHECKLISTS WHERE SERVICE_CHECKLIST_ID = " + sqlValue(listHash.get(newPos).get("SERVICE_CHECKLIST_ID")), new HashMap<String, String>(), "", "");
                cursor.moveToFirst();
                String SELL_DET_ID = "0";
                while (!cursor.isAfterLast()) {
                    SELL_DET_ID = cursor.getString(cursor.getColumnIndex("SELL_DET_ID"));
                    cursor.moveToNext();
                }
                cursor.close();

                cursor = db.fetchRaw("SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = " + sqlValue(SELL_DET_ID), new HashMap<String, String>(), "", "");
                cursor.moveToFirst();
                String SELL_DOC_ID = "0";
                while (!cursor.isAfterLast()) {
                    SELL_DOC_ID = cursor.getString(cursor.getColumnIndex("SELL_DOC_ID"));
                    cursor.moveToNext();
                }
                cursor.close();

                db.close();
                Log.v("SELL_DOC_ID", SELL_DOC_ID);

                // SELL_DOC_ID is parsed as an int for the notes screen, so a non-numeric column
                // value would throw here.
                if (!CHECKED.equals("D")) {
                    Intent notes = new Intent(context, notesactivity.class);
                    notes.putExtra("NOTE_ID", 0);
                    notes.putExtra("NOTE", NOTE);
                    notes.putExtra("host", host);
                    notes.putExtra("SELL_DOC_ID", Integer.parseInt(SELL_DOC_ID));
                    notes.putExtra("user_id", user_id);
                    notes.putExtra("offline", offline);
                    notes.putExtra("SERVICE_CHECKLIST_ID", listHash.get(newPos).get("SERVICE_CHECKLIST_ID"));
                    notes.putExtra("urls", "");
                    context.startActivity(notes);
                }
                // Clears the pending state so a later saveChecklistDB reply, such as one from a
                // measure save, does not repeat this work.
                global_CHECKED = "";
                global_position = 0;
            }
        } else if (name.equals("getSerialNumbers")) {
            // The float amount is rounded to a whole count: for example, 2.0 needs 2 serials and
            // 2.5 needs 3.
            int global_am = Math.round(global_amount);
            // The reply is {"response":[{SER_NR_ID, STOCK_ID, SER_NR}, ...]}. Each entry starts
            // unticked ("0") and enabled ("0").
            JSONObject jsonparser = new JSONObject(output);
            final JSONArray array = jsonparser.getJSONArray("response");
            List<Map<String, String>> newList = new ArrayList<Map<String, String>>();


            for (int i = 0; i < array.length(); i++) {
                Map<String, String> map2 = new HashMap<String, String>();
                map2.put("SER_NR_ID", array.getJSONObject(i).getString("SER_NR_ID"));
                map2.put("STOCK_ID", array.getJSONObject(i).getString("STOCK_ID"));
                map2.put("SER_NR", array.getJSONObject(i).getString("SER_NR"));
                map2.put("CHECKED", "0");
                map2.put("DISABLED", "0");
                newList.add(map2);
            }


            // An empty list shows no dialog and saves nothing for this status change.
            if (array.length() > 0) {
                String text = context.getResources().getString(R.string.serial_no);
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View layout = inflater.inflate(R.layout.spare_ser_nrs, null);
                builder.setMessage(text).setView(layout)
                        .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            // Cancel puts the spinner back to the stored status and clears the grey row
                            // background, undoing the status choice that opened this dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs on Cancel, after the spinner had already moved to the new
                                // status.
                                ListView listview = (ListView) view.findViewById(R.id.listView_checklists);
                                Log.v("setNegativeButton",global_position+"");
                                View positionView = getViewByPosition(global_position, listview);
                                Spinner spare_status = (Spinner) positionView.findViewById(R.id.spare_status);

                                // Finds the spinner index of the row's stored status in the
                                // change_status list.
                                int spare_pos = change_status.indexOf(listHash.get(global_position).get("CHANGE_STATUS"));
                                spare_status.setSelection(spare_pos);

                                positionView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                spare_status.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        })
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false);
                // The positive button exists only once the dialog has been shown, so show() must
                // come before getButton() below.
                final AlertDialog alert = builder.create();
                alert.show();

                // Replaces the default handler so the dialog stays open until enough serial numbers are selected
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        java.util.Map<String, String> map2;
                        // Counts the ticked serials again at press time, because newList is the
                        // only record of the ticks.
                        int countCheck = 0;
                        for (int i = 0; i < newList.size(); i++) {
                            if (newList.get(i).get("CHECKED").equals("1")) {
                                countCheck = countCheck + 1;
                            }
                        }
                        // The count must match exactly. For example, AMOUNT 3 with 2 ticked keeps
                        // the dialog open and shows a toast ending in "(3)".
                        if (global_am == countCheck) {
                            Map<String, String> map = new HashMap<String, String>();
                            map2 = map;
                            map2.put("SELL_DET_ID", global_sell_det_id+"");
                            List serNrs = new ArrayList();
                            // Selected ids are joined, each followed by "///". For example, ids 11
                            // and 12 give "11///12///".
                            String SER_NR = "";
                            for (int i = 0; i < newList.size(); i++) {
                                if (newList.get(i).get("CHECKED").equals("1")) {
                                    serNrs.add(newList.get(i).get("SER_NR_ID"));
                                    SER_NR = SER_NR + newList.get(i).get("SER_NR_ID") + "///";
                                }
                            }
                            map2.put("SER_NR", SER_NR);
                            // Uses USER_ID, not the shared map's user_id key, because this request
                            // is built on its own new map.
                            map2.put("USER_ID", user_id + "");

                            // The saveSerialNumbers branch of processFinish recolours the row once
                            // this request answers.
                            Request req19 = new Request("saveSerialNumbers", map2, context, true, context.getString(R.string.save_serial_numbers), true);
                            req19.delegate = ChecklistAdapter.this;
                            req19.execute();

                            // The dialog closes only after a valid selection has been sent.
                            alert.dismiss();
                        } else {
                            Toast toast = Toast.makeText(context, context.getString(R.string.select_serial_numbers)+" (" + global_am + ") ", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });

                // Found through the dialog, because the layout is attached only after show().
                ListView listv = (ListView) alert.findViewById(R.id.listview_spare_ser_nr);
                String[] from = {"SER_NR_ID", "SER_NR"};
                int[] to = {R.id.SER_NR_ID, R.id.SER_NR};
                SimpleAdapter adapter2 = new SimpleAdapter(context, newList, R.layout.listview_spare_ser_nr, from, to) {

                    // SimpleAdapter fills only the two text fields, so the checkbox and the grey
                    // state are set here from newList on every redraw.
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        String CHECKED = newList.get(position).get("CHECKED");
                        CheckBox isChecked = (CheckBox) view.findViewById(R.id.isChecked);
                        if (CHECKED.equals("1")) {
                            isChecked.setChecked(true);
                        } else {
                            isChecked.setChecked(false);
                        }
                        Log.v("countCheckTriggering", newList.get(position).toString()+"");
                        // A disabled row is greyed and its checkbox cannot be ticked directly.
                        // Enabled rows get a white background and a usable checkbox.
                        if (newList.get(position).get("DISABLED").equals("1")) {
                            view.setBackgroundColor(Color.parseColor("#DDDDDD"));
                            isChecked.setEnabled(false);
                        } else {
                            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            isChecked.setVisibility(View.VISIBLE);
                            isChecked.setEnabled(true);
                        }
                        return view;
                    }
                };
                listv.setAdapter(adapter2);
                final ListView finalListv = listv;
                listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CheckBox isChecked = (CheckBox) view.findViewById(R.id.isChecked);
                        if (isChecked.isChecked()) {
                            isChecked.setChecked(false);
                            newList.get(position).put("CHECKED","0");
                        } else {
                            if (newList.get(position).get("DISABLED").equals("0")) {
                                isChecked.setChecked(true);
                                newList.get(position).put("CHECKED","1");
                            }
                        }

                        // Recounts after each tap to decide whether the limit has been reached.
                        int countCheck = 0;
                        for (int i = 0; i < newList.size(); i++) {
                            if (newList.get(i).get("CHECKED").toString().equals("1")) {
                                countCheck = countCheck + 1;
                            }
                        }
                        Log.v("countCheckglobal_am", global_am+"");
                        Log.v("countCheck", countCheck+"");
                        // Once the required count is reached, every unticked row is disabled.
                        // Below it, all rows are enabled again. For example, with 2 required,
                        // ticking two greys the rest, and unticking one re-enables them all.
                        if (countCheck >= global_am) {
                            for (int i = 0; i < newList.size(); i++) {
                                if (newList.get(i).get("CHECKED").equals("0"))
                                    newList.get(i).put("DISABLED","1");
                            }
                            builder.setPositiveButton(context.getString(R.string.accepting), null);
                        } else {
                            for (int i = 0; i < newList.size(); i++) {
                                newList.get(i).put("DISABLED", "0");
                            }

                        }
                        Log.v("countCheck", newList+"");
                        // Redraws the visible rows so the new CHECKED and DISABLED values show.
                        finalListv.invalidateViews();
                    }
                });
            }
        } else if (name.equals("saveSerialNumbers")) {

            // After serial numbers are saved, colours the row from the spinner's current choice:
            // white for "" or "M", grey for any other status.
            ListView listview = (ListView) view.findViewById(R.id.listView_checklists);
            View positionView = getViewByPosition(global_position, listview);
            Spinner spare_status = (Spinner) positionView.findViewById(R.id.spare_status);
            if (change_status.get(spare_status.getSelectedItemPosition()).equals("") || change_status.get(spare_status.getSelectedItemPosition()).equals("M")) {
                positionView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                spare_status.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                positionView.setBackgroundColor(Color.parseColor("#DDDDDD"));
                spare_status.setBackgroundColor(Color.parseColor("#DDDDDD"));
            }
        }
    }

    @Override
    public int getCount() {
        // One row per map in listHash.
        return listHash.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself. Row data is read from listHash directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Maps a spinner index to a status code and back through indexOf. For example, index 1 is "C"
     * and "" is index 0, so the order of this list defines that mapping.
     */
    ArrayList<String> change_status = new ArrayList<String>() {{
        add("");
        add("C");
        add("M");
        add("B");
        add("N");
        add("S");
        add("P");
        add("R");

    }};


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final View vi;
        if (listHash.get(position) != null && listHash.get(position).get("SPARE") != null) {
            if (listHash.get(position).get("SPARE").equals("0")) {
                if (diagonalInches >= 6.5) {
                    vi = inflater.inflate(R.layout.checklist_list, null);

                } else {
                    vi = inflater.inflate(R.layout.checklist_list_min, null);

                }
                TextView checklist_id = (TextView)vi.findViewById(R.id.checklist_id);
                TextView title = (TextView)vi.findViewById(R.id.title);
                TextView READ_MEASURE = (TextView)vi.findViewById(R.id.READ_MEASURE);
                TableRow tableRowTimes = (TableRow)vi.findViewById(R.id.tableRowTimes);
                TextView D_TYPE = (TextView)vi.findViewById(R.id.D_TYPE);
                TextView U_TYPE = (TextView)vi.findViewById(R.id.U_TYPE);
                TextView P_TYPE = (TextView)vi.findViewById(R.id.P_TYPE);
                // The measure value is shown only when READ_MEASURE is "1".
                if (listHash.get(position).get("READ_MEASURE").equals("1")) {
                    READ_MEASURE.setVisibility(View.VISIBLE);
                    READ_MEASURE.setText(listHash.get(position).get("READ_MEASURE_VALUE"));
                } else {
                    READ_MEASURE.setVisibility(View.GONE);
                }

                // SERVICE_CHECKLIST_ID, TITLE, IS_TITLE and CHECKED must be present in the map, or
                // trim and parseInt throw.
                checklist_id.setText(listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());
                title.setText(listHash.get(position).get("TITLE"));
                 // A positive IS_TITLE hides the status buttons, so the row acts as a heading.
                 if (Integer.parseInt(listHash.get(position).get("IS_TITLE")) > 0) {
                    tableRowTimes.setVisibility(View.GONE);
                } else {
                    tableRowTimes.setVisibility(View.VISIBLE);
                }

                final String CHECKED = listHash.get(position).get("CHECKED").trim();
                if (CHECKED.equals("D")) {
                    //check
                    D_TYPE.setBackgroundColor(Color.GREEN);
                    U_TYPE.setBackgroundColor(Color.WHITE);
                    P_TYPE.setBackgroundColor(Color.WHITE);
                } else if (CHECKED.equals("U")) {
                    //wrong
                    D_TYPE.setBackgroundColor(Color.WHITE);
                    U_TYPE.setBackgroundColor(Color.RED);
                    P_TYPE.setBackgroundColor(Color.WHITE);
                } else if (CHECKED.equals("P")) {
                    //minus
                    D_TYPE.setBackgroundColor(Color.WHITE);
                    U_TYPE.setBackgroundColor(Color.WHITE);
                    P_TYPE.setBackgroundColor(Color.YELLOW);
                }

                // Tapping the green cell marks the item done with no notes dialog.
                D_TYPE.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The shared fields are set before either path, because the offline reply
                        // reads global_position and global_CHECKED.
                        global_position = position;
                        global_CHECKED = "D";
                        NOTE_TYPE = "NOTES";
                        // Offline saves go through Background with a fresh map. Online saves use
                        // the shared map, after clearing the notes, note type and measure left
                        // over from earlier saves.
                        if (offline.equals("1")) {
                            // A local map shadows the shared one, so an offline save sends only
                            // these three keys.
                            Map<String, String> map = new HashMap<>();
                            map.put("CHECKED", "D");
                            map.put("position", "" + position);
                            map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());

                            Background req29 = new Background("saveChecklistDB", map, context, view, context.getString(R.string.loading_checklist), true);
                            req29.delegate = ChecklistAdapter.this;
                            req29.execute();
                        } else {
                            map.remove("CHECKLIST_NOTES");
                            map.remove("NOTES_TYPE");
                            map.remove("READ_MEASURE_VALUE");
                            map.put("CHECKED", "D");
                            map.put("position", "" + position);
                            global_position = position;
                            map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());
                            // The saveChecklist branch of processFinish recolours the row from the
                            // reply.
                            Request req9 = new Request("saveChecklist", map, context, true, context.getString(R.string.changing_checklist_status), true);
                            req9.delegate = ChecklistAdapter.this;
                            req9.execute();
                        }
                    }
                });

                // Tapping the red cell opens a notes dialog, and the save happens only after Save
                // is pressed.
                U_TYPE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View layout = inflater.inflate(R.layout.showchecklistnotes, null);

                        String text = context.getResources().getString(R.string.events);
                        builder.setMessage(text).setView(layout)
                                .setCancelable(false);
                        final AlertDialog alert = builder.create();
                        alert.show();

                        Button SAVE_NOTES = (Button) layout.findViewById(R.id.save_notes);
                        SAVE_NOTES.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Spinner checklist_notes_type = (Spinner) layout.findViewById(R.id.checklist_notes_type);
                                // Any spinner choice past the first is a TASK. The type is written
                                // into the shared map even on the offline path, and NOTE_TYPE
                                // decides whether the reply updates the row.
                                if (checklist_notes_type.getSelectedItemPosition() > 0) {
                                    map.put("NOTES_TYPE", "TASK");
                                    NOTE_TYPE = "TASK";
                                } else {
                                    map.put("NOTES_TYPE", "NOTES");
                                    NOTE_TYPE = "NOTES";
                                }
                                if (offline.equals("1")) {
                                    // Local map for the offline save. NOTE and global_CHECKED are
                                    // set so the saveChecklistDB branch can colour the row and
                                    // open the notes screen.
                                    Map<String, String> map = new HashMap<>();
                                    global_position = position;
                                    global_CHECKED = "U";
                                    EditText CHECKLIST_NOTES = (EditText) layout.findViewById(R.id.checklist_notes);
                                    NOTE = CHECKLIST_NOTES.getText().toString();
                                    map.put("CHECKED", "U");
                                    map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());
                                    map.put("CHECKLIST_NOTES", CHECKLIST_NOTES.getText().toString());

                                    // The dialog layout is passed as the view for this Background
                                    // call.
                                    Background req29 = new Background("saveChecklistDB", map, context, layout, context.getString(R.string.loading_checklist), true);
                                    req29.delegate = ChecklistAdapter.this;
                                    req29.execute();
                                    alert.dismiss();
                                } else {
                                    // Online, the status and position go into the shared map, and
                                    // the server reply decides the colour.
                                    EditText CHECKLIST_NOTES = (EditText) layout.findViewById(R.id.checklist_notes);

                                    map.put("CHECKLIST_NOTES", CHECKLIST_NOTES.getText().toString());
                                    NOTE = CHECKLIST_NOTES.getText().toString();
                                    alert.dismiss();
                                    map.put("CHECKED", "U");
                                    map.put("position", "" + position);
                                    map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());

                                    Request req9 = new Request("saveChecklist", map, context, false, context.getString(R.string.changing_checklist_status), true);
                                    req9.delegate = ChecklistAdapter.this;
                                    req9.execute();
                                }
                            }
                        });

                        Button CANCEL = (Button) layout.findViewById(R.id.cancel);
                        CANCEL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                    }
                });
                // Same flow as the red cell, but records status "P" and colours the row yellow.
                P_TYPE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View layout = inflater.inflate(R.layout.showchecklistnotes, null);

                        String text = context.getResources().getString(R.string.events);
                        builder.setMessage(text).setView(layout)
                                .setCancelable(false);
                        final AlertDialog alert = builder.create();
                        alert.show();

                        Button SAVE_NOTES = (Button) layout.findViewById(R.id.save_notes);
                        SAVE_NOTES.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Spinner checklist_notes_type = (Spinner) layout.findViewById(R.id.checklist_notes_type);

                                if (checklist_notes_type.getSelectedItemPosition() > 0) {
                                    map.put("NOTES_TYPE", "TASK");
                                    NOTE_TYPE = "TASK";
                                } else {
                                    map.put("NOTES_TYPE", "NOTES");
                                    NOTE_TYPE = "NOTES";
                                }
                                if (offline.equals("1")) {
                                    Map<String, String> map = new HashMap<>();

                                    global_position = position;
                                    global_CHECKED = "P";
                                    EditText CHECKLIST_NOTES = (EditText) layout.findViewById(R.id.checklist_notes);
                                    NOTE = CHECKLIST_NOTES.getText().toString();
                                    map.put("CHECKED", "P");
                                    map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());
                                    map.put("CHECKLIST_NOTES", CHECKLIST_NOTES.getText().toString());

                                    Background req29 = new Background("saveChecklistDB", map, context, layout, context.getString(R.string.loading_checklist), true);
                                    req29.delegate = ChecklistAdapter.this;
                                    req29.execute();
                                    alert.dismiss();
                                } else {
                                    EditText CHECKLIST_NOTES = (EditText) layout.findViewById(R.id.checklist_notes);
                                    map.put("CHECKLIST_NOTES", CHECKLIST_NOTES.getText().toString());
                                    NOTE = CHECKLIST_NOTES.getText().toString();
                                    alert.dismiss();
                                    map.put("CHECKED", "P");
                                    map.put("position", "" + position);
                                    map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());

                                    Request req9 = new Request("saveChecklist", map, context, false, context.getString(R.string.changing_checklist_status), true);
                                    req9.delegate = ChecklistAdapter.this;
                                    req9.execute();
                                }
                            }
                        });

                        Button CANCEL = (Button) layout.findViewById(R.id.cancel);
                        CANCEL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });

                    }
                });
                // A final copy lets the click handler read the current measure text.
                final TextView finalREAD_MEASURE = READ_MEASURE;
                READ_MEASURE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Opens a dialog pre-filled with the shown measure value.
                        View layout = inflater.inflate(R.layout.changemeasure, null);

                        String text = context.getResources().getString(R.string.edit_notes);
                        builder.setMessage(text).setView(layout)
                                .setCancelable(true);
                        final AlertDialog alert = builder.create();
                        alert.show();
                        final TextView edit_measure = (TextView) layout.findViewById(R.id.edit_measure);
                        edit_measure.setText(finalREAD_MEASURE.getText().toString());

                        Button SAVE_MEASURE = (Button) layout.findViewById(R.id.savemeasure);
                        SAVE_MEASURE.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only global_position is set. global_CHECKED stays empty, so the
                                // offline reply skips the status work.
                                global_position = position;
                                if (offline.equals("1")) {
                                    // listHash is updated before the save, so a redraw shows the
                                    // new value whatever the reply says.
                                    listHash.get(position).put("READ_MEASURE_VALUE", edit_measure.getText().toString());
                                    map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());
                                    map.put("READ_MEASURE_VALUE", edit_measure.getText().toString());

                                    Background req29 = new Background("saveChecklistDB", map, context, view, context.getString(R.string.loading_checklist), true);
                                    req29.delegate = ChecklistAdapter.this;
                                    req29.execute();
                                    alert.dismiss();
                                } else {
                                    listHash.get(position).put("READ_MEASURE_VALUE", edit_measure.getText().toString());
                                    map.put("SERVICE_CHECKLIST_ID", listHash.get(position).get("SERVICE_CHECKLIST_ID").trim());
                                    map.put("READ_MEASURE_VALUE", edit_measure.getText().toString());
                                    // Drops the status left by an earlier click so this save sends
                                    // the measure without a status.
                                    map.remove("CHECKED");
                                    map.put("position", "" + position);
                                    Request req9 = new Request("saveChecklist", map, context, false, context.getString(R.string.changing_checklist_status), true);
                                    req9.delegate = ChecklistAdapter.this;
                                    req9.execute();
                                    alert.dismiss();
                                }
                            }
                        });

                    }
                });

                // In summary mode, the listeners stay attached but the controls cannot be pressed.
                if (IS_SUMMARY.equals("1")) {
                    D_TYPE.setEnabled(false);
                    U_TYPE.setEnabled(false);
                    P_TYPE.setEnabled(false);
                    READ_MEASURE.setEnabled(false);
                }

            } else {
                // Spare rows show item data and a status spinner.
                vi=inflater.inflate(R.layout.spare_list, null);

                TextView SELL_DET_ID = (TextView)vi.findViewById(R.id.SELL_DET_ID);
                TextView L1 = (TextView)vi.findViewById(R.id.L1);
                TextView CODE1 = (TextView)vi.findViewById(R.id.CODE1);
                TextView SELL_DET_NOTES = (TextView)vi.findViewById(R.id.SELL_DET_NOTES);
                final Spinner changeStatus = (Spinner) vi.findViewById(R.id.spare_status);
                // Any status other than "" or "M" greys the row.
                if (!listHash.get(position).get("CHANGE_STATUS").equals("") && !listHash.get(position).get("CHANGE_STATUS").equals("M")) {
                    vi.setBackgroundColor(Color.parseColor("#DDDDDD"));
                    changeStatus.setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
                // setSelection runs before the listener is attached, and changedbyuser is false,
                // so this setting sends nothing.
                int spare_pos = change_status.indexOf(listHash.get(position).get("CHANGE_STATUS"));
                changeStatus.setSelection(spare_pos);

                SELL_DET_ID.setText(listHash.get(position).get("SELL_DET_ID"));
                L1.setText(listHash.get(position).get("L1"));
                CODE1.setText(listHash.get(position).get("CODE1"));
                SELL_DET_NOTES.setText(listHash.get(position).get("SELL_DET_NOTES"));

                // Notes are shown only when they are not blank. Otherwise the layout's own
                // visibility applies.
                if (listHash.get(position).get("SELL_DET_NOTES").trim().length() > 0) {
                    SELL_DET_NOTES.setVisibility(View.VISIBLE);
                }
                changeStatus.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position2, long id) {
                                // Only selections made by touch are handled, not setSelection() calls
                                if (changedbyuser) {
                                    // Nothing happens when the chosen status equals the stored
                                    // one.
                                    if (!change_status.get(changeStatus.getSelectedItemPosition()).equals(listHash.get(position).get("CHANGE_STATUS"))) {
                                        DBManager db = new DBManager(context);
                                        db.open();

                                        // Stays "F" when no GOODS row matches.
                                        String IS_SER_NR = "F";
                                        Map<String, String> map = new HashMap<>();
                                        Cursor cursor = db.fetchRaw("SELECT IS_SER_NR FROM GOODS WHERE GOOD_ID = " + sqlValue(listHash.get(position).get("GOOD_ID")), new HashMap<String, String>(), "=", "OR");
                                        cursor.moveToFirst();
                                        while (!cursor.isAfterLast()) {
                                            IS_SER_NR = cursor.getString(cursor.getColumnIndex("IS_SER_NR"));
                                            cursor.moveToNext();
                                        }
                                        cursor.close();
                                        db.close();

                                        // A serial-tracked item, with the host containing that
                                        // marker text and a new status of "C", goes to the serial
                                        // picker. The status change and recolouring are then left
                                        // to the dialog and the saveSerialNumbers reply.
                                        if (IS_SER_NR.equals("T") && host.toLowerCase().contains("strops") && change_status.get(changeStatus.getSelectedItemPosition()).equals("C")) {
                                            map.put("SELL_DET_ID", listHash.get(position).get("SELL_DET_ID"));
                                            map.put("GOOD_ID", listHash.get(position).get("GOOD_ID"));

                                            // AMOUNT and SELL_DET_ID must be numeric, or parsing
                                            // throws.
                                            global_amount = Float.parseFloat(listHash.get(position).get("AMOUNT"));
                                            global_sell_det_id = Integer.parseInt(listHash.get(position).get("SELL_DET_ID"));
                                            global_position = position;

                                            Request req2 = new Request("getSerialNumbers", map, context, true, context.getString(R.string.loading_serial_numbers), true);
                                            req2.delegate = ChecklistAdapter.this;
                                            req2.execute();
                                        } else {
                                            // Builds a fresh map with user_id, so the status
                                            // change never picks up keys from the shared map.
                                            map = new HashMap<String, String>();
                                            map.put("user_id", user_id + "");
                                            map.put("SELL_DET_ID", listHash.get(position).get("SELL_DET_ID") + "");
                                            map.put("CHANGE_STATUS", change_status.get(changeStatus.getSelectedItemPosition()));

                                            // The colour and listHash change at once, before any
                                            // reply arrives.
                                            if (change_status.get(changeStatus.getSelectedItemPosition()).equals("") || change_status.get(changeStatus.getSelectedItemPosition()).equals("M")) {
                                                vi.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                                changeStatus.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            } else {
                                                vi.setBackgroundColor(Color.parseColor("#DDDDDD"));
                                                changeStatus.setBackgroundColor(Color.parseColor("#DDDDDD"));
                                            }
                                            listHash.get(position).put("CHANGE_STATUS", change_status.get(changeStatus.getSelectedItemPosition()));

                                            if (offline.equals("1")) {
                                                Background req2 = new Background("changing_statusDB", map, context, ChecklistAdapter.this.view, context.getString(R.string.loading_checklist), true);
                                                req2.delegate = ChecklistAdapter.this;
                                                req2.execute();
                                            } else {
                                                // On the online path, a request is sent only when
                                                // the network is available.
                                                if (db.isNetworkAvailable() == true) {
                                                    Request req2 = new Request("changing_status", map, context, true, context.getString(R.string.changing_status), true);
                                                    req2.delegate = ChecklistAdapter.this;
                                                    req2.execute();

                                                }
                                            }
                                        }
                                    }
                                }
                                // Cleared after every selection event so later programmatic
                                // selections are ignored until the next touch.
                                changedbyuser = false;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }

                        }
                );
                // Marks the next selection as user-made on finger down. It returns false so the
                // spinner still handles the touch and opens.
                changeStatus.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            changedbyuser = true;
                        }
                        return false;
                    }
                });


                if (IS_SUMMARY.equals("1")) {
                    changeStatus.setEnabled(false);
                }
            }
        } else {
            vi=inflater.inflate(R.layout.empty_layout, null);
        }

        return vi;
    }
    /**
     * One flag shared by all spare rows, set by touch and cleared by the selection listener.
     */
    private boolean changedbyuser = false;

    /**
     * Turns null into the SQL literal NULL, and otherwise quotes the value with quotes doubled;
     * for example, a'b becomes 'a''b'.
     */
    private static String sqlValue(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Returns the on-screen child for a visible row. Otherwise it builds a detached view through
     * the adapter, so changes made to it for an off-screen row do not appear on screen. For
     * example, with the first visible row 5 and 4 children, rows 5 to 8 are visible and row 7 is
     * child 2.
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
}
