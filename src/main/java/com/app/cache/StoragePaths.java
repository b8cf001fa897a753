/*
 * Works out and prepares the app's storage locations: static path strings rooted at external
 * storage, and per-app directories under the parent of the cache directory, created on demand and
 * given read, write and execute rights for their owner. initStorageRoots rebuilds the static roots
 * from the current mount state, so until it runs they hold the values computed at class load. It
 * also decodes bitmaps from bytes and reads trimmed lines from assets.
 */
package com.app.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class StoragePaths {
	public static String keymapFileName = "controllerkeymap.xml";
	public static String tempKeymapFileName = "controllerkeymap_temp.xml";
	/**
	 * Computed at class load from external storage; initStorageRoots replaces it with the app data
	 * directory when storage is not mounted.
	 */
	private static String storageRoot = Environment
			.getExternalStorageDirectory() + "/";
	private static String appDir = storageRoot + "Nibiru/";
	private static String updateDirPath = appDir + "Update/";
	/**
	 * Keeps its class-load value under the external app directory unless storage is unmounted when
	 * initStorageRoots runs.
	 */
	public static String keymapDir = appDir + "KeyMap/";

	/**
	 * An empty array returns null without decoding; decodeByteArray also returns null for data it
	 * cannot decode.
	 */
	public static Bitmap decodeBitmap(byte[] bytes) {
		Object result = null;
		if (bytes.length != 0) {
			result = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
		}
		return (Bitmap) result;
	}

	/**
	 * A null context gives null. Otherwise the data directory's custom_gamemap folder is created
	 * if absent, rights are set on it and its parents, and the path is returned with a trailing
	 * slash.
	 */
	public static String getCustomGameMapDir(Context context) {
		String path = null;
		if (context != null) {
			path = context.getCacheDir().getParent() + "/";
			File dir = new File(path);
			makeOwnerAccessible(new File(dir.getParent()));
			makeOwnerAccessible(dir);
			path = path + "custom_gamemap/";
			dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			makeOwnerAccessible(new File(dir.getParent()));
			makeOwnerAccessible(dir);
			path = dir.getAbsolutePath() + "/";
		}
		return path;
	}

	/**
	 * Blank lines are skipped and the others trimmed. Any exception ends reading and returns the
	 * lines collected so far, and a null context gives an empty list.
	 */
	public static List readAssetLines(Context context, String fileName) {
		List lines = new ArrayList();
		if (context != null) {

			try {
				AssetManager assetManager = context.getPackageManager()
						.getResourcesForApplication(context.getPackageName())
						.getAssets();
				InputStream in = assetManager.open(fileName);
				if (in != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						if ((line == null) || (line.trim().isEmpty())) {
							continue;
						}
						lines.add(line.trim());
					}
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return lines;
	}

	/**
	 * Gives the app itself read, write and search rights; it opens nothing to other apps.
	 */
	public static void makeOwnerAccessible(File file) {
		file.setReadable(true, true);
		file.setExecutable(true, true);
		file.setWritable(true, true);
	}

	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals("mounted")) {
			return true;
		}
		return false;
	}

	/**
	 * Same steps as getCustomGameMapDir for an apk folder, but the context must not be null.
	 */
	public static String getApkDir(Context context) {
		String path = context.getCacheDir().getParent() + "/";
		File dir = new File(path);
		makeOwnerAccessible(new File(dir.getParent()));
		makeOwnerAccessible(dir);
		path = path + "apk/";
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		makeOwnerAccessible(new File(dir.getParent()));
		makeOwnerAccessible(dir);
		return dir.getAbsolutePath() + "/";
	}

	public static String getKeymapDir(Context context) {
		String path = context.getCacheDir().getParent() + "/";
		File dir = new File(path);
		makeOwnerAccessible(new File(dir.getParent()));
		makeOwnerAccessible(dir);
		path = path + "keymap/";
		dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		makeOwnerAccessible(new File(dir.getParent()));
		makeOwnerAccessible(dir);
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Both checks read the same mount state, so keymapDir moves to the app data directory only
	 * when storage is unmounted; appDir and updateDirPath are rebuilt from the new root either
	 * way.
	 */
	public static final void initStorageRoots(Context context) {
		String state = Environment.getExternalStorageState();
		if (!TextUtils.equals(state, "mounted")) {
			storageRoot = context.getCacheDir().getParent() + "/";
		} else {
			storageRoot = Environment.getExternalStorageDirectory() + "/";
		}

		if (!isExternalStorageMounted()) {
			keymapDir = storageRoot + "keymap/";
		}
		appDir = storageRoot + "Nibiru/";
		updateDirPath = appDir + "Update/";
	}
}
