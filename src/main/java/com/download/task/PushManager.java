/*
 * Connects the app to a push service. startPushService starts PushService, disconnects any
 * previous CommandClient, creates a new one on the main looper, registers this object for task,
 * key-map and connection-result events, and connects. Most query and command methods forward to
 * that client; while it is absent they return null, 0 or false, or do nothing, and some also
 * require it to be connected. A successful connection can open the guide dialog and the
 * recommended image. release tears down both the UpdateManager and the client.
 */
package com.download.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.cache.DeviceState;
import com.app.cache.InfoActivity;
import com.app.cache.Logger;

import java.io.File;
import java.util.List;

final class PushManager implements TaskListener, ServiceController, KeyMapLoader.KeyMapListener, UpdateDownloadCallback, TaskManager
{
	private CommandClient manager;
	private TaskListener taskListener;
	ResultCallback callback;
	UpdateManager updateManager;
	private Context context;
	private KeyMapLoader.KeyMapListener keyMapListener;
	/**
	 * Sent to PushService as the iconResId extra only when positive, so the initial -1 leaves the
	 * extra out.
	 */
	private int iconResId = -1;
	/**
	 * Starts true only when the context is the app's launcher activity; setRunning overwrites it
	 * and showGuideIfNeeded reads it.
	 */
	private boolean guideEnabled = true;
	/**
	 * Set by setEnabled. When false, a successful connection still shows the guide but skips the
	 * recommended image.
	 */
	boolean active = true;

	PushManager(Context context)
	{
		this.context = context;
		updateManager = new UpdateManager(context, this, this, false);
		guideEnabled = SdkConfig.isLauncherActivity(context);
	}

	private PushData findMessage(String pkg)
	{
		if (manager != null)
			return manager.queryAppByPackage(pkg);
		else
			return null;
	}

	@Override
	public final int shouldUpdate(PushData pushData, String pkg)
	{
		if (manager != null)
			return manager.queryDataStatus(pushData, pkg);
		else
			return 0;
	}

	@Override
	public final DeviceState connectDevice(String pkg)
	{
		// Requires a connected client, not just an existing one.
		if (manager != null && isReady())
			return manager.connectDevice(pkg);
		else
			return null;
	}

	@Override
	public final void release()
	{
		// The UpdateManager is released before the client disconnects, and both fields are nulled
		// so that later client calls take their null fallbacks.
		if (updateManager != null)
		{
			updateManager.release();
			updateManager = null;
		}
		if (manager != null)
		{
			manager.disconnect();
			manager = null;
		}
	}

	@Override
	public final void onTaskEvent(int eventType, int fileType, String pkg, DownloadFileTask downloadfiletask)
	{
		// Only event type 3 is handled: it goes to the UpdateManager first, then to the forwarding
		// listener if one is set.
		if (eventType == 3 && updateManager != null)
		{
			Logger.error((new StringBuilder("imple rev download processed: \n")).append(downloadfiletask).toString());
			updateManager.handleDownloadEvent(downloadfiletask);
		}
		if (eventType == 3 && taskListener != null)
			taskListener.onTaskEvent(eventType, fileType, pkg, downloadfiletask);
	}

	@Override
	public final void setOption(int id, boolean open)
	{
		handleNotification(id, open, null);
	}

	/**
	 * Looks up the message by id and package. If it is found and open is true, a notification
	 * broadcast carrying its bundle and this app's package is sent and state 1 is reported. If it
	 * is found and open is false, the message is deleted and state 2 is reported. If it is not
	 * found, nothing happens.
	 */
	public final void handleNotification(int id, boolean open, String pkg)
	{
		if (manager != null)
		{
			PushData pushData = manager.queryAppById(id, pkg);
			if (pushData != null && open)
			{
				Intent intent = new Intent("com.nibiru.push.notification");
				intent.putExtra("data", pushData.toBundle());
				intent.putExtra("package", context.getPackageName());
				context.sendBroadcast(intent);
				notifyProgress(pushData.id, 1);
				return;
			}
			if (pushData != null)
			{
				if (manager != null)
					manager.deleteMessage(id, true, pkg);
				notifyProgress(pushData.id, 2);
				return;
			}
		}
	}

