/*
 * Checks the local SQLite layer under Robolectric: a DBManager opened on the application context
 * inserts a CLIENTS row from a column-to-value map and reads it back through fetch with an
 * equality filter. A second manager opened while the first is open is refused through the shared
 * DBLock singleton, which the holder's close releases.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void schemaIsCreatedAndRowsGoThroughDBManager() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
        assertTrue(db.allowOperate());
        Map<String, String> row = new HashMap<>();
        row.put(DBUtils.CLIENTS_CLIENT_ID, "7");
        row.put(DBUtils.CLIENTS_CLIENT_NAME, "Acme");
        db.insert("CLIENTS", row);
        Map<String, String> where = new HashMap<>();
        where.put(DBUtils.CLIENTS_CLIENT_ID, "7");
        // The test reads columns without calling moveToFirst, so fetch must return the cursor
        // already on its first row; the email was never inserted and is expected back as an empty
        // string.
        Cursor cursor = db.fetch("CLIENTS", new String[]{DBUtils.CLIENTS_CLIENT_NAME, DBUtils.CLIENTS_EMAIL}, where, "=", "AND");
        assertEquals(1, cursor.getCount());
        assertEquals("Acme", cursor.getString(0));
        assertEquals("", cursor.getString(1));
        cursor.close();
        db.close();
    }

    @Test
    public void secondManagerDoesNotGetTheLockedDatabase() {
        DBManager first = new DBManager(RuntimeEnvironment.getApplication()).open();
        // The second open finds the lock held by the first manager, so it gets no database.
        DBManager second = new DBManager(RuntimeEnvironment.getApplication()).open();
        assertFalse(second.allowOperate());
        first.close();
        assertFalse(DBLock.getInstance().getLock());
    }
}
