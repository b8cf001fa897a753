/*
 * Checks two downloads the SDK makes against a StubServer that serves files from a temporary
 * folder: the game touch map and the controller driver APK. Each test writes the files to serve,
 * builds an activity, takes its ControllerManager from InstanceCache and then polls the main
 * looper until the background result lands. The tests then check the requests the stub recorded
 * and the files the SDK wrote. setUp gives each test a fresh served folder and stub, and tearDown
 * stops the stub after every test, including a failing one.
 */
package com.app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.app.stubs.StubServer;
import com.download.task.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DriverTouchDownloadTest {
    /**
     * JUnit makes a new temporary root for each test and deletes it afterwards, so both the served
     * files and the keymap folders vanish between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root the stub server serves from; write() places files under it at the relative paths the
     * SDK requests, such as touch/<package>.xml.
     */
    private File data;
    private StubServer server;

    /**
     * A poll check that may throw, because some checks read files or server state.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs up to 300 rounds, each running the pending main-looper tasks and then sleeping 20 ms,
     * which gives the background threads about 6 s of wall time. The condition is evaluated once
     * more in the assert, so a check that turns true only after the last round still passes, and a
     * check that never turns true fails there.
     */
    private static void idleUntil(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    /**
     * Creates any missing parent folders so nested paths work, and replaces a file that already
     * exists.
     */
    private void write(String path, byte[] bytes) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
    }

    /**
     * Matches on the text of the whole request log, so the expected string must follow the log's
     * own toString form, including the order of the keys inside the braces.
     */
    private boolean asked(String endpoint) {
        return server.getRequests().toString().contains(endpoint);
    }

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder();
        // Built over the new folder, so each test's stub sees only the files that test wrote.
        server = new StubServer(data, 18461);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void touchCheckDownloadsInstallsAndUsesTheGameTouchMap() throws Exception {
        // Uses time_stamp 9, which differs from the bundled map's 0 that the check sends, so a
        // loaded map with 9 can only be the downloaded one.
        final byte[] map = ("<touchmap game_packagename=\"com.app.cache\" game_name=\"Net\" time_stamp=\"9\" type=\"0\""
                + " cursor_show=\"0\" cursor_revkey=\"1\" cursor_step=\"20\" cursor_sen=\"10\" flag=\"0\"></touchmap>").getBytes("UTF-8");
        write("touch/com.app.cache.xml", map);
        // With external storage reported as mounted, the storage paths below can be resolved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the keymap folder is fixed once per JVM: give this test an empty one
        StoragePaths.keymapDir = folder.newFolder().getPath() + "/KeyMap/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // InstanceCache hands back the activity's manager; the cast gives access to the touchSim
        // field.
        final ControllerManager cm = (ControllerManager) InstanceCache.getInstance(activity);
        final File custom = new File(StoragePaths.getCustomGameMapDir(activity) + "com.app.cache.xml");
        idleUntil(new Condition() {
            public boolean holds() {
                // A time stamp of 9 means the downloaded map is the one now in use, and not the
                // bundled one.
                return cm.touchSim.touchConfig != null && cm.touchSim.touchConfig.getTimeStamp() == 9;
            }
        });
        // the bundled map's time_stamp (0) goes with the check; the download is installed and used
        assertTrue(asked("TouchSimulateCheckAction {packageName=com.app.cache, timeStamp=0}"));
        // The copy kept in the custom game map folder has the same size as the served map.
        assertEquals(map.length, custom.length());
        // The installed copy goes into the keymap folder with a "touch_" prefix and matches the
        // served bytes exactly.
        assertArrayEquals(map, Files.readAllBytes(new File(StoragePaths.keymapDir + "touch_com.app.cache.xml").toPath()));
    }

    @Test
    public void aTouchMapDownloadEndingAfterReleaseIsDropped() throws Exception {
        final byte[] map = "<touchmap time_stamp=\"9\"></touchmap>".getBytes("UTF-8");
        write("touch/com.app.cache.xml", map);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.keymapDir = folder.newFolder().getPath() + "/KeyMap/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerManager cm = (ControllerManager) InstanceCache.getInstance(activity);
        File custom = new File(StoragePaths.getCustomGameMapDir(activity) + "com.app.cache.xml");
        // the download runs off the main thread; its result waits for the main looper
        for (int i = 0; i < 300 && custom.length() < map.length; i++) Thread.sleep(20);
        assertEquals(map.length, custom.length());
        // The release happens while that result is still waiting in the queue.
        cm.touchSim.release();
        // Twenty idle rounds of about 20 ms each let the queued result run after the release.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // No installed copy exists, so the result that arrived after the release was not
        // installed.
        assertFalse(new File(StoragePaths.keymapDir + "touch_com.app.cache.xml").exists());
    }

    @Test
    public void driverAbsentCheckAsksTheServerDownloadsTheApkThenOffersTheInstall() throws Exception {
        // Each byte is i cast to byte, which wraps every 256, so the 3000 bytes are not uniform
        // and the checksum means something.
        final byte[] apk = new byte[3000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        write("driver.apk", apk);
        StringBuilder md5 = new StringBuilder();
        // b & 0xff turns a negative byte into 0 to 255 before formatting, so (byte) 0xAB, which is
        // -85, becomes 171 and prints as "ab", giving 32 lowercase hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02x", b & 0xff));
        // The server's answer to checkIsOpen carries resCode 1 and the MD5 of the served APK,
        // which the saved file is checked against.
        write("checkIsOpen.json", ("{\"resCode\":1,\"md5\":\"" + md5 + "\",\"gameResCode\":0}").getBytes("UTF-8"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the connectivity shadow a connected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // setupService creates the PushService and runs its onCreate.
        PushService service = Robolectric.setupService(PushService.class);
        Intent bind = new Intent("com.nibiru.controller.service");
        bind.setComponent(new ComponentName(activity.getApplication(), PushService.class));
        // Registers the service's binder for this intent, so a bindService call with it connects
        // in-process to the service built above.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.onBind(bind));
        final ControllerManager cm = (ControllerManager) InstanceCache.getInstance(activity);
        // The driver check needs the bound service, so the test waits until the controller reports
        // that it is ready.
        idleUntil(new Condition() {
            public boolean holds() {
                return cm.serviceController.isReady();
            }
        });
        // no driver app, no driver APK: the answer (resCode 1) leads to the download request
        ReflectionHelpers.setStaticField(DriverChecker.class, "lastCheckTime", 0L);
        cm.driverChecker.checkDriverState();
        idleUntil(new Condition() {
            public boolean holds() {
                return asked("checkIsOpen");
            }
        });
        // This is the path in the APK folder where the downloaded driver is expected.
        final File driverApk = new File(StoragePaths.getApkDir(activity) + "Nibiru.apk");
        // the push service fetches the driver 20 s after the client's request (Wi-Fi only), MD5 checked
        for (int i = 0; i < 300 && !driverApk.exists(); i++) {
            // Each round moves the looper clock forward 200 ms, so 300 rounds cover 60 s of looper
            // time, well past the delay. The 10 ms sleep gives the download thread wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        assertTrue(asked("checkIsOpen {driver=0, channel=N0000, packagename=com.app.cache"));
        assertTrue(asked("findPlatformApkURL {packagename=com.app.cache, channel=N0000}"));
        // The saved APK is byte for byte the served one.
        assertArrayEquals(apk, Files.readAllBytes(driverApk.toPath()));
        // the next check, with the APK at hand, offers the install
        ReflectionHelpers.setStaticField(DriverChecker.class, "lastCheckTime", 0L);
        cm.driverChecker.checkDriverState();
        idleUntil(new Condition() {
            public boolean holds() {
                // The install offer is an alert dialog, so the test waits until Robolectric has
                // one.
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("This game support Controller only when you install the Acme controller driver, install now?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
