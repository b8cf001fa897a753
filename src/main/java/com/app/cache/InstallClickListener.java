package com.app.cache;

import android.content.DialogInterface;

final class InstallClickListener implements DialogInterface.OnClickListener {
    DriverChecker host;

    InstallClickListener(DriverChecker host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.host.progressDialog != null && this.host.progressDialog.isShowing()) {
            this.host.progressDialog.dismiss();
        }
        this.host.progressDialog = DriverChecker.createProgressDialog(this.host.context, this.host.downloadingText);
        this.host.progressDialog.show();
        new DriverDownloadThread(this).start();
    }
}
