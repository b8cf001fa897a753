package com.app.cache;

final class DriverDownloadThread extends Thread {
    InstallClickListener listener;

    DriverDownloadThread(InstallClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        int i;
        if (this.listener.host.extractApkFromAssets()) {
            if (this.listener.host.host == null) {
                i = 1;
            } else {
                i = 0;
            }
            if (i == 0 && this.listener.host.apkFile != null && this.listener.host.apkFile.exists() && this.listener.host.host != null) {
                this.listener.host.host.runOnUiThread(new InstallReadyTask(this));
                return;
            }
        }
        if (this.listener.host.host == null) {
            i = 1;
        } else {
            i = 0;
        }
        if (i != 0 || this.listener.host.host == null) {
            return;
        }
        this.listener.host.host.runOnUiThread(new DownloadFailedTask(this));
    }
}
