/*
 * Runnable posted once the driver APK is on disk. It closes the spinner and asks the system to
 * view the file with the Android package-archive MIME type.
 */
package com.app.cache;

import android.content.Intent;
import android.net.Uri;

final class InstallReadyTask implements Runnable {
    private DriverDownloadThread task;

    InstallReadyTask(DriverDownloadThread task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.listener.checker.progressDialog != null) {
            this.task.listener.checker.progressDialog.dismiss();
        }
        // If apkFile is null only the spinner closes and nothing is launched.
        if (this.task.listener.checker.apkFile != null) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(this.task.listener.checker.apkFile), "application/vnd.android.package-archive");
            // The new-task flag is needed because the checker's context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.task.listener.checker.context.startActivity(intent);
        }
    }
}
