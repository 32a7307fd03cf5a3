package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Orders (orderFindFragment, order_docedit) against the stand-in, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    StandInServer server;
    Application app;
    BraviNia main;
    Intent opened;

    @Before
    public void logIn() throws Exception {
        server = new StandInServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE", "android.permission.NFC",
                "android.permission.CAMERA", "android.permission.READ_PHONE_STATE");
        main = LoginTest.logInToMainScreen(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The first column of the first row of a query on the stand-in's database ("" if none). */
    String q(String sql) {
        try {
            Process p = new ProcessBuilder("python3", "-c", "import sqlite3,sys; r=sqlite3.connect(sys.argv[1]).execute(sys.argv[2])"
                + ".fetchone(); print('' if r is None or r[0] is None else r[0])", server.dir + "/server.db", sql).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
            p.waitFor();
            return line == null ? "" : line;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    orderFindFragment openOrders() throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.orders));
        StandInServer.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof orderFindFragment);
        orderFindFragment f = (orderFindFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        StandInServer.waitFor(() -> f.listView_orderDocs.getAdapter() != null && f.listView_orderDocs.getAdapter().getCount() > 1);
        return f;
    }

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
        int position = java.util.Arrays.asList(column(list, "ORDER_DOC_ID").split(";")).indexOf(id);
        list.performItemClick(null, position, 0);
        opened = shadowOf(main).getNextStartedActivity();
        order_docedit edit = Robolectric.buildActivity(order_docedit.class, opened).setup().get();
        StandInServer.waitFor(() -> edit.globalAdapter != null && edit.stock_name_id.size() > 0);
        return edit;
    }

    static void pick(AutoCompleteTextView field, String text) {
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
        status.setSelection(0);
        pick(root.findViewById(R.id.input_client), "ZS Ozoli");
        root.findViewById(R.id.search_orderDocs).performClick();
        StandInServer.waitFor(() -> column(f.listView_orderDocs, "ORDER_DOC_ID").equals("0;4002;"));

        order_docedit edit = openOrder(f, "4002");
        assertEquals("Tractor service kit", ((TextView) edit.findViewById(R.id.notes)).getText().toString());
        ((TextView) edit.findViewById(R.id.notes)).setText("Bring two cans");
        edit.findViewById(R.id.save_order).performClick();
        StandInServer.waitFor(() -> q("SELECT NOTES FROM ORDER_DOCS WHERE ORDER_DOC_ID = 4002").equals("Bring two cans"));
        edit.finish();
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        StandInServer.waitFor(() -> column(f.listView_orderDocs, "NOTES").contains("Bring two cans"));
    }
}