	@Override
	public final void notifyProgress(long id, int state)
	{
		if (manager != null)
			manager.reportOperation(id, state);
	}

	@Override
	public final void notifyFinished(long id, boolean success)
	{
		// The long id is narrowed to int because deleteMessage takes an int.
		if (manager != null && context != null)
			manager.deleteMessage((int)id, false, context.getPackageName());
	}

	@Override
	public final void setData(PushData pushData)
	{
		// A download is requested only through a connected client and is tagged with this app's
		// package name; otherwise only an error is logged.
		if (manager != null && manager.isConnected())
			manager.requestDownload(pushData, context.getPackageName());
		else
			Log.e("MSG", "Push service manager is invalid");
	}

	@Override
	public final void setConfig(ResultCallback resultcallback)
	{
		callback = resultcallback;
	}

	@Override
	public final void setStateListener(KeyMapLoader.KeyMapListener listener)
	{
		keyMapListener = listener;
	}

	@Override
	public final void setEnabled(boolean enable)
	{
		// Each call restarts the service and builds a new client, disconnecting the old one.
		active = enable;
		startPushService();
	}

	@Override
	public final int checkMessageState(PushData pushData, String pkg)
	{
		if (manager != null)
			return manager.queryMessageState(pushData, pkg);
		else
			return 0;
	}

	public final PushData findValidMessage(String pkg)
	{
		// The message is kept only when checkMessageState is positive. A result of 0, which is
		// also what comes back without a client, discards it.
		PushData msg = findMessage(pkg);
		if (msg != null)
			if (checkMessageState(msg, pkg) <= 0)
				msg = null;
		return msg;
	}

	@Override
	public final void pause()
	{
		// Detaches this object as the client's TaskListener; resume attaches it again.
		if (manager != null)
			manager.setListener((TaskListener) null);
	}

	@Override
	public final void cancelDownload(PushData pushData)
	{
		if (manager != null && manager.isConnected())
			manager.cancelDownload(pushData, context.getPackageName());
	}

	@Override
	public final void setRunning(boolean running)
	{
		guideEnabled = running;
	}

	public final PushData getFirstMessage(String pkg)
	{
		PushData pushData = null;
		if (manager == null)
			return null;
		List<PushData> apps = manager.listApps(pkg);
		// Takes the first entry of listApps; a null or empty list gives null.
		if (apps != null && apps.size() > 0)
			pushData = apps.get(0);
		return pushData;
	}

	@Override
	public final void resume()
	{
		if (manager != null)
			manager.setListener(this);
		// Deletes the file left by the install in progress, if that file exists.
		if (updateManager.installingInfo != null && (new File(updateManager.installingInfo.filePath)).exists())
			(new File(updateManager.installingInfo.filePath)).delete();
	}

