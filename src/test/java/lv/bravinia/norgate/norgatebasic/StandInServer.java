package lv.bravinia.norgate.norgatebasic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a fresh stand-in server (stubs/server/server.py) on a free port with its own data, and
 * a wait that lets the app's requests come back to the main thread.
 */
final class StandInServer {

    static {
        // As on Android, URL.getContent() of a picture is its stream (the desktop JVM makes an AWT
        // image producer of it, which DownloadSignature cannot read). Set before any test class
        // loads a picture: the JVM keeps the handler it first finds for a type.
        try {
            java.net.URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new java.net.ContentHandler() {
                @Override
                public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            } : null);
        } catch (Error alreadySet) {
            // set once per JVM
        }
    }

    final Process process;
    final String host;
    final File dir;

    StandInServer() throws Exception {
        dir = Files.createTempDirectory("stand-in").toFile();
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0",
                "--db", new File(dir, "server.db").getPath(), "--data", new File(dir, "data").getPath())
                .redirectError(new File(dir, "server.log")).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        host = line.substring(line.lastIndexOf('/') + 1);
        // the permissions that the login button asks for before it logs in
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CALL_PHONE",
                "android.permission.NFC", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE");
    }

    /**
     * Runs SQL on the stand-in's database, committed as a change made on the server: its rows joined
     * by ",", each row's columns by "|" (NULL as "").
     */
    String sql(String sql) {
        try {
            Process p = new ProcessBuilder("python3", "-c", "import sqlite3,sys\nd=sqlite3.connect(sys.argv[1])\nr=d.execute(sys.argv[2]).fetchall()\n"
                    + "d.commit()\nprint(','.join('|'.join('' if v is None else str(v) for v in row) for row in r))",
                    new File(dir, "server.db").getPath(), sql).start();
            String out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
            p.waitFor();
            return out == null ? "" : out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void stop() {
        process.destroy();
    }

    /** Runs the main looper until the condition holds, as the app's background requests finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
