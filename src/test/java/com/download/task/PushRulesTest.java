/*
 * Builds the store, the APK check, the key map loader, the network tasks and NetworkTaskManager
 * directly, without a running service, and checks each against fixed inputs. The store tests
 * install com.other.game at version 3 so that versions can be compared. The failure tests use
 * either the StubServer or a plain HttpServer that ignores Range and answers 503 on one path. The
 * two manager tests either override onTaskStatus to record reported states, or use tasks whose run
 * does nothing or only releases a semaphore.
 */
package com.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.app.cache.ConfigStore;
import com.app.cache.DeviceState;
import com.app.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The rules the push and download jobs rest on: message validity, the store's files, APK checks, key map parsing, failures. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private static PushData message(long id, int type, String about, int version, long expire) {
        // The image id is id * 10 and the big image id is id * 10 + 1, so message 3 owns 30.png
        // and 31.png. The URL points at port 1, where nothing answers. An expire of 0 counts as
        // never expiring, as the checks on messages 6 and 4 show.
        return new PushData(id, type, id * 10, id * 10 + 1, "T" + id, "c", "http://127.0.0.1:1/" + id,
                about, version, null, null, null, null, expire, null);
    }

    /**
     * Takes a full path, makes any missing parent folders, overwrites an existing file and returns
     * it.
     */
    private static File write(String path, byte[] bytes) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    @Test
    public void updatesCountOnlyWhileUnexpiredAndNewerThanTheInstalledVersion() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.game";
        installed.setLongVersionCode(3);
        // Installed version 3 is the baseline for every version comparison below.
        shadowOf(app.getPackageManager()).installPackage(installed);
        long now = System.currentTimeMillis();
        PushDataInfoManager store = new PushDataInfoManager(app);
        // Message 1 is type 1 rather than an update type, message 2 expired a second ago, and
        // message 3 only equals installed version 3. That leaves message 4, at version 4, expiring
        // in a minute.
        store.addMessage(message(1, 1, "com.other.game", 9, 0), null);
        store.addMessage(message(2, 5, "com.other.game", 9, now - 1000), null);
        store.addMessage(message(3, 5, "com.other.game", 3, 0), null);
        store.addMessage(message(4, 4, "com.other.game", 4, now + 60000), null);

        // the first update that is neither expired nor installed already
        assertEquals(4, store.findNextPending(null).id);
        assertNull(store.findNextPending("com.third.game"));
        // An expired message gives -1. Message 6 gives 1 even though its version 1 is below the
        // installed 3, so no version is weighed for this type-1 message.
        assertEquals(-1, store.checkMessageState(message(5, 1, null, 0, now - 1000), null));
        assertEquals(1, store.checkMessageState(message(6, 1, "com.other.game", 1, 0), null));
        // shouldUpdate needs a strictly newer version: 3 against the installed 3 gives -1, and 4
        // gives 1.
        assertEquals(-1, store.shouldUpdate(message(3, 5, "com.other.game", 3, 0), null));
        assertEquals(1, store.shouldUpdate(message(4, 4, "com.other.game", 4, 0), null));
        // without a packageName the update is about the unit's own package
        assertEquals(-1, store.shouldUpdate(message(7, 4, null, 2, 0), "com.other.game"));
    }

    @Test
    public void cleanupKeepsTheFilesMessagesNameAndDeleteWithFilesRemovesThem() throws Exception {
        PushDataInfoManager store = new PushDataInfoManager(app);
        store.addMessage(message(3, 5, "com.other.game", 9, 0), null);
        store.addMessage(message(4, 1, null, 0, 0), null);
        PushPkgUnit unit = store.getOrCreateUnit(null);
        byte[] b = { 1 };
        // Message 3 owns 30.png, 31.png and 3.apk, and message 4 owns 40.png. 99.png, 8.apk and
        // the id-5 .temp file match no stored message.
        File img = write(unit.imgDir + "30.png", b);
        File bigImg = write(unit.bigImgDir + "31.png", b);
        File apk = write(unit.fileDir + "3.apk", b);
        File otherImg = write(unit.imgDir + "40.png", b);
        File strayImg = write(unit.imgDir + "99.png", b);
        File strayApk = write(unit.fileDir + "8.apk", b);
        File partial = write(unit.fileDir + "5.apk.123.temp", b);

        store.cleanupFiles(null);
        assertFalse(strayImg.exists());
        assertFalse(strayApk.exists());
        // Only the unmatched plain files go; the .temp file survives even though id 5 has no
        // message.
        assertTrue(img.exists() && bigImg.exists() && apk.exists() && otherImg.exists() && partial.exists());

        // Without the files flag only the record goes, so 40.png stays. With the flag, message 3's
        // image, big image and APK go too.
        store.deleteMessage(4, false);
        assertNull(store.findMessageById(4));
        assertTrue(otherImg.exists());
        store.deleteMessage(3, true);
        assertNull(store.findMessageById(3));
        assertFalse(img.exists() || bigImg.exists() || apk.exists());
    }

    @Test
    public void apkIsValidOnlyWhenNotEmptyAndItsMd5MatchesALongEnoughOne() throws Exception {
        byte[] bytes = "apk bytes".getBytes("UTF-8");
        File apk = write(folder.getRoot() + "/1.apk", bytes);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        PushData data = message(1, 5, "com.other.game", 2, 0);
        data.md5File = md5.toString();
        assertTrue(PushPkgUnit.isApkValid(data, apk));
        data.md5File = "0123456789abcdef0123456789abcdef";
        // A full-length digest that differs fails.
        assertFalse(PushPkgUnit.isApkValid(data, apk));
        // an md5 of 3 characters or none is not checked; an empty or missing file never passes
        data.md5File = "abc";
        assertTrue(PushPkgUnit.isApkValid(data, apk));
        data.md5File = null;
        assertTrue(PushPkgUnit.isApkValid(data, apk));
        // newFile makes an empty file, and 3.apk never exists. Both fail even with no digest to
        // check.
        assertFalse(PushPkgUnit.isApkValid(data, folder.newFile("2.apk")));
        assertFalse(PushPkgUnit.isApkValid(data, new File(folder.getRoot(), "3.apk")));
    }

    @Test
    public void keyMapStoresDownAndUpMappingsDropsNegativeMapsAndFindsTrimmedPads() throws Exception {
        // Keymap 1 maps controller keys 10 to 13 with actions 0, 1 and 2, with a negative value on
        // key 13. Keymap -2 has a negative id. The three pads differ in name padding, keymap id
        // and source.
        String xml = "<controllerkeymap timeStamp=\"7\" version=\"3\">"
                + "<keymap keymapid=\"1\"><key controllerkey=\"10\" action=\"0\">19</key>"
                + "<key controllerkey=\"11\" action=\"1\">275</key><key controllerkey=\"12\" action=\"2\">300</key>"
                + "<key controllerkey=\"600\" action=\"2\">5</key><key controllerkey=\"13\" action=\"2\">-4</key></keymap>"
                + "<keymap keymapid=\"-2\"><key controllerkey=\"10\" action=\"2\">7</key></keymap>"
                + "<controllermap name=\" Pad A \" source=\"4\" driver=\"1\" type=\"1\" addr=\"\" keymapid=\"1\"/>"
                + "<controllermap name=\"Pad B\" source=\"4\" driver=\"1\" type=\"0\" addr=\"\" keymapid=\"-2\"/>"
                + "<controllermap name=\"Pad C\" source=\"1\" driver=\"1\" type=\"0\" addr=\"\" keymapid=\"1\"/>"
                + "</controllerkeymap>";
        KeyMapLoader loader = KeyMapLoader.getInstance(app, new Handler(Looper.getMainLooper()));
        try {
            ConfigStore.loadKeyMaps(new ByteArrayInputStream(xml.getBytes("UTF-8")), loader);
            DeviceState pad = loader.findDevice("Pad A");
            int[] keys = pad.getKeyMap();
            // 19 is 0x13 and 275 is 0x113, so the expected action 0 and action 1 entries both end
            // in 0x13, action 0 with 0xff above it. Action 2 keeps 300 whole, and the negative -4
            // leaves 0.
            assertEquals(0xff13, keys[10]);
            assertEquals(0x13, keys[11]);
            assertEquals(300, keys[12]);
            assertEquals(0, keys[13]);
            // Names are compared trimmed: " Pad A " is found as "Pad A", and "Pad B " finds Pad B,
            // whose keymap -2 yields no key array.
            assertNull(loader.findDevice("Pad B ").getKeyMap());
            // only pads of source 4 are found
            assertNull(loader.findDevice("Pad C"));
        } finally {
            // The loader comes from getInstance, so it is released even when an assertion fails.
            loader.release();
        }
    }

    @Test
    public void failedRequestsAndDownloadsReportFailureAndLeaveNoFile() throws Exception {
        File data = folder.newFolder();
        // Port 0 lets the system pick a free port.
        StubServer server = new StubServer(data, 0);
        String base = server.getBaseUrl();
        File dir = folder.newFolder();
        try {
            NetworkTask missing = new NetworkTask(11, base + "nothing");
            missing.run();
            // A path the stub does not serve ends in state -1 with no content.
            assertEquals(-1, missing.getState());
            assertNull(missing.getWebContent());

            DownloadFileTask download = new DownloadFileTask(10, base + "nothing.xml", dir.getPath(), "k.xml", 0L, null);
            download.run();
            // A failed file download ends in -2, not -1, and leaves the target folder empty, with
            // no partial file.
            assertEquals(-2, download.getState());
            assertEquals(0, dir.list().length);
        } finally {
            server.stop();
        }
        // no server at all
        NetworkTask refused = new NetworkTask(11, base + "CheckControllerKeyMapUpdateTimeAction");
        refused.run();
        assertEquals(-1, refused.getState());
    }

    @Test
    public void answersOtherThanTheOneAskedForAreFailures() throws Exception {
        // a plain server: 503 at /busy, else the whole body with 200, Range or not
        final byte[] body = "0123456789abcdefghij".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                boolean busy = ex.getRequestURI().getPath().equals("/busy");
                // A length of -1 sends headers with no body. Any other path gets 200 and the whole
                // body, even for a Range request.
                ex.sendResponseHeaders(busy ? 503 : 200, busy ? -1 : body.length);
                ex.getResponseBody().write(busy ? new byte[0] : body);
                ex.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            NetworkTask ok = new NetworkTask(11, base + "ok");
            ok.run();
            assertEquals(0, ok.getState());
            // a copy of it, and the task itself run again, get a 503
            NetworkTask copy = new NetworkTask(ok);
            copy.url = base + "busy";
            copy.run();
            assertEquals(-1, copy.getState());
            ok.url = base + "busy";
            ok.run();
            assertEquals(-1, ok.getState());

            // a segment answered with the whole file fails and leaves the file as it was
            File file = write(folder.getRoot() + "/seg.apk", new byte[20]);
            // The segment request gets 200 with all 20 bytes instead of the part asked for, so the
            // task marks itself failed and the zero-filled file is not overwritten.
            DownloadTask segment = new DownloadTask(1, 20, base + "seg.apk", file, 10, 19);
            segment.run();
            assertTrue(segment.failed);
            assertArrayEquals(new byte[20], Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadsAreNotWorldWritableARestoredTaskRunsAndAFolderNotMadeIsReported() throws Exception {
        File data = folder.newFolder();
        write(data + "/k.xml", "<keymap/>".getBytes("UTF-8"));
        StubServer server = new StubServer(data, 0);
        final List<Integer> states = new ArrayList<Integer>();
        NetworkTaskManager manager = new NetworkTaskManager(app, null, null) {
            @Override
            public void onTaskStatus(int state, NetworkTask task) {
                // Records each state a task reports, in order.
                states.add(state);
            }
        };
        try {
            // Neither new nor new/keymap exists yet, so the task must make two folder levels.
            File dir = new File(folder.getRoot(), "new/keymap");
            // saved to a Bundle before it ran, restored, then run
            DownloadFileTask saved = new DownloadFileTask(10, server.getBaseUrl() + "k.xml", dir.getPath(), "k.xml", 0L, null);
            // Built from the Bundle of a task that never ran, so a successful run shows the Bundle
            // carries the url, folder and file name.
            DownloadFileTask task = new DownloadFileTask(saved.toBundle());
            task.run();
            // 103 is the completed state, the same code the progress dialog test sends for a
            // finished download.
            assertEquals(103, task.getState());
            File got = new File(dir, "k.xml");
            assertEquals("<keymap/>", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
            for (File f : new File[] {got, dir, dir.getParentFile()}) {
                assertFalse(f.getPath(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
            }

            // a file stands where the folder should be made
            DownloadFileTask blocked = new DownloadFileTask(10, server.getBaseUrl() + "k.xml", got.getPath() + "/sub", "k.xml", 0L, null);
            blocked.setCore(manager);
            blocked.run();
            assertEquals(Arrays.asList(-2), states);
        } finally {
            manager.destroy();
            server.stop();
        }
    }

    @Test
    public void aStoppedTaskThatFinishesLateStartsNoQueuedTaskAgain() throws Exception {
        final Semaphore secondRuns = new Semaphore(0);
        NetworkTaskManager manager = new NetworkTaskManager(app, null, null);
        // run does nothing, so the first task never reports by itself and stays the running head
        // until it is stopped.
        NetworkTask first = new NetworkTask(11, "http://127.0.0.1:1/first") {
            @Override
            public void run() {
            }
        };
        NetworkTask second = new NetworkTask(11, "http://127.0.0.1:1/second") {
            // Releases a permit each time the manager runs it, so a second start would leave a
            // second permit.
            @Override
            public void run() {
                secondRuns.release();
            }
        };
        first.token = "first";
        second.token = "second";
        try {
            manager.addTask(first, false);
            manager.addTask(second, false);
            // stopping the running head starts the second task
            manager.stopTask(first);
            assertTrue(secondRuns.tryAcquire(5, TimeUnit.SECONDS));
            // the first task's answer arrives after all
            first.state = 0;
            manager.onTaskStatus(0, first);
            assertFalse(secondRuns.tryAcquire(1, TimeUnit.SECONDS));
        } finally {
            // Ends the manager's work even when an assertion fails.
            manager.destroy();
        }
    }
}
