/*
 * Exercises the orders module end to end. Each test logs in through LoginTest.logInToMainScreen,
 * opens the order list fragment from the main screen, and drives the list, the order editor and
 * its line dialogs with clicks, spinner selections and synthetic touch events. Results are checked
 * in the views, in the server's own tables through server.sql, and in files written under
 * server.dir. The helpers column, openOrder and groupOf find rows through the adapters by ID
 * rather than by fixed position, and pick chooses the first autocomplete suggestion. Every action
 * whose result comes from the server is followed by polling with StandInServer.waitFor.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lv.bravinia.norgate.norgatebasic.views.SignaturePad;

import java.io.File;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Orders (orderFindFragment, order_docedit) against the stand-in, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    StandInServer server;
    Application app;
    BraviNia main;
    /**
     * Intent of the last editor opened by openOrder, kept so its result can be delivered back to
     * the main screen.
     */
    Intent opened;

    @Before
    public void logIn() throws Exception {
        server = new StandInServer();
        app = RuntimeEnvironment.getApplication();
        main = LoginTest.logInToMainScreen(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    orderFindFragment openOrders() throws Exception {
        orderFindFragment f = (orderFindFragment) Screens.openModule(main, R.id.orders);
        // The app's one database lock: when the first reply comes while the category spinners are
        // being read, the list stays empty and a user taps search again.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !loaded(f); Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (!loaded(f)) {
            // Only one extra search is made; if the list is still empty, the waitFor below fails
            // the test.
            f.getView().findViewById(R.id.search_orderDocs).performClick();
        }
        StandInServer.waitFor(() -> loaded(f));
        return f;
    }

    static boolean loaded(orderFindFragment f) {
        // Needs more than one item because every expected list below starts with a row whose
        // ORDER_DOC_ID is 0.
        return f.listView_orderDocs.getAdapter() != null && f.listView_orderDocs.getAdapter().getCount() > 1;
    }

    /**
     * Appends one key's value from each Map row, followed by a semicolon, and skips rows that are
     * not Maps; a missing key appends "null". For example, rows with IDs 0, 4002 and 4001 give
     * "0;4002;4001;".
     */
    static String column(ListView list, String key) {
        StringBuilder out = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object row = a.getItem(i);
            if (row instanceof Map) {
                out.append(((Map<?, ?>) row).get(key)).append(";");
            }
        }
        return out.toString();
    }

    /** Taps the order in the list and opens the editor it starts. */
    order_docedit openOrder(orderFindFragment f, String id) throws Exception {
        ListView list = f.listView_orderDocs;
        // The index in the split column equals the adapter position only while every row is a Map;
        // an ID that is not listed gives -1.
        int position = java.util.Arrays.asList(column(list, "ORDER_DOC_ID").split(";")).indexOf(id);
        // The click makes the main activity start the editor; the recorded intent is then built
        // into order_docedit here, because Robolectric does not launch it.
        list.performItemClick(null, position, 0);
        opened = shadowOf(main).getNextStartedActivity();
        order_docedit edit = Robolectric.buildActivity(order_docedit.class, opened).setup().get();
        // Loading is taken as finished once the editor has its adapter and a non-empty stock list.
        StandInServer.waitFor(() -> edit.globalAdapter != null && edit.stock_name_id.size() > 0);
        return edit;
    }

    static void pick(AutoCompleteTextView field, String text) {
        // Sets the text, then calls the item-click listener for position 0 directly, as if the
        // first suggestion were chosen; the listener gets null views, so it has to work from the
        // position and the field alone.
        field.setText(text);
        AdapterView.OnItemClickListener l = field.getOnItemClickListener();
        l.onItemClick(null, null, 0, 0);
    }

    @Test
    public void findOrdersWithFiltersAndStatusButtonsOpenOneAndRefreshOnReturn() throws Exception {
        orderFindFragment f = openOrders();
        View root = f.getView();
        assertEquals("0;4002;4001;", column(f.listView_orderDocs, "ORDER_DOC_ID"));
        // collected goods wait for acceptance only in 4001
        root.findViewById(R.id.not_accepted).performClick();
        StandInServer.waitFor(() -> column(f.listView_orderDocs, "ORDER_DOC_ID").equals("0;4001;"));
        // the filter panel: the status spinner's last entry (id 7, "Waiting for supplier") and a client
        root.findViewById(R.id.tv_header).performClick();
        Spinner status = root.findViewById(R.id.order_status_spinner);
        status.setSelection(status.getCount() - 1);
        root.findViewById(R.id.search_orderDocs).performClick();
        StandInServer.waitFor(() -> column(f.listView_orderDocs, "ORDER_DOC_ID").equals("0;4001;"));
        // Resetting the status to its first entry clears that filter, so the client filter is
        // tested on its own.
        status.setSelection(0);
        pick(root.findViewById(R.id.input_client), "ZS Ozoli");
        root.findViewById(R.id.search_orderDocs).performClick();
        StandInServer.waitFor(() -> column(f.listView_orderDocs, "ORDER_DOC_ID").equals("0;4002;"));

        order_docedit edit = openOrder(f, "4002");
        assertEquals("Tractor service kit", ((TextView) edit.findViewById(R.id.notes)).getText().toString());
        ((TextView) edit.findViewById(R.id.notes)).setText("Bring two cans");
        edit.findViewById(R.id.save_order).performClick();
        // Compared with the server's table, not the view, so the test waits until the save has
        // reached the server.
        StandInServer.waitFor(() -> server.sql("SELECT NOTES FROM ORDER_DOCS WHERE ORDER_DOC_ID = 4002").equals("Bring two cans"));
        edit.finish();
        // Delivering RESULT_CANCELED for the editor's intent is enough to make the list reload;
        // the new notes then appear in its NOTES column.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        StandInServer.waitFor(() -> column(f.listView_orderDocs, "NOTES").contains("Bring two cans"));
    }

    @Test
    public void createAnOrderEditItsHeaderLockUnlockAndDeleteIt() throws Exception {
        // Stored coordinates in MyPrefsFile give the GPS button a position to compare the clients'
        // locations with.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putFloat("latitude", 56.96f).putFloat("longitude", 24.13f).commit();
        openOrders();
        shadowOf(main).clickMenuItem(R.id.new_order);
        order_docedit edit = Robolectric.buildActivity(order_docedit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StandInServer.waitFor(() -> edit.stock_name_id.size() > 0);
        edit.findViewById(R.id.GPS).performClick();   // the nearest client
        assertEquals("SIA Auto Serviss", ((TextView) edit.findViewById(R.id.input_client)).getText().toString());
        ((TextView) edit.findViewById(R.id.deliveryDate)).setText("24.12.2026");
        ((Spinner) edit.findViewById(R.id.input_stock_spinner)).setSelection(edit.stock_list_array.indexOf("Van AO-2077"));
        ((Spinner) edit.findViewById(R.id.order_status)).setSelection(edit.statuses_title.indexOf("In progress"));
        ((TextView) edit.findViewById(R.id.notes)).setText("Winter tyres");
        pick(edit.findViewById(R.id.good_give_worker), "Anna Ozola");
        pick(edit.findViewById(R.id.good_accept_worker), "Jānis Bērziņš");
        edit.findViewById(R.id.save_order).performClick();
        // The new order has an ID, and the unlocked icon is shown, only after the server has
        // stored it.
        StandInServer.waitFor(() -> edit.ORDER_DOC_ID > 0 && edit.findViewById(R.id.order_unlocked).getVisibility() == View.VISIBLE);
        String id = "" + edit.ORDER_DOC_ID;
        // Joins the header columns with '|' so one string check covers them all; while CLOSED is
        // empty the result ends in '|', and once the order is locked it ends in '|C'.
        String header = "SELECT CLIENT_ID||'|'||PLANNED_DATE||'|'||STOCK_NR||'|'||CURRENT_ORDER_STATUS_ID||'|'||NOTES||'|'||GIVE_WORKER_ID"
                + "||'|'||ACCEPTED_WORKER_ID||'|'||CLOSED FROM ORDER_DOCS WHERE ORDER_DOC_ID = " + id;
        assertEquals("101|24.12.2026|3|2|Winter tyres|2|1|", server.sql(header));

        pick(edit.findViewById(R.id.input_client), "ZS Ozoli");   // typed and picked
        ((TextView) edit.findViewById(R.id.notes)).setText("Summer tyres");
        // Keeps the current statuses list object; the editor replaces it when it reloads after a
        // save, so a change of reference shows that the save has finished.
        Object loaded = edit.statuses_id;
        edit.findViewById(R.id.save_order).performClick();
        StandInServer.waitFor(() -> edit.statuses_id != loaded);   // saved and loaded again
        // Only the prefix is checked: the client and the notes changed, and the date, stock and
        // status stayed the same.
        assertTrue(server.sql(header).startsWith("102|24.12.2026|3|2|Summer tyres|"));

        edit.findViewById(R.id.order_unlocked).performClick();
        // Tapping the unlocked icon sets CLOSED to C on the server, after which the editor shows
        // the locked icon and hides saving.
        StandInServer.waitFor(() -> server.sql(header).endsWith("|C"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.order_locked).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.save_order).getVisibility());
        edit.findViewById(R.id.order_locked).performClick();
        // Tapping the locked icon empties CLOSED again, so the header ends in the accepted
        // worker's ID and '|', and deleting becomes available.
        StandInServer.waitFor(() -> server.sql(header).endsWith("|1|"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_order).getVisibility());

        edit.findViewById(R.id.delete_order).performClick();
        StandInServer.waitFor(edit::isFinishing);
        // The editor finishes only after the delete, and no row with the order's ID is left on the
        // server.
        assertEquals("0", server.sql("SELECT COUNT(*) FROM ORDER_DOCS WHERE ORDER_DOC_ID = " + id));
    }

    @Test
    public void anOrderWithCollectedGoodsIsNotDeleted() throws Exception {
        order_docedit edit = openOrder(openOrders(), "4001");
        // Order 4001 holds collected goods, so the delete is refused with a toast, the editor
        // stays open and the row remains.
        edit.findViewById(R.id.delete_order).performClick();
        StandInServer.waitFor(() -> app.getString(R.string.cannot_delete_order_doc).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("1", server.sql("SELECT COUNT(*) FROM ORDER_DOCS WHERE ORDER_DOC_ID = 4001"));
    }

    static Dialog dialog() {
        // Returns the latest dialog shown; callers ask again after each step because a nested
        // dialog, such as the amount editor, becomes the latest one.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Selects each item whose text matches, so the last match wins if there are several, and then
     * waits for the given condition, because a selection only starts a load. If no item matches,
     * the spinner is left as it was and waitFor decides the outcome.
     */
    static void selectAndWait(Spinner spinner, String item, java.util.function.BooleanSupplier loaded) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
            }
        }
        StandInServer.waitFor(loaded);
    }

    @Test
    public void addOneGoodSeveralFromASubgroupOrSuggestedEditALineAndSwipeOneAway() throws Exception {
        order_docedit edit = openOrder(openOrders(), "4001");
        // GROUP_CONCAT over a subquery ordered by ORDER_DET_ID lists the lines as good x amount,
        // in the order they were created.
        String lines = "SELECT GROUP_CONCAT(GOOD_ID||'x'||AMOUNT) FROM (SELECT * FROM ORDER_DETS WHERE ORDER_DOC_ID = 4001 ORDER BY ORDER_DET_ID)";
        AutoCompleteTextView good = edit.findViewById(R.id.input_good);
        good.setText("Brake");
        good.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) edit.autoCompleteEditView.findViewById(R.id.changable_amount)).setText("2");
        // The amount popup confirms the first good that matches "Brake" with amount 2.
        edit.autoCompleteEditView.findViewById(R.id.change_amount_button).performClick();
        StandInServer.waitFor(() -> edit.orderDets.size() == 4);
        // Good 1006 now appears twice: adding a good that is already ordered makes a new line
        // rather than raising the old amount.
        assertEquals("1001x4,1003x12,1006x1,1006x2", server.sql(lines));

        edit.findViewById(R.id.ymal_checkbox).performClick();   // what the client ordered before: 1002 in 4003
        StandInServer.waitFor(() -> edit.subgroupList != null && edit.subgroupList.size() == 1 && "1002".equals(edit.subgroupList.get(0).get("ID")));
        dialog().findViewById(R.id.checkAll).performClick();
        // checkAll ticks every good in the dialog, and saving adds each one as a separate line
        // with amount 1.
        dialog().findViewById(R.id.save_orderdet).performClick();
        StandInServer.waitFor(() -> edit.orderDets.size() == 5);
        assertEquals("1001x4,1003x12,1006x1,1006x2,1002x1", server.sql(lines));

        // The suggested list object is kept so that the load for a new subgroup can be recognised
        // by a change of reference.
        Object suggested = edit.subgroupList;
        // Each choice loads the next level, and each wait checks that the next spinner's data
        // holds the name chosen next.
        selectAndWait(edit.categorySpinner, "Services", () -> edit.groups.contains("Work"));
        selectAndWait(edit.groupSpinner, "Work", () -> edit.subgroups.contains("Labour"));
        selectAndWait(edit.subgroupSpinner, "Labour", () -> edit.subgroupList != suggested);
        dialog().findViewById(R.id.checkAll).performClick();
        dialog().findViewById(R.id.save_orderdet).performClick();
        StandInServer.waitFor(() -> edit.orderDets.size() == 7);
        // Two lines are added from the subgroup, 1005 and 1004, each with amount 1.
        assertEquals("1001x4,1003x12,1006x1,1006x2,1002x1,1005x1,1004x1", server.sql(lines));


        edit.orderDocedit_listView.performItemClick(null, 3, 0);   // 4103: brake pads
        // The wait ends only when the latest dialog is the line dialog, which has the save button,
        // and the editor has taken ORDER_DET_ID 4103.
        StandInServer.waitFor(() -> dialog() != null && dialog().findViewById(R.id.save_orderdet) != null && edit.ORDER_DET_ID == 4103);
        // Kept in a variable because the amount dialog opened next becomes the latest dialog.
        Dialog line = dialog();
        line.findViewById(R.id.amount).performClick();
        ((TextView) dialog().findViewById(R.id.edit_amount)).setText("5");
        dialog().findViewById(R.id.saveamount).performClick();
        ((TextView) line.findViewById(R.id.input_notes)).setText("Front axle");
        ((TextView) line.findViewById(R.id.deliveryDate)).setText("28.12.2026");
        ((Spinner) line.findViewById(R.id.supplier_spinner)).setSelection(1);
        line.findViewById(R.id.save_orderdet).performClick();
        // The new amount, notes, date and supplier are all stored by one save of the line dialog.
        StandInServer.waitFor(() -> server.sql("SELECT AMOUNT||'|'||NOTES||'|'||PLANNED_DATE||'|'||SUPPLIER_ID FROM ORDER_DETS WHERE ORDER_DET_ID = 4103")
                .equals("5|Front axle|28.12.2026|151"));

        ListView list = edit.orderDocedit_listView;
        int last = edit.orderDets.size();   // the last line (the header is position 0)
        // orderDets is indexed one lower than the list position, because the header takes position
        // 0.
        String gone = edit.orderDets.get(last - 1).get("ORDER_DET_ID");
        swipe(list, last);
        StandInServer.waitFor(() -> server.sql("SELECT COUNT(*) FROM ORDER_DETS WHERE ORDER_DET_ID = " + gone).equals("0"));
        // The swiped line goes from both the server and the editor's list, leaving six of the
        // seven.
        assertEquals(6, edit.orderDets.size());

        // A line that the server fails to store is not listed, and the user is told.
        server.sql("CREATE TRIGGER disk_full BEFORE INSERT ON ORDER_DETS BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        good.setText("Brake");
        good.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The line is added again with the amount field as it is; the server trigger created above
        // makes the insert fail.
        edit.autoCompleteEditView.findViewById(R.id.change_amount_button).performClick();
        StandInServer.waitFor(() -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the editor's list still holds six lines and the user sees the
        // unknown-error toast.
        assertEquals(6, edit.orderDets.size());
    }

    static void swipe(ListView list, int position) {
        // Scrolls the row into view, and the idle lets the list lay it out before its child view
        // is read.
        list.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getChildAt counts only the rows that are visible, so the position is shifted by the
        // first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        long t = android.os.SystemClock.uptimeMillis();
        // A down, move and up gesture across the row's vertical middle, from x = 5 to the list
        // width minus 5, over 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w - 5, y, 0));
    }

    @Test
    public void attachAPhotoToALineAndOpenItsFilesAndAGoodsImageFullSize() throws Exception {
        order_docedit edit = openOrder(openOrders(), "4002");
        edit.orderDocedit_listView.performItemClick(null, 1, 0);   // 4201: engine oil
        // The gallery exists only once the line dialog for 4201 has been built.
        StandInServer.waitFor(() -> edit.ORDER_DET_ID == 4201 && edit.myGallery != null);
        dialog().findViewById(R.id.takePicture).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture comes back as a 600x400 bitmap in the "data" extra, the form in which a
        // camera thumbnail is returned.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        StandInServer.waitFor(() -> edit.myGallery.getChildCount() == 1);
        // The file is named after the line and a running number, and it is written under
        // server.dir.
        assertEquals("ORDER_DET_4201_1.png", server.sql("SELECT FILE_PATH FROM FILES WHERE TYPE = 'ORDER_DET' AND DOCUMENT_ID = 4201"));
        assertTrue(new File(server.dir, "data/files/ORDER_DET_4201_1.png").length() > 0);
        dialog().dismiss();

        android.widget.LinearLayout first = edit.myGallery;
        edit.orderDocedit_listView.performItemClick(null, 1, 0);   // opened again: the line's file is in its new gallery
        // Opening the line again builds a new gallery, so comparing the references tells it apart
        // from the first.
        StandInServer.waitFor(() -> edit.myGallery != first && edit.myGallery.getChildCount() == 1 && dialog().isShowing());
        String url = ((TextView) edit.myGallery.getChildAt(0).findViewById(R.id.url)).getText().toString();
        assertEquals("https://" + server.host + "/data/files/ORDER_DET_4201_1.png", url);
        // the gallery shows the stored 1500x1000 picture downsampled: halved while both halves stay at least 140
        android.widget.ImageView thumb = edit.myGallery.getChildAt(0).findViewById(R.id.id_index_gallery_item_image);
        // Worked through: 1500x1000 halves to 750x500 and then to 375x250; one more halving would
        // give 187x125, and 125 is below 140, so the width stays 375.
        assertEquals(375, ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        ListView related = dialog().findViewById(R.id.orderDetEdit_listView);   // goods kept with it: air and oil filter
        // Builds the third related row straight from the adapter, without layout, so that its
        // image button can be clicked.
        View oilFilter = related.getAdapter().getView(2, null, related);
        oilFilter.findViewById(R.id.image).performClick();
        Intent full = shadowOf(edit).getNextStartedActivity();
        // The full-size image URL is built from the server host and the good's ID.
        assertEquals("https://" + server.host + "/data/goods/1001.png", full.getStringExtra("URL"));
        FullScreenImage image = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
        StandInServer.waitFor(() -> ((android.widget.ImageView) image.findViewById(R.id.fullScreenImage)).getDrawable() != null);

        edit.myGallery.getChildAt(0).performLongClick();   // and a long press deletes the file
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer.waitFor(() -> server.sql("SELECT COUNT(*) FROM FILES WHERE DOCUMENT_ID = 4201").equals("0"));
        // Confirming the delete removes both the FILES row and the file on disk.
        assertFalse(new File(server.dir, "data/files/ORDER_DET_4201_1.png").exists());
    }

    @Test
    public void acceptTheDeliveryWithSignatureAndTheSignedOrderIsLocked() throws Exception {
        order_docedit edit = openOrder(openOrders(), "4001");
        ((android.support.design.widget.BottomNavigationView) edit.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_acceptance);
        ListView list = edit.orderDocedit_acceptance;
        View row = list.getAdapter().getView(1, null, list);
        // Clicking row 1 ticks the delivery lines; the first one is then marked CHECKED "1".
        list.performItemClick(row, 1, 0);   // ticks the lines
        assertEquals("1", edit.orderDetsForDelivery.get(0).get("CHECKED"));
        long t = android.os.SystemClock.uptimeMillis();
        // Touching the collected cell opens the amount dialog, in which 3 is entered for this
        // line.
        GoodsTest.touch(row.findViewById(R.id.COLLECTED_EDITABLE));
        ((TextView) dialog().findViewById(R.id.edit_amount)).setText("3");
        dialog().findViewById(R.id.saveamount).performClick();
        SignaturePad pad = edit.findViewById(R.id.signature_pad);
        // The idle lets the signature pad be laid out before touches reach it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 80, 20, 0));
        // A down, move and up stroke draws a signature, and only then is save_pna enabled.
        assertTrue(edit.findViewById(R.id.save_pna).isEnabled());
        ((TextView) edit.findViewById(R.id.service_notes)).setText("Three of four, one damaged");
        pick(edit.findViewById(R.id.good_give_worker), "Pēteris Kalniņš");
        pick(edit.findViewById(R.id.good_accept_worker), "Jānis Bērziņš");
        edit.findViewById(R.id.save_pna).performClick();
        // SIGNED changes to 1 once the server has stored the acceptance.
        StandInServer.waitFor(() -> edit.SIGNED == 1);
        // One query checks that the delivered amount, the closed order, the notes and both workers
        // were all stored.
        assertEquals("3|C|Three of four, one damaged|3|1", server.sql("SELECT D.DELIVERED||'|'||O.CLOSED||'|'||O.NOTES||'|'||GIVE_WORKER_ID||'|'||"
                + "ACCEPTED_WORKER_ID FROM ORDER_DETS D JOIN ORDER_DOCS O USING (ORDER_DOC_ID) WHERE ORDER_DET_ID = 4101"));
        assertTrue(new File(server.dir, "data/signatures/SIG_ORD_4001.png").length() > 0);
        // After signing, the order is locked: saving, unlocking, adding goods and the pad are no
        // longer available.
        assertEquals(View.GONE, edit.findViewById(R.id.save_pna).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.order_unlocked).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.input_good).getVisibility());
        assertFalse(pad.isEnabled());
    }

    @Test
    public void emailTheOrderAsASpreadsheetOrHearThatTheClientHasNoAddress() throws Exception {
        order_docedit edit = openOrder(openOrders(), "4001");
        // The button builds a spreadsheet of the order and mails it to the client's email address,
        // which the toast shows.
        edit.findViewById(R.id.excel).performClick();
        StandInServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.email_successfully_sent) + ": info@autoserviss.lv", ShadowToast.getTextOfLatestToast());
        // An .xlsx file is a zip, so the first sheet's XML is read to check for a code, a name and
        // the amount 12.
        try (ZipFile xlsx = new ZipFile(new File(server.dir, "data/outbox/ORDER_PAS-1.xlsx"))) {
            String sheet = new String(xlsx.getInputStream(xlsx.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), "UTF-8");
            assertTrue(sheet.contains("MF-W712") && sheet.contains("Engine oil 5W-30") && sheet.contains("<v>12</v>"));
        }
        // With the client's EMAIL empty, the same button shows the email-not-found toast instead.
        server.sql("UPDATE CLIENTS SET EMAIL = '' WHERE CLIENT_ID = 101");
        edit.findViewById(R.id.excel).performClick();
        StandInServer.waitFor(() -> app.getString(R.string.email_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void seeOrderedAmountsPerGoodAndClientAndCollectFromASupplier() throws Exception {
        orderFindFragment f = openOrders();
        View root = f.getView();
        android.support.design.widget.BottomNavigationView nav = root.findViewById(R.id.navigation_order);
        nav.setSelectedItemId(R.id.navigation_orderDetView);
        ExpandableListView dets = f.listView_dets;
        // Groups are found by good ID rather than by position, so other goods do not change the
        // lookup.
        int oil = groupOf(dets.getExpandableListAdapter(), "1003");
        View group = dets.getExpandableListAdapter().getGroupView(oil, true, null, dets);
        // 18 is the total ordered for good 1003: 12 and 6 from the two clients listed below it.
        assertEquals("18", ((TextView) group.findViewById(R.id.ORDERED)).getText().toString());
        StringBuilder clients = new StringBuilder();
        for (int i = 0; i < dets.getExpandableListAdapter().getChildrenCount(oil); i++) {
            View child = dets.getExpandableListAdapter().getChildView(oil, i, false, null, dets);
            clients.append(((TextView) child.findViewById(R.id.CLIENT_NAME)).getText()).append(" ")
                    .append(((TextView) child.findViewById(R.id.ORDER_DET_AMOUNT)).getText()).append(";");
        }
        assertEquals("SIA Auto Serviss 12;ZS Ozoli 6;", clients.toString());

        nav.setSelectedItemId(R.id.navigation_loadView);
        ExpandableListView collection = f.listView_collection;
        int toCollect = groupOf(collection.getExpandableListAdapter(), "1003");
        View row = collection.getExpandableListAdapter().getGroupView(toCollect, true, null, collection);
        // performItemClick needs a flat list position, which getPackedPositionForGroup and
        // getFlatListPosition derive from the group index.
        collection.performItemClick(row, collection.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(toCollect)), 0);
        // Clicking the group marks all 18 as collected and shows the collect button.
        assertEquals("18", ((TextView) row.findViewById(R.id.USER_COLLECTED)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.collect).getVisibility());
        root.findViewById(R.id.collect).performClick();   // no supplier yet
        assertEquals(app.getString(R.string.no_supplier_selected), ShadowToast.getTextOfLatestToast());
        pick(root.findViewById(R.id.supplier), "Motul LV");
        root.findViewById(R.id.collect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only collections with IDs above 4503 are new; each is shown as line x amount @ supplier
        // for the chosen supplier.
        StandInServer.waitFor(() -> server.sql("SELECT GROUP_CONCAT(ORDER_DET_ID||'x'||AMOUNT||'@'||SUPPLIER_ID) FROM ORDER_COLLECTIONS WHERE COLLECTION_ID > 4503")
                .equals("4102x12@152,4201x6@152"));
        // Once the collection is stored, good 1003 is no longer listed for collecting.
        StandInServer.waitFor(() -> groupOf(f.listView_collection.getExpandableListAdapter(), "1003") < 0);
    }

    static int groupOf(android.widget.ExpandableListAdapter adapter, String goodId) {
        // A linear search that compares goodId with each group object using equals, so the
        // adapter's groups must be the ID strings; it returns -1 when the good is not found.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (goodId.equals(adapter.getGroup(i))) {
                return i;
            }
        }
        return -1;
    }
}