	/**
	 * Shows the first message for this app's package as a full-screen image in InfoActivity, but
	 * only when all of these hold: the message has a package unit, a non-negative id and an image
	 * file name; the context is the launcher Activity; the message has not been displayed yet; and
	 * the big image file exists.
	 */
	@Override
	public final void showRecommendedImage()
	{
		if(context == null)
			return;
		PushData pushdata = getFirstMessage(context.getPackageName());
		if (pushdata == null)
			return;
		PushPkgUnit pushpkgunit = getPkgUnit(pushdata.belongPkg);
		if (pushpkgunit == null)
		{
			Log.e("MSG", "pkg unit is null");
			return;
		}
		long id = pushdata.id;
		String imageFileName = pushdata.getImageFileName(pushpkgunit);
		if (id >= 0L)
		{
			if (imageFileName == null)
				return;
			if (!SdkConfig.isLauncherActivity(context))
				return;
			if (!pushdata.hasDisplay && context != null && (context instanceof Activity))
				{
					Logger.verbose("START DISPLAY RECOMD IMG");
					Intent intent = new Intent(context, InfoActivity.class);
					intent.putExtra("view", 3);
					// The path is bigImgDir followed by bigImgId and ".png"; for example, dir
					// "/data/img/" and id 7 give "/data/img/7.png".
					File file = new File((new StringBuilder(String.valueOf(pushpkgunit.bigImgDir))).append(pushdata.bigImgId).append(".png").toString());
					if (file.exists())
					{
						// Marking the message as displayed before the activity starts makes later
						// calls for the same message do nothing.
						pushdata.hasDisplay = true;
						manager.sendDataRecord(pushdata, null);
						intent.putExtra("push_path", file.getAbsolutePath());
						intent.putExtra("push_id", (int)pushdata.id);
						intent.putExtra("source", 1);
						// NEW_TASK is needed because startActivity is called through a plain
						// Context reference.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						return;
					}
				}
		}
	}

	@Override
	public final void remove(String name)
	{
		if (manager != null)
			manager.removeMessages(name);
	}

	@Override
	public final PushPkgUnit getPkgUnit(String pkg)
	{
		if(manager != null){
			return manager.getPkgUnit(pkg);
		}
		return null;
	}

	@Override
	public final boolean hasMessage()
	{
		if(context == null)
			return false;
		return getFirstMessage(context.getPackageName()) != null;
	}

	@Override
	public final boolean isReady()
	{
		if (manager == null)
			return false;
		else
			return manager.isConnected();
	}

	@Override
	public final PushData getData()
	{
		if (manager != null && isReady())
			return manager.queryCurrentApp();
		else
			return null;
	}

	public final void startPushService()
	{
		// Replaces the client on every call: the old one is disconnected before a new one is
		// created and connected.
		Intent intent = new Intent(context, PushService.class);
		if (iconResId > 0)
			intent.putExtra("iconResId", iconResId);
		context.startService(intent);
		if (manager != null)
			manager.disconnect();
		manager = new CommandClient(context, new Handler(Looper.getMainLooper()));
		// Since PushManager is not a ResultCallback, this call resolves to the TaskListener
		// overload, and the anonymous class below registers the connection-result handler.
		manager.setListener(this);
		manager.setStateListener(this);
		PushManager pushManager = this;
		manager.setListener(new ResultCallback() {
			@Override
			public final void onResult(Object obj, boolean success)
			{
				if (success)
				{
					pushManager.showGuideIfNeeded();
					if (pushManager.active && pushManager.updateManager != null)
					{
						UpdateManager updatemanager = pushManager.updateManager;
						boolean dialogShowing;
						// The recommended image is suppressed while the UpdateManager's update or
						// exit dialog is showing, so that it does not appear on top of them.
						if ((updatemanager.updateDialog != null && updatemanager.updateDialog.isShowing()) || (updatemanager.exitDialog != null && updatemanager.exitDialog.isShowing()))
							dialogShowing = true;
						else
							dialogShowing = false;
						if (!dialogShowing)
							pushManager.showRecommendedImage();
					}
				}
				// The configured callback gets every result, successful or not, after the guide
				// and image handling.
				if (pushManager.callback != null)
					pushManager.callback.onResult(obj, success);
			}
		});
		manager.connect();
	}

	final void showGuideIfNeeded()
	{
		// No guide is shown when the context is InfoActivity itself.
		if (context instanceof InfoActivity)
			return;
		PushData pushdata = findValidMessage(null);
		// Because of operator precedence, a message of type 5 opens the update dialog even when
		// guideEnabled is false.
		if (guideEnabled && pushdata != null || pushdata != null && pushdata.type == 5)
			updateManager.showUpdateDialog(pushdata, false);
	}

	@Override
	public final void onLoaded()
	{
		if (keyMapListener != null)
			keyMapListener.onLoaded();
	}
}
