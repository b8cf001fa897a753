/*
 * Holds a command in ConfigStore's extras bundle. One constructor stores a code under "cmd"; the
 * other wraps a received bundle and marks itself invalid when "cmd" is missing or negative.
 * buildStickEvent turns the stored device id, action (default 3) and axis values into a
 * MotionEvent.
 */
package com.app.cache;

import android.os.Bundle;
import android.view.MotionEvent;

public final class StickCommand extends ConfigStore {
    public StickCommand(int code) {
        extras.putInt("cmd", code);
    }

    public StickCommand(Bundle bundle) {
        super(bundle);
        int code = -1;
        code = extras.getInt("cmd", code);
        if (code < 0) {
            valid = false;
        }
    }

    public final int getCommand() {
        if (extras == null) return -1;
        return extras.getInt("cmd", -1);
    }

    public final MotionEvent buildStickEvent() {
        return ChannelConfig.buildMotionEvent(extras.getInt("device_id", -1),
                                extras.getInt("stick_action", 3),
                                extras.getFloatArray("stick_axis_value"));
    }
}
