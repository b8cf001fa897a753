/*
 * Holds process-wide SDK settings in a lazily created singleton. Values start from constructor
 * defaults and are overridden by load, which reads key=value lines from the asset nibirusdk.config
 * into a map. load then converts each known key: minute counts become millisecond intervals,
 * "1"/"0" strings become flags, and named options map to sdkMode and a key code.
 * isLauncherActivity compares a Context's class with the package's launch activity, and toString
 * dumps settings for the log after load.
 */
package com.download.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.app.cache.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

public final class SdkConfig
{
	/**
	 * getInstance only constructs this object; the settings come from a separate call to load.
	 */
	private static SdkConfig instance;
	public boolean debug = false;
	public boolean testServer = false;
	/** server_url: when set, every URL of ServerUrls goes to this base instead of the fixed hosts. */
	public String serverUrl;
	private boolean hostMode;
	public boolean supportLr2;
	public boolean factoryTest;
	public boolean remoteGame;
	public boolean vrMode;
	public boolean fullScreenMode;
	public boolean checkDriver;
	public boolean autoConnGuide;
	public boolean autoGameGuide;
	public boolean lockPlayer;
	public boolean enableTouchConfig;
	public boolean autoLoadMouse;
	public boolean supportMoreplayer;
	public boolean showOnlyLauncher;
	public boolean selectForceExit;
	public boolean useBtnStart;
	public boolean backAddSelect;
	public boolean isDriver;
	public boolean isTv;
	public boolean useBackSelect;
	/**
	 * KEYCODE_BUTTON_SELECT by default; the back_btn key can switch it to KEYCODE_BACK.
	 */
	public int backBtnKeyCode;
	public int enterKey;
	/**
	 * Defaults to 1; the sdk key sets 2 for "google" and 3 for "nibiru_google".
	 */
	public int sdkMode;
	public long intervalTime;
	/**
	 * Kept at one tenth of intervalTime, both in the constructor and whenever load changes
	 * intervalTime.
	 */
	public long forceCheckTime;
	public long updateTipTime;
	public long checkShowTime;
	public String channelCode;
	public int classVersion;
	private String packageName;

	public SdkConfig()
	{

		hostMode = false;
		supportLr2 = false;
		factoryTest = false;
		remoteGame = false;
		vrMode = false;
		fullScreenMode = true;
		checkDriver = true;
		autoConnGuide = false;
		autoGameGuide = true;
		lockPlayer = false;
		enableTouchConfig = true;
		autoLoadMouse = false;
		supportMoreplayer = false;
		showOnlyLauncher = false;
		selectForceExit = false;
		useBtnStart = false;
		backAddSelect = true;
		isDriver = false;
		isTv = false;
		useBackSelect = false;
		backBtnKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
		enterKey = 99;
		sdkMode = 1;
		// 1800000 ms is 30 minutes, the same as the fallback used for the checktime key.
		intervalTime = 1800000L;
		forceCheckTime = intervalTime / 10L;
		// 43200000 ms is 720 minutes, matching update_time's fallback; 3600000 ms below is 60
		// minutes, matching nibiru_check_time's fallback.
		updateTipTime = 43200000L;
		checkShowTime = 3600000L;
		channelCode = "N0000";
		classVersion = 1;
		packageName = "";
	}

	/**
	 * Synchronized so that concurrent first calls all get the same instance.
	 */
	public static synchronized SdkConfig getInstance()
	{
		if (instance == null)
			instance = new SdkConfig();
		return instance;
	}

