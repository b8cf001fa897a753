/*
 * Wraps one named SharedPreferences file behind getters and setters that tolerate a missing store.
 * The constructor opens the file only when it is given a Context, and on Honeycomb and later it
 * asks for multi-process mode. With a null Context, prefs stays null, writes are dropped and reads
 * return null, -1 or the caller's default.
 */
package com.download.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

public final class PrefStore {
	private String prefName;

	private Context context;

	private SharedPreferences prefs;

	/**
	 * The name becomes "pref_base" only when the Context is null, and in that case nothing is
	 * opened.
	 */
	public PrefStore(Context c, String name) {
		prefName = "pref_base";
		if (c == null) {
			return;
		} else {
			context = c;
			prefName = name;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				prefs = context.getSharedPreferences(prefName,
						Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			} else {
				prefs = context
						.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			}
			return;
		}
	}

	/**
	 * Returns null both when the key is unset and when no store was opened.
	 */
	public String getString(String s) {
		SharedPreferences pref = prefs;
		if (pref == null) {
			return null;
		} else {
			return prefs.getString(s, null);
		}
	}

	public void clear() {
		Editor e = prefs.edit();
		e.clear();
		e.apply();
		e.apply();
	}

	public void putInt(String name, int value) {
		if (prefs == null) {
			return;
		} else {
			Editor edit = prefs.edit();
			edit.putInt(name, value);
			edit.apply();
			return;
		}
	}

	public void putLong(String name, long l) {
		if (prefs == null) {
			return;
		} else {
			Editor edit = prefs.edit();
			edit.putLong(name, l);
			edit.apply();
			return;
		}
	}

	public void putString(String name, String s) {
		if (prefs == null) {
			return;
		} else {
			Editor e = prefs.edit();
			e.putString(name, s);
			e.apply();
			e.apply();
			return;
		}
	}

	/**
	 * A result of -1 can mean the key is unset, no store was opened, or the stored value really is
	 * -1; use getIntOrDefault to tell these apart.
	 */
	public int getInt(String name) {
		if (prefs == null) {
			return -1;
		}
		return prefs.getInt(name, -1);
	}

	public int getIntOrDefault(String name, int noSetVal) {
		if (prefs == null) {
			return noSetVal;
		}
		return prefs.getInt(name, noSetVal);
	}

	public String getStringOrDefault(String name, String defaultVal) {
		if (prefs == null) {
			return defaultVal;
		}
		return prefs.getString(name, defaultVal);
	}

	/**
	 * Behaves like getInt: -1 covers an unset key, a missing store and a stored -1.
	 */
	public long getLong(String name) {
		if (prefs == null) {
			return -1;
		}
		return prefs.getLong(name, -1);
	}

}
