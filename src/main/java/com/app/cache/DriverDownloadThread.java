/*
 * Worker thread started from the install button. It copies the bundled driver APK out of assets
 * off the calling thread, then posts either the install task or the failure toast through the
 * host.
 */
package com.app.cache;

final class DriverDownloadThread extends Thread {
    InstallClickListener listener;

    DriverDownloadThread(InstallClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        int noHost;
        if (this.listener.checker.extractApkFromAssets()) {
            if (this.listener.checker.host == null) {
                noHost = 1;
            } else {
                noHost = 0;
            }
            // Install runs only when extraction succeeded, a host exists and the file really is on
            // disk; anything else falls through to the failure path.
            if (noHost == 0 && this.listener.checker.apkFile != null && this.listener.checker.apkFile.exists() && this.listener.checker.host != null) {
                this.listener.checker.host.runOnUiThread(new InstallReadyTask(this));
                return;
            }
        }
        if (this.listener.checker.host == null) {
            noHost = 1;
        } else {
            noHost = 0;
        }
        // With no host nothing can be posted, so the failure passes without a message.
        if (noHost != 0 || this.listener.checker.host == null) {
            return;
        }
        this.listener.checker.host.runOnUiThread(new DownloadFailedTask(this));
    }
}
