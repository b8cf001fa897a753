/*
 * Client side of a command channel to a bound service. Each request is packed into a Bundle keyed
 * by "pkg" and tagged with an integer command code. Queries go out through sendCommand or
 * sendCommandForResults, and the reply becomes a PushData, PushPkgUnit or DeviceState. Other
 * requests are sent one-way as a CmdMessage through sendMessage. Incoming messages reach
 * onMessage: command 2 becomes a DownloadFileTask passed to the task listener, and command 21
 * notifies the state listener. Queries return null, zero or an empty list when there is no
 * connection or no reply.
 */
package com.download.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.app.cache.DeviceState;

import java.util.ArrayList;
import java.util.List;

public final class CommandClient extends CmdServiceManager {

	private TaskListener taskListener;

	public CommandClient(Context context, Handler handler) {
		super(context, handler);
		serviceAction = "com.nibiru.controller.service";

	}

	/**
	 * Sends command 20 with this app's own package name, guarded by isConnected() rather than the
	 * remote check used by the other queries; no connection or a null reply yields null.
	 */
	public final PushData queryCurrentApp() {
		Bundle bundle;
		PushData df = null;
		if (isConnected()) {
			bundle = new Bundle();
			bundle.putString("pkg", context.getPackageName());
			bundle = sendCommand(20, bundle);
			if (bundle != null) {
				df = new PushData(bundle);
			}
		}

		return df;
	}

	/**
	 * Queries the data with the given id for a package.
	 */
	public final PushData queryAppById(int id, String pkg) {
		PushData df = null;
		// Command 6 carries both pkg and id; null comes back when remote is null or the service
		// returns no bundle.
		if (remote != null) {
			Bundle bundle = new Bundle();
			bundle.putString("pkg", pkg);
			bundle.putInt("id", id);
			Bundle getdata = sendCommand(6, bundle);
			if (getdata != null) {
				df = new PushData(getdata);
			}
		}
		return df;
	}

	/**
	 * Queries the data of a package.
	 */
	public final PushData queryAppByPackage(String pkg) {
		PushData df = null;
		// Same pattern as queryAppById but with command 0 and only the package name.
		if (remote != null) {
			Bundle bundle = new Bundle();
			bundle.putString("pkg", pkg);
			Bundle getdata = sendCommand(0,
					bundle);
			if (getdata != null) {
				df = new PushData(getdata);
			}
		}
		return df;
	}

	public final void deleteMessage(int dataId, boolean isIncludeFile,
			String pkg) {
		CmdMessage msg = new CmdMessage(7);
		msg.putInt("dataid", dataId);
		// The flag is written into msg.data directly and is dropped without notice when that
		// bundle is null, while dataid and pkg go through the message's own put helpers.
		if (msg.data != null) {
			msg.data.putBoolean("isIncludeFile", isIncludeFile);
		}
		msg.putString("pkg", pkg);
		this.sendMessage(msg);
	}

	public final void reportOperation(long msgId, int op) {
		// One-way command 13; the message id travels under the key "pid" and no reply is read.
		CmdMessage msg = new CmdMessage(13);
		msg.putLong("pid", msgId);
		msg.putInt("op", op);
		this.sendMessage(msg);
	}

	public final void sendDataRecord(PushData data, String pkg) {
		CmdMessage msg = new CmdMessage(9);
		// data must be non-null; its toBundle output becomes the payload, and pkg is added after
		// it.
		msg.setDataBundle(data.toBundle());
		msg.putString("pkg", pkg);
		this.sendMessage(msg);
	}

	public final void setListener(TaskListener listener) {
		taskListener = listener;
	}

	@Override
	protected final void onMessage(CmdMessage msg) {
		// The superclass handler runs first for every message; here only commands 2 and 21 are
		// acted on, and all others are ignored.
		super.onMessage(msg);

		if (msg.getCmd() == 2) {
			// A command 2 message is dropped unless it has both a data bundle and a package name.
			Bundle data = msg.getDataBundle();
			if (data == null) {
				return;
			}

			String pkg = msg.getString("pkg");
			if (pkg == null) {
				return;
			}

			// The task is rebuilt from the bundle even with no listener set, then reported with
			// its id, state and package.
			DownloadFileTask task = new DownloadFileTask(data);
			if (taskListener != null) {
				taskListener.onTaskEvent(task.taskId, task.state, pkg,
						task);
			}
		} else if (msg.getCmd() == 21) {
			if (stateListener != null) {
				stateListener.onLoaded();
			}
		}
	}

