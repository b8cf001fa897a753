/*
 * Robolectric tests that build a ConfiguredGame, fetch its ControllerManager from InstanceCache
 * and register listeners that add one text line per callback to heard, so each test asserts on the
 * exact order of SDK events. Local gamepads are faked through the shadow InputManager, and remote
 * pads through StandInDriver bound as a service unit. recordInjection swaps cm.injector to capture
 * injected events. Work the SDK posts to the main looper is flushed with
 * ShadowLooper.idleMainLooper, and asynchronous results are polled by waitFor, logged and
 * awaitKeyMaps. setUp empties the static DeviceRegistry first, because it outlives each test.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.app.stubs.StandInDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The SDK's start and its game-facing jobs, through InstanceCache as a game gets them. */
@RunWith(RobolectricTestRunner.class)
public class ControllerManagerTest {
    private Activity activity;
    private ControllerManager cm;
    /**
     * Text forms of callbacks, such as "down 1 96" for player 1 pressing BUTTON_A (keycode 96),
     * compared as whole strings.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Events the SDK passes to its injector once recordInjection has run.
     */
    private final List<InputEvent> injected = new ArrayList<InputEvent>();

    @Before
    public void setUp() {
        // Pads of earlier tests that are gone would be dropped, and heard, in this one.
        for (Object pad : DeviceRegistry.getDevices()) {
            // The registry's entries are VirtualDevice objects, removed by device id.
            DeviceRegistry.removeDevice(((VirtualDevice) pad).getDeviceId());
        }
        // No extra configuration lines, so the game runs on the shipped nibirusdk.config.
        start("");
    }

    /** A game with these lines added to its nibirusdk.config, and listeners that record. */
    private void start(String config) {
        // Must be set before the activity is built, because ConfiguredGame copies config when it
        // is constructed.
        ConfiguredGame.config = config;
        activity = Robolectric.buildActivity(ConfiguredGame.class).setup().get();
        // Cast to ControllerManager so tests can reach fields such as injector, serviceManager,
        // inputHandler and inputMode.
        cm = (ControllerManager) InstanceCache.getInstance(activity);
        cm.setServiceReadyListener(new GamepadController.ServiceReadyListener() {
            public void onControllerServiceReady(boolean ready) {
                heard.add("ready " + ready);
            }
        });
        cm.setKeyListener(new ControllerKeyListener() {
            public void onControllerKeyDown(int player, int keyCode, BitUpdate e) {
                heard.add("down " + player + " " + keyCode);
            }

            public void onControllerKeyUp(int player, int keyCode, BitUpdate e) {
                heard.add("up " + player + " " + keyCode);
            }
        });
        cm.setMotionListener(new StickListener() {
            public void onLeftStickChanged(int player, float x, float y) {
                heard.add("left " + player + " " + x + " " + y);
            }

            public void onRightStickChanged(int player, float x, float y) {
                heard.add("right " + player + " " + x + " " + y);
            }
        });
        cm.setConnectionListener(new ControllerStateListener() {
            public void onControllerStateChanged(int player, int state, ControllerDevice device) {
                // The pad's name lets tests tell devices apart; the tests below expect state 1 on
                // connect and 0 on removal.
                heard.add("state " + player + " " + state + " " + device.getDevice().getName());
            }

            public void onBluetoothStateChanged(int state) {
            }
        });
    }

    /** Records what the SDK injects; the path up to the injector is the SDK's own. */
    private void recordInjection() {
        // Replaces the manager's injector so injected events are recorded instead of reaching the
        // input system.
        cm.injector = new RecordingInjector(injected);
    }

    private static InputDevice addGamepad(Activity activity, int id, String name) {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed(name);
        // The id is set to match the deviceId used in the key and motion events, and the sources
        // mark the device as a gamepad and joystick.
        ReflectionHelpers.setField(pad, "mId", id);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        return pad;
    }

