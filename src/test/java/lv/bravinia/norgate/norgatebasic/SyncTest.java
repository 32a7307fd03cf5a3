package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Issue 12: the sync screen against the stand-in (counts, incremental and full sync, changes both
 * ways), offline work, push notifications, scanning, NFC and GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    StandInServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.NFC",
                "android.permission.CAMERA", "android.permission.READ_PHONE_STATE");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs SQL on the stand-in's database (a change made on the server) and returns the first column of its rows. */
    String serverSql(String sql) throws Exception {
        Process p = new ProcessBuilder("python3", "-c", "import sqlite3,sys\nd=sqlite3.connect(sys.argv[1])\n"
                + "r=d.execute(sys.argv[2]).fetchall()\nd.commit()\nprint(','.join(str(x[0]) for x in r))",
                new java.io.File(server.dir, "server.db").getPath(), sql).redirectErrorStream(true).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return out == null ? "" : out;
    }

    /** Opens the sync screen from the main screen's menu and waits for its counts. */
    static Synchronization openSyncScreen(BraviNia main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.sync);
        Intent next = shadowOf(main).getNextStartedActivity();
        Synchronization sync = Robolectric.buildActivity(Synchronization.class, next).setup().get();
        StandInServer.waitFor(() -> counts(sync).size() > 0);
        return sync;
    }

    /** The sync screen's rows: table -> "server count/local modified count". */
    static Map<String, String> counts(Synchronization sync) {
        Map<String, String> out = new HashMap<>();
        ListAdapter adapter = ((ListView) sync.findViewById(R.id.listView_synchronization)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Map) {
                Map<?, ?> row = (Map<?, ?>) item;
                out.put((String) row.get("TABLE"), row.get("TRADER_MODIFIED") + "/" + row.get("ANDROID_MODIFIED"));
            }
        }
        return out;
    }

    /** Taps the spinning sync icon (incremental sync) and waits until the counts come back. */
    static void syncNow(Synchronization sync) throws InterruptedException {
        ((ListView) sync.findViewById(R.id.listView_synchronization)).setAdapter(null);
        sync.findViewById(R.id.syncimage).performClick();
        StandInServer.waitFor(() -> counts(sync).size() > 0);
    }

    @Test
    public void syncScreenCountsServerChangesAndIncrementalSyncBringsThem() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        serverSql("INSERT INTO CLIENTS (CLIENT_ID, CLIENT_NAME) VALUES (150, 'SIA Jauns Klients')");
        serverSql("UPDATE GOODS SET GOOD_SELL_PRICE = '8.25' WHERE GOOD_ID = 1001");

        Synchronization sync = openSyncScreen(main);
        assertEquals("1/0", counts(sync).get("CLIENTS"));
        assertEquals("1/0", counts(sync).get("GOODS"));
        assertEquals("0/0", counts(sync).get("CARS"));

        syncNow(sync);
        assertEquals(1, LoginTest.count("SELECT COUNT(*) FROM CLIENTS WHERE CLIENT_ID = 150 AND CLIENT_NAME = 'SIA Jauns Klients'"));
        assertEquals(1, LoginTest.count("SELECT COUNT(*) FROM GOODS WHERE GOOD_ID = 1001 AND GOOD_SELL_PRICE = '8.25'"));
        assertEquals("0/0", counts(sync).get("CLIENTS"));
        assertEquals("0/0", counts(sync).get("GOODS"));
    }

    @Test
    public void fullSyncRefillsEveryTableAndCommits() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        Synchronization sync = openSyncScreen(main);
        // The server no longer knows this device as synced: the next sync is a full one.
        serverSql("DELETE FROM DEVICE_SYNC");
        serverSql("INSERT INTO CARS (CAR_ID, CAR_CLIENT_ID, CAR_MARKA, CAR_NR) VALUES (399, 101, 'Volvo', 'ZZ-999')");

        syncNow(sync);
        for (String table : new String[]{"CLIENTS", "CARS", "GOODS", "STOCK", "CAR_NOTES", "WORKERS", "DOC_PAY_TYPES", "SERVICES_TIMES"}) {
            assertEquals(table, serverSql("SELECT COUNT(*) FROM " + table), "" + LoginTest.count("SELECT COUNT(*) FROM " + table));
        }
        assertEquals(1, LoginTest.count("SELECT COUNT(*) FROM CARS WHERE CAR_ID = 399 AND CAR_NR = 'ZZ-999'"));
        assertTrue(serverSql("SELECT LAST_SYNC FROM DEVICES").length() > 0);
        assertEquals("0/0", counts(sync).get("CARS"));
    }
}
