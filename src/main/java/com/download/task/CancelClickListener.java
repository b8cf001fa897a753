/*
 * Negative-button handler that only dismisses its dialog; the manager passed in is ignored.
 */
package com.download.task;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	CancelClickListener(UpdateManager manager) {
	}
	
	@Override
	public final void onClick(DialogInterface dialogInt, int index) {
		dialogInt.dismiss();
	}
}
