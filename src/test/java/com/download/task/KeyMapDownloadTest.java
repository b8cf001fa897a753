/*
 * Robolectric test of KeyMapLoader's key-map update path against a local StubServer that serves
 * controllerkeymap.xml from a temporary folder and records each request. The first loader has no
 * key map, so it asks for the update time, downloads and loads the map, its listener fires once,
 * and findDevice resolves the pad named in the file. A second run writes a newer but small file,
 * clears the saved check time so the check is due again, and expects exactly one more download,
 * whose saved file ends up deleted. SdkConfig's server URL points at the stub before any loader
 * starts, and the server is stopped even when an assert fails.
 */
package com.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.app.cache.StoragePaths;
import com.app.stubs.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class KeyMapDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Up to 300 rounds of running the main looper and sleeping 20 ms, about 6 s, then asserts so a
     * timeout fails the test.
     */
    private static void idleUntil(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    /**
     * Writes a key map with the given timeStamp and keys entries, mapping controllerkey i to i %
     * 200, plus one controllermap for "Pad K" with source 4; more keys make a larger file.
     */
    private static void writeKeymap(File data, long time, int keys) throws Exception {
        StringBuilder xml = new StringBuilder("<controllerkeymap timeStamp=\"" + time + "\" version=\"2\"><keymap keymapid=\"1\">");
        for (int i = 0; i < keys; i++) {
            xml.append("<key controllerkey=\"" + i + "\" action=\"2\">" + (i % 200) + "</key>\n");
        }
        xml.append("</keymap><controllermap name=\"Pad K\" source=\"4\" driver=\"1\" type=\"1\" addr=\"\" keymapid=\"1\"/></controllerkeymap>");
        FileOutputStream out = new FileOutputStream(new File(data, "controllerkeymap.xml"));
        out.write(xml.toString().getBytes("UTF-8"));
        out.close();
    }

    /**
     * Counts only the download requests, those whose path ends in loadControllerKeyMap, not the
     * time checks.
     */
    private int downloads(StubServer server) {
        int n = 0;
        for (StubServer.Request r : server.getRequests()) {
            n += r.path.endsWith("loadControllerKeyMap") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void newerKeyMapIsDownloadedAndLoadedATooSmallOneRefused() throws Exception {
        File data = folder.newFolder();
        writeKeymap(data, 500, 512);
        final StubServer server = new StubServer(data, 0);
        SdkConfig.getInstance().serverUrl = server.getBaseUrl();
        Handler handler = new Handler(Looper.getMainLooper());
        // Releases the loader instance left by earlier tests before this test's loader is
        // requested.
        KeyMapLoader.getInstance(app, handler).release();
        final int[] loaded = { 0 };
        KeyMapLoader.KeyMapListener listener = new KeyMapLoader.KeyMapListener() {
            public void onLoaded() {
                loaded[0]++;
            }
        };
        // Where the loader saves the downloaded map; the second run checks that this file is gone.
        final File keymap = new File(StoragePaths.getKeymapDir(app) + StoragePaths.keymapFileName);
        try {
            // no key map yet: the time check and the download, then the load finds the pad (cmd 19's lookup)
            final KeyMapLoader loader = KeyMapLoader.getInstance(app, handler);
            loader.setListener(listener);
            loader.loadKeymap(false);
            idleUntil(new Condition() {
                public boolean holds() {
                    return loaded[0] == 1
                            && server.getRequests().toString().contains("CheckControllerKeyMapUpdateTimeAction");
                }
            });
            // Source 4 comes from the controllermap written above; a name not in the file gives
            // null.
            assertEquals(4, loader.findDevice("Pad K").getSource());
            assertNull(loader.findDevice("Pad Z"));
            // Released so the next getInstance serves the second run.
            loader.release();
            final int before = downloads(server);

            // half an hour later the server has a newer key map of under 20000 bytes: fetched once, then deleted
            writeKeymap(data, 600, 10);
            // The saved check time is reset to 0 so the loader treats the update check as due.
            new PrefStore(app, "nibiru_sdk").putLong("check_keymap_time", 0);
            KeyMapLoader second = KeyMapLoader.getInstance(app, handler);
            second.loadKeymap(false);
            idleUntil(new Condition() {
                public boolean holds() {
                    return downloads(server) == before + 1 && !keymap.exists();
                }
            });
            // 25 more rounds, about 500 ms, to show no further download follows the refused one.
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(before + 1, downloads(server));
            assertFalse(keymap.exists());
            second.release();
        } finally {
            // Stopped in finally so a failed assert does not leave the server running.
            server.stop();
        }
    }
}
