/*
 * Keeps the controller key map file on local storage current and loads it in the background.
 * loadKeymap decides whether to ask the server, through NetworkSender, for the file's timestamp
 * and whether to start a LoadThread. The answer arrives in onItem, which requests a download when
 * the server time is newer; onProgress moves a finished download into place and forces a reload.
 * LoadThread parses the file through ConfigStore, or requests a download when the file is absent
 * or too small, and then posts onLoaded to the listener through the handler. The devices list, the
 * downloading flag and lastRequestTime are shared by these callbacks and the loader thread.
 */
package com.download.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.app.cache.DeviceState;
import com.app.cache.ConfigStore;
import com.app.cache.Logger;
import com.app.cache.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyMapLoader implements ProgressListener, ItemCallback {

    /**
     * Singleton instance of the controller map loader.
     */
    private static KeyMapLoader instance = null;

    /**
     * Network sender used for downloading controller maps from server.
     */
    private NetworkSender fetcher = null;

    /**
     * Thread for loading the controller keymap asynchronously.
     */
    private LoadThread loadThread = null;

    /**
     * List of device state objects representing physical controllers.
     */
    private List devices = new ArrayList();

    /**
     * Listener callback for keymap load completion events.
     */
    private KeyMapListener listener;

    /**
     * Android application context used for file access and system services.
     */
    private Context context;

    /**
     * Handler for dispatching callbacks.
     */
    private Handler handler;

    /**
     * Version of the controller keymap.
     */
    private int version;

    /**
     * Preference storage for controller keymap metadata and configuration.
     */
    private PrefStore prefs;

    /**
     * Timestamp of the loaded keymap file.
     */
    private long keymapTime;

    /**
     * Flag indicating if a keymap file download is currently in progress.
     */
    private boolean downloading = false;

    /**
     * Timestamp of the last keymap download request.
     */
    private long lastRequestTime = 0L;

    private KeyMapLoader(Context context, Handler mainHandle) {
        init(context, mainHandle);
    }

    /**
     * @param context
     * @param mainHandle
     * @return instance to controllermap loader, singleton class
     */
    public static synchronized KeyMapLoader getInstance(Context context, Handler mainHandle) {
        if (instance == null) {
            instance = new KeyMapLoader(context, mainHandle);
        }
        instance.init(context, mainHandle);
        return instance;
    }

    /**
     * @param context
     * @return true if controller map file exists on the device
     */
    public static boolean keymapFileExists(Context context) {
        File file = new File(StoragePaths.getKeymapDir(context) + StoragePaths.keymapFileName);
        return file.exists();
    }

    /**
     * Initialize the controller map loader with context, handler
     * and preference storage.
     */
    private void init(Context context, Handler mainHandle) {
        if (context == null) {
            return;
        }

        this.context = context;
        this.handler = mainHandle;
        // Each init creates a new NetworkSender and registers this loader for progress events
        // (onProgress) and item events (onItem).
        this.fetcher = NetworkSender.create(handler, this.context);
        this.fetcher.addProgressListener(this);
        this.fetcher.addTaskListener(this);
        // Holds "check_keymap_time", which loadKeymap and onItem use to space out server checks.
        this.prefs = new PrefStore(this.context, "nibiru_sdk");
    }

    /**
     * Find a device with source 4 by its device code.
     */
    public final synchronized DeviceState findDevice(String code) {
        List localList = new ArrayList();
        localList.addAll(devices);
        for (Iterator itr = localList.iterator(); itr.hasNext(); ) {
            DeviceState driver = (DeviceState) itr.next();

            if (driver.getName() != null && driver.getSource() == 4) {
                if (TextUtils.equals(driver.getName().trim(), code.trim())) {
                    return driver;
                }
            }
        }
        return null;
    }

    /** 释放控制器映射加载器的所有资源并清空静态实例 */
    public final void release() {
        context = null;
        fetcher.removeProgressListener(this);
        fetcher.removeTaskListener(this);
        fetcher = null;

        devices.clear();
        instance = null;
    }

    /**
     * 设置控制器映射文件的版本号
     *
     * @param ver 新的版本值
     */
    public final void setVersion(int ver) {
        this.version = ver;
    }

    /**
     * 处理控制器映射文件的下载进度事件
     *
     * @param type   事件类型
     * @param status 当前状态
     * @param task   文件下载任务对象，可能为 null
     */
    @Override
    public final void onProgress(int type, int status, DownloadFileTask task) {
        if (task == null || context == null) {
            return;
        } else if (type == 10) {
            switch (status) {
                case 103:
                    downloading = false;
                    File downloaded = new File(task.filePath);

                    if (!downloaded.exists()) {
                        return;
                    }

                    String downloadDirname = StoragePaths.getKeymapDir(context);
                    File keymapFile = new File(downloadDirname + StoragePaths.keymapFileName);
                    StoragePaths.makeOwnerAccessible(keymapFile.getParentFile());
                    StoragePaths.makeOwnerAccessible(keymapFile);

                    // loadKeymap(true) skips the running-thread and device-list checks, so the new
                    // file replaces the map already loaded.
                    if (downloaded.renameTo(keymapFile)) {
                        loadKeymap(true);
                    }

                    break;
                case 101:
                    downloading = true;
                    break;

                case -2:
                case -3:
                    downloading = false;
                    Logger.error("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handle item-level events from the network sender, e.g. checkKeymap callbacks.
     */
    @Override
    public final void onItem(int taskId, String token, int state, NetworkTask task) {
        if (taskId == 11) {
            if (state == 0) {
                if (task != null && task.getWebContent() != null) {
                    if (context == null) {
                        return;
                    }

                    if (prefs != null) {
                        this.prefs.putLong("check_keymap_time", System.currentTimeMillis());
                    }

                    String json = task.getWebContent();

                    if (json != null && handler != null) {
                        // JSON parsing, reading the local file and the download decision all run
                        // on the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                JSONObject response = new JSONObject();
                                // time stays -1 if the key is missing or the JSON is invalid. With
                                // no local file, timeFlag stays 0, so -1 triggers no download
                                // while any positive server time does.
                                long time = -1;
                                try {
                                    response = new JSONObject(json);
                                    if (!response.isNull("controllerKeyMapTime")) {
                                        time = response.getLong("controllerKeyMapTime");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                long timeFlag = 0;
                                try {
                                    String downloadDirname = StoragePaths.getKeymapDir(context);
                                    if (downloadDirname != null) {
                                        File keymapFile = new File(downloadDirname + StoragePaths.keymapFileName);
                                        if (keymapFile.exists()) {
                                            timeFlag = ConfigStore.parseTimeStamp(new FileInputStream(keymapFile));
                                        }
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                if (time > timeFlag && fetcher != null) {
                                    Logger.debug("DOWNLOAD CONTRONLLER KEYMAP FILE: File time: " + timeFlag + " Server time: " + time);
                                    // A downloading flag is ignored once more than 60,000 ms have
                                    // passed since the last request, so it cannot block new
                                    // requests for longer than that.
                                    if (System.currentTimeMillis() - lastRequestTime > 60000L) {
                                        downloading = false;
                                    }

                                    if (!downloading) {
                                        lastRequestTime = System.currentTimeMillis();
                                        // A false result clears the flag, so the next check can
                                        // retry at once.
                                        if (!fetcher.downloadControllerKeymap()) {
                                            downloading = false;
                                        }
                                    }
                                } else {
                                    Logger.debug("NO UPDATE CONTROLLER KEYMAP TIME: " + time);
                                }
                            }
                        });

                    }
                }
            } else if (state == -1) {
                if (prefs != null) {
                    this.prefs.putLong("check_keymap_time", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Set the timestamp of the currently loaded keymap file.
     */
    public final void setKeymapTime(long time) {
        this.keymapTime = time;
    }

    /**
     * Register a callback to be notified when the keymap has been loaded.
     */
    public final void setListener(KeyMapListener listener) {
        this.listener = listener;
    }

    /** Replace the current controller device list with the given list */
    public final void updateDevices(List newDevices) {
        synchronized (this) {
            if (newDevices != null && newDevices.size() > 0) {
                devices.clear();
                devices.addAll(newDevices);
            }
        }
    }

    /**
     * This method is used to trigger the loading of the controller keymap file.
     * If <code>force<code> is set to true, will always reload.
     */
    public final void loadKeymap(boolean force) {
        if (!force) {
            // A call that is not forced does nothing while an earlier LoadThread is still running.
            if (loadThread != null) {
                if (loadThread.running && loadThread.isAlive()) {
                    Logger.debug("LOADING CONTROLLER EXIST");
                    return;
                }
            }

            long lastCheckKeymapTime = prefs.getLong("check_keymap_time");

            // A server check is considered when there is no local file, or when the last check was
            // more than 30 minutes (1,800,000 ms) ago. For example, a file present and a check 20
            // minutes ago means no check; a missing file and a check 2 minutes ago passes here but
            // is skipped by the 3-minute rule below.
            if (!keymapFileExists(context) || (prefs != null && (System.currentTimeMillis() - lastCheckKeymapTime) > (1000 * 60 * 30))) {
                if (context != null) {
                    if (NetworkSender.isNetworkConnected(context)) {
                        // This new sender replaces the one from init, so this loader is registered
                        // on it again before checkKeymap.
                        fetcher = NetworkSender.create(handler, context);

                        Logger.debug("check key map from net");

                        // skip the server check if one was made in the last three minutes
                        if (prefs == null || ((System.currentTimeMillis() - prefs.getLong("check_keymap_time")) >= (1000 * 60 * 3))) {
                            if (fetcher != null) {
                                fetcher.addProgressListener(this);
                                fetcher.addTaskListener(this);

                                fetcher.checkKeymap();
                            }
                        }
                    }
                }
            }

            // With devices already loaded, a call that is not forced reports completion at once
            // without reading the file again. The network check above may still run and later
            // force a reload through onProgress.
            if (devices != null && devices.size() > 0 && !force) {
                Logger.debug("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
                if (listener != null) {
                    listener.onLoaded();
                }
                return;
            }
        }


        // Clearing running makes the old thread skip its onLoaded post and leave loadThread alone,
        // so only the newest thread reports.
        if (loadThread != null) {
            loadThread.running = false;
        }
        loadThread = new LoadThread();

        loadThread.start();
    }

    /**
     * Asynchronous thread for parsing the controller keymap file.
     * This supports both local loading and remote downloading if file is missing.
     */
    final class LoadThread extends Thread {

        /**
         * Set when the thread starts; cleared by loadKeymap when a newer thread supersedes it, or
         * by the thread itself just before it posts onLoaded.
         */
        public boolean running = false;

        @Override
        public final void run() {
            if (context == null) {
                return;
            }

            running = true;

            try {

                String downloadDirname = StoragePaths.getKeymapDir(context);

                FileInputStream fin = null;

                if (downloadDirname != null) {
                    File keymapFile = new File(downloadDirname + StoragePaths.keymapFileName);
                    if (keymapFile.exists()) {
                        // A file of 20,000 bytes or less, or a directory, is deleted and treated
                        // as missing; a 15,000-byte partial file, for example, leads to a download
                        // request.
                        if (!keymapFile.isDirectory() && keymapFile.length() > 20000) {
                            StoragePaths.makeOwnerAccessible(keymapFile.getParentFile());
                            StoragePaths.makeOwnerAccessible(keymapFile);
                            fin = new FileInputStream(keymapFile);
                        } else {
                            keymapFile.delete();
                        }
                    }
                }

                // Without a readable file the thread requests a download and returns without
                // calling onLoaded. The listener hears later, after onProgress gets 103 and forces
                // a reload.
                if (fin == null) {

                    if (fetcher != null) {
                        fetcher.addProgressListener(KeyMapLoader.this);
                        fetcher.addTaskListener(KeyMapLoader.this);
                        // 1000 * 60 * 10 is 600,000 ms, the minimum spacing between download
                        // requests from this thread.
                        if (System.currentTimeMillis() - lastRequestTime > (1000 * 60 * 10)) {
                            downloading = false;
                        }
                        // a file just refused (too small) is not requested again within the 10 minutes
                        if (!downloading && System.currentTimeMillis() - lastRequestTime > (1000 * 60 * 10)) {
                            lastRequestTime = System.currentTimeMillis();
                            fetcher.downloadControllerKeymap();
                        }
                    }
                    return;
                } else {
                    // ConfigStore.loadKeyMaps receives this loader together with the stream.
                    ConfigStore.loadKeyMaps(fin, KeyMapLoader.this);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (devices != null) {
                Logger.debug("LOAD CONTROLLER MAP COMPLETE:  devicelist: " + devices.size() + " time: " + keymapTime + " ver: " + version);

                List localList = new ArrayList();
                localList.addAll(devices);

            } else {
                Logger.debug("LOAD CONTROLLER MAP FAILED");
            }

            if (!this.running) {
                return;
            }
            this.running = false;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                });
            }

            // A superseded thread has already returned above, so this line never clears the
            // reference to a newer thread.
            loadThread = null;
        }
    }

    /**
     * Interface for callbacks when the controller keymap is successfully loaded.
     */
    public static interface KeyMapListener {
        /** 通知监听者控制器映射文件已加载完成 */
        void onLoaded();
    }
}
