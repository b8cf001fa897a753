/*
 * Translates gamepad key codes into standard navigation key events through a 256-entry table that
 * setStatus fills and translateKey reads. setStatus also marks the mapper connected and records
 * fast mode. Through the host it flags dpad start in screenInfo and turns cursor mode off. stop
 * clears both flags and makes the same host calls.
 */
package com.app.cache;

import android.util.Log;
import android.view.KeyEvent;

import com.download.task.SdkConfig;

import java.util.Arrays;

/**
 * Gamepad key translation helper.
 */
final class DpadKeyMapper implements ControllerStatus {

    private ControllerManager host;

    private int[] keyMap = new int[256];
    private boolean enabled = false;
    private boolean fastMode = false;

    public DpadKeyMapper(ControllerManager host) {
        this.host = host;
    }

    /**
     * Returns null for codes outside 0..255 and for unmapped codes, which covers every code until
     * setStatus first fills the table. The event keeps the incoming action.
     */
    public final KeyEvent translateKey(BitUpdate e) {
        final int keyCode = e.getKeyCode();
        if (keyCode < 0 || keyCode >= 256) {
            return null;
        }
        int trans = keyMap[keyCode];
        if (trans <= 0) {
            return null;
        }
        return BitUpdate.obtainKeyEvent(e.getAction(), trans);
    }

    @Override
    public final void setStatus(int mode) {
        // Each call rebuilds the table. BUTTON_B and BUTTON_SELECT both give BACK, and BUTTON_START
        // depends on isTv. Mode 1 turns on fast mode.
        enabled = true;
        Arrays.fill(keyMap, 0);
        keyMap[KeyEvent.KEYCODE_DPAD_DOWN] = KeyEvent.KEYCODE_DPAD_DOWN;
        keyMap[KeyEvent.KEYCODE_DPAD_UP] = KeyEvent.KEYCODE_DPAD_UP;
        keyMap[KeyEvent.KEYCODE_DPAD_LEFT] = KeyEvent.KEYCODE_DPAD_LEFT;
        keyMap[KeyEvent.KEYCODE_DPAD_RIGHT] = KeyEvent.KEYCODE_DPAD_RIGHT;
        keyMap[KeyEvent.KEYCODE_BUTTON_X] = KeyEvent.KEYCODE_DPAD_CENTER;
        keyMap[KeyEvent.KEYCODE_BUTTON_START] =
                SdkConfig.getInstance().isTv
                        ? KeyEvent.KEYCODE_MENU
                        : KeyEvent.KEYCODE_ENTER;
        keyMap[KeyEvent.KEYCODE_BUTTON_B] = KeyEvent.KEYCODE_BACK;
        keyMap[KeyEvent.KEYCODE_BUTTON_SELECT] = KeyEvent.KEYCODE_BACK;
        keyMap[KeyEvent.KEYCODE_BUTTON_C] = KeyEvent.KEYCODE_ENTER;
        keyMap[KeyEvent.KEYCODE_HOME] = KeyEvent.KEYCODE_HOME;
        Log.v("DPAD",
                "dpad start mode: "
                        + mode + " context: " + (host != null ? host.hostContext : null));
        fastMode = mode == 1;
        if (host != null && host.screenInfo != null) {
            host.screenInfo.setDpadStart(enabled);
            host.setCursorMode(false);
        }
    }

    @Override
    public final boolean isConnected() {
        return enabled;
    }

    public final void stop() {
        // The table is left filled, so translateKey keeps mapping after stop; only isConnected and
        // isFastMode change.
        enabled = false;
        fastMode = false;
        if (host != null && host.screenInfo != null) {
            host.screenInfo.setDpadStart(enabled);
            host.setCursorMode(false);
        }
    }

    public final boolean isFastMode() {
        return fastMode;
    }
}
