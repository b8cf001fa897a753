/*
 * Runnable posted after the driver APK could not be prepared: it closes the checker's spinner if
 * one exists and shows the failure text as a long toast.
 */
package com.app.cache;

import android.widget.Toast;

final class DownloadFailedTask implements Runnable {
    private DriverDownloadThread task;

    DownloadFailedTask(DriverDownloadThread task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.listener.checker.progressDialog != null) {
            this.task.listener.checker.progressDialog.dismiss();
        }
        Toast.makeText(this.task.listener.checker.context, this.task.listener.checker.downloadFailedText, Toast.LENGTH_LONG).show();
    }
}
