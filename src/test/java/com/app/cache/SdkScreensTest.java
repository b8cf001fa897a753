/*
 * Starts the SDK's InfoActivity with view extras 0 to 3, and ExitHintActivity, then checks what
 * each screen shows and which input closes it. Every activity made by start is recorded in started
 * and taken down in closeAll, after which the main looper is drained. Gamepad input is simulated
 * by registering an input device with id 7 and sending key events that carry device id 7 and a
 * gamepad source. settle lets the SDK's background threads hand their work to the main thread. The
 * push test binds a hand-written RemoteCmd stub in place of the push service.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.task.CallbackBase;
import com.download.task.PushData;
import com.download.task.PushService;
import com.download.task.RemoteCmd;
import com.download.task.SdkConfig;
import com.f.a.push.Guide3DInfoView;
import com.f.a.push.GuideInfoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's own screens: InfoActivity views 0 to 3 and ExitHintActivity. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity controller made by start is added here so closeAll can end it.
     */
    private final List<ActivityController> started = new ArrayList<ActivityController>();

    /** An app that ships no assets, so no guide picture. */
    public static class NoAssetsActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            // Builds a bare AssetManager by reflection, with nothing loaded into it, so every
            // asset lookup by this activity finds nothing.
            return ReflectionHelpers.callConstructor(AssetManager.class);
        }
    }

    @After
    public void closeAll() {
        for (ActivityController c : started) {
            // Each activity is taken through pause, stop and destroy in lifecycle order before the
            // looper is drained.
            c.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** InfoActivity's start as PushManager sends it: a NEW_TASK intent with a "view" extra. */
    private Intent info(int view) {
        return new Intent(app, InfoActivity.class).putExtra("view", view).setFlags(0x10000000);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private static ViewGroup content(Activity a) {
        // Returns the root view the activity set, which is the first child of the content frame.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A gamepad (device 7) as Android lists it, whose key events the SDK reads. */
    private static void addPad(Activity a) throws InterruptedException {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Test Pad");
        ReflectionHelpers.setField(pad, "mId", 7);
        // The id and sources are set by reflection so the device reports itself as a gamepad and
        // joystick with id 7.
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf((InputManager) a.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        // Settling lets the SDK pick up the newly added device.
        settle();
    }

    private static KeyEvent padKey(int code) {
        long t = SystemClock.uptimeMillis();
        // Device id 7 and the gamepad source tie this event to the pad registered in addPad;
        // repeat count, meta state, scan code and flags are all 0.
        return new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private static KeyEvent key(int code) {
        // This event carries no device, which is how a plain key press arrives.
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    /** Lets the SDK's threads (key map load, key combos) hand their work to the main thread. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep followed by an idle, about 200 ms in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Writes either the picture as a PNG or the junk text as UTF-8, and returns the file for the
     * caller to use.
     */
    private static File write(File f, Bitmap picture, String junk) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        if (picture != null) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            out.write(junk.getBytes("UTF-8"));
        }
        out.close();
        return f;
    }

    @Test
    public void dialogTextsOutsideChineseAreEnglish() {
        for (int i = 0; i < 12; i++) {
            // Each of the 12 texts must consist only of printable ASCII, space through tilde, in
            // the default locale.
            assertTrue(i + ": " + ConfigStore.getDialogText(app, i), ConfigStore.getDialogText(app, i).matches("[ -~]*"));
        }
    }

    @Test
    public void webPageLoadsUrlUnderLoadingTipAndClosesOnBackOrPadSelect() throws Exception {
        // Nothing has to answer at this address; only the load request the WebView records is
        // checked.
        InfoActivity page = start(InfoActivity.class, info(0).putExtra("url", "http://127.0.0.1:9/more.html"));
        ViewGroup root = content(page);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals("http://127.0.0.1:9/more.html", shadowOf(web).getLastLoadedUrl());
        // The second child is the loading tip, which shows dialog text 6.
        assertEquals(ConfigStore.getDialogText(page, 6), ((TextView) root.getChildAt(1)).getText().toString());
        page.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        // the closed screen destroys its page
        started.remove(0).pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());

        // no url: the code's default page; SELECT from a gamepad closes it through the SDK
        page = start(InfoActivity.class, info(0));
        // Without a url extra, the page loads the address built into the code.
        assertEquals("http://push.example:8080/portal/moregames/index.html",
                shadowOf((WebView) content(page).getChildAt(0)).getLastLoadedUrl());
        addPad(page);
        // The SDK consumes the pad's SELECT press, and the close itself happens only after
        // settling.
        assertTrue(page.dispatchKeyEvent(padKey(KeyEvent.KEYCODE_BUTTON_SELECT)));
        settle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void guidePicturesShowOnDimBackgroundAndCloseOnKeyTapOrTouch() throws Exception {
        InfoActivity one = start(InfoActivity.class, info(1));
        // 0xAF000000 is black at alpha 175 out of 255, which dims the screen behind the picture.
        assertEquals(0xAF000000, ((ColorDrawable) content(one).getBackground()).getColor());
        assertNotNull(((BitmapDrawable) ((ImageView) content(one).getChildAt(0)).getDrawable()).getBitmap());
        one.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_X));
        assertTrue(one.isFinishing());

        InfoActivity two = start(InfoActivity.class, info(2));
        // View 2 lays its two pictures out in a row, one inside the root.
        ViewGroup row = (ViewGroup) content(two).getChildAt(0);
        assertEquals(0xAF000000, ((ColorDrawable) content(two).getBackground()).getColor());
        assertNotNull(((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) ((ImageView) row.getChildAt(1)).getDrawable()).getBitmap());
        row.getChildAt(1).performClick();
        assertTrue(two.isFinishing());

        InfoActivity touched = start(InfoActivity.class, info(1));
        // A single touch down at (5, 5) is enough to close the screen.
        touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(touched.isFinishing());

        // without the guide asset either view closes at once
        NoAssetsActivity bare = start(NoAssetsActivity.class, new Intent(app, NoAssetsActivity.class));
        // show is called on the view directly, because this activity finds no guide asset and
        // closes at once.
        new GuideInfoView(bare).show();
        assertTrue(bare.isFinishing());
        bare = start(NoAssetsActivity.class, new Intent(app, NoAssetsActivity.class));
        new Guide3DInfoView(bare).show();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void pushPictureShowsAndConfirmHandsTheMessageToThePushClient() throws Exception {
        // With invalid image data no longer allowed, decoding the junk file gives no bitmap, and
        // the screen must close.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture, no bitmap
        // the bound push service answers the message query (6) for message 42
        final PushData message = new PushData();
        message.id = 42;
        ComponentName service = new ComponentName(app, PushService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.nibiru.controller.service").setComponent(service), service,
                new RemoteCmd.Stub() {
                    public Bundle getData(int cmd, Bundle param) {
                        // Only the message query (6) for id 42 gets an answer; every other call
                        // returns null or does nothing.
                        return cmd == 6 && param.getInt("id") == 42 ? message.toBundle() : null;
                    }
                    public Bundle getBundleById(int cmd, long id) { return null; }
                    public Bundle[] getDataList(int cmd, Bundle param) { return null; }
                    public Bundle[] getBundles(int cmd) { return null; }
                    public void handleBundle(Bundle msg) { }
                    public void registerCallback(CallbackBase callback) { }
                    public void unregisterCallback(CallbackBase callback) { }
                    public boolean hasPermission(String permission) { return false; }
                });
        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        File png = write(new File(app.getCacheDir(), "42.png"), picture, null);
        // push_id 42 is the id the stub answers for, so confirming can fetch the message.
        Intent push = info(3).putExtra("push_path", png.getAbsolutePath()).putExtra("push_id", 42).putExtra("source", 1);

        InfoActivity shown = start(InfoActivity.class, push);
        assertEquals(0xAF000000, ((ColorDrawable) content(shown).getBackground()).getColor());
        // A width of 64 shows that the bitmap decoded from the written file is the one on screen.
        assertEquals(64, ((BitmapDrawable) ((ImageView) content(shown).getChildAt(0)).getDrawable()).getBitmap().getWidth());
        shown.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shown.isFinishing());
        // Confirming sends exactly one broadcast, and its data bundle rebuilds to message 42.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.nibiru.push.notification", sent.get(0).getAction());
        assertEquals(42, new PushData(sent.get(0).getBundleExtra("data")).id);

        // another key closes without confirming
        shown = start(InfoActivity.class, push);
        shown.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(shown.isFinishing());
        // The count is still 1, so the B press sent no broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // a file that is no picture, or no file, closes at once
        File junk = write(new File(app.getCacheDir(), "junk.png"), null, "not a picture");
        // Both the junk file and the missing path leave the screen finishing right after it is
        // started.
        assertTrue(start(InfoActivity.class, info(3).putExtra("push_path", junk.getPath())).isFinishing());
        assertTrue(start(InfoActivity.class, info(3).putExtra("push_path", png.getPath() + ".gone")).isFinishing());
    }

    @Test
    public void exitHintShowsTextTwiceForItsDelayAndBackOrCloseKeyGive101() throws Exception {
        // the hint as BackPressHandler starts it from the game on SELECT (select_force_exit=1)
        Activity game = start(Activity.class, new Intent(app, Activity.class));
        ControllerManager host = (ControllerManager) InstanceCache.getInstance(game);
        // Both switches are set so that SELECT in the game opens the hint instead of doing
        // something else.
        host.useExitHint = true;
        SdkConfig.getInstance().selectForceExit = true;
        assertTrue(host.getBackPressHandler().handleKey(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN));
        ShadowActivity.IntentForResult hint = shadowOf(game).getNextStartedActivityForResult();
        // The hint is started for a result with request code 65535, and the intent it carries is
        // reused below to start each hint.
        assertEquals(65535, hint.requestCode);
        String text = hint.intent.getStringExtra("textStr");

        // The time is taken before the hint starts, so the idle below measures from its creation.
        long created = SystemClock.uptimeMillis();
        ExitHintActivity shown = start(ExitHintActivity.class, hint.intent);
        for (int half = 0; half < 2; half++) {
            // Each of the two halves holds a TextView with the same text as the one passed in
            // textStr.
            TextView t = (TextView) ((ViewGroup) content(shown).getChildAt(half)).getChildAt(0);
            assertEquals(text, t.getText().toString());
        }
        // a margin: the windows the SDK adds (its mouse) may move Robolectric's clock a frame on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2900 - SystemClock.uptimeMillis()));
        // At 2.9 s after creation the hint is still open, and it has finished by 3.1 s, so it
        // closes somewhere between the two.
        assertFalse(shown.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown.isFinishing());

        ExitHintActivity back = start(ExitHintActivity.class, hint.intent);
        back.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        // Closing with BACK sets result code 101.
        assertEquals(101, shadowOf(back).getResultCode());

        // the close key from a gamepad, through the hint's own controller
        ExitHintActivity pad = start(ExitHintActivity.class, hint.intent);
        addPad(pad);
        // The manager fetched here belongs to the hint activity, so the pad key goes through the
        // hint's own controller and is consumed.
        assertTrue(InstanceCache.getInstance(pad).dispatchInputEvent(padKey(KeyEvent.KEYCODE_BUTTON_SELECT)));
        settle();
        assertTrue(pad.isFinishing());
        assertEquals(101, shadowOf(pad).getResultCode());
        // The game's manager is not tracked in started, so it is released here by hand.
        host.release();
    }
}
