/*
 * Keeps the package units and push messages in memory under this object's monitor and mirrors both
 * lists to one JSON file. loadUnitList replaces memory from disk, and the methods that add or
 * remove a unit or message call saveUnitList, which writes a temp file and renames it over the
 * store. Message lookups filter on belongPkg, while update messages (type 4 or 5) are judged
 * against the installed version of their target package. Per-unit settings go to the unit's
 * preferences, not to this file.
 */
package com.download.task;

import android.content.Context;

import com.app.cache.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service's store of package units and push messages. The unit list and the messages are kept
 * in files/push/push_data.json ({"units":[pkg,..],"messages":[{..},..]}), written on every change;
 * each unit keeps its own settings in its preferences (PushPkgUnit). A null package means the
 * service's own package.
 */
final class PushDataInfoManager {
	private Context context;
	/**
	 * Holds PushPkgUnit objects in file order; getUnits hands out a copy.
	 */
	List units = new ArrayList();
	/**
	 * Insertion order; addMessage moves a re-added message to the end, so getFirstMessage and
	 * findNextPending favour the oldest entries.
	 */
	private List messages = new ArrayList();
	private File storeFile;

	PushDataInfoManager(Context context) {
		this.context = context;
		storeFile = new File(context.getFilesDir(), "push/push_data.json");
	}

	/**
	 * Maps null to the service's own package; all package lookups pass through here.
	 */
	private String own(String pkg) {
		return pkg != null ? pkg : context.getPackageName();
	}

