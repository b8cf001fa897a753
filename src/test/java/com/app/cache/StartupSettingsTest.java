/*
 * Robolectric tests that start a ConfiguredGame with given nibirusdk.config lines and get its
 * ControllerManager through InstanceCache. They check what each setting turns on at start: the
 * guide on the first resume, the connect prompt once a driver unit binds, the mouse, the player
 * lock and the full-screen flag in the screen info bundle. Every manager that start makes is kept
 * in a list, released after each test, and then the main looper is drained. Static state that
 * outlives a game (guideShown, lastInfoClosedAt, InfoActivity.active, the device store) is reset
 * before the games that depend on it.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.app.stubs.StandInDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What nibirusdk.config starts in a game: the guide on the first resume, the connect prompt, the
 * mouse, locked players and the full-screen flag.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupSettingsTest {
    /**
     * Every manager made by start, including several per test, so releaseAll can release games a
     * test left running.
     */
    private final List<ControllerManager> started = new ArrayList<ControllerManager>();
    private ConfiguredGame game;
    private ControllerManager cm;

    /**
     * Condition polled by waitFor until it holds or time runs out.
     */
    interface Check {
        boolean ok();
    }

    @After
    public void releaseAll() {
        for (ControllerManager c : started) {
            // Releasing posts work to the main looper, so the looper is idled once all are
            // released, before the next test starts.
            c.release();
        }
        ShadowLooper.idleMainLooper();
    }

    /** A game with these config lines, and its SDK as InstanceCache gives it. */
    private void start(String config) {
        // The config is a static field that the game reads during setup, so it has to be set
        // before buildActivity.
        ConfiguredGame.config = config;
        game = Robolectric.buildActivity(ConfiguredGame.class).setup().get();
        cm = (ControllerManager) InstanceCache.getInstance(game);
        started.add(cm);
    }

    /**
     * Up to 300 rounds of a 10 ms sleep plus 10 ms of main-looper time, about 3 s in all; the
     * final assert makes a timeout fail the test.
     */
    private static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(check.ok());
    }

    /** Binds the driver's unit as a passed validation would. */
    private void bind(StandInDriver driver) {
        // Takes the first service that answers StandInDriver.ACTION, so StandInDriver.install must
        // have run first or get(0) throws.
        ResolveInfo info = game.getPackageManager()
                .queryIntentServices(new Intent(StandInDriver.ACTION), 0).get(0);
        // Binds the unit straight through the service manager, skipping validation, then idles so
        // the bind callbacks run.
        cm.serviceManager.bindUnit(new ServiceUnit(StandInDriver.ACTION, info));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void guideShowsOnceOnTheFirstResumeWhenSet() {
        // guideShown is static; it is cleared so a guide shown by an earlier game does not hide
        // this one.
        ControllerManager.guideShown = false;
        start("");
        assertFalse(cm.guide.isShowing());
        cm.setPaused(false);
        ShadowLooper.idleMainLooper();
        assertTrue(cm.guide.isShowing());
        cm.guide.hide();
        // A second pause and resume in the same game shows nothing, so the guide appears only on
        // the first resume.
        cm.setPaused(true);
        cm.setPaused(false);
        ShadowLooper.idleMainLooper();
        assertFalse(cm.guide.isShowing());

        ControllerManager.guideShown = false;
        // With auto_show_guide=0 the first resume shows no guide, even though guideShown was
        // cleared.
        start("auto_show_guide=0");
        cm.setPaused(false);
        ShadowLooper.idleMainLooper();
        assertFalse(cm.guide.isShowing());
    }

    @Test
    public void connectPromptWhenTheDriverIsReadyAndNoControllerIsConnected() throws Exception {
        // no SDK screen just closed, and no pad left by earlier tests
        ControllerManager.lastInfoClosedAt = 0;
        InfoActivity.active = false;
        DeviceStore.getInstance().updateDevices(new ArrayList());
        // the driver app's screen that answers its action
        ComponentName screen = new ComponentName(StandInDriver.PACKAGE, "com.nibiru.Home");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registers an activity for the driver package with a filter for its action, so the
        // prompt's positive button has a screen to start.
        shadowOf(pm).addActivityIfNotPresent(screen);
        shadowOf(pm).addIntentFilterForActivity(screen, new IntentFilter(StandInDriver.ACTION));

        start("auto_check_conn=1");
        bind(StandInDriver.install(game.getApplication()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button starts the driver's screen, which the game's shadow reports as its
        // next started activity.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen, shadowOf(game).getNextStartedActivity().getComponent());

        // Nothing with a controller connected, or with the setting off.
        start("auto_check_conn=1");
        StandInDriver driver = StandInDriver.install(game.getApplication());
        driver.connectPad("11:22", "Pad One", 20, 1, null);
        bind(driver);
        start("");
        bind(StandInDriver.install(game.getApplication()));
        // The latest dialog is still the first prompt, so neither the game with a pad connected
        // nor the game without the setting showed one.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startUpSettingsShowTheMouseLockPlayersAndSetFullScreen() throws Exception {
        // the shipped config has no use_btn_start=1, so SdkConfig turns auto_load_mouse on
        start("");
        // The mouse is shown asynchronously after start, so it is polled for.
        waitFor(new Check() {
            public boolean ok() {
                return cm.isMouseShown();
            }
        });
        assertFalse(cm.isLocked());
        // Without full_screen_mode in the config, the bundle reports full screen.
        assertTrue(cm.screenInfo.copyBundle().getBoolean("is_full_screen"));

        start("use_btn_start=1\nlock_player=1\nfull_screen_mode=0");
        // Gives the startup work time to run, since the asserts below expect things not to have
        // happened.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        assertFalse(cm.isMouseShown());
        assertTrue(cm.isLocked());
        assertFalse(cm.screenInfo.copyBundle().getBoolean("is_full_screen"));
        // After connect with true, the bundle reports full screen even though full_screen_mode=0
        // turned it off at start.
        cm.connect(game, true);
        assertTrue(cm.screenInfo.copyBundle().getBoolean("is_full_screen"));
    }
}
