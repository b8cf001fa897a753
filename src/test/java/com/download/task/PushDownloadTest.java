/*
 * Drives PushService end to end under Robolectric against a StubServer that serves files from a
 * temporary folder: message JSON under messages/, images under img/ and APKs under apk/. Each test
 * writes those files, calls startService, then uses runUntil to alternate looper rounds and short
 * sleeps until the service's threads have answered; settle then gives late requests time to
 * appear. Results are read from the stub's request log, matched by endpoint suffix, and from
 * notifications, the unit's folders, the latest dialog and the started activities.
 */
package com.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.app.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushDownloadTest {
    /**
     * Base64 text of the image served under both image ids. Its MD5 is computed at run time, so
     * one message can carry a matching digest and the other a wrong one.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root folder the stub serves from. TemporaryFolder makes a fresh one for each test, so one
     * test's files are not served in another.
     */
    private File data;
    private StubServer server;
    private PushService service;

    interface Condition {
        boolean holds() throws Exception;
    }

    private void write(String path, byte[] bytes) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
    }

    /**
     * Lowercase hex with two digits per byte: b & 0xff turns a byte of -1 into 255, which prints
     * as ff, so an MD5 always gives 32 characters.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private int count(String endpoint) {
        int n = 0;
        for (StubServer.Request r : server.getRequests()) {
            // This is a suffix match, so "game.apk" counts the length request and every range
            // request to that file alike.
            if (r.path.endsWith(endpoint)) {
                n++;
            }
        }
        return n;
    }

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        // the port of server_url in assets/nibirusdk.config: the service checks from onCreate on
        server = new StubServer(data, 18461);
        // Reports a connected Wi-Fi network, the condition under which the update test expects
        // both APKs to download at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the service; its first check runs from onCreate, or here outside 7-23h (debug lifts the window). */
    private void startService() {
        service = Robolectric.setupService(PushService.class);
        SdkConfig.getInstance().debug = true;
        service.checkPushMessages();
    }

    @After
    public void tearDown() {
        // The stub listens on a fixed port, so it must stop before the next test's setUp can open
        // that port again.
        server.stop();
    }

    private String message(long id, int type, String extra) {
        // extra goes in just before the closing brace and must start with a comma. For example,
        // message(11, 1, ",\"imgid\":5") gives
        // {"id":11,"type":1,"title":"T11","content":"c","time":1000,"imgid":5}.
        return "{\"id\":" + id + ",\"type\":" + type + ",\"title\":\"T" + id + "\",\"content\":\"c\",\"time\":1000" + extra + "}";
    }

    /** Runs the main looper, its clock moving by the step, until the condition holds. */
    private void runUntil(Duration step, Condition condition) throws Exception {
        // Runs at most 400 rounds. With a zero step only work that is already due runs, and each
        // 20 ms sleep lets the service's threads deliver, so a stuck condition fails after about 8
        // s of sleeping, with the request log as the failure message.
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
        assertTrue(server.getRequests().toString(), condition.holds());
    }

    /** Lets late answers arrive: 25 rounds of the main looper. */
    private static void settle(Duration step) throws Exception {
        // Unlike runUntil, it always runs all 25 rounds and asserts nothing; with a 1 s step the
        // looper clock moves 25 s.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    @Test
    public void checkFetchesNewerMessagesAndImagesThenShowsTheLinkNotification() throws Exception {
        byte[] png = Base64.decode(PNG, Base64.DEFAULT);
        write("img/5.png", png);
        write("img/6.png", png);
        // Image 5 carries the real MD5 of the bytes and image 6 a wrong 16-character one, so both
        // images are fetched but only 5.png should be kept.
        write("messages/1.json", message(11, 1, ",\"url\":\"http://example.org/x\",\"imgid\":5,\"md5imgid\":\"" + md5(png) + "\"").getBytes("UTF-8"));
        write("messages/2.json", message(12, 1, ",\"url\":\"http://example.org/y\",\"imgid\":6,\"md5imgid\":\"0123456789abcdef\"").getBytes("UTF-8"));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        startService();
        runUntil(Duration.ZERO, new Condition() {
            public boolean holds() {
                // Waits for both image fetches, yet only one notification appears, and it is
                // message 11's.
                return shadowOf(nm).getAllNotifications().size() == 1 && count("getpushimg") == 2;
            }
        });
        // The unit whose folders must hold the fetched image.
        PushPkgUnit unit = service.pkgUnits.getOrCreateUnit(null);
        assertEquals("T11", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertTrue(new File(unit.imgDir + "5.png").exists());
        assertFalse(new File(unit.imgDir + "6.png").exists());
        // 1000 is the time field written into both messages.
        assertEquals(1000, unit.getServerTime());
        assertEquals(1, count("getpushmessage"));

        // the server's time is not newer: no messages are asked for
        service.checkUnitTimed(app.getPackageName());
        runUntil(Duration.ZERO, new Condition() {
            public boolean holds() {
                return count("checkpushmessage") == 2;
            }
        });
        // Twenty-five rounds of 100 ms give a late message request 2.5 s of looper time to show up
        // before it is counted.
        settle(Duration.ofMillis(100));
        assertEquals(1, count("getpushmessage"));
    }

    @Test
    public void updateApkDownloadsInRangesIsCheckedAndInstalledFromTheDialog() throws Exception {
        final byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            // (byte) (i * 7) wraps, so index 37 gives 259 and stores 3. Because the content
            // varies, bytes written at a wrong offset would change the MD5.
            apk[i] = (byte) (i * 7);
        }
        write("apk/game.apk", apk);
        String url = ",\"url\":\"" + server.getBaseUrl() + "apk/game.apk\",\"packagename\":\"com.other.game\",\"version\":3";
        write("messages/1.json", message(21, 5, url + ",\"md5filename\":\"" + md5(apk) + "\"").getBytes("UTF-8"));
        // Uses the same URL and package as message 21, but type 3 and a 32-character digest that
        // cannot match.
        write("messages/2.json", message(22, 3, url + ",\"md5filename\":\"0123456789abcdef0123456789abcdef\"").getBytes("UTF-8"));
        startService();
        final PushPkgUnit unit = service.pkgUnits.getOrCreateUnit(null);
        // on Wi-Fi both APKs download at once (a length request and 10 ranges each); the one with the
        // wrong MD5 is refused, tried once more 5 s later, and refused again
        runUntil(Duration.ofMillis(200), new Condition() {
            public boolean holds() {
                // 33 = 11 requests per attempt (one length request and 10 ranges) times three
                // attempts: one for each message plus the retry of message 22.
                return new File(unit.fileDir + "21.apk").exists() && count("game.apk") == 33;
            }
        });
        settle(Duration.ofSeconds(1));
        // After 25 s of looper time the count is still 33, so the refused APK is not tried a third
        // time.
        assertEquals(33, count("game.apk"));
        assertFalse(new File(unit.fileDir + "22.apk").exists());
        // The saved file hashes like the served bytes, so the ranges were reassembled in order.
        assertEquals(md5(apk), FileHash.computeHash(new File(unit.fileDir + "21.apk")));

        // the app's push client offers the forced update in a dialog; OK starts the install
        Intent bind = new Intent("com.nibiru.controller.service");
        bind.setComponent(new ComponentName(app, PushService.class));
        // Gives the service's own binder to any bindService call for this intent, so the client
        // reaches the running instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.onBind(bind));
        ServiceFactory.create(app).setEnabled(true);
        runUntil(Duration.ZERO, new Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T21", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(Duration.ZERO, new Condition() {
            public boolean holds() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(unit.fileDir + "21.apk", install.getData().getPath());
    }
}
