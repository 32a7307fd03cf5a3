/*
 * Builds the list of service job rows for this activity and decides, row by row, which start,
 * pause and stop controls appear. showSellDets wraps the shared sellDets list of string maps in a
 * SimpleAdapter whose getView inflates either a title row or a detail row. It then applies a chain
 * of visibility rules driven by fields such as host, day_started, lock_job_buttons, the GPS
 * distance and the lunch flag. Active rows get a one-second timer that writes elapsed time back
 * into the same maps. Taps open the checklist screen or request spares, and long presses ask for
 * deletion or, for some hosts, an amount change; each is sent as a Request whose delegate is this
 * activity.
 */
package lv.bravinia.norgate.norgatebasic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Implements AsyncResponse so that each Request created here can name this activity as its
 * delegate.
 */
public class serviceedit extends AppCompatActivity implements AsyncResponse {
    /**
     * Must be assigned before showSellDets runs, because that method sets the adapter and all
     * click listeners on it.
     */
    ListView listView_maintenance;
    /**
     * Read by getView and by both listeners, so it must be non-null before showSellDets; the check
     * that swaps the long-click listener reads it outside any try block.
     */
    private String host;
    private int SELL_DET_ID, SELL_DOC_ID, user_id;

    /**
     * Each map is one row keyed by column names such as SELL_DET_ID, COMPLETION_STATUS and
     * SECONDS; an entry whose SELL_DET_ID is "0" is drawn as a title row.
     */
    List<HashMap<String, String>> sellDets;

    Timer timer;
     /**
      * Forwarded unchanged as the "offline" extra to every checklist screen opened from this list.
      */
     private String offline="0";

  
    /**
     * The distance rule applies only when both coordinates are above zero, so the default 0
     * values, or any negative coordinate, switch it off.
     */
    double client_latitude = 0, client_longitude = 0;
    /**
     * Distance limit compared against meters; past it, and unless IGNORE_GPS is set, a row hides
     * its job buttons and shows the warning.
     */
    float meterValid = 500;
    /**
     * When diagonalInches is below 6.5, including the default 0, every detail row hides its
     * warning view.
     */
    float meters = 0;double diagonalInches=0;
    /**
     * When true, rows with INCOMPLETE "0" lose their buttons, and a tap on a spares row still
     * sends the spares request.
     */
    boolean lock_job_buttons = false;
  
    /**
     * While false, every detail row hides its job buttons, and a tap on a spares row shows the
     * start-day message unless lock_job_buttons is set.
     */
    boolean day_started = false;

   
    private int user_stock_id = 0;
    /**
     * Only the exact value "0" leaves the distance rule in force; any other string bypasses it.
     */
    private String IGNORE_GPS = "0";
    /**
     * A value of 1 hides the job buttons and warnings on every detail row.
     */
    int startedLunchIsStarted=0;

    

