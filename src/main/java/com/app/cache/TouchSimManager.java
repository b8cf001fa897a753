/*
 * Turns game controller input into simulated touches, key events and a software cursor, driven by
 * a touch map config for the host package. Construction or attachHost loads the map on a
 * background thread, from the keymap file, a custom map directory or a bundled asset, may ask a
 * NetworkSender for a newer map, and then calls reloadConfig. reloadConfig wires up the screen
 * listener, touch handler and key state table. While enabled, active and configured, a PollThread
 * reads the host's input state every 25 ms and routes each changed button to the cursor, the touch
 * handler or the host. release stops polling and drops the host.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.download.task.DownloadFileTask;
import com.download.task.NetworkSender;
import com.download.task.PrefStore;
import com.download.task.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Acts as the progress listener for its own NetworkSender, so map download results come back
 * through onProgress.
 */
public final class TouchSimManager implements ProgressListener {

    /**
     * key state values: a pressed key is DOWN, a released key is UP.
     */
    private static final int DOWN = 0;
    /**
     * DOWN is 0, so a newly allocated int array would read as every key pressed; reloadConfig
     * fills keyStates with UP for that reason.
     */
    private static final int UP = 1;
    /** The built-in cursor picture, a PNG in Base64, for a cursor that has no picture of its own. */
    static final String DEFAULT_CURSOR = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAGgUlEQVRo3tWaXYxVVxXHf3uffc+9MwMMMDBAp61gtQVLoQzQJj4YtYkh4oOaqA8+mBhfqlXTRGsrNGma4EctqSZ+NI1JjYmJsQ+1+mBSBlsqodVaaKHABEpqJ01RpOB8nnP2x1o+zDDAMOHjzgAzK9kP99ycZP/3+v//a+2VY8wP207UB+zHdEh7TaeBhgHhukTxQP8Vv2PnuXxxqstvY6t0Y5h1YTevvoX1Ny/dmMQ/JrDSAOjYmg0AbuyYy3c33c1tNy29xw+WP0+V3jabQNjTQwVrli3mwc13c+Oihff4/uLxGKTL2FmSgajKaalY+8ElPPz5j/Khmzo/EwbKX0vQ5cwCEFYUihh5vyhYt6KTBzbfxbLFCzZVA8VjGuia8QASQtKET5ETwyOsXN7B/Zs3sqxj/heqgeIJonaN6+GMJvQKNWIuczUDQAFPwmuiiJFTRUn3rZ3cu2kdHe1zP1f2Vz+WpB3GzNQMqBBFiCokhMJH+ouKjatu4JufXu+6Oud/2Q9Wv0hRO2aiJpwAXoWgQtJRToQgeE1sWLUU4ww//dOrXzrdPzzcaG/cj2NgJtmrjZLwIuetoMKwT5wcKVh1Swdf+9QaOtrnfLUcqH5E0HZs85ydfhdCCZouWJFEESIDZcm6VUv44sdX0tKof6Uc9D/QSCs6M0A4QagIVCRkIjcM+AABYePapQRNrc/sOvL1/oFC6m3590ydketNJxdVqVTwKohOvhvvR//fsGYZxhp+33P43sGiouHy75BRXU8QNiF4SRddQRNDlWegqlh9+yI++8kPZ3Pa6veV/f5hE3DjmrgOlHJJdXyjIhc/Sl8lggh3fGQxw0Xgzy8eu68Y8tqYlz+CIaFwra3WpTH6hItQ6NwIPpFj6V7XiZfU3vNK39ZyMMRGi9sGRGrmmmbCJaCScFENTIyqitTrGXeu60RU+euevq1llfJGPdtyrWnkkgiVRILIJSl0XibKhKtZbl/bQUDc315598FqJJ1qWLdd82t3l3BiBM/lU2iiJlzNsmrNQi1jtC+//N6WcihSn+O2k42BMFdXFy6oUKZIlIQ0cZkvfSKvW7O6eyE+xgX/fO2/j/qhNJI37K8UIANTN1ctIy6J4hEiemEhu2w6CXndsrK7g5i0df/rJ7cHr22uZh6/QBNmEnpNwYJdMkIpgSiKSvPHVJVQyy23rp9PylLL4X3/ezRWOlCrmafG7xCG0ZHNuSDOPNOmbVTxY52o6tTyHMqEyy0r7mjX6Gnp3XdqWyg1OLFPo2AwkBQd04fBoJmipwQGdQoupJEkgk7DQKuqEi7PzAc2zKFMcdG/Dgw8lgoddnX7h/HTnijqBMRmeyFGC1lC0WlSmvdCLbcs3zAPEV3Ud2jwyRikzTn79KSOZJt3KieqeJm+DJynibqla0MbyciC44eL7ZLEW2t+N6mQp9ROa0KmQQMXaKJIZLll6ZpWTYkF/+4d+YlGHbaZ+eO0NnNxrJHTqzDUjZWQ1a1Zsr5BTGnZ+0eqn6lnyDp6pqPAuTg2lRCuYvWvhCw3LOpukISbTx/1v8HzDZvz3FRBOFGhTGN9kFx6vNN00anAtRgW3pUjRroGj8VfSlBMxnNTBKAkTchlDKrMuX3NFaZLDaQKbA7z7nSqNW4Yfis+gTCEZadpbbqdVgKXBmBqhlQo5XFBKpjK8Nc4Y2gFt9iuSIln9KR8Iu4ObzRvo6pczIBsBlIJw8eUan+C/0hJzjD2Csmk54LA2rlmHsYM6pE0N/Wm5jKgRs/WgElAmBxCCf6oUr0aiS/53byTniI3xzHkGLLx7QmKvSxZKoIhMw3ghA7KIZM3Vx2coITJ3lPAjYrPvwPxTUV2+hf1SHxEk9k1OlWdYoz5tnHG4KYkYr1w2uxAA0ifIe6FuKP6hxxJW7Bmj5muG9fZibFOwYWAiQBqYCJInyUdNKQd5T45GB7Cmj3NntRVu5ExsYlzQAB5O0P2Qnyp3Ctvxm8jZjf5DJxOn/crG21rtS9DDyrpBb9XDsStwIzc/FkAZwSbDPqeRfZD6gkH0sH4EMrz1JixMerktbGLxnGLHjSknf6wvBG+T5rZmx/NQAaIQl9G2meIu3yvvB6+RaBnpm9+FIAC72bIIUN6oeqVvWELiR4czIZPDxxDFnlbic+Ht9KBsIXEs9TOmSLMfACG9PdwNL3mtxF5ltqYp86SDz9cOhB2pD3+SQr9Cy1mlnzicTb+D0vs+vZkOOxXAAAAAElFTkSuQmCC";

