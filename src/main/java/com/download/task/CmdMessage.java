/*
 * Wraps an integer command and its named values in a Bundle, the form in which CmdServiceManager
 * passes messages across the service binder. The int constructor stores the command under the key
 * "cmd". The Bundle constructor keeps a reference to the received bundle and reads the command
 * back from that key.
 */
package com.download.task;

import android.os.Bundle;

public final class CmdMessage {
	
	private int cmd;
	public Bundle data = null;
	
	public CmdMessage(int cmd) {
		this.cmd = cmd;
		data = new Bundle();
		data.putInt("cmd", cmd);
	}
	
	public final int getCmd() {
		return cmd;
	}
	
	/**
	 * A missing key gives -2, and -3 means there is no bundle at all.
	 */
	public final int getInt(String name) {
		if (data != null) {
			return data.getInt(name, -2);
		}
		return -3;
	}
	
	public final long getLong(String name) {
		if (data != null) {
			return data.getLong(name);
		}
		return -1;
	}
	
	public final String getString(String name) {
		if (data != null) {
			return data.getString(name);
		}
		return null;
	}
	
	public final Bundle getDataBundle() {
		if (data != null) {
			return data.getBundle("data_bundle");
		}
		return null;
	}
	
	public final void setDataBundle(Bundle dataBundle) {
		if (data != null) {
			data.putBundle("data_bundle", dataBundle);
		}
	}
	
	public final void putInt(String name, int value) {
		if (data != null) {
			data.putInt(name, value);
		}
	}
	
	public final void putLong(String name, long value) {
		if (data != null) {
			data.putLong(name, value);
		}
	}
	
	public final void putString(String name, String value) {
		if (data != null) {
			data.putString(name, value);
		}
	}
	
	/**
	 * A null bundle yields command -1, every getter then returns its fallback, and every put does
	 * nothing.
	 */
	public CmdMessage(Bundle data) {
		if (data == null) {
			cmd = -1;
			data = null;
		} else {
			cmd = data.getInt("cmd");
		}
		this.data = data;
	}
}
