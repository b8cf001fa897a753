/*
 * Holds a package name, apk code, vid and channel, set either to fixed defaults or from a Bundle's
 * pkg, apkcode, vid and channel keys.
 */
package com.download.task;

import android.os.Bundle;

public final class AppInfo
{
	public String pkg;
	public int apkCode;
	public int vid;
	public String channel;
	
	public AppInfo()
	{
		apkCode = 1;
		vid = 1;
		channel = "N0000";
	}

	public AppInfo(Bundle bundle)
	{
		apkCode = 1;
		vid = 1;
		channel = "N0000";
		pkg = bundle.getString("pkg");
		apkCode = bundle.getInt("apkcode");
		vid = bundle.getInt("vid");
		channel = bundle.getString("channel");
	}
}
