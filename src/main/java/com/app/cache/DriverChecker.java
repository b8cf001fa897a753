/*
 * Decides whether the host game should offer the external controller driver, and runs the prompts
 * around that decision. checkDriverState asks the server through a NetworkSender at most once
 * every three minutes, and the reply comes back in onItem. There its flags are saved in PrefStore,
 * and the reply may lead to the pending-game prompt, the install prompt or a request for the
 * driver APK. Pressing install goes through InstallClickListener, which copies the bundled APK
 * from assets into the storage directory on a worker thread and then opens it. installDialog is
 * shared by the install, connect and update prompts, so each of them refuses to open while another
 * is showing; gameInstallDialog is tracked separately. The install and pending-game prompts are
 * also throttled by timestamps kept in preferences.
 */
package com.app.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.download.task.ItemCallback;
import com.download.task.NetworkTask;
import com.download.task.PrefStore;
import com.download.task.PushData;
import com.download.task.SdkConfig;
import com.download.task.NetworkSender;

public final class DriverChecker implements ItemCallback {
    /**
     * Spinner shown while the APK is copied; InstallClickListener replaces it, and the ready and
     * failed tasks close it.
     */
    ProgressDialog progressDialog;
    /**
     * Copy of the driver APK in the storage APK directory; set by extractApkFromAssets and
     * hasApkAvailable, and read by the download thread and the install task.
     */
    File apkFile = null;
    Context context;
    String downloadFailedText;
    PrefStore prefs;
    /**
     * Sends the install check whose reply reaches onItem, because the constructor registers this
     * checker as its listener.
     */
    private NetworkSender driverStateChecker;
    ControllerManager host;
    /**
     * Shared by the install, connect and update prompts; each checks whether it is showing before
     * building a new one.
     */
    private AlertDialog installDialog;
    private String remindLaterText;
    private String dialogTitle;
    private String installMessage;
    private String installButtonText;
    private String laterButtonText;
    String downloadingText;
    private String updateTitle;
    private String updateMessage;
    private String updateButtonText;
    private String cancelUpdateButtonText;
    private String gameConnectMessage;
    private String connectButtonText;
    /**
     * Dialog for a pending pushed game, kept apart from installDialog so the two can show
     * together.
     */
    private AlertDialog gameInstallDialog;
    /**
     * Static, so the three-minute throttle covers every checker in the process; 0 lets the next
     * check run, and a failed reply resets it to 0.
     */
    private static long lastCheckTime = 0;

