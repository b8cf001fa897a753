/*
 * Tests PushService's binder protocol, persistence, scheduling and client side under Robolectric.
 * Most tests create the service with setupService or buildService, then reach its pkgUnits store,
 * deviceManager, callbackList and handleClientMessage directly. The binding tests give the
 * service's own binder to bindService, so PushManager or CommandClient talks to that instance.
 * Requests and store changes can finish on the service's threads, so idleUntil repeats main-looper
 * rounds until a condition holds. Two tests read private fields by reflection to check the
 * client's command channel and the service's handler.
 */
package com.download.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.app.cache.DeviceState;
import com.app.stubs.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds (work also runs on the service's threads). */
    private static void idleUntil(Condition condition) throws Exception {
        // Runs at most 250 rounds. idle runs only what is already due without moving the clock,
        // and the 20 ms sleeps give other threads about 5 s in all before the final assert fails.
        for (int i = 0; i < 250 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private PushData message(long id, int type, long bigImgId, String title, String about) {
        // Each message has no small image (-1), version 3, no expiry and the app's package name as
        // the last argument. about names the package the message concerns.
        return new PushData(id, type, -1, bigImgId, title, "content", "http://127.0.0.1:1/" + id,
                about, 3, null, null, null, null, 0, app.getPackageName());
    }

    @Test
    public void clientBindsTheServiceQueriesAndChangesItsStore() throws Exception {
        final PushService service = Robolectric.setupService(PushService.class);
        // Messages 7 and 8 concern com.other.game and message 9 concerns com.third.game. Only
        // message 7's big image file is created.
        service.pkgUnits.addMessage(message(7, 5, 70, "Update", "com.other.game"), null);
        service.pkgUnits.addMessage(message(8, 1, 80, "Link", "com.other.game"), null);
        service.pkgUnits.addMessage(message(9, 1, 90, "Other", "com.third.game"), null);
        File bigImg = new File(service.pkgUnits.getOrCreateUnit(null).bigImgDir + "70.png");
        bigImg.getParentFile().mkdirs();
        new FileOutputStream(bigImg).close();
        DeviceState pad = new DeviceState();
        pad.setName("Pad X");
        // Source 4 is the source findDevice accepts, as the key map test in the rules tests shows.
        pad.setSource(4);
        List pads = new ArrayList();
        pads.add(pad);
        service.deviceManager.updateDevices(pads);

        Intent bind = new Intent("com.nibiru.controller.service");
        bind.setComponent(new ComponentName(app, PushService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.onBind(bind));

        final PushManager client = (PushManager) ServiceFactory.create(app);
        final int[] loaded = { 0 };
        client.setStateListener(new KeyMapLoader.KeyMapListener() {
            @Override
            public void onLoaded() {
                loaded[0]++;
            }
        });
        // setEnabled both starts and binds the service, as the started service and the single
        // registered callback below show.
        client.setEnabled(true);
        idleUntil(new Condition() {
            public boolean holds() {
                return client.isReady();
            }
        });
        assertEquals(PushService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, service.callbackList.getRegisteredCallbackCount());

        // queries: first message (cmd 20), messages with images (cmd 8), key map (cmd 19), by id (cmd 6)
        assertEquals("Update", client.getData().title);
        // Message 7 was stored first, so both getData and getFirstMessage return it.
        PushData first = client.getFirstMessage(null);
        assertEquals(7, first.id);
        assertEquals("Pad X", client.connectDevice("Pad X").getName());
        // A name that no registered pad has gives null.
        assertNull(client.connectDevice("Pad Y"));
        client.setOption(8, true);
        // After setOption(8, true), the data bundle of the most recent broadcast holds message 8's
        // title.
        Intent shown = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("Link", shown.getBundleExtra("data").getString("title"));

        // commands: record a message (cmd 9), delete one (cmd 7), remove a package's messages (cmd 15)
        Field manager = PushManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        first.hasDisplay = true;
        ((CommandClient) manager.get(client)).sendDataRecord(first, null);
        client.notifyFinished(8, false);
        client.remove("com.other.game");
        idleUntil(new Condition() {
            public boolean holds() {
                // Record, delete and package removal reach the service over the binder and may
                // land later. Only message 9, for com.third.game, survives the remove.
                return service.pkgUnits.getMessages(null).size() == 1;
            }
        });
        assertEquals(9, service.pkgUnits.getMessages(null).get(0).id);

        // the service's broadcast of a reloaded key map (cmd 21) reaches the client's listener
        service.onLoaded();
        idleUntil(new Condition() {
            public boolean holds() {
                return loaded[0] == 1;
            }
        });
    }

    @Test
    public void messagesAndUnitsSurviveAServiceRestart() {
        org.robolectric.android.controller.ServiceController<PushService> first =
                Robolectric.buildService(PushService.class).create();
        // The unit com.other.game, with gid 42 and one message, is written before the first
        // instance is destroyed.
        first.get().pkgUnits.addUnit("com.other.game", "42");
        first.get().pkgUnits.addMessage(message(7, 5, 70, "Update", "com.other.game"), "com.other.game");
        first.destroy();

        PushService second = Robolectric.buildService(PushService.class).create().get();
        assertEquals("42", second.pkgUnits.getOrCreateUnit("com.other.game").getGid());
        assertEquals("Update", second.pkgUnits.findMessageInUnit(7, "com.other.game").title);
        // The restored com.other.game unit plus at least one other.
        assertTrue(second.pkgUnits.units.size() >= 2);
    }

    @Test
    public void registerAndReportOperationSendTheirRequests() throws Exception {
        File data = folder.newFolder();
        FileOutputStream gid = new FileOutputStream(new File(data, "gid.txt"));
        // The stub serves this gid, and register is expected to bring back 4242.
        gid.write("4242".getBytes("UTF-8"));
        gid.close();
        final StubServer server = new StubServer(data, 0);
        // SdkConfig is a singleton, so the original server URL is saved and put back in finally.
        String serverUrl = SdkConfig.getInstance().serverUrl;
        SdkConfig.getInstance().serverUrl = server.getBaseUrl();
        PushDataInfoManager store = new PushDataInfoManager(app);
        final ControllerManager scheduler = ControllerManager.create(app,
                new Handler(Looper.getMainLooper()), store);
        try {
            // the record waits for the gid that register brings
            scheduler.reportOperation(7, 0);
            // Checked straight away, before register has run.
            assertFalse(has(server, "addOperationRecord", "4242"));
            scheduler.register(store.getOrCreateUnit(null));
            idleUntil(new Condition() {
                public boolean holds() {
                    return scheduler.getGid().equals("4242")
                            && has(server, "addOperationRecord", "4242");
                }
            });
            // getCountId must also have carried the app's package name and a non-empty uuid.
            assertTrue(has(server, "getCountId", null));
        } finally {
            scheduler.release();
            SdkConfig.getInstance().serverUrl = serverUrl;
            server.stop();
        }
    }

    @Test
    public void bindWithoutActionCancelOfAGoneMessageAndALinkToAnAppWithoutLauncherDoNotCrash() {
        PushService service = Robolectric.setupService(PushService.class);
        // A bind intent with no action gets no binder.
        assertNull(service.onBind(new Intent(app, PushService.class)));
        CmdMessage cancel = new CmdMessage(4);
        cancel.putLong("dataid", 99);
        // Cancel (cmd 4) for an id the store does not hold must not throw.
        service.handleClientMessage(cancel);

        // a link message without url for an installed app that has no launcher activity
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Type 1 with a null url and no about package, added to the com.other.game unit.
        service.pkgUnits.addMessage(new PushData(31, 1, -1, -1, "Open", "c", null, null, 0, null, null, null,
                null, 0, null), "com.other.game");
        service.checkPkgPushes("com.other.game");
        // The message is dropped and no notification is posted, because the app has no launcher
        // activity to open.
        assertNull(service.pkgUnits.findMessageById(31));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void periodicCheckStaysScheduledOutsideItsHoursAndEndsWithTheService() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is 3 AM now, outside the 7-23h window
            int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // An offset of (3 - hour) hours makes the local hour 3: at 14 UTC the offset is -11
            // hours, and at 1 UTC it is +2 hours.
            TimeZone.setDefault(new SimpleTimeZone((3 - hour) * 3600000, "night"));
            org.robolectric.android.controller.ServiceController<PushService> controller =
                    Robolectric.buildService(PushService.class).create();
            // The handler is private, so reflection reads it in order to look for message what
            // 1024, the queued periodic check.
            Field field = PushService.class.getDeclaredField("handler");
            field.setAccessible(true);
            Handler handler = (Handler) field.get(controller.get());
            controller.get().checkPushMessages();
            // The check stays queued even though it ran outside the window.
            assertTrue(handler.hasMessages(1024));

            // the check and a pending driver request (cmd 3, dataid -255) end with the service
            CmdMessage driver = new CmdMessage(3);
            driver.putLong("dataid", -255);
            driver.putString("md5", "0123456789abcdef");
            controller.get().handleClientMessage(driver);
            controller.destroy();
            // Twenty seconds of looper time would run anything still queued, so after destroy the
            // check must be gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertFalse(handler.hasMessages(1024));
        } finally {
            // The default zone is shared by the whole process, so it is put back even if an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void clientUnbindsAPendingOrRebornBindingAndSendsTheRecordsPackage() {
        PushService service = Robolectric.setupService(PushService.class);
        Intent bind = new Intent("com.nibiru.controller.service");
        bind.setComponent(new ComponentName(app, PushService.class));
        IBinder binder = service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        CommandClient client = new CommandClient(app, null);

        // disconnected while the bind is pending
        assertTrue(client.connect());
        // Captured while the bind is still pending, before the looper delivers it.
        ServiceConnection pending = client.serviceConnection;
        client.disconnect();
        // disconnect unbinds even a connection that never got onServiceConnected.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(pending));

        // the service's process dies and the system binds it again
        assertTrue(client.connect());
        ServiceConnection connection = client.serviceConnection;
        // Lets the bind complete before the process death is played out by hand.
        shadowOf(Looper.getMainLooper()).idle();
        connection.onServiceDisconnected(bind.getComponent());
        connection.onServiceConnected(bind.getComponent(), binder);
        // A new onServiceConnected after onServiceDisconnected restores the connected state on the
        // same connection.
        assertTrue(client.isConnected());
        client.disconnect();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));

        final Bundle[] sent = new Bundle[1];
        // Replaces the remote with a stub that keeps the Bundle instead of sending it, so the
        // package the record names can be read.
        client.remote = new CallbackStub(service) {
            @Override
            public void handleBundle(Bundle bundle) {
                sent[0] = bundle;
            }
        };
        client.sendDataRecord(message(7, 1, -1, "Link", null), "com.other.game");
        // The package passed as the second argument ends up under pkg in the sent command.
        assertEquals("com.other.game", new CmdMessage(sent[0]).getString("pkg"));
    }

    @Test
    public void progressDialogFollowsANewDownloadAfterAnEarlierOneCompleted() {
        UpdateManager updates = new UpdateManager(app, null, null, false);
        PushData first = message(1, 3, -1, "First", "com.other.game");
        PushData second = message(2, 3, -1, "Second", "com.other.game");
        updates.showProgressDialog(first, true);
        // the first download completes (no push client here to install it)
        updates.handleDownloadEvent(event(first, 103));
        // A second dialog opens after the first download finished, and its 40% event must reach
        // the dialog now shown.
        updates.showProgressDialog(second, true);
        DownloadFileTask progress = event(second, 102);
        progress.percent = 40;
        updates.handleDownloadEvent(progress);
        assertEquals(40, updates.progressDialog.getProgress());
    }

    private DownloadFileTask event(PushData data, int state) {
        // Type 3 with the message's url and a file named after its id, such as 2.apk.
        DownloadFileTask task = new DownloadFileTask(3, data.url, folder.getRoot().getPath(), data.id + ".apk", 0L);
        // The token carries the message's key, the same for every event of that message.
        task.token = data.getKey();
        task.state = state;
        return task;
    }

    /** Whether the server got a request to the endpoint (with that gid, and message 7's record). */
    private boolean has(StubServer server, String endpoint, String gid) {
        for (StubServer.Request r : server.getRequests()) {
            if (!r.path.endsWith(endpoint)) {
                continue;
            }
            // With no gid, the first request to the endpoint decides: it must name the app's
            // package and carry a non-empty uuid.
            if (gid == null) {
                return app.getPackageName().equals(r.params.get("packagename"))
                        && r.params.get("uuid").length() > 0;
            }
            // With a gid, any request that carries that gid and has a jsonStr mentioning message
            // id 7 counts.
            if (gid.equals(r.params.get("gid")) && r.params.get("jsonStr").contains("\"msgid\":7")) {
                return true;
            }
        }
        return false;
    }
}