	/**
	 * Returns an empty map when the asset cannot be opened, so load then reports false.
	 */
	private static Map loadConfigMap(Context context, String fileName)
	{
		Hashtable hashtable = new Hashtable();
		String parts[];
		BufferedReader bufferedreader;
		try
		{
			InputStream inputstream = context.getAssets().open(fileName);
			if (inputstream == null)
				return hashtable;
			bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return hashtable;
		}
		try {
			while (true)
			{
				String line = bufferedreader.readLine();
				if (line == null)
					break;
				// For "checktime = 15" the key is "checktime" and the value is "15". Only the text
				// between the first and second '=' is kept, so "a=b=c" stores "b".
				parts = line.split("=");
				if (parts.length >= 2)
				{
					String key = parts[0].trim();
					String value = parts[1].trim();
					// Lines with an empty value or a key starting with '#' are skipped. A repeated
					// key overwrites the earlier one, so the last occurrence wins.
					if (value.length() != 0 && !key.startsWith("#"))
						hashtable.put(key, value);
				}
			}
			bufferedreader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashtable;
	}

	/**
	 * Only "1" after trimming gives true; null, "0" and any other text give false.
	 */
	private static boolean parseFlag(String s)
	{
		if (s == null)
			return false;
		if ("1".equals(s.trim()))
			return true;
		if ("0".equals(s.trim()))
			return false;
		else
			return false;
	}

	/**
	 * "1" gives true and "0" gives false; null or any other text gives defaultValue.
	 */
	private static boolean parseFlagOrDefault(String s, boolean defaultValue) {
		if (s == null)
			return defaultValue;
		if ("1".equals(s.trim()))
			return true;
		if ("0".equals(s.trim()))
			return false;
		else
			return defaultValue;
	}

	/**
	 * Returns false when there is no launch intent or the package lookup fails, and when the
	 * context is null.
	 */
	public static boolean isLauncherActivity(Context context)
	{
		String classname = getLauncherClassName(context);
		if (classname != null && context != null)
			return TextUtils.equals(context.getClass().getName(), classname);
		else
			return false;
	}

	private static String getLauncherClassName(Context context)
	{
		try
		{
			PackageManager packagemanager = context.getPackageManager();
			PackageInfo packageinfo = packagemanager.getPackageInfo(context.getPackageName(), 0);
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageinfo.applicationInfo.packageName);
			if (intent == null)
				return null;
			return intent.getComponent().getClassName();
		}

		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false for a null context or a missing or empty config, leaving the defaults
	 * unchanged except packageName, which is set whenever the context is non-null.
	 */
	public final boolean load(Context context)
	{
		if (context == null)
			return false;
		packageName = context.getPackageName();
		Map config = loadConfigMap(context, "nibirusdk.config");
		if (config == null)
			return false;

		if (config.size() == 0)
			return false;

		// The debug flag is read first because the interval clamps below depend on this.debug.
		String value = (String) config.get("debug");
		if (value != null && value.trim().equals("1"))
		{
			Logger.debugEnabled = true;
			this.debug = Logger.debugEnabled;
			Log.v("NibiruConfig", (new StringBuilder("enable dubug mode: ")).append(Logger.debugEnabled).toString());
		} else
		{
			Logger.debugEnabled = false;
			this.debug = Logger.debugEnabled;
			Log.v("NibiruConfig", (new StringBuilder("enable dubug mode: ")).append(Logger.debugEnabled).toString());
		}
		value = (String) config.get("checktime");
		if (value != null)
		{
			long tmp = 30L;
			try
			{
				tmp = Long.parseLong(value);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// checktime=5 with debug off is raised to 30, giving intervalTime 1800000 and
			// forceCheckTime 180000; with debug on it stays 5, giving 300000. Unparsable text
			// falls back to 30.
			tmp = tmp < 10L && !this.debug ? 30L : tmp;
			intervalTime = tmp * 60000L;
			forceCheckTime = intervalTime / 10L;
			Logger.verbose((new StringBuilder("set interval time: ")).append(tmp).append(" min").toString());
		}
		value = (String) config.get("nibiru_check_time");
		if (value != null)
		{
			long tmp = 60L;
			try
			{
				tmp = Long.parseLong(value);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Values below 1 become 60 unless debug is on, and unparsable text also gives 60, that
			// is 3600000 ms.
			tmp = tmp < 1L && !this.debug ? 60L : tmp;
			checkShowTime = tmp * 60000L;
			Logger.verbose((new StringBuilder("set nibiru check interval time: ")).append(tmp).append(" min").toString());
		}
		value = (String) config.get("update_time");

		if (value != null)
		{
			long tmp = 720L;
			try
			{
				tmp = Long.parseLong(value);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// update_time has no lower bound, so "0" gives 0 ms; unparsable text gives 720
			// minutes.
			updateTipTime = 60000L * tmp;
			Logger.verbose((new StringBuilder("set update display time: ")).append(tmp).append(" min").toString());
		}
		value = (String) config.get("class_version");
		StringBuilder logMsg;

		if (value != null)
		{
			int tmp = 1;
			try
			{
				// Unparsable text sets classVersion to 1, not to its previous value.
				tmp = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			classVersion = tmp;
			logMsg = (new StringBuilder("set class version: ")).append(tmp);
		}
		else
		{
			logMsg = new StringBuilder("set class version failed");
		}
		Logger.verbose(logMsg.toString());
		value = (String) config.get("channel_code");
		if (value != null)
		{
			channelCode = value;
			logMsg = (new StringBuilder("set channel version: ")).append(value);
		} else
		{
			logMsg = new StringBuilder("set channel version failed");
		}
		Logger.verbose(logMsg.toString());
		testServer = parseFlag((String)config.get("test_server"));
		// An absent server_url key sets serverUrl to null, replacing any earlier value.
		serverUrl = (String)config.get("server_url");
		value = (String)config.get("enter_key");
		if (value != null)
		{
			// Unparsable text gives 99, not the previous enterKey.
			int i = 99;
			try
			{
				i = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			enterKey = i;
			Logger.verbose((new StringBuilder("set enter key: ")).append(enterKey).toString());
		}
		String unityObj = (String)config.get("unity_obj");
		// With parseFlag, an absent key means false, even for flags whose constructor default is
		// true, such as fullScreenMode, checkDriver and autoGameGuide.
		hostMode = parseFlag((String)config.get("host_mode"));
		supportLr2 = parseFlag((String)config.get("support_lr2"));
		factoryTest = parseFlag((String)config.get("factory"));
		remoteGame = parseFlag((String)config.get("remote_game"));
		vrMode = parseFlag((String)config.get("vr_mode"));
		fullScreenMode = parseFlag((String)config.get("full_screen_mode"));
		checkDriver = parseFlag((String)config.get("auto_check_driver"));
		autoConnGuide = parseFlag((String)config.get("auto_check_conn"));
		autoGameGuide = parseFlag((String)config.get("auto_show_guide"));
		lockPlayer = parseFlag((String)config.get("lock_player"));
		// These keys keep the given default when they are absent or hold anything other than "1"
		// or "0".
		enableTouchConfig = parseFlagOrDefault((String)config.get("enable_touch_config"), true);
		autoLoadMouse = parseFlagOrDefault((String)config.get("auto_load_mouse"),false);
		supportMoreplayer = parseFlagOrDefault((String)config.get("support_moreplayer"),false);
		showOnlyLauncher = parseFlagOrDefault((String)config.get("show_only_launcher"),false);
		selectForceExit = parseFlagOrDefault((String)config.get("select_force_exit"),false);
		boolean touch_game = parseFlagOrDefault((String)config.get("touch_game"),false);
		useBtnStart = parseFlagOrDefault((String)config.get("use_btn_start"),false);
		backAddSelect = parseFlagOrDefault((String)config.get("back_add_select"),true);
		isDriver = parseFlagOrDefault((String)config.get("is_driver"),false);
		boolean isOverseas = parseFlagOrDefault((String)config.get("oversea"),false);
		isTv = parseFlagOrDefault((String)config.get("is_tv"),false);
		useBackSelect = parseFlagOrDefault((String)config.get("use_back_select"),false);
		// When useBtnStart is false, autoLoadMouse is forced to true whatever auto_load_mouse
		// says.
		if(!useBtnStart)
			autoLoadMouse = true;
		String sdkType = (String)config.get("sdk");
		if(sdkType != null)
		{
			// Any other sdk value, or an absent key, gives sdkMode 1.
			if(sdkType.equals("google"))
				sdkMode = 2;
			else
			if(sdkType.equals("nibiru_google"))
				sdkMode = 3;
			else
				sdkMode = 1;
		} else
		{
			sdkMode = 1;
		}
		String backBtn = (String)config.get("back_btn");
		if(backBtn != null)
		{
			// An unrecognized back_btn value leaves the current key code; an absent key resets it
			// to select.
			if(TextUtils.equals(backBtn, "back"))
				backBtnKeyCode = KeyEvent.KEYCODE_BACK;
			else
			if(TextUtils.equals(backBtn, "select"))
				backBtnKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
		} else
		{
			backBtnKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
		}
		Logger.debug(" ========== SDK CONFIG ============ ");
		Logger.debug(toString());
		Logger.debug(" ========== SDK CONFIG ============ ");
		return true;
	}

	@Override
	public final String toString()
	{
		// Lists only some settings: flags such as lockPlayer, isTv and enterKey are not included.
		return (new StringBuilder("NibiruConfig [DEBUG=")).append(debug).append(", TEST_SERVER=").append(testServer).append(", HOST_MODE=").append(hostMode).append(", SUPPORT_LR2=").append(supportLr2).append(", FACTORY_TEST=").append(factoryTest).append(", REMOTE_GAME=").append(remoteGame).append(", VR_MODE=").append(vrMode).append(", SUPPORT_FULL_SCREEN_MODE=").append(fullScreenMode).append(", CHECK_DRIVER=").append(checkDriver).append(", AUTO_CONN_GUIDE=").append(autoConnGuide).append(", AUTO_GAME_GUIDE=").append(autoGameGuide).append(", SDK_MODE=").append(sdkMode).append(", INTERVAL_TIME=").append(intervalTime).append(", FORCE_CHECK_TIME=").append(forceCheckTime).append(", UPDATE_TIP_TIME=").append(updateTipTime).append(", CHANNEL_CODE=").append(channelCode).append(", NIBIRU_CODE=").append(classVersion).append(", CHECK_SHOW_TIME=").append(checkShowTime).append(", PACKAGE_NAME=").append(packageName).append("]").toString();
	}
}