    public DriverChecker(Context context, ControllerManager host) {
        this.context = context;
        this.host = host;
        this.driverStateChecker = NetworkSender.create(host.taskHandler, context);
        this.driverStateChecker.addTaskListener(this);
        this.prefs = new PrefStore(this.context, "nibiru_sdk");
        // Locale type 1 (a null context or a language starting with zh) takes the first string set
        // and returns early; every other type falls through to the English set.
        if (getLocaleType(this.context) == 1) {
            this.dialogTitle = "Acme\u5916\u8bbe\u652f\u6301";
            this.installMessage = "\u672c\u5e94\u7528\u652f\u6301\u5916\u8bbe\u64cd\u4f5c\uff0c\u5b89\u88c5\u5916\u8bbe\u9a71\u52a8\u5373\u53ef\u83b7\u5f97\u5168\u65b0\u64cd\u63a7\u4f53\u9a8c\uff0c\u662f\u5426\u5b89\u88c5\uff1f";
            this.installButtonText = "\u5b89\u88c5";
            this.laterButtonText = "\u53d6\u6d88";
            this.downloadingText = "\u6b63\u5728\u83b7\u53d6\u5916\u8bbe\u9a71\u52a8...";
            this.downloadFailedText = "\u65e0\u6cd5\u83b7\u53d6\u5916\u8bbe\u9a71\u52a8";
            this.updateTitle = "Acme\u5916\u8bbe\u9a71\u52a8\u66f4\u65b0";
            this.updateMessage = "Acme\u5916\u8bbe\u9a71\u52a8\u6709\u65b0\u7248\u672c\uff0c\u66f4\u65b0\u540e\u5373\u53ef\u83b7\u5f97\u66f4\u597d\u7684\u64cd\u63a7\u4f53\u9a8c\uff0c\u662f\u5426\u66f4\u65b0\uff1f";
            this.updateButtonText = "\u66f4\u65b0";
            this.cancelUpdateButtonText = "\u53d6\u6d88";
            this.gameConnectMessage = "\u672c\u6e38\u620f\u652f\u6301\u5916\u8bbe\u64cd\u63a7\uff0c\u8fde\u63a5\u5916\u8bbe\u5373\u53ef\u83b7\u5f97\u6700\u4f73\u6e38\u620f\u4f53\u9a8c\uff0c\u662f\u5426\u8fde\u63a5\u5916\u8bbe\uff1f";
            this.connectButtonText = "\u8fde\u63a5\u5916\u8bbe";
            this.remindLaterText = "\u7a0d\u5019\u518d\u8bf4";
            return;
        }
        this.dialogTitle = "Acme Controller Game";
        this.installMessage = "This game support Controller only when you install the Acme controller driver, install now?";
        this.installButtonText = "Install";
        this.laterButtonText = "Later";
        this.downloadingText = "Downloading the controller driver";
        this.downloadFailedText = "Get controller driver failed.";
        this.updateTitle = "Acme Driver Update";
        this.updateMessage = "This game support controller only when you update the Acme controller driver, update now?";
        this.updateButtonText = "Update";
        this.cancelUpdateButtonText = "Cancel";
        this.gameConnectMessage = "This game support Controller control, Do you want to connect controller for best game experiences?";
        this.connectButtonText = "Connect controller";
        this.remindLaterText = "Later";
    }

    /**
     * Tries the first driver package name, then the second; returns null when neither is installed
     * or the context is null.
     */
    public static PackageInfo findDriverPackage(Context context) {
        PackageInfo info = findPackageInfo(context, "com.nibiru");
        return info == null ? findPackageInfo(context, "com.nibiru.play") : info;
    }

