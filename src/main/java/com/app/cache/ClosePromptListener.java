/*
 * Negative-button handler of the driver install dialog; it dismisses the dialog and ignores the
 * checker it receives.
 */
package com.app.cache;

import android.content.DialogInterface;

final class ClosePromptListener implements DialogInterface.OnClickListener {
    ClosePromptListener(DriverChecker checker) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
