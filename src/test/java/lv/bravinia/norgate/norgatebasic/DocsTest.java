/*
 * Drives the sell- and buy-document screens end to end under Robolectric and checks each result by
 * SQL on the server. Before each test a new StandInServer is built and a login reaches the main
 * screen. The test then opens a drawer module, runs its find list, the editor activities and the
 * collect screen through their real views, and reads the rows back with server.sql. Each activity
 * started by a screen is picked up with follow, which asserts the started class and builds it from
 * the same intent. Loads run asynchronously, so every check that depends on them is wrapped in
 * StandInServer.waitFor, which polls a condition.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * Sell and buy documents against the stand-in server, from the main screen's drawer.
 * Seed: invoice 510 RK1-0007 (SIA Auto Serviss, 20.01.2025, lines 611 air filter x2, 612 labour
 * 1.5 h -10 %), work acts 501-503, buy document 701 IC-0012 (lines 801 oil filter 10 ordered / 4
 * collected, 802 oil 20 / 20 in canisters).
 */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {

    /**
     * Set fresh in logIn for every test.
     */
    StandInServer server;
    /**
     * The logged-in main activity; drawer modules, the title's number field and the new-document
     * menu items live on it.
     */
    BraviNia main;

    @Before
    public void logIn() throws Exception {
        server = new StandInServer();
        // LoginTest's helper both logs in against this server and returns the main activity that
        // follows.
        main = LoginTest.logInToMainScreen(server);
    }

    @After
    public void stopServer() {
        // @After runs even when a test fails, so a failing test still stops its server before the
        // next one starts.
        server.stop();
    }

    /** Opens a drawer module and returns its fragment's view. */
    View openModule(int id) throws InterruptedException {
        Fragment f = Screens.openModule(main, id);
        // The type spinner's first entry is the "-- --" placeholder, so more than one entry means
        // the document types have arrived from the load and the module is ready.
        StandInServer.waitFor(() -> ((Spinner) f.getView().findViewById(R.id.input_doc_type)).getCount() > 1);
        return f.getView();
    }

    static void pickDate(View field, int year, int month, int day) {
        // The click opens a DatePickerDialog; the month argument is zero-based as in that dialog,
        // so (2026, 2, 5) shows as 05.03.2026.
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's date listener, so the field's text is updated
        // before this method returns.
        ShadowLooper.idleMainLooper();
    }

    /** Searches documents from 01.01.2025 by number (Enter in the title's number field). */
    static void searchFrom2025(BraviNia main, View find, String docNr) {
        find.findViewById(R.id.tv_header).performClick();
        pickDate(find.findViewById(R.id.startSellDate), 2025, 0, 1);
        // The number field sits in the main activity's title, not in the fragment's view, hence
        // the lookup on main.
        EditText nr = main.findViewById(R.id.editText_doc_nr);
        nr.setText(docNr);
        // Only a key-down Enter is sent; the search is expected to start on that event alone.
        nr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // Robolectric removes the intent from its queue when read here, so each started activity
        // can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Building from the same intent keeps its extras, so the new screen loads the document or
        // line it was started for.
        return Robolectric.buildActivity(cls, next).setup();
    }

    static void clickRow(ListView list, int position) {
        // A row view is built from the adapter because the list has not laid out children; the
        // position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String rowText(ListView list, int position, int viewId) {
        // Reads the text from a freshly built row view, the same way clickRow builds its row.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Types a name into an autocomplete filled from the local tables and picks it. */
    static void choose(AutoCompleteTextView field, String name) {
        field.setText(name);
        // The listener gets no parent and position 0, so this only works for fields whose listener
        // acts on the typed name; pick is used where the listener reads the item from its parent
        // list.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    // ------------------------------------------------------------------ sell documents

    ActivityController<sell_docedit> openInvoice510() throws InterruptedException {
        View find = openModule(R.id.sell_documents);
        ListView list = find.findViewById(R.id.listView_sellDocs);
        // Searching number 0007 from 01.01.2025 finds invoice 510 (RK1-0007).
        searchFrom2025(main, find, "0007");
        // The day's list (today's job 581) may come first: wait for the number search's one row.
        StandInServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && rowText(list, 0, R.id.SELLDOCFIND_SELL_DOC_ID).equals("510"));
        // Opening the row starts sell_docedit for invoice 510, which follow then builds.
        clickRow(list, 0);
        ActivityController<sell_docedit> doc = follow(main, sell_docedit.class);
        ListView lines = doc.get().findViewById(R.id.listView_sellDet);
        // The editor is returned only after its line list has an adapter, so callers can read
        // lines right away.
        StandInServer.waitFor(() -> lines.getAdapter() != null);
        return doc;
    }

    sell_docedit newSellDocument() throws InterruptedException {
        openModule(R.id.sell_documents);
        // The menu item belongs to the main activity, so it is clicked there while the sell module
        // is showing.
        shadowOf(main).clickMenuItem(R.id.new_sell_doc);
        sell_docedit doc = follow(main, sell_docedit.class).get();
        EditText serNr = doc.findViewById(R.id.input_doc_ser_nr);
        // the next number of the default type (invoice) in the user's stock 2
        StandInServer.waitFor(() -> serNr.getText().toString().equals("RK2"));
        return doc;
    }

    /** Another document type asks for that type's next number. */
    static void chooseWaybill(sell_docedit doc) throws InterruptedException {
        EditText serNr = doc.findViewById(R.id.input_doc_ser_nr);
        // The type change is treated as the user's only after a user interaction, so this call
        // comes before the selection.
        doc.onUserInteraction();
        ((Spinner) doc.findViewById(R.id.spinner_doc_type)).setSelection(1); // Pavadzīme
        StandInServer.waitFor(() -> serNr.getText().toString().equals("PPR2"));
    }

    @Test
    public void createsASellDocumentWithItsNextNumberSavesAndDeletesIt() throws Exception {
        sell_docedit doc = newSellDocument();
        // A new invoice series RK2 starts at number 0001.
        assertEquals("0001", ((EditText) doc.findViewById(R.id.input_doc_nr)).getText().toString());
        choose(doc.findViewById(R.id.input_client), "ZS Ozoli");
        choose(doc.findViewById(R.id.input_car), "John Deere 6155R T-9012");
        ((Spinner) doc.findViewById(R.id.spinner_doc_pay_type)).setSelection(1); // card
        ((Spinner) doc.findViewById(R.id.vat)).setSelection(1);                  // 12 %
        pickDate(doc.findViewById(R.id.sellDate), 2026, 2, 5);
        ((EditText) doc.findViewById(R.id.input_notes)).setText("Hydraulic hose");
        // Opening the workers field shows a multi-choice dialog with the user already ticked.
        doc.findViewById(R.id.service_workers).performClick();  // janis is ticked; tick Pēteris too
        AlertDialog workers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking position 2 adds worker 3; with the pre-ticked worker 1 the saved list is "1,3"
        // as asserted below.
        workers.getListView().performItemClick(null, 2, 2);
        workers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        doc.findViewById(R.id.save_sellDoc).performClick();
        // A visible add_new_detail button means the save went through; the new id must also differ
        // from 510, the seeded invoice's id, so the read below finds the new row.
        StandInServer.waitFor(() -> doc.findViewById(R.id.add_new_detail).getVisibility() == View.VISIBLE
                && !server.sql("SELECT MAX(SELL_DOC_ID) FROM SERVICES").equals("510"));
        String id = server.sql("SELECT MAX(SELL_DOC_ID) FROM SERVICES");
        // Each field chosen above appears in order: the client and car ids, the card pay type,
        // stock 2, VAT entry 2, the date 05.03.2026 from month index 2, and the notes.
        assertEquals("RK|RK2|0001|102|303|CARD|2|2|05.03.2026|Hydraulic hose", server.sql("SELECT DOC_TYPE || '|' || DOC_SER_NR || '|' || DOC_NR"
                + " || '|' || CLIENT_ID || '|' || CAR_ID || '|' || DOC_PAY_TYPE || '|' || STOCK_NR || '|' || PVN_ID || '|' || SELL_DATE"
                + " || '|' || NOTES FROM SERVICES WHERE SELL_DOC_ID = " + id));
        // The inner ORDER BY fixes the order GROUP_CONCAT joins the ids in, so the string compare
        // is stable.
        assertEquals("1,3", server.sql("SELECT GROUP_CONCAT(WORKER_ID) FROM (SELECT WORKER_ID FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = "
                + id + " ORDER BY WORKER_ID)"));

        doc.findViewById(R.id.delete_sellDoc).performClick();
        // Deleting finishes the editor, so its finishing marks that the server call has completed.
        StandInServer.waitFor(doc::isFinishing);
        assertEquals("0", server.sql("SELECT COUNT(*) FROM SERVICES WHERE SELL_DOC_ID = " + id));
    }

    @Test
    public void sellDocumentNumbersFollowEachOtherAndATakenNumberOrNoClientIsRefused() throws Exception {
        sell_docedit first = newSellDocument();
        // Switching to the waybill type gives series PPR2 and number 0001 for the first document.
        chooseWaybill(first);
        // With no client chosen the save is refused on the screen before any request goes out.
        first.findViewById(R.id.save_sellDoc).performClick();  // no client: nothing is sent
        // Screens.describe gathers the screen's shown texts, so the check finds the choose_client
        // message wherever it is shown.
        StandInServer.waitFor(() -> Screens.describe(first).contains(first.getString(R.string.choose_client)));
        choose(first.findViewById(R.id.input_client), "ZS Ozoli");
        first.findViewById(R.id.save_sellDoc).performClick();
        StandInServer.waitFor(() -> first.findViewById(R.id.add_new_detail).getVisibility() == View.VISIBLE);

        sell_docedit second = newSellDocument();
        chooseWaybill(second);
        EditText nr = second.findViewById(R.id.input_doc_nr);
        // After the first PPR2 document took 0001, the next number offered is 0002.
        StandInServer.waitFor(() -> nr.getText().toString().equals("0002"));
        // Overwriting it with the taken 0001 makes the save clash with the first document.
        nr.setText("0001");
        choose(second.findViewById(R.id.input_client), "ZS Ozoli");
        second.findViewById(R.id.save_sellDoc).performClick();
        // The refusal comes back as an alert dialog, and the document stays unsaved.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The add-line button stays hidden because no document was created.
        assertEquals(View.GONE, second.findViewById(R.id.add_new_detail).getVisibility());
        // Only the first PPR2 document exists on the server.
        assertEquals("1", server.sql("SELECT COUNT(*) FROM SERVICES WHERE DOC_SER_NR = 'PPR2'"));
    }

    /** The user taps a field (Robolectric's activity reports its focus only when told). */
    static void focus(Activity screen, View field) {
        field.requestFocus();
        // Robolectric does not track focus by itself, so the shadow is told which field has it;
        // the price fields below use it to decide which one drives the other.
        shadowOf(screen).setCurrentFocus(field);
    }

    static float number(Activity screen, int id) {
        // Parses the field's shown text; an empty or non-numeric field makes parseFloat throw and
        // the test fail.
        return Float.parseFloat(((TextView) screen.findViewById(id)).getText().toString());
    }

    /**
     * Returns -1 when no row carries the id; callers pass the result to clickRow or rowText
     * without a check.
     */
    static int rowOf(ListView list, int idView, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i, idView).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void addsALineBySearchEditsAndDeletesLinesAndAddsByBarcode() throws Exception {
        ActivityController<sell_docedit> invoice = openInvoice510();
        sell_docedit doc = invoice.get();
        ListView lines = doc.findViewById(R.id.listView_sellDet);
        doc.findViewById(R.id.add_new_detail).performClick();
        sell_detedit det = follow(doc, sell_detedit.class).get();
        AutoCompleteTextView good = det.findViewById(R.id.input_good);
        focus(det, good);
        good.setText("brake");
        // Suggestions arrive asynchronously once the focused field's text changes; "brake" matches
        // exactly one good.
        StandInServer.waitFor(() -> good.getAdapter() != null && good.getAdapter().getCount() == 1);
        pick(good, 0);
        // Picking the suggestion puts the good's code in the field.
        assertEquals("BP-F01", good.getText().toString());
        assertEquals(39.0, number(det, R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT), 0.001);
        // 39.00 net with 21 % gives 39.00 × 1.21 = 47.19 gross.
        assertEquals(47.19, number(det, R.id.SELL_DET_SELL_PRICE_W_PVN), 0.001);   // 21 % VAT
        EditText net = det.findViewById(R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT);
        EditText gross = det.findViewById(R.id.SELL_DET_SELL_PRICE_W_PVN);
        focus(det, gross);
        // With the gross field focused it drives the net price: 60.5 / 1.21 = 50.0.
        gross.setText("60.5");
        assertEquals(50.0, number(det, R.id.SELL_DET_SELL_PRICE_WO_DISCOUNT), 0.001);
        focus(det, net);
        // With the net field focused it drives the gross price: 40 × 1.21 = 48.4.
        net.setText("40");
        assertEquals(48.4, number(det, R.id.SELL_DET_SELL_PRICE_W_PVN), 0.001);
        ((EditText) det.findViewById(R.id.SELL_DET_AMOUNT)).setText("2");
        det.findViewById(R.id.save_sellDet).performClick();
        // The line is saved with amount 2, net 40.00, VAT id 1 and stock 1, the invoice's stock.
        StandInServer.waitFor(() -> det.isFinishing() && "2|40.00|1|1".equals(server.sql("SELECT AMOUNT || '|' || SELL_PRICE_WO_DISCOUNT"
                + " || '|' || PVN_ID || '|' || STOCK_NR FROM SERVICES_DETS WHERE SELL_DOC_ID = 510 AND GOOD_ID = 1006")));
        // out of the good's stock 1 (the invoice's), not the van's
        assertEquals("10,2", server.sql("SELECT GROUP_CONCAT(AMOUNT) FROM (SELECT AMOUNT FROM STOCK WHERE GOOD_ID = 1006 ORDER BY STOCK_NR)"));

        // Pausing and resuming the document makes it reload its lines from the server.
        invoice.pause().resume();   // back on the document: the line is listed
        StandInServer.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 3);
        clickRow(lines, rowOf(lines, R.id.SELL_DET_SELL_DET_ID, "611"));
        sell_detedit edit = follow(doc, sell_detedit.class).get();
        // An opened line shows its saved VAT rate in the rate spinner.
        assertEquals("21", ((Spinner) edit.findViewById(R.id.spinner_SELL_DET_PVN_RATE)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.SELL_DET_AMOUNT)).setText("3");
        edit.findViewById(R.id.save_sellDet).performClick();
        StandInServer.waitFor(edit::isFinishing);
        // Only the amount changed; the saved price 15.90 is kept.
        assertEquals("3|15.90", server.sql("SELECT AMOUNT || '|' || SELL_PRICE_WO_DISCOUNT FROM SERVICES_DETS WHERE SELL_DET_ID = 611"));

        invoice.pause().resume();
        // The wait also covers the reload: row 611 shows amount 3 only after the list is rebuilt.
        StandInServer.waitFor(() -> lines.getAdapter() != null && rowText(lines, rowOf(lines, R.id.SELL_DET_SELL_DET_ID, "611"),
                R.id.SELL_DET_AMOUNT).equals("3"));
        clickRow(lines, rowOf(lines, R.id.SELL_DET_SELL_DET_ID, "612"));
        sell_detedit labour = follow(doc, sell_detedit.class).get();
        labour.findViewById(R.id.delete_sellDet).performClick();
        StandInServer.waitFor(labour::isFinishing);
        assertEquals("0", server.sql("SELECT COUNT(*) FROM SERVICES_DETS WHERE SELL_DET_ID = 612"));

        doc.findViewById(R.id.add_new_detail).performClick();
        sell_detedit scan = follow(doc, sell_detedit.class).get();
        // The barcode button starts SimpleScannerActivity for a result.
        scan.findViewById(R.id.qrcode).performClick();
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(SimpleScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The scan comes back in the "barcode" extra, as the scanner would return it.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("barcode", "4011558742003"));
        // A scanned good is added right away as a line of amount 1, without a save click.
        StandInServer.waitFor(() -> server.sql("SELECT AMOUNT FROM SERVICES_DETS WHERE SELL_DOC_ID = 510 AND GOOD_ID = 1001").equals("1"));
        // The stock taken from is the invoice's stock 1.
        assertEquals("39", server.sql("SELECT AMOUNT FROM STOCK WHERE STOCK_NR = 1 AND GOOD_ID = 1001"));   // from the invoice's stock
        ((EditText) scan.findViewById(R.id.input_good)).setText("8000000000031\n");   // a typed barcode and Enter
        StandInServer.waitFor(() -> server.sql("SELECT SELL_PRICE_WO_DISCOUNT FROM SERVICES_DETS WHERE SELL_DOC_ID = 510 AND GOOD_ID = 1003")
                .equals("10.80"));
    }

    @Test
    public void findsSellDocumentsByClientDatesTypeAndNumberAndOpensOne() throws Exception {
        View find = openModule(R.id.sell_documents);
        ListView list = find.findViewById(R.id.listView_sellDocs);
        // The header is clicked before the filter fields are used, as in the number search.
        find.findViewById(R.id.tv_header).performClick();
        pickDate(find.findViewById(R.id.startSellDate), 2025, 0, 1);
        pickDate(find.findViewById(R.id.endSellDate), 2025, 0, 31);
        ((EditText) find.findViewById(R.id.input_sell_client_name)).setText("auto");
        find.findViewById(R.id.search_sellDocs).performClick();
        // SIA Auto Serviss: invoice 510 and act 501, newest first, with the totals with VAT
        StandInServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row texts carry a leading space before the series and number and before the total.
        assertEquals(" RK1-0007", rowText(list, 0, R.id.SELLDOCFIND_DOC_NR));
        assertEquals(" 95.65", rowText(list, 0, R.id.SELLDOCFIND_W_PVN));
        assertEquals("501", rowText(list, 1, R.id.SELLDOCFIND_SELL_DOC_ID));

        find.findViewById(R.id.tv_header).performClick();
        Spinner type = find.findViewById(R.id.input_doc_type);
        // Index 3 is the third real type after the "-- --" placeholder.
        type.setSelection(3); // "-- --", Rēķins, Pavadzīme, Darbu akts
        find.findViewById(R.id.search_sellDocs).performClick();
        StandInServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Only the work act 501 is left under that type.
        assertEquals("501", rowText(list, 0, R.id.SELLDOCFIND_SELL_DOC_ID));

        ((EditText) main.findViewById(R.id.editText_doc_nr)).setText("0007");
        // Position 0 is the placeholder, so the type filter is lifted again.
        type.setSelection(0);
        find.findViewById(R.id.search_sellDocs).performClick();
        StandInServer.waitFor(() -> list.getAdapter() != null && rowText(list, 0, R.id.SELLDOCFIND_SELL_DOC_ID).equals("510"));
        clickRow(list, 0);
        sell_docedit doc = follow(main, sell_docedit.class).get();
        ListView lines = doc.findViewById(R.id.listView_sellDet);
        // Invoice 510 has two lines, 611 and 612.
        StandInServer.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2);
        assertEquals("0007", ((EditText) doc.findViewById(R.id.input_doc_nr)).getText().toString());
        assertEquals("SIA Auto Serviss", ((EditText) doc.findViewById(R.id.input_client)).getText().toString());
        assertEquals("Ford Transit CD-5678", ((EditText) doc.findViewById(R.id.input_car)).getText().toString());
        // The second line's last text ends with its sum, 47.25.
        assertTrue(rowText(lines, 1, R.id.SELL_DET_LINE4).endsWith("47.25"));
    }

    // ------------------------------------------------------------------ buy documents

    ActivityController<buy_docedit> openBuyDocument701() throws InterruptedException {
        // The buy find screen uses the same view ids for its dates, name filter and search button
        // as the sell one.
        View find = openModule(R.id.buy_documents);
        ListView list = find.findViewById(R.id.listView_buyDocs);
        find.findViewById(R.id.tv_header).performClick();
        pickDate(find.findViewById(R.id.startSellDate), 2025, 0, 1);
        ((EditText) find.findViewById(R.id.input_sell_client_name)).setText("ozoli");
        find.findViewById(R.id.search_sellDocs).performClick();
        StandInServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(" IC-0012", rowText(list, 0, R.id.BUYDOCFIND_DOC_NR));
        // The list shows the document's total with VAT.
        assertEquals(" 187.55", rowText(list, 0, R.id.BUYDOCFIND_W_PVN));
        clickRow(list, 0);
        ActivityController<buy_docedit> doc = follow(main, buy_docedit.class);
        ListView lines = doc.get().findViewById(R.id.listView_sellDet);
        StandInServer.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 3);
        return doc;
    }

    @Test
    public void findsBuyDocumentsAndCreatesSavesAndDeletesOne() throws Exception {
        buy_docedit found = openBuyDocument701().get();
        assertEquals("ZS Ozoli", ((EditText) found.findViewById(R.id.input_client)).getText().toString());
        // A buy document shows its date as dd.MM.yyyy.
        assertEquals("10.01.2025", ((TextView) found.findViewById(R.id.sellDate)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.new_buy_document);
        buy_docedit doc = follow(main, buy_docedit.class).get();
        // A new buy document starts on the first type, shown by that name.
        assertEquals("Pirkuma rēķins", ((Spinner) doc.findViewById(R.id.spinner_doc_type)).getSelectedItem());
        choose(doc.findViewById(R.id.input_client), "SIA Auto Serviss");
        ((Spinner) doc.findViewById(R.id.spinner_doc_pay_type)).setSelection(2);   // bank transfer
        ((EditText) doc.findViewById(R.id.input_doc_ser_nr)).setText("IC");
        ((EditText) doc.findViewById(R.id.input_doc_nr)).setText("0013");
        // Month index 11 gives 01.12.2026 in the saved row.
        pickDate(doc.findViewById(R.id.sellDate), 2026, 11, 1);
        doc.findViewById(R.id.save_sellDoc).performClick();
        StandInServer.waitFor(() -> doc.findViewById(R.id.add_new_detail).getVisibility() == View.VISIBLE);
        // The new document gets id 702, one after the seeded 701, with stock 2 and VAT rate 21 set
        // without the user choosing them.
        assertEquals("702|PAV|IC|0013|101|BANK|2|21|01.12.2026", server.sql("SELECT BUY_DOC_ID || '|' || DOC_TYPE || '|' || DOC_SER_NR"
                + " || '|' || DOC_NR || '|' || CLIENT_ID || '|' || DOC_PAY_TYPE || '|' || STOCK_NR || '|' || PVN_RATE || '|' || BUY_DATE"
                + " FROM BUY_DOCS WHERE DOC_NR = '0013'"));

        doc.findViewById(R.id.delete_sellDoc).performClick();
        StandInServer.waitFor(doc::isFinishing);
        // Deleting removes the row by the id read above.
        assertEquals("0", server.sql("SELECT COUNT(*) FROM BUY_DOCS WHERE BUY_DOC_ID = 702"));
    }

    /** Picks a suggestion as the field's drop-down does: the listener gets a list over the field's adapter. */
    static void pick(AutoCompleteTextView field, int position) {
        // The listener reads the chosen item through its parent, so a ListView over the field's
        // own adapter is built to stand for the drop-down.
        ListView dropDown = new ListView(field.getContext());
        dropDown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
    }

    /**
     * Finds the first item whose text starts with the given prefix, or -1 when none does.
     */
    static int itemStarting(android.widget.Adapter adapter, String start) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void addsEditsAndDeletesABuyLineInPackages() throws Exception {
        ActivityController<buy_docedit> bought = openBuyDocument701();
        buy_docedit doc = bought.get();
        ListView lines = doc.findViewById(R.id.listView_sellDet);
        doc.findViewById(R.id.add_new_detail).performClick();
        buy_detedit det = follow(doc, buy_detedit.class).get();
        AutoCompleteTextView good = det.findViewById(R.id.input_good);
        focus(det, good);
        good.setText("oil");
        // Typing "oil" gives several suggestions, so the engine oil's position is looked up by its
        // text.
        pick(good, itemStarting(good.getAdapter(), "Engine oil"));
        Spinner measure = det.findViewById(R.id.spinner_MEASURE_L1);
        // Measures load after the good is picked: litres plus the canister and barrel packages.
        StandInServer.waitFor(() -> measure.getCount() == 3);   // l, canister 5 l, barrel 200 l
        assertEquals("l", measure.getSelectedItem());
        // The price is shown per litre, the good's base measure.
        assertEquals("6.0", ((EditText) det.findViewById(R.id.BUY_DET_OUR_PRICE)).getText().toString());
        measure.setSelection(1);
        ((EditText) det.findViewById(R.id.BUY_DET_AMOUNT)).setText("3");
        Spinner stock = det.findViewById(R.id.spinner_stock);
        // Position 0 counts as no stock chosen, so the first save only shows a toast and sends
        // nothing.
        stock.setSelection(0);   // the first stock is taken for none chosen
        det.findViewById(R.id.save_buydet).performClick();
        assertEquals(det.getString(R.string.no_stock_choosed_to), ShadowToast.getTextOfLatestToast());
        stock.setSelection(1);   // Van JB-1042
        // Saving with stock 2 chosen closes the editor.
        det.findViewById(R.id.save_buydet).performClick();
        StandInServer.waitFor(det::isFinishing);
        String line = "SELECT AMOUNT || '|' || PACKAGING_ID || '|' || PACKAGING_AMOUNT || '|' || STOCK_NR || '|' || OUR_PRICE"
                + " FROM BUY_DETS WHERE BUY_DET_ID = 803";
        // 3 canisters of 5 l are stored as 15 litres, with packaging 1, packaging amount 3, stock
        // 2 and the per-litre price 6.00.
        assertEquals("15|1|3|2|6.00", server.sql(line));

        bought.pause().resume();
        StandInServer.waitFor(() -> lines.getAdapter().getCount() == 4);
        clickRow(lines, rowOf(lines, R.id.BUY_DET_BUY_DET_ID, "803"));
        buy_detedit edit = follow(doc, buy_detedit.class).get();
        Spinner editMeasure = edit.findViewById(R.id.spinner_MEASURE_L1);
        // The saved line reopens with its canister measure selected, once the measures have
        // loaded.
        StandInServer.waitFor(() -> editMeasure.getCount() == 3 && editMeasure.getSelectedItemPosition() == 1);
        EditText amount = edit.findViewById(R.id.BUY_DET_AMOUNT);
        // The amount is shown in the chosen package: 15 l / 5 = 3.
        assertEquals("3", amount.getText().toString());     // in canisters
        amount.setText("4");
        edit.findViewById(R.id.save_buydet).performClick();
        StandInServer.waitFor(edit::isFinishing);
        // 4 canisters give 4 × 5 = 20 litres.
        assertEquals("20|1|4|2|6.00", server.sql(line));

        bought.pause().resume();
        StandInServer.waitFor(() -> lines.getAdapter().getCount() == 4
                && rowText(lines, rowOf(lines, R.id.BUY_DET_BUY_DET_ID, "803"), R.id.AMOUNT).equals("20"));
        clickRow(lines, rowOf(lines, R.id.BUY_DET_BUY_DET_ID, "803"));
        buy_detedit gone = follow(doc, buy_detedit.class).get();
        gone.findViewById(R.id.delete_buydet).performClick();
        StandInServer.waitFor(gone::isFinishing);
        assertEquals("0", server.sql("SELECT COUNT(*) FROM BUY_DETS WHERE BUY_DET_ID = 803"));
    }

    /** Types into the collect screen's good field one letter at a time, as its search expects. */
    static void type(AutoCompleteTextView field, String text) {
        // Each prefix is set in turn, so "MF-W" is typed as M, MF, MF- and MF-W, giving the
        // field's text listener each step of growth.
        for (int i = 1; i <= text.length(); i++) {
            field.setText(text.substring(0, i));
        }
    }

    @Test
    public void showsTheCollectionRecordsCollectedGoodsBySearchAndScanAndChangesALine() throws Exception {
        ActivityController<buy_docedit> bought = openBuyDocument701();
        buy_docedit doc = bought.get();
        ListView collection = doc.findViewById(R.id.listView_collection);
        // a header view, the title row, then the lines: ordered, collected, difference
        assertEquals("10|4|-6.0", rowText(collection, 2, R.id.ORDERED) + "|" + rowText(collection, 2, R.id.COLLECTED)
                + "|" + rowText(collection, 2, R.id.DIFFERENCE));
        assertEquals("20|20|0.0", rowText(collection, 3, R.id.ORDERED) + "|" + rowText(collection, 3, R.id.COLLECTED)
                + "|" + rowText(collection, 3, R.id.DIFFERENCE));

        doc.findViewById(R.id.collect).performClick();
        BuyCollectActivity collect = follow(doc, BuyCollectActivity.class).get();
        AutoCompleteTextView good = collect.findViewById(R.id.input_good);
        TextView info = collect.findViewById(R.id.collectedInfo);
        type(good, "MF-W");
        // Suggestions start with the good's code in brackets, which is matched to find the
        // position.
        good.getOnItemClickListener().onItemClick(null, null, itemStarting(good.getAdapter(), "[MF-W712]"), 0);
        StandInServer.waitFor(() -> info.getVisibility() == View.VISIBLE);
        // The info line shows collected over ordered for the chosen good.
        assertEquals(collect.getString(R.string.collected) + ": 4/10", info.getText().toString());
        ((EditText) collect.findViewById(R.id.BUY_DET_AMOUNT)).setText("3");
        // Adding 3 to the 4 already collected gives 7.
        collect.findViewById(R.id.add_collect).performClick();
        StandInServer.waitFor(() -> info.getVisibility() == View.GONE);
        // The collected 7 is expected both on the line and as the good's amount in stock 2.
        assertEquals("7|7", server.sql("SELECT D.COLLECTED || '|' || S.AMOUNT FROM BUY_DETS D, STOCK S WHERE D.BUY_DET_ID = 801"
                + " AND S.STOCK_NR = 2 AND S.GOOD_ID = 1001"));

        collect.findViewById(R.id.takePicture).performClick();
        Intent scanner = shadowOf(collect).getNextStartedActivityForResult().intent;
        // Scanning the same good's barcode shows its new count, 7 of 10.
        shadowOf(collect).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("barcode", "4011558742003"));
        StandInServer.waitFor(() -> info.getText().toString().endsWith(": 7/10"));
        // No amount is typed this time, and the line goes from 7 to 8.
        collect.findViewById(R.id.add_collect).performClick();   // one more
        StandInServer.waitFor(() -> info.getVisibility() == View.GONE);
        assertEquals("8", server.sql("SELECT COLLECTED FROM BUY_DETS WHERE BUY_DET_ID = 801"));

        // a good the document lacks is told so, and collecting it adds it with nothing ordered
        shadowOf(collect).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("barcode", "4011558031008"));
        StandInServer.waitFor(() -> collect.findViewById(R.id.notinBuyDoc).getVisibility() == View.VISIBLE);
        collect.findViewById(R.id.add_collect).performClick();
        // Collecting it adds a line with nothing ordered and one collected.
        StandInServer.waitFor(() -> server.sql("SELECT AMOUNT || '|' || COLLECTED FROM BUY_DETS WHERE BUY_DOC_ID = 701 AND GOOD_ID = 1002")
                .equals("0|1"));
        collect.findViewById(R.id.end_collect).performClick();
        // Ending the collection finishes the screen at once, without waiting for the server.
        assertTrue(collect.isFinishing());

        bought.pause().resume();
        // Five rows after the reload: the header view, the title row and three lines, with row 2
        // now showing 8 collected.
        StandInServer.waitFor(() -> collection.getAdapter() != null && collection.getAdapter().getCount() == 5
                && rowText(collection, 2, R.id.COLLECTED).equals("8"));
        // Clicking a collection row reopens the collect screen for that line's change.
        clickRow(collection, 2);
        BuyCollectActivity change = follow(doc, BuyCollectActivity.class).get();
        EditText amount = change.findViewById(R.id.BUY_DET_AMOUNT);
        // The amount field opens with the line's collected count.
        assertEquals("8.0", amount.getText().toString());
        amount.setText("10");
        // Ending with 10 sets the count rather than adding to it: both the line and stock 2 go to
        // 10.
        change.findViewById(R.id.end_collect).performClick();
        StandInServer.waitFor(change::isFinishing);
        assertEquals("10|10", server.sql("SELECT D.COLLECTED || '|' || S.AMOUNT FROM BUY_DETS D, STOCK S WHERE D.BUY_DET_ID = 801"
                + " AND S.STOCK_NR = 2 AND S.GOOD_ID = 1001"));
    }
}