    /**
     * Rebuilds the adapter and listeners from the current sellDets each time it is called, then
     * shows the list.
     */
    public void showSellDets()
    {
        // Keys in from pair with view ids in to by index; the overriding getView below fills these
        // same views itself.
        String from[] = {"SELL_DET_ID", "L1", "INCOMPLETE", "FACILITY", "DATE", "COLOR"},
                to[] = {R.id.maintenance_sell_det_id, R.id.maintenance_L1, R.id.incomplete, R.id.maintenance_car,
                        R.id.maintenance_service_date, R.id.color};
        // The adapter reads sellDets by reference, so changes the timers write into the maps are
        // seen when a row is drawn again.
        SimpleAdapter maintenanceAdapter = new SimpleAdapter(this, sellDets, R.layout.maintenance_list, from, to) {
            //When needed, getView is invoked for each item in the list
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {


                // A fresh layout is inflated on every call instead of reusing convertView, so a
                // title row and a detail row never share a view.
                if (sellDets.get(position).get("SELL_DET_ID").equals("0")) {

                    // This means we want a title (no edittext fields at all)
                    convertView = getLayoutInflater().inflate(R.layout.maintenance_list_title, null);

                    TextView maintenancetxt = (TextView) convertView.findViewById(R.id.maintenance_L1);
                    maintenancetxt.setText(sellDets.get(position).get("L1"));
                    return convertView;
                } else {


                    // Regular detail row
                    convertView = getLayoutInflater().inflate(R.layout.maintenance_list, null);
                    // Any exception thrown inside this block, such as a missing key returning null
                    // or a colour string that Color.parseColor rejects, is caught below, and the
                    // row is returned with whatever was set before the throw.
                    try {
                        TextView incomplete = (TextView) convertView.findViewById(R.id.incomplete);
                        final TextView color = (TextView) convertView.findViewById(R.id.color);
                        final TextView maintenancetxt = (TextView) convertView.findViewById(R.id.maintenance_sell_det_id);
                        TextView maintenancetxtL1 = (TextView) convertView.findViewById(R.id.maintenance_L1);
                        final TextView maintenancetxt2 = (TextView) convertView.findViewById(R.id.maintenance_car);
                        final TextView maintenancetxt3 = (TextView) convertView.findViewById(R.id.maintenance_service_date);
                        final TextView sell_det_notes = (TextView) convertView.findViewById(R.id.sell_det_notes);
                        final TextView PHYSICAL_LOCATION = (TextView) convertView.findViewById(R.id.PHYSICAL_LOCATION);
                        final TextView maintenance_car_title = (TextView) convertView.findViewById(R.id.maintenance_car_title);
                        incomplete.setText(sellDets.get(position).get("INCOMPLETE"));
                        // COLOR is copied into a text view so that the background step further
                        // down can parse it from that view.
                        if (sellDets.get(position).get("COLOR").length() > 0)
                            color.setText(sellDets.get(position).get("COLOR"));
                        maintenancetxt.setText(sellDets.get(position).get("SELL_DET_ID"));
                        maintenancetxtL1.setText(sellDets.get(position).get("L1"));

                        // An empty FACILITY hides both the value and its title view.
                        if (sellDets.get(position).get("FACILITY").length() > 0)
                            maintenancetxt2.setText(sellDets.get(position).get("FACILITY"));
                        else {
                            maintenancetxt2.setVisibility(View.GONE);
                            maintenance_car_title.setVisibility(View.GONE);
                        }
                        maintenancetxt3.setText(sellDets.get(position).get("DATE"));
                        sell_det_notes.setText(sellDets.get(position).get("SELL_DET_NOTES"));
                        PHYSICAL_LOCATION.setText(sellDets.get(position).get("PHYSICAL_LOCATION"));
                        final TextView service_time_spent = (TextView) convertView.findViewById(R.id.service_time_spent);
               
                        // DET_TIMES holds the last formatted duration; for active rows the timer
                        // replaces it once a second.
                        service_time_spent.setText(sellDets.get(position).get("DET_TIMES"));
                        //Too far from the client: hide the actions and show the warning
                        if (client_latitude > 0 && client_longitude > 0) {
                            // The visibility rules that follow run in order, and a later rule can
                            // undo an earlier one: for example, INCOMPLETE "1" shows pause and
                            // stop again after a status or distance rule has hidden them.
                            if (meters > meterValid && IGNORE_GPS.equals("0")) {
                                convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning).setVisibility(View.VISIBLE);
                                convertView.findViewById(R.id.warning_title).setVisibility(View.VISIBLE);
                            }
                        }

                        // The warning title is left untouched here; only the warning view is
                        // hidden on small screens.
                        if(diagonalInches<6.5) {
                            Log.v("diagonalInches",""+diagonalInches);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                        }
                        //STATUS 'C' will hide the action buttons
                        //not for PROFFERS!
                        if ((!host.contains("proff") && sellDets.get(position).get("COMPLETION_STATUS").equals("C")) || !day_started) {
                            // Hidden when COMPLETION_STATUS is "C" on hosts without "proff" in
                            // their name, or on any host when the day has not started.
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                        }

                        //If job is incomplete => has been started
                        if (sellDets.get(position).get("INCOMPLETE").equals("1")) {
                            // A started job shows pause and stop but never start, whatever the
                            // earlier rules decided.
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.VISIBLE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.VISIBLE);
                        } else if (sellDets.get(position).get("INCOMPLETE").equals("0")) {
                            // With another job locked, an unstarted row offers no actions.
                            if (lock_job_buttons) {
                                convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                            }
                        }

                        // The background colour comes from the text view filled earlier, so rows
                        // with an empty COLOR keep the layout default.
                        if (sellDets.get(position).get("COLOR").trim().length() > 0) {
                            convertView.setBackgroundColor(Color.parseColor(color.getText().toString()));
                        }
                        Log.v("sellDetPosition4", sellDets.get(position).toString());
                        // DISABLED "true" strips all actions and greys the row, overriding the
                        // custom background set just before.
                        if (sellDets.get(position).get("DISABLED").equals("true")) {
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                            convertView.setBackgroundColor(Color.parseColor("#d3d3d3"));
                        }
                        //LUNCH
                        if(startedLunchIsStarted==1) {
                            convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                            convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                            convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                        }
                        // The disabled rule and the lunch rule run after the INCOMPLETE rule, so
                        // they hide buttons even on a started job.
                        Log.v("positionDISABLED", sellDets.get(position).get("DISABLED"));
                        final ImageView action_start = (ImageView) convertView.findViewById(R.id.action_start);
                        final ImageView action_stop = (ImageView) convertView.findViewById(R.id.action_stop);
                        final ImageView action_pause = (ImageView) convertView.findViewById(R.id.action_pause);
                        // The id passed on is read from the row's maintenance_sell_det_id text,
                        // and the position is shifted by one to match the one-based item positions
                        // the list listeners use.
                        action_start.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                operatemaintenance("startJobM", maintenancetxt.getText().toString(), position + 1);

                            }
                        });
                        // On hosts containing latrapstehnika, rows whose WEIGHT_TYPE_TRUCK is "T"
                        // lose all actions; this runs after the click handlers are attached, so
                        // only visibility changes.
                        if(host.contains("latrapstehnika")){
                            if(sellDets.get(position).get("WEIGHT_TYPE_TRUCK").equals("T")){
                                convertView.findViewById(R.id.action_start).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_pause).setVisibility(View.GONE);
                                convertView.findViewById(R.id.action_stop).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning).setVisibility(View.GONE);
                                convertView.findViewById(R.id.warning_title).setVisibility(View.GONE);
                            }
                        }
                        action_stop.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {                              
                                // Captured once so that the confirm dialog's callback sends the
                                // same shifted position as the direct call.
                                final int position2 = position+1;
                                //For transport jobs ask whether they really want to end the transport
                                    if(sellDets.get(position).get("WEIGHT_TYPE_TRUCK").equals("T")) {
                                        // Only rows whose WEIGHT_TYPE_TRUCK is "T" ask for
                                        // confirmation first; cancel does nothing, and the dialog
                                        // cannot be dismissed any other way.
                                        new android.support.v7.app.AlertDialog.Builder(serviceedit.this)
                                                .setMessage(R.string.want_to_end_transport)
                                                .setCancelable(false)
                                                .setNegativeButton(getString(R.string.cancel), null)
                                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        operatemaintenance("stopJobM", maintenancetxt.getText().toString(), position2);
                                                    }
                                                })

                                                .show();
                                    }else operatemaintenance("stopJobM", maintenancetxt.getText().toString(), position2);
                            }
                        });
                        action_pause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Pause follows the same id and shifted position as start and
                                // stop.
                                operatemaintenance("pauseJobM", maintenancetxt.getText().toString(), position + 1);

                            }
                        });
                        // Parsed before the status check, so a non-numeric SECONDS throws into the
                        // catch and the row gets no timer at all.
                        long startSeconds = Long.parseLong(sellDets.get(position).get("SECONDS").toString());
                        
                        {
                                // Only status "A" starts a timer, and each getView call for such a
                                // row starts its own, running for at most 86,400,000 ms (24 hours)
                                // with a 1,000 ms tick.
                                if (sellDets.get(position).get("COMPLETION_STATUS").equals("A")) {
                                    //If job is not finished then let's start the timer
                                    new CountDownTimer(86400000, 1000) {
                                        //We have 24 hours allowance to finish every job

                                        public void onTick(long msUntilFinished) {
                                            // Whole seconds since this timer began: with
                                            // msUntilFinished 86,390,000 the result is (86,400,000
                                            // − 86,390,000) / 1000 = 10.
                                            long msElapsed = (86400000 - msUntilFinished) / 1000;
                                            // Adds those seconds to the value SECONDS held when
                                            // the row was drawn: 3,700 + 10 = 3,710.
                                            long secondsWorkerMin = startSeconds + msElapsed;
                                            // Because secondsWorkerMin is a long, the division is
                                            // already an integer: 3,710 / 3,600 = 1 hour.
                                            double worker_hours = Math.floor((secondsWorkerMin) / 3600);
                                            double worker_minutes = Math.floor((secondsWorkerMin - worker_hours * 3600) / 60);
                                            // Seconds are the remainder after whole minutes: 3,710
                                            // − (3,710 / 60 = 61) × 60 = 3,710 − 3,660 = 50, and
                                            // minutes are (3,710 − 3,600) / 60 = 1, so the row
                                            // reads hours 1, minutes 1, seconds 50 as formatted by
                                            // zeroNumber.
                                            double worker_seconds = Math.floor(secondsWorkerMin) - Math.floor(secondsWorkerMin / (60)) * 60;
                                            // Re-checked on every tick, so once this row's map no
                                            // longer says "A" the display and stored totals stop
                                            // changing, although the countdown keeps ticking.
                                            if (sellDets.get(position).get("COMPLETION_STATUS").equals("A")) {
                                                //The job is not finished, please calculate passing time
                                                service_time_spent.setText(zeroNumber((int) worker_hours) + "h:" + zeroNumber((int) worker_minutes) + "m:" + zeroNumber((int) worker_seconds) + "s");
                              
                                                    // Stores the running totals in the row's map, so the
                                                    // next getView for this row parses a SECONDS value
                                                    // that already includes the time counted here.
                                                    sellDets.get(position).put("SECONDS", secondsWorkerMin + "");
                                                    sellDets.get(position).put("WORKER_HOURS", worker_hours + "");
                                                    sellDets.get(position).put("WORKER_MINUTES", worker_minutes + "");
                                                    sellDets.get(position).put("WORKER_SECONDS", worker_seconds + "");
                                                    sellDets.get(position).put("DET_TIMES", zeroNumber((int) worker_hours) + "h:" + zeroNumber((int) worker_minutes) + "m:" + zeroNumber((int) worker_seconds) + "s");
                                            
                                            }
                                        }

                                        public void onFinish() {
                                        }
                                    }.start();
                                   
                                } else {
                                    //The task is finished and we must not calculate time
                                    timer.cancel();
                                }

                        }
                       
                    } catch (Exception e) {
                       
                    }

                    return convertView;
                }
            }
        };


        // Item positions are treated as one ahead of sellDets indices: position n reads index n −
        // 1, and position 0 is never acted on.
        listView_maintenance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
                if (position > 0) {
                    Log.v("COMPLETION_STATUS", sellDets.get(position - 1).get("COMPLETION_STATUS"));
                    if (!sellDets.get(position - 1).get("SELL_DET_ID").equals("0")) {
                        // Status "A" opens the checklist editable (IS_SUMMARY "0", can_edit "1");
                        // other rows act only when PRODUCT is not "1", and such rows with PRODUCT
                        // "1" do nothing on tap.
                        if (sellDets.get(position - 1).get("COMPLETION_STATUS").equals("A")) {
                            Intent myintent2 = new Intent(serviceedit.this, checklist.class);
                            // The id comes from the tapped view's text rather than from the map,
                            // so it must hold a value that Integer.parseInt can read.
                            myintent2.putExtra("SELL_DET_ID", Integer.parseInt(((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString()));
                            myintent2.putExtra("IS_SUMMARY", "0");
                            myintent2.putExtra("can_edit", "1");

                            myintent2.putExtra("offline",offline);

                            serviceedit.this.startActivityForResult(myintent2, 3);
                        } else if (!(sellDets.get(position - 1).get("PRODUCT").equals("1"))) {
                            //SPARES
                            if (!(sellDets.get(position - 1).get("COMPLETION_STATUS").equals("C"))) {

                              
                                // Either lock_job_buttons or day_started leads to the same
                                // getSpares request for the tapped row's id; only when both are
                                // false is the start-day message shown.
                                if (lock_job_buttons) {
                                    String message = getString(R.string.another_job_started);
                                    Map<String, String> dataToSend2 = new HashMap<>();
                                    dataToSend2.put("SELL_DET_ID", ((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString());
                                   
                                    // The delegate is set before execute, so the response is
                                    // delivered back to this activity.
                                    Request requestService2 = new Request("getSpares", dataToSend2,serviceedit.this, true, getString(R.string.loading_spares),true);
                                    requestService2.delegate = serviceedit.this;
                                    requestService2.execute();
                                } else if (day_started) {

                                    String message = getString(R.string.please_start_maintenance);
                                    
                                    Map<String, String> dataToSend2 = new HashMap<>();
                                    dataToSend2.put("SELL_DET_ID", ((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString());
                                    
                                    Request requestService2 = new Request("getSpares", dataToSend2, serviceedit.this, true, getString(R.string.loading_spares),true);
                                    requestService2.delegate = serviceedit.this;
                                    requestService2.execute();
                                } else {
                                    // This dialog only informs; its OK button does nothing beyond
                                    // closing it.
                                    String message = getString(R.string.please_start_day);
                                    new AlertDialog.Builder(serviceedit.this)
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            })
                                            .show();



                                }
                            } else
                            //checklist
                            {
                                // Rows in status "C" open the same checklist screen as a summary
                                // with editing off, using the same request code 3 as the editable
                                // case.
                                Intent myintent2 = new Intent(serviceedit.this, checklist.class);
                                myintent2.putExtra("SELL_DET_ID", Integer.parseInt(((TextView) view.findViewById(R.id.maintenance_sell_det_id)).getText().toString()));
                                myintent2.putExtra("IS_SUMMARY", "1");
                                myintent2.putExtra("can_edit", "0");

                                myintent2.putExtra("offline",offline);

                                serviceedit.this.startActivityForResult(myintent2, 3);
                            }

                        }
                    }
                }
            }
        });
        //Delete Detail
        listView_maintenance.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long id) {

                // Delete is offered only for real detail rows, never for position 0 or title rows,
                // and never when the lower-cased host contains the checked substring; returning
                // false leaves the long press unhandled.
                if (position > 0 && !(sellDets.get(position - 1).get("SELL_DET_ID").equals("0")) && !(host.toLowerCase().contains("strops"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(serviceedit.this);
                    builder.setMessage(getResources().getString(R.string.delete_question));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Map<String, String> dataToSend = new HashMap<>();
                            dataToSend.put("SELL_DET_ID", sellDets.get(position - 1).get("SELL_DET_ID"));
                            dataToSend.put("user_id", "" + user_id);

                            Request requestDetail = new Request("deleteSellDet", dataToSend, serviceedit.this, true, getString(R.string.delete_detail),true);
                            requestDetail.delegate = serviceedit.this;
                            requestDetail.execute();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.show();
                    return true;
                }
                else return false;
            }
        });
        // A ListView keeps one long-click listener, so on these hosts this amount-change handler
        // replaces the delete handler set just above.
        if (host.contains("moisejs")|| host.contains("latrapstehnika")) {
            //Change amount
            listView_maintenance.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long id) {

                
                    // Position 0 also returns true, so the long press counts as handled even
                    // though nothing happens.
                    if (position > 0) {
                        // Read once when the press happens, so the id sent is the row's id at that
                        // moment, even if the list changes while the dialog is open.
                        final String SELL_DET_ID = sellDets.get(position - 1).get("SELL_DET_ID");
                        AlertDialog.Builder builder = new AlertDialog.Builder(serviceedit.this);
                        LayoutInflater inflater = getLayoutInflater();
                        // Custom layout
                        View view2 = inflater.inflate(R.layout.changeamount, null);
                        builder.setView(view2)
                                .setCancelable(true);

                        // The dialog is kept in a final variable so the save button's handler can
                        // dismiss it after sending.
                        final AlertDialog myDialog = builder.create();
                        myDialog.show();
                        // Views are looked up in the inflated layout, which the dialog already
                        // holds, so the lookup works after show.
                        final TextView amount = (TextView) view2.findViewById(R.id.amount);
                        Button small = (Button) view2.findViewById(R.id.save_spare);
                        small.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                          
                                                    // The payload combines the typed amount with the
                                                    // activity's SELL_DOC_ID, user_stock_id and user_id
                                                    // fields and the row's captured SELL_DET_ID.
                                                    Map<String, String> dataToSend = new HashMap<>();
                                                    dataToSend.put("AMOUNT", "" + amount.getText());
                                                    dataToSend.put("SELL_DOC_ID", SELL_DOC_ID + "");
                                                    dataToSend.put("SELL_DET_ID", SELL_DET_ID + "");
                                                    dataToSend.put("user_stock_id", user_stock_id + "");
                                                    dataToSend.put("user_id", "" + user_id);

                                                    if (!amount.getText().toString().equals("0") && !amount.getText().toString().equals("")) {
                                                    }

                                                    // The dialog is dismissed right after the request is
                                                    // started, without waiting for its reply, which
                                                    // comes back to this activity as delegate.
                                                    Request requestDetail = new Request("changeAmount", dataToSend, serviceedit.this, true, getString(R.string.changingAmount),true);
                                                    requestDetail.delegate = serviceedit.this;
                                                    requestDetail.execute();
                                                    myDialog.dismiss();
                                                


                            }
                        });
                        return true;

                    
                    } else return true;
                }
            });
        }
      
       
        // The adapter is attached after both listeners so that the list is never shown without
        // click handling; showing the list comes last.
        listView_maintenance.setAdapter(maintenanceAdapter);
        listView_maintenance.setVisibility(View.VISIBLE);



    }

}
