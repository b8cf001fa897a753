/*
 * Shows how a game uses the controller API. onCreate takes the shared controller from
 * InstanceCache, registers the activity as every listener, turns on touch simulation and binds the
 * driver service. The lifecycle callbacks then pass pause, resume and destroy to the controller.
 * Key and generic motion events go to the controller first and reach the framework only when it
 * does not take them. Each listener callback prints what it receives.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.app.cache.AccEvent;
import com.app.cache.AccelListener;
import com.app.cache.BitUpdate;
import com.app.cache.ControllerDevice;
import com.app.cache.ControllerException;
import com.app.cache.ControllerKeyListener;
import com.app.cache.ControllerManager;
import com.app.cache.ControllerStateListener;
import com.app.cache.GamepadController;
import com.app.cache.GyroEvent;
import com.app.cache.GyroListener;
import com.app.cache.InstanceCache;
import com.app.cache.StickListener;

/**
 * A game's activity as a game writes it: it gets the controller, sets its listeners, binds the
 * driver service, forwards its input events to the SDK and turns on touch simulation.
 */
public class ExampleGameActivity extends Activity implements ControllerKeyListener, StickListener,
        ControllerStateListener, GamepadController.ServiceReadyListener, AccelListener, GyroListener {
    private GamepadController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is looked up by this activity; ControllerManager.releaseService later
        // removes its entry by the same context.
        controller = InstanceCache.getInstance(this);
        // All listeners are set before bindService, so a connection result reported during binding
        // already finds them.
        controller.setKeyListener(this);
        controller.setMotionListener(this);
        controller.setConnectionListener(this);
        controller.setServiceReadyListener(this);
        ((ControllerManager) controller).setAccListener(this);
        ((ControllerManager) controller).setGyroListener(this);
        // With touch simulation on, the controller can show its own cursor instead of the SDK's
        // overlay.
        controller.setTouchEnabled(true);
        try {
            // In ControllerManager this throws only for a null context. A false return, meaning
            // the connect failed at once, is not checked here.
            controller.bindService(this);
        } catch (ControllerException e) {
            say("bind failed: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unpausing posts ResumeTask, so the resume work runs on a later turn of the main loop.
        controller.setPaused(false);
    }

    @Override
    protected void onPause() {
        // Pausing first dismisses driver dialogs while the activity is still in front. From then
        // on dispatchInputEvent refuses events.
        controller.setPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // release marks the controller released at once and posts its teardown to the main looper.
        controller.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchInputEvent returns false for a null event, while paused, or while disabled, so
        // the event then falls through to the framework.
        return controller.dispatchInputEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Stick events follow the same rule as keys: the controller first, the framework only if
        // it declines.
        return controller.dispatchInputEvent(event) || super.dispatchGenericMotionEvent(event);
    }

    public GamepadController getController() {
        return controller;
    }

    private static void say(String text) {
        System.out.println("game: " + text);
    }

    @Override
    public void onControllerServiceReady(boolean isReady) {
        say("controller service ready: " + isReady);
    }

    @Override
    public void onControllerKeyDown(int player, int keyCode, BitUpdate event) {
        say("player " + player + " key down " + keyCode);
    }

    @Override
    public void onControllerKeyUp(int player, int keyCode, BitUpdate event) {
        say("player " + player + " key up " + keyCode);
    }

    @Override
    public void onLeftStickChanged(int player, float x, float y) {
        say("player " + player + " left stick " + x + ", " + y);
    }

    @Override
    public void onRightStickChanged(int player, float x, float y) {
        say("player " + player + " right stick " + x + ", " + y);
    }

    @Override
    public void onControllerStateChanged(int player, int state, ControllerDevice device) {
        say("player " + player + " state " + state + " " + device.getDevice().getName());
    }

    @Override
    public void onControllerAccEvent(int player, AccEvent event) {
        say("player " + player + " accelerometer " + event.getAxis(0) + ", " + event.getAxis(1) + ", " + event.getAxis(2));
    }

    @Override
    public void onControllerGyroEvent(int player, GyroEvent event) {
        say("player " + player + " gyroscope " + event.getGyro(0) + ", " + event.getGyro(1) + ", " + event.getGyro(2));
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        say("bluetooth state " + state);
    }
}
