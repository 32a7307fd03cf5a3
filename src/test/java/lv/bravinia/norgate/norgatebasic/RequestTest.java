/*
 * Checks the link Request.buildLink makes for the getCars action from a host and device id written
 * into the MyPrefsFile preferences: the scheme, the mobile_new.php path, the action, each non-null
 * parameter in map insertion order, and device_id last.
 */
package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static String link(String host, String deviceId, Map<String, String> params) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the Request built on the next line already reads these
        // values.
        context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("host", host).putString("DEVICE_ID", deviceId).commit();
        return new Request("getCars", params, context, false, "", true).buildLink();
    }

    @Test
    public void linkCarriesActionParametersAndDeviceIdLast() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "John Smith");
        // A null value is expected to drop its parameter from the link.
        params.put("skipped", null);
        params.put("user_id", "3");
        assertEquals("https://example.lv/mobile_new.php?&action=getCars&name=John~Smith&user_id=3&device_id=abc",
                link("example.lv", "abc", params));
    }

    @Test
    public void onlySampleHostsUsePlainHttpAndNoStoredDeviceIdSendsNone() {
        // An empty stored device id adds no device_id parameter at all.
        assertEquals("http://SampleHost.lv/mobile_new.php?&action=getCars", link("SampleHost.lv", "", new LinkedHashMap<String, String>()));
    }
}
