package com.download.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.app.cache.DeviceState;
import com.app.cache.PlatformUtil;
import com.app.cache.Logger;
import com.app.cache.ServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends MessageService implements
        ProgressListener, Marker, ItemCallback, KeyMapLoader.KeyMapListener,
        UpdateDownloadCallback, TaskManager {
    /**
     * Handles only what code 1024, by running checkPushMessages; checkPushMessages and
     * checkUnitTimed remove and re-post 1024 with a delay, so it acts as the single repeating
     * check timer. The same handler also runs retry runnables and delayed downloads, and it is
     * passed to NetworkSender, ControllerManager and KeyMapLoader. The no-argument constructor
     * binds it to the looper of the thread that builds the service.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1024:
                    checkPushMessages();
                    break;
            }
        }
    };

    /**
     * Start time in milliseconds of the last background sweep launched by checkPushMessages; a new
     * sweep starts only once now minus this exceeds the check interval, and the initial 0 makes
     * the first tick sweep at once.
     */
    private long lastCheckTime = 0;
    /**
     * Start time of the last forced single-package check in checkUnitTimed; one value covers every
     * package, so two calls for different packages within 10 s run only the first.
     */
    private long lastCheckUnitTime = 0;

    /**
     * Re-queues a fresh copy of a download that failed verification, posted by onProgress with a 5
     * s delay; the copy carries a new PushData marked checked, and run() picks the queueing method
     * that matches the task's class.
     */
    final class DelayedDownloadTask implements Runnable {
        private DownloadFileTask task;

        private boolean isMulti = false;
        private PushService service = PushService.this;

        public DelayedDownloadTask(DownloadFileTask task, PushData data) {
            // A plain DownloadFileTask, the class checkPushData uses for images, is copied as such
            // and later queued with addTask; a MultiDownloadTask, used for APKs, goes through its
            // own copy constructor and isMulti routes it to addDownloadTask, matching how it was
            // first queued.
            if (task instanceof DownloadFileTask && !(task instanceof MultiDownloadTask)) {
                this.task = new DownloadFileTask(task);
                isMulti = false;
            } else if (task instanceof MultiDownloadTask) {
                this.task = new MultiDownloadTask((MultiDownloadTask) task);
                isMulti = true;
            }
            // The attach is a new PushData built from data with checked set, so the flag on data
            // itself is left for onProgress to set.
            PushData newData = new PushData(data);
            newData.checked = true;
            this.task.attach = newData;
        }

        @Override
        public final void run() {
            DownloadFileTask pending = task;
            // Does nothing when the service was destroyed in the meantime, since onDestroy sets
            // downloader to null.
            if (pending == null || service.downloader == null) {
                return;
            }
            if (isMulti) {
                service.downloader.addDownloadTask(pending);
            } else {
                service.downloader.addTask(pending, false);
            }
        }
    }

    /**
     * Binder handed to clients from onBind; it answers their read requests by numeric command code
     * from the service's stores and passes codes it doesn't handle on to CallbackStub.
     */
    final class ControllerBinder extends CallbackStub {
        private PushService pushService;

        /**
         * @param msgService
         *            The {@link MessageService} that this stub will call back
         */
        public ControllerBinder(MessageService msgService) {
            super(msgService);
            pushService = PushService.this;
        }

        /**
         * Command 0 returns the next pending message from findNextPending with no package, and
         * only if checkMessageState rates it above 0; command 6 returns the message with the given
         * id from any unit; command 1 returns the bundle of the download task under the token
         * "update" when it is a MultiDownloadTask. Commands 0 and 6 return null when pkgUnits is
         * missing or nothing matches.
         */
        @Override
        public final Bundle getBundleById(int cmd, long id) {
            PushData pushData = null;
            switch (cmd) {
                default:
                    return super.getBundleById(cmd, id);

                case 0:
                    if (pushService.pkgUnits == null) {
                        return null;
                    }
                    pushData = pushService.pkgUnits.findNextPending(null);
                    if (pushData != null
                            && pushService.pkgUnits.checkMessageState(pushData,
                                            null) > 0) {
                        return pushData.toBundle();
                    }
                    return null;

                case 6:
                    if (pushService.pkgUnits == null) {
                        return null;
                    }
                    pushData = pushService.pkgUnits.findMessageById(id);
                    if (pushData == null) {
                        return null;
                    }
                    return pushData.toBundle();
                // If no task has that token, or it isn't a MultiDownloadTask, the break leads to
                // the base-class answer below.
                case 1: {
                    NetworkTask task = pushService.downloader
                            .findTask("update");
                    if (task instanceof MultiDownloadTask) {
                        MultiDownloadTask mulTask = (MultiDownloadTask) task;
                        return mulTask.toBundle();
                    }
                }
                    break;
            }
            return super.getBundleById(cmd, id);
        }

        @Override
        public final void handleBundle(Bundle bundle) {
            super.handleBundle(bundle);
        }

        /**
         * A client that registers triggers a forced checkUnit for this app's own unit, so a
         * server-time query goes out at once rather than at the next tick.
         */
        @Override
        public final void registerCallback(CallbackBase callback) {
            super.registerCallback(callback);

            // only check own package
            PushPkgUnit startUnit = pushService.pkgUnits.getOrCreateUnit(pushService.getPackageName());
            if (startUnit != null) {
                pushService.checkUnit(startUnit, true);
            }
        }

        /**
         * Command 8 lists the messages with images for the "pkg" parameter, defaulting to this
         * app's package when absent; command 14 answers with one bundle holding the package name
         * of the unit for "pkg" and needs pkgUnits. Every other case goes to the base class.
         */
        @Override
        public final Bundle[] getDataList(int cmd,
                Bundle param) {
            if (cmd == 8) {
                if (pushService.pkgUnits == null) {
                    return null;
                }
                List<PushData> listAll;
                String pkg = param.getString("pkg");
                if (pkg == null) {
                    pkg = pushService.getPackageName();
                }
                listAll = pushService.pkgUnits.getMessagesWithImages(pkg);

                Log.v(pushService.tag, "TV PUSH LIST: " + listAll.size());
                
                List<Bundle> list = new ArrayList<Bundle>();
                if (listAll != null) {
                    for (PushData data : listAll) {
                        list.add(data.toBundle());
                    }
                }
                // An empty message list gives a zero-length array, not null; null comes only when
                // pkgUnits is missing.
                return list.toArray(new Bundle[list.size()]);
                
            } else if (cmd == 14 && pushService.pkgUnits != null) {
                String pkg = param.getString("pkg");
                PushPkgUnit startUnit = pushService.pkgUnits.getOrCreateUnit(pkg);
                if (startUnit != null) {
                    Bundle[] bundles = new Bundle[1];
                    Bundle task = new Bundle();
                    task.putString("pkg", startUnit.packageName);
                    bundles[0] = task;
                    return bundles;
                }
            }

            return super.getDataList(cmd, param);
        }

        /**
         * Same as getDataList command 8 but fixed to this app's own package, since no parameter
         * bundle is passed.
         */
        @Override
        public final Bundle[] getBundles(int cmd) {
            if (cmd == 8) {
                if (pushService.pkgUnits == null) {
                    return null;
                }
                List<PushData> listAll;
                listAll = pushService.pkgUnits.getMessagesWithImages(pushService
                                .getPackageName());

                Log.v(pushService.tag, "TV PUSH LIST: " + listAll.size());
                
                List<Bundle> list = new ArrayList<Bundle>();
                if (listAll != null) {
                    for (PushData data : listAll) {
                        list.add(data.toBundle());
                    }
                }
                return list.toArray(new Bundle[list.size()]);
            }

            return super.getBundles(cmd);
        }

        @Override
        public final Bundle getData(int cmd, Bundle param) {
            String pkg = null;
            PushData pushData = null;
            // pkg is read once before the switch and shared by the cases; commands 16 and 17 read
            // it again for themselves.
            pkg = param.getString("pkg");
            switch (cmd) {

            default:
                return super.getData(cmd, param);

            // Like getBundleById command 0, but both the pending lookup and the state check are
            // scoped to pkg.
            case 0:
                if (pushService.pkgUnits == null) {
                    return null;
                }
                pushData = pushService.pkgUnits.findNextPending(pkg);
                if (pushData != null
                        && pushService.pkgUnits.checkMessageState(pushData,
                        pkg) > 0) {
                    return pushData.toBundle();
                }
                return null;

            case 6:
                if (pushService.pkgUnits == null) {
                    return null;
                }
                int id = param.getInt("id");
                // With a package the id is looked up only inside that unit; without one, across
                // all units.
                if (pkg != null) {
                    pushData = pushService.pkgUnits.findMessageInUnit(id, pkg);
                } else {
                    pushData = pushService.pkgUnits.findMessageById(id);
                }

                if (pushData == null) {
                    return null;
                }
                return pushData.toBundle();

            case 1: {
                NetworkTask task = pushService.downloader
                        .findTask("update");
                if (task instanceof MultiDownloadTask) {
                    MultiDownloadTask mulTask = (MultiDownloadTask) task;
                    return mulTask.toBundle();
                }
            }
                return super.getData(cmd, param);

            // Returns the scheduler's gid under "gid", or an empty bundle when no scheduler
            // exists, so callers must allow for the key being absent.
            case 18: {
                Bundle bundle = new Bundle();
                if (pushService.checkScheduler != null) {
                    bundle.putString("gid", pushService.checkScheduler.getGid());
                }
                return bundle;
            }

            // Returns the first stored message as given by getFirstMessage, or null.
            case 20: {
                if (pushService.pkgUnits == null) {
                    return null;
                }
                pushData = pushService.pkgUnits.getFirstMessage();
                if (pushData != null) {
                    return pushData.toBundle();
                }
                return null;
            }

            // Looks up a device state by the "deviceName" parameter through the key-map loader;
            // null when the loader or the device is missing.
            case 19: {
                if (pushService.deviceManager != null) {
                    String name = param.getString("deviceName");
                    DeviceState device = pushService.deviceManager
                            .findDevice(name);
                    if (device != null) {
                        return device.toBundle();
                    }
                }
                return null;
            }

            // Puts shouldUpdate's result under "res"; "res" stays 0 when the message isn't found
            // in the unit, so 0 can't tell an unknown message from an answer of 0.
            case 16:
                if (pushService.pkgUnits == null) {
                    return null;
                }
                int type = 0;

                // id was declared in case 6; all cases share the switch's scope in Java, so it is
                // reassigned here rather than declared again.
                id = param.getInt("id");
                pkg = param.getString("pkg");
                pushData = pushService.pkgUnits
                        .findMessageInUnit(id, pkg);

                if (pushService.pkgUnits != null && pushData != null) {
                    type = pushService.pkgUnits.shouldUpdate(pushData,
                            pkg);
                }

                Bundle outExtra = new Bundle();
                outExtra.putInt("res", type);
                return outExtra;

            // Same lookup as command 16, but "res" carries checkMessageState's result, again 0
            // when the message isn't found.
            case 17:

                if (pushService.pkgUnits == null) {
                    return null;
                }
                type = 0;

                id = param.getInt("id");
                pkg = param.getString("pkg");
                pushData = pushService.pkgUnits
                        .findMessageInUnit(id, pkg);
                if (pushService.pkgUnits != null && pushData != null) {
                    type = pushService.pkgUnits.checkMessageState(pushData,
                            pkg);
                }

                Bundle outExtra1 = new Bundle();
                outExtra1.putInt("res", type);
                return outExtra1;
            }
        }
    }

    /**
     * Applies commands sent by clients after the base class has seen them; the "pkg" string is
     * read once and used by most cases, and several cases return early when a needed value or
     * pkgUnits is missing.
     */
    @Override
    protected final void handleClientMessage(CmdMessage message) {
        super.handleClientMessage(message);
        String pkg = message.getString("pkg");
        long dataid = -1;
        String key, value;
        PushData pushData;
        switch (message.getCmd()) {
        default:
            break;

        // Command 3 starts a client-requested download or install of a stored message through
        // dispatchPush; the dataid -255 instead schedules a platform app download.
        case 3: {
            dataid = message.getLong("dataid");
            // This id names no stored message: with an "md5" value, a downloader and a handler,
            // the request is posted 20 s later, and at run time it is skipped when the downloader
            // already knows a task under the fixed download token. The channel code sent is the
            // one pkgUnits gives for a null package.
            if (dataid == -255) {
                if (this.downloader != null) {
                    final String md5 = message.getString("md5");
                    if (md5 != null && handler != null) {
                        final PushService context = PushService.this;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (context.downloader
                                        .findTask("download:nibiru") == null) {
                                    Logger.verbose("req download acme driver");
                                    context.downloader
                                            .downloadPlatformApp(context,
                                                    context.pkgUnits
                                                            .getChannelCode(null),
                                                    md5);
                                }
                            }
                        }, 20000);
                    }
                }
                break;
            }
            // findMessageById may give null; dispatchPush logs and returns in that case.
            pushData = pkgUnits.findMessageById(dataid);
            dispatchPush(pushData);
        }
            break;

        // Command 4 cancels the message's download and reports operation 8 for its id.
        case 4: {
            dataid = message.getLong("dataid");
            pushData = pkgUnits.findMessageById(dataid);
            cancelDownload(pushData);
            if (checkScheduler != null) {
                checkScheduler.reportOperation(dataid, 8);
            }
            break;
        }

        // Command 7 deletes one message; its files go too only when the data bundle's
        // "isIncludeFile" is true, which defaults to false without a bundle. The id is read with
        // getInt and widened to long.
        case 7: {
            dataid = message.getInt("dataid");
            boolean isDeleteFile = false;
            if (message.data != null) {
                isDeleteFile = message.data.getBoolean("isIncludeFile");
            }
            if (pkgUnits != null) {
                pkgUnits
                        .deleteMessage(dataid, isDeleteFile);
            }
            break;
        }

        // Command 15 drops every message of pkg, and does nothing without a package.
        case 15:
            if (pkg == null) {
                return;
            }
            if (pkgUnits == null) {
                return;
            }
            this.pkgUnits.removeMessagesForPackage(pkg);
            break;

        // Command 9 replaces a stored message with one rebuilt from the command's data bundle.
        case 9:
            this.pkgUnits.replaceMessage(new PushData(message.getDataBundle()), pkg);
            break;

        // Command 5 sets one per-package setting from a string pair: "channel" stores the channel
        // code, while "icon" and "class" are parsed as integers for the notification icon and the
        // version id. Unknown keys are ignored, and a non-numeric value throws
        // NumberFormatException, which is caught and printed, leaving the setting as it was.
        case 5:
            key = message.getString("key");
            value = message.getString("value");
            if (key == null || value == null) {
                return;
            }
            if (this.pkgUnits == null) {
                return;
            }
            int iValue;
            try {
                if (key.equals("channel")) {
                    this.pkgUnits.setChannelCode(value, pkg);
                } else if (key.equals("icon")) {
                    iValue = Integer.parseInt(value);
                    setIconRes(iValue);
                } else if (key.equals("class")) {
                    iValue = Integer.parseInt(value);
                    this.pkgUnits.setVersionId(iValue, pkg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        // Command 10 replaces the installed-app list: every element of the "list" parcelable array
        // is cast to Bundle and wrapped in AppInfo, and the whole list is handed to updateUnits.
        case 10:
            Bundle applist = message.data;
            if (applist == null) {
                return;
            }
            List<Parcelable> parcelList = applist
                    .getParcelableArrayList("list");
            List<AppInfo> appInfoList = new ArrayList<AppInfo>();
            for (Parcelable bundle : parcelList) {
                Bundle dataBundle = (Bundle) bundle;
                AppInfo info = new AppInfo(dataBundle);
                appInfoList.add(info);
            }

            if (this.pkgUnits == null) {
                return;
            }
            pkgUnits.updateUnits(appInfoList);
            break;

        // Command 12 registers a package for checking: it adds a unit with the client's gid and
        // runs a throttled, forced check for it, then reloads the key map.
        case 12:
            if (checkScheduler == null) {
                return;
            }

            Log.v(tag, "PREPARE CHECK UNIT: " + pkg);
            value = message.getString("gid");
            // A missing or empty gid becomes "-1", a value checkUnit treats as unregistered, so
            // the unit is registered with the scheduler on its first check.
            if (value == null || value.length() == 0) {
                value = "-1";
            }

            if (pkg != null) {
                this.pkgUnits.addUnit(pkg, value);

                checkUnitTimed(pkg);
            }

            if (this.deviceManager != null) {
                this.deviceManager.loadKeymap(false);
            }
            break;

        // Command 11 removes the package's unit.
        case 11:
            if (pkgUnits == null) {
                return;
            }
            this.pkgUnits.removeUnit(pkg);
            break;

        // Command 13 forwards an operation report, message id "pid" and code "op", to the
        // scheduler.
        case 13:
            long msgId = message.getLong("pid");
            int op = message.getInt("op");
            if (checkScheduler != null) {
                checkScheduler.reportOperation(msgId, op);
            }
            break;
        }
    }

    /**
     * Created by the field initializers, so it exists before onCreate; onBind returns this same
     * instance to every matching bind.
     */
    private ControllerBinder controllerBinder = new ControllerBinder(this);
    private SdkConfig config;
    private UpdateManager downloadHandler;
    private DriverLoader driverLoader;

    private ServerUrls serverUrls;
    private NotificationManager notificationManager;
    /**
     * Per-package units and their messages; loaded in onCreate and saved in onDestroy. Several
     * methods use it directly and rely on onCreate having run.
     */
    PushDataInfoManager pkgUnits;
    KeyMapLoader deviceManager;
    /**
     * Supplies the device gid, registers and refreshes units, receives operation reports and runs
     * the periodic checkAll; null after onDestroy.
     */
    ControllerManager checkScheduler;
    /**
     * Runs downloads and server requests; results come back through onProgress and onItem because
     * onCreate registers this service as its listener. Set to null in onDestroy.
     */
    NetworkSender downloader;

    // -------------- main push ---------

    private int iconRes = -1;

    /**
     * The iconRes field starts at -1, meaning not resolved yet. This setter accepts only a
     * positive id whose drawable loads; getDrawable throws for an unknown id, which the catch
     * absorbs, leaving iconRes unchanged. An accepted id is also stored in pkgUnits as the app
     * icon id, which onCreate reads back at start.
     */
    private void setIconRes(int iconRes) {

        try {
            if (iconRes > 0 && this.getResources().getDrawable(iconRes) != null) {
                this.iconRes = iconRes;
                if (pkgUnits != null) {
                    pkgUnits.setAppIconId(this.iconRes, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a message-list response for pkg: a JSON object with "msgCount" and a "msgList" array.
     * Each valid, unexpired entry becomes a new PushData, or updates the stored one with the same
     * id in pkg's unit, and is then passed to checkPushData. A malformed body throws
     * JSONException, which is caught and printed, leaving entries handled before it applied.
     */
    private void handleControllerMsg(String content, String pkg) {
        // 解析json格式的数据
        if (content == null || content.length() == 0) {
            return;
        }

        PushPkgUnit unit = this.pkgUnits.getOrCreateUnit(pkg);
        if (unit == null) {
            return;
        }

        try {
            JSONObject contentObject = new JSONObject(content);
            int count = contentObject.optInt("msgCount");
            // check_server_time is written by onItem when the server reports a newer time; copying
            // it into the unit here, even when the list turns out empty, makes the next
            // requestMessages send that time.
            long uTime = unit.prefs
                    .getLong("check_server_time");
            unit.setServerTime(uTime);
            Logger.debug("SAVE SERVER TIME: " + uTime);
            // optInt gives 0 when "msgCount" is missing, which also ends processing here.
            if (count == 0) {
                return;
            }
            // getJSONArray throws when "msgList" is missing or not an array; the catch below then
            // skips the rest, including the second setServerTime.
            JSONArray array = contentObject.getJSONArray("msgList");
            if (array == null || array.length() == 0) {
                return;
            }
            // Read once per response; it feeds the filter on host-package install messages below.
            boolean hasPreviousVersion = ServiceManager.hasPreviousVersion(this);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String desc = object.optString("content");

                // id and type default to -1 so entries missing either are skipped by the check
                // after the expiry parse.
                long id = object.optLong("id", -1);
                long imgId = object.optLong("imgid", -1);
                String stitle = object.optString("title");
                int type = object.optInt("type", -1);
                String url = object.optString("url");
                String packageName = object.optString("packagename");
                int verCode = object.optInt("version");

                int resupdate = object.optInt("resupdate", 0);

                long bigImgId = object.optLong("bigimgid", -1);
                String fullcontent = object.optString("fullcontent");

                String md5Img = object.optString("md5imgid");
                String md5ImgBig = object.optString("md5bigimgid");
                String md5File = object.optString("md5filename");

                // expiretime is a string holding epoch milliseconds, and an entry whose time has
                // passed is skipped, for example a value of 1000 against the current clock. A
                // missing or non-numeric value makes parseLong throw; the catch sets 0, which
                // means no expiry.
                String expireStr = object.optString("expiretime");
                long expireTime = 0;
                try {
                    if (expireStr != null) {
                        expireTime = Long.parseLong(expireStr);
                    }
                    if (expireTime > 0) {
                        if (System.currentTimeMillis() > expireTime) {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    expireTime = 0;
                }

                if (id < 0 || type < 0) {
                    continue;
                }

                // A target package name shorter than 3 characters, including a missing one, falls
                // back to pkg.
                if (packageName == null || packageName.length() < 3) {
                    packageName = pkg;
                }

                // 在非主包应用上，不接收主包软件的安装消息
                if (hasPreviousVersion
                        && !isHostPackage()
                        && (TextUtils.equals(packageName, "com.nibiru")
                                || TextUtils.equals(packageName, "com.nibiru.play"))
                        && (type == 3
                                || type == 2
                                || type == 5
                                || type == 6 || type == 4)) {

                    // Entries are dropped when ServiceManager reports a previous version, this app
                    // isn't a host package, the target is one of the two host package names and
                    // the type is 2 to 6.
                    Logger.error("DO NOT ACCEPT INSTALL ACME MSG WHEN HAS A PREVIOUS VERSION FOR NON-ACME");
                    continue;
                }

                // Existing messages are matched by id inside pkg's unit only; the same id in
                // another unit counts as a new message here.
                PushData pushData = this.pkgUnits
                        .findMessageInUnit(id, pkg);

                if (pushData == null) {
                    pushData = new PushData(id, type, imgId,
                            bigImgId, stitle, desc, url,
                            packageName, verCode, fullcontent, md5Img,
                            md5ImgBig, md5File, expireTime, pkg);
                    pushData.isResUpdate = (resupdate == 1);
                    this.pkgUnits.addMessage(pushData,
                            pkg);

                    Logger.error("MSG SAVE PUSH DATA: " + pushData);
                } else {
                    // Updating the found object in place and then replacing it keeps any state
                    // that setFields doesn't overwrite.
                    pushData.setFields(type, imgId, bigImgId,
                            stitle, desc, url, packageName, verCode, fullcontent,
                            md5Img, md5ImgBig, md5File, expireTime, pkg);
                    pushData.isResUpdate = (resupdate == 1);

                    Logger.error("MSG UPDATE PUSH DATA: " + pushData);
                    this.pkgUnits
                            .replaceMessage(pushData, pkg);
                }
                Logger.error("MSG HANDLE PUSH DATA: " + pushData);
                // Both new and updated messages are re-checked, so changed image ids, URLs or
                // expiry times are acted on at once.
                checkPushData(pushData, pkg);
            }

            // Set again after the loop with the same value read before it.
            unit.setServerTime(uTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the running package equals one of the two fixed host package names; it
     * decides which version and channel values go to the server and whether a sweep covers every
     * unit.
     */
    private boolean isHostPackage() {
        return TextUtils.equals(getPackageName(), "com.nibiru")
                || TextUtils.equals(getPackageName(), "com.nibiru.play");
    }

    /**
     * Chooses the small notification icon. A host package first tries its own "msg_icon" drawable.
     * Otherwise the application icon is used if its drawable loads, then the application logo,
     * then the first drawable found among four fixed names, and finally a stock platform star.
     * getDrawable throws for a missing id such as 0, so callers wrap this in try/catch.
     */
    private void resolveIconRes() {
        // resolve icon firstly
        // 如果是主包，一定走自己的处理流程
        if (isHostPackage()) {
            int identifier = this.getResources().getIdentifier("msg_icon",
                    "drawable", this.getPackageName());
            if (identifier > 0) {
                iconRes = identifier;
                return;
            }
        }

        // try app icon, then logo, then known drawable names
        if (this.getResources().getDrawable(
                this.getApplicationInfo().icon) == null) {
            if (this.getResources().getDrawable(
                    this.getApplicationInfo().logo) == null) {

                String[] iconNames = new String[] { "msg_icon", "icon",
                        "logo", "ic_launcher" };
                for (String name : iconNames) {
                    int identifier = this.getResources().getIdentifier(name,
                            "drawable", this.getPackageName());

                    if (identifier > 0) {
                        iconRes = identifier;
                        break;
                    }
                }

                // Reached only when none of the four names exists; an iconRes that is already
                // positive is kept.
                if (iconRes <= 0) {
                    iconRes = android.R.drawable.btn_star_big_on;
                }
            } else {
                iconRes = getApplicationInfo().logo;
            }
        } else {
            iconRes = this.getApplicationInfo().icon;
        }
    }

    /**
     * Log tag shared by the service and its inner classes.
     */
    private String tag = "NibiruControllerService";

    /**
     * Acts on one message at a client's request. If no download under the message's key is
     * running, an APK already saved as <id>.apk in the unit's file directory is installed through
     * UpdateManager; otherwise any earlier task for the message is cancelled and a multi-part
     * download carrying the message's md5 is queued. With a running task the request is skipped.
     */
    private void dispatchPush(PushData data) {
        if (downloader == null || downloadHandler == null) {
            Log.e(tag, "manager is null");
            return;
        }

        if (data == null) {
            Log.e(tag, "Push data is null");
            return;
        }

        // The unit is chosen by the message's belongPkg, not by the caller.
        PushPkgUnit startUnit = pkgUnits.getOrCreateUnit(data.belongPkg);
        if (startUnit == null) {
            Log.e(tag, "start unit is null");
            return;
        }

        // setRootDir fills in fileDir, which the APK path below needs.
        startUnit.setRootDir(getApplicationContext());

        if (!downloader.isTaskRunning(data.getKey())) {
            Logger.error("NO DOWNLOADING TASK, STOP IT PENDING AND ADD TO DOWNLOAD LIST");
            // For example message id 42 maps to fileDir + "42.apk"; checkPushData uses the same
            // naming for its APK downloads.
            File apk = new File(startUnit.fileDir + data.id + ".apk");
            if (apk.exists()) {
                downloadHandler.installApk(data);
            } else {
                downloader.cancelTaskFor(data);

                MultiDownloadTask downloadTask = new MultiDownloadTask(
                        3, data.url, startUnit.fileDir,
                        data.id + ".apk", 0, data.md5File);
                // onProgress reads the PushData attach to find the message and its package, and
                // the token lets isTaskRunning find this task by data.getKey().
                downloadTask.attach = new PushData(data);
                downloadTask.token = data.getKey();

                // 下载传递的包名也是自己
                downloadTask.putParam("belongpkg", this.getPackageName());
                downloader.addDownloadTask(downloadTask);
            }
        } else {
            Logger.error("EXIST DOWNLOADING TASK, SKIP");
        }
    }

    /**
     * Prepares one message for display and returns whether a notification was posted. It deletes
     * an expired message, makes sure the unit's image and file directories exist, queues image
     * downloads and, on Wi-Fi, APK downloads for install-type messages, then calls dispatchByType.
     * Files still downloading make dispatchByType return false; onProgress calls it again when an
     * image or APK task finishes.
     */
    private boolean checkPushData(PushData data, String pkg) {
        if (data == null) {
            return false;
        }

        Logger.verbose("CHECK PUSH DATA: " + data + " FOR PKG: " + pkg);

        boolean foldersReady = false;

        // expireTime 0 means no expiry; a passed time deletes the message with its files, so
        // checkPkgPushes doesn't count it.
        if (data.expireTime > 0) {
            if (System.currentTimeMillis() > data.expireTime) {
                Logger.verbose("DELETE EXPIRE PUSH DATA: " + data);
                pkgUnits.deleteMessage(data.id, true);
                return false;
            }
        }

        // foldersReady stays false when pkg is null or no unit is returned, which skips all
        // downloads.
        if (pkg != null) {
            PushPkgUnit unit = pkgUnits.getOrCreateUnit(pkg);
            if (unit != null) {
                unit.setRootDir(this);

                // imgDir is made first and fileDir second; foldersReady is true only when both
                // exist afterwards. bigImgDir isn't created here.
                File folder = new File(unit.imgDir);
                if (!folder.exists()) {
                    if (!folder.mkdirs()) {
                        foldersReady = false;
                        Log.e(tag, "CANNOT CRAEATE FOLDER: " + unit.imgDir);
                    } else {
                        folder = new File(unit.fileDir);
                        if (!folder.exists()) {
                            if (!folder.mkdirs()) {
                                foldersReady = false;
                                Log.e(tag, "CANNOT CRAEATE FOLDER: "
                                        + unit.fileDir);
                            } else {
                                foldersReady = true;
                            }
                        } else {
                            foldersReady = true;
                        }
                    }
                } else {
                    folder = new File(unit.fileDir);
                    if (!folder.exists()) {
                        if (!folder.mkdirs()) {
                            foldersReady = false;
                            Log.e(tag, "CANNOT CRAEATE FOLDER: " + unit.fileDir);
                        } else {
                            foldersReady = true;
                        }
                    } else {
                        foldersReady = true;
                    }
                }
            }
        }

        // Without folders no downloads are queued, but files already present can still produce a
        // notification.
        if (!foldersReady) {
            return dispatchByType(data, pkg);
        }

        PushPkgUnit unit = this.pkgUnits.getOrCreateUnit(pkg);
        if (unit == null) {
            return false;
        }
        unit.setRootDir(this.getApplicationContext());

        // 检查下载图片
        if (data.imgId > 0) {
            File imgFile = new File(unit.imgDir + data.imgId + ".png");
            // A missing image is fetched, and isResUpdate forces a fresh copy of one that exists.
            // For imgId 15 the URL is serverUrls.getUrl(2) + "?imgid=15" and the file is imgDir +
            // "15.png". Task type 2 is one of the two types onProgress reacts to.
            if (!imgFile.exists() || data.isResUpdate) {
                Logger.verbose("img download: " + imgFile.exists() + " "
                        + data.isResUpdate);

                String srcUrl = serverUrls
                        .getUrl(2)
                        + "?imgid="
                        + data.imgId;
                DownloadFileTask task = new DownloadFileTask(
                        2, srcUrl, unit.imgDir,
                        data.imgId + ".png", 0, data.md5Img);
                task.attach = data;
                // The image key token identifies this download, and the belongpkg param tells
                // onProgress which unit to dispatch for.
                task.token = data.getImageKey(false);

                task.putParam("belongpkg", pkg);
                downloader.addTask(task, false);
            }
        }

        // 检查下载大图片
        if (data.bigImgId > 0) {
            // Big images use task type 4; onProgress reacts only to types 2 and 3, so finishing
            // this download doesn't re-run dispatchByType by itself.
            File imgFile = new File(unit.bigImgDir + data.bigImgId + ".png");
            if (!imgFile.exists() || data.isResUpdate) {
                Logger.verbose("big img download: " + imgFile.exists() + " "
                        + data.isResUpdate);

                String srcUrl = serverUrls
                        .getUrl(4)
                        + "?imgid="
                        + data.bigImgId;
                DownloadFileTask task = new DownloadFileTask(
                        4, srcUrl,
                        unit.bigImgDir, data.bigImgId + ".png", 0, data.md5ImgBig);
                task.attach = data;
                task.token = data.getImageKey(true);

                task.putParam("belongpkg", pkg);
                downloader.addTask(task, false);
            }
        }

        // APK prefetch covers types 3 to 6 and runs only on Wi-Fi; on other networks the message
        // waits, and type 3 can't be shown until its APK exists.
        if (data.type == 3
                || data.type == 6
                || data.type == 5
                || data.type == 4) {
            if (NetworkSender.isWifiConnected(this)) {
                // Types 4 and 5 that checkMessageState rates below 0 are deleted with their files
                // before anything is downloaded.
                if (data.type == 5 || data.type == 4) {
                    if (this.pkgUnits != null
                            && this.pkgUnits
                                    .checkMessageState(data, pkg) < 0) {
                        pkgUnits.deleteMessage(data.id, true);
                        return false;
                    }
                }
                PushPkgUnit startUnit = pkgUnits.getOrCreateUnit(pkg);

                if (startUnit == null) {
                    Log.e(tag, "start unit is null");
                    return dispatchByType(data, pkg);
                }
                startUnit.setRootDir(getApplicationContext());

                File apk = new File(startUnit.fileDir + data.id
                        + ".apk");
                // Queued only when <id>.apk isn't in fileDir yet; the task carries a copy of the
                // message as attach and the message key as token, like dispatchPush, but names pkg
                // as its package.
                if (!apk.exists()) {
                    MultiDownloadTask downloadTask = new MultiDownloadTask(
                            3, data.url, startUnit.fileDir,
                            data.id + ".apk", 0, data.md5File);
                    downloadTask.attach = new PushData(data);
                    downloadTask.token = data.getKey();

                    downloadTask.putParam("belongpkg", pkg);
                    downloader.addDownloadTask(downloadTask);
                }
            }
        }

        // Called whether or not downloads were queued, so a message whose files all exist is shown
        // on its first check.
        return dispatchByType(data, pkg);
    }

    /**
     * Shows a message only when its files are in place, per the unit's hasImage and hasApk: types
     * 1, 2, 4 and 5 need the image, and type 3 needs the image and the APK. Type 6 only calls
     * cleanupApks on the unit and never shows anything, and any other type returns false.
     */
    private boolean dispatchByType(PushData data, String pkg) {
        PushPkgUnit unit = pkgUnits.getOrCreateUnit(pkg);
        if (unit == null) {
            return false;
        }
        boolean shown = false;
        switch (data.type) {
        case 1:
            if (unit.hasImage(data)) {
                shown = showNotification(data, pkg);
            }
            break;
        case 2:
            if (unit.hasImage(data)) {
                shown = showNotification(data, pkg);
                break;
            }
            // Only type 2 logs when its image is missing, along with whether a download under
            // "download:" plus the id is running.
            Logger.error("check img: " + unit.hasImage(data)
                    + " is download: "
                    + downloader.isTaskRunning("download:" + data.id));
            break;
        case 3:
            if (unit.hasImage(data) && unit.hasApk(data)) {
                shown = showNotification(data, pkg);
            }
            break;
        case 4:
            if (unit.hasImage(data)) {
                shown = showNotification(data, pkg);
            }
            break;
        case 5:
            if (unit.hasImage(data)) {
                shown = showNotification(data, pkg);
            }
            break;
        case 6:

            unit.cleanupApks();
            shown = false;
            break;
        }

        return shown;
    }

    /**
     * Posts a notification for a message and returns true, or false when it is filtered out or has
     * no tap target. It bails out when checkMessageState or shouldUpdate gives a negative value,
     * when the message has a big image, or below SDK 11. Once a target is chosen, or none is
     * found, the message is removed from the store as the steps below describe.
     */
    private boolean showNotification(PushData data, String pkg) {
        Logger.verbose("Prepare generate notification: " + data);
        if (pkg == null) {
            pkg = getPackageName();
        }
        PushPkgUnit unit = this.pkgUnits.getOrCreateUnit(pkg);
        if (unit == null) {
            return false;
        }
        if (this.pkgUnits
                .checkMessageState(data, pkg) < 0) {
            return false;
        }

        if (this.pkgUnits
                .shouldUpdate(data, pkg) < 0) {
            return false;
        }

        // 有大图时不显示通知
        if (data.bigImgId > 0) {
            // Messages with a big image never get a notification from here; the false result keeps
            // them from counting in checkPkgPushes.
            Logger.verbose("NOT GEN NOTIFICATION DUE TO BIG IMG FROM PKG: "
                    + pkg);
            return false;
        }

        // Notification.Builder exists only from API level 11.
        if (PlatformUtil.getSdkVersion() < 11) {
            return false;
        }

        // iconRes below 0 means no icon has been chosen yet; a throwing lookup is caught, and the
        // builder then gets no small icon.
        if (iconRes < 0) {
            try {
                resolveIconRes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(data.title).setContentText(data.content)
                .setAutoCancel(true);

        if (iconRes > 0) {
            builder.setSmallIcon(iconRes);
        }

        // The large icon is the message's small image file from imgDir, when it exists.
        if (data.imgId > 0) {
            File imgFile = new File(unit.imgDir + data.imgId + ".png");
            if (imgFile.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass only reads bounds and returns no bitmap; the second decodeFile
                // call passes no options, so the full image is decoded.
                opts.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(
                        imgFile.getAbsolutePath(), opts);
                opts.inSampleSize = 0;
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory
                        .decodeFile(imgFile.getAbsolutePath());
                // A file that can't be decoded is deleted, so the next checkPushData sees it
                // missing and downloads it again.
                if (bitmap == null) {
                    imgFile.delete();
                } else {
                    builder.setLargeIcon(bitmap);
                }
            }
        }
        Intent intent = null;
        // Request code for the PendingIntent; the epoch time modulo Integer.MAX_VALUE fits an int,
        // e.g. 1,700,000,000,000 ms gives 1,340,435,223. PendingIntents match by request code and
        // intent but not by extras, so distinct codes keep two broadcast notifications with the
        // same action from sharing one PendingIntent and its extras.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        PendingIntent pendingIntent = null;
        // Type 1 opens something on tap: a URL longer than 5 characters opens with ACTION_VIEW and
        // reports operation 3; otherwise the full-content link, this app's main screen, then the
        // target package's launcher intent are tried in that order.
        if (data.type == 1) {
            // 网址推送
            if (data.url != null && data.url.length() > 5) {
                Uri uri = Uri.parse(data.url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("package", pkg);

                pendingIntent = PendingIntent.getActivity(this, id, intent, 0);
                notifyProgress(data.id, 3);
            } else {
                // 启动主界面
                String fullContent = data.fullContent;
                if (fullContent != null && fullContent.length() > 3) {
                    // Lowercased before parsing, so the prefix and keys match in any case; the
                    // values are lowercased too.
                    fullContent = fullContent.toLowerCase();
                    intent = buildIntentFromLink(fullContent);
                    if (intent != null) {
                        pendingIntent = PendingIntent.getActivity(this, id,
                                intent, 0);
                    }
                }

                // The main-screen fallback applies only when the message belongs to this app's own
                // package.
                if (intent == null) {
                    if (pkg != null
                            && TextUtils.equals(pkg, this.getPackageName())) {
                        intent = ServiceManager.findLaunchIntent(
                                this,
                                "com.nibiru.ui.main");
                    }
                    if (intent != null) {
                        pendingIntent = PendingIntent.getActivity(this, id,
                                intent, 0);
                    }
                }

                try {
                    // Last fallback: the launcher intent of pkg itself, which reports operation 5.
                    // If pkg isn't installed, getPackageInfo throws NameNotFoundException, which
                    // is ignored, leaving pendingIntent null.
                    if (intent == null) {
                        String packageName = this.getPackageManager()
                                .getPackageInfo(pkg, 0).applicationInfo.packageName;
                        intent = this.getPackageManager()
                                .getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            ComponentName cn = intent.getComponent();
                            String className = cn.getClassName();
                            intent.putExtra("package", pkg);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pendingIntent = PendingIntent.getActivity(this, id,
                                    intent, 0);
                            notifyProgress(data.id, 5);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } else {

            // 发送广播到各App
            intent = new Intent("com.nibiru.push.notification");
            // Other types are not opened directly: tapping sends a broadcast with a fixed action
            // carrying the message bundle, the target package as "game_package" and this app's
            // package as "package", for the receiving apps to act on.
            intent.putExtra("data", data.toBundle());
            intent.putExtra("game_package", pkg);
            intent.putExtra("package", getPackageName());
            Logger.info("SEND MSG ACTION: " + pkg);
            pendingIntent = PendingIntent.getBroadcast(this, id, intent, 0);
        }

        // Types other than 4 and 5 are removed from the store, keeping their files, and reported
        // as operation 0 once they reach this point; types 4 and 5 stay stored.
        if (data.type != 5
                && data.type != 4) {
            pkgUnits.deleteMessage(data.id, false);
            if (checkScheduler != null) {
                checkScheduler.reportOperation(data.id, 0);
            }
        }

        // No tap target means the message is deleted with its files and no notification is posted.
        if (pendingIntent == null) {
            pkgUnits.deleteMessage(data.id, true);
            return false;
        }
        builder.setContentIntent(pendingIntent);
        // 每个数据的ID不同
        notificationManager.cancel((int) (1024L + data.id));
        // The notification id is 1024 plus the message id, e.g. 1031 for message 7, so reposting a
        // message replaces its own notification after the cancel above; the (int) cast narrows the
        // sum. Before API 16 getNotification is used because build() appeared in API 16.
        if (PlatformUtil.getSdkVersion() < 16) {
            notificationManager.notify(
                    (int) (1024L + data.id),
                    builder.getNotification());
        } else {
            notificationManager.notify(
                    (int) (1024L + data.id),
                    builder.build());
        }
        return true;
    }

    /**
     * Turns a link string into a main-screen intent. Only text starting with the fixed prefix is
     * parsed: it is cut at the first carriage return, stripped of remaining CR and LF, split on
     * '#', and each part split on '='. The prefix key fills "op", "gameid" fills "gameId" and
     * "customid" fills "customId"; a missing or non-numeric value leaves -1. For example, the
     * prefix followed by 3#gameid=42#customid=9 yields op 3, gameId 42 and customId 9. Null is
     * returned when the prefix is absent or no main screen is found.
     */
    private Intent buildIntentFromLink(String fullContent) {
        // 只有指定前缀开头时，才截取之前的内容
        if (fullContent.startsWith("nibiru=")) {
            // pos > 0 leaves the text whole when the carriage return is absent or is the first
            // character.
            int pos = fullContent.indexOf("\r");
            if (pos > 0) {
                fullContent = fullContent.substring(0, pos);
            }
            fullContent = fullContent.replace("\r", "");
            fullContent = fullContent.replace("\n", "");
            String[] fields = fullContent.split("#");

            int opId = -1;
            long gameId = -1;
            long msgId = -1;
            for (String field : fields) {
                // Only the text between the first and second '=' is used as the value; keys are
                // trimmed but values aren't, so " 3" fails to parse and stays -1.
                String[] pairs = field.split("=");
                if (pairs.length > 1) {
                    String key = pairs[0];
                    String value = pairs[1];

                    if (key.trim().equals("nibiru")) {
                        try {
                            opId = Integer.parseInt(value);
                        } catch (Exception e) {
                        }
                    } else if (key.trim().equals("gameid")) {
                        try {
                            gameId = Long.parseLong(value);
                        } catch (Exception e) {
                        }
                    } else if (key.trim().equals("customid")) {
                        try {
                            msgId = Long.parseLong(value);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            Intent newIntent = ServiceManager.findLaunchIntent(this,
                    "com.nibiru.ui.main");
            if (newIntent != null) {
                newIntent.putExtra("op", opId);
                newIntent.putExtra("gameId", gameId);
                newIntent.putExtra("customId", msgId);

                // FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so older systems get only NEW_TASK;
                // with it, the main screen starts in a cleared task.
                newIntent.setFlags(PlatformUtil.getSdkVersion() >= 11 ?
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                        : Intent.FLAG_ACTIVITY_NEW_TASK);
                return newIntent;
            }
        }

        return null;
    }

    /**
     * Returns 0 when the store doesn't exist yet, otherwise the store's answer for the message in
     * pkg.
     */
    @Override
    public final int shouldUpdate(PushData data, String pkg) {
        if (pkgUnits == null) {
            return 0;
        }
        return pkgUnits.shouldUpdate(
                data, pkg);
    }

    /**
     * The periodic tick run for handler message 1024. It removes pending 1024 messages so only one
     * timer stays queued, and ends by posting the next tick after intervalTime. When
     * PlatformUtil.isInHourRange(7, 23) is false and debug is off, it only reschedules. Otherwise
     * it starts a background sweep once the check interval has passed since the last one.
     */
    public final void checkPushMessages() {
        if (handler == null) {
            return;
        }

        handler.removeMessages(1024);

        if (!PlatformUtil.isInHourRange(7, 23)
                && !SdkConfig.getInstance().debug) {
            Logger.warn("Current time is not in 7AM to 10PM, don't check push message");
            Log.v(tag, "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
            handler.sendEmptyMessageDelayed(1024,
                    SdkConfig.getInstance().intervalTime);
            return;
        }
        long now = System.currentTimeMillis();
        long checkInterval = SdkConfig.getInstance().forceCheckTime;
        // With exactly one unit the interval drops to 10 s, so a tick 12 s after the last sweep
        // starts a new one, while several units wait for forceCheckTime.
        if (this.pkgUnits.getUnits().size() == 1) {
            checkInterval = 10 * 1000;
        }

        if (now - lastCheckTime > checkInterval) {

            // The sweep runs off the main thread because it sleeps 15 s between units; with four
            // units it takes about a minute.
            new Thread("check-thread") {
                @Override
                public final void run() {
                    for (PushPkgUnit startUnit : (List<PushPkgUnit>) PushService.this.pkgUnits
                            .getUnits()) {
                        if (startUnit == null) {
                            continue;
                        }
                        if (checkScheduler == null) {
                            continue;
                        }
                        if (downloader == null) {
                            continue;
                        }

                        // A non-host app checks only its own package; a host app checks every
                        // unit.
                        if (!isHostPackage()
                                && !TextUtils.equals(startUnit.packageName,
                                        getPackageName())) {
                            continue;
                        }
                        // checkUnit asks the server for a newer time, whose answer arrives later
                        // in onItem; checkPkgPushes re-checks the messages already stored.
                        checkUnit(startUnit, false);
                        checkPkgPushes(startUnit.packageName);

                        // sleep 15 seconds
                        try {
                            sleep(15000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    long now = System.currentTimeMillis();
                    // A full scheduler check runs at most once per 7,200,000 ms (two hours), or
                    // per three tick intervals in debug mode.
                    long checkTime = !SdkConfig.getInstance().debug ? 2 * 60 * 60 * 1000
                            : SdkConfig.getInstance().intervalTime * 3;
                    if (checkScheduler != null
                            && now - lastFullCheckTime > checkTime) {
                        lastFullCheckTime = System.currentTimeMillis();
                        checkScheduler.checkAll();
                    }
                    Logger.verbose("check all push data");
                }
            }.start();

            // Set when the thread starts, not when it ends, so a long sweep and the next interval
            // can overlap.
            lastCheckTime = System.currentTimeMillis();
        }

        handler.sendEmptyMessageDelayed(1024,
                SdkConfig.getInstance().intervalTime);
    }

    /**
     * Time of the last checkScheduler.checkAll; written by the sweep thread.
     */
    long lastFullCheckTime = 0;

    /**
     * Download progress from NetworkSender; only task types 2 (images, as checkPushData queues
     * them) and 3 (APKs) whose attach is a PushData are handled. Each event is forwarded to
     * clients as a command 2 message with the task bundle and the message's package. Type 3 events
     * go to UpdateManager first and stop there when it consumes them. Code 103 re-runs
     * dispatchByType and reports operation 7; code -3 schedules one retry.
     */
    @Override
    public final void onProgress(int type, int code, DownloadFileTask task) {
        if ((type == 3 || type == 2)) {
            if (task.attach == null) {
                return;
            }
            if (!(task.attach instanceof PushData)) {
                return;
            }

            // Clients get the message's belongPkg, while dispatchByType below uses the task's
            // "belongpkg" param, which dispatchPush sets to this app's package.
            String pkg = ((PushData) task.attach).belongPkg;
            if (task != null) {
                CmdMessage msg = new CmdMessage(2);
                msg.setDataBundle(task.toBundle());
                msg.putString("pkg", pkg);
                this.dispatchMessage(msg);
            }

            if (type == 3) {
                if (this.downloadHandler.handleDownloadEvent(task)) {

                    return;
                }
            }

            // Code 103 is logged as a successful download: now that a file exists, the message may
            // be shown.
            if (code == 103) {
                if (task.attach == null) {
                    return;
                }
                Logger.verbose("DOWNLOAD FILE SUCCESS: "
                        + task + "\n" + (PushData) task.attach);
                // 发送到通知栏显示
                dispatchByType((PushData) task.attach, task.getParam("belongpkg"));

                if (checkScheduler != null) {
                    checkScheduler.reportOperation(((PushData) task.attach).id, 7);
                }
            } else if (code == -3) {
                // Code -3 is logged as a failed verification. The stored message's checked flag
                // limits this to one retry per message: the first failure posts a
                // DelayedDownloadTask 5 s later and sets the flag, and later failures do nothing.
                Logger.error("DOWNLOAD FILE NO PASS VERIFY: "
                        + task + "\n" + (PushData) task.attach);

                if (task.attach == null) {
                    return;
                }
                PushData data = this.pkgUnits.findMessageById(
                        ((PushData) task.attach).id);
                if (data != null && data.checked == false) {
                    if (data == null) {
                        return;
                    }
                    if (this.downloader == null) {
                        return;
                    }
                    if (handler != null) {
                        handler.postDelayed(new DelayedDownloadTask(task, data), 5000);
                    }

                    // only run once
                    data.checked = true;
                }
            }
        }
    }

    // retries requesting the push messages of a package
    final class RetryGetControllerInfoTask implements Runnable {
        private PushService service = PushService.this;
        private String pkg;

        public RetryGetControllerInfoTask(String pkg) {
            this.pkg = pkg;
        }

        /**
         * Posted 5 min after a failed message-list request. It removes itself from retryTasks so
         * onDestroy won't try to cancel it, then repeats requestMessages for its package; a null
         * retryTasks means the service was destroyed, so it stops.
         */
        @Override
        public final void run() {
            if (service.retryTasks == null) {
                return;
            }
            if (service.pkgUnits == null) {
                return;
            }

            if (service.retryTasks != null) {
                service.retryTasks.remove(this);
            }

            if (pkg == null) {
                return;
            }

            PushPkgUnit startUnit = service.pkgUnits.getOrCreateUnit(pkg);
            if (startUnit == null) {
                return;
            }
            Log.v(service.tag, "retry get controller info[" + pkg + "]");
            service.requestMessages(pkg);
        }
    }

    // retries the controller info check of a package
    final class RetryCheckControllerInfoTask implements Runnable {
        private PushService service = PushService.this;
        private String pkg;

        public RetryCheckControllerInfoTask(String pkg) {
            this.pkg = pkg;
        }

        /**
         * Posted 5 min after a failed server-time check; after the same bookkeeping as the
         * message-list retry it calls checkUnitTimed, which still applies the hour range and the
         * shared 10 s limit.
         */
        @Override
        public final void run() {
            if (service.retryTasks == null) {
                return;
            }
            if (service.pkgUnits == null) {
                return;
            }

            if (service.retryTasks != null) {
                service.retryTasks.remove(this);
            }

            if (pkg == null) {
                return;
            }

            PushPkgUnit startUnit = service.pkgUnits.getOrCreateUnit(pkg);
            if (startUnit == null) {
                return;
            }
            Log.v(tag, "retry check controller info[" + pkg + "]");
            checkUnitTimed(pkg);
        }
    }

    /**
     * Runnables posted as retries and not yet run; onDestroy removes them from the handler and
     * sets the list to null, which the retries check for.
     */
    List retryTasks;

    /**
     * Results of NetworkSender requests, with the package name in task.attach. Type 0 is the
     * server-time check sent by checkUnit, type 1 the message list sent by requestMessages. Result
     * 0 is handled as success and -1 as failure, which schedules a retry after 300,000 ms (5 min).
     */
    @Override
    public final void onItem(int type, String token, int result, NetworkTask task) {
        if (task == null) {
            return;
        }
        if (type == 0) {
            if (result == 0) {
                Log.v(this.tag, "check controller info[" + token + "]: " + task.getWebContent());
        		long newTime = 0;
        		try
        		{
        			// The body must be a number; a non-numeric body, or a value of 0 or less, ends
        			// handling without a retry.
        			newTime = Long.parseLong(task.getWebContent());
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        			return;
        		}
                if (newTime <= 0) {
                    return;
                }

                String pkg = (String) task.attach;
                if (pkg == null) {
                    return;
                }

                PushPkgUnit unit = pkgUnits.getOrCreateUnit(pkg);
                if (unit == null) {
                    return;
                }

                // On the first request of a day, marked by "dayfirstreq" set to "1", the current
                // time is stored as last_first_day in the unit's prefs.
                if (task.getParam("dayfirstreq") != null
                        && task.getParam("dayfirstreq").equals("1")) {
                    unit.prefs
                           .putLong("last_first_day",
                                     System.currentTimeMillis());
                }

                Log.v(this.tag, "get controller info[" + token + "]:  current time: " + unit.getServerTime() + " server time: "
        				+ newTime);
        		// The message list is fetched only when the server time is newer: with 500 stored,
        		// a reply of 650 requests messages and saves 650, while a reply of 500 does
        		// nothing. The saved check_server_time is what handleControllerMsg later copies
        		// into the unit.
        		if (newTime  > unit.getServerTime())
                {
                  if (downloader != null) {
                	  requestMessages(pkg);
                  }
                  unit.prefs
                         .putLong("check_server_time", newTime);
                }

            } else if (result == -1) {
                Log.v(this.tag, "check controller info[" + token + "]: failed");
                String pkg = (String) task.attach;
                if (pkg != null && handler != null
                        && retryTasks != null) {
                    RetryCheckControllerInfoTask retry = new RetryCheckControllerInfoTask(
                            pkg);
                    retryTasks.add(retry);
                    handler.postDelayed(retry, 1000 * 60 * 5);
                }
            }
        } else if (type == 1) {
            if (result == 0) {
                String pkg = (String) task.attach;
                if (pkg == null) {
                    return;
                }
                Log.v(this.tag, "get controller info[" + pkg + "] succ");
                // A successful list response is parsed and stored for the package that made the
                // request.
                handleControllerMsg(task.getWebContent(), pkg);
            } else if (result == -1) {
                String pkg = (String) task.attach;
                if (pkg == null) {
                    return;
                }
                Log.v(this.tag, "get controller info[" + pkg + "] failed");
                if (pkg != null && handler != null
                        && retryTasks != null) {
                    RetryGetControllerInfoTask retry = new RetryGetControllerInfoTask(
                            pkg);
                    retryTasks.add(retry);
                    handler.postDelayed(retry,
                            1000 * 60 * 5);
                }
            }
        }
    }

    /**
     * Forwards an operation code for a message id to the scheduler, if there is one.
     */
    @Override
    public void notifyProgress(long id, int op) {
        if (checkScheduler != null) {
            checkScheduler.reportOperation(id, op);
        }
    }

    /**
     * Drops the message record but keeps its files, whatever isError says.
     */
    @Override
    public final void notifyFinished(long id, boolean isError) {
        if (pkgUnits == null) {
            return;
        }

        pkgUnits.deleteMessage(id, false);
    }

    /**
     * Same path as client command 3 for a known message.
     */
    @Override
    public void setData(PushData data) {
        dispatchPush(data);
    }

    /**
     * Cancels the downloader's task for the message; client command 4 uses this.
     */
    @Override
    public void cancelDownload(PushData data) {
        downloader.cancelTaskFor(data);
    }

    /**
     * Every bind queues an immediate tick, replacing any pending one. Only the fixed controller
     * action gets the binder; any other action receives null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (handler != null) {
            handler.removeMessages(1024);
            handler.sendEmptyMessage(1024);
        }

        if ("com.nibiru.controller.service".equals(intent.getAction())) {
            return controllerBinder;
        } else {
            return null;
        }
    }

    /**
     * Builds the shared state in dependency order: SdkConfig is loaded first because later steps
     * read it; the downloader is created on the handler with this service as task, progress and
     * event listener; the unit list is loaded before UpdateManager, and the own package gets its
     * version, channel and APK code; ControllerManager needs pkgUnits. The first tick runs only
     * after onCreate returns, because sendEmptyMessage queues on this thread's looper, so
     * deviceManager is set by then.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        config = SdkConfig.getInstance();
        config.load(this);

        retryTasks = new ArrayList();
        serverUrls = new ServerUrls();
        downloader = NetworkSender.create(handler,
                this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        downloader
                .addTaskListener(this);
        downloader
                .addProgressListener(this);
        downloader.addEventListener(this);

        pkgUnits = new PushDataInfoManager(
                this);
        pkgUnits.loadUnitList();
        downloadHandler = new UpdateManager(PushService.this,
                this, this, true);
        pkgUnits.setVersionId(
                SdkConfig.getInstance().classVersion, getPackageName());
        pkgUnits.setChannelCode(
                SdkConfig.getInstance().channelCode, getPackageName());
        pkgUnits.setApkCode(
                PlatformUtil.getVersionCode(this), getPackageName());

        checkScheduler = ControllerManager.create(this,
                handler, pkgUnits);
        // Restores the stored icon id; resolveIconRes below may then replace it.
        setIconRes(pkgUnits.getAppIconId(null));
        if (handler != null) {
            handler.removeMessages(1024);
            handler.sendEmptyMessage(1024);
        }

        deviceManager = KeyMapLoader.getInstance(this, handler);
        deviceManager.setListener(this);
        deviceManager.loadKeymap(false);

        Logger.verbose("ACME SDK SERVICE IS STARTED");
        try {
            resolveIconRes();
        } catch (Exception e) {
            e.printStackTrace();
        }

        driverLoader = new DriverLoader(this);
        driverLoader.loadDrivers();
    }

    /**
     * Releases the downloader, update manager, key-map loader and scheduler, saves the unit list,
     * and cancels pending retries and every handler message; in a host package it then starts the
     * service again with startService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.destroy();
            downloader = null;
        }
        if (downloadHandler != null) {
            downloadHandler.release();
        }
        if (pkgUnits != null) {
            pkgUnits.saveUnitList();
        }
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
        if (checkScheduler != null) {
            checkScheduler.release();
            checkScheduler = null;
        }

        if (retryTasks != null && handler != null) {
            // Iterates a snapshot copy of the list, then clears it and sets it to null so queued
            // retries stop.
            List<Runnable> tasks = new ArrayList<Runnable>();
            tasks.addAll(retryTasks);

            for (Runnable task : tasks) {
                if (task != null) {
                    handler.removeCallbacks(task);
                }
            }
            retryTasks.clear();
            retryTasks = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // restart
        if (TextUtils.equals(getPackageName(), "com.nibiru")
                || TextUtils.equals(getPackageName(), "com.nibiru.play")) {
            startService(new Intent(this, PushService.class));
        }
    }

    /**
     * Called by the key-map loader when loading finishes; clients are told through a command 21
     * message.
     */
    @Override
    public final void onLoaded() {
        dispatchMessage(new CmdMessage(21));
    }

    /**
     * Sends one server-time check for a unit; the answer arrives in onItem type 0. A unit without
     * a usable gid (empty, "-1" or "null") is first registered with the scheduler and uses the
     * scheduler's gid, as does this app's own unit, which also refreshes the scheduler. isForce is
     * passed through to the request.
     */
    final void checkUnit(PushPkgUnit startUnit, boolean isForce) {
        if (startUnit == null) {
            return;
        }

        if (checkScheduler == null) {
            return;
        }

        String gid = startUnit.getGid();
        if (gid == null || gid.length() == 0 || gid.equals("-1")
                || gid.equals("null")) {
            checkScheduler.register(startUnit);

            gid = checkScheduler.getGid();
        }

        if (TextUtils.equals(startUnit.packageName, getPackageName())) {
            gid = checkScheduler.getGid();

            checkScheduler.refresh();
        }

        // apkType is 1 when the first host package is installed, else 2 when the second is, else
        // 0; the first match wins if both are installed.
        int apkCode = PlatformUtil.getPackageVersionCode(this,
                startUnit.packageName);
        int apkType = 0;
        if (PlatformUtil.isPackageInstalled(this.getApplicationContext(),
                "com.nibiru")) {
            apkType = 1;
        } else if (PlatformUtil.isPackageInstalled(this.getApplicationContext(),
                "com.nibiru.play")) {
            apkType = 2;
        }

        // A host app reports the global class version and channel code from SdkConfig; other apps
        // report the values stored on the unit.
        if (isHostPackage()) {

            downloader.checkMessage("" + gid,
                    startUnit.isFirstDay(),
                    startUnit.packageName, null,
                    SdkConfig.getInstance().classVersion,
                    SdkConfig.getInstance().channelCode,
                    apkCode, isForce, apkType);
            Log.v(tag, "check controller information[N]: "
                    + gid
                    + "|"
                    + startUnit.isFirstDay()
                    + "|"
                    + startUnit.packageName
                    + "|"
                    + SdkConfig.getInstance().classVersion + "|"
                    + SdkConfig.getInstance().channelCode
                    + "|"
                    + apkCode + "|" + isForce + "|" + apkType);
        } else {
            downloader.checkMessage("" + gid,
                    startUnit.isFirstDay(),
                    startUnit.packageName, null,
                    startUnit.getVersionId(),
                    startUnit.getChannelCode(),
                    apkCode, isForce, apkType);
            Log.v(tag, "check controller information2[C]: "
                    + gid
                    + "|"
                    + startUnit.isFirstDay()
                    + "|"
                    + startUnit.packageName
                    + "|"
                    + startUnit.getVersionId()
                    + "|"
                    + startUnit.getChannelCode()
                    + "|"
                    + apkCode + "|" + isForce + "|" + apkType);
        }
    }

    /**
     * Requests the message list for a package, sending the unit's stored server time; the answer
     * arrives in onItem type 1. A host app sends the unit's gid with the global version and
     * channel, while other apps send the scheduler's gid with the unit's own values. Nothing is
     * sent without a unit or a scheduler.
     */
    final void requestMessages(String pkg) {
        PushPkgUnit unit = pkgUnits.getOrCreateUnit(pkg);
        if (unit == null) {
            return;
        }

        int apkType = 0;
        if (PlatformUtil.isPackageInstalled(this.getApplicationContext(),
                "com.nibiru")) {
            apkType = 1;
        } else if (PlatformUtil.isPackageInstalled(this.getApplicationContext(),
                "com.nibiru.play")) {
            apkType = 2;
        }

        if (checkScheduler == null) {
            return;
        }

        if (isHostPackage()) {
            downloader.requestMessage("" + unit.getGid(),
                    unit.getServerTime(), null,
                    SdkConfig.getInstance().classVersion,
                    SdkConfig.getInstance().channelCode,
                    unit.packageName,
                    unit.getApkCode(), apkType);
        } else {
            downloader.requestMessage("" + checkScheduler.getGid(),
                    unit.getServerTime(), null,
                    unit.getVersionId(),
                    unit.getChannelCode(),
                    unit.packageName,
                    unit.getApkCode(), apkType);
        }
    }

    /**
     * Returns -1 when the store doesn't exist yet, which showNotification treats as not showable.
     */
    @Override
    public final int checkMessageState(PushData data, String pkg) {
        if (pkgUnits == null) {
            return -1;
        }
        return pkgUnits.checkMessageState(data,
                pkg);
    }

    /**
     * Forced check of one package, called by client command 12 and the check retry. Like
     * checkPushMessages, it replaces the pending tick, reschedules after intervalTime and only
     * reschedules outside the hour range. A shared 10 s throttle applies: a second call 3 s after
     * the first, even for another package, runs no check.
     */
    public final void checkUnitTimed(String pkg) {
        if (handler == null) {
            return;
        }

        handler.removeMessages(1024);

        if (!PlatformUtil.isInHourRange(7, 23)
                && !SdkConfig.getInstance().debug) {
            Logger.warn("Current time is not in 7AM to 10PM, don't check push message");
            Log.v(tag, "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
            handler.sendEmptyMessageDelayed(1024,
                    SdkConfig.getInstance().intervalTime);
            return;
        }
        long now = System.currentTimeMillis();
        long checkInterval = 10 * 1000;

        if (now - lastCheckUnitTime > checkInterval) {
            PushPkgUnit startUnit = pkgUnits.getOrCreateUnit(pkg);
            if (startUnit == null) {
                return;
            }
            if (checkScheduler == null) {
                return;
            }
            if (downloader == null) {
                return;
            }

            // Forced server-time check first, then the stored messages of the package are
            // re-checked.
            checkUnit(startUnit, true);
            lastCheckUnitTime = System.currentTimeMillis();
            Logger.verbose("check all push data");
            checkPkgPushes(pkg);
        }

        handler.sendEmptyMessageDelayed(1024,
                SdkConfig.getInstance().intervalTime);
    }

    // pkg packagename
    final void checkPkgPushes(String pkg) {
        // Refreshes the unit and cleans its files, then runs checkPushData over its stored
        // messages in list order. It stops once two notifications have been posted in this pass;
        // with five messages where the first and third show, the fourth and fifth wait for a later
        // pass.
        pkgUnits.refreshUnit(pkg);

        pkgUnits.cleanupFiles(pkg);

        // 获取每个包自己的消息
        List<PushData> list = pkgUnits.getMessages(pkg);
        Logger.debug("=========== start check pkg unit: " + pkg
                + " ============");
        Logger.debug("All PKG UNITS: " + this.pkgUnits.units.size());
        Logger.debug("PKG UNIT SIZE: " + list.size());

        int count = 0;
        for (PushData data : list) {
            Logger.debug("CHECK DATA: " + data);

            boolean isOk = checkPushData(data, pkg);
            if (isOk) {
                count++;
            }

            if (count > 1) {
                break;
            }
        }

        Logger.debug("======================================================");
    }

    /**
     * Drops every message of the package from the store; does nothing before onCreate.
     */
    @Override
    public final void remove(String pkg) {
        if (pkgUnits != null) {
            pkgUnits.removeMessagesForPackage(pkg);
        }
    }

    /**
     * Returns the unit pkgUnits.getOrCreateUnit gives for pkg, or null before onCreate.
     */
    @Override
    public PushPkgUnit getPkgUnit(String pkg) {
        if (pkgUnits == null) {
            return null;
        }
        return pkgUnits.getOrCreateUnit(pkg);
    }
    // -------------------- main push end ----------------------

}
