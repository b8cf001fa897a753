package com.app.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

/**
 * Static helpers about the platform, the locale and installed packages.
 */
public final class PlatformUtil {

	private PlatformUtil() {
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 1 for a Chinese locale, 3 otherwise (DriverChecker.getLocaleType); every caller asks for the
	 * system locale (true).
	 */
	public static int getLanguage(Context context, boolean system) {
		return DriverChecker.getLocaleType(context);
	}

	/**
	 * True when the current local hour is at least startHour and before endHour.
	 */
	public static boolean isInHourRange(int startHour, int endHour) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= startHour && hour < endHour;
	}

	/**
	 * This app's version code, or -1.
	 */
	public static int getVersionCode(Context context) {
		return DriverChecker.getVersionCode(context);
	}

	/**
	 * The version code of an installed package, or -1 when it is not installed.
	 */
	public static int getPackageVersionCode(Context context, String packageName) {
		if (context == null || packageName == null) {
			return -1;
		}
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return DriverChecker.isPackageInstalled(context, packageName);
	}
}
