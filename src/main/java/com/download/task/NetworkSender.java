/*
 * Turns SDK calls into queued work for the NetworkTaskManager base class. Each public method fills
 * a NetworkTask with form parameters, or a DownloadFileTask with a query-string URL plus a target
 * directory and file name, sets a token, and passes it to addTask or addDownloadTask. For
 * downloads the same numeric id names the task and picks its URL from urlConfig. Most builders
 * return silently when appContext is null; checkKeymap tests connectivity instead, and
 * downloadPlatformApp also requires Wi-Fi. Tokens and attached objects let later calls find tasks
 * again: cancelTaskFor matches by attachment and isTaskActive by token.
 */
package com.download.task;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.app.cache.PlatformUtil;
import com.app.cache.Logger;
import com.app.cache.StoragePaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds request and download tasks and hands them to NetworkTaskManager. Tasks are identified by taskId
 * plus token.
 */
public final class NetworkSender extends NetworkTaskManager {
    /**
     * One ServerUrls instance shared by every NetworkSender; it is handed to the base class and
     * also queried here to build download URLs.
     */
    private static ServerUrls urlConfig = new ServerUrls();
    /**
     * Holds the application context rather than the caller's, so a long-lived sender does not keep
     * an Activity; builders without a context argument read package and version from it.
     */
    private Context appContext;

    public NetworkSender(Handler mHandler, Context context) {
        super(context.getApplicationContext(), mHandler, urlConfig);
        this.appContext = context.getApplicationContext();
    }

    public static NetworkSender create(Handler mHandler, Context context) {
        return new NetworkSender(mHandler, context);
    }

    /**
     * Queues task id 8 with the channel, package name and version code of the given context; only
     * this and checkKeymap pass true to addTask, while the message and id requests pass false.
     */
    public final void checkInstall(Context context) {
        if (appContext == null)
            return;
        NetworkTask nt = new NetworkTask(8);
        nt.putParam("channel", SdkConfig.getInstance().channelCode);
        nt.putParam("packagename", context.getPackageName());
        nt.putParam("version", String.valueOf(PlatformUtil.getVersionCode(context)));
        nt.token = "check:install";
        super.addTask(nt, true);
    }

    /**
     * Unlike the other builders, this reads everything from appContext and skips the request when
     * no network is connected.
     */
    public final void checkKeymap() {
        if (!isNetworkConnected(appContext))
            return;
        NetworkTask nt = new NetworkTask(11);
        nt.putParam("channel", SdkConfig.getInstance().channelCode);
        nt.putParam("packagename", appContext.getPackageName());
        nt.putParam("version", String.valueOf(PlatformUtil.getVersionCode(appContext)));
        nt.token = "check:keymap";
        super.addTask(nt, true);
    }

    /**
     * Fetches the map XML for packageName into the custom game map directory as <packageName>.xml,
     * e.g. com.example.game.xml; timeStamp only travels in the query string. There is no
     * appContext check here, so the passed context must be usable.
     */
    public final void sendDownloadTouch(Context context, long timeStamp, String packageName) {
        Log.e("NetworkCore", urlConfig.getControllerUrl(7));
        String url = urlConfig.getControllerUrl(7)
                   + "?packageName=" + packageName
                   + "&timeStamp=" + timeStamp;
        String dir = StoragePaths.getCustomGameMapDir(context);
        String filename = packageName + ".xml";
        DownloadFileTask dt = new DownloadFileTask(7, url, dir, filename, 0L);
        dt.token = "downloadtouch";
        super.addDownloadTask(dt);
    }

    /**
     * Queues the APK download only on Wi-Fi, otherwise logs a warning and returns; branch is sent
     * as the channel query value and url is passed to DownloadFileTask as its extra argument.
     */
    public final void downloadPlatformApp(Context context, String branch, String url) {
        if (appContext == null) {
            return;
        }
        if (isWifiConnected(appContext)) {
            String newUrl = urlConfig.getUrl(9) + "?" + "packagename=" + context.getPackageName() + "&" + "channel=" + branch;
            DownloadFileTask dt = new DownloadFileTask(9, newUrl, StoragePaths.getApkDir(context), "Nibiru.apk", 0L, url);
            dt.token = "download:nibiru";
            super.addDownloadTask(dt);
        } else {
            Logger.warn("cancel download platform app due to non-wifi network");
        }
    }

    /**
     * Returns false without queuing when appContext is null, otherwise whatever addDownloadTask
     * reports; the file lands in the keymap directory under StoragePaths.tempKeymapFileName.
     */
    public final boolean downloadControllerKeymap() {
        if (appContext == null) {
            return false;
        }
        String url = urlConfig.getUrl(10) + "?" + "packagename=" + appContext.getPackageName() + "&channel=" + SdkConfig.getInstance().channelCode;
        DownloadFileTask downloadFileTask = new DownloadFileTask(10, url, StoragePaths.getKeymapDir(appContext), StoragePaths.tempKeymapFileName, 0L, null);
        downloadFileTask.token = "download:controllerkeymap";
        return super.addDownloadTask(downloadFileTask);
    }

    /**
     * Task id 5 asks for an id for the unit's package; the unit is attached so the result can be
     * tied back to it, and the fixed token genid means two such tasks compare equal under
     * NetworkTask.equals.
     */
    public final void requestId(String gid, PushPkgUnit unit) {
        if (appContext == null) {
            return;
        }
        NetworkTask nt = new NetworkTask(5);
        nt.putParam("uuid", gid);
        nt.putParam("packagename", unit.packageName);
        nt.putParam("version", String.valueOf(unit.getApkCode()));
        nt.putParam("classversion", String.valueOf(unit.getVersionId()));
        nt.putParam("channel", unit.getChannelCode());
        nt.attach = unit;
        nt.token = "genid";
        super.addTask(nt, false);
    }