    /**
     * Set by updatePollThread, which starts a new PollThread when none is alive and stops and
     * clears it when the polling conditions fail; release also stops it.
     */
    private PollThread poller;
    /**
     * Created on the first checkUpdate call, which also registers this object as its progress
     * listener.
     */
    private NetworkSender updater;
    /**
     * Receives motion data and touch presses from the poll loop; reloadConfig creates it once and
     * re-enables it on later reloads.
     */
    private TouchHandler touchSender;
    /**
     * Package-private and set by attachHost; release sets it to null, after which most methods do
     * nothing and finished downloads are dropped.
     */
    ControllerManager host;
    /**
     * The host's event state, captured once in the constructor; the poll loop reads channel 1
     * config and flags from it.
     */
    private EventState inputSource;
    /**
     * Obtained from the host in reloadConfig and cleared by release after its cursor is removed.
     */
    private ScreenListener cursorService;
    /**
     * Preference store named config that holds the last update check time; null when constructed
     * without a host.
     */
    private PrefStore prefs;
    /**
     * Combo of START and A whose mask updateComboState compares against the raw input flags.
     */
    private KeyMapping.KeyCombo startMask;
    /**
     * Flags seen on the previous poll; buttons are handled only when new flags differ, and
     * releaseKeys resets it to 0.
     */
    private long lastInputState;

    /**
     * Indexed by keycode 0 to 255 and allocated only in reloadConfig; getKeyState and setKeyState
     * guard the index range.
     */
    private int[] keyStates;
    /**
     * the currently loaded touch map config. default is null
     */
    TouchMapInfo touchConfig = null;

    /**
     * is the touch input system currently enabled
     */
    private boolean enabled = true;

    /**
     * is the touch input system currently in control
     */
    private boolean active = true;

    /**
     * Combo state from the previous updateComboState call, so that only the press edge acts.
     */
    private boolean comboPressed = false;

    /**
     * Records that reloadConfig put the host into input mode 1; the disable branch of reloadConfig
     * checks it before removing the cursor and then clears it.
     */
    private boolean sdkModeOverridden = false;

    private int pendingFlags = 0;
    /**
     * Asset read when no keymap file gives a config; attachHost replaces it with the first asset
     * named touch*xml it finds.
     */
    String touchAssetName = "touchinput.xml";

    /**
     * Records whether setCursorVisible(false) hid a ready cursor, so setCursorVisible(true) shows
     * it again only in that case.
     */
    private boolean cursorWasShown = false;
    /**
     * Tracks whether an enabling touch config request is out; toggleTouchConfig flips it and
     * setCursorVisible(true) clears it.
     */
    private boolean startConfigOn = false;
    /**
     * Set by refreshConfig when showCursor fails, so reloadConfig shows the cursor once the cursor
     * service exists.
     */
    private boolean pendingEnable = false;

