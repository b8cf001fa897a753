/*
 * Positive-button handler of the pending-game dialog. It dismisses the dialog and starts a thread
 * that opens the APK for the pushed item.
 */
package com.app.cache;

import android.content.DialogInterface;

import com.download.task.PushData;

final class OpenApkClickListener implements DialogInterface.OnClickListener {
    DriverChecker checker;
    private final PushData item;

    OpenApkClickListener(DriverChecker checker, PushData pd) {
        this.checker = checker;
        this.item = pd;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        new OpenApkThread(this, this.item).start();
    }
}
