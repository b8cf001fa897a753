/*
 * Resolves a pushed game's APK path on a worker thread. If the file exists and a host is present,
 * it posts a task that launches the system's package-archive viewer for that file. If the file is
 * absent nothing happens and no message is shown.
 */
package com.app.cache;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import com.download.task.PushData;
import com.download.task.PushPkgUnit;

final class OpenApkThread extends Thread {
    private OpenApkClickListener listener;
    private final PushData item;

    OpenApkThread(OpenApkClickListener listener, PushData item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public final void run() {
        if (this.listener.checker.host == null) {
            return;
        }
        final File file = new File(PushPkgUnit.getApkPath(this.listener.checker.context, this.item));
        if (file.exists() && this.listener.checker.host != null) {
            this.listener.checker.host.runOnUiThread(new Runnable() {
                public final void run() {
                    if (file != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        // The new-task flag lets the launch work from a non-Activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OpenApkThread.this.listener.checker.context.startActivity(intent);
                    }
                }
            });
        }
    }
}
