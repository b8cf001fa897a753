/*
 * Runs one Robolectric test that starts a StubServer in a temporary directory, installs
 * StandInDriver, registers a virtual gamepad with the shadow InputManager and starts
 * ExampleGameActivity. It then wraps the controller manager's injector so every injected event is
 * printed, binds the driver's service unit directly, and feeds key, stick, sensor and cursor input
 * from both the virtual pad and the driver. The game's listeners print what reaches them. Each
 * step is followed by settle(), because the SDK posts its work to the main looper and to its own
 * threads. At the end the activity is torn down and the server is stopped.
 */
package com.app.cache;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.app.stubs.StandInDriver;
import com.app.stubs.StubServer;
import com.example.game.ExampleGameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's and the host's part for the example game under Robolectric: the stand-in
 * driver app and the stand-in vendor server, a virtual gamepad, and the binding that follows a
 * passed validation. Prints what the game's listeners get and what the SDK injects.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    private static void host(String text) {
        System.out.println("host: " + text);
    }

    /**
     * Runs ten rounds of a 30 ms real sleep followed by 30 ms of main-looper idling, about 300 ms
     * in all. The sleep gives background threads time to post their work, and the idling then runs
     * it. Idling the looper alone would not wait for those threads.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void run() throws Exception {
        File data = Files.createTempDirectory("stub-server").toFile();
        StubServer server = new StubServer(data, 18461);
        host("stand-in server at " + server.getBaseUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInDriver driver = StandInDriver.install(RuntimeEnvironment.getApplication());
        host("stand-in driver installed for " + StandInDriver.ACTION);

        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Virtual Pad");
        // Sets the private id to 5 by reflection, so the device matches deviceId 5 in the
        // KeyEvents and the MotionEvent built below.
        ReflectionHelpers.setField(pad, "mId", 5);
        // Gives the device both gamepad and joystick sources, so it reports itself the way a
        // physical pad does.
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE))
                .addInputDevice(pad);

        // setup() runs create, start and resume. onCreate binds the service, and onResume calls
        // setPaused(false), which posts ResumeTask; settle() lets that task run.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        ExampleGameActivity activity = game.get();
        settle();
        // The cast relies on InstanceCache handing out a ControllerManager. Its package-private
        // fields guide, injector and serviceManager are reachable here because this class shares
        // its package.
        final ControllerManager cm = (ControllerManager) activity.getController();
        host("guide shown at the first resume: " + cm.guide.isShowing() + ", mouse shown at start: "
                + cm.isMouseShown());
        // Keeps the real injector so the wrapper can print each event and then pass it on. stop
        // and setContext only delegate, so release still stops the real one.
        final InputInjector real = cm.injector;
        cm.injector = new InputInjector() {
            public void stop() {
                real.stop();
            }

            public void setContext(Context context) {
                real.setContext(context);
            }

            public void send(InputEvent event, int delay) {
                // For a key, action 0 (ACTION_DOWN) prints as down and any other action as up. For
                // a motion event, the masked action and the integer X/Y are printed.
                host("injected " + (event instanceof KeyEvent
                        ? "key " + KeyEvent.keyCodeToString(((KeyEvent) event).getKeyCode()) + " "
                                + (((KeyEvent) event).getAction() == 0 ? "down" : "up")
                        : MotionEvent.actionToString(((MotionEvent) event).getActionMasked()) + " at "
                                + (int) ((MotionEvent) event).getX() + "," + (int) ((MotionEvent) event).getY()));
                real.send(event, delay);
            }
        };

        host("the validation refused the stand-in driver; binding it as a passed validation would");
        // Takes the first service that answers StandInDriver.ACTION; get(0) throws if the install
        // registered none.
        ResolveInfo info = activity.getPackageManager()
                .queryIntentServices(new Intent(StandInDriver.ACTION), 0).get(0);
        // Binds the unit straight through the service manager, the step that would follow a passed
        // validation.
        cm.serviceManager.bindUnit(new ServiceUnit(StandInDriver.ACTION, info));
        settle();
        host("driver connects a pad for player 2");
        // Connects a pad at address AA:BB holding player 2, after which the connection listener
        // should report its state.
        driver.connectPad("AA:BB", "Driver Pad", 40, 2, null);
        settle();

        // One timestamp serves as both down time and event time for every event built below.
        long t = SystemClock.uptimeMillis();
        host("virtual gamepad: A down, A up");
        // Action 0 is down; device id 5 is the registered pad. The event goes through the
        // activity's dispatchKeyEvent into controller.dispatchInputEvent.
        activity.dispatchKeyEvent(new KeyEvent(t, t, 0, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD));
        settle();
        // Action 1 is the matching key up.
        activity.dispatchKeyEvent(new KeyEvent(t, t, 1, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD));
        settle();
        host("virtual gamepad: sticks");
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // AXIS_X 0.8 and AXIS_Y 0 become axes 0 and 1 of a ChannelConfig, the left stick.
        coords.setAxisValue(MotionEvent.AXIS_X, 0.8f);
        coords.setAxisValue(MotionEvent.AXIS_Y, 0f);
        // With no AXIS_RX/AXIS_RY values, ChannelConfig.isDefaultAxis holds, so the right stick is
        // read from AXIS_Z/AXIS_RZ and -0.5 becomes axis 3, the right Y.
        coords.setAxisValue(MotionEvent.AXIS_RZ, -0.5f);
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { props }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0));
        settle();
        host("driver: player 2 presses X");
        // Press and release are sent back to back, before the looper runs in between.
        driver.pressKey(2, KeyEvent.KEYCODE_BUTTON_X);
        driver.releaseKey(2, KeyEvent.KEYCODE_BUTTON_X);
        settle();
        host("driver: accelerometer of player 1, gyroscope of player 2");
        driver.sendAcc(1, 0.25f, -0.5f, 1f);
        driver.sendGyro(2, 0.1f, 0f, -0.75f);
        settle();
        host("game shows the mouse; move it to 100,200");
        // The activity turned touch simulation on in onCreate. If that simulation shows its own
        // cursor, the overlay is not created.
        activity.getController().setMouseShown(true);
        settle();
        ((InputHandler) activity.getController()).moveCursor(100, 200);
        // isMouseShown reports only the SDK's cursor overlay (cursor.isReady()), not a cursor
        // shown by touch simulation.
        host("mouse shown: " + activity.getController().isMouseShown());
        host("driver: player 1 presses L1, a tap at the mouse");
        // A settle between press and release lets the down be processed before the up arrives.
        driver.pressKey(1, KeyEvent.KEYCODE_BUTTON_L1);
        settle();
        driver.releaseKey(1, KeyEvent.KEYCODE_BUTTON_L1);
        settle();

        // destroy triggers onDestroy, which calls release() and posts ReleaseTask; the settle
        // below runs that task before the server stops.
        game.pause().stop().destroy();
        settle();
        server.stop();
        host("done");
    }
}
