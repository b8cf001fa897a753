/*
 * Drives the user-facing side of pushed app updates: offering an update, showing download progress
 * and launching the system installer. A push broadcast, listened for only when forceUpdate is set,
 * or showUpdateDialog sets pendingInfo. If the package unit already holds the APK, installApk
 * runs; otherwise showProgressDialog hands the push to the callback, and handleDownloadEvent
 * updates the dialog until completion calls installApk. pendingInfo, canCancel and the three
 * dialogs are shared by these paths and the listener classes, and release must be called to
 * unregister the receivers the constructor registered.
 */
package com.download.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.app.cache.PlatformUtil;
import com.app.cache.ConfigStore;
import com.app.cache.Logger;

import java.io.File;

final class UpdateManager {
	
	UpdateDownloadCallback callback = null;
	Context context = null;
	private PushReceiver pushReceiver = null;
	private PackageReceiver packageReceiver = null;
	/**
	 * The push currently offered or downloading; handleDownloadEvent ignores events whose token
	 * differs from its key.
	 */
	PushData pendingInfo = null;
	ProgressDialog progressDialog = null;
	TaskManager pushManager = null;
	/**
	 * When false, cancelling a type 5 push finishes the Activity and kills the process.
	 * showUpdateDialog sets it to false, and the confirm and cancel handlers reset it to true.
	 */
	boolean canCancel = true;
	boolean forceUpdate = false;
	Dialog updateDialog = null;
	Dialog exitDialog = null;
    PushData installingInfo = null;
	
    public UpdateManager(Context ctx, UpdateDownloadCallback listener, TaskManager pm, boolean isForce) {
    	this.context = ctx;
    	this.callback = listener;
    	this.pushManager = pm;
    	this.forceUpdate = isForce;
    	// The push receiver exists only for forced updates, while package add and remove events
    	// are always watched.
    	if (forceUpdate && pushReceiver == null) {
    		pushReceiver = new PushReceiver();
    		ctx.registerReceiver(pushReceiver, new IntentFilter("com.nibiru.push.notification"));
    	}
    	if (packageReceiver == null) {
    		packageReceiver = new PackageReceiver();
    		IntentFilter itf = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    		itf.addDataScheme("package");
    		itf.addAction(Intent.ACTION_PACKAGE_REMOVED);
    		ctx.registerReceiver(packageReceiver, itf);
    	}
    }
	
