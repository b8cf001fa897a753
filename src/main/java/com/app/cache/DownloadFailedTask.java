package com.app.cache;

import android.widget.Toast;

final class DownloadFailedTask implements Runnable {
    private DriverDownloadThread task;

    DownloadFailedTask(DriverDownloadThread task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.listener.host.progressDialog != null) {
            this.task.listener.host.progressDialog.dismiss();
        }
        Toast.makeText(this.task.listener.host.context, this.task.listener.host.downloadFailedText, Toast.LENGTH_LONG).show();
    }
}
