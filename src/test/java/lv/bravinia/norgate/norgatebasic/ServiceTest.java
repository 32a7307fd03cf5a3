/*
 * Drives the service-job screens end to end under Robolectric against a StandInServer, whose
 * database each test edits through sql before logging in and queries afterwards to check what the
 * app sent. Each test gets a fresh server from start, logs in through LoginTest to the BraviNia
 * main screen, then opens job screens either by intent (openJob) or by following the intent the
 * app itself just started (follow). Work done off the main thread is awaited with
 * StandInServer.waitFor on a condition over views, list data or query results, while idling the
 * main looper runs delayed tasks. Helpers such as pick, choose, addLine, row and touch reproduce
 * the taps a user makes, and server.sql stops on stop after each test.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Service jobs through the app's screens against the stand-in: the job list, the working day, one
 * job with its lines, checklists, photos and notes, and the signed summary.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Created anew for every test in start; its sql both changes seed data before login and reads
     * the stored results after actions.
     */
    StandInServer server;
    /**
     * Set by each test from the login helper; jobList, openJob and standAt all read it, so they
     * may only run after login.
     */
    BraviNia main;

    @Before
    public void start() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The fragment in the main screen's fragment_switch container; the cast holds only while the
     * job list is the module shown, as right after login.
     */
    serviceFragment jobList() {
        return (serviceFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
    }

    /**
     * Reads the SELL_DOC_ID of each entry in listHash, the data behind the list, but only once an
     * adapter is set, so a list never filled gives an empty result.
     */
    static List<String> ids(serviceFragment list) {
        List<String> out = new ArrayList<>();
        if (list.listView.getAdapter() != null) {
            for (HashMap<String, String> job : list.listHash) {
                out.add(job.get("SELL_DOC_ID"));
            }
        }
        return out;
    }

    /**
     * Sends a down and then an up at point 0,0 with one timestamp, for views that react to raw
     * touches rather than to performClick.
     */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Waits until the list shows jobs loaded after this call. */
    static List<String> shown(serviceFragment list, Runnable action) throws InterruptedException {
        // Clearing listHash first makes the wait below succeed only on data the action loaded,
        // never on what the list showed before it.
        list.listHash = null;
        action.run();
        StandInServer.waitFor(() -> list.listHash != null);
        return ids(list);
    }

    @Test
    public void browsesJobsByDayRangeAndClientAndOpensOne() throws Exception {
        // Login lands on the job list, which opens on the current day.
        main = LoginTest.logInToMainScreen(server);
        serviceFragment list = jobList();
        TextView shownDay = main.findViewById(R.id.sell_docfindDates);
        // Same dd.MM.yyyy pattern the list uses for its day label.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today, shownDay.getText().toString());

        // The calendar arrow opens a date picker; setting and confirming a date reloads the list
        // for that day.
        List<String> jobs = shown(list, () -> {
            main.findViewById(R.id.selldocfind_arrow_calendar).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero, so 0 here is the first month of the year.
            picker.updateDate(2025, 0, 15);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        });
        assertEquals("15.01.2025", shownDay.getText().toString());
        assertEquals(List.of("501", "502"), jobs);  // janis's jobs; 503 is anna's only
        assertEquals("2", ((TextView) main.findViewById(R.id.loadup_edit)).getText().toString());  // products to load
        // The warning bar is expected visible alongside the load count.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bar_warning).getVisibility());

        // The arrows answer touches rather than clicks, hence touch; right moves the shown day
        // forward by one.
        jobs = shown(list, () -> touch(main.findViewById(R.id.selldocfind_arrow_right)));
        assertEquals("16.01.2025", shownDay.getText().toString());
        assertEquals(List.of("502", "504"), jobs);  // 502 runs over two days; 504 is a task
        // Stepping back one day gives the first result again, so the two arrows move by the same
        // single day.
        jobs = shown(list, () -> touch(main.findViewById(R.id.selldocfind_arrow_left)));
        assertEquals(List.of("501", "502"), jobs);

        // Tapping the header reveals the search fields; a planned date range and a client id then
        // narrow the search.
        list.myFragmentView.findViewById(R.id.tv_header).performClick();
        ((TextView) list.myFragmentView.findViewById(R.id.servicePlannedDate_from)).setText("01.01.2025");
        ((TextView) list.myFragmentView.findViewById(R.id.servicePlannedDate_to)).setText("31.01.2025");
        ((TextView) list.myFragmentView.findViewById(R.id.input_client_id)).setText("102");
        jobs = shown(list, () -> list.myFragmentView.findViewById(R.id.search).performClick());
        assertEquals(List.of("502", "504"), jobs);

        // a tap on the task row opens it as a task
        ListView rows = list.listView;
        int position = 2;  // header, 502, 504
        // performItemClick needs a row view, so one is built from the adapter at the same
        // position; the tap should start serviceedit with the job id and isTask set to 1.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(serviceedit.class.getName(), open.getComponent().getClassName());
        assertEquals(504, open.getIntExtra("SELL_DOC_ID", 0));
        assertEquals(1, open.getIntExtra("isTask", 0));

        // The today button returns to the current date, for which the seed data has no jobs.
        jobs = shown(list, () -> main.findViewById(R.id.service_today).performClick());
        assertEquals(today, shownDay.getText().toString());
        assertEquals(List.of(), jobs);
    }

    @Test
    public void startsTheDayHasALunchThatEndsByItselfAndEndsTheDay() throws Exception {
        // Zero ACTIVATE_AFTER and LUNCH_LENGTH make lunch offered at once and over at once, so the
        // test need not wait real minutes.
        server.sql("UPDATE USERS SET ACTIVATE_AFTER = '00:00', LUNCH_LENGTH = '00:00' WHERE USER_ID = 11");
        main = LoginTest.logInToMainScreen(server);
        serviceFragment list = jobList();
        View startDay = list.myFragmentView.findViewById(R.id.start_day_button);
        View endDay = list.myFragmentView.findViewById(R.id.end_day);
        View startLunch = list.myFragmentView.findViewById(R.id.start_lunch_button);
        assertEquals(View.VISIBLE, startDay.getVisibility());

        // Starting the day swaps the start button for the end button and opens a USER_DAYS row
        // with no end time.
        startDay.performClick();
        StandInServer.waitFor(() -> endDay.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, startDay.getVisibility());
        assertEquals("1", server.sql("SELECT COUNT(*) FROM USER_DAYS WHERE USER_ID = 11 AND STARTED_AT IS NOT NULL AND ENDED_AT IS NULL"));

        // after a while at work (here: right away) lunch is offered; its length over, it ends
        Thread.sleep(1100);
        // The real sleep lets wall-clock time move past a second, and idling the main looper for
        // 61 seconds runs any delayed task posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, startLunch.getVisibility());
        startLunch.performClick();
        // The lunch start is stored on the server; the wait polls the column until it is
        // non-empty.
        StandInServer.waitFor(() -> !server.sql("SELECT LUNCH_START FROM USER_DAYS WHERE USER_ID = 11").isEmpty());
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A second, shorter idle runs tasks that the first idle's tasks posted with a further
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View endLunch = list.myFragmentView.findViewById(R.id.end_lunch_button);
        StandInServer.waitFor(() -> !server.sql("SELECT LUNCH_END FROM USER_DAYS WHERE USER_ID = 11").isEmpty()
                && endLunch.getVisibility() == View.GONE);
        assertEquals(View.GONE, startLunch.getVisibility());
        assertEquals(View.VISIBLE, startDay.getVisibility());  // back from lunch, the day goes on
        // Pressing start again resumes the day after lunch.
        startDay.performClick();
        StandInServer.waitFor(() -> endDay.getVisibility() == View.VISIBLE);

        // today's hours: worked 1.5 h on a line today; the offline list of today loads them
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        server.sql("INSERT INTO SERVICES_TIMES (SELL_DET_ID, WORKER_USER_ID, BEGIN_TIME, END_TIME, IS_FINISHED)"
                + " VALUES (601, 11, '" + today + " 08:00:00', '" + today + " 09:30:00', 'T')");
        // The offline flag makes the list read local data; onResume reloads with it.
        main.getSharedPreferences("MyPrefsFile", 0).edit().putString("offline", "1").commit();
        list.onResume();
        TextView inside = list.myFragmentView.findViewById(R.id.textView_inside);
        // The label reads the inside string, a dash, then hours and minutes.
        StandInServer.waitFor(() -> inside.getText().toString().equals(main.getString(R.string.inside) + " - 01:30"));

        // Ending the day first asks for confirmation; the positive button confirms it.
        endDay.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.waitFor(() -> server.sql("SELECT COUNT(*) FROM USER_DAYS WHERE USER_ID = 11 AND ENDED_AT IS NOT NULL").equals("1"));
        // The DAY_STARTED preference becomes 0 once the end is stored, before the confirmation
        // dialog is read.
        StandInServer.waitFor(() -> "0".equals(main.getSharedPreferences("MyPrefsFile", 0).getString("DAY_STARTED", "")));
        android.support.v7.app.AlertDialog ended = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.day_ended), ((TextView) ended.findViewById(android.R.id.message)).getText().toString());
        ended.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the final dialog closes, the buttons are back in their before-the-day state.
        assertEquals(View.VISIBLE, startDay.getVisibility());
        assertEquals(View.GONE, endDay.getVisibility());
    }

    /** Opens a screen the given one started, as the app started it. */
    static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> screen) {
        // Each call consumes one started intent; the test fails if its target is not the expected
        // class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building with that very intent and running setup passes the extras exactly as the app
        // sent them.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Opens a job of the list as a tap on its row does (see browsesJobs...). */
    serviceedit openJob(int sellDocId, int taskQueueId) throws InterruptedException {
        // Extras match what a list tap sends: line id 0, online, day started; isTask is 1 only for
        // a positive task queue id, so openJob(504, 1) opens a task and openJob(501, 0) a job.
        Intent intent = new Intent(main, serviceedit.class).putExtra("SELL_DOC_ID", sellDocId).putExtra("SELL_DET_ID", 0)
                .putExtra("TASK_QUEUE_ID", taskQueueId).putExtra("offline", "0").putExtra("isTask", taskQueueId > 0 ? 1 : 0)
                .putExtra("day_started", "1");
        serviceedit job = Robolectric.buildActivity(serviceedit.class, intent).setup().get();
        // The client name fills only once the job has loaded, so returning earlier would hand
        // callers empty fields.
        StandInServer.waitFor(() -> ((TextView) job.findViewById(R.id.client_name)).getText().length() > 0);
        return job;
    }

    /** Types a name into an autocomplete field and picks the first suggestion holding it. */
    static void pick(AutoCompleteTextView field, String part) throws InterruptedException {
        assertTrue(field.isShown());
        // An empty filter string loads every suggestion; the one-element array lets the callback
        // lambda set a flag, which a plain local could not be.
        boolean[] all = new boolean[1];
        ((android.widget.Filterable) field.getAdapter()).getFilter().filter("", n -> all[0] = true);
        StandInServer.waitFor(() -> all[0]);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).toString().contains(part)) {
                // setText alone does not select; calling the item click listener with a null
                // parent and view runs the field's own selection code, which works only while that
                // code ignores those two arguments.
                field.setText(field.getAdapter().getItem(i).toString());
                field.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        // With no match the test fails, reporting how many suggestions were offered.
        throw new AssertionError(part + " not offered: " + field.getAdapter().getCount());
    }

    /**
     * Matches the item text exactly; no match fails the test.
     */
    static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(name)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** Ticks a worker in the job's workers dialog (its button is enabled on an "abmedical" host only). */
    static void tickWorker(serviceedit job, String name) {
        View button = job.findViewById(R.id.service_workers);
        // The test fails unless the button is both visible and enabled.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        android.app.AlertDialog workers = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = workers.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(name)) {
                // Every item with that exact name is toggled, not just the first one found.
                shadowOf(workers).clickOnItem(i);
            }
        }
        // Confirming applies the ticks to the job screen before it is saved.
        workers.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void type(android.app.Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void createsAJobAndATaskFromTheMenuAndOpensAJobOffline() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        // The options menu item starts the job screen, which follow then opens.
        shadowOf(main).clickMenuItem(R.id.new_service_job);
        serviceedit job = follow(main, serviceedit.class);
        // Counts jobs only, those with task queue id 0, before any save.
        String jobs = server.sql("SELECT COUNT(*) FROM SERVICES WHERE TASK_QUEUE_ID = 0");
        String next = server.sql("SELECT MAX(SELL_DOC_ID) + 1 FROM SERVICES");  // the new job's id (other modules' seeds add jobs)
        job.findViewById(R.id.save_job).performClick();  // no client yet: nothing is saved
        assertEquals(jobs, server.sql("SELECT COUNT(*) FROM SERVICES WHERE TASK_QUEUE_ID = 0"));
        pick(job.findViewById(R.id.input_client), "ZS Ozoli");
        pick(job.findViewById(R.id.input_car), "T-9012");
        TextView workers = job.findViewById(R.id.service_workers);  // the user's own worker comes ticked, unchangeable here
        assertEquals(main.getString(R.string.service_workers) + ": [Jānis Bērziņš]", workers.getText().toString());
        assertTrue(workers.isShown() && !workers.isEnabled());
        // With client and car set, saving now stores the job and closes the screen.
        job.findViewById(R.id.save_job).performClick();
        StandInServer.waitFor(job::isFinishing);
        // The new row is read back as client, car, task type and its worker ids joined by commas.
        assertEquals("102|303|REM|1", server.sql("SELECT CLIENT_ID || '|' || CAR_ID || '|' || TASK_TYPE || '|' || (SELECT"
                + " GROUP_CONCAT(WORKER_ID) FROM SELL_DOC_WORKERS W WHERE W.SELL_DOC_ID = S.SELL_DOC_ID)"
                + " FROM SERVICES S WHERE SELL_DOC_ID = " + next));

        // a task, with the user's own worker
        shadowOf(main).clickMenuItem(R.id.new_job);
        // A second menu item opens the same screen for a task.
        serviceedit task = follow(main, serviceedit.class);
        pick(task.findViewById(R.id.input_client), "SIA Auto Serviss");
        type(task, R.id.service_notes, "Client wants a quote");
        // The worker button stays disabled for tasks as well.
        assertTrue(!task.findViewById(R.id.service_workers).isEnabled());
        String tasks = server.sql("SELECT COUNT(*) FROM SERVICES WHERE TASK_QUEUE_ID > 0");
        task.findViewById(R.id.save_job).performClick();
        // Waits for the task count to change from the count read just before saving.
        StandInServer.waitFor(() -> !server.sql("SELECT COUNT(*) FROM SERVICES WHERE TASK_QUEUE_ID > 0").equals(tasks));
        // The newest task is the one with the highest TASK_QUEUE_ID.
        assertEquals("101|Client wants a quote|1", server.sql("SELECT CLIENT_ID || '|' || DESCRIPTION || '|' || (SELECT"
                + " GROUP_CONCAT(WORKER_ID) FROM SELL_DOC_WORKERS W WHERE W.SELL_DOC_ID = S.SELL_DOC_ID) FROM SERVICES S"
                + " WHERE TASK_QUEUE_ID = (SELECT MAX(TASK_QUEUE_ID) FROM SERVICES)"));

        // job 501 as the offline list opens it, from the data the task screen's sync downloads (a full one,
        // as this device never synced): its car
        StandInServer.waitFor(() -> LoginTest.count("SELECT COUNT(*) FROM SERVICES WHERE SF_SELL_DOC_ID = 501") == 1);
        // Opened with offline set to 1, the screen reads the downloaded local copy rather than the
        // server.
        serviceedit local = Robolectric.buildActivity(serviceedit.class, new Intent(main, serviceedit.class)
                .putExtra("SELL_DOC_ID", 501).putExtra("offline", "1").putExtra("day_started", "1")).setup().get();
        // docInfo fills only after the local load, so its text marks the load as done.
        StandInServer.waitFor(() -> ((TextView) local.findViewById(R.id.docInfo)).getText().toString().equals("AKT-0501"));
        assertEquals("301", ((TextView) local.findViewById(R.id.input_car_client_id)).getText().toString());
    }

    @Test
    public void editsAJobsHeaderOnAnAbmedicalHost() throws Exception {
        // the header of job 501 on an "abmedical" host (assignment shown, workers changeable): car, times,
        // work type, assignment, a second worker
        main = LoginTest.logInToMainScreen(server.host + "/abmedical", "janis", "janis123");
        // This login overload takes a host with an added path and a user, rather than the server's
        // defaults.
        serviceedit edit = openJob(501, 0);
        assertEquals("AKT-0501", ((TextView) edit.findViewById(R.id.docInfo)).getText().toString());
        assertEquals("301", ((TextView) edit.findViewById(R.id.input_car_client_id)).getText().toString());
        // Picking another car changes the car id the save sends.
        pick(edit.findViewById(R.id.input_car), "CD-5678");
        type(edit, R.id.WORK_END_TIME, "12:15");
        assertTrue(edit.findViewById(R.id.work_assignment).isShown());
        type(edit, R.id.work_assignment, "Also check the brakes");
        // The spinner shows a name while the row stores a code; both appear in the check below.
        choose(edit.findViewById(R.id.spinner_task_type), "Repair");
        // Ticks a second worker, so the stored worker list should hold two ids.
        tickWorker(edit, "Pēteris Kalniņš");
        edit.findViewById(R.id.save_job).performClick();
        StandInServer.waitFor(edit::isFinishing);
        // Read back as car, end time, assignment, type code and worker ids, all joined with bars.
        assertEquals("302|12:15|Also check the brakes|REM|1,3", server.sql("SELECT CAR_ID || '|' || TIME_END || '|' || WORK_ASSIGNMENT"
                + " || '|' || TASK_TYPE || '|' || (SELECT GROUP_CONCAT(WORKER_ID) FROM SELL_DOC_WORKERS W WHERE W.SELL_DOC_ID = 501)"
                + " FROM SERVICES WHERE SELL_DOC_ID = 501"));

        // a job ending before it starts is refused (a job's save reply is read as its pictures' queue id,
        // so its screen closes with no error either way)
        edit = openJob(502, 0);
        // The end date field is shown for this job, which runs over more than one day.
        assertTrue(edit.findViewById(R.id.WORK_END_DATE).isShown());
        // An end date earlier than the job's start.
        type(edit, R.id.WORK_END_DATE, "14.01.2025");
        edit.findViewById(R.id.save_job).performClick();
        StandInServer.waitFor(edit::isFinishing);
        // The stored end date stays as seeded, showing the refused save left the row unchanged.
        assertEquals("16.01.2025", server.sql("SELECT DATE_END FROM SERVICES WHERE SELL_DOC_ID = 502"));
    }

    /** The row view of job line index k (the list has its header view first). */
    static View row(serviceedit job, int k) {
        // Position k + 1 skips the header view; every call builds a fresh view, so callers fetch
        // the row again after each change.
        return job.listView_maintenance.getAdapter().getView(k + 1, null, job.listView_maintenance);
    }

    void standAt(double latitude, double longitude) {
        // Stores the device position as floats in the preferences; tests call it before opening a
        // job so the position is in place when the screen reads it.
        main.getSharedPreferences("MyPrefsFile", 0).edit().putFloat("latitude", (float) latitude)
                .putFloat("longitude", (float) longitude).commit();
    }

    @Test
    public void startsPausesAndStopsAWholeJobAndOneLine() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        serviceedit job = openJob(509, 0);  // no lines yet: the job itself is timed
        // All three job-level buttons are looked up once; start is the only one expected visible
        // at first.
        View start = job.findViewById(R.id.action_start), pause = job.findViewById(R.id.action_pause),
                stop = job.findViewById(R.id.action_stop);
        assertEquals(View.VISIBLE, start.getVisibility());
        // Start hides itself, shows pause and sets the job's TASK_TYPE to A.
        start.performClick();
        StandInServer.waitFor(() -> pause.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, start.getVisibility());
        assertEquals("A", server.sql("SELECT TASK_TYPE FROM SERVICES WHERE SELL_DOC_ID = 509"));
        // Pausing brings start back and sets W.
        pause.performClick();
        StandInServer.waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertEquals("W", server.sql("SELECT TASK_TYPE FROM SERVICES WHERE SELL_DOC_ID = 509"));
        start.performClick();
        StandInServer.waitFor(() -> stop.getVisibility() == View.VISIBLE);
        // Stop hides itself and sets C.
        stop.performClick();
        StandInServer.waitFor(() -> stop.getVisibility() == View.GONE);
        assertEquals("C", server.sql("SELECT TASK_TYPE FROM SERVICES WHERE SELL_DOC_ID = 509"));

        // a line of job 501, at the client's place (the job's buttons go, the lines' stay)
        standAt(56.96, 24.13);
        // This job has lines, so its own buttons are hidden and each line has its own.
        job = openJob(501, 0);
        // A second, never-reassigned variable for the lambdas below, since job is reassigned and
        // so not effectively final.
        serviceedit shown = job;
        // sellDets index 1 is the first real line; index 0 is a header entry.
        assertEquals("601", job.sellDets.get(1).get("SELL_DET_ID"));
        assertEquals("15.01.2025 09:00 - 11:00", job.sellDets.get(1).get("DATE"));
        assertEquals(View.GONE, job.findViewById(R.id.action_start).getVisibility());
        // Each check fetches the row anew, as row builds a fresh view every time.
        row(job, 1).findViewById(R.id.action_start).performClick();
        StandInServer.waitFor(() -> "A".equals(shown.sellDets.get(1).get("COMPLETION_STATUS")));
        assertEquals("#A5D6A7", job.sellDets.get(1).get("COLOR"));
        assertEquals(View.VISIBLE, row(job, 1).findViewById(R.id.action_pause).getVisibility());
        // Starting opens exactly one unfinished time record, IS_FINISHED F, for the line.
        assertEquals("A|1", server.sql("SELECT COMPLETION_STATUS || '|' || (SELECT COUNT(*) FROM SERVICES_TIMES T WHERE"
                + " T.SELL_DET_ID = 601 AND IS_FINISHED = 'F') FROM SERVICES_DETS WHERE SELL_DET_ID = 601"));
        row(job, 1).findViewById(R.id.action_pause).performClick();
        StandInServer.waitFor(() -> "P".equals(shown.sellDets.get(1).get("COMPLETION_STATUS")));
        assertEquals(View.VISIBLE, row(job, 1).findViewById(R.id.action_start).getVisibility());
        // Pausing closes that record: the unfinished count drops to 0.
        assertEquals("P|0", server.sql("SELECT COMPLETION_STATUS || '|' || (SELECT COUNT(*) FROM SERVICES_TIMES T WHERE"
                + " T.SELL_DET_ID = 601 AND IS_FINISHED = 'F') FROM SERVICES_DETS WHERE SELL_DET_ID = 601"));
        row(job, 1).findViewById(R.id.action_start).performClick();
        StandInServer.waitFor(() -> "A".equals(shown.sellDets.get(1).get("COMPLETION_STATUS")));
        row(job, 1).findViewById(R.id.action_stop).performClick();
        StandInServer.waitFor(() -> "C".equals(shown.sellDets.get(1).get("COMPLETION_STATUS")));
        // The row colour changes again once the line is stopped.
        assertEquals("#CFD8DC", job.sellDets.get(1).get("COLOR"));
        assertEquals(View.GONE, row(job, 1).findViewById(R.id.action_start).getVisibility());
        // its only service line done, the job is completed
        assertEquals("C|C", server.sql("SELECT D.COMPLETION_STATUS || '|' || S.TASK_TYPE FROM SERVICES_DETS D JOIN SERVICES S"
                + " ON S.SELL_DOC_ID = D.SELL_DOC_ID WHERE SELL_DET_ID = 601"));
    }

    /** Adds a line through the job's add button: types the good's name, picks it, sets the amount. */
    static android.app.AlertDialog addLine(serviceedit job, String name, String amount) {
        // Opens the add dialog for a new line.
        job.findViewById(R.id.add_new_service).performClick();
        android.app.AlertDialog add = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView good = add.findViewById(R.id.input_good);
        // Types the name one more letter at a time, so each change can feed the autocomplete as
        // real typing would.
        for (int n = 1; n <= name.length(); n++) {
            good.setText(name.substring(0, n));
        }
        // Picks the first suggestion by calling its listener at position 0 with a null parent and
        // view.
        good.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) add.findViewById(R.id.amount)).setText(amount);
        // Returns the dialog so callers can inspect what the search offered.
        add.findViewById(R.id.save_spare).performClick();
        return add;
    }

    @Test
    public void addsLinesShowsALinesSparesAndDeletesALine() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        // A position expected to count as being at this job's client.
        standAt(56.651, 23.723);
        serviceedit job = openJob(502, 0);
        serviceedit shown = job;
        int lines = job.sellDets.size();  // service header, 603, products header, 605
        // Adding two of the good found by Bra should also take two from stock 2; the query reads
        // good, amount and remaining stock.
        android.app.AlertDialog add = addLine(job, "Bra", "2");
        StandInServer.waitFor(() -> shown.sellDets.size() == lines + 1);
        // The replace strips .0 so amounts stored as reals compare as whole numbers.
        assertEquals("1006|2|0", server.sql("SELECT GOOD_ID || '|' || AMOUNT || '|' || (SELECT AMOUNT FROM STOCK WHERE STOCK_NR = 2"
                + " AND GOOD_ID = 1006) FROM SERVICES_DETS WHERE SELL_DOC_ID = 502 ORDER BY SELL_DET_ID DESC LIMIT 1")
                .replace(".0", ""));
        addLine(job, "Lab", "1");  // a service line, planned with no dates
        StandInServer.waitFor(() -> shown.sellDets.size() == lines + 2);
        // The new service line is expected at index 2.
        assertEquals("Labour hour", job.sellDets.get(2).get("L1"));
        // With no dates the DATE value is two spaces, a dash and a space.
        assertEquals("  - ", job.sellDets.get(2).get("DATE"));
        // A line with dates shows start date and time, a dash, then end date and time.
        assertEquals("15.01.2025 13:00 - 16.01.2025 12:00", job.sellDets.get(1).get("DATE"));

        // the spares of line 603
        job.listView_maintenance.performItemClick(row(job, 1), 2, 0);
        // A tap on a line that is not running opens a dialog of its spares, unlike the checklist a
        // running line opens.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spare_listView) != null);
        ListView spares = ShadowDialog.getLatestDialog().findViewById(R.id.spare_listView);
        assertEquals(2, spares.getAdapter().getCount());  // captions and 605
        assertEquals("To be changed", ((java.util.Map<?, ?>) spares.getAdapter().getItem(1)).get("CHANGE_STATUS"));

        // delete the new line (long press, yes)
        int last = job.sellDets.size() - 1;
        // The id is read before deleting so the server check below can look for it.
        String newLine = job.sellDets.get(last).get("SELL_DET_ID");
        // The long-click position is last + 1 because of the list header; the positive button then
        // confirms the delete.
        job.listView_maintenance.getOnItemLongClickListener().onItemLongClick(job.listView_maintenance, null, last + 1, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StandInServer.waitFor(() -> shown.sellDets.size() == lines + 1);
        // The line is gone from the server, not only from the screen.
        assertEquals("0", server.sql("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DET_ID = " + newLine));
    }

    @Test
    public void onAVaksHostTheAddLineSearchOffersOnlyGoodsInTheUsersStock() throws Exception {
        // The host path given here changes which goods the add-line search offers.
        main = LoginTest.logInToMainScreen(server.host + "/vaks", "janis", "janis123");
        GoodsTest.fullSync(main);  // the search reads the downloaded goods and stock
        serviceedit job = openJob(501, 0);
        String lines = server.sql("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DOC_ID = 501");
        android.app.AlertDialog add = addLine(job, "filter", "1");  // the air filter is not in van stock 2
        android.widget.ListAdapter offered = ((AutoCompleteTextView) add.findViewById(R.id.input_good)).getAdapter();
        // Only one good matches, so position 0 picked inside addLine is that good.
        assertEquals(1, offered.getCount());
        assertEquals("[MF-W712] Oil filter W712 / Eļļas filtrs W712", offered.getItem(0).toString());
        // The save in addLine still runs, adding that good with amount 1.
        StandInServer.waitFor(() -> !server.sql("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DOC_ID = 501").equals(lines));
        assertEquals("1001|1", server.sql("SELECT GOOD_ID || '|' || AMOUNT FROM SERVICES_DETS WHERE SELL_DOC_ID = 501"
                + " ORDER BY SELL_DET_ID DESC LIMIT 1").replace(".0", ""));
    }

    /**
     * Builds checklist row k fresh from the adapter, with no header offset unlike row.
     */
    static View item(checklist screen, int k) {
        return screen.listView.getAdapter().getView(k, null, screen.listView);
    }

    static CharSequence dialogMessage() {
        // Casts the latest dialog, so it applies only when that dialog is a platform AlertDialog.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
    }

    @Test
    public void fillsALinesChecklistAndSparesAndFinishesTheLine() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        standAt(56.651, 23.723);
        serviceedit job = openJob(502, 0);
        // The line must be running first, since only a running line opens its checklist.
        row(job, 1).findViewById(R.id.action_start).performClick();
        StandInServer.waitFor(() -> "A".equals(job.sellDets.get(1).get("COMPLETION_STATUS")));
        job.listView_maintenance.performItemClick(row(job, 1), 2, 0);  // a running line opens its checklist
        checklist list = follow(job, checklist.class);
        // At least four rows must be present before items 1 to 3 are touched.
        StandInServer.waitFor(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() >= 4);
        // Joins each point as id, state, notes and reading separated by colons, with a space
        // between points, so one string follows both points.
        String points = "SELECT GROUP_CONCAT(SERVICE_CHECKLIST_ID || ':' || CHECKED || ':' || NOTES || ':' || READ_MEASURE_VALUE, ' ')"
                + " FROM SERVICE_CHECKLISTS WHERE SERVICE_CHECKLIST_ID IN (802, 803)";

        // points open and a spare to be changed: the line cannot be finished yet
        list.findViewById(R.id.end_checklist).performClick();
        // Ending with open points and an unchanged spare is refused with a message.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && main.getString(R.string.please_end_spares_and_checklist).equals(String.valueOf(dialogMessage())));
        ShadowDialog.getLatestDialog().dismiss();

        item(list, 1).findViewById(R.id.D_TYPE).performClick();  // 1.1 oil level: done
        StandInServer.waitFor(() -> server.sql(points).startsWith("802:D"));
        // The measure dialog stores a reading on the same point; notes stay empty, hence the two
        // colons before the value.
        item(list, 1).findViewById(R.id.READ_MEASURE).performClick();
        android.app.AlertDialog measure = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) measure.findViewById(R.id.edit_measure)).setText("4.5");
        measure.findViewById(R.id.savemeasure).performClick();
        StandInServer.waitFor(() -> server.sql(points).startsWith("802:D::4.5"));

        item(list, 2).findViewById(R.id.U_TYPE).performClick();  // 1.2 hoses: not done, with a note
        android.app.AlertDialog note = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.checklist_notes)).setText("Rear hose worn");
        note.findViewById(R.id.save_notes).performClick();
        // Both points now hold a state, and the second also holds its note text.
        StandInServer.waitFor(() -> server.sql(points).equals("802:D::4.5 803:U:Rear hose worn:"));
        Intent[] opened = new Intent[1];  // the note opens to add pictures
        // The assignment inside the condition keeps the intent found, because each
        // getNextStartedActivity call consumes one.
        StandInServer.waitFor(() -> (opened[0] = shadowOf(list).getNextStartedActivity()) != null);
        Intent notes = opened[0];
        assertEquals(notesactivity.class.getName(), notes.getComponent().getClassName());
        // The note id passed on equals the newest note saved for point 803 with that text.
        assertEquals(server.sql("SELECT MAX(NOTE_ID) FROM CAR_NOTES WHERE SERVICE_CHECKLIST_ID = 803 AND NOTE = 'Rear hose worn'"),
                "" + notes.getIntExtra("NOTE_ID", 0));
        item(list, 2).findViewById(R.id.P_TYPE).performClick();  // then repaired
        note = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.checklist_notes)).setText("Hose replaced & clamped");
        note.findViewById(R.id.save_notes).performClick();
        // The new note replaces the earlier one on point 803, and its state becomes P.
        StandInServer.waitFor(() -> server.sql(points).equals("802:D::4.5 803:P:Hose replaced & clamped:"));

        // the spare: changed
        Spinner status = item(list, 3).findViewById(R.id.spare_status);
        long t = SystemClock.uptimeMillis();
        // A down event comes first as a user's tap would, then the selection, then the selected
        // listener is invoked directly at position 1.
        status.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        status.setSelection(1);
        status.getOnItemSelectedListener().onItemSelected(status, null, 1, 1);
        // The spare's CHANGE_STATUS is stored as C.
        StandInServer.waitFor(() -> server.sql("SELECT CHANGE_STATUS FROM SERVICES_DETS WHERE SELL_DET_ID = 605").equals("C"));

        // a spare added to the line
        list.findViewById(R.id.add_new_spare).performClick();
        android.app.AlertDialog add = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView good = add.findViewById(R.id.input_good);
        for (String typed : new String[]{"B", "Br", "Bra"}) {  // from the van's stock
            good.setText(typed);
        }
        // Picks the first suggestion, as addLine does for job lines.
        good.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) add.findViewById(R.id.amount)).setText("1");
        add.findViewById(R.id.save_spare).performClick();
        StandInServer.waitFor(() -> list.listView.getAdapter().getCount() >= 6);  // 4 rows, the new spare, the footer
        assertEquals("1006|1", server.sql("SELECT GOOD_ID || '|' || (SELECT CAST(AMOUNT AS INT) FROM STOCK WHERE STOCK_NR = 2 AND GOOD_ID"
                + " = 1006) FROM SERVICES_DETS WHERE SERVICE_SELL_DET_ID = 603 AND SELL_DET_ID <> 605"));

        // With every point answered and the spare changed, ending now succeeds.
        list.findViewById(R.id.end_checklist).performClick();
        StandInServer.waitFor(() -> main.getString(R.string.maintenance_successfully_finished).equals(
                String.valueOf(dialogMessage())));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success message closes the checklist.
        assertTrue(list.isFinishing());
        // The line ends as C with no unfinished time record left for this worker.
        assertEquals("C|0", server.sql("SELECT COMPLETION_STATUS || '|' || (SELECT COUNT(*) FROM SERVICES_TIMES WHERE SELL_DET_ID = 603"
                + " AND WORKER_USER_ID = 11 AND IS_FINISHED = 'F') FROM SERVICES_DETS WHERE SELL_DET_ID = 603"));
    }

    /** Takes a photo with the job's camera button. */
    static void takePhoto(serviceedit job) {
        // Expects an image capture intent and answers it with a small bitmap in the data extra, so
        // no camera is needed.
        job.findViewById(R.id.takePicture).performClick();
        Intent camera = shadowOf(job).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(job).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent().putExtra("data",
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void uploadsPhotosOfATaskAndOfAJobAndAddsAndOpensAJobsNote() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        // Task 504 with queue id 1; its photo is filed under TASK_QUEUE with that document id.
        serviceedit task = openJob(504, 1);
        android.widget.LinearLayout gallery = task.findViewById(R.id.id_gallery);
        // The child count before the photo lets the wait see the new thumbnail.
        int before = gallery.getChildCount();
        takePhoto(task);
        StandInServer.waitFor(() -> gallery.getChildCount() > before);
        String path = server.sql("SELECT FILE_PATH FROM FILES WHERE TYPE = 'TASK_QUEUE' AND DOCUMENT_ID = 1");
        // The stored file must exist and be non-empty under the server's data directory.
        assertTrue(new File(server.dir, "data/files/" + path).length() > 0);
        serviceedit again = openJob(504, 1);  // the task's gallery shows the stored picture
        android.widget.LinearLayout shownAgain = again.findViewById(R.id.id_gallery);
        StandInServer.waitFor(() -> shownAgain.getChildCount() > 0);

        // a photo of job 501 (a job) is uploaded when the job is saved, under the queue id that holds the
        // job's pictures (the save's reply), not a task's
        String files = server.sql("SELECT COUNT(*) FROM FILES WHERE TYPE = 'TASK_QUEUE'");
        // A job, not a task: its photo waits for the save.
        serviceedit job501 = openJob(501, 0);
        takePhoto(job501);
        job501.findViewById(R.id.save_job).performClick();
        StandInServer.waitFor(job501::isFinishing);
        // The job's queue id is read back only after the save has finished.
        String queue = server.sql("SELECT FILES_QUEUE_ID FROM SERVICES WHERE SELL_DOC_ID = 501");
        // A count of 0 means the id is neither 0 nor any row's TASK_QUEUE_ID, so job pictures
        // never share a task's queue.
        assertEquals("0", server.sql("SELECT COUNT(*) FROM SERVICES WHERE " + queue + " IN (0, TASK_QUEUE_ID)"));
        // Files under every other id are unchanged in number, so the photo went only to this id.
        assertEquals(files, server.sql("SELECT COUNT(*) FROM FILES WHERE TYPE = 'TASK_QUEUE' AND DOCUMENT_ID <> " + queue));
        path = server.sql("SELECT FILE_PATH FROM FILES WHERE TYPE = 'TASK_QUEUE' AND DOCUMENT_ID = " + queue);
        assertTrue(new File(server.dir, "data/files/" + path).length() > 0);

        // a note on job 502: added, then opened from the job's notes
        standAt(56.651, 23.723);
        // The notes tab of this job holds the add-note button.
        serviceedit job = openJob(502, 0);
        ((android.support.design.widget.BottomNavigationView) job.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notes);
        // Adding a note starts the notes screen, which follow opens.
        job.findViewById(R.id.add_new_note).performClick();
        notesactivity note = follow(job, notesactivity.class);
        ((TextView) note.findViewById(R.id.note_text)).setText("Pump leaks, hose worn");
        note.findViewById(R.id.save_note).performClick();
        StandInServer.waitFor(note::isFinishing);
        // The note is stored with its text, user 11 and the job's car.
        assertEquals("Pump leaks, hose worn|11|303", server.sql("SELECT NOTE || '|' || USER_ID || '|' || CAR_ID FROM CAR_NOTES"
                + " WHERE SELL_DOC_ID = 502 ORDER BY NOTE_ID DESC LIMIT 1"));

        serviceedit reopened = openJob(502, 0);
        ListView notes = reopened.findViewById(R.id.listView_notes);
        // Two notes: the new one and one seeded by another user.
        StandInServer.waitFor(() -> notes.getAdapter() != null && notes.getAdapter().getCount() == 2);
        notes.performItemClick(notes.getAdapter().getView(0, null, notes), 0, 0);
        Intent open = shadowOf(reopened).getNextStartedActivity();
        // Position 0 is the seeded note, passed with its id and its text.
        assertEquals(902, open.getIntExtra("NOTE_ID", 0));
        assertEquals("Rear hydraulic hose worn", open.getCharSequenceExtra("NOTE").toString());
        assertEquals("0", open.getStringExtra("can_edit"));  // anna's note
    }

    @Test
    public void makesASellDocumentFromATask() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        assertEquals(View.GONE, openJob(501, 0).findViewById(R.id.generate_sell_doc).getVisibility());  // only tasks
        serviceedit task = openJob(504, 1);
        View generate = task.findViewById(R.id.generate_sell_doc);
        assertEquals(View.VISIBLE, generate.getVisibility());
        // Generating opens a sale document filled from the task: client, car, notes and its queue
        // id.
        generate.performClick();
        sell_docedit doc = follow(task, sell_docedit.class);
        assertEquals("ZS Ozoli", ((TextView) doc.findViewById(R.id.input_client)).getText().toString());
        assertEquals("102", ((TextView) doc.findViewById(R.id.input_client_id)).getText().toString());
        assertEquals("303", ((TextView) doc.findViewById(R.id.input_car_client_id)).getText().toString());
        assertEquals("John Deere 6155R T-9012", ((TextView) doc.findViewById(R.id.input_car)).getText().toString());
        assertEquals("Bring brake pads", ((TextView) doc.findViewById(R.id.input_notes)).getText().toString());
        // The document keeps the task's queue id.
        assertEquals(1, doc.TASK_QUEUE_ID);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w600dp-h2000dp")  // the signature pad, in the list's footer, on screen
    public void signsTheSummaryAndOpensItSignedReadOnly() throws Exception {
        server.sql("UPDATE SERVICES_DETS SET COMPLETION_STATUS = 'C' WHERE SELL_DET_ID = 601");  // done before
        server.sql("INSERT INTO SERVICES_DETS (SELL_DET_ID, SELL_DOC_ID, GOOD_ID, CAR_ID) VALUES (606, 501, 1005, 301)");  // not done
        String next = server.sql("SELECT MAX(SELL_DOC_ID) + 1 FROM SERVICES");  // the new job's id (other modules' seeds add jobs)
        // Lines are changed before login so the job loads them as edited.
        main = LoginTest.logInToMainScreen(server);
        serviceedit job = openJob(501, 0);
        job.findViewById(R.id.summary).performClick();
        summary sheet = follow(job, summary.class);
        Spinner person = sheet.findViewById(R.id.sell_doc_manager);
        // The person spinner fills only after its data has loaded.
        StandInServer.waitFor(() -> person.getAdapter() != null);
        assertEquals(1, person.getSelectedItemPosition());  // the job's contact person, Māris Egle
        assertEquals("Ilze Kārkliņa", person.getAdapter().getItem(2).toString());
        // The person chosen here is stored as PNA_PERSON_ID 202.
        person.setSelection(2);
        // This rating button is expected to store TASK_RATING 3.
        sheet.findViewById(R.id.happyface).performClick();
        com.github.gcacace.signaturepad.views.SignaturePad pad = sheet.findViewById(R.id.signature_pad);
        // Idling lays the pad out; the tall screen set by the qualifiers keeps the footer pad on
        // screen with a width.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pad.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // A stroke made of a down, two moves and an up is what enables the accept button.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 220, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 230, 95, 0));
        View accept = sheet.findViewById(R.id.save_pna);
        assertTrue(accept.isEnabled());
        // the server fails to store it: the user is told and accepts again
        server.sql("CREATE TRIGGER disk_full BEFORE UPDATE ON SERVICES BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        // The trigger aborts every update of SERVICES, so this first accept fails and the error
        // dialog must show.
        accept.performClick();
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().equals("PN Akts netika saglabāts"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // With the trigger dropped, the second accept can store.
        server.sql("DROP TRIGGER disk_full");
        accept.performClick();
        // The message names the new job made for the unfinished line, numbered as AKT and four
        // digits: next 512 gives AKT-0512.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Jaunizveidotajā dokumentā " + String.format("AKT-%04d", Integer.parseInt(next))));  // the line not done went to a new job
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isFinishing());
        assertEquals("1|202|3|" + next, server.sql("SELECT ALREADY_SIGNED || '|' || PNA_PERSON_ID || '|' || TASK_RATING || '|' ||"
                + " (SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = 606) FROM SERVICES WHERE SELL_DOC_ID = 501"));
        // The signature image is named by the job id.
        assertTrue(new File(server.dir, "data/signatures/SIG_501.png").length() > 0);

        // opened again: read-only, with the stored signature
        serviceedit again = openJob(501, 0);
        // Once signed, the summary button label changes.
        assertEquals(main.getString(R.string.open_pna), ((TextView) again.findViewById(R.id.summary)).getText().toString());
        again.findViewById(R.id.summary).performClick();
        summary signed = follow(again, summary.class);
        com.github.gcacace.signaturepad.views.SignaturePad stored = signed.findViewById(R.id.signature_pad);
        // Accept is hidden; the pad shows the stored image and cannot be drawn on.
        StandInServer.waitFor(() -> signed.findViewById(R.id.save_pna).getVisibility() == View.GONE);
        StandInServer.waitFor(() -> !stored.isEmpty());
        assertTrue(!stored.isEnabled());
        // The person chosen at signing is shown again.
        assertEquals(2, ((Spinner) signed.findViewById(R.id.sell_doc_manager)).getSelectedItemPosition());
    }

    @Test
    public void oneRunningLineAtATimeAndARunningLineStays() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        standAt(56.96, 24.13);
        // Standing at this job's client lets its line start.
        serviceedit first = openJob(501, 0);
        row(first, 1).findViewById(R.id.action_start).performClick();
        StandInServer.waitFor(() -> "A".equals(first.sellDets.get(1).get("COMPLETION_STATUS")));
        // a running line is not deleted
        first.listView_maintenance.getOnItemLongClickListener().onItemLongClick(first.listView_maintenance, null, 2, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmed delete, four entries remain and the line is still running.
        StandInServer.waitFor(() -> first.sellDets.size() == 4 && "A".equals(first.sellDets.get(1).get("COMPLETION_STATUS")));
        assertEquals("1", server.sql("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DET_ID = 601"));

        standAt(56.651, 23.723);
        serviceedit second = openJob(502, 0);
        row(second, 1).findViewById(R.id.action_start).performClick();
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && main.getString(R.string.already_started_job_today).equals(String.valueOf(dialogMessage())));
        // The refused line keeps an empty status.
        assertEquals("", second.sellDets.get(1).get("COMPLETION_STATUS"));
        // The result is an empty status for 603, a bar, then 601 as the only unfinished record.
        assertEquals("|601", server.sql("SELECT (SELECT COMPLETION_STATUS FROM SERVICES_DETS WHERE SELL_DET_ID = 603) || '|' ||"
                + " (SELECT GROUP_CONCAT(SELL_DET_ID) FROM SERVICES_TIMES WHERE WORKER_USER_ID = 11 AND IS_FINISHED = 'F')"));
    }


    @Test
    public void aSerialNumberedSpareChangedOnAStropsHostTakesItsSerialNumbers() throws Exception {
        server.sql("UPDATE GOODS SET IS_SER_NR = 'T' WHERE GOOD_ID = 1003");  // spare 605: 2 of a numbered good
        // This host path lists no header rows, so line indexes shift by one.
        main = LoginTest.logInToMainScreen(server.host + "/strops", "janis", "janis123");
        standAt(56.651, 23.723);
        serviceedit job = openJob(502, 0);  // no header rows on this host: 603 comes first
        row(job, 0).findViewById(R.id.action_start).performClick();
        StandInServer.waitFor(() -> "A".equals(job.sellDets.get(0).get("COMPLETION_STATUS")));
        // Position 1, as the list view still has a header view.
        job.listView_maintenance.performItemClick(row(job, 0), 1, 0);
        checklist list = follow(job, checklist.class);
        StandInServer.waitFor(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() >= 4);
        Spinner status = item(list, 3).findViewById(R.id.spare_status);
        // The touch comes before the selection, as a user's tap would.
        touch(status);
        status.setSelection(1);  // C: changed
        status.getOnItemSelectedListener().onItemSelected(status, null, 1, 1);
        // Changing a good with serial numbers opens a dialog to pick them.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.listview_spare_ser_nr) != null);
        android.app.AlertDialog pickNumbers = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = pickNumbers.findViewById(R.id.listview_spare_ser_nr);
        assertEquals(2, numbers.getAdapter().getCount());  // the good's free numbers
        // Clicking each of the two rows selects both.
        for (int k = 0; k < 2; k++) {
            numbers.performItemClick(numbers.getAdapter().getView(k, null, numbers), k, 0);
        }
        pickNumbers.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StandInServer.waitFor(() -> server.sql("SELECT GROUP_CONCAT(SER_NR) FROM SERIAL_NUMBERS WHERE SELL_DET_ID = 605")
                .equals("MOT-5550,MOT-5551"));
        // The change status is stored as well, after the numbers were picked.
        assertEquals("C", server.sql("SELECT CHANGE_STATUS FROM SERVICES_DETS WHERE SELL_DET_ID = 605"));
    }
}
