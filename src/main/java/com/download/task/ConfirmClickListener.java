/*
 * Positive-button handler for the exit dialog that UpdateManager's progress dialog opens on Back.
 * It closes both dialogs, cancels the pending download through the callback and reports code 8 for
 * it, and finishes the hosting Activity. For a type 5 push marked non-cancellable it also kills
 * the process. It then resets the manager's pending state.
 */
package com.download.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Process;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

	private UpdateManager manager = null;
	
	ConfirmClickListener(UpdateManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInt, int index) {
		dialogInt.dismiss();
		if (manager.progressDialog != null) {
			manager.progressDialog.dismiss();
			manager.progressDialog = null;
		}
		if (manager.pendingInfo != null) {
			manager.callback.cancelDownload(manager.pendingInfo);
			if (manager.pushManager != null) {
				manager.pushManager.notifyProgress(manager.pendingInfo.id, 8);
			}
		}
		if (manager.context != null && manager.context instanceof Activity) { 
            ((Activity) manager.context).finish();
        }
		if (manager.pendingInfo != null && manager.pendingInfo.type == 5) {
			if (!manager.canCancel) {
	            Process.killProcess(Process.myPid());
			}
		}
        manager.pendingInfo = null;
        manager.canCancel = true;
	}
}
