/*
 * Positive-button handler of the driver install dialog. It dismisses the dialog, swaps any showing
 * spinner for a new downloading spinner and starts the extraction thread.
 */
package com.app.cache;

import android.content.DialogInterface;

final class InstallClickListener implements DialogInterface.OnClickListener {
    DriverChecker checker;

    InstallClickListener(DriverChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A spinner still showing from an earlier click is closed first, so the checker holds only
        // the new one.
        if (this.checker.progressDialog != null && this.checker.progressDialog.isShowing()) {
            this.checker.progressDialog.dismiss();
        }
        this.checker.progressDialog = DriverChecker.createProgressDialog(this.checker.context, this.checker.downloadingText);
        this.checker.progressDialog.show();
        new DriverDownloadThread(this).start();
    }
}
