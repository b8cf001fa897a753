package com.download.task;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push service's scheduler for the gid and the operation reports: register asks the server
 * for a package's gid (task 5, getCountId) and stores the answer in the unit; reportOperation
 * keeps an operation record and sends the records kept so far (task 6, addOperationRecord) once
 * the service's own package has a gid and no earlier report is on its way.
 */
final class ControllerManager implements ItemCallback {
	private Context context;
	private PushDataInfoManager pkgUnits;
	NetworkSender sender;
	private JSONArray records = new JSONArray();

	private ControllerManager(Context context, Handler handler, PushDataInfoManager pkgUnits) {
		this.context = context;
		this.pkgUnits = pkgUnits;
		sender = NetworkSender.create(handler, context);
		sender.addTaskListener(this);
	}

	public static ControllerManager create(Context context, Handler handler, PushDataInfoManager pkgUnits) {
		return new ControllerManager(context, handler, pkgUnits);
	}

	public final void register(PushPkgUnit unit) {
		if (unit == null || sender == null) {
			return;
		}
		sender.requestId(DeviceId.getDeviceId(context), unit);
	}

	/**
	 * The gid of the service's own package, "-1" until the server has given one.
	 */
	public final String getGid() {
		return pkgUnits.getOrCreateUnit(null).getGid();
	}

	/**
	 * Sends the operation records kept so far.
	 */
	public final void refresh() {
		long gid;
		try {
			gid = Long.parseLong(getGid().trim());
		} catch (Exception e) {
			return;
		}
		String json;
		synchronized (this) {
			if (gid < 0 || sender == null || records.length() == 0 || sender.findTask("sendmsg") != null) {
				return;
			}
			json = records.toString();
			records = new JSONArray();
		}
		sender.sendMessage(gid, json, pkgUnits.getOrCreateUnit(null), DeviceId.getDeviceId(context));
	}

	/**
	 * Registers the units that have no gid yet and sends the records kept so far.
	 */
	public final void checkAll() {
		for (Object item : pkgUnits.getUnits()) {
			PushPkgUnit unit = (PushPkgUnit) item;
			String gid = unit.getGid();
			if (gid == null || gid.length() == 0 || gid.equals("-1") || gid.equals("null")) {
				register(unit);
			}
		}
		refresh();
	}

	/**
	 * Records an operation on a message (0 notification shown, 1 broadcast, 2 file deleted, 3 url
	 * opened, 5 app launched, 7 download done, 8 download cancelled, 9 install started).
	 */
	public final void reportOperation(long msgId, int op) {
		synchronized (this) {
			try {
				JSONObject record = new JSONObject();
				record.put("msgid", msgId);
				record.put("op", op);
				record.put("time", System.currentTimeMillis());
				records.put(record);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		refresh();
	}

	public final void release() {
		if (sender != null) {
			sender.destroy();
			sender = null;
		}
	}

	@Override
	public final void onItem(int taskId, String token, int state, NetworkTask task) {
		if (taskId == 5 && state == 0) {
			String gid = task.getWebContent() != null ? task.getWebContent().trim() : "";
			try {
				Long.parseLong(gid);
			} catch (Exception e) {
				return;
			}
			pkgUnits.addUnit(((PushPkgUnit) task.attach).packageName, gid);
			refresh();
		} else if (taskId == 6 && state == 0) {
			refresh();
		} else if (taskId == 6 && state == -1) {
			// keep the records that did not go through for the next report
			synchronized (this) {
				try {
					JSONArray failed = new JSONArray(task.getParam("jsonStr"));
					for (int i = 0; i < records.length(); i++) {
						failed.put(records.get(i));
					}
					records = failed;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
