package com.app.cache;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import com.download.task.PushData;
import com.download.task.PushPkgUnit;

final class OpenApkThread extends Thread {
    private OpenApkClickListener host;
    private final PushData item;

    OpenApkThread(OpenApkClickListener host, PushData item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        if (this.host.host.host == null) {
            return;
        }
        final File file = new File(PushPkgUnit.getApkPath(this.host.host.context, this.item));
        if (file.exists() && this.host.host.host != null) {
            this.host.host.host.runOnUiThread(new Runnable() {
                public final void run() {
                    if (file != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OpenApkThread.this.host.host.context.startActivity(intent);
                    }
                }
            });
        }
    }
}
