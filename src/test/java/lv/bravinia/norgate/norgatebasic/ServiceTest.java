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
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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

    StandInServer server;
    BraviNia main;

    @Before
    public void start() throws Exception {
        new LoginTest().startServer();
        server = new StandInServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs SQL on the stand-in's data; returns the first column of each row, joined by ",". */
    String sql(String sql) throws Exception {
        Process p = new ProcessBuilder("python3", "-c", "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]);"
                + " r=c.execute(sys.argv[2]).fetchall(); c.commit(); print(','.join(str(x[0]) for x in r))",
                new File(server.dir, "server.db").getPath(), sql).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return out == null ? "" : out;
    }

    serviceFragment jobList() {
        return (serviceFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
    }

    static List<String> ids(serviceFragment list) {
        List<String> out = new ArrayList<>();
        if (list.listView.getAdapter() != null) {
            for (HashMap<String, String> job : list.listHash) {
                out.add(job.get("SELL_DOC_ID"));
            }
        }
        return out;
    }

    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Waits until the list shows jobs loaded after this call. */
    static List<String> shown(serviceFragment list, Runnable action) throws InterruptedException {
        list.listHash = null;
        action.run();
        StandInServer.waitFor(() -> list.listHash != null);
        return ids(list);
    }

    @Test
    public void browsesJobsByDayRangeAndClientAndOpensOne() throws Exception {
        main = LoginTest.logInToMainScreen(server);
        serviceFragment list = jobList();
        TextView shownDay = main.findViewById(R.id.sell_docfindDates);
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today, shownDay.getText().toString());

        List<String> jobs = shown(list, () -> {
            main.findViewById(R.id.selldocfind_arrow_calendar).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2025, 0, 15);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        });
        assertEquals("15.01.2025", shownDay.getText().toString());
        assertEquals(List.of("501", "502"), jobs);  // janis's jobs; 503 is anna's only

        jobs = shown(list, () -> touch(main.findViewById(R.id.selldocfind_arrow_right)));
        assertEquals("16.01.2025", shownDay.getText().toString());
        assertEquals(List.of("502", "504"), jobs);  // 502 runs over two days; 504 is a task
        jobs = shown(list, () -> touch(main.findViewById(R.id.selldocfind_arrow_left)));
        assertEquals(List.of("501", "502"), jobs);

        list.myFragmentView.findViewById(R.id.tv_header).performClick();
        ((TextView) list.myFragmentView.findViewById(R.id.servicePlannedDate_from)).setText("01.01.2025");
        ((TextView) list.myFragmentView.findViewById(R.id.servicePlannedDate_to)).setText("31.01.2025");
        ((TextView) list.myFragmentView.findViewById(R.id.input_client_id)).setText("102");
        jobs = shown(list, () -> list.myFragmentView.findViewById(R.id.search).performClick());
        assertEquals(List.of("502", "504"), jobs);

        // a tap on the task row opens it as a task
        ListView rows = list.listView;
        int position = 2;  // header, 502, 504
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(serviceedit.class.getName(), open.getComponent().getClassName());
        assertEquals(504, open.getIntExtra("SELL_DOC_ID", 0));
        assertEquals(1, open.getIntExtra("isTask", 0));

        jobs = shown(list, () -> main.findViewById(R.id.service_today).performClick());
        assertEquals(today, shownDay.getText().toString());
        assertEquals(List.of(), jobs);
    }

    @Test
    public void startsTheDayHasALunchThatEndsByItselfAndEndsTheDay() throws Exception {
        sql("UPDATE USERS SET ACTIVATE_AFTER = '00:00', LUNCH_LENGTH = '00:00' WHERE USER_ID = 11");
        main = LoginTest.logInToMainScreen(server);
        serviceFragment list = jobList();
        View startDay = list.myFragmentView.findViewById(R.id.start_day_button);
        View endDay = list.myFragmentView.findViewById(R.id.end_day);
        View startLunch = list.myFragmentView.findViewById(R.id.start_lunch_button);
        assertEquals(View.VISIBLE, startDay.getVisibility());

        startDay.performClick();
        StandInServer.waitFor(() -> endDay.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, startDay.getVisibility());
        assertEquals("1", sql("SELECT COUNT(*) FROM USER_DAYS WHERE USER_ID = 11 AND STARTED_AT IS NOT NULL AND ENDED_AT IS NULL"));

        // after a while at work (here: right away) lunch is offered; its length over, it ends
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, startLunch.getVisibility());
        startLunch.performClick();
        StandInServer.waitFor(() -> !sql0("SELECT LUNCH_START FROM USER_DAYS WHERE USER_ID = 11").equals("None"));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandInServer.waitFor(() -> !sql0("SELECT LUNCH_END FROM USER_DAYS WHERE USER_ID = 11").equals("None"));
        assertEquals(View.GONE, list.myFragmentView.findViewById(R.id.end_lunch_button).getVisibility());
        assertEquals(View.GONE, startLunch.getVisibility());

        // today's hours: worked 1.5 h on a line today; the offline list of today loads them
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        sql("INSERT INTO SERVICES_TIMES (SELL_DET_ID, WORKER_USER_ID, BEGIN_TIME, END_TIME, IS_FINISHED)"
                + " VALUES (601, 11, '" + today + " 08:00:00', '" + today + " 09:30:00', 'T')");
        main.getSharedPreferences("MyPrefsFile", 0).edit().putString("offline", "1").commit();
        list.onResume();
        TextView inside = list.myFragmentView.findViewById(R.id.textView_inside);
        StandInServer.waitFor(() -> inside.getText().toString().equals(main.getString(R.string.inside) + " - 01:30"));

        endDay.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.waitFor(() -> sql0("SELECT COUNT(*) FROM USER_DAYS WHERE USER_ID = 11 AND ENDED_AT IS NOT NULL").equals("1"));
        assertEquals("0", RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).getString("DAY_STARTED", ""));
    }

    String sql0(String sql) {
        try {
            return sql(sql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