    private static KeyEvent key(int action, int code, int deviceId) {
        long t = SystemClock.uptimeMillis();
        // The device id ties the key to a pad registered by addGamepad, and the source marks it as
        // gamepad input.
        return new KeyEvent(t, t, action, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private void waitFor(String expected) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about two seconds, flushing the main looper each round so
        // posted callbacks can run.
        for (int i = 0; i < 100 && !heard.contains(expected); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(expected + " in " + heard, heard.contains(expected));
    }

    /** The default key map (controller.xml) and keymap.xml load on threads of their own. */
    private void awaitKeyMaps() throws InterruptedException {
        // Both the shared DeviceState key map and the tracker's own map must be present; this
        // waits at most 100 tries of 20 ms.
        for (int i = 0; i < 100 && (DeviceState.getInstance().getKeyMap() == null
                || cm.deviceTracker.keyMap == null); i++) {
            Thread.sleep(20);
        }
        // Extra settle time after both maps appear, before the test dispatches keys.
        Thread.sleep(50);
    }

    private StandInDriver bindStandIn() {
        StandInDriver driver = StandInDriver.install(activity.getApplication());
        ResolveInfo info = activity.getPackageManager()
                .queryIntentServices(new Intent(StandInDriver.ACTION), 0).get(0);
        cm.serviceManager.bindUnit(new ServiceUnit(StandInDriver.ACTION, info));
        // The binding completes when the main looper runs, so the driver is connected when this
        // returns.
        ShadowLooper.idleMainLooper();
        return driver;
    }

    @Test
    public void bindingEndsNotReadyWhenNoDriverOrValidationRefuses() throws Exception {
        // With no driver installed the bind fails at once, leaves the manager idle and tells the
        // listeners nothing.
        assertFalse(cm.bindService(activity));
        assertFalse(cm.isBusy());
        assertTrue(heard.isEmpty());

        StandInDriver.install(activity.getApplication());
        cm.bindService(activity);
        ShadowLooper.idleMainLooper();
        // Once a driver exists, binding still ends with ready false, and a later connect reports
        // false a second time.
        assertEquals("ready false", heard.get(0));
        cm.connect(activity, true);
        ShadowLooper.idleMainLooper();
        assertEquals("[ready false, ready false]", heard.toString());
        assertFalse(cm.isReady());
        // Readiness stays false while the validator reports itself expired.
        assertTrue(cm.validator.isExpired());
    }

    @Test
    public void gamepadKeysSticksAndHatReachTheListeners() throws Exception {
        addGamepad(activity, 7, "Local Pad");
        awaitKeyMaps();
        // The first key from a new pad connects it as player 1 before the key goes out, so the
        // state line comes first.
        assertTrue(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7)));
        assertEquals("[state 1 1 Local Pad, down 1 96]", heard.toString());
        assertTrue(cm.dispatchInputEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7)));
        // The key-up arrives asynchronously, unlike the key-down asserted just above, so it is
        // polled for.
        waitFor("up 1 96");
        // controller.xml maps a generic pad's BUTTON_1 to A
        heard.clear();
        assertTrue(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 7)));
        assertEquals("[down 1 96]", heard.toString());
        // a key the SDK does not support is refused
        assertFalse(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 7)));

        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // X and Y feed the left stick and Z the right stick's x (its y stays 0.0); HAT_X of -1
        // becomes a DPAD_LEFT press (keycode 21), as the waits below expect.
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
        coords.setAxisValue(MotionEvent.AXIS_Z, 0.75f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        long t = SystemClock.uptimeMillis();
        // Device id 7 ties the motion to the pad added at the start of the test.
        MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { props }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(cm.dispatchInputEvent(stick));
        waitFor("left 1 0.5 -0.25");
        waitFor("right 1 0.75 0.0");
        waitFor("down 1 21");
    }

    @Test
    public void driverEventsDevicesAndPlayers() throws Exception {
        // bindStandIn leaves the manager ready, so driver events go straight through to the
        // listeners.
        StandInDriver driver = bindStandIn();
        assertTrue(cm.isReady());
        // The fourth argument is the player number reported in the state lines, for example 2 for
        // Pad Two.
        driver.connectPad("11:22", "Pad One", 20, 1, null);
        driver.connectPad("33:44", "Pad Two", 21, 2, null);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.contains("state 1 1 Pad One"));
        assertTrue(heard.contains("state 2 1 Pad Two"));
        assertEquals("Pad Two", cm.getController(2).getDevice().getName());
        try {
            // Only players with a connected pad resolve, so player 5 raises ControllerException.
            cm.getController(5);
            fail();
        } catch (ControllerException expected) {
        }

        driver.pressKey(2, KeyEvent.KEYCODE_BUTTON_X);
        driver.releaseKey(2, KeyEvent.KEYCODE_BUTTON_X);
        // Left stick (0.5, 0.25) and right stick (-1, 0) for player 2, matching the waits below;
        // BUTTON_X is keycode 99.
        driver.moveStick(2, 0.5f, 0.25f, -1f, 0f);
        waitFor("down 2 99");
        waitFor("up 2 99");
        waitFor("left 2 0.5 0.25");
        waitFor("right 2 -1.0 0.0");
        // Dropping a pad by address reports state 0 for the player it held.
        driver.dropPad("33:44");
        ShadowLooper.idleMainLooper();
        assertTrue(heard.contains("state 2 0 Pad Two"));

        // a local gamepad whose key map the driver knows comes and goes
        driver.keyMaps.put("Local Two", new DeviceState());
        addGamepad(activity, 9, "Local Two");
        // The SDK's device listener is called directly with the new id.
        cm.inputHandler.deviceListener.onInputDeviceAdded(9);
        ShadowLooper.idleMainLooper();
        // Local Two takes player 2, the number Pad Two gave up when it was dropped.
        assertTrue(heard.toString(), heard.contains("state 2 1 Local Two"));
        // Removed from the shadow first, so the device is already gone when the SDK is told it was
        // removed.
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(9);
        cm.inputHandler.deviceListener.onInputDeviceRemoved(9);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.toString(), heard.contains("state 2 0 Local Two"));
    }

    @Test
    public void expiryForcesSdkModeAndGoogleModeInjectsTheMappedKey() throws Exception {
        addGamepad(activity, 11, "Google Pad");
        recordInjection();
        awaitKeyMaps();
        // Mode 2 is the Google mode of the test name; dispatching under expiry resets it to 1 and
        // delivers to listeners instead of injecting.
        cm.inputMode = 2;
        assertTrue(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 11)));
        assertEquals(1, cm.inputMode);
        assertTrue(heard.contains("down 1 96"));
        assertTrue(injected.isEmpty());

        // behind the expiry check: keymap.xml maps A to DPAD_CENTER with ENTER attached
        cm.inputMode = 2;
        // Called by reflection so the key takes the mapped path without the expiry check; the
        // arguments carry BUTTON_A (96) and the pad's id 11.
        ReflectionHelpers.callInstanceMethod(cm.inputHandler, "handleKeyPress",
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 96),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 11),
                ClassParameter.from(int.class, 96));
        // One A press yields two injected keys, DPAD_CENTER first and then ENTER.
        assertEquals(2, injected.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, ((KeyEvent) injected.get(0)).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_ENTER, ((KeyEvent) injected.get(1)).getKeyCode());
    }

    @Test
    public void sdkStatusTurnsTheDpadIntoKeyEvents() throws Exception {
        addGamepad(activity, 12, "Dpad Pad");
        recordInjection();
        awaitKeyMaps();
        // With status 0, DPAD keys are injected as key events rather than delivered to listeners.
        cm.getSdkStatus().setStatus(0);
        assertTrue(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 12)));
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, ((KeyEvent) injected.get(0)).getKeyCode());
        // Keycode 20 is DPAD_DOWN; the listener must not receive it as well.
        assertFalse(heard.toString(), heard.contains("down 1 20"));
    }

    @Test
    public void aUnitStillConnectingTakesTheRoleItIsGiven() throws Exception {
        StandInDriver.install(activity.getApplication());
        ServiceUnit unit = new ServiceUnit(StandInDriver.ACTION, activity.getPackageManager()
                .queryIntentServices(new Intent(StandInDriver.ACTION), 0).get(0));
        cm.serviceManager.bindUnit(unit); // connects when the main looper runs
        // The role is stored on the unit even though its connection has not completed yet.
        cm.serviceManager.setActiveUnit(unit.packageName, unit.serviceName, 1);
        assertEquals(1, unit.role);
        ShadowLooper.idleMainLooper();
        assertTrue(cm.isReady());
    }

    @Test
    public void enabledPausedLockedDebugAndRelease() throws Exception {
        addGamepad(activity, 13, "Life Pad");
        awaitKeyMaps();
        StandInDriver driver = bindStandIn();
        // Disabled and paused each make dispatch refuse the key.
        cm.setEnabled(false);
        assertFalse(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 13)));
        cm.setEnabled(true);
        cm.setPaused(true);
        assertFalse(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 13)));
        cm.setPaused(false);
        // Runs work posted when the pause lifts, before dispatching again.
        ShadowLooper.idleMainLooper();
        assertTrue(cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 13)));

        // While locked, a pad the driver connects produces no state change.
        cm.setLocked(true);
        driver.connectPad("55:66", "Locked Pad", 30, 3, null);
        ShadowLooper.idleMainLooper();
        assertFalse(heard.contains("state 3 1 Locked Pad"));
        cm.setLocked(false);

        cm.setDebugMode(true);
        assertTrue(Logger.debugEnabled);
        cm.setDebugMode(false);

        // The push client keeps a package-added receiver registered while the manager lives;
        // release must unregister it.
        assertTrue(pushReceivers() > 0);
        cm.release();
        ShadowLooper.idleMainLooper();
        assertFalse(cm.isReady());
        // Release also removes the activity's InstanceCache entry, keyed by the activity's
        // toString.
        assertFalse(InstanceCache.instances.containsKey(activity.toString()));
        assertEquals(0, pushReceivers());
    }

    @Test
    public void injectorsDeliverAgainAfterAStop() throws Exception {
        cm.setDebugMode(true); // an injector logs each event it sends
        ReflectInjector reflect = new ReflectInjector(cm);
        reflect.setContext(activity);
        // Both injector kinds go through the same steps: a send, a stop, then a send that must
        // still be logged.
        for (InputInjector injector : new InputInjector[] { reflect, new InstrumentInjector(cm) }) {
            long t = SystemClock.uptimeMillis();
            injector.send(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0), 0);
            injector.stop();
            // Clears earlier lines so only the send made after stop can match.
            ShadowLog.clear();
            MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0);
            injector.send(e, 0);
            assertTrue(injector.getClass().getName(), logged("SEND EVENT: " + e));
        }
        cm.setDebugMode(false);
    }

    private static boolean logged(String start) throws InterruptedException {
        // Up to 100 checks 20 ms apart, because the log line may be written after send returns.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
                if (item.msg.startsWith(start)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Receivers of package broadcasts: the push client's, as nothing else registers one. */
    private int pushReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper r : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // Counts receivers whose filter includes PACKAGE_ADDED.
            n += r.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void localPadsWithoutKeyMapKeepTheirPlayersAndAreDroppedWhenUnplugged() throws Exception {
        // The manager from setUp is released before a second game starts with support_moreplayer=1
        // added to its config.
        cm.release();
        start("support_moreplayer=1");
        addGamepad(activity, 7, "Pad A");
        addGamepad(activity, 8, "Pad B");
        awaitKeyMaps();
        // The first keys from pads 7 and 8 connect them as players 1 and 2.
        cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7));
        cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 8));
        assertTrue(heard.toString(), heard.contains("state 2 1 Pad B"));
        heard.clear();
        cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 8));
        cm.dispatchInputEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 7));
        // Each pad keeps its player number whatever order keys arrive in; BUTTON_B is keycode 97.
        assertEquals("[down 2 97, down 1 97]", heard.toString());

        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(8);
        cm.inputHandler.deviceListener.onInputDeviceRemoved(8);
        ShadowLooper.idleMainLooper();
        // Unplugging pad 8 reports player 2 as disconnected, and the lookup below shows the player
        // is gone.
        assertTrue(heard.toString(), heard.contains("state 2 0 Pad B"));
        try {
            cm.getController(2);
            fail();
        } catch (ControllerException expected) {
        }
    }

    @Test
    public void accelerometerAndGyroscopeEventsReachTheirListenersOnTheMainThread() throws Exception {
        final StandInDriver driver = bindStandIn();
        driver.sendAcc(1, 0.25f, 0f, -1f); // no listener yet: nothing happens
        heard.clear();
        cm.setAccListener(new AccelListener() {
            public void onControllerAccEvent(int player, AccEvent e) {
                // onMain records whether the listener ran on the main looper.
                heard.add("acc " + player + " " + e.getAxis(0) + " " + e.getAxis(2) + " " + onMain());
            }
        });
        cm.setGyroListener(new GyroListener() {
            public void onControllerGyroEvent(int player, GyroEvent e) {
                heard.add("gyro " + player + " " + e.getGyro(1) + " " + onMain());
            }
        });
        // as from the driver's binder thread
        Thread binder = new Thread() {
            public void run() {
                try {
                    driver.sendAcc(1, 0.25f, 0f, -1f);
                    driver.sendGyro(2, 0f, 0.75f, 0f);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        binder.start();
        binder.join();
        // Listener calls posted to the main looper run here, after the sending thread has
        // finished.
        ShadowLooper.idleMainLooper();
        // The acc line reports axes 0 and 2, and the gyro line reports axis 1.
        assertEquals("[acc 1 0.25 -1.0 true, gyro 2 0.75 true]", heard.toString());
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