    /**
     * Constructor.
     */
    public TouchSimManager(ControllerManager host) {
        // When the host disables touch simulation, the object stays inactive with no prefs, combo,
        // input source or loaded config.
        if (host != null && host.isTouchSimDisabled()) {
            active = false;
            return;
        }
        inputSource = host != null ? host.eventState : null;

        prefs = host != null ? new PrefStore(host.getContext(), "config") : null;
        // KEY_START + 96 => touch config
        startMask = new KeyMapping.KeyCombo("touch-config", KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_A);
        // load the config
        if (host != null) {
            // attachHost starts the background load, so the constructor returns before any config
            // is available.
            attachHost(host, true);
        }
    }

    /**
     * Keycodes outside 0 to 255 read as UP; for example keycode 300 is never reported as pressed.
     */
    private int getKeyState(int keycode) {
        if (keycode < 0 || keycode >= 256) {
            return UP;
        }
        return keyStates[keycode];
    }

    /**
     * Prefers the shared keymap directory when external storage is mounted, otherwise a keymap
     * folder in the driver package's data directory; the name is touch_ plus the package name plus
     * .xml. Returns null when neither location is available.
     */
    static private String getTouchFilePath(Context c) {
        if (StoragePaths.isExternalStorageMounted()) {
            return StoragePaths.keymapDir + "touch_" + c.getPackageName() + ".xml";
        }
        PackageInfo info = DriverChecker.findDriverPackage(c);
        if (info != null) {
            return info.applicationInfo.dataDir + "/keymap/" + "touch_" + c.getPackageName() + ".xml";
        }
        return null;
    }

    /**
     * @return true if a request went out
     */
    private boolean checkUpdate(long timestamp, Context context) {
        // The sender is built lazily because it needs the host's task handler.
        if (updater == null) {
            updater = NetworkSender.create(host.taskHandler, context);
            updater.addProgressListener(this);
        }

        // check at most every 12 hours
        long checktime = prefs.getLong("last_check_time");
        if (checktime < 0 || System.currentTimeMillis() - checktime > 43200000) {
            prefs.putLong("last_check_time", System.currentTimeMillis());
            updater.sendDownloadTouch(context, timestamp, context.getPackageName());
            return true;
        }
        return false;
    }

    /**
     * @param state
     * @param keycode
     * @return always false
     */
    private boolean sendKeyEvent(int state, int keycode) {
        // Without a cursor service the key is dropped; otherwise it goes out as a BitUpdate with
        // count 1.
        if (cursorService == null)
            return false;
        BitUpdate key = new BitUpdate(state, keycode, 1);
        cursorService.onKey(key);
        return false;
    }

