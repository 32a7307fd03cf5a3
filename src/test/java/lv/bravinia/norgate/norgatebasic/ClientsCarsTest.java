/*
 * Robolectric tests that log in against a local StandInServer, open the clients and cars modules,
 * search and tap list rows, and follow the screens those taps start. After each save they check
 * both the server's tables and the app's local database. Every test gets a fresh server, started
 * before it and stopped after it. The static helpers read list rows as maps, wait on conditions
 * through StandInServer.waitFor and build the next activity from the intent the previous one
 * started.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clients and cars: lists and searches, a client's and a car's screens with the rows
 * below them, saving to the stand-in and the local tables, and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsCarsTest {

    /**
     * startServer replaces this for every test, so no server data carries over from one test to
     * the next.
     */
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens a module from the navigation drawer and waits for its first list. */
    static ListView openModule(BraviNia main, int item, int list) throws InterruptedException {
        Screens.openModule(main, item);
        // The condition needs the list's adapter as well as the view, so callers get a list that
        // can already be read.
        StandInServer.waitFor(() -> main.findViewById(list) != null && ((ListView) main.findViewById(list)).getAdapter() != null);
        return main.findViewById(list);
    }

    /**
     * Collects the trimmed string form of key from each adapter item that is a Map. Other items
     * are skipped, a missing key gives "null", and a null adapter gives an empty list.
     */
    static List<String> column(ListView list, String key) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Map) {
                out.add(String.valueOf(((Map<?, ?>) item).get(key)).trim());
            }
        }
        return out;
    }

    /** Waits until the list shows exactly these values of key (in any order). */
    static void waitForRows(ListView list, String key, String... values) throws InterruptedException {
        List<String> expected = java.util.Arrays.asList(values);
        try {
            // The sorted column is compared with values as given, so callers must pass values in
            // sorted order. For example, "101","102" matches rows shown as 102, 101, but
            // "102","101" never matches anything.
            StandInServer.waitFor(() -> sorted(column(list, key)).equals(expected));
        } catch (AssertionError e) {
            // Rethrows with the column as it is now, so a timeout reports what the list actually
            // showed.
            throw new AssertionError("list shows " + column(list, key) + ", not " + expected);
        }
    }

    /** Waits until the list shows these values of key among others (other modules' data). */
    static void waitForList(ListView list, String key, String... values) throws InterruptedException {
        // Only containment is checked, so extra rows never fail this wait, but rows that are
        // missing do.
        StandInServer.waitFor(() -> column(list, key).containsAll(java.util.Arrays.asList(values)));
    }

    static List<String> sorted(List<String> values) {
        // Sorts in place and returns the same list. column always builds a new list, so adapter
        // data is not reordered.
        java.util.Collections.sort(values);
        return values;
    }

    static void tapRow(ListView list, String key, String value) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Map && value.equals(String.valueOf(((Map<?, ?>) item).get(key)).trim())) {
                // Builds a fresh row view and clicks through the ListView, which runs the screen's
                // item-click listener as a tap would. Only the first matching row is clicked.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(value + " not in " + column(list, key));
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Takes the next intent that from started, so each call uses up one intent. The class
        // check fails the test at once if a different screen was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup drives the activity through its whole start lifecycle, up to resumed and visible.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void pressEnter(View field) {
        // Only a key-down event is dispatched to the field; no key-up follows.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Types a name into an autocomplete field and picks the suggestion, as a user would. */
    static void pick(AutoCompleteTextView field, String name) throws InterruptedException {
        field.setText(name);
        field.showDropDown();
        // Waits for the suggestion popup to show at least one item before the first one is
        // selected and completed into the field.
        StandInServer.waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0);
        field.setListSelection(0);
        field.performCompletion();
    }

    static String local(String sql) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        // Runs the raw SQL on the app's local database with an empty filter map. The first column
        // is read from the cursor that fetchRaw returns, and an empty result gives null.
        android.database.Cursor c = db.fetchRaw(sql, new java.util.HashMap<String, String>(), "=", "AND");
        String value = c.getCount() == 0 ? null : c.getString(0);
        c.close();
        db.close();
        return value;
    }

    static List<String> extraTitles(ListView list) {
        return column(list, "TITLE");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void clientsAreListedAndSearchedByNamePayerAndLocation() throws Exception {
        // The default login, which the last test shows cannot edit. The list also holds other
        // rows, so waitForList is used until a search narrows it.
        BraviNia main = LoginTest.logInToMainScreen(server);
        ListView list = openModule(main, R.id.clients, R.id.listView_clients);
        waitForList(list, "CLIENT_ID", "101", "102", "103");

        EditText name = main.findViewById(R.id.editText_client_name);
        // Enter runs the name search. A lowercase fragment finds client 102, and "K-0103" finds
        // client 103 by its client number.
        name.setText("ozoli");
        pressEnter(name);
        waitForRows(list, "CLIENT_ID", "102");
        name.setText("K-0103");
        pressEnter(name);
        waitForRows(list, "CLIENT_ID", "103");
        name.setText("");

        main.findViewById(R.id.tv_header).performClick();
        ((EditText) main.findViewById(R.id.input_client_payer)).setText("Auto");
        // A payer of "Auto" leaves only client 101.
        main.findViewById(R.id.search_clients).performClick();
        waitForRows(list, "CLIENT_ID", "101");

        // Locations come with the full sync (as BackgroundSync runs it); the list is then opened again.
        GoodsTest.fullSync(main);
        list = openModule(main, R.id.clients, R.id.listView_clients);
        waitForList(list, "CLIENT_ID", "101", "102", "103");
        main.findViewById(R.id.tv_header).performClick();
        Spinner location = main.findViewById(R.id.input_location_spinner);
        // Position 2 must hold the synced location before it is chosen, so a wrong spinner order
        // fails here and not later in the search.
        assertEquals("Jelgava", location.getItemAtPosition(2));
        location.setSelection(2);
        main.findViewById(R.id.search_clients).performClick();
        waitForRows(list, "CLIENT_ID", "102");
    }

    @Test
    public void aClientShowsItsRowsAndAnAdminSavesItAndMakesANewOne() throws Exception {
        // The admin login, which the menu check further down needs in order to see the new-client
        // item.
        BraviNia main = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        ListView list = openModule(main, R.id.clients, R.id.listView_clients);
        waitForList(list, "CLIENT_ID", "101", "102", "103");
        tapRow(list, "CLIENT_ID", "101");
        clientedit client = follow(main, clientedit.class);
        assertEquals("SIA Auto Serviss", ((TextView) client.findViewById(R.id.input_client_name)).getText().toString());
        assertEquals("Workshop Brīvības", ((TextView) client.findViewById(R.id.object)).getText().toString());
        ListView rows = client.findViewById(R.id.listView_clientedit_summary);
        // Waits for all 11 rows before reading them by index: 0 is the cars heading, 6 the
        // schedule heading and 10 a note.
        StandInServer.waitFor(() -> extraTitles(rows).size() == 11);
        List<String> titles = extraTitles(rows);
        assertEquals(client.getString(R.string.cars), titles.get(0));
        assertEquals("Volkswagen, Transporter, AB-1234", titles.get(1));
        assertEquals("Māris Egle (+37120000201)", titles.get(4));
        assertEquals(client.getString(R.string.scheduleGraphic), titles.get(6));
        assertEquals("Standard Marts, 15 · Diagnostics 2:00", titles.get(7));
        assertEquals("Left mirror cracked, client informed", titles.get(10));

        ((EditText) client.findViewById(R.id.input_mobile_phone)).setText("+37129999999");
        ((EditText) client.findViewById(R.id.input_real_address)).setText("Brivibas iela 7, Riga");
        client.findViewById(R.id.save_client).performClick();
        // The screen finishes after the save, so the database checks below run only once that has
        // happened.
        StandInServer.waitFor(client::isFinishing);
        // server.sql joins the selected columns with "|". The address is checked only on the
        // server; the phone is checked on both sides.
        assertEquals("+37129999999|Brivibas iela 7, Riga", server.sql("SELECT MOBILE_PHONE, ADDRESS FROM CLIENTS WHERE CLIENT_ID = 101"));
        assertEquals("+37129999999", local("SELECT MOBILE_PHONE FROM CLIENTS WHERE CLIENT_ID = 101"));

        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.new_client).isVisible());
        shadowOf(main).clickMenuItem(R.id.new_client);
        clientedit fresh = follow(main, clientedit.class);
        ((EditText) fresh.findViewById(R.id.input_client_name)).setText("SIA Jauns");
        ((EditText) fresh.findViewById(R.id.input_email)).setText("info@jauns.lv");
        fresh.findViewById(R.id.save_client).performClick();
        StandInServer.waitFor(fresh::isFinishing);
        // The first column is 1 only if the server numbered the new client as K- plus the id
        // padded to four digits, for example K-0104 for id 104.
        assertEquals("1|info@jauns.lv", server.sql("SELECT CLIENT_NR = printf('K-%04d', CLIENT_ID), EMAIL FROM CLIENTS WHERE CLIENT_NAME = 'SIA Jauns'"));
    }

    @Test
    public void carsAreSearchedByPlateMakeModelClientNfcTagAndBarcode() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        ListView list = openModule(main, R.id.cars, R.id.listView_cars);
        waitForList(list, "CAR_ID", "301", "302", "303", "304");

        EditText plate = main.findViewById(R.id.editText_title_car);
        // A lowercase fragment of the plate is enough to find car 302.
        plate.setText("cd-5");
        pressEnter(plate);
        waitForRows(list, "CAR_ID", "302");
        plate.setText("");

        main.findViewById(R.id.tv_header).performClick();
        ((EditText) main.findViewById(R.id.input_car_marka)).setText("toyota");
        main.findViewById(R.id.search_car).performClick();
        waitForRows(list, "CAR_ID", "304");
        ((EditText) main.findViewById(R.id.input_car_marka)).setText("");
        ((EditText) main.findViewById(R.id.input_car_modelis)).setText("6155");
        main.findViewById(R.id.search_car).performClick();
        waitForRows(list, "CAR_ID", "303");
        ((EditText) main.findViewById(R.id.input_car_modelis)).setText("");
        ((EditText) main.findViewById(R.id.input_client_name)).setText("auto serviss");
        main.findViewById(R.id.search_car).performClick();
        // The client-name search returns both cars of one client, and the CLIENT_NAME check
        // confirms that each row belongs to that client.
        waitForRows(list, "CAR_ID", "301", "302");
        assertEquals("[SIA Auto Serviss, SIA Auto Serviss]", column(list, "CLIENT_NAME").toString());
        ((EditText) main.findViewById(R.id.input_client_name)).setText("");

        // A tag as BraviNia writes it: the reversed and decimal forms first, the id last.
        tag(main, "04A1B2C3D4", "D4C3B2A104", "19892716500", "913816330500");
        // The search runs once the id lands in the nfc field, and the field is then empty again.
        // The second tag finds car 304.
        waitForRows(list, "CAR_ID", "301");
        assertEquals("", ((TextView) main.findViewById(R.id.nfc)).getText().toString());
        tag(main, "4A90A358", "58A3904A", "1250992984", "1487114314");
        waitForRows(list, "CAR_ID", "304");

        ((TextView) main.findViewById(R.id.barcode)).setText("C-300302");
        // Setting the barcode field also starts a search, and this code finds car 302.
        waitForRows(list, "CAR_ID", "302");
    }

    static void tag(BraviNia main, String id, String reverse, String decimal, String decimalReverse) {
        ((TextView) main.findViewById(R.id.nfc_reverse)).setText(reverse);
        ((TextView) main.findViewById(R.id.nfc_decimal)).setText(decimal);
        ((TextView) main.findViewById(R.id.nfc_decimal_reverse)).setText(decimalReverse);
        ((TextView) main.findViewById(R.id.nfc)).setText(id);
    }

    @Test
    public void aCarShowsItsDataPartsAndTodaysJobAndAnAdminSavesItAndMakesANewOne() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        ListView list = openModule(main, R.id.cars, R.id.listView_cars);
        waitForList(list, "CAR_ID", "301", "302", "303", "304");
        tapRow(list, "CAR_ID", "304");
        caredit car = follow(main, caredit.class);
        assertEquals("EF-3456", ((TextView) car.findViewById(R.id.input_car_nr_edit)).getText().toString());
        assertEquals("Jānis Liepa", ((TextView) car.findViewById(R.id.input_car_client_caredit)).getText().toString());
        assertEquals("01.08.2026", ((TextView) car.findViewById(R.id.KASKO_DATE)).getText().toString());
        assertEquals(2, ((Spinner) car.findViewById(R.id.spinner_car_karba)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) car.findViewById(R.id.CLASS_ID)).getSelectedItemPosition());
        ListView rows = car.findViewById(R.id.listView_caredit_summary);
        StandInServer.waitFor(() -> extraTitles(rows).size() == 4);
        assertEquals("[BP-F01] Brake pads front set(1.0) " + car.getString(R.string.notes) + ": Check at 40000 km", extraTitles(rows).get(1));
        assertEquals(car.getString(R.string.maintenance_jobs), extraTitles(rows).get(2));
        assertEquals("AKT-0581 08:00-09:00 Maintenance: Oil change", extraTitles(rows).get(3));

        pick(car.findViewById(R.id.input_car_client_caredit), "ZS Ozoli");
        // Picking a suggestion, rather than typing, fills the hidden client id field, here with
        // 102.
        assertEquals("102", ((TextView) car.findViewById(R.id.input_car_client_id_caredit)).getText().toString());
        car.findViewById(R.id.KASKO_DATE).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 0 is January.
        picker.updateDate(2027, 0, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the date listener has run before the save reads the field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) car.findViewById(R.id.car_notes_caredit)).setText("Sold to the farm");
        car.findViewById(R.id.save_car).performClick();
        StandInServer.waitFor(car::isFinishing);
        // CAR_KARBA and CLASS_ID were not changed in this test, so the save must keep the values
        // the spinners showed.
        assertEquals("102|07.01.2027|Sold to the farm|A|4", server.sql("SELECT CAR_CLIENT_ID, KASKO_DATE, CAR_NOTES, CAR_KARBA, CLASS_ID FROM CARS WHERE CAR_ID = 304"));
        assertEquals("102|07.01.2027", local("SELECT CAR_CLIENT_ID || '|' || KASKO_DATE FROM CARS WHERE CAR_ID = 304"));

        shadowOf(main).clickMenuItem(R.id.new_car);
        caredit fresh = follow(main, caredit.class);
        ((EditText) fresh.findViewById(R.id.input_car_nr_edit)).setText("GH-7788");
        ((EditText) fresh.findViewById(R.id.input_car_marka_caredit)).setText("Skoda");
        AutoCompleteTextView client = fresh.findViewById(R.id.input_car_client_caredit);
        client.setText("SIA Auto Serviss");   // typed, not picked: no client id
        fresh.findViewById(R.id.save_car).performClick();
        // With no client picked, the save shows an alert instead of closing, and nothing reaches
        // the server.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(fresh.isFinishing());
        assertEquals("0", server.sql("SELECT COUNT(*) FROM CARS WHERE CAR_NR = 'GH-7788'"));

        pick(client, "SIA Auto Serviss");
        fresh.findViewById(R.id.save_car).performClick();
        StandInServer.waitFor(fresh::isFinishing);
        // Once the client is picked, the car is saved with client 101.
        assertEquals("101|Skoda|12", server.sql("SELECT CAR_CLIENT_ID, CAR_MARKA, CAR_USER_ID FROM CARS WHERE CAR_NR = 'GH-7788'"));
    }

    @Test
    public void aClientOpensItsCarAndACarOpensItsJobAndANoteWithItsPicture() throws Exception {
        // Writes a 4 by 4 PNG under the server's data/files, so the note's picture download has a
        // file to fetch.
        File picture = new File(server.dir, "data/files/notes/901-mirror.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BraviNia main = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        ListView clients = openModule(main, R.id.clients, R.id.listView_clients);
        waitForList(clients, "CLIENT_ID", "101", "102", "103");
        tapRow(clients, "CLIENT_ID", "103");
        clientedit client = follow(main, clientedit.class);
        ListView clientRows = client.findViewById(R.id.listView_clientedit_summary);
        // Client 103 shows two rows; tapping its car row opens caredit for that car.
        StandInServer.waitFor(() -> extraTitles(clientRows).size() == 2);
        tapRow(clientRows, "TITLE", "Toyota, Corolla, EF-3456");
        caredit car = follow(client, caredit.class);
        ListView carRows = car.findViewById(R.id.listView_caredit_summary);
        StandInServer.waitFor(() -> extraTitles(carRows).size() == 4);
        tapRow(carRows, "TITLE", "AKT-0581 08:00-09:00 Maintenance: Oil change");
        // The job screen is not built here; only its intent is checked, including SELL_DOC_ID 581
        // taken from the job row.
        Intent job = shadowOf(car).getNextStartedActivity();
        assertEquals(serviceedit.class.getName(), job.getComponent().getClassName());
        assertEquals(581, job.getIntExtra("SELL_DOC_ID", 0));

        ListView cars = openModule(main, R.id.cars, R.id.listView_cars);
        waitForList(cars, "CAR_ID", "301", "302", "303", "304");
        tapRow(cars, "CAR_ID", "301");
        caredit car301 = follow(main, caredit.class);
        ListView rows = car301.findViewById(R.id.listView_caredit_summary);
        StandInServer.waitFor(() -> extraTitles(rows).size() == 6);
        tapRow(rows, "TITLE", "Left mirror cracked, client informed");
        // The note screen is not started at the moment of the tap, so the test waits for the
        // intent before follow uses it up.
        StandInServer.waitFor(() -> shadowOf(car301).peekNextStartedActivity() != null);
        notesactivity note = follow(car301, notesactivity.class);
        assertEquals("Left mirror cracked, client informed", ((EditText) note.findViewById(R.id.note_text)).getText().toString());
        assertTrue(note.findViewById(R.id.save_note).getVisibility() != View.VISIBLE);   // janis wrote it
        LinearLayout gallery = note.findViewById(R.id.id_gallery);
        // One gallery child means the picture written at the start was fetched and shown.
        StandInServer.waitFor(() -> gallery.getChildCount() == 1);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void onlyAdminsEditAndTheServerRefusesBadClients() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        ListView list = openModule(main, R.id.clients, R.id.listView_clients);
        // The new-client menu item is already hidden for this login before the list has loaded.
        assertFalse(((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.new_client).isVisible());
        waitForList(list, "CLIENT_ID", "101", "102", "103");
        tapRow(list, "CLIENT_ID", "102");
        clientedit client = follow(main, clientedit.class);
        // Without admin rights the client fields are disabled and saving is hidden on both
        // screens. The car shows 2 rows instead of 4, because another user's job is left out.
        assertFalse(client.findViewById(R.id.input_client_name).isEnabled());
        assertEquals(View.GONE, client.findViewById(R.id.save_client).getVisibility());
        ListView cars = openModule(main, R.id.cars, R.id.listView_cars);
        waitForList(cars, "CAR_ID", "301", "302", "303", "304");
        tapRow(cars, "CAR_ID", "304");
        caredit car = follow(main, caredit.class);
        assertEquals(View.GONE, car.findViewById(R.id.save_car).getVisibility());
        ListView rows = car.findViewById(R.id.listView_caredit_summary);
        StandInServer.waitFor(() -> extraTitles(rows).size() == 2);   // spare part only: the job is Anna's

        BraviNia admin = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        ListView adminList = openModule(admin, R.id.clients, R.id.listView_clients);
        waitForList(adminList, "CLIENT_ID", "101", "102", "103");
        tapRow(adminList, "CLIENT_ID", "102");
        clientedit edit = follow(admin, clientedit.class);
        ((EditText) edit.findViewById(R.id.input_client_name)).setText("");
        // An empty name is refused: an alert shows, the screen stays open and the server keeps
        // client 102's old name.
        edit.findViewById(R.id.save_client).performClick();
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
        assertEquals("ZS Ozoli", server.sql("SELECT CLIENT_NAME FROM CLIENTS WHERE CLIENT_ID = 102"));
    }
}
