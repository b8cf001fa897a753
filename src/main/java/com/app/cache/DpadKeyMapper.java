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
     * Returns null for codes outside 0..255 or with no mapping, so callers must check.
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
        // Each call rebuilds the table. Keys 97 and 109 both give BACK, and key 108 depends on
        // isTv. Mode 1 turns on fast mode.
        enabled = true;
        Arrays.fill(keyMap, 0);
        keyMap[20] = KeyEvent.KEYCODE_DPAD_DOWN;
        keyMap[19] = KeyEvent.KEYCODE_DPAD_UP;
        keyMap[21] = KeyEvent.KEYCODE_DPAD_LEFT;
        keyMap[22] = KeyEvent.KEYCODE_DPAD_RIGHT;
        keyMap[99] = KeyEvent.KEYCODE_DPAD_CENTER;
        keyMap[108] =
                SdkConfig.getInstance().isTv
                        ? KeyEvent.KEYCODE_MENU
                        : KeyEvent.KEYCODE_ENTER;
        keyMap[97] = KeyEvent.KEYCODE_BACK;
        keyMap[109] = KeyEvent.KEYCODE_BACK;
        keyMap[98] = KeyEvent.KEYCODE_ENTER;
        keyMap[3] = KeyEvent.KEYCODE_HOME;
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