	private KeyMapLoader.KeyMapListener stateListener;

	public final void setStateListener(KeyMapLoader.KeyMapListener listener) {
		stateListener = listener;
	}

	/**
	 * Returns a list that is never null, holding one PushData per bundle from command 8. A null
	 * pkg falls back to this app's package when context exists.
	 */
	public final List listApps(String pkg) {
		List list = new ArrayList();
		if (remote != null) {
			if (pkg == null && (context != null)) {
				pkg = context.getPackageName();
			}
			Bundle bundle = new Bundle();
			bundle.putString("pkg", pkg);
			Bundle extra[] = sendCommandForResults(
					8, bundle);

			if (extra != null) {
				for (Bundle b : extra) {
					list.add(new PushData(b));
				}
			}
		}
		return list;
	}

	public final void requestDownload(PushData data, String pkg) {
		CmdMessage msg = new CmdMessage(3);
		// Command 3 identifies the record by its long id and also passes its md5File value.
		msg.putLong("dataid", data.id);
		msg.putString("pkg", pkg);
		msg.putString("md5", data.md5File);
		this.sendMessage(msg);
	}

	/**
	 * Get Pkg Unit
	 */
	public final PushPkgUnit getPkgUnit(String pkg) {
		// Unlike the other queries, this one does not check remote or isConnected first. Only the
		// first returned bundle is used, and a null or empty result gives null.
		Bundle bundle = new Bundle();
		bundle.putString("pkg", pkg);
		Bundle extra[] = sendCommandForResults(
				14, bundle);
		if (extra != null && extra.length > 0) {
			return new PushPkgUnit(context, extra[0]);
		}
		return null;
	}

	public final void cancelDownload(PushData data, String pkg) {
		// A null record is logged and no command 4 is sent.
		if (data == null) {
			Log.e(tag, "Why push data is null when stop?");
			return;
		}
		CmdMessage msg = new CmdMessage(4);
		msg.putLong("dataid", data.id);
		msg.putString("pkg", pkg);
		sendMessage(msg);
	}

	/**
	 * 
	 * query download data status
	 * 
	 * @param data
	 *            data instance
	 */
	public final int queryDataStatus(PushData data, String pkg) {
		// Returns the "res" int from command 16, or 0 for a null record, no context or no reply,
		// so a real 0 looks the same as failure. The long id is narrowed to int, so 2147483648
		// becomes -2147483648.
		if (data != null) {
			if (context == null) {
				return 0;
			}
			if (pkg == null) {
				pkg = context.getPackageName();
			}
			int dataid = (int) data.id;
			Bundle bundle = new Bundle();
			bundle.putInt("id", dataid);
			bundle.putString("pkg", pkg);
			bundle = sendCommand(16, bundle);
			if (bundle != null) {
				return bundle.getInt("res");
			}
		}
		return 0;
	}

	public final void removeMessages(String pkg) {
		CmdMessage msg = new CmdMessage(15);
		msg.putString("pkg", pkg);
		sendMessage(msg);
	}

	public final int queryMessageState(PushData data, String pkg) {
		// Same request shape and fallbacks as queryDataStatus but with command 17; every failure
		// path returns 0.
		int progress = 0;
		if (data != null) {
			if (context == null) {
				return progress;
			}
			if (pkg == null) {
				pkg = context.getPackageName();
			}
			int dataid = (int) data.id;
			Bundle bundle = new Bundle();
			bundle.putInt("id", dataid);
			bundle.putString("pkg", pkg);
			bundle = sendCommand(17, bundle);
			if (bundle != null) {
				return bundle.getInt("res");
			}
		}
		return progress;
	}

	public final DeviceState connectDevice(String deviceName) {
		// Nothing is sent for a null name or when not connected; command 19 carries the device
		// name and this app's package.
		if (deviceName == null)
			return null;

		if (!isConnected()) {
			return null;
		}

		Bundle bundle = new Bundle();
		bundle.putString("deviceName", deviceName);
		bundle.putString("pkg", context.getPackageName());
		bundle = sendCommand(19, bundle);
		if (bundle != null) {
			return new DeviceState(bundle);
		}

		return null;
	}

}
