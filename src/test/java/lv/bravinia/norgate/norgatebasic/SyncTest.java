/*
 * Runs the app's screens under Robolectric against a StandInServer that each test starts fresh and
 * stops afterwards. Most tests log in through LoginTest, open the sync screen with openSyncScreen
 * and start syncs with syncNow. They then compare the server's rows, read with server.sql as text,
 * against the device database, read with count. The helpers poll with StandInServer.waitFor
 * because the app's network and database work ends after the click that starts it has returned.
 * The server's own log, read by requests, tells which actions the app has sent.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sync screen against the stand-in (counts, incremental and full sync, changes both
 * ways), offline work, push notifications, scanning, NFC and GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Created anew before each test, so rows one test changes on the server never reach the next;
     * its dir holds the server.log that requests reads.
     */
    StandInServer server;
    /**
     * The Robolectric application, used for system services (connectivity, notifications,
     * location), the "MyPrefsFile" preferences and the content resolver.
     */
    Application app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test fails, so the server is stopped after every
        // test either way.
        server.stop();
    }

    /** LoginTest.count once the app's own database work lets the test open the database. */
    static int count(String sql) {
        // A one-element array lets the lambda hand the count out, since a lambda can only capture
        // effectively final locals; -1 is the value before any successful read.
        int[] n = {-1};
        try {
            StandInServer.waitFor(() -> {
                try {
                    n[0] = LoginTest.count(sql);
                    return true;
                } catch (NullPointerException locked) {
                    // A NullPointerException is taken as "not yet" and returns false so waitFor
                    // polls again; any other exception from the query is not caught here.
                    return false;
                }
            });
        } catch (InterruptedException e) {
            // Turning the interrupt into an AssertionError keeps count free of checked exceptions,
            // so waitFor conditions such as the ones in the offline tests can call it.
            throw new AssertionError(e);
        }
        return n[0];
    }

    /** Opens the sync screen from the main screen's menu and waits for its counts. */
    static Synchronization openSyncScreen(BraviNia main) throws InterruptedException {
        // Robolectric only records the activity the menu click starts, so the sync screen is built
        // by hand from that recorded intent next.
        shadowOf(main).clickMenuItem(R.id.sync);
        Intent next = shadowOf(main).getNextStartedActivity();
        Synchronization sync = Robolectric.buildActivity(Synchronization.class, next).setup().get();
        // The list fills only after the counts have been fetched, so this waits until counts finds
        // at least one table row rather than reading an empty list.
        StandInServer.waitFor(() -> counts(sync).size() > 0);
        return sync;
    }

    /** The sync screen's rows: table -> "server count/local modified count". */
    static Map<String, String> counts(Synchronization sync) {
        Map<String, String> out = new HashMap<>();
        ListAdapter adapter = ((ListView) sync.findViewById(R.id.listView_synchronization)).getAdapter();
        // A null adapter counts as no rows: syncNow clears the adapter before each sync, so an
        // empty map means the counts are not back yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Map items are count rows; any other item is skipped. A row with TABLE=CARS,
            // TRADER_MODIFIED=3 and ANDROID_MODIFIED=0 becomes "CARS" -> "3/0".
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
        // The adapter was set to null just before this, so the wait below can't be met by the
        // counts shown before this sync; they reappear only when the sync has ended.
        sync.findViewById(R.id.syncimage).performClick();
        StandInServer.waitFor(() -> counts(sync).size() > 0);
    }

    @Test
    public void syncScreenCountsWhatTheServerHoldsAndItsSyncBringsTheTablesLevel() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        // Car 399 is added on the server before the first sync, so the test can check later that
        // this exact row reaches the device with its values.
        server.sql("INSERT INTO CARS (CAR_ID, CAR_CLIENT_ID, CAR_MARKA, CAR_NR) VALUES (399, 101, 'Volvo', 'ZZ-999')");

        // Never synced: the server counts every row it holds for this user, and the sync is a full one.
        Synchronization sync = openSyncScreen(main);
        // Both numbers are in "server/local" form: with nothing edited on the device the local
        // side is 0, so three server cars would read "3/0".
        assertEquals(server.sql("SELECT COUNT(*) FROM CARS") + "/0", counts(sync).get("CARS"));
        assertEquals(server.sql("SELECT COUNT(*) FROM GOODS") + "/0", counts(sync).get("GOODS"));
        syncNow(sync);
        // Each listed table must hold as many rows on the device as on the server; server.sql
        // returns the count as text, so the local int is turned into a string with "" + to
        // compare.
        for (String table : new String[]{"CLIENTS", "CARS", "GOODS", "STOCK", "CAR_NOTES", "WORKERS", "DOC_PAY_TYPES"}) {
            assertEquals(table, server.sql("SELECT COUNT(*) FROM " + table), "" + count("SELECT COUNT(*) FROM " + table));
        }
        assertEquals(1, count("SELECT COUNT(*) FROM CARS WHERE CAR_ID = 399 AND CAR_NR = 'ZZ-999'"));
        // janis's jobs (his worker 1 is assigned), not the jobs of others (503 is Anna's alone).
        assertEquals(server.sql("SELECT COUNT(DISTINCT SELL_DOC_ID) FROM SELL_DOC_WORKERS WHERE WORKER_ID = 1"),
                "" + count("SELECT COUNT(*) FROM SERVICES"));
        // SERVICES on the device is filtered by assignment: the local total must equal the
        // distinct jobs worker 1 is on, and job 503 must not be there at all.
        assertEquals(0, count("SELECT COUNT(*) FROM SERVICES WHERE SF_SELL_DOC_ID = 503"));
        // A non-empty LAST_SYNC shows the server recorded the sync; after it the CARS row reads
        // 0/0, as nothing has changed since.
        assertTrue(server.sql("SELECT LAST_SYNC FROM DEVICES").length() > 0);
        assertEquals("0/0", counts(sync).get("CARS"));

        // Changes made on the server since are counted and brought by the next (incremental) sync.
        server.sql("INSERT INTO CLIENTS (CLIENT_ID, CLIENT_NAME) VALUES (150, 'SIA Jauns Klients')");
        server.sql("UPDATE GOODS SET GOOD_SELL_PRICE = '8.25' WHERE GOOD_ID = 1001");
        sync = openSyncScreen(main);
        // One insert into CLIENTS and one update in GOODS each count as one server change, while
        // CARS stays 0/0, so only tables changed since the last sync count up.
        assertEquals("1/0", counts(sync).get("CLIENTS"));
        assertEquals("1/0", counts(sync).get("GOODS"));
        assertEquals("0/0", counts(sync).get("CARS"));
        syncNow(sync);
        assertEquals(1, count("SELECT COUNT(*) FROM CLIENTS WHERE CLIENT_ID = 150 AND CLIENT_NAME = 'SIA Jauns Klients'"));
        assertEquals(1, count("SELECT COUNT(*) FROM GOODS WHERE GOOD_ID = 1001 AND GOOD_SELL_PRICE = '8.25'"));
        // The incremental sync must neither drop nor duplicate goods: the device total still
        // equals the server total.
        assertEquals(server.sql("SELECT COUNT(*) FROM GOODS"), "" + count("SELECT COUNT(*) FROM GOODS"));
        assertEquals("0/0", counts(sync).get("CLIENTS"));
        assertEquals("0/0", counts(sync).get("GOODS"));

        // The sync button reloads the reference tables whole, ending with commitSync.
        server.sql("UPDATE CLIENTS SET CLIENT_NAME = 'SIA Auto Serviss Plus' WHERE CLIENT_ID = 101");
        // commitSync requests are counted before the click; the wait below ends only once a new
        // one is logged, which is how the test knows the reload has ended.
        int commits = requests("action=commitSync");
        // R.id.sync is a different view from the syncimage icon that syncNow taps.
        sync.findViewById(R.id.sync).performClick();
        StandInServer.waitFor(() -> requests("action=commitSync") > commits);
        assertEquals(1, count("SELECT COUNT(*) FROM CLIENTS WHERE CLIENT_ID = 101 AND CLIENT_NAME = 'SIA Auto Serviss Plus'"));
    }

    /** How many requests the stand-in has logged whose line holds the text. */
    int requests(String text) {
        try {
            // The log is read again on each call, so inside waitFor every poll sees the requests
            // logged since the last one.
            return (int) Files.readAllLines(new File(server.dir, "server.log").toPath()).stream().filter(l -> l.contains(text)).count();
        } catch (java.io.IOException e) {
            // Wrapping the IOException as an AssertionError keeps requests callable from waitFor
            // lambdas without a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void clientSavedWithoutNetworkReachesTheServerOnTheNextSync() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        clientsFragment clients = (clientsFragment) Screens.openModule(main, R.id.clients);
        // The client list loads in the background; the first row's id is read from its view so the
        // later queries target the same client.
        StandInServer.waitFor(() -> clients.listView.getAdapter() != null && clients.listView.getAdapter().getCount() > 0);
        View row = clients.listView.getAdapter().getView(0, null, clients.listView);
        String clientId = ((TextView) row.findViewById(R.id.client_id)).getText().toString();
        // Tapping a row starts the edit screen, which, like the sync screen, is built by hand from
        // the recorded intent.
        clients.listView.performItemClick(row, 0, 0);
        clientedit edit = Robolectric.buildActivity(clientedit.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the sync; with it set to null
        // the app sees no active network while saving.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) edit.findViewById(R.id.input_email)).setText("birojs@jauns.lv");
        ((EditText) edit.findViewById(R.id.input_real_address)).setText("Brivibas iela 7&9=A, Riga");
        // With no network the save must still close the screen and mark the client MODIFIED = 1 on
        // the device, for the next sync to send.
        edit.findViewById(R.id.save_client).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(1, count("SELECT COUNT(*) FROM CLIENTS WHERE MODIFIED = 1 AND CLIENT_ID = " + clientId));

        shadowOf(cm).setActiveNetworkInfo(network);
        Synchronization sync = openSyncScreen(main);
        // The local side of the CLIENTS count shows the one pending client, as in "0/1".
        assertTrue(counts(sync).get("CLIENTS").endsWith("/1"));
        syncNow(sync);
        // server.sql joins the columns with "|". The address holds & and =, which separate fields
        // in URL-encoded data, so an exact match shows both values reached the server as plain
        // data.
        assertEquals("birojs@jauns.lv|Brivibas iela 7&9=A, Riga", server.sql("SELECT EMAIL, ADDRESS FROM CLIENTS WHERE CLIENT_ID = " + clientId));
        // Once sent, no client on the device is still flagged MODIFIED, and the count returns to
        // 0/0.
        assertEquals(0, count("SELECT COUNT(*) FROM CLIENTS WHERE MODIFIED = 1"));
        assertEquals("0/0", counts(sync).get("CLIENTS"));
    }

    @Test
    public void offlineDayOnAStropsHostIsSentWhenBackOnline() throws Exception {
        // Logs in to the host with the /strops path rather than the server's default address, with
        // explicit credentials.
        BraviNia main = LoginTest.logInToMainScreen(server.host + "/strops", "janis", "janis123");
        Synchronization sync = openSyncScreen(main);
        // A sync first, so job 501 and its data are on the device before it goes offline.
        syncNow(sync);
        ((Switch) sync.findViewById(R.id.offline)).setChecked(true);
        // The switch is stored as the string "1" under "offline" in MyPrefsFile.
        assertEquals("1", app.getSharedPreferences("MyPrefsFile", 0).getString("offline", ""));

        // The day's work on job 501, from the local database: the worker's notes and a note with a photo.
        serviceFragment jobs = (serviceFragment) Screens.openModule(main, R.id.service);
        // One-element arrays let the waitFor lambda hand out the matching row view and its
        // position for the tap below.
        View[] row = new View[1];
        int[] at = new int[1];
        StandInServer.waitFor(() -> {
            ListAdapter adapter = jobs.listView.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, jobs.listView);
                TextView doc = v.findViewById(R.id.servicefind_sell_doc_id);
                if (doc != null && doc.getText().toString().equals("501")) {
                    row[0] = v;
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        jobs.listView.performItemClick(row[0], at[0], 0);
        serviceedit job = Robolectric.buildActivity(serviceedit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Once the job has loaded (its background reads done), out in the field without network.
        StandInServer.waitFor(() -> ((TextView) job.findViewById(R.id.service_worker_notes)).getText().length() > 0
                && count("SELECT COUNT(*) FROM SERVICES") > 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) job.findViewById(R.id.service_worker_notes)).setText("Front discs to be replaced");
        job.findViewById(R.id.save_job).performClick();
        // Idling the main looper runs the work the save posted to it, so the local row exists
        // before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("SELECT COUNT(*) FROM SERVICES WHERE SF_SELL_DOC_ID = 501 AND MODIFIED = 1 AND SF_DESCRIPTION = 'Front discs to be replaced'"));
        job.findViewById(R.id.add_new_note).performClick();
        // The note screen is started for a result, so its intent comes from
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        notesactivity note = Robolectric.buildActivity(notesactivity.class, shadowOf(job).getNextStartedActivityForResult().intent).setup().get();
        note.findViewById(R.id.take_picture).performClick();
        // The camera intent carries, in EXTRA_OUTPUT, the Uri the picture is written to; the test
        // makes that Uri serve a 40x30 PNG and then reports RESULT_OK, as a camera app would.
        Intent camera = shadowOf(note).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(note).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) note.findViewById(R.id.note_text)).setText("Brake discs worn");
        note.findViewById(R.id.save_note).performClick();
        // The note screen does not finish as soon as the click returns, so the test polls
        // isFinishing.
        StandInServer.waitFor(note::isFinishing);
        // A note saved offline has a negative id and MODIFIED = 1; its photo waits as the one row
        // in SEND_FILES.
        assertEquals(1, count("SELECT COUNT(*) FROM CAR_NOTES WHERE NOTE_ID < 0 AND MODIFIED = 1 AND SELL_DOC_ID = 501 AND NOTE = 'Brake discs worn'"));
        assertEquals(1, count("SELECT COUNT(*) FROM SEND_FILES"));

        // Back online: the sync sends the note, the server's approval replaces it by the server's note, and the photo follows,
        // once the server can store it: an upload that fails stays queued for the next sync.
        server.sql("CREATE TRIGGER disk_full BEFORE INSERT ON FILES BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        // The trigger makes every insert into the server's FILES table abort, so the first upload
        // of the photo fails.
        shadowOf(cm).setActiveNetworkInfo(network);
        ((Switch) sync.findViewById(R.id.offline)).setChecked(false);
        syncNow(sync);
        // Waits until the upload has been tried, then idles the looper so the app handles the
        // failure before SEND_FILES is checked.
        StandInServer.waitFor(() -> requests("action=saveTaskFile") > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("SELECT COUNT(*) FROM SEND_FILES"));
        // With the trigger gone, the next sync's upload can be stored.
        server.sql("DROP TRIGGER disk_full");
        syncNow(sync);
        // The offline edit of SF_DESCRIPTION lands in the server's CLIENT_COMPLAINT column.
        assertEquals("Front discs to be replaced", server.sql("SELECT CLIENT_COMPLAINT FROM SERVICES WHERE SELL_DOC_ID = 501"));
        String noteId = server.sql("SELECT NOTE_ID FROM CAR_NOTES WHERE SELL_DOC_ID = 501 AND NOTE = 'Brake discs worn' AND USER_ID = 11");
        // The server's copy of the note must have a numeric id the server assigned, which the
        // device's note then takes.
        assertTrue(noteId.matches("\\d+"));
        StandInServer.waitFor(() -> count("SELECT COUNT(*) FROM SEND_FILES") == 0);
        // No note with a negative id is left on the device; the server's note, with the server's
        // id, has taken its place.
        assertEquals(0, count("SELECT COUNT(*) FROM CAR_NOTES WHERE NOTE_ID < 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM CAR_NOTES WHERE NOTE_ID = " + noteId));
        // The file can reach the server after SEND_FILES is empty, so this polls the server for up
        // to 20 seconds, idling the main looper each pass so the app's posted work keeps running.
        long end = System.currentTimeMillis() + 20000;
        while (server.sql("SELECT COUNT(*) FROM FILES WHERE TYPE = 'CAR_NOTES' AND DOCUMENT_ID = " + noteId).equals("0") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1", server.sql("SELECT COUNT(*) FROM FILES WHERE TYPE = 'CAR_NOTES' AND DOCUMENT_ID = " + noteId));
    }

    @Test
    public void fullSyncCutOffMidwayKeepsTheDevicesDataAndIsNotCommitted() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        Synchronization sync = openSyncScreen(main);
        // The client count before the cut-off sync; it must be the same afterwards.
        int clients = count("SELECT COUNT(*) FROM CLIENTS");
        assertTrue(clients > 0);
        // A server whose replies break off after their first bytes; "samplehost" in the host makes the app use http.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port; closing the socket at the end of the try ends
        // the accept loop.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                while (!cut.isClosed()) {
                    try (Socket socket = cut.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        asked.add(request.readLine());
                        // Reads and drops header lines until the blank line that ends them.
                        while (!request.readLine().isEmpty()) {
                            // the request's headers
                        }
                        // Announces 100000 bytes but sends only the start of a JSON reply, then
                        // closes the connection, so the app's read ends early with a cut-off body.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n{\"response\":[{\"getClients\":[".getBytes());
                    } catch (Exception closed) {
                        // the test is over
                    }
                }
            }).start();
            // commit() writes at once, so the request built next reads the new host.
            app.getSharedPreferences("MyPrefsFile", 0).edit().putString("host", "localhost:" + cut.getLocalPort() + "/samplehost").commit();
            // The full sync that the sync screen starts when the server asks for one.
            boolean[] done = {false};
            // Builds the full sync request directly; the delegate passes the result on to the sync
            // screen as usual and then flags that it has ended.
            RequestSync request = new RequestSync("getFullSync", new HashMap<>(), sync, false, "", true);
            request.delegate = (result, action, list) -> {
                sync.processFinish(result, action, list);
                done[0] = true;
            };
            request.execute();
            StandInServer.waitFor(() -> done[0]);
            // After the reply, waits up to 3 seconds, idling the looper, for any second request; a
            // committed sync would send commitSync here.
            for (long end = System.currentTimeMillis() + 3000; asked.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(1, asked.size());   // no commitSync follows
        // The device's clients survive: the cut-off reply replaced none of them.
        assertEquals(clients, count("SELECT COUNT(*) FROM CLIENTS"));
    }

    @Test
    public void syncReplyThatFailsHalfwayIsNotAppliedAndNotConfirmed() {
        // A new note without a user fails after the client before it was written.
        String reply = "{\"response\":[{\"fullSync\":\"0\",\"getClients\":[{\"CLIENT_ID\":\"990\",\"CLIENT_NAME\":\"SIA Puse\"}],"
                + "\"getStock\":[],\"getCars\":[],\"getGoods\":[],\"getClientContactPersons\":[],\"getClientServiceSchedule\":[],"
                + "\"getSpareParts\":[],\"getNotes\":[{\"NOTE_ID\":\"990\",\"USER_ID\":\"\",\"NOTE\":\"Office note\"}]}]}";
        // The constructor parses and applies the reply in one step; the failing note must also
        // undo the client row written before it.
        assertThrows(RuntimeException.class, () -> new ParseSync(app, reply));
        assertEquals(0, count("SELECT COUNT(*) FROM CLIENTS WHERE CLIENT_ID = 990"));
    }

    /** Runs SQL on the device's database. */
    static void localSql(String... statements) {
        // Runs the statements in order on one open database and then closes it; a statement that
        // throws ends the loop, and the ones after it are not run.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.close();
    }

    @Test
    public void jobCreatedOfflineIsCreatedOnTheServerAndReplacedByItsServerIds() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        Synchronization sync = openSyncScreen(main);
        // A sync first, so the rows written below sit beside data already on the device.
        syncNow(sync);
        // What serviceedit's offline save of a new job writes: the job, its line, a worked time and a note, all with negative ids.
        localSql("INSERT INTO SERVICES (SF_SELL_DOC_ID, SF_SELL_DET_ID, SF_TASK_QUEUE_ID, SF_CLIENT_ID, SF_DESCRIPTION, SF_DATE_START, MODIFIED)"
                        + " VALUES (-1, 0, 0, 102, 'Tractor oil leak', '18.12.2026', 1)",
                "INSERT INTO SERVICES_DETS (SELL_DET_ID, SELL_DOC_ID, GOOD_ID, L1, PRODUCT, MODIFIED) VALUES (-1, -1, 1004, 'Labour hour', 0, 1)",
                "INSERT INTO SERVICES_TIMES (SELL_DET_TIME_ID, SELL_DET_ID, WORKER_USER_ID, WORKER_ID, BEGIN_TIME, END_TIME, IS_FINISHED, MODIFIED)"
                        + " VALUES (-1, -1, 11, 1, '18.12.2026 08:00:00', '18.12.2026 09:30:00', 'T', 1)",
                "INSERT INTO CAR_NOTES (NOTE_ID, USER_ID, SELL_DOC_ID, NOTE, MODIFIED) VALUES (-1, 11, -1, 'Hose replaced', 1)");

        // One incremental sync sends the job, line, time and note; on the server they are linked
        // by the new ids that take the place of the negative ones.
        syncNow(sync);
        // job and line hold the ids the server gave, used to follow the job's rows on the server
        // and on the device.
        String job = server.sql("SELECT SELL_DOC_ID FROM SERVICES WHERE CLIENT_ID = 102 AND DESCRIPTION = 'Tractor oil leak'");
        String line = server.sql("SELECT SELL_DET_ID FROM SERVICES_DETS WHERE SELL_DOC_ID = " + job + " AND GOOD_ID = 1004");
        assertEquals("T", server.sql("SELECT IS_FINISHED FROM SERVICES_TIMES WHERE SELL_DET_ID = " + line));
        assertEquals("Hose replaced", server.sql("SELECT NOTE FROM CAR_NOTES WHERE SELL_DOC_ID = " + job));
        // The server also records worker 1 on the new job.
        assertEquals("1", server.sql("SELECT COUNT(*) FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = " + job + " AND WORKER_ID = 1"));
        // Locally the negative rows are gone and the server's rows came back in the same sync.
        assertEquals(0, count("SELECT COUNT(*) FROM SERVICES WHERE SF_SELL_DOC_ID < 0"));
        assertEquals(0, count("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DET_ID < 0"));
        assertEquals(0, count("SELECT COUNT(*) FROM SERVICES_TIMES WHERE SELL_DET_TIME_ID < 0"));
        // The server's copy came back with MODIFIED = 0, so the device won't send it again.
        assertEquals(1, count("SELECT COUNT(*) FROM SERVICES WHERE MODIFIED = 0 AND SF_SELL_DOC_ID = " + job));
        assertEquals(1, count("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DOC_ID = " + job + " AND SELL_DET_ID = " + line));
        assertEquals(1, count("SELECT COUNT(*) FROM SERVICES_TIMES WHERE SELL_DET_ID = " + line));
    }

    @Test
    public void pushMessageForANewJobShowsANotificationThatOpensTheApp() throws Exception {
        LoginTest.logInToMainScreen(server);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The main screen's undone-job notifications come first and are cleared: both take their ids from the clock.
        StandInServer.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // cancelAll leaves the push notification as the only one, so the size check below counts
        // it alone.
        manager.cancelAll();
        // Starting the service hands the intent's "from" extra to onMessageReceived as the sender
        // and its other string extras as the data map.
        Intent push = new Intent(app, MyFirebaseMessagingService.class).putExtra("from", "1234")
                .putExtra("client_name", "SIA Auto Serviss").putExtra("doc_nr", "S-17").putExtra("work_start", "09:00");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The text is the client name, then "#" and the document number, then the start time,
        // separated by spaces.
        assertEquals("SIA Auto Serviss #S-17 09:00", shadowOf(shown.get(0)).getContentText().toString());
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The notification's pending intent opens MainActivity.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // A message with no data payload shows nothing.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(app, MyFirebaseMessagingService.class).putExtra("from", "1234"))
                .create().startCommand(0, 2);
        // With only "from" set, the data map is empty, so no notification is added and the count
        // stays at one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void scannedBarcodeIsHandedToTheMainScreensBarcodeField() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        main.findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is started for a result with request code 2; the "barcode" extra of the
        // result goes to the main screen's barcode field.
        assertEquals(2, scan.requestCode);
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "4011558742003"));
        // the open module's list searches what this field holds (GoodsTest, ClientsCarsTest)
        assertEquals("4011558742003", ((TextView) main.findViewById(R.id.barcode)).getText().toString());
    }

    @Test
    public void nfcTagFillsTheMainScreensTagFields() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        // The tag id bytes are 04 A1 B2 C3 in tag order.
        main.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}));
        // the open module's list searches what these fields hold (GoodsTest, ClientsCarsTest)
        assertEquals("C3B2A104", ((TextView) main.findViewById(R.id.nfc_reverse)).getText().toString());
        // The id read in tag order as one number: hex 04A1B2C3 is 77705923 in decimal.
        assertEquals("77705923", ((TextView) main.findViewById(R.id.nfc_decimal)).getText().toString());
        // The id with its bytes reversed, hex C3B2A104, is 3283263748 in decimal.
        assertEquals("3283263748", ((TextView) main.findViewById(R.id.nfc_decimal_reverse)).getText().toString());
    }

    @Test
    public void gpsServiceLogsAndMenuUpdateTakesOneFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before login, so the service started at login can
        // register with it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BraviNia main = LoginTest.logInToMainScreen(server);
        // Logging in starts MyService; Robolectric only records the start, so the service is
        // created and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);

        shadowOf(lm).simulateLocation(fix(56.95, 24.10));
        shadowOf(Looper.getMainLooper()).idle();
        // The latitude is stored as a float, so it is compared with a tolerance.
        assertEquals(56.95f, prefs.getFloat("latitude", 0), 0.0001);
        String network = LocationManager.NETWORK_PROVIDER;
        // The service keeps one listener on the network provider.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(network).size());

        // The menu's GPS update asks for one more fix, and stops listening once it has it.
        shadowOf(main).clickMenuItem(R.id.update_gps);
        // The menu item adds a second listener for its single location.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners(network).size());
        shadowOf(lm).simulateLocation(fix(57.01, 24.2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24.2f, prefs.getFloat("longitude", 0), 0.0001);
        // Once that location has arrived, the extra listener is removed and the service's own one
        // stays.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(network).size());
    }

    /**
     * Builds a network-provider location at the given coordinates, stamped with the current time.
     */
    static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
