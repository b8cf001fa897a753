/*
 * Shows the same guide image twice, side by side, in two half-width overlay windows, and removes
 * both on any touch or key on either one. It reuses GuideOverlay's fields, asset loading,
 * one-second throttle and layout defaults, and adds a second view with its own layout params. The
 * constructor reads the display width once. show derives both windows' widths and x offsets from
 * that width, and hide removes whichever views exist.
 */
package com.app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;

final class TwoIconGuide extends GuideOverlay {

    WindowManager.LayoutParams rightLayoutParams = null;
    ImageView rightView = null;
    /**
     * Replaced only when the constructor receives a value strictly between 0 and 0.5; otherwise
     * 0.004 stays.
     */
    float scale = 0.004f;

    /**
     * Unlike the base constructor, it needs a non-null context and window service at once because
     * it reads the display metrics here. The width is not read again if the display later changes,
     * for example on rotation.
     */
    public TwoIconGuide(Context context, ControllerManager hook, float scale) {
        super(context, hook);
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        if (scale > 0.f && scale < 0.5f) {
            this.scale = scale;
        }
    }

    @Override
    public final void hide() {
        if (context == null || context.getApplicationContext() == null) return;
        if (runner == null) return;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return;
        // The bitmap shown now; a show after this call loads a new one before the task runs.
        final Bitmap shown = guideBitmap;

        runner.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Both views hold the same bitmap, so whichever block runs first recycles it and
                // the other finds it recycled.
                if (windowManager != null && guideView != null) {
                    guideView.setImageBitmap(null);
                    windowManager.removeView(guideView);
                    if (shown != null && !shown.isRecycled()) {
                        shown.recycle();
                        if (guideBitmap == shown) guideBitmap = null;
                    }
                    guideView = null;
                }

                // Checked on its own, so a right view is still removed when no left view exists.
                if (windowManager != null && rightView != null) {
                    rightView.setImageBitmap(null);
                    windowManager.removeView(rightView);
                    if (shown != null && !shown.isRecycled()) {
                        shown.recycle();
                        if (guideBitmap == shown) guideBitmap = null;
                    }
                    rightView = null;
                }
            }
        });

    }

    /**
     * True while either window is still attached, or not yet cleared by hide's task.
     */
    @Override
    public final boolean isShowing() {
        return guideView != null || rightView != null;
    }

    @Override
    public final boolean show(String name) {
        if (context == null) return false;
        if (context.getApplicationContext() == null) return false;
        if (runner == null) return false;
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return false;

        if (lastShowTime > 0) {
            long elapsed = System.currentTimeMillis() - lastShowTime;
            if (elapsed < 1000) {
                Log.w("GameGuideManager2", "TOO FREQUENT TO DISPLAY GUIDE!");
                return true;
            }
        }

        lastShowTime = System.currentTimeMillis();

        // Either view still present means a previous pair is handed to hide before the new image
        // loads.
        if (guideView != null || rightView != null) {
            hide();
        }

        guideBitmap = loadBitmap(context, name);
        if (guideBitmap == null) {
            return false;
        }

        runner.runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                // Each half starts from the full-screen defaults, then its width, flags, gravity
                // and position are overridden.
                layoutParams = createLayoutParams();
                layoutParams.width = screenWidth/2;

                guideView = new ImageView(context, null);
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
                // Replacing the flags drops FLAG_FULLSCREEN and FLAG_LAYOUT_IN_SCREEN;
                // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edge, which the
                // negative x below needs.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // For a 1920-pixel width, 1920 / 100 is 19 in integer division, so x = (int)(-19 -
                // 0.5f) = (int)(-19.5) = -19. The left window therefore spans -19 to 941.
                layoutParams.x = (int) (0 - screenWidth / 100 - 0.5f);
                layoutParams.y = 0;
                windowManager.addView(guideView, layoutParams);

                rightView = new ImageView(context, null);
                rightView.setImageBitmap(guideBitmap);
                rightView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        hide();
                        return false;
                    }
                });

                rightView.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public final boolean onKey(View v, int keyCode, KeyEvent event) {
                        hide();
                        return false;
                    }
                });

                // A separate params object gives the right window its own x position.
                rightLayoutParams = createLayoutParams();
                rightLayoutParams.width = screenWidth/2;
                rightLayoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                rightLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // For a 1920-pixel width, x = (int)(960.0 + 19.2 + 0.5) = (int)979.7 = 979. The
                // right window spans 979 to 1939, leaving a 38-pixel gap after the left window and
                // running 19 pixels past the right edge.
                rightLayoutParams.x = (int) ((float)screenWidth/2.0 + (float)screenWidth / 100.0 + 0.5);
                rightLayoutParams.y = 0;
                windowManager.addView(rightView,rightLayoutParams);
            }
        });
        return true;
    }

}