    /**
     * Returns true only when the package manager returns info for pkg; a null context, a null
     * manager and an unknown name all give false.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        PackageInfo info;
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns 1 for a null context or for any language code starting with zh, and 3 otherwise; no
     * other value is returned.
     */
    public static int getLocaleType(Context context) {
        if (context == null) {
            return 1;
        }
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language != null && language.startsWith("zh")) {
            return 1;
        }
        return 3;
    }

    /**
     * Builds a cancelable spinner whose cancel action closes it, but does not show it; the caller
     * must call show.
     */
    public static ProgressDialog createProgressDialog(Context activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dlg) {
                dlg.dismiss();
            }
        });
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returns -1 for a null context or when the app's own package can't be found.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Lookup shared by findDriverPackage; returns null for a null context, a null manager or an
     * unknown name.
     */
    private static PackageInfo findPackageInfo(Context context, String name) {
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            return pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Falls back to the text unknown when the app's own package lookup fails.
     */
    public static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Returns an empty string when versionName is missing or empty; on any exception it logs and
     * returns the value held so far.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version == null || version.length() <= 0) {
                return "";
            }
            return version;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
            return version;
        }
    }

    /**
     * Only function id 8 is handled. Status 0 parses the reply inside host.runOnUiThread; status
     * -1 clears lastCheckTime so the next checkDriverState asks the server at once instead of
     * waiting three minutes. Other statuses and ids are ignored.
     */
    @Override
    public final void onItem(int funcId, String url, int status, NetworkTask task) {
        switch (funcId) {
            case 8:
                if (status == 0) {
                    if (this.host != null) {
                        // Copied into a final local so the anonymous Runnable can read it.
                        final NetworkTask networkTask = task;
                        this.host.runOnUiThread(new Runnable() {
                            public final void run() {
                                String content = networkTask.webContent;
                                Logger.verbose("check acme install res: " + content);
                                try {
                                    JSONObject json = new JSONObject(content);
                                    // Missing keys read as -1. A reply without resCode therefore
                                    // stores -1, and canUseController then reports false instead
                                    // of falling back to the SdkConfig default, which it uses only
                                    // for the unsaved -255.
                                    int driverCheckOpen = json.optInt("resCode", -1);
                                    String driverMd5 = json.optString("md5", null);
                                    int gameCheckOpen = json.optInt("gameResCode", -1);
                                    // Both flags are stored before any prompt, so canUseController
                                    // sees the newest server answer even if parsing of later
                                    // fields leads nowhere.
                                    DriverChecker.this.prefs.putInt("is_install_nibiru", driverCheckOpen);
                                    DriverChecker.this.prefs.putInt("is_install_game", gameCheckOpen);
                                    // A gameResCode of 1 queues the pending-game prompt, whatever
                                    // the driver branch below decides.
                                    if (gameCheckOpen == 1) {
                                        DriverChecker.this.showGameInstallDialog();
                                    }
                                    DriverChecker.this.prefs.getString("nibiru_md5");
                                    if (driverMd5 == null) {
                                        driverMd5 = "";
                                    }
                                    boolean isInstalled = DriverChecker.this.isDriverInstalled();
                                    boolean isReady = DriverChecker.this.hasApkAvailable();
                                    // The md5 from this reply, or empty if it is absent, replaces
                                    // the stored one; checkDriverState later sends it with
                                    // requestDownload when no APK is present.
                                    DriverChecker.this.prefs.putString("nibiru_md5", driverMd5);
                                    // Acts only when the driver isn't installed and resCode is 1.
                                    // With an APK in assets or storage the install prompt is
                                    // offered; otherwise a download is requested with this md5.
                                    if (!isInstalled) {
                                        if (driverCheckOpen == 1 && !isInstalled) {
                                            if (isReady) {
                                                Logger.verbose("show acme install");
                                                DriverChecker.this.showInstallDialog(false);
                                                return;
                                            }
                                            Log.v("AcmeCheckUtil", "acme is not ready, prepare to get");
                                            DriverChecker.this.requestDownload(driverMd5);
                                        }
                                    }
                                } catch (JSONException je) {
                                    // Malformed JSON fails in the JSONObject constructor, before
                                    // any put, so the stored flags keep their earlier values.
                                    je.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                    return;
                } else if (status == -1) {
                    lastCheckTime = 0;
                    Log.e("AcmeCheckUtil", "check acme failed: " + task.getState());
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Offers to connect a controller unless the host blocks prompts or installDialog is showing.
     * Blocking is checked on this checker's host, while the dialog context and the connect call
     * use the host argument.
     */
    public final void showConnectPrompt(final ControllerManager host, final Bundle extraData) {
        if (!this.host.isPromptBlocked()) {
            boolean dialogShowing;
            if (this.installDialog == null || !this.installDialog.isShowing()) {
                dialogShowing = false;
            } else {
                dialogShowing = true;
            }
            if (!dialogShowing) {
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getHostContext());
                builder.setTitle(this.dialogTitle);
                builder.setMessage(this.gameConnectMessage);
                builder.setPositiveButton(this.connectButtonText, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // extraData goes to connectController unchanged before the dialog closes.
                        host.connectController(host.getHostContext(), extraData);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(this.remindLaterText, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Stored in installDialog, so the install and update prompts won't open on top of
                // it.
                this.installDialog = builder.create();
                this.installDialog.show();
            }
        }
    }

    /**
     * Does nothing when the driver is installed; otherwise it deletes any stale copied APK and
     * asks the host for the driver APK that matches the md5, which may be empty.
     */
    public final void requestDownload(String nibiruMd5) {
        if (!isDriverInstalled()) {
            deleteOldApk();
            Logger.verbose("REQ GET ACME APK");
            this.host.requestDriverApk(nibiruMd5);
        }
    }

    /**
     * Work is posted through host.runOnUiThread; with no host nothing happens.
     */
    public final void showInstallDialog(boolean host) {
        if (this.host != null) {
            this.host.runOnUiThread(new Runnable() {
                public final void run() {
                    boolean dialogShowing = false;
                    long lastShow = DriverChecker.this.prefs.getLong("lastShowTime");
                    boolean over = false;
                    // The prompt is considered only when more than checkShowTime ms have passed
                    // since lastShowTime. For example, with checkShowTime 60000 and the last
                    // prompt 30000 ms ago, it only logs.
                    if (System.currentTimeMillis() - lastShow > SdkConfig.getInstance().checkShowTime) {
                        over = true;
                    }
                    if (over) {
                        int promptBlocked;
                        // The dialog needs an Activity context; a non-Activity context or a
                        // blocked host skips it.
                        if (DriverChecker.this.context instanceof Activity) {
                            if (DriverChecker.this.host.isPromptBlocked()) {
                                promptBlocked = 1;
                            } else {
                                promptBlocked = 0;
                            }
                            if (promptBlocked == 0) {
                                if (DriverChecker.this.installDialog == null || !DriverChecker.this.installDialog.isShowing()) {
                                    dialogShowing = false;
                                } else {
                                    dialogShowing = true;
                                }
                                if (!(dialogShowing || DriverChecker.this.host == null)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DriverChecker.this.context);
                                    builder.setMessage(DriverChecker.this.installMessage);
                                    builder.setTitle(DriverChecker.this.dialogTitle);
                                    builder.setPositiveButton(DriverChecker.this.installButtonText, new InstallClickListener(DriverChecker.this));
                                    builder.setNegativeButton(DriverChecker.this.laterButtonText, new ClosePromptListener(DriverChecker.this));
                                    DriverChecker.this.installDialog = builder.create();
                                    DriverChecker.this.installDialog.show();
                                }
                            }
                        }
                        // Written whenever the throttle passed, even when no dialog appeared
                        // because of a non-Activity context, a block or a dialog already showing,
                        // so the next try waits a full interval again.
                        DriverChecker.this.prefs.putLong("lastShowTime", System.currentTimeMillis());
                        return;
                    }
                    Log.v("AcmeCheckUtil", "show acme install failed due to short time");
                }
            });
        }
    }

    /**
     * Returns false for a null context; otherwise the result comes from
     * ServiceManager.isServicePackageInstalled.
     */
    public final boolean isDriverInstalled() {
        if (this.context == null) {
            return false;
        }
        return ServiceManager.isServicePackageInstalled(this.context);
    }

    /**
     * Opens an update prompt unless installDialog is showing. The update button sends StickCommand
     * 6 to the host; cancel ends the app's own process when closeGame is true.
     */
    final void showUpdateDialog(final boolean closeGame) {
        boolean dialogShowing = true;
        if (this.installDialog == null || !this.installDialog.isShowing()) {
            dialogShowing = false;
        }
        if (!dialogShowing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(this.updateMessage);
            builder.setTitle(this.updateTitle);
            builder.setPositiveButton(this.updateButtonText, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (DriverChecker.this.host != null) {
                        StickCommand c = new StickCommand(6);
                        DriverChecker.this.host.sendCommand(c);
                    }
                }
            });
            builder.setNegativeButton(this.cancelUpdateButtonText, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (closeGame) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
            this.installDialog = builder.create();
            this.installDialog.show();
        }
    }

    /**
     * Makes sure the driver APK exists in the storage APK directory. It returns true at once if
     * the copy is already there. It returns false when no matching asset exists or the directory
     * or file can't be made. Otherwise it copies the asset in 1 KB chunks. apkFile is set as a
     * side effect.
     */
    public final boolean extractApkFromAssets() {
        StoragePaths.initStorageRoots(this.context);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            boolean hasDriverApk = false;
            String name = null;
            // The first asset whose name contains the marker and ends in .apk is taken; listing
            // order decides between several.
            for (String f : this.context.getAssets().list("")) {
                if (f.contains("Nibiru") && f.endsWith(".apk")) {
                    hasDriverApk = true;
                    name = f;
                    break;
                }
            }
            this.apkFile = new File(StoragePaths.getApkDir(this.context) + "Nibiru.apk");
            // An existing copy is accepted without comparing its content; only deleteOldApk
            // removes it.
            if (this.apkFile.exists()) {
                return true;
            }
            if (!hasDriverApk) {
                return false;
            }
            File d = new File(StoragePaths.getApkDir(this.context));
            if (!d.exists()) {
                if (d.mkdirs()) {
                    StoragePaths.makeOwnerAccessible(d.getParentFile());
                    StoragePaths.makeOwnerAccessible(d);
                } else {
                    Logger.error("mkdir failed");
                    return false;
                }
            }
            is = this.context.getAssets().open(name);
            this.apkFile = new File(StoragePaths.getApkDir(this.context) + "Nibiru.apk");
            // createNewFile returns false for an existing file, so any leftover is deleted first.
            if (this.apkFile.exists()) {
                this.apkFile.delete();
            }
            if (this.apkFile.createNewFile()) {
                StoragePaths.makeOwnerAccessible(this.apkFile);
                fos = new FileOutputStream(this.apkFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int len = is.read(buffer);
                    // read returns -1 at the end of the asset, and a 0 also ends the loop; both
                    // streams are closed before returning true.
                    if (len <= 0) {
                        fos.close();
                        is.close();
                        return true;
                    }
                    fos.write(buffer, 0, len);
                }
            } else {
                Logger.error("create file failed");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes what an error or a failed file creation left open.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted to the host and throttled by lastShowGameTime with the same checkShowTime interval;
     * it shows only for a pending PushData, whose title and content fill the dialog.
     */
    public final void showGameInstallDialog() {
        if (this.host != null) {
            this.host.runOnUiThread(new Runnable() {
                public final void run() {
                    if (DriverChecker.this.host == null) {
                        return;
                    }
                    if (System.currentTimeMillis() - DriverChecker.this.prefs.getLong("lastShowGameTime") <= SdkConfig.getInstance().checkShowTime) {
                        Log.v("AcmeCheckUtil", "show game install failed due to short time");
                        return;
                    }
                    PushData pd = DriverChecker.this.host.getPendingGame();
                    // With no pending game the timestamp isn't touched, so a later call can show
                    // as soon as one appears.
                    if (pd != null) {
                        if (DriverChecker.this.context instanceof Activity
                                && !DriverChecker.this.host.isPromptBlocked()
                                && (DriverChecker.this.gameInstallDialog == null || !DriverChecker.this.gameInstallDialog.isShowing())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(DriverChecker.this.context);
                            builder.setMessage(pd.content);
                            builder.setTitle(pd.title);
                            builder.setPositiveButton(DriverChecker.this.installButtonText, new OpenApkClickListener(DriverChecker.this, pd));
                            builder.setNegativeButton(DriverChecker.this.laterButtonText, new CloseGameListener(DriverChecker.this));
                            DriverChecker.this.gameInstallDialog = builder.create();
                            DriverChecker.this.gameInstallDialog.show();
                        }
                        // As with the install prompt, the time is stored even when the dialog was
                        // held back.
                        DriverChecker.this.prefs.putLong("lastShowGameTime", System.currentTimeMillis());
                    }
                }
            });
        }
    }

    /**
     * Closes and clears whichever of the two tracked dialogs is showing; a dialog that exists but
     * isn't showing keeps its reference.
     */
    public final void dismissDialogs() {
        Logger.debug("CLOSE DIALOG");
        if (this.installDialog != null && this.installDialog.isShowing()) {
            Logger.debug("DIMISS DIALOG");
            this.installDialog.dismiss();
            this.installDialog = null;
        }
        if (this.gameInstallDialog != null && this.gameInstallDialog.isShowing()) {
            Logger.debug("DIMISS DIALOG game");
            this.gameInstallDialog.dismiss();
            this.gameInstallDialog = null;
        }
    }

    /**
     * Skipped entirely when there is no sender or the host has disabled driver checks.
     */
    public final void checkDriverState() {
        if (this.driverStateChecker != null && !this.host.driverCheckDisabled) {
            // query the server at most once every three minutes
            if (System.currentTimeMillis() - lastCheckTime > 180000) {
                this.driverStateChecker.checkInstall(this.context);
                Log.v("AcmeCheckUtil", "CHECK ACME STATE");
                // Set after sending; a failed reply in onItem resets it so the following call
                // tries again.
                lastCheckTime = System.currentTimeMillis();
            } else {
                Log.v("AcmeCheckUtil", "IGNORE ACME STATE DUE TO SHORT TIME");
            }
            // Runs regardless of the throttle. When neither assets nor storage hold the APK, a
            // download is requested with the saved md5, and a saved value shorter than 3
            // characters is sent as empty.
            if (!hasApkAvailable()) {
                String retriveMd5 = this.prefs.getString("nibiru_md5");
                if (retriveMd5 == null || retriveMd5.length() < 3) {
                    retriveMd5 = "";
                }
                Log.v("AcmeCheckUtil", "PREPARE RETRIEVE ACME");
                requestDownload(retriveMd5);
            }
        }
    }

    /**
     * Returns true only with a context, without the refused non-Activity case, with the driver
     * flag set and with an APK available. The flag is the stored resCode when one was ever saved
     * (1 means yes), otherwise SdkConfig.checkDriver. For example, a stored 0 gives false even
     * with a bundled APK.
     */
    public final boolean canUseController() {
        boolean canUse;
        if (this.context == null) {
            canUse = false;
        } else if (!(this.context instanceof Activity) && (this.host.backgroundMode || this.host.driverCheckDisabled)) {
            canUse = false;
        } else {
            boolean check;
            int savedDriverCheck = this.prefs.getIntOrDefault("is_install_nibiru", -255);
            if (savedDriverCheck == -255) {
                check = SdkConfig.getInstance().checkDriver;
            } else {
                check = savedDriverCheck == 1;
            }
            if (check && hasApkAvailable()) {
                canUse = true;
            } else {
                canUse = false;
            }
        }
        return canUse;
    }

    /**
     * A matching asset wins first; otherwise the copy in the storage APK directory must exist, and
     * apkFile is updated only on that path. An IOException while listing assets gives false.
     */
    public final boolean hasApkAvailable() {
        try {
            boolean hasDriverApk = false;
            for (String f : this.context.getAssets().list("")) {
                if (f.contains("Nibiru") && f.endsWith(".apk")) {
                    hasDriverApk = true;
                    break;
                }
            }
            if (hasDriverApk) {
                return true;
            }
            this.apkFile = new File(StoragePaths.getApkDir(this.context) + "Nibiru.apk");
            if (!this.apkFile.exists()) {
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the copied APK if present, first making it owner-accessible; the result of the
     * delete is only logged.
     */
    public final void deleteOldApk() {
        File oldFile = new File(StoragePaths.getApkDir(this.context) + "Nibiru.apk");
        if (oldFile.exists()) {
            StoragePaths.makeOwnerAccessible(oldFile);
            Logger.verbose("remove old acme apk: " + oldFile.delete());
        }
    }
}