    public final void requestMessage(String gid, long updateTime, String batteryType, int classVersion,
            String channelCode, String packageName, int version, int platformFlag) {
        if (appContext == null) {
            return;
        }

        NetworkTask nt = new NetworkTask(1);
        nt.putParam("uid", gid);
        nt.putParam("packagename", packageName);
        nt.putParam("version", new StringBuilder(String.valueOf(version)).toString());
        nt.putParam("msgtimestamp", new StringBuilder(String.valueOf(updateTime)).toString());
        // 1 for Chinese, 3 for any other language
        int lang = 1;
        Context context = appContext;
        if (context != null) {
            Configuration config = context.getResources().getConfiguration();
            Locale locale = config.locale;
            String language = locale.getLanguage();
            if (language == null || !language.startsWith("zh")) {
                lang = 3;
            }
        }
        nt.putParam("lang", new StringBuilder(String.valueOf(lang)).toString());
        // putParam turns null into an empty string, so tag is always sent with an empty value.
        nt.putParam("tag", null);
        nt.putParam("classversion", new StringBuilder(String.valueOf(classVersion)).toString());
        if(channelCode == null) {
            channelCode = "";
        }
        nt.putParam("channel", channelCode);
        nt.putParam("nibiru", String.valueOf(platformFlag));
        nt.attach = packageName;
        // The token carries the package name, so requests for different packages are distinct
        // tasks while a repeat for the same package has the same taskId and token.
        nt.token = "getmsg:" + packageName;
        super.addTask(nt, false);
    }

    public final void checkMessage(String gid, boolean dayFirstReq, String packageName, String tag,
            int classVersion, String channelCode, int version, boolean isStart, int platformFlag) {
        if (appContext == null) {
            return;
        }
        NetworkTask nt = new NetworkTask(0);
        nt.putParam("uid", gid);
        nt.putParam("packagename", packageName);
        nt.putParam("version", String.valueOf(version));
        nt.putParam("tag", null);
        nt.putParam("classversion", String.valueOf(classVersion));
        if(channelCode == null) {
            channelCode = "";
        }
        nt.putParam("channel", channelCode);
        nt.putParam("start", isStart ? "1" : "0");
        nt.putParam("nibiru", String.valueOf(platformFlag));
        nt.attach = packageName;

        // dayfirstreq is added only when true; when false the key is absent rather than sent as 0.
        if (dayFirstReq) {
            nt.putParam("dayfirstreq", "1");
        }
        // Encodes the start flag before the package, e.g. checkmsg:1com.example.app, so start and
        // non-start checks for one package stay separate.
        nt.token = "checkmsg:" + (isStart ? "1" : "0") + packageName;
        if (isStart) { // For Stop Frequent Request
            PrefStore mStore = new PrefStore(appContext, "nibiru_sdk_for_" + packageName);
            long lastStartTime = mStore.getLong("last_start_time");
            // A start check within 180000 ms of the last recorded one is dropped: a last start
            // 100000 ms ago gives 100000 < 180000, so nothing is queued and the stored time stays
            // unchanged.
            if (System.currentTimeMillis() - lastStartTime < 180 * 1000) { // For three minute
                return;
            }
            // The time is stored before queuing, so a start counts even if its request later
            // fails.
            mStore.putLong("last_start_time", System.currentTimeMillis());
        }
        super.addTask(nt, false);
    }

    /**
     * Task id 6 posts jsonStr for gid, sent as decimal text, together with the unit's version,
     * class version and channel; the unit is attached to the task.
     */
    public final void sendMessage(long gid, String jsonStr, PushPkgUnit pushPkgUnit, String uuid) {
        if (appContext == null) {
            return;
        }
        NetworkTask nt = new NetworkTask(6);
        nt.putParam("gid", new StringBuilder(String.valueOf(gid)).toString());
        nt.putParam("jsonStr", jsonStr);
        nt.putParam("version", String.valueOf(pushPkgUnit.getApkCode()));
        nt.putParam("classversion", String.valueOf(pushPkgUnit.getVersionId()));
        nt.putParam("channel", pushPkgUnit.getChannelCode());
        nt.putParam("uuid", uuid);
        nt.attach = pushPkgUnit;
        nt.token = "sendmsg";
        super.addTask(nt, false);
    }

    /**
     * Copies the waiting and downloading collections into one list so a single pass checks waiting
     * tasks first, then downloading ones; only the first task whose attachment equals pd is
     * stopped, and nothing happens if none matches.
     */
    public final void cancelTaskFor(PushData pd) {
        List<NetworkTask> mTmpList = new ArrayList<NetworkTask>();
        mTmpList.addAll(waitingTasks);
        mTmpList.addAll(downloadingTasks);
        NetworkTask ts = null;
        for (NetworkTask task : mTmpList) {
            if (task.attach != null && task.attach.equals(pd)) {
                ts = task;
                break;
            }
        }
        if(ts != null) {
            super.stopTask(ts);
        }
    }

    /**
     * True only when a task with this token is found, has its run flag set and has no stop
     * request.
     */
    public final boolean isTaskActive(String token) {
        NetworkTask task = super.findTask(token);
        return task != null && task.isRunning();
    }
}
