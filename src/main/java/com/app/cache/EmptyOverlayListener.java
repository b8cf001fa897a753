/*
 * Receives download callback notifications and ignores them, since setData and cancelDownload both
 * have empty bodies.
 */
package com.app.cache;

import com.download.task.PushData;
import com.download.task.UpdateDownloadCallback;

public class EmptyOverlayListener implements UpdateDownloadCallback {
    @Override
    public final void setData(PushData data) {

    }

    @Override
    public final void cancelDownload(PushData data) {

    }
}
