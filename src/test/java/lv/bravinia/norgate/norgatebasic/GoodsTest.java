/*
 * Runs the app's goods, stock, movement and loadup screens under Robolectric against a
 * StandInServer, then checks the result both in what the screens show and in the server's tables
 * through server.sql. Every test logs in through LoginTest first, then walks screen to screen: a
 * click or menu item starts an activity, and follow pops that intent and builds the next screen
 * from it. Because list loads, searches and syncs finish off the calling thread, the helpers wait
 * with StandInServer.waitFor on adapter counts, toasts, dialogs or table values instead of
 * asserting at once. The static helpers taps, filters, spinner picks, reading list cells and the
 * paths to goods screens are shared by the tests, which depend on the seeded data's names, codes
 * and amounts.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Goods, stock, moves and loadup against the stand-in server, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    /**
     * Replaced before every test, so no table change made by one test is seen by the next.
     */
    StandInServer server;

    /**
     * Runs before each test, giving it a newly seeded server to change.
     */
    @Before
    public void start() throws Exception {
        server = new StandInServer();
    }

    /**
     * JUnit runs this after a failing test as well, so a failed test still stops its server.
     */
    @After
    public void stop() {
        server.stop();
    }

    // ------------------------------------------------------------------ helpers

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Takes the intent the last click or menu item started off the activity's queue, so each
        // call consumes one started screen and a second call needs a second start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() carries the screen through create, start and resume with that intent, as the app
        // would when the screen is shown.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * The count includes any header and footer views, so atLeast is a minimum adapter count, not a
     * number of data rows; the view and its adapter may appear only after an asynchronous load.
     */
    static ListView list(Activity screen, int id, int atLeast) throws InterruptedException {
        StandInServer.waitFor(() -> screen.findViewById(id) != null && ((ListView) screen.findViewById(id)).getAdapter() != null
                && ((ListView) screen.findViewById(id)).getAdapter().getCount() >= atLeast);
        return screen.findViewById(id);
    }

    /**
     * Waits for an exact adapter count, so the expected number must be exactly what the filter
     * text leaves; for example the category list of at least 2 must drop to 1.
     */
    static void filter(EditText field, String text, ListView list, int expected) throws InterruptedException {
        field.setText(text);
        StandInServer.waitFor(() -> list.getAdapter().getCount() == expected);
    }

    /** Rows of a list without its header and footer views. */
    static int rows(ListView list) {
        // Gives -1 while the list has no adapter, so a wait such as rows(stock) == 3 keeps polling
        // instead of failing on null.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the positive button of the latest dialog; its listener runs from the main looper. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new row view from the adapter with no view to reuse, not the child on screen, so it
     * exists even before layout and carries whatever listeners the adapter puts on its row views.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Passes the position as the row id too, so a click listener that reads the id gets the
     * position.
     */
    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * The unchecked cast assumes each list item is a Map of column names to string values; any
     * other item type throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static String cell(Adapter adapter, int position, String key) {
        return ((Map<String, String>) adapter.getItem(position)).get(key);
    }

    /**
     * Sends only the key-down Enter, which is what the search fields here are expected to act on.
     */
    static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * A down and up pair at the view's corner with equal times, making a tap for views that react
     * to touch events rather than clicks.
     */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Returns -1 while the spinner has no adapter, so waits on a group or subgroup count keep
     * polling until the list is filled.
     */
    static int spinnerCount(Activity screen, int id) {
        Spinner spinner = screen.findViewById(id);
        return spinner.getAdapter() == null ? -1 : spinner.getAdapter().getCount();
    }

    /**
     * Matches items by equals against the given string, so spinner items must be the display
     * strings themselves.
     */
    static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // Idling the main looper lets the spinner's selection listener run before the
                // caller goes on, for example filling the group spinner once a category is chosen.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // A name that is not among the items fails the test here instead of leaving the old
        // selection in place.
        throw new AssertionError(name + " not in the spinner");
    }

    /** The sync the app runs when the server asks for a full one (BackgroundSync's getFullSync). */
    static void fullSync(BraviNia main) throws InterruptedException {
        // The user id comes from the app's own preferences, 0 when none is stored.
        Map<String, String> params = new HashMap<>();
        params.put("user_id", "" + main.getSharedPreferences("MyPrefsFile", 0).getInt("user_id", 0));
        // A one-element array so the delegate lambda can set the flag that the waiting thread
        // reads.
        final boolean[] done = {false};
        RequestSync sync = new RequestSync("getFullSync", params, main, false, "", true);
        // The delegate is set before execute, so a quick finish is not missed and waitFor sees
        // done[0] turn true.
        sync.delegate = (result, action, list) -> done[0] = true;
        sync.execute();
        StandInServer.waitFor(() -> done[0]);
    }

    /**
     * Reads the device's local database, not the server's, to show what a sync has brought down
     * for one good in one stock.
     */
    static String localAmount(int stock, int good) {
        return "" + LoginTest.count("SELECT SUM(AMOUNT) FROM STOCK WHERE STOCK_NR = " + stock + " AND GOOD_ID = " + good);
    }

    /** Goods screen: category, group and subgroup picked through their lists filtered by text. */
    static goods goodsOf(BraviNia main, String category, String group) throws InterruptedException {
        // The category list holds at least 2 entries before filtering, and typing the text must
        // narrow it to exactly one, which is then tapped.
        Screens.openModule(main, R.id.goods);
        ListView categories = list(main, R.id.listView_categories, 2);
        filter(main.findViewById(R.id.editText_title_categories), category, categories, 1);
        click(categories, 0);
        // Each follow takes the screen the preceding tap started, so the taps and follows must
        // alternate in this order.
        groups groupScreen = follow(main, groups.class);
        ListView groupList = list(groupScreen, R.id.listView_groups, 3);
        filter(groupScreen.findViewById(R.id.editText_title_groups), group, groupList, 1);
        click(groupList, 0);
        subgroups subgroupScreen = follow(groupScreen, subgroups.class);
        // The first subgroup is taken with no filter; the test creating a new good expects that
        // subgroup to be 121.
        click(list(subgroupScreen, R.id.listView_subgroups, 1), 0);
        return follow(subgroupScreen, goods.class);
    }

    static goodedit findAndOpen(BraviNia main, String term) throws InterruptedException {
        // Opens the search from the main screen's menu, which lists at least 7 goods before any
        // term is entered.
        shadowOf(main).clickMenuItem(R.id.more_filters_goodfind);
        goodfind find = follow(main, goodfind.class);
        ListView found = list(find, R.id.listView_GOODS, 7);
        EditText field = find.findViewById(R.id.goodfind_term);
        field.setText(term);
        enter(field);
        // The term must match exactly one good, and that single row is the one opened for editing.
        StandInServer.waitFor(() -> found.getAdapter().getCount() == 1);
        click(found, 0);
        return follow(find, goodedit.class);
    }

    static void text(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /**
     * Returns the text as a string, so fields read the same whether they hold plain or styled
     * text.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void browsingGoodsByCategoryGroupAndSubgroupShowsNamesAndFilters() throws Exception {
        // Browses spare parts, then oils, and expects the one engine oil there.
        BraviNia main = LoginTest.logInToMainScreen(server);
        goods goodsScreen = goodsOf(main, "spare", "oil");
        ListView goodsList = list(goodsScreen, R.id.listView_goods, 1);
        assertEquals("Engine oil 5W-30", cell(goodsList.getAdapter(), 0, "NAME"));
        // The code cell is expected to be shown inside brackets.
        assertEquals("[OIL-5W30]", cell(goodsList.getAdapter(), 0, "CODE1"));
        assertTrue(Screens.describe(goodsScreen).contains("Engine oil 5W-30"));
        // A term matching no name empties the list, and a term matching part of the name in lower
        // case brings the row back.
        filter(goodsScreen.findViewById(R.id.editText_title_goods), "brake", goodsList, 0);
        filter(goodsScreen.findViewById(R.id.editText_title_goods), "engine", goodsList, 1);
    }

    @Test
    public void goodfindFromTheGoodsScreenAndTheMenuSearchesCodesAndNames() throws Exception {
        // Reaches search through the floating button on the categories list rather than the menu
        // that findAndOpen uses.
        BraviNia main = LoginTest.logInToMainScreen(server);
        Screens.openModule(main, R.id.goods);
        list(main, R.id.listView_categories, 2);
        main.findViewById(R.id.search_goods_fab).performClick();
        goodfind find = follow(main, goodfind.class);
        ListView found = list(find, R.id.listView_GOODS, 7);
        EditText term = find.findViewById(R.id.goodfind_term);
        term.setText("mf-");
        enter(term);
        // The code fragment in lower case matches two goods by code.
        StandInServer.waitFor(() -> found.getAdapter().getCount() == 2);
        term.setText("5w-30");
        enter(term);
        // A lower-case term matches the mixed-case "5W-30" in the name, so the search ignores
        // case.
        StandInServer.waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("Engine oil 5W-30", cell(found.getAdapter(), 0, "NAME"));

        // Opening a good by part of its code fills the edit form with its saved name and code.
        goodedit edit = findAndOpen(main, "W712");
        assertEquals("Oil filter W712", text(edit, R.id.input_name));
        assertEquals("MF-W712", text(edit, R.id.input_code1));
    }

    @Test
    public void editingAGoodWorksOutPricesAndSavesItAndANewGoodGoesIntoItsSubgroup() throws Exception {
        // Logs in as the user who is allowed to edit goods and their images in the tests that
        // follow.
        BraviNia main = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        goodedit edit = findAndOpen(main, "W712");
        // The form works out each price from the other two; the expected values fit sell = our
        // price × (1 + profit / 100).
        assertEquals("82.93", text(edit, R.id.input_profit_percent));
        text(edit, R.id.input_profit_percent, "100");
        // With profit set to 100 the sell price becomes 8.20, which fits an our price of 4.10,
        // since 4.10 × 2 = 8.20.
        assertEquals("8.20", text(edit, R.id.input_good_sell_price));
        text(edit, R.id.input_good_sell_price, "12.30");
        // A sell price of 12.30 on the same 4.10 gives (12.30 − 4.10) / 4.10 = 200 percent.
        assertEquals("200.00", text(edit, R.id.input_profit_percent));
        text(edit, R.id.input_our_price, "6.15");
        // Changing our price to 6.15 keeps the sell price and gives (12.30 − 6.15) / 6.15 = 100
        // percent.
        assertEquals("100.00", text(edit, R.id.input_profit_percent));
        text(edit, R.id.input_code2, "W712/80");
        text(edit, R.id.input_name, "Oil filter W712 HD");
        edit.findViewById(R.id.save_good).performClick();
        // The form closes only once the server has accepted the save, so a finishing activity
        // marks a saved good.
        StandInServer.waitFor(edit::isFinishing);
        assertEquals("Oil filter W712 HD|W712/80|6.15|12.30|100.00", server.sql(
                "SELECT NAME || '|' || CODE2 || '|' || OUR_PRICE || '|' || GOOD_SELL_PRICE || '|' || PROFIT_PERCENT FROM GOODS WHERE GOOD_ID = 1001"));
        // The edited name also shows in the device's own goods table, not only on the server.
        assertEquals(1, LoginTest.count("SELECT COUNT(*) FROM GOODS WHERE GOOD_ID = 1001 AND NAME = 'Oil filter W712 HD'"));
        // The save starts the app's data sync, a full one (the device has not synced since its login), whose download
        // holds the local database (DBLock): a list read meanwhile stays empty. The user goes on once it is committed.
        String device = main.getSharedPreferences("MyPrefsFile", 0).getString("DEVICE_ID", "");
        StandInServer.waitFor(() -> "1".equals(server.sql("SELECT COUNT(*) FROM DEVICE_SYNC WHERE DEVICE_ID = '"
                + device + "' AND SYNCED_SEQ IS NOT NULL AND FULL_PENDING = 0")));

        // A new good is started from the menu of a goods list, which decides its subgroup.
        goods goodsScreen = goodsOf(main, "spare", "oil");
        shadowOf(goodsScreen).clickMenuItem(R.id.new_good);
        goodedit fresh = follow(goodsScreen, goodedit.class);
        // The camera button is hidden for a good that has no id yet.
        assertEquals(View.GONE, fresh.findViewById(R.id.takePicture).getVisibility());
        fresh.findViewById(R.id.save_good).performClick();   // no name: the stand-in refuses it
        // The refusal shows as a dialog and the form stays open, so nothing is saved.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(fresh.isFinishing());
        text(fresh, R.id.input_name, "Engine oil 0W-20");
        text(fresh, R.id.input_code1, "OIL-0W20");
        text(fresh, R.id.input_our_price, "5");
        // The sell price typed here is replaced once the profit is set: 5 × (1 + 80 / 100) = 9.00.
        text(fresh, R.id.input_good_sell_price, "1");
        text(fresh, R.id.input_profit_percent, "80");
        assertEquals("9.00", text(fresh, R.id.input_good_sell_price));
        fresh.findViewById(R.id.save_good).performClick();
        StandInServer.waitFor(fresh::isFinishing);
        // The new good is expected in subgroup 121, the one the goods list was opened on, with the
        // worked-out price and profit.
        assertEquals("121|9.00|80.00", server.sql("SELECT SUBGROUP_ID || '|' || GOOD_SELL_PRICE || '|' || PROFIT_PERCENT FROM GOODS WHERE CODE1 = 'OIL-0W20'"));
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedShownInTheGoodsGalleryAndOpensFullSize() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        goodedit edit = findAndOpen(main, "W712");
        File storage = edit.getExternalFilesDir(null);   // the device's storage holds the app's folder, as on a phone
        while (!storage.getName().equals("Android")) storage = storage.getParentFile();
        // The loop climbs to the folder named Android and takes its parent as the storage root, so
        // the app's files sit under that root; it assumes such a folder is an ancestor.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.getParentFile().toPath());
        long now = SystemClock.uptimeMillis();
        // Only a touch-up is sent to the camera button, and that is enough to start the capture
        // intent.
        edit.findViewById(R.id.takePicture).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a content URI given out by the app's own file provider, checked
        // here through its authority.
        assertEquals("lv.bravinia.norgate.norgatebasic.provider", ((Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getAuthority());

        String before = server.sql("SELECT COUNT(*) FROM IMAGES WHERE GOOD_ID = 1001");   // other modules' seeds may picture it too
        edit.findViewById(R.id.takeFromStorage).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A made-up gallery URI whose content is a 4×4 PNG registered with the content resolver,
        // so the app can open and read it like a real photo.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        Intent picked = new Intent();
        // The picked photo is passed as clip data, the form a multi-select picker returns, and not
        // as the intent's data.
        picked.setClipData(ClipData.newRawUri("photo", photo));
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, picked);
        // The form closes after the upload, so its finish marks the image as stored on the server.
        StandInServer.waitFor(edit::isFinishing);
        // Exactly one image row is added for this good, counted against the earlier total.
        assertEquals("" + (Integer.parseInt(before) + 1), server.sql("SELECT COUNT(*) FROM IMAGES WHERE GOOD_ID = 1001"));
        String path = server.sql("SELECT IMAGE_PATH FROM IMAGES WHERE GOOD_ID = 1001 ORDER BY IMAGE_ID DESC LIMIT 1");
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The file name from the stored path is expected in the good's medium-size folder on the
        // server's disk.
        assertTrue(new File(server.dir, "data/good_1001/m/" + name).isFile());

        // After the upload the form starts itself again, and that new screen's gallery is checked.
        goodedit reopened = follow(edit, goodedit.class);
        LinearLayout gallery = reopened.findViewById(R.id.id_gallery);
        int images = LoginTest.count("SELECT COUNT(*) FROM IMAGES WHERE GOOD_ID = 1001");   // one gallery item each
        // The gallery is complete once it has one child for each image the local database lists
        // for this good.
        StandInServer.waitFor(() -> gallery.getChildCount() == images);
        View uploaded = null;
        for (int i = 0; i < images; i++) {
            String url = ((TextView) gallery.getChildAt(i).findViewById(R.id.url)).getText().toString();
            if (url.equals("https://" + server.host + "/data/good_1001/m/" + name)) {
                // The upload must match exactly one gallery item; a second match fails here.
                assertNull(uploaded);
                uploaded = gallery.getChildAt(i);
            }
        }
        assertNotNull("the upload is in the gallery", uploaded);
        uploaded.performClick();
        Intent full = shadowOf(reopened).getNextStartedActivity();
        assertEquals(FullScreenImage.class.getName(), full.getComponent().getClassName());
        // Tapping a gallery item opens the full-screen view with the extra-large copy of the same
        // file, not the medium one.
        assertEquals("https://" + server.host + "/data/good_1001/xl/" + name, full.getStringExtra("URL"));
        FullScreenImage fullSize = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
        // The full-screen view is done once its image view holds a drawable loaded from that
        // address.
        StandInServer.waitFor(() -> ((android.widget.ImageView) fullSize.findViewById(R.id.fullScreenImage)).getDrawable() != null);
    }

    @Test
    public void stockFiltersByTextCategoryGroupSubgroupStockScanAndNfc() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        // The full sync fills the local database first, since the stock list here is read from it.
        fullSync(main);
        Screens.openModule(main, R.id.stock);
        ListView stock = list(main, R.id.listView_stock, 6);
        assertEquals(5, rows(stock));   // janis's van: its title and 4 goods
        assertEquals("Van JB-1042", cell(stock.getAdapter(), 0, "STOCK_NAME"));

        EditText title = main.findViewById(R.id.editText_title_stock);
        // Filtering by text runs on Enter; the van's rows matching the text are expected to leave
        // 3 rows.
        title.setText("oil");
        enter(title);
        StandInServer.waitFor(() -> rows(stock) == 3);
        title.setText("");

        // Tapping the header opens the filter panel; each spinner choice fills the next one, so
        // category, group and subgroup must be chosen in that order.
        main.findViewById(R.id.tv_header).performClick();   // opens the filters
        select(main.findViewById(R.id.input_stock_category), "Spare parts");
        StandInServer.waitFor(() -> spinnerCount(main, R.id.input_stock_group) == 4);
        select(main.findViewById(R.id.input_stock_group), "Oils");
        StandInServer.waitFor(() -> spinnerCount(main, R.id.input_stock_subgroup) == 2);
        select(main.findViewById(R.id.input_stock_subgroup), "Engine oils");
        select(main.findViewById(R.id.input_stock_spinner), "Central warehouse");
        main.findViewById(R.id.search_stock).performClick();
        // With the filters and the warehouse chosen, the list has a title row and one good, the
        // engine oil with 120 in stock.
        StandInServer.waitFor(() -> rows(stock) == 2 && "120".equals(cell(stock.getAdapter(), 1, "AMOUNT")));
        main.findViewById(R.id.tv_header).performClick();
        select(main.findViewById(R.id.input_stock_category), "-- --");
        // Going back to the empty category leaves the group and subgroup spinners with a single
        // item each.
        StandInServer.waitFor(() -> spinnerCount(main, R.id.input_stock_group) == 1 && spinnerCount(main, R.id.input_stock_subgroup) == 1);

        text(main, R.id.barcode, "4011558031008");   // the air filter, in the chosen stock only
        StandInServer.waitFor(() -> rows(stock) == 2 && "25".equals(cell(stock.getAdapter(), 1, "AMOUNT")));
        // The three other forms of the tag are filled before the tag field itself, and afterwards
        // the tag field is expected to be empty again.
        text(main, R.id.nfc_reverse, "C3B2A104");
        text(main, R.id.nfc_decimal, "77705923");
        text(main, R.id.nfc_decimal_reverse, "3283263748");
        text(main, R.id.nfc, "04A1B2C3");           // the brake pads' tag, in every stock
        // The tag search covers every stock, giving 4 rows with the brake pads as the first good.
        StandInServer.waitFor(() -> rows(stock) == 4);
        assertTrue(cell(stock.getAdapter(), 1, "L1").startsWith("Brake pads"));
        assertEquals("", text(main, R.id.nfc));
    }

    @Test
    public void tickedStockGoodsMoveWithTheirAmountsAndSerialNumbers() throws Exception {
        BraviNia main = LoginTest.logInToMainScreen(server);
        // Syncing first puts the van's goods in the local stock list that is ticked here.
        fullSync(main);
        Screens.openModule(main, R.id.stock);
        ListView stock = list(main, R.id.listView_stock, 6);
        int filter = 0, sensor = 0;
        // Goods are found by id and not by place, as the row order comes from the data.
        for (int i = 0; i < rows(stock); i++) {
            if ("1001".equals(cell(stock.getAdapter(), i, "GOOD_ID"))) filter = i;
            if ("1007".equals(cell(stock.getAdapter(), i, "GOOD_ID"))) sensor = i;
        }
        // Ticking a row shows the move button.
        click(stock, filter);
        assertEquals(View.VISIBLE, main.findViewById(R.id.move).getVisibility());
        // The amount button reacts to touch events, so touch is used and not a click.
        touch(row(stock, filter).findViewById(R.id.button_amount));
        AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) amount.findViewById(R.id.edit_amount)).setText("9");   // more than the van holds
        amount.findViewById(R.id.saveamount).performClick();
        Spinner to = main.findViewById(R.id.STOCK_NR_ID_TO);
        select(to, "Van JB-1042");
        main.findViewById(R.id.move).performClick();
        // Moving to the stock the goods are already in is refused at once with a toast, before any
        // request.
        assertEquals(main.getString(R.string.cant_move_to_same_stock), ShadowToast.getTextOfLatestToast());
        select(to, "Central warehouse");
        main.findViewById(R.id.move).performClick();
        // The server refuses 9 when the van holds 4, and the van's amount stays 4.
        StandInServer.waitFor(() -> main.getString(R.string.cant_move).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", server.sql("SELECT AMOUNT FROM STOCK WHERE STOCK_NR = 2 AND GOOD_ID = 1001"));

        // The same row takes a new amount; the ticked state and the chosen target stock carry over
        // from the refused attempt.
        touch(row(stock, filter).findViewById(R.id.button_amount));
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) second.findViewById(R.id.edit_amount)).setText("3");
        second.findViewById(R.id.saveamount).performClick();
        main.findViewById(R.id.move).performClick();
        StandInServer.waitFor(() -> main.getString(R.string.successfully_moved).equals(ShadowToast.getTextOfLatestToast()));
        // Moving 3 leaves 1 in the van and brings the warehouse from 40 to 43.
        assertEquals("1|43", server.sql("SELECT GROUP_CONCAT(AMOUNT, '|') FROM (SELECT AMOUNT FROM STOCK WHERE GOOD_ID = 1001 AND STOCK_NR IN (2, 1) ORDER BY STOCK_NR DESC)"));

        // The list reloads after a move, so the sensor's place is looked up again in the new rows.
        ListView reloaded = list(main, R.id.listView_stock, 6);
        for (int i = 0; i < rows(reloaded); i++) {
            if ("1007".equals(cell(reloaded.getAdapter(), i, "GOOD_ID"))) sensor = i;
        }
        click(reloaded, sensor);
        select(to, "Central warehouse");
        main.findViewById(R.id.move).performClick();
        // A good with serial numbers asks which ones to move in a dialog of its own, told apart
        // from the earlier amount dialog by its serial list.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != second && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sernrlistview) != null);
        AlertDialog serials = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView serialList = serials.findViewById(R.id.sernrlistview);
        assertEquals("SN-B1", cell(serialList.getAdapter(), 0, "NAME"));
        click(serialList, 0);
        serials.findViewById(R.id.button_move).performClick();
        StandInServer.waitFor(() -> "1".equals(server.sql("SELECT STOCK_NR FROM GOOD_SER_NRS WHERE SER_NR = 'SN-B1'")));
        // Moving the only serial number moves its one unit, so the van's amount falls to 0.
        assertEquals("0", server.sql("SELECT AMOUNT FROM STOCK WHERE STOCK_NR = 2 AND GOOD_ID = 1007"));

        // the sync that each move starts brings both stocks' new amounts
        StandInServer.waitFor(() -> "1".equals(localAmount(2, 1001)) && "43".equals(localAmount(1, 1001)));
    }

    @Test
    public void theMovementScreenMovesScannedGoodsWithinTheirStockAmount() throws Exception {
        // Logs in as a user whose default stock is the central warehouse and whose client field
        // holds 101.
        BraviNia main = LoginTest.logInToMainScreen(server.host, "anna", "anna123");
        Screens.openModule(main, R.id.movement);
        StandInServer.waitFor(() -> main.findViewById(R.id.input_stock_spinner) != null
                && ((Spinner) main.findViewById(R.id.input_stock_spinner)).getAdapter() != null);
        Spinner from = main.findViewById(R.id.input_stock_spinner);
        Spinner to = main.findViewById(R.id.input_stock_spinner_to);
        // The source stock and client come filled in from the user's settings.
        assertEquals("Central warehouse", from.getSelectedItem());
        assertEquals("101", text(main, R.id.client_name_id));

        text(main, R.id.barcode, "4011558742003");   // oil filter, 40 in the warehouse
        ListView moves = main.findViewById(R.id.listView_movement);
        // A scanned barcode adds one line between the header and footer, and the source stock can
        // then no longer be changed.
        StandInServer.waitFor(() -> moves.getAdapter().getCount() == 3);   // header, line, footer
        assertFalse(from.isEnabled());
        touch(row(moves, 1).findViewById(R.id.AMOUNT));
        AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView field = amount.findViewById(R.id.edit_amount);
        field.setText("50");
        // Typing 50 is cut back to the 40 in stock, so an amount can never exceed the source
        // stock.
        assertEquals("40", field.getText().toString());
        field.setText("6");
        amount.findViewById(R.id.saveamount).performClick();

        main.findViewById(R.id.move).performClick();
        // Moving to the same stock is confirmed but changes nothing on the server.
        confirm();
        assertEquals("40", server.sql("SELECT AMOUNT FROM STOCK WHERE STOCK_NR = 1 AND GOOD_ID = 1001"));   // same stock
        select(to, "Van AO-2077");
        main.findViewById(R.id.move).performClick();
        confirm();
        // After the move the line is removed, leaving the header and footer only.
        StandInServer.waitFor(() -> moves.getAdapter().getCount() == 2);
        // 6 of the 40 go to the other van, leaving 34, and the move records the client 101.
        assertEquals("34|6", server.sql("SELECT GROUP_CONCAT(AMOUNT, '|') FROM (SELECT AMOUNT FROM STOCK WHERE GOOD_ID = 1001 AND STOCK_NR IN (1, 3) ORDER BY STOCK_NR)"));
        assertEquals("101", server.sql("SELECT CLIENT_ID FROM MOVES WHERE STOCK_NR_TO = 3"));
    }

    @Test
    public void loadupLoadsTheDaysGoodsOntoTheUsersStockAndEnds() throws Exception {
        // Logs in through the server's second path as the van's user, whose day has goods to load.
        BraviNia main = LoginTest.logInToMainScreen(server.host + "/strops", "janis", "janis123");
        // The screen is ready once the date field holds a day as dd.mm.yyyy.
        StandInServer.waitFor(() -> text(main, R.id.sell_docfindDates).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        shadowOf(main).clickMenuItem(R.id.loadupStock);
        loadup screen = follow(main, loadup.class);
        ListView lines = list(screen, R.id.listView_loadup, 6);   // 2 client titles, 3 lines, footer
        // No loading document exists yet, so the document field ends in a dash and ending the
        // loadup is disabled.
        assertTrue(text(screen, R.id.whatstockdocument).endsWith("-"));
        assertFalse(screen.findViewById(R.id.end_loadup).isEnabled());

        // This line needs 30 when the warehouse has 25, so nothing reaches the server and no
        // document is created.
        row(lines, 4).performClick();   // 30 air filters, 25 in the warehouse: not sent
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0", server.sql("SELECT COUNT(*) FROM LOADING_DOCS"));

        // Loading the first line creates the document, numbered IK-0001, and moves 2 from the
        // warehouse's 40 to the van's 4.
        row(lines, 1).performClick();   // 2 oil filters
        StandInServer.waitFor(() -> text(screen, R.id.whatstockdocument).endsWith("IK-0001"));
        assertEquals("38|6", server.sql("SELECT GROUP_CONCAT(AMOUNT, '|') FROM (SELECT AMOUNT FROM STOCK WHERE GOOD_ID = 1001 AND STOCK_NR IN (1, 2) ORDER BY STOCK_NR)"));
        assertEquals("38", cell(lines.getAdapter(), 1, "IN_STOCK"));
        assertTrue(screen.findViewById(R.id.end_loadup).isEnabled());
        // Tapping a loaded line again puts its goods back, returning to 40 and 4.
        row(lines, 1).performClick();   // put back
        StandInServer.waitFor(() -> "0".equals(cell(lines.getAdapter(), 1, "LOADED_UP")));
        assertEquals("40|4", server.sql("SELECT GROUP_CONCAT(AMOUNT, '|') FROM (SELECT AMOUNT FROM STOCK WHERE GOOD_ID = 1001 AND STOCK_NR IN (1, 2) ORDER BY STOCK_NR)"));
        row(lines, 2).performClick();   // 5 engine oils
        StandInServer.waitFor(() -> "5".equals(cell(lines.getAdapter(), 2, "LOADED_UP")));

        // Ending closes the document with status C and disables the end button, which marks the
        // end in the wait.
        screen.findViewById(R.id.end_loadup).performClick();
        StandInServer.waitFor(() -> !screen.findViewById(R.id.end_loadup).isEnabled());
        assertEquals("C", server.sql("SELECT STATUS FROM LOADING_DOCS"));
    }
}