    /**
     * Copies a downloaded map to the keymap path. Returns false if the source is missing, there is
     * no host or path, the directory cannot be made, or a file already exists at the destination,
     * so an existing map is not overwritten.
     */
    private boolean installTouchFile(File aFile) {
        if (aFile == null || !aFile.exists()) {
            return false;
        }
        if (host == null) {
            return false;
        }
        String dstFile = getTouchFilePath(host.getContext());
        if (dstFile == null) {
            return false;
        }
        boolean result = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File dst = new File(dstFile);

            File parent = dst.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    Logger.error("mkdir failed");
                    return false;
                }
                // Newly made directories, and the directory above them, are passed to
                // makeOwnerAccessible.
                StoragePaths.makeOwnerAccessible(parent.getParentFile());
                StoragePaths.makeOwnerAccessible(parent);
            }

            in = new FileInputStream(aFile);
            // The source stream is already open here; the finally block closes it on this early
            // return as well.
            if (dst.exists()) {
                return false;
            }
            if (!dst.createNewFile()) {
                Logger.error("create file failed");
                return false;
            }
            StoragePaths.makeOwnerAccessible(dst);
            out = new FileOutputStream(dst);

            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, ending the loop; result turns true only after the
            // whole file has been copied.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            result = true;
        } catch (IOException e) {
            if (Logger.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            // The output is closed before the input; close failures are only printed when debug
            // logging is on.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (Logger.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (Logger.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private void setKeyState(int keycode, int value) {
        if (keycode < 0 || keycode >= 256) {
            return;
        }
        keyStates[keycode] = value;
    }

    /**
     * Records the host, picks the bundled asset name, then loads the map on a new thread. Returns
     * at once when the host or its context is null or touch simulation is disabled.
     */
    private void attachHost(ControllerManager host, boolean reattach) {
        if (host == null || host.getContext() == null) {
            return;
        }
        if (host.isTouchSimDisabled()) {
            return;
        }

        this.host = host;

        if (host.getContext() != null) {
            //Load config from xmlFile in asset dir of apk.
            Context context = host.getContext();
            AssetManager am = context.getAssets();
            try {
                // list on the empty path gives the asset root; the first name starting with touch
                // and ending with xml wins, in the order returned.
                String[] files = am.list("");
                if (files != null && files.length > 0) {
                    for (String aFile : files) {
                        if (aFile.startsWith("touch") && aFile.endsWith("xml")) {
                            touchAssetName = aFile;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        final Context context = host.getContext();
        if (context == null) {
            return;
        }
        // Two specific host package names skip loading, so those hosts get no config from this
        // method.
        if(context.getPackageName().equals("com.nibiru"))
            return;
        else if(context.getPackageName().equals("com.nibiru.play"))
            return;

        // File and asset reads run on this thread, and touchConfig is written from here.
        // reloadConfig always runs at the end unless there is no keymap path (touch simulation
        // needs the keymap file) or the keymap file exists but cannot be opened.
        final Thread loadThread = new Thread("load-touch") {
            @Override
            public void run() {
                // With no keymap path the thread ends without calling reloadConfig.
                String aFile = getTouchFilePath(context);
                if (aFile == null) {
                    return;
                }
                File touchfile = new File(aFile);
                if (touchfile.exists()) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(touchfile);
                    } catch (FileNotFoundException e1) {
                        if (Logger.debugEnabled) {
                            e1.printStackTrace();
                        }
                    }
                    if (in == null) {
                        return;
                    }
                    // The keymap file takes precedence; if it parses to null, the fallback below
                    // still runs.
                    touchConfig = ConfigStore.parseTouchMapConfig(in);
                } else {
                    touchConfig = null;
                }
                if (touchConfig == null) {
                    if (context != null && !context.getPackageName().equals("com.nibiru")
                            && !context.getPackageName().equals("com.nibiru.play")) {
                        // Fallback order: a package-named file in the custom game map directory
                        // when it exists, otherwise the bundled asset.
                        String aFile2 = StoragePaths.getCustomGameMapDir(context) + context.getPackageName() + ".xml";
                        InputStream in2 = null;
                        File aFile2handle = new File(aFile2);
                        if (aFile2handle.exists()) {
                            try {
                                in2 = new FileInputStream(aFile2handle);
                            } catch (FileNotFoundException e1) {
                                if (Logger.debugEnabled) {
                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            AssetManager am = context.getAssets();
                            try {
                                in2 = am.open(touchAssetName);
                            } catch (IOException e) {
                                if (Logger.debugEnabled) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (in2 != null) {
                            touchConfig = ConfigStore.parseTouchMapConfig(in2);
                        }
                        // version stays -1 when the fallback parsed no config, so the update
                        // request carries -1 as its timestamp.
                        long version = -1;
                        if (touchConfig != null) {
                            version = touchConfig.getTimeStamp();
                        }
                        // An update check happens only when the keymap file gave no config. While
                        // one is out, the keymap file is left for the downloaded map; otherwise the
                        // bundled asset is copied there, even when the config came from the custom
                        // directory. An existing file is left alone.
                        if (!checkUpdate(version, context) && touchConfig != null) {
                            copyDefaultTouchFile(context);
                        }
                    }
                }
                // Runs after touchConfig is set so the reload sees the new map; with a null config
                // only its disable branch can run.
                reloadConfig();
            }
        };

        // The thread is started but not joined, so attachHost returns before touchConfig changes.
        loadThread.start();
    }

    /*
     * check if touch.xml file exists
     */
    private boolean touchFileExists(Context a) {
        if (a == null) {
            return false;
        }
        String aFile = getTouchFilePath(a);
        if (aFile == null) {
            return false;
        }
        if (new File(aFile).exists()) {
            return true;
        }
        return false;
    }

    /*
     * request touch config from background
     */
    private void requestTouchConfig(boolean enable) {
        if (host != null && host.getContext() != null) {
            StickCommand stickCommand = new StickCommand(50);
            stickCommand.putString("pkg", host.getContext().getPackageName());
            int en = enable ? 1 : -1;
            stickCommand.putInt("enable", en);
            Log.v("TouchSimManager", "TOUCH REQUEST TOUCH CONFIG: " + enable);
            host.sendCommand(stickCommand);
        }
    }


    /**
     * copy the default touch file from the assets into the keymap dir
     *
     * @return true if the file was written
     */
    private boolean copyDefaultTouchFile(Context context) {
        boolean result = false;
        if (context == null) {
            return false;
        }
        String dstFile = getTouchFilePath(context);
        if (dstFile == null) {
            return false;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File dst = new File(dstFile);

            File parent = dst.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    Logger.error("mkdir failed");
                    return false;
                }
                StoragePaths.makeOwnerAccessible(parent.getParentFile());
                StoragePaths.makeOwnerAccessible(parent);
            }

            if (dst.exists()) {
                return false;
            }
            if (!dst.createNewFile()) {
                Logger.error("create file failed");
                return false;
            }
            AssetManager am = context.getAssets();
            in = am.open(touchAssetName);
            StoragePaths.makeOwnerAccessible(dst);

            out = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            result = true;
        } catch (IOException e) {
            if (Logger.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (Logger.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (Logger.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }


    /**
     * whether a touch config is loaded.
     */
    private boolean hasConfig() {
        return touchConfig != null;
    }

    /**
     * requestTouchConfig needs the host, so the request is withdrawn first and host is cleared
     * last.
     */
    public final void release() {
        requestTouchConfig(false);
        if (poller != null && poller.isAlive()) {
            poller.stopPolling();
            poller = null;
        }
        if (cursorService != null && cursorService.isReady()) {
            cursorService.removeCursor();
            cursorService = null;
        }
        host = null;
    }

    @Override
    public final void onProgress(int type, int code, DownloadFileTask task) {
        if (type == 7) {
            if (code == 103) {
                Log.v("TouchSimManager", "Download Game touch Map SUCC!!!");
                // After release (no host) the download is dropped.
                String aFile = host == null ? null : getTouchFilePath(host.getContext());
                if (aFile == null) {
                    return;
                }
                // The download is installed only when no keymap file exists yet; attachHost then
                // reloads from the new file.
                if (!new File(aFile).exists() && installTouchFile(new File(task.filePath))) {
                    // load the installed map
                    attachHost(host, true);
                }
            } else if (code == -2 || code == -3) {
                Log.v("TouchSimManager", "Download Game touch Map FAILED!!!");
                // On failure with a config already loaded, the bundled asset is copied to the
                // keymap path instead.
                if (host != null && hasConfig()) {
                    copyDefaultTouchFile(host.getContext());
                }
            }
        }
    }

    /**
     * Forwards the event to the host with 0 as the second argument; dropped after release.
     */
    public final void dispatchInputEvent(InputEvent event) {
        if (host != null) {
            host.sendInputEvent(event, 0);
        }
    }

    /**
     * Motion simulation.
     */
    public final void dispatchMotion(ChannelConfig mouseData) {
        if (cursorService != null) {
            cursorService.onStickMotion(mouseData);
        }
    }

    /**
     * Reattach to a different host.
     *
     * @param c host
     */
    public final void reattachHost(ControllerManager c, boolean reattach) {
        // Loads when no config exists yet or reattach is true; a null host also reaches
        // attachHost, which returns at once.
        if (c == null || !hasConfig() || reattach) {
            attachHost(c, reattach);
        }
    }

    /**
     * Polling follows the new flag; disabling also goes through setCursorVisible(false), which
     * hides the cursor and releases held keys, and clears the host's touch game mark.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updatePollThread();
        if (!this.enabled) {
            setCursorVisible(false);
            if (host != null) {
                if (host.screenInfo != null) {
                    host.screenInfo.setTouchGame(false);
                    host.setInterceptKeys(false);
                }
            }
        }
    }

    /**
     * Acts on the rising edge only: if every mask bit is set on two polls in a row, only the first
     * toggles the touch config. The result is false in every case.
     */
    final boolean updateComboState(long data) {
        if (startMask == null) {
            return false;
        }
        boolean pressed = false;
        if ((data & startMask.getMask()) == startMask.getMask()) {
            pressed = true;
        }
        Logger.verbose("START+Y: " + pressed + " state: " + data + " mask: " + startMask.getMask());
        if (comboPressed != pressed && pressed) {
            Logger.verbose("START+Y is pressed");
            comboPressed = true;
            toggleTouchConfig();
        }
        comboPressed = pressed;
        return false;
    }

    /**
     * Sets active, which gates showCursor and polling. Turning off hides a ready cursor,
     * remembering that it was shown, and releases held keys. Turning on shows the cursor again
     * only if it had been shown and a config, a resumed host and a keymap file exist.
     */
    public final void setCursorVisible(boolean visible) {
        active = visible;
        if (!active) {
            if (cursorService != null && cursorService.isReady()) {
                cursorWasShown = true;
                hideCursor();
            } else {
                cursorWasShown = false;
            }
            releaseKeys();
        } else if (hasConfig() && cursorWasShown && host != null && host.isResumed()
                && touchFileExists(host.hostContext) && isEnabled() && touchFileExists(host.hostContext)) {
            showCursor();
        }
        if (touchSender != null) {
            touchSender.setEnabled(active);
        }
        if (visible) {
            startConfigOn = false;
        }
        updatePollThread();
        Log.v("TouchSimManager", "TOUCH ENABLE: " + visible);
    }

    public final boolean isCursorShown() {
        if (cursorService != null && cursorService.isReady()) {
            return true;
        }
        return false;
    }

    /**
     * return cursorService
     */
    public final ScreenListener getCursorService() {
        if (cursorService == null) {
            return null;
        }
        return cursorService;
    }

    /**
     * With a config and host it sets up the cursor service and touch handler, resets key states,
     * starts polling and, when enabled, switches the host to input mode 1. When not enabled,
     * including with no config, it restores the host's previous SDK mode.
     */
    final void reloadConfig() {
        if (hasConfig() && host != null) {

            if (cursorService == null) {
                // The listener is paused when first obtained.
                cursorService = host.getScreenListener();
                cursorService.setPaused(true);
            }
            if (touchSender == null) {
                touchSender = new TouchHandler(this);
            } else {
                touchSender.setEnabled(true);
            }
            // The handler gets the current config on every reload, including when it is reused.
            touchSender.setMapInfo(touchConfig);

            // create states off all keys
            keyStates = new int[256];
            Arrays.fill(keyStates, UP);

            // start the auxillary thread
            updatePollThread();
            if (cursorService == null) {
                return;
            }
            // Cursor step and sensitivity come from the loaded config.
            cursorService.setMoveSpeed(touchConfig.cursorStep, touchConfig.cursorSensitivity);

            startMask = new KeyMapping.KeyCombo("touch-config", KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_A);
            // update display
            active = true;
            // A show that refreshConfig requested before the service existed is performed here.
            if (pendingEnable && isEnabled()) {
                pendingEnable = false;
                showCursor();
            }

            // tell sdk to set sdk mode to 1
            if (isEnabled()) {
                sdkModeOverridden = true;
                host.inputMode = 1;
                Logger.verbose("TM SET SDK MODE1: " + host.inputMode + " PRE SDK MODE: " + host.previousSdkMode);
                host.screenInfo.setTouchGame(true);
                host.setInterceptKeys(false);
            }
        }
        // Runs whenever not enabled, including when no config is loaded.
        if (!isEnabled() && host != null) {
            Logger.verbose("TM RESUME SDK MODE: " + host.previousSdkMode);
            host.setSdkMode(host.previousSdkMode);
            // The cursor is removed only when the host is not resumed and this object had set
            // input mode 1.
            if (host != null && !host.isResumed() && sdkModeOverridden) {
                hideCursor();
                host.getScreenListener().removeCursor();
            }
            host.screenInfo.setTouchGame(false);
            host.setInterceptKeys(false);
            sdkModeOverridden = false;
        }
    }

    /**
     * Reload settings.
     */
    public final void refreshConfig() {
        if (!hasConfig() || host == null) {
            return;
        }
        if (host.isTouchSimDisabled()) {
            return;
        }

        if (touchConfig.cursorFirstShow) {
            if (!showCursor()) {
                pendingEnable = true;
            }
        }
        updatePollThread();
    }

    /**
     * activate the software mouse.
     *
     * @return false if the cursor service is missing
     */
    public final boolean showCursor() {
        if (cursorService == null || host == null || host.hostContext == null) {
            Log.e("TouchSimManager", "cursor sevice is null");
            return false;
        }
        if (!active || !enabled) {
            return true;
        }

        if (!touchFileExists(host.hostContext)) {
            return true;
        }
        if (cursorService.isReady()) {
            return true;
        }
        // If the service still has nothing to show after loadDefaultImage, it falls back to the built-in
        // bitmap embedded as Base64 (flag 0 is Base64.DEFAULT).
        if (!cursorService.hasImage()) {
            cursorService.loadDefaultImage();
            if (!cursorService.hasImage()) {
                cursorService.setBitmap(StoragePaths.decodeBitmap(Base64.decode(DEFAULT_CURSOR, Base64.DEFAULT)));
            }
        }
        // Any cursor on the host's listener is removed before a new one is created, so only one is
        // shown.
        host.getScreenListener().removeCursor();
        cursorService.createCursor();
        return true;
    }

    /**
     * Only a ready cursor is removed; a missing service is logged.
     */
    public final void hideCursor() {
        if (cursorService == null) {
            Log.e("TouchSimManager", "cursor sevice is null2");
            return;
        }

        if (cursorService.isReady()) {
            Log.v("TouchSimManager", "HIDE CURSOR");
            cursorService.removeCursor();
        }
    }

    /**
     * Enabled means both the enabled flag and a loaded config.
     */
    public final boolean isEnabled() {
        if (hasConfig() && enabled) {
            return true;
        }
        return false;
    }

    /**
     * Polling needs enabled, active, a config, a host and touch simulation not disabled. A dead
     * thread is replaced by a new one, since a Java Thread cannot be started twice.
     */
    public final void updatePollThread() {
        if (enabled && active && hasConfig() && host != null && host.isTouchSimDisabled() == false) {
            if (poller == null || !poller.isAlive()) {
                if (poller != null) {
                    poller.stopPolling();
                }
                poller = new PollThread();
                poller.start();
            }
        } else {
            if (poller != null && poller.isAlive()) {
                poller.stopPolling();
                poller = null;
            }
        }
    }

    /**
     * Synchronized so that the poll thread and other callers do not release keys together. Each
     * key recorded DOWN gets an UP touch and an UP key event when handler and cursor service
     * exist; then every entry becomes UP. lastInputState goes to 0, so the next nonzero flags
     * count as a change.
     */
    final synchronized void releaseKeys() {
        // release any pressed
        if (keyStates != null && touchSender != null && cursorService != null) {
            for (int i = 0; i < keyStates.length; i++) {
                if (keyStates[i] == DOWN) {
                    touchSender.onTouch(UP, i);
                    sendKeyEvent(UP, i);
                }
            }
        }
        if (keyStates != null) {
            Arrays.fill(keyStates, UP);
        }
        lastInputState = 0;
    }

    /**
     * Alternates between requesting and withdrawing the touch config; does nothing unless a host
     * exists and is connected.
     */
    public final void toggleTouchConfig() {
        if (host != null && host.isConnected() && !startConfigOn) {
            startConfigOn = true;
            requestTouchConfig(true);
            Logger.verbose("start touch config true");
        } else if (host != null && host.isConnected() && startConfigOn) {
            startConfigOn = false;
            requestTouchConfig(false);
            Logger.verbose("start touch config false");
        }
    }

    /*
     * polls the input source and forwards key changes.
     */
    final class PollThread extends Thread {

        private TouchSimManager owner = TouchSimManager.this;
        /**
         * volatile so a stopPolling call from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        public final void stopPolling() {
            running = false;
        }

        @Override
        public final void run() {
            // keep looping until stopped
            while (running && owner.touchConfig != null) {

                if (owner.touchSender != null && owner.inputSource != null) {
                    // Motion is forwarded on every pass, whether or not the button flags changed.
                    ChannelConfig mouseData = owner.inputSource.getConfig(1);
                    owner.touchSender.onMotionEvent(mouseData);

                    long data = owner.inputSource.getChannelFlags(1);

                    // Button handling runs only when the channel flags differ from the previous
                    // pass.
                    if (owner.inputSource != null && owner.hasConfig() && owner.lastInputState != data) {
                        owner.lastInputState = data;
                        owner.updateComboState(owner.lastInputState);

                        boolean handled = false;
                        boolean shown = false;
                        // Buttons are routed only while active. Priority is SELECT, then START,
                        // then THUMBR, then L1 and R1 with a cursor shown, then the mapped
                        // regions; the first that uses the change stops the rest.
                        if (owner.active) {
                            long keyFlags = owner.lastInputState;
                            // A SELECT press is handed to the back-press handler on the UI thread;
                            // a release only records the new state. Either counts as handled. This
                            // happens only when the host context is an Activity.
                            int selectNum = owner.inputSource != null && owner.inputSource.testFlag(keyFlags, KeyEvent.KEYCODE_BUTTON_SELECT) ? DOWN : UP;
                            if (owner.inputSource != null && owner.getKeyState(KeyEvent.KEYCODE_BUTTON_SELECT) != selectNum && owner.host != null && owner.host.getContext() != null && owner.host.getContext() instanceof Activity) {
                                owner.setKeyState(KeyEvent.KEYCODE_BUTTON_SELECT, selectNum);
                                if (owner.host != null && selectNum == DOWN) {
                                    owner.host.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (owner.host == null) {
                                                return;
                                            }
                                            BackPressHandler handler = owner.host.getBackPressHandler();
                                            if (handler != null) {
                                                handler.handleKey(KeyEvent.KEYCODE_BUTTON_SELECT, 0);
                                            }
                                        }
                                    });
                                }
                                handled = true;
                            }
                            // shown is sampled once, before START or THUMBR can toggle the cursor.
                            if (!handled) {
                                shown = owner.isCursorShown();
                                handled = false;
                                if (owner.inputSource != null) {
                                    boolean pressed = owner.inputSource.testFlag(keyFlags, KeyEvent.KEYCODE_BUTTON_START);
                                    int keyNum = (pressed == false) ? UP : DOWN;
                                    int keyState = owner.getKeyState(KeyEvent.KEYCODE_BUTTON_START);
                                    // A START change is used either way, but only the press
                                    // toggles the cursor; the release just updates the state.
                                    if (keyState != keyNum) {
                                        owner.setKeyState(KeyEvent.KEYCODE_BUTTON_START, keyNum);
                                        if (keyNum == DOWN) {
                                            if (!shown) {
                                                owner.showCursor();
                                            } else {
                                                owner.hideCursor();
                                            }
                                        }
                                        handled = true;
                                    } else {
                                        // THUMBR is checked only when START did not change, and
                                        // toggles the cursor the same way.
                                        pressed = owner.inputSource.testFlag(keyFlags, KeyEvent.KEYCODE_BUTTON_THUMBR);
                                        int thumbrNum = (pressed == false) ? UP : DOWN;
                                        int thumbrState = owner.getKeyState(KeyEvent.KEYCODE_BUTTON_THUMBR);
                                        if (thumbrState != thumbrNum) {
                                            owner.setKeyState(KeyEvent.KEYCODE_BUTTON_THUMBR, thumbrNum);
                                            if (thumbrNum == DOWN) {
                                                if (!shown) {
                                                    owner.showCursor();
                                                } else {
                                                    owner.hideCursor();
                                                }
                                            }
                                            handled = true;
                                        } else {
                                            // With a cursor shown, L1 and R1 changes go to the
                                            // cursor service as key events; both are checked on
                                            // the same pass.
                                            if (shown) {
                                                pressed = owner.inputSource.testFlag(keyFlags, KeyEvent.KEYCODE_BUTTON_L1);
                                                keyNum = (pressed == false) ? UP : DOWN;
                                                keyState = owner.getKeyState(KeyEvent.KEYCODE_BUTTON_L1);
                                                if (keyState != keyNum) {
                                                    owner.setKeyState(KeyEvent.KEYCODE_BUTTON_L1, keyNum);
                                                    owner.sendKeyEvent(keyNum, KeyEvent.KEYCODE_BUTTON_L1);
                                                    handled = true;
                                                }
                                                pressed = owner.inputSource.testFlag(keyFlags, KeyEvent.KEYCODE_BUTTON_R1);
                                                keyNum = (pressed == false) ? UP : DOWN;
                                                keyState = owner.getKeyState(KeyEvent.KEYCODE_BUTTON_R1);
                                                if (keyState != keyNum) {
                                                    owner.setKeyState(KeyEvent.KEYCODE_BUTTON_R1, keyNum);
                                                    owner.sendKeyEvent(keyNum, KeyEvent.KEYCODE_BUTTON_R1);
                                                    handled = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // send simple buttons
                            if (!handled && (!owner.isCursorShown() || owner.touchConfig.revKeyInCursor)) {
                                SparseArray<TouchData> touchRegions = owner.touchConfig.getTouchRegions();
                                for (int i = 0; i < touchRegions.size(); i++) {
                                    boolean pressed = true;
                                    int flag = touchRegions.keyAt(i);
                                    TouchData tData = touchRegions.valueAt(i);
                                    ControllerManager us = owner.host;
                                    // Only entries with a positive key and non-null data are used.
                                    if (flag > 0 && tData != null) {
                                        int systemKeyCode = tData.getNibiruKeycode();
                                        int googleKeyCode = tData.getGoogleKeycode();
                                        int controllerKeyCode = tData.getControllerKey();
                                        int attachKeyCode = tData.getAttachKeycode();
                                        // The controller key both tests the flags and indexes
                                        // keyStates.
                                        pressed = owner.inputSource.testFlag(keyFlags, controllerKeyCode);
                                        int keyNum = (pressed == false) ? UP : DOWN;
                                        int keyState = owner.getKeyState(controllerKeyCode);
                                        if (keyState != keyNum) {
                                            owner.setKeyState(controllerKeyCode, keyNum);
                                            // With neither code positive the press becomes a
                                            // touch; a positive system code goes before
                                            // googleKeyCode. For example system 0 and google 20
                                            // send a KeyEvent for 20.
                                            if (systemKeyCode <= 0 && googleKeyCode <= 0) {
                                                owner.touchSender.onTouch(keyNum, controllerKeyCode);
                                            } else if (systemKeyCode > 0) {
                                                BitUpdate bitu = new BitUpdate(keyNum, systemKeyCode, 1);
                                                us.sendBitUpdate(bitu);
                                            } else if (googleKeyCode > 0) {
                                                KeyEvent event = BitUpdate.obtainKeyEvent(keyNum, googleKeyCode);
                                                if (us != null) {
                                                    us.sendInputEvent(event, 0);
                                                }
                                            }
                                            // The attach code goes out as a second key on the same
                                            // path as the main code, and is not sent when neither
                                            // code is set.
                                            if (attachKeyCode > 0) {
                                                if (systemKeyCode > 0) {
                                                    BitUpdate bitu = new BitUpdate(keyNum, attachKeyCode, 1);
                                                    us.sendBitUpdate(bitu);
                                                } else if (googleKeyCode > 0) {
                                                    KeyEvent event = BitUpdate.obtainKeyEvent(keyNum, attachKeyCode);
                                                    if (us != null) {
                                                        us.sendInputEvent(event, 0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    // 1000 / 40 is 25 ms, about 40 passes per second; an interrupt is printed and
                    // the loop continues.
                    sleep(1000 / 40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // release pressed buttons
            owner.releaseKeys();
        }
    }
}
