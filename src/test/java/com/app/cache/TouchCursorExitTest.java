/*
 * Robolectric tests of ControllerManager's gamepad handling, fed as a game feeds it: key and
 * joystick events from a virtual pad with id 7 go into dispatchInputEvent, and the events the
 * manager injects are captured by a RecordingInjector into a shared list. Input is handled off the
 * test thread, so tests poll with waitFor, which sleeps and advances the main looper in 10 ms
 * steps, and read the list under its lock. setUp starts a game with touch simulation on and waits
 * until it is enabled, and tearDown releases it; tests that need other config lines release that
 * game and start another. Covered are mapped taps, keys and stick drags, the cursor, the START+A
 * config request, SELECT exit and the guide overlay.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.app.stubs.StandInDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Touch simulation, the cursor, the START+A config request, exit with SELECT and the guide
 * overlay, driven as a game drives them: gamepad events from a virtual pad into
 * dispatchInputEvent (or keys from the stand-in driver), with the shipped touchinput.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchCursorExitTest {

    /**
     * Device id given to the fake input device and stamped on every synthesized event, so the
     * manager can match events to that pad.
     */
    private static final int PAD = 7;

    interface Check {
        boolean ok();
    }

    private ConfiguredGame activity;
    private ControllerManager cm;
    /**
     * Filled by the RecordingInjector, possibly from another thread; the helpers lock on the list
     * while reading it.
     */
    private final List<InputEvent> injected = new ArrayList<InputEvent>();
    /**
     * Screen size in pixels, used to turn the touch map's fractional positions into expected
     * coordinates.
     */
    private int width;
    private int height;

    @Before
    public void setUp() {
        // As on a device: Robolectric reports no external storage, and without it (and without the
        // driver package) TouchSimManager has no keymap path and loads no touch map.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startGame("");
        // A fake input device with the pad's id and gamepad plus joystick sources, registered with
        // the InputManager so the manager can look up the device behind each event.
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Test Pad");
        ReflectionHelpers.setField(pad, "mId", PAD);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        DisplayMetrics dm = new DisplayMetrics();
        // The display size is read once here; every expected coordinate below is derived from it.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    /** A game with these lines added to its nibirusdk.config, its touch simulation on. */
    private void startGame(String config) {
        ConfiguredGame.config = config;
        // The config is static and read during setup, so it is set before the activity is built.
        activity = Robolectric.buildActivity(ConfiguredGame.class).setup().get();
        cm = (ControllerManager) InstanceCache.getInstance(activity);
        // Robolectric's InputManager records no injected events: this injector records them.
        cm.injector = new RecordingInjector(injected);
        // Enabling touch simulation loads the touch map asynchronously, so startGame waits until
        // isEnabled reports it, and each test starts with the map loaded.
        cm.setTouchEnabled(true);
        waitFor(new Check() {
            public boolean ok() {
                return cm.touchSim.isEnabled();
            }
        });
    }

    @After
    public void tearDown() {
        // Release posts work to the main looper; 50 ms of idling lets it finish before the next
        // test.
        cm.release();
        idle(50);
    }

    /**
     * Runs ms/10 rounds of a 10 ms sleep plus 10 ms of looper time: idle(60) is 6 rounds, and any
     * value under 10 does nothing.
     */
    private void idle(int ms) {
        for (int i = 0; i < ms / 10; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Up to 300 rounds of idle(10), about 3 s, then asserts so a timeout fails the test.
     */
    private void waitFor(Check check) {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            idle(10);
        }
        assertTrue(check.ok());
    }

    /**
     * Waits until at least count events are recorded, by checking that index count - 1 exists.
     */
    private void waitForInjected(final int count) {
        waitFor(new Check() {
            public boolean ok() {
                return injected(count - 1) != null;
            }
        });
    }

    /**
     * Returns null past the end instead of throwing, so callers can poll for events that have not
     * arrived yet.
     */
    private InputEvent injected(int i) {
        synchronized (injected) {
            return i < injected.size() ? injected.get(i) : null;
        }
    }

    /**
     * Action 0 is ACTION_DOWN and 1 is ACTION_UP; each key carries the PAD id and the gamepad
     * source.
     */
    private void key(int action, int keyCode) {
        long t = SystemClock.uptimeMillis();
        cm.dispatchInputEvent(new KeyEvent(t, t, action, keyCode, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * Left stick on AXIS_X/AXIS_Y, right stick on AXIS_Z/AXIS_RZ, sent as one single-pointer
     * ACTION_MOVE from the joystick source with the PAD id.
     */
    private void sticks(float lx, float ly, float rx, float ry) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, lx);
        pc.setAxisValue(MotionEvent.AXIS_Y, ly);
        pc.setAxisValue(MotionEvent.AXIS_Z, rx);
        pc.setAxisValue(MotionEvent.AXIS_RZ, ry);
        cm.dispatchInputEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { pp }, new MotionEvent.PointerCoords[] { pc },
                0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /**
     * A 1 px tolerance absorbs rounding from fractional map positions.
     */
    private void assertTouch(InputEvent event, int action, float x, float y) {
        MotionEvent m = (MotionEvent) event;
        assertEquals(action, m.getActionMasked());
        assertEquals(x, m.getX(), 1f);
        assertEquals(y, m.getY(), 1f);
    }

    private void assertKey(InputEvent event, int action, int keyCode) {
        assertEquals(action, ((KeyEvent) event).getAction());
        assertEquals(keyCode, ((KeyEvent) event).getKeyCode());
    }

    @Test
    public void touchMapTurnsButtonsAndStickIntoTouchesAndKeys() {
        // A taps at 85% / 80% of the screen.
        key(0, KeyEvent.KEYCODE_BUTTON_A);
        // Waiting for the down before sending the up keeps the two in order in the list.
        waitForInjected(1);
        key(1, KeyEvent.KEYCODE_BUTTON_A);
        waitForInjected(2);
        assertTouch(injected(0), MotionEvent.ACTION_DOWN, 0.85f * width, 0.80f * height);
        assertTouch(injected(1), MotionEvent.ACTION_UP, 0.85f * width, 0.80f * height);

        // X is not in the map: nothing is injected for it.
        key(0, KeyEvent.KEYCODE_BUTTON_X);
        // Nothing is expected here, so the test idles for a fixed time instead of polling.
        idle(100);
        key(1, KeyEvent.KEYCODE_BUTTON_X);
        idle(100);
        assertEquals(null, injected(2));

        // B has google_keycode 4: an Android BACK key.
        key(0, KeyEvent.KEYCODE_BUTTON_B);
        waitForInjected(3);
        key(1, KeyEvent.KEYCODE_BUTTON_B);
        waitForInjected(4);
        assertKey(injected(2), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertKey(injected(3), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // The left stick presses at the region centre, drags right, and lifts when centred.
        sticks(0.5f, 0f, 0f, 0f);
        // Half a push on the left stick gives a down at the region centre and a move, six events
        // in all.
        waitForInjected(6);
        sticks(0f, 0f, 0f, 0f);
        // Waits until the last recorded event is an UP, which centring the stick produces.
        waitFor(new Check() {
            public boolean ok() {
                synchronized (injected) {
                    InputEvent last = injected.get(injected.size() - 1);
                    return ((MotionEvent) last).getActionMasked() == MotionEvent.ACTION_UP;
                }
            }
        });
        assertTouch(injected(4), MotionEvent.ACTION_DOWN, 0.15f * width, 0.75f * height);
        MotionEvent move = (MotionEvent) injected(5);
        assertEquals(MotionEvent.ACTION_MOVE, move.getActionMasked());
        // The move lies right of the region centre with the same y, as a right push on the stick
        // drags.
        assertTrue(move.getX() > 0.15f * width);
        assertEquals(0.75f * height, move.getY(), 1f);
    }

    @Test
    public void cursorShowsMovesClicksAndHides() {
        // With touch simulation on, the cursor starts hidden.
        assertFalse(cm.isMouseShown());
        showMoveClickAndHideTheCursor();
    }

    /** Touch simulation off: the SDK shows the cursor with the default picture and drives it. */
    @Test
    public void withTouchSimulationOffTheSdkDrivesTheCursor() {
        // The shipped config has shown the mouse at start: showing it again keeps it where it is.
        cm.setTouchEnabled(false);
        waitFor(new Check() {
            public boolean ok() {
                return cm.isMouseShown();
            }
        });
        showMoveClickAndHideTheCursor();
        // The first game is released and the list cleared, so the second game's events start again
        // at index 0.
        cm.release();
        synchronized (injected) {
            injected.clear();
        }
        // With use_btn_start=1 the mouse is not shown at start, so the helper shows it from
        // hidden.
        startGame("use_btn_start=1"); // no mouse at start
        cm.setTouchEnabled(false);
        showMoveClickAndHideTheCursor();
    }

    private void showMoveClickAndHideTheCursor() {
        // A newly shown cursor sits at width / 2, so the test waits for both shown and centred.
        cm.setMouseShown(true);
        waitFor(new Check() {
            public boolean ok() {
                return cm.isMouseShown() && cm.cursor.getCursorX() == width / 2;
            }
        });
        // Read after centring, so any later growth in X comes from the stick.
        final int startX = cm.cursor.getCursorX();

        // The right stick moves it.
        sticks(0f, 0f, 1f, 0f);
        waitFor(new Check() {
            public boolean ok() {
                return cm.cursor.getCursorX() > startX;
            }
        });
        // Centring the stick stops the movement; 50 ms lets the last step land before moveCursor.
        sticks(0f, 0f, 0f, 0f);
        idle(50);

        // moveCursor places the cursor directly, so the L1 tap below is expected at exactly 100,
        // 200.
        cm.moveCursor(100, 200);
        waitFor(new Check() {
            public boolean ok() {
                return cm.cursor.getCursorX() == 100 && cm.cursor.getCursorY() == 200;
            }
        });

        // L1 taps at the cursor, R1 is BACK.
        key(0, KeyEvent.KEYCODE_BUTTON_L1);
        waitForInjected(1);
        key(1, KeyEvent.KEYCODE_BUTTON_L1);
        waitForInjected(2);
        key(0, KeyEvent.KEYCODE_BUTTON_R1);
        waitForInjected(3);
        key(1, KeyEvent.KEYCODE_BUTTON_R1);
        waitForInjected(4);
        // L1 gives a down and up at the cursor position; R1 gives a BACK key down and up.
        assertTouch(injected(0), MotionEvent.ACTION_DOWN, 100, 200);
        assertTouch(injected(1), MotionEvent.ACTION_UP, 100, 200);
        assertKey(injected(2), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertKey(injected(3), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // Hiding is asynchronous as well, so the helper ends by waiting for it.
        cm.setMouseShown(false);
        waitFor(new Check() {
            public boolean ok() {
                return !cm.isMouseShown();
            }
        });
    }

    @Test
    public void startPlusAAsksTheDriverForTheTouchConfig() throws Exception {
        StandInDriver driver = StandInDriver.install(activity.getApplication());
        ResolveInfo ri = activity.getPackageManager()
                .queryIntentServices(new Intent(StandInDriver.ACTION), 0).get(0);
        cm.serviceManager.bindUnit(new ServiceUnit(StandInDriver.ACTION, ri));
        ShadowLooper.idleMainLooper();
        // configs collects every bundle the SDK sends to the driver; entries before the combo are
        // skipped by index.
        final List<Bundle> configs = driver.configs;
        final int before = configs.size();

        // START is held on controller 1 and A pressed 60 ms later, which forms the combo.
        driver.pressKey(1, KeyEvent.KEYCODE_BUTTON_START);
        idle(60);
        driver.pressKey(1, KeyEvent.KEYCODE_BUTTON_A);
        waitFor(new Check() {
            public boolean ok() {
                return configs.size() > before;
            }
        });
        Bundle request = configs.get(before);
        // The request is cmd 50 with enable 1 and the game's own package name.
        assertEquals(50, request.getInt("cmd"));
        assertEquals(1, request.getInt("enable"));
        assertEquals(activity.getPackageName(), request.getString("pkg"));

        // The next combo press cancels the request.
        driver.releaseKey(1, KeyEvent.KEYCODE_BUTTON_A);
        idle(60);
        driver.pressKey(1, KeyEvent.KEYCODE_BUTTON_A);
        waitFor(new Check() {
            public boolean ok() {
                return configs.size() > before + 1;
            }
        });
        // The second request carries enable -1, cancelling the first.
        assertEquals(-1, configs.get(before + 1).getInt("enable"));
    }

    @Test
    public void queuedCursorPositionsEndAtTheLastOne() {
        // Builds a cursor by hand, with both views added to the window manager and a CursorHandler
        // on the main looper, so only the handler's message processing is exercised.
        WindowCursorImpl cursor = new WindowCursorImpl(cm, 0.004f);
        cursor.windowManager = activity.getWindowManager();
        cursor.cursorView = new ImageView(activity);
        cursor.secondView = new ImageView(activity);
        cursor.layoutParams = new WindowManager.LayoutParams();
        cursor.secondLayoutParams = new WindowManager.LayoutParams();
        cursor.windowManager.addView(cursor.cursorView, cursor.layoutParams);
        cursor.windowManager.addView(cursor.secondView, cursor.secondLayoutParams);
        cursor.cursorHandler = new CursorHandler(cursor, Looper.getMainLooper());
        // Three UPDATE_POSITION messages for 10, 20 and 30 are queued before the looper runs;
        // after one idle, X must be 30, the last one queued.
        for (int x = 10; x <= 30; x += 10) {
            cursor.cursorHandler.obtainMessage(CursorHandler.UPDATE_POSITION, x, x, false).sendToTarget();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(30, cursor.getCursorX());
    }

    @Test
    public void selectExitsByTheExitHintInVrModeElseByToast() {
        // VR mode: ExitHintActivity for result, with the text and a 3000 ms delay.
        cm.release();
        startGame("vr_mode=1\nselect_force_exit=1");
        ShadowActivity game = shadowOf(activity);
        key(0, KeyEvent.KEYCODE_BUTTON_SELECT);
        waitFor(new Check() {
            public boolean ok() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        // The hint is started for result with request code 65535 and carries its text and a 3000
        // ms delay as extras.
        ShadowActivity.IntentForResult started = game.getNextStartedActivityForResult();
        assertEquals(65535, started.requestCode);
        assertEquals(ExitHintActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Press again to exit", started.intent.getStringExtra("textStr"));
        assertEquals(3000L, started.intent.getLongExtra("delay", 0));
        key(1, KeyEvent.KEYCODE_BUTTON_SELECT);
        // SELECT is released before the hint activity is run on its own.
        idle(60);

        // The hint is built from the started intent; 2000 ms of looper time is under its 3000 ms
        // delay, so it is still open.
        ActivityController<ExitHintActivity> hintRun = Robolectric.buildActivity(ExitHintActivity.class, started.intent).setup();
        ExitHintActivity hint = hintRun.get();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertFalse(hint.isFinishing());
        // BACK finishes the hint with result code 101.
        hint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hint.isFinishing());
        assertEquals(101, shadowOf(hint).getResultCode());
        // The result is handed back to the game, which records each as request code and result
        // code in results.
        game.receiveResult(started.intent, shadowOf(hint).getResultCode(), null);
        assertEquals(1, activity.results.size());
        assertEquals(65535, activity.results.get(0)[0]);
        assertEquals(101, activity.results.get(0)[1]);
        // The hint activity is torn down before the non-VR game starts.
        hintRun.pause().stop().destroy();

        // Without VR: a toast first, the second press within 2 s finishes the game.
        cm.release();
        startGame("select_force_exit=1");
        key(0, KeyEvent.KEYCODE_BUTTON_SELECT);
        waitFor(new Check() {
            public boolean ok() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        key(1, KeyEvent.KEYCODE_BUTTON_SELECT);
        idle(60);
        // A second press within 2 s of the toast finishes the game.
        key(0, KeyEvent.KEYCODE_BUTTON_SELECT);
        waitFor(new Check() {
            public boolean ok() {
                return activity.isFinishing();
            }
        });
        // Finishing is followed by killing the process, which ShadowProcess records.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void heldSelectExitsOnceAndLetsOtherButtonsThrough() {
        cm.release();
        startGame("select_force_exit=1");
        key(0, KeyEvent.KEYCODE_BUTTON_SELECT);
        waitFor(new Check() {
            public boolean ok() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        // SELECT is still held: its own key is already in the list, so counting starts after it.
        idle(60);
        final int before = injected.size(); // SELECT's own key
        // A pressed while SELECT is held still gives its mapped tap, and the game does not finish.
        key(0, KeyEvent.KEYCODE_BUTTON_A);
        waitForInjected(before + 1);
        assertTouch(injected(before), MotionEvent.ACTION_DOWN, 0.85f * width, 0.80f * height);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPollerStoppedBeforeItRunsEnds() throws Exception {
        // The poll thread is stopped before it starts, so its run has to return at once; join
        // waits at most 1 s.
        TouchSimManager.PollThread poller = cm.touchSim.new PollThread();
        poller.stopPolling();
        poller.start();
        poller.join(1000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void guideShowsThePictureAndAKeyOrTouchHidesIt() {
        // The shipped guide asset is found, so show returns true and the view gets a picture.
        assertTrue(GuideOverlay.hasGuideAsset(activity));
        assertTrue(cm.guide.show("nibiru_guide"));
        ShadowLooper.idleMainLooper();
        assertTrue(cm.guide.isShowing());
        assertTrue(cm.guide.guideView.isAttachedToWindow());
        assertNotNull(cm.guide.guideView.getDrawable());
        // Any key on the guide view hides it.
        cm.guide.guideView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        ShadowLooper.idleMainLooper();
        assertFalse(cm.guide.isShowing());

        cm.guide.lastShowTime = 0; // shows within 1 s of the last one are skipped
        assertTrue(cm.guide.show("nibiru_guide"));
        ShadowLooper.idleMainLooper();
        assertTrue(cm.guide.isShowing());
        long t = SystemClock.uptimeMillis();
        // A touch down on the guide view hides it too.
        cm.guide.guideView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(cm.guide.isShowing());
    }

    @Test
    public void aGuideShownAgainFromAnotherThreadShowsTheNewPicture() throws Exception {
        // Once without and once with vr_mode=1, each in a new game.
        for (String config : new String[] { "", "vr_mode=1" }) {
            cm.release();
            startGame(config);
            cm.guide.lastShowTime = 0; // shows within 1 s of the last one are skipped
            assertTrue(cm.guide.show("nibiru_guide"));
            ShadowLooper.idleMainLooper();
            // The first picture is kept so the test can check it is recycled once a show from
            // another thread replaces it.
            Bitmap old = cm.guide.guideBitmap;
            cm.guide.lastShowTime = 0;
            Thread game = new Thread(new Runnable() {
                public void run() {
                    cm.guide.show("nibiru_guide");
                }
            });
            game.start();
            game.join();
            ShadowLooper.idleMainLooper();
            assertTrue(old.isRecycled());
            // The config string labels the failure, telling which of the two games lost its
            // picture.
            assertNotNull(config, cm.guide.guideView.getDrawable());
        }
    }
}
