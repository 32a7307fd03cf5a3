package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the stand-in server, then the manifest's launcher activity, which opens the login
 * screen; LV and EN switch its text. Run alone (mvn test -Dtest=StartTest) it is the app's start
 * command and prints the server's address and the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginScreenAndSwitchesLanguage() throws Exception {
        StandInServer server = new StandInServer();
        System.out.println("stand-in server on https://" + server.host);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity login = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.input_host));
        assertEquals("Log in", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
        System.out.println(Screens.describe(login));

        login.findViewById(R.id.setLV).performClick();
        MainActivity latvian = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Pieslēgties", ((Button) latvian.findViewById(R.id.btn_login)).getText().toString());

        latvian.findViewById(R.id.setEN).performClick();
        MainActivity english = Robolectric.buildActivity(MainActivity.class, shadowOf(latvian).getNextStartedActivity()).setup().get();
        assertEquals("Log in", ((Button) english.findViewById(R.id.btn_login)).getText().toString());
        server.stop();
    }

    @Test
    public void mainScreenOffersTheStorePageWhenTheStoreHasAnotherVersion() throws Exception {
        StandInServer server = new StandInServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPrefsFile", 0).edit().putString("store_version_url", "https://" + server.host + "/store/version?id=").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // janis has a job today (the stand-in's job 501 moved to today): on an empty day the job list's
        // "Nothing found" Snackbar would take the offer's place, as Snackbars show one at a time.
        server.sql("UPDATE SERVICES SET DATE_START = strftime('%d.%m.%Y', 'now', 'localtime'), DATE_END = strftime('%d.%m.%Y', 'now',"
                + " 'localtime') WHERE SELL_DOC_ID = 501");
        BraviNia main = LoginTest.logInToMainScreen(server);
        StandInServer.waitFor(() -> Screens.describe(main).contains(app.getString(R.string.new_version)));
        for (View view : main.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(app.getString(R.string.install))) {
                view.performClick();
            }
        }
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        server.stop();
    }
}