	/**
	 * Both lists are cleared first, so a missing or unreadable file leaves them empty, and a parse
	 * error midway keeps only the entries read before it.
	 */
	public final synchronized void loadUnitList() {
		units.clear();
		messages.clear();
		if (!storeFile.exists()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(storeFile);
			// The buffer is sized from the file length; the loop stops early if the stream ends,
			// and only the bytes read are decoded.
			byte[] bytes = new byte[(int) storeFile.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			JSONObject store = new JSONObject(new String(bytes, 0, read, "UTF-8"));
			JSONArray pkgs = store.getJSONArray("units");
			for (int i = 0; i < pkgs.length(); i++) {
				units.add(new PushPkgUnit(context, pkgs.getString(i)));
			}
			JSONArray list = store.getJSONArray("messages");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				// id, type, imgId, bigImgId, version and expireTime, and below hasDisplay, are
				// required, since getLong, getInt and getBoolean throw and end the load; the text
				// fields default to null.
				PushData data = new PushData(o.getLong("id"), o.getInt("type"), o.getLong("imgId"),
						o.getLong("bigImgId"), o.optString("title", null), o.optString("content", null),
						o.optString("url", null), o.optString("packageName", null), o.getInt("version"),
						o.optString("fullContent", null), o.optString("md5Img", null),
						o.optString("md5ImgBig", null), o.optString("md5File", null),
						o.getLong("expireTime"), o.optString("belongPkg", null));
				data.filePath = o.optString("filePath", null);
				data.hasDisplay = o.getBoolean("hasDisplay");
				messages.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The full JSON goes to a .temp file that is closed before renameTo, so the store is replaced
	 * by a rename rather than rewritten in place; failures are only printed.
	 */
	public final synchronized void saveUnitList() {
		OutputStream out = null;
		try {
			JSONArray pkgs = new JSONArray();
			for (Object unit : units) {
				pkgs.put(((PushPkgUnit) unit).packageName);
			}
			JSONArray list = new JSONArray();
			for (Object item : messages) {
				PushData d = (PushData) item;
				JSONObject o = new JSONObject();
				o.put("id", d.id);
				o.put("type", d.type);
				o.put("imgId", d.imgId);
				o.put("bigImgId", d.bigImgId);
				// JSONObject.put with a null value leaves the key out, which is why loading reads
				// these fields with optString and a null default.
				o.put("title", d.title);
				o.put("content", d.content);
				o.put("url", d.url);
				o.put("packageName", d.packageName);
				o.put("version", d.version);
				o.put("fullContent", d.fullContent);
				o.put("md5Img", d.md5Img);
				o.put("md5ImgBig", d.md5ImgBig);
				o.put("md5File", d.md5File);
				o.put("expireTime", d.expireTime);
				o.put("belongPkg", d.belongPkg);
				o.put("filePath", d.filePath);
				o.put("hasDisplay", d.hasDisplay);
				list.put(o);
			}
			JSONObject store = new JSONObject();
			store.put("units", pkgs);
			store.put("messages", list);
			// Creates files/push/ on the first save.
			storeFile.getParentFile().mkdirs();
			File temp = new File(storeFile.getPath() + ".temp");
			out = new FileOutputStream(temp);
			out.write(store.toString().getBytes("UTF-8"));
			out.close();
			out = null;
			temp.renameTo(storeFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * A copy, so the check thread can walk it while units change.
	 */
	public final synchronized List getUnits() {
		return new ArrayList(units);
	}

	/**
	 * Matches by package name; a new unit is appended and saved at once, so even a read such as
	 * getGid or getAppIconId can create and persist a unit.
	 */
	public final synchronized PushPkgUnit getOrCreateUnit(String pkg) {
		pkg = own(pkg);
		for (Object item : units) {
			PushPkgUnit unit = (PushPkgUnit) item;
			if (pkg.equals(unit.packageName)) {
				return unit;
			}
		}
		PushPkgUnit unit = new PushPkgUnit(context, pkg);
		units.add(unit);
		saveUnitList();
		return unit;
	}

	/**
	 * An empty or "-1" gid is ignored, so a gid already stored stays; ControllerManager passes
	 * only strings that parse as a long.
	 */
	public final synchronized void addUnit(String pkg, String gid) {
		PushPkgUnit unit = getOrCreateUnit(pkg);
		if (gid != null && gid.length() > 0 && !gid.equals("-1")) {
			unit.prefs.putString("gid", gid);
		}
	}

	/**
	 * Drops the unit and its messages.
	 */
	public final synchronized void removeUnit(String pkg) {
		// Unlike the other methods, null does not stand for the own package here; it does nothing.
		if (pkg == null) {
			return;
		}
		// getMessages and getUnits return new lists, so removing from messages and units inside
		// these loops does not disturb the iteration.
		for (Object item : getMessages(pkg)) {
			messages.remove(item);
		}
		for (Object item : getUnits()) {
			if (pkg.equals(((PushPkgUnit) item).packageName)) {
				units.remove(item);
			}
		}
		saveUnitList();
	}

	/**
	 * A null pkg is skipped because own() would otherwise map it to the service's own package.
	 */
	public final synchronized void updateUnits(List<AppInfo> apps) {
		for (AppInfo app : apps) {
			if (app.pkg == null) {
				continue;
			}
			setApkCode(app.apkCode, app.pkg);
			setVersionId(app.vid, app.pkg);
			setChannelCode(app.channel, app.pkg);
		}
	}

	/**
	 * Sets the unit's directories again and takes the version code of the package as installed now.
	 */
	public final synchronized void refreshUnit(String pkg) {
		// The stored apk_code is kept when the package is not installed (code -1) or reports 0.
		PushPkgUnit unit = getOrCreateUnit(pkg);
		unit.setRootDir(context);
		int code = PlatformUtil.getPackageVersionCode(context, unit.packageName);
		if (code > 0) {
			unit.prefs.putInt("apk_code", code);
		}
	}

	/**
	 * Deletes the images and APKs in the unit's directories that none of its messages names.
	 */
	public final synchronized void cleanupFiles(String pkg) {
		// Example: a message with id 42 and imgId 7 keeps img/7.png and file/42.apk, while
		// img/9.png is deleted; files with other endings stay.
		PushPkgUnit unit = getOrCreateUnit(pkg);
		List keep = new ArrayList();
		for (Object item : getMessages(pkg)) {
			PushData d = (PushData) item;
			keep.add(new File(unit.imgDir + d.imgId + ".png"));
			keep.add(new File(unit.bigImgDir + d.bigImgId + ".png"));
			keep.add(new File(unit.fileDir + d.id + ".apk"));
		}
		String[] dirs = { unit.imgDir, unit.bigImgDir, unit.fileDir };
		for (String dir : dirs) {
			File[] files = new File(dir).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				String name = file.getName();
				if ((name.endsWith(".png") || name.endsWith(".apk")) && !keep.contains(file)) {
					file.delete();
				}
			}
		}
	}

	/**
	 * These settings live in the unit's preferences, so they need no saveUnitList; only creating
	 * the unit writes the store.
	 */
	public final synchronized void setVersionId(int versionId, String pkg) {
		getOrCreateUnit(pkg).prefs.putInt("class_version", versionId);
	}

	public final synchronized void setChannelCode(String channel, String pkg) {
		getOrCreateUnit(pkg).prefs.putString("channel", channel);
	}

	public final synchronized void setApkCode(int apkCode, String pkg) {
		getOrCreateUnit(pkg).prefs.putInt("apk_code", apkCode);
	}

	public final synchronized void setAppIconId(int iconId, String pkg) {
		getOrCreateUnit(pkg).prefs.putInt("icon_id", iconId);
	}

	public final synchronized int getAppIconId(String pkg) {
		return getOrCreateUnit(pkg).prefs.getInt("icon_id");
	}

	public final synchronized String getChannelCode(String pkg) {
		return getOrCreateUnit(pkg).getChannelCode();
	}

	/**
	 * The package's first update message (type 4 or 5) that is still valid.
	 */
	public final synchronized PushData findNextPending(String pkg) {
		for (Object item : getMessages(pkg)) {
			PushData d = (PushData) item;
			if ((d.type == 4 || d.type == 5) && checkMessageState(d, pkg) > 0) {
				return d;
			}
		}
		return null;
	}

	/**
	 * 1 while the message is valid; -1 once it has expired or, for an update (type 4 or 5), once
	 * the update is no longer needed.
	 */
	public final int checkMessageState(PushData data, String pkg) {
		// An expireTime of 0 or less means the message never expires.
		if (data.expireTime > 0 && System.currentTimeMillis() > data.expireTime) {
			return -1;
		}
		if (shouldUpdate(data, pkg) < 0) {
			return -1;
		}
		return 1;
	}

	/**
	 * -1 for an update (type 4 or 5) whose package is installed at its version or newer, else 1.
	 */
	public final int shouldUpdate(PushData data, String pkg) {
		// Example: version 12 with installed code 12 gives -1; a package that is not installed
		// reads as -1, so any version from 0 up gives 1.
		if (data.type == 4 || data.type == 5) {
			String target = data.packageName != null ? data.packageName : own(pkg);
			if (PlatformUtil.getPackageVersionCode(context, target) >= data.version) {
				return -1;
			}
		}
		return 1;
	}

	/**
	 * Searches the messages of every package, unlike findMessageInUnit.
	 */
	public final synchronized PushData findMessageById(long id) {
		for (Object item : messages) {
			PushData d = (PushData) item;
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	public final synchronized PushData findMessageInUnit(long id, String pkg) {
		for (Object item : getMessages(pkg)) {
			PushData d = (PushData) item;
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	/**
	 * The package's messages with a big image whose images are on disk.
	 */
	public final synchronized List<PushData> getMessagesWithImages(String pkg) {
		PushPkgUnit unit = getOrCreateUnit(pkg);
		List<PushData> list = new ArrayList<PushData>();
		for (PushData d : getMessages(pkg)) {
			// Only messages with a big image count, and hasImage also requires the small image
			// when imgId is above 0.
			if (d.bigImgId > 0 && unit.hasImage(d)) {
				list.add(d);
			}
		}
		return list;
	}

	/**
	 * A new list in storage order; a message whose belongPkg is null matches no package.
	 */
	public final synchronized List<PushData> getMessages(String pkg) {
		pkg = own(pkg);
		List<PushData> list = new ArrayList<PushData>();
		for (Object item : messages) {
			PushData d = (PushData) item;
			if (pkg.equals(d.belongPkg)) {
				list.add(d);
			}
		}
		return list;
	}

	/**
	 * The first message of the service's own package.
	 */
	public final synchronized PushData getFirstMessage() {
		List<PushData> list = getMessages(null);
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * withFiles deletes the images and APK from the owning unit's directories; the APK path is
	 * tried even when the file is absent, as File.delete then just returns false.
	 */
	public final synchronized void deleteMessage(long id, boolean withFiles) {
		PushData d = findMessageById(id);
		if (d == null) {
			return;
		}
		messages.remove(d);
		if (withFiles) {
			PushPkgUnit unit = getOrCreateUnit(d.belongPkg);
			if (d.imgId > 0) {
				new File(unit.imgDir + d.imgId + ".png").delete();
			}
			if (d.bigImgId > 0) {
				new File(unit.bigImgDir + d.bigImgId + ".png").delete();
			}
			new File(unit.fileDir + d.id + ".apk").delete();
		}
		saveUnitList();
	}

	/**
	 * Drops the messages about the package (their packageName), e.g. once it is installed or
	 * removed.
	 */
	public final synchronized void removeMessagesForPackage(String pkg) {
		// Matches packageName, the app a message is about, rather than belongPkg, so messages held
		// by several units can go; pkg must not be null.
		for (Object item : new ArrayList(messages)) {
			if (pkg.equals(((PushData) item).packageName)) {
				messages.remove(item);
			}
		}
		saveUnitList();
	}

	/**
	 * Does nothing unless an equal message is stored; an incoming belongPkg of null takes the
	 * stored message's owner.
	 */
	public final synchronized void replaceMessage(PushData data, String pkg) {
		int index = messages.indexOf(data);
		if (index < 0) {
			return;
		}
		if (data.belongPkg == null) {
			data.belongPkg = ((PushData) messages.get(index)).belongPkg;
		}
		messages.set(index, data);
		saveUnitList();
	}

	public final synchronized void addMessage(PushData data, String pkg) {
		getOrCreateUnit(pkg);
		data.belongPkg = own(pkg);
		// Removing first makes a message equal to a stored one replace it at the end instead of
		// appearing twice; getOrCreateUnit above puts the package in the unit list.
		messages.remove(data);
		messages.add(data);
		saveUnitList();
	}
}
