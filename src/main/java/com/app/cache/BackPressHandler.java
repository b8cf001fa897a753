/*
 * Turns SELECT-button presses into a two-step app exit, but only when SdkConfig's selectForceExit
 * is set. The first press arms exitPending and either opens ExitHintActivity or shows a toast. In
 * toast mode a second press within 2 s finishes the activity, and 300 ms later a task posted on
 * the host kills the process. Every matching key-down is consumed; all other keys return false so
 * the caller handles them.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.download.task.SdkConfig;

/**
 * Handles double-tap exit detection.
 */
final class BackPressHandler {

    private ControllerManager host;

    private int exitKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
    boolean exitPending = false;

    private Activity activity;
    /**
     * Chosen in the constructor: a locale type of 1 from DriverChecker selects the Chinese prompt,
     * and any other value selects the English one.
     */
    private String exitPrompt = "";

    public BackPressHandler(ControllerManager host, Activity activity) {
        this.host = host;
        this.activity = activity;
        exitPrompt =
                DriverChecker.getLocaleType(this.activity) == 1
                        ? "再按一次确认退出"
                        : "Press again to exit";
    }

    private void finishApp() {
        if (activity != null) {
            activity.finish();
            // Nulling activity makes handleKey return false from then on, so further presses
            // cannot finish the activity a second time.
            activity = null;
            if (host != null) {
                host.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 300);
            }
        }
    }

    public final boolean handleKey(int keyCode, int action) {
        if (activity == null || host == null) {
            return false;
        }

        if (!SdkConfig.getInstance().selectForceExit) {
            return false;
        }

        if (action == KeyEvent.ACTION_DOWN && keyCode == exitKeyCode) {
            // In hint mode the first press opens ExitHintActivity with the prompt, a 3000 ms delay
            // and the closing key. exitPending is never reset on this path, so later presses are
            // only consumed.
            if (host.useExitHint) {
                if (exitPending) {
                    return true;
                } else {
                    exitPending = true;
                    Intent intent = new Intent(activity, ExitHintActivity.class);
                    intent.putExtra("textStr", exitPrompt);
                    intent.putExtra("delay", 3000L);
                    intent.putExtra("closeKey", keyCode);
                    activity.startActivityForResult(intent, 65535);
                    return true;
                }
            } else {
                if (exitPending) {
                    finishApp();
                    return true;
                } else {
                    exitPending = true;
                    Toast.makeText(activity, exitPrompt, Toast.LENGTH_SHORT).show();
                    if (host != null) {
                        host.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        }, 2000);
                    }
                    return true;
                }
            }
        }

        return false;
    }
}
