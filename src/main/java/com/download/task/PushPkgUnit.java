package com.download.task;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.Calendar;

/**
 * The push state of one package: its gid, versions and channel (kept in the package's preferences,
 * the file NetworkSender uses too) and the directories of its images and APKs under
 * files/push/&lt;pkg&gt;/ in the app's private storage.
 */
public final class PushPkgUnit {
	public String packageName;
	public String imgDir;
	public String bigImgDir;
	public String fileDir;
	public PrefStore prefs;

	public PushPkgUnit(Context context, String pkg) {
		packageName = pkg;
		prefs = new PrefStore(context, "nibiru_sdk_for_" + pkg);
		setRootDir(context);
	}

	/**
	 * Rebuilds the unit from the service's answer to command 14, which carries the package only.
	 */
	public PushPkgUnit(Context context, Bundle bundle) {
		this(context, bundle.getString("pkg"));
	}

	private static String getRootDir(Context context, String pkg) {
		return context.getFilesDir().getAbsolutePath() + "/push/" + pkg + "/";
	}

	public final void setRootDir(Context context) {
		String root = getRootDir(context, packageName);
		imgDir = root + "img/";
		bigImgDir = root + "bigimg/";
		fileDir = root + "file/";
	}

	public final int getApkCode() {
		return prefs.getInt("apk_code");
	}

	public final int getVersionId() {
		return prefs.getInt("class_version");
	}

	public final String getChannelCode() {
		return prefs.getString("channel");
	}

	public final String getGid() {
		return prefs.getStringOrDefault("gid", "-1");
	}

	/**
	 * Timestamp of the last message batch fetched for this package (sent as msgtimestamp).
	 */
	public final long getServerTime() {
		return prefs.getLong("server_time");
	}

	public final void setServerTime(long time) {
		prefs.putLong("server_time", time);
	}

	/**
	 * True until a check with dayfirstreq has gone through today.
	 */
	public final boolean isFirstDay() {
		long last = prefs.getLong("last_first_day");
		if (last <= 0) {
			return true;
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(last);
		Calendar now = Calendar.getInstance();
		return then.get(Calendar.YEAR) != now.get(Calendar.YEAR)
				|| then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when the message's small and big images (those it has) are on disk.
	 */
	public final boolean hasImage(PushData data) {
		if (data.imgId > 0 && !new File(imgDir + data.imgId + ".png").exists()) {
			return false;
		}
		if (data.bigImgId > 0 && !new File(bigImgDir + data.bigImgId + ".png").exists()) {
			return false;
		}
		return true;
	}

	public final boolean hasApk(PushData data) {
		File apk = new File(fileDir + data.id + ".apk");
		return apk.exists() && isApkValid(data, apk);
	}

	public final void cleanupApks() {
		File[] files = new File(fileDir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().endsWith(".apk")) {
				file.delete();
			}
		}
	}

	/**
	 * A non-empty file whose MD5 matches the message's md5File (when that is longer than 3
	 * characters, the rule of DownloadFileTask).
	 */
	public static boolean isApkValid(PushData data, File apk) {
		if (!apk.isFile() || apk.length() == 0) {
			return false;
		}
		if (data.md5File != null && data.md5File.length() > 3) {
			return data.md5File.equals(FileHash.computeHash(apk));
		}
		return true;
	}

	public static String getApkPath(Context context, PushData data) {
		String pkg = data.belongPkg != null ? data.belongPkg : context.getPackageName();
		return getRootDir(context, pkg) + "file/" + data.id + ".apk";
	}
}
