/*
 * Shows a full-screen image from the app assets in a system-level window and removes it on the
 * next touch or key. show picks a PNG by locale (suffix _zh for Chinese, _en otherwise) and
 * decodes it on the calling thread. It then posts view creation and addView to the UI thread
 * through the ControllerManager's runOnUiThread. hide posts the reverse: it detaches the bitmap,
 * removes the view and recycles the bitmap. Both methods share guideView, guideBitmap and
 * windowManager, and show ignores calls that come within one second of the last accepted one.
 */
package com.app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class GuideOverlay {
    protected Context context;
    protected WindowManager windowManager = null;
    protected LayoutParams layoutParams = null;
    /**
     * Set by the UI-thread task in show and cleared by hide's task, so it lags both calls;
     * isShowing reads it.
     */
    protected ImageView guideView = null;
    protected ControllerManager runner;
    protected Bitmap guideBitmap;
    /**
     * Stays 0 in this class; TwoIconGuide fills it from the display metrics.
     */
    protected int screenWidth = 0;
    /**
     * Wall-clock millis of the last accepted show; 0 means no show yet, which skips the throttle
     * check.
     */
    protected long lastShowTime = 0;

    public GuideOverlay(Context cxt, ControllerManager hook) {
        context = cxt;
        runner = hook;
    }

    /**
     * Opens basename plus _zh.png or _en.png from the assets and decodes it, so nibiru_guide on an
     * English locale reads nibiru_guide_en.png. A missing asset prints a trace and gives null, and
     * BitmapFactory also returns null for data it cannot decode.
     */
    protected static Bitmap loadBitmap(Context context, String basename) {
        Bitmap bm = null;

        InputStream i = null;
        try {
            int lang = languageType(context, true);
            String fileName = (lang == 1) ? (basename + "_zh.png") : (basename + "_en.png");
            i = context.getAssets().open(fileName);
            bm = BitmapFactory.decodeStream(i);
        } catch (Exception e) {
            e.printStackTrace();
            bm = null;
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bm;
    }

    /**
     * Returns 1 for any locale language starting with zh and 3 for every other language; callers
     * treat 1 as Chinese and any other value as English.
     */
    private static int languageType(Context context, boolean abbr) {

        Locale lc= context.getResources().getConfiguration().locale;
        String language = lc.getLanguage();

        // Choose language
        if (language != null && language.startsWith("zh")) {
            return 1; // zh
        }

        return 3;    //en
    }

    /**
     * Tests by opening the same file name loadBitmap would open; a missing asset throws, so the
     * result is false.
     */
    private static boolean assetExists(Context context, String basename) {
        if (context == null) {
            return false;
        }

        int lang = languageType(context, true);

        String fileName = (lang == 1) ? (basename+"_zh.png") : (basename+"_en.png");
        boolean exist = false;
        InputStream i = null;
        try {
            i = context.getAssets().open(fileName);
            i.close();
            exist = true;
        } catch (Exception e) {
            e.printStackTrace();
            exist = false;
        } finally {
            if (i != null) {
                try {
                    i.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return exist;
    }

    /**
     * Builds a new object on each call, so a caller such as TwoIconGuide can change the width and
     * flags of its copy without affecting any other window.
     */
    protected static LayoutParams createLayoutParams() {
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.flags = LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | LayoutParams.FLAG_FULLSCREEN;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;

        return layoutParams;
    }

    /**
     * Returns at once if the window service cannot be reached; otherwise all view work happens
     * later on the UI thread.
     */
    public void hide() {
        if (context == null || context.getApplicationContext() == null) return;
        if (runner == null) return;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return;
        // The bitmap shown now; a show after this call loads a new one before the task runs.
        final Bitmap shown = guideBitmap;

        runner.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // The task may run after an earlier hide task already cleared the view, so it
                // checks again here.
                if (windowManager != null && guideView != null) {
                    // Detach the bitmap before recycling it so the view never draws a recycled
                    // bitmap.
                    guideView.setImageBitmap(null);
                    windowManager.removeView(guideView);
                    if (shown != null && !shown.isRecycled()) {
                        shown.recycle();
                        // Clear the field only if show has not stored a newer bitmap in the
                        // meantime.
                        if (guideBitmap == shown) guideBitmap = null;
                    }
                    guideView = null;
                }
            }
        });
    }

    /**
     * Returns false when the context, runner, window service or image is missing. Returns true
     * when the overlay is queued or the call was throttled: calls at 0 ms and 600 ms give elapsed
     * 600 < 1000, so the second one only logs and returns true.
     */
    public boolean show(String name) {
        if (context == null) return false;
        if (context.getApplicationContext() == null) return false;
        if (runner == null) return false;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return false;

        if (lastShowTime > 0) {
            long elapsed = System.currentTimeMillis() - lastShowTime;
            if (elapsed < 1000) {
                Log.w("GameGuideManager", "TOO FREQUENT TO DISPLAY GUIDE!");
                return true;
            }
        }

        // The time is stamped before the image loads, so a failed load still starts a new
        // one-second window.
        lastShowTime = System.currentTimeMillis();

        // A visible overlay is handed to hide before the new image is loaded and its view is
        // built.
        if (guideView != null) {
            hide();
        }

        guideBitmap = loadBitmap(context, name);
        if (guideBitmap == null) {
            return false;
        }

        runner.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                layoutParams = createLayoutParams();
                guideView = new ImageView(context, null);
                // A touch anywhere on the overlay dismisses it; returning false leaves the event
                // unconsumed.
                guideView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        hide();
                        return false;
                    }
                });

                guideView.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public final boolean onKey(View v, int keyCode, KeyEvent event) {
                        hide();
                        return false;
                    }
                });
                guideView.setImageBitmap(guideBitmap);
                windowManager.addView(guideView, layoutParams);
            }
        });
        return true;
    }
    public boolean isShowing() {
        return guideView != null;
    }

    /**
     * Checks for the guide image for the current locale's language; a null context gives false.
     */
    public static boolean hasGuideAsset(Context context) {
        return assetExists(context, "nibiru_guide");
    }

}
