package com.app.cache;

import android.content.DialogInterface;

import com.download.task.PushData;

final class OpenApkClickListener implements DialogInterface.OnClickListener {
    DriverChecker host;
    private final PushData item;

    OpenApkClickListener(DriverChecker host, PushData pd) {
        this.host = host;
        this.item = pd;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        new OpenApkThread(this, this.item).start();
    }
}
