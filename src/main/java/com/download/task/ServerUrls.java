/*
 * Maps a numeric code to an endpoint URL built from a server base, an application path and an
 * endpoint name. When the SdkConfig testServer flag is set, the static base fields are reassigned,
 * and the change lasts for all later calls. Every result passes through useServer, which can
 * replace the scheme and host with a configured base.
 */
package com.download.task;

public final class ServerUrls {
	private static String mainServer = "http://www.service.example:8080/";
	private static String pushServer = "http://push.service.example:8080/";

	private static String testServer = "http://test.service.example:8080/";// 代表测试服务器

	private static String appPath = "ClientPropell";

	private static String webServer = "http://www.config.example:8080/";// 手柄控制配置服务器;

	private static String ipServer = "http://203.0.113.10:80/";

	private static String basePath = "Portal/";

	/** With server_url set in the SdkConfig asset, keeps the path and swaps the host for that base. */
	private static String useServer(String url) {
		String server = SdkConfig.getInstance().serverUrl;
		if (server == null || url == null || url.length() == 0) {
			return url;
		}
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
	}

	public static String getControllerUrl(int what) {
		if (SdkConfig.getInstance().testServer) {
			// Once set, webServer stays on ipServer for the rest of the process.
			webServer = ipServer;
		}

		String url = null;
		// Unknown codes leave url null, which useServer passes through unchanged.
		switch (what) {
		case 11:
			url = webServer + basePath
					+ "app/CheckControllerKeyMapUpdateTimeAction";// 查找是否有更新
			break;

		case 10:
			url = webServer + basePath + "app/loadControllerKeyMap";// 获取遥控器数据
			break;

		case 7:
			url = webServer + basePath + "game/TouchSimulateCheckAction";
			break;
		}

		return useServer(url);
	}

	public final String getUrl(int what) {
		if (SdkConfig.getInstance().testServer) {
			mainServer = testServer;
			pushServer = testServer;
		}

		String url = null;
		switch (what) {
		case 0:
			url = mainServer + appPath + "/checkpushmessage";
			break;

		case 1:
			url = pushServer + appPath + "/getpushmessage";
			break;

		case 2:
			url = pushServer + appPath + "/getpushimg";
			break;

		case 6:
			url = pushServer + appPath + "/addOperationRecord";
			break;

		case 3:
			// Code 3 yields an empty string, which useServer returns as is.
			url = "";
			break;

		case 5:
			url = pushServer + appPath + "/getCountId";
			break;
		case 4:
			url = pushServer + appPath + "/getpushbigimg";
			break;

		case 8:
			url = pushServer + appPath + "/checkIsOpen";
			break;
		case 9:
			url = pushServer + appPath + "/findPlatformApkURL";
			break;

		case 7:
		case 11:
		case 10:
			// Codes 7, 10 and 11 delegate to getControllerUrl. Its result has already been through
			// useServer and passes through it again below.
			url = getControllerUrl(what);
			break;

		}

		return useServer(url);
	}
}
