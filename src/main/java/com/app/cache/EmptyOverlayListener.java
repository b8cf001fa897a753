package com.app.cache;

import com.download.task.PushData;
import com.download.task.TaskListener2;

/**
 * No-op listener: both callbacks ignore the data, including null.
 */
public class EmptyOverlayListener implements TaskListener2 {
    @Override
    public final void setData(PushData data) {

    }

    @Override
    public final void detachListener(PushData data) {

    }
}
