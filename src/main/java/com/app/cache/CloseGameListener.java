/*
 * Negative-button handler of the pending-game dialog, which only dismisses the dialog.
 */
package com.app.cache;

import android.content.DialogInterface;

final class CloseGameListener implements DialogInterface.OnClickListener {
    CloseGameListener(DriverChecker checker) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