    /**
     * Undoes the constructor: both receivers are unregistered on the stored context, and only
     * dialogs still showing are dismissed and cleared.
     */
    public final void release() {
    	if (pushReceiver != null) {
    		context.unregisterReceiver(pushReceiver);
    		pushReceiver = null;
    	}
    	if (packageReceiver != null) {
    		context.unregisterReceiver(packageReceiver);
    		packageReceiver = null;
    	}
    	if (updateDialog != null && updateDialog.isShowing()) {
    		updateDialog.dismiss();
    		updateDialog = null;
    	}
    	if (exitDialog != null && exitDialog.isShowing()) {
    		exitDialog.dismiss();
    		exitDialog = null;
    	}
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
    public final void installApk(PushData data) {
    	if (data == null || pushManager == null) {
    		Log.e("UpdateManager", "WHY PUSH DATA IS NULL BEFORE INSTALLATION");
    		return;
    	}
    	if (context == null) {
    		Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
    		return;
    	}
		Logger.verbose("PREPARE TO INSTALL APK: " + data.filePath);
        PushPkgUnit pkgUnit = pushManager.getPkgUnit(data.belongPkg);
        if (pkgUnit == null) {
			Log.e("MSG", "pkg unit is null");
        	return;
        }
        // A missing path, or one under 3 characters, is rebuilt from the unit's directory and the
        // push id, so fileDir must end with a separator; e.g. directory "/d/" and id 7 give
        // "/d/7.apk".
        if (data.filePath == null || data.filePath.length() < 3) {
        	File f = new File(pkgUnit.fileDir + data.id + ".apk");
        	data.filePath = f.getAbsolutePath();
        }
		File apkFile = new File(data.filePath);
		// Only an existing file that PushPkgUnit accepts is installed: permissions are set on the
		// file and its folder, installingInfo records the push, and progress code 9 is reported
		// after the install screen is launched.
		if (apkFile.exists() && PushPkgUnit.isApkValid(data, apkFile)) {
			Logger.error("PREPARE INTSLL APK: " + apkFile.getAbsolutePath());
			DownloadFileTask.setPermissions(apkFile.getParentFile());
			DownloadFileTask.setPermissions(apkFile);
			installingInfo = data;
			Uri uri = Uri.fromFile(apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
			if (pushManager != null) {
				pushManager.notifyProgress(data.id, 9);
			}
		} else {
			// A missing or rejected file is deleted and the push is offered again through the
			// progress dialog, requesting canCancel false.
			Logger.error("APK FILE PATH INVALID: " + data.filePath);
		    apkFile.delete();
		    showProgressDialog(data, false);
		}
    }
    
    /**
     * Replaces any open dialog with a horizontal progress dialog for info. canCancel is adopted
     * only when info differs from pendingInfo, so a call from showUpdateDialog's confirm button
     * keeps the false set there, because pendingInfo is already info. If an earlier progress
     * dialog is still showing, pendingInfo is cleared first, which forces the new value to be
     * taken.
     */
    public final void showProgressDialog(PushData info, boolean canCancel) {
        if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
        	pendingInfo = null;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
        	updateDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
        	exitDialog.dismiss();
        }
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(ConfigStore.getDialogText(context, 2));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		// Every key is consumed, so no key closes this dialog. Back, on key down only, closes the
		// other dialogs and opens an exit dialog whose yes button runs ConfirmClickListener and
		// whose cancel button only dismisses it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// back key asks whether to abort the download and leave
						if (updateDialog != null && updateDialog.isShowing()) {
							updateDialog.dismiss();
						}
						if (exitDialog != null && exitDialog.isShowing()) {
							exitDialog.dismiss();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(ConfigStore.getDialogText(context, 0));
						builder.setTitle(ConfigStore.getDialogText(context, 11));
						builder.setCancelable(false);
						DialogInterface.OnClickListener confirmListener = new ConfirmClickListener(UpdateManager.this);
						DialogInterface.OnClickListener cancelListener = new CancelClickListener(UpdateManager.this);
						builder.setPositiveButton(android.R.string.yes, confirmListener);
				        builder.setNegativeButton(android.R.string.cancel, cancelListener);
				        exitDialog = builder.create();
				        if (forceUpdate) {
							exitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						}
				        exitDialog.show();
					}
			        return true;
				}
				return true;
			}
		});
		// For forced updates the windows use the system alert type, so they can appear without an
		// Activity window.
		if (forceUpdate) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		progressDialog = dialog;
		if (pendingInfo != info) {
			pendingInfo = info;
			this.canCancel = canCancel;
		}
		dialog.show();
		if (callback != null) {
			callback.setData(pendingInfo);
		}
    }
    
    /**
     * @param event download progress event
     * @return true if dialog's event, false if not
     */
    public final boolean handleDownloadEvent(DownloadFileTask event) {
        // Returns false, leaving the event to other handlers, unless the progress dialog is
        // showing and the event carries the pending push's key with task id 3. Any other state of
        // a matching event is swallowed with true.
        if (progressDialog == null || !progressDialog.isShowing()) return false;
        if (pendingInfo == null) return false;
        if (!TextUtils.equals(pendingInfo.getKey(), event.token) || event.taskId != 3) return false;
        // States 101 and 102 set the message text: text 4 for push types 4 and 5, text 3
        // otherwise. Only 102 also moves the bar to event.percent.
        if (event.state == 101) {
        	if (pendingInfo.type == 5 || pendingInfo.type == 4) {
            	progressDialog.setMessage(ConfigStore.getDialogText(context, 4));
        	} else {
            	progressDialog.setMessage(ConfigStore.getDialogText(context, 3));
        	}
        	return true;
        } else if (event.state == 102) {
        	if (pendingInfo.type == 5 || pendingInfo.type == 4) {
            	progressDialog.setMessage(ConfigStore.getDialogText(context, 4));
        	} else {
            	progressDialog.setMessage(ConfigStore.getDialogText(context, 3));
        	}
        	progressDialog.setProgress(event.percent);
        	return true;
    	} else if (event.state == 103) {
    		progressDialog.dismiss();
    		pendingInfo.filePath = event.filePath;
			installApk(pendingInfo);
    		return true;
    	} else if (event.state == -2 || event.state == -3) {
    		progressDialog.dismiss();
    		pendingInfo = null;
    		Toast.makeText(context, ConfigStore.getDialogText(context, 1), Toast.LENGTH_LONG).show();
    		return true;
    	}
    	return true;
    }
    
    /**
     * Offers info in a fresh dialog after closing any other; the push becomes pendingInfo with
     * canCancel false before the user chooses.
     */
    final void showUpdateDialog(PushData info, boolean isSilent) {
    	if (updateDialog != null && updateDialog.isShowing()) {
    		updateDialog.dismiss();
    	}
    	if (exitDialog != null && exitDialog.isShowing()) {
    		exitDialog.dismiss();
    	}
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	String tmp = info.fullContent;
    	// A fullContent longer than 5 characters is reformatted: newlines are removed, ';' and ':'
    	// become line breaks, and spaces are stripped unless the language code is 3. For example,
    	// "A: b;c" becomes "A", "b" and "c" on separate lines. Otherwise the short content is
    	// shown.
    	if (tmp == null || tmp.length() <= 5) {
	    	tmp = info.content;
    	} else {
    		tmp = tmp.replace("\n", "");
    		tmp = tmp.replace(";", "\n");
    		tmp = tmp.replace(":", "\n");
    		if (PlatformUtil.getLanguage(context, true) != 3) {
	    		tmp = tmp.replace(" ", "");
    		}
    	}
    	builder.setMessage(tmp);
    	builder.setTitle(info.title);
    	builder.setCancelable(false);
    	pendingInfo = info;
    	canCancel = false;
    	// Yes installs the APK the package unit already holds, or else opens the progress dialog.
    	// It does nothing if the push or its unit is gone.
    	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public final void onClick(DialogInterface arg0, int arg1) {
    	        arg0.dismiss();
    	        if (pendingInfo == null) return;
    	        if (pushManager == null) return;
    	        PushPkgUnit pkgUnit = pushManager.getPkgUnit(pendingInfo.belongPkg);
    	        if (pkgUnit == null) {
    				Log.e("MSG", "pkg unit is null");
    	        	return;
    	        }
                if (pkgUnit.hasApk(pendingInfo)) {
                    installApk(pendingInfo);
                } else {
                    showProgressDialog(pendingInfo, canCancel);
                } 
    	    }
    	};
    	// Cancel reports the push to the callback. A type 5 push still marked non-cancellable ends
    	// the Activity and the process; otherwise the state is just reset.
    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public final void onClick(DialogInterface arg0, int arg1) {
    	        arg0.dismiss();
    	        callback.cancelDownload(pendingInfo);
    	        if (pendingInfo != null && pendingInfo.type == 5) {
					if (!canCancel) {
		                if (context != null && context instanceof Activity) { 
		    	            ((Activity) context).finish();
		                }
		                Process.killProcess(Process.myPid());
					}
    	        }
    	        pendingInfo = null;
    	        canCancel = true;
    	    }
    	};
        builder.setPositiveButton(ConfigStore.getDialogText(context, 8), confirmListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        updateDialog = builder.create();
        if (forceUpdate) {
			updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
        updateDialog.show();
    }

    /**
     * Accepts only broadcasts naming this app's package and carrying a data bundle. The push is
     * dropped when its package unit is unknown or when checkMessageState or shouldUpdate returns a
     * negative value.
     */
    class PushReceiver extends BroadcastReceiver {
    	
    	private UpdateManager manager = null;
    	
    	PushReceiver() {
    		manager = UpdateManager.this;
    	}

		@Override
	    public final void onReceive(Context context, Intent intent) {
	    	if (intent.getAction().equals("com.nibiru.push.notification")) {
	    		final Bundle data = intent.getBundleExtra("data");
	    		final String pkgName = intent.getStringExtra("package");
	    		final String gamePkgName = intent.getStringExtra("game_package");
	    		Logger.info("REQ START MSG: " + pkgName + " REV PKG: " + manager.context.getPackageName());
	    		if (pkgName == null) return;
	    		if (!TextUtils.equals(pkgName, manager.context.getPackageName())) {
	    			Log.w("UpdateManager", "NOT SELF SERVICE MSG: " + pkgName);
	    			return;
	    		}
	    		if (data == null) return;
	    		final PushData start = new PushData(data);
	    		Log.e("UpdateManager", "start push data: " + start);
	    		PushPkgUnit pkgUnit = pushManager.getPkgUnit(start.belongPkg);
	    		if (pkgUnit == null) {
	    			Log.e("MSG", "pkg unit is null");
	    			return;
	    		}
		    	int messageState = pushManager.checkMessageState(start, gamePkgName);
				if (messageState < 0) {
		    		return;
		    	}
	    		int updateState = pushManager.shouldUpdate(start, gamePkgName);
	    		if (updateState < 0) {
	    			return;
	    		}
                // Type 1 opens its url only when it is longer than 5 characters, but is marked
                // finished either way.
                if (start.type == 1) {
                    // link push: open the url in a viewer
                    if (start.url != null && start.url.length() > 5) {
		    	        Uri uri = Uri.parse(start.url);
			            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            viewIntent.putExtra("package", gamePkgName);
			            manager.context.startActivity(viewIntent);
			    		if (pushManager != null) {
			    			pushManager.notifyProgress(start.id, 3);
			    		}
                    }
		    		if (pushManager != null) {
		    			pushManager.notifyFinished(start.id, false);
		    		}
		    	} else if (start.type == 5 || start.type == 4
                        || start.type == 3 || start.type == 2) {
	                // Types 2 to 5 install or download with a cancellable dialog. Types 2 and 3
	                // are marked finished at once, while 4 and 5 are left open.
	                if (pkgUnit.hasApk(start)) {
	                	Logger.error("prepare install apk");
	                    installApk(start);
	                } else {
	                	Logger.error("prepare download apk");
	                    showProgressDialog(start, true);
	                }
		    		if (start.type != 5 && start.type != 4) {
		    			pushManager.notifyFinished(start.id, false);
		    		}
	            }
	        }
	    }
    }

    /**
     * On package added or removed broadcasts, passes the package name to pushManager.remove.
     */
    class PackageReceiver extends BroadcastReceiver {
        
        private UpdateManager manager = null;
        
        PackageReceiver() {
            manager = UpdateManager.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (manager.context == null) return;
            if (manager.pushManager == null) return;
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String data = intent.getDataString();
                // The data string looks like "package:a.b.c"; the text after the last colon is the
                // package name, and names under 3 characters are ignored.
                String[] names = data.split("\\:");
                if (names.length > 0) {
                    data = names[names.length - 1];
                }
                if (data != null) {
                    if (data.length() < 3) return; 
                    if (manager.pushManager != null) {
                        manager.pushManager.remove(data);
                    }
                }
            }
        }
    }
}
