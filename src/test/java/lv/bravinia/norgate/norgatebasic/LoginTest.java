/*
 * Drives the login screen (MainActivity) through Robolectric against a new StandInServer for each
 * test, and checks the results in several places: the app's local database, the navigation menu,
 * alert dialogs, started activities, stopped services and posted notifications. Other test classes
 * share the static helpers here; OrdersTest, for example, reaches the main screen through
 * logInToMainScreen. Replies from the server are not ready when a tap returns, so outcomes are
 * polled with StandInServer.waitFor rather than asserted at once.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/**
 * Logging in and out against the stand-in server, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    StandInServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // JUnit runs @After even when the test fails, so the server created in startServer is
        // stopped after every test.
        server.stop();
    }

    /** Types the host, user and password on the login screen, as a user would, and taps the button. */
    static MainActivity logIn(String host, String user, String password) {
        // setup() takes the activity through create, start and resume, so the login views exist
        // before findViewById looks them up.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        login.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((EditText) login.findViewById(R.id.input_host)).setText(host);
        ((EditText) login.findViewById(R.id.input_username)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        // The click only starts the login; nothing is awaited here, so callers poll for the dialog
        // or the next started activity themselves.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in as janis and opens the main screen that the login hands on to. */
    static BraviNia logInToMainScreen(StandInServer server) throws InterruptedException {
        return logInToMainScreen(server.host, "janis", "janis123");
    }

    /**
     * Polls the login's queue of started activities until it yields an intent for BraviNia, then
     * builds BraviNia from that same intent so the activity gets whatever extras the login put in
     * it.
     */
    static BraviNia logInToMainScreen(String host, String user, String password) throws InterruptedException {
        MainActivity login = logIn(host, user, password);
        // A one-element array lets the lambda keep the intent it found, since a lambda may capture
        // only effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so an intent for any other
        // activity is consumed and skipped while polling.
        StandInServer.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(BraviNia.class.getName()));
        return Robolectric.buildActivity(BraviNia.class, next[0]).setup().get();
    }

    /** Reads the local database beside the app, without taking the app's one database lock. */
    static int count(String sql) {
        // Opens its own helper and closes the cursor and the helper before returning, so no handle
        // stays open between calls.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
        // The first column of the first row is read without a check, so the query must return at
        // least one row with an integer first column, as COUNT(*) always does.
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        helper.close();
        return n;
    }

    @Test
    public void rightPasswordFillsLocalTablesAndOpensTheUsersModules() throws Exception {
        BraviNia main = logInToMainScreen(server);
        assertTrue(count("SELECT COUNT(*) FROM CLIENTS") > 0);
        assertTrue(count("SELECT COUNT(*) FROM GOODS") > 0);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.service).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.buy_documents).isVisible());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        assertTrue(shown instanceof serviceFragment);
        // Exactly one row marked LOGGED for this user; the reopen test below relies on this mark.
        assertEquals(1, count("SELECT COUNT(*) FROM USERS WHERE LOGGED = 1 AND USERNAME = 'janis'"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndFreesTheButton() throws Exception {
        MainActivity login = logIn(server.host, "janis", "wrong");
        StandInServer.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && login.findViewById(R.id.btn_login).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableHostShowsHostNotFound() throws Exception {
        MainActivity login = logIn("localhost:1", "janis", "janis123");
        StandInServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.host_not_found).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(((Button) login.findViewById(R.id.btn_login)).isEnabled());
    }

    @Test
    public void reopeningTheAppLogsInFromTheUsersRowAndLogoutEndsIt() throws Exception {
        BraviNia main = logInToMainScreen(server);
        // A fresh login screen sees the row marked LOGGED and forwards straight to BraviNia
        // without the form being filled in.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BraviNia.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.logout);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout is confirmed through the dialog's positive button, and the main screen
        // finishes only after that.
        StandInServer.waitFor(main::isFinishing);
        reopened.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Touching and resuming the reopened screen makes it run its resume path again after the
        // logout.
        reopened.onResume();
        assertEquals(0, count("SELECT COUNT(*) FROM USERS WHERE LOGGED = 1"));
        // Logout also stops MyService; getNextStoppedService reports the stop request.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The texts of the notifications shown, sorted; each is an undone job's and opens the app. */
    static List<String> jobNotifications(Application app) {
        List<String> out = new ArrayList<>();
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertEquals(app.getString(R.string.undone_service_job), shadowOf(shown).getContentTitle().toString());
            assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            out.add(shadowOf(shown).getContentText().toString());
        }
        Collections.sort(out);
        return out;
    }

    @Test
    public void mainScreenNotifiesTheUsersUndoneJobsAndDropsAFinishedOne() throws Exception {
        BraviNia main = logInToMainScreen(server);
        List<String> undone = Arrays.asList("Jānis Liepa #509 20.01.2025 14:00", "SIA Auto Serviss #501 15.01.2025 09:00",
                "ZS Ozoli #502 15.01.2025 13:00", "ZS Ozoli #504 16.01.2025 08:00");
        // The four expected texts are already in sorted order, as jobNotifications returns them.
        StandInServer.waitFor(() -> jobNotifications(app).equals(undone));

        // Setting task type C on job 509 on the server makes the next check drop that job;
        // subList(1, 4) is the expected list without its first entry, the one for #509.
        server.sql("UPDATE SERVICES SET TASK_TYPE = 'C' WHERE SELL_DOC_ID = 509");
        main.notifyJob(); // as the ten-minute timer asks again
        StandInServer.waitFor(() -> jobNotifications(app).equals(undone.subList(1, 4)));
    }
}
