/*
 * Draws a pointer as two borderless overlay windows, one per half of the display, and keeps them
 * side by side: the second sits about screenWidth*(1+4*offsetRatio) to the right of the first.
 * createCursorView builds both views on a dedicated HandlerThread after a 100 ms delay, and
 * removeCursor posts a RemoveCursorTask to that same thread. CursorHandler drives movement,
 * rotation, offset and position messages there. View creation and removal run under LOCK, and
 * isReady reports whether either view is attached.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

/**
 * 标准光标，该实现是基于系统悬浮窗实现
 */
final class WindowCursorImpl extends CursorOverlay implements ScreenListener {

    /**
     * Layout of the right-hand copy; updatePosition and moveByVelocity use it without a null
     * check, so createCursorView must have run first.
     */
    WindowManager.LayoutParams secondLayoutParams = null;
    /**
     * Right-hand copy of cursorView; either view being non-null makes isReady true.
     */
    ImageView secondView = null;

    /**
     * 虚拟光标之间的距离
     */
    float offsetRatio = 0.004f;

    /**
     * Accepts cursorDistanceRatio only inside (0, 0.5); anything else, including 0 or a negative
     * value, keeps the 0.004 default.
     */
    public WindowCursorImpl(ControllerManager host, float cursorDistanceRatio) {
        super(host);
        if (cursorDistanceRatio > 0 && cursorDistanceRatio < 0.5) {
            offsetRatio = cursorDistanceRatio;
        }
    }

    /**
     * Puts a cursor at the vertical middle, near the centre of its half: w is half the display
     * width, so for w=960 and ratio=0.004, side 0 gives x=(int)(480-7.68)=472 and side 1 gives
     * x=(int)(1440+7.68)=1447. Any other side leaves l unchanged.
     */
    public static void placeCursor(int w, int h, int side, WindowManager.LayoutParams l, double ratio) {
        if (side == 0) {
            l.x = (int) (w / 2f - w * ratio * ((float) 2));
            l.y = (int) (h / 2f);
        } else if (side == 1) {
            l.x = (int) (w / 2f * (float) 3 + w * ratio * ((float) 2));
            l.y = (int) (h / 2f);
        }
    }

    /**
     * Moves both cursors to (x, y), or by (x, y) when diff is true, with no clamping to the
     * screen; CursorHandler calls it for UPDATE_POSITION messages.
     */
    void updatePosition(int x, int y, boolean diff) {
        if (cursorHandler == null) // 光标线程尚未创建
        {
            return;
        }
        // 检查光标有效性
        if (layoutParams == null || this.cursorView == null || windowManager == null) {
            if (cursorHandler != null) {
                cursorHandler.removeMessages(CursorHandler.UPDATE_POSITION);
            }
            return;
        }
        final int screenX = layoutParams.x;
        final int screenY = layoutParams.y;
        // diff 为真时基于当前位置偏移
        if (diff) {
            x += screenX;
            y += screenY;
        }
        layoutParams.x = x;
        layoutParams.y = y;
        // The right copy follows at a fixed distance: with screenWidth 960 and offsetRatio 0.004,
        // x=472 puts it at (int)(472+975.36)=1447.
        secondLayoutParams.x = (int) (x + screenWidth * ((float) 4 * offsetRatio + 1));
        secondLayoutParams.y = y;
        if (windowManager != null && cursorView != null && layoutParams != null) {
            windowManager.updateViewLayout(this.cursorView, this.layoutParams);
            dispatchTouchMove();
        }
        if (windowManager != null && this.secondView != null && this.secondLayoutParams != null) {
            windowManager.updateViewLayout(this.secondView, this.secondLayoutParams);
        }
        // The host's screen info mirrors the first cursor's position.
        if (this.host != null && this.host.screenInfo != null) {
            this.host.screenInfo.setCurrentX(x);
            this.host.screenInfo.setCurrentY(y);
        }
    }

    /**
     * Advances the cursor one step in the direction of the velocity. It returns false once the
     * cursor passes the right or bottom limit, which stops CursorHandler from scheduling the next
     * step. Reaching the left or top edge clamps to 0 and removes queued moves, but still returns
     * true.
     */
    boolean moveByVelocity(float velocityX, float velocityY) {
        // 检查光标有效性
        if (layoutParams == null || this.cursorView == null || windowManager == null) {
            if (cursorHandler != null) {
                cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
            }
            return true;
        }
        if (this.cursorHandler == null) {
            return true;
        }
        boolean atEdge = false;
        // 每条线只要超过中间值就直接用最高值
        if (velocityX < -0.65) {
            velocityX = -1;
        }
        if (velocityX > 0.65) {
            velocityX = 1;
        }
        if (velocityY < -0.65) {
            velocityY = -1;
        }
        if (velocityY > 0.65) {
            velocityY = 1;
        }

        final int stepX = (int) (this.moveStep * velocityX);
        final int stepY = (int) (this.moveStep * velocityY);
        final int screenX = layoutParams.x;
        final int screenY = layoutParams.y;
        int x = screenX + stepX;
        int y = screenY + stepY;
        if (x < 0) {
            x = 0;
            this.cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
        }
        // 超出屏幕边缘时停止移动
        else if (x > (this.screenWidth + this.screenDensity * 15)) {
            if (stepX > 0) {
                x = screenWidth + (int) (this.screenDensity * 15);
            }
            this.cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
            atEdge = true;
        }
        // Same rule vertically: top clamps to 0, bottom allows 15 density units past screenHeight.
        if (y < 0) {
            y = 0;
            this.cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
        } else if (y > (screenHeight + this.screenDensity * 15)) {
            if (stepY > 0) {
                y = screenHeight + (int) (this.screenDensity * 15);
            }
            this.cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
            atEdge = true;
        }
        layoutParams.x = x;
        layoutParams.y = y;
        secondLayoutParams.x = (int) (x + screenWidth * ((float) 4 * offsetRatio + 1));
        secondLayoutParams.y = y;
        if (windowManager != null && cursorView != null && layoutParams != null) {
            windowManager.updateViewLayout(this.cursorView, this.layoutParams);
            dispatchTouchMove();
        }
        if (windowManager != null && this.secondView != null && this.secondLayoutParams != null) {
            windowManager.updateViewLayout(this.secondView, this.secondLayoutParams);
        }
        if (this.host != null && this.host.screenInfo != null) {
            this.host.screenInfo.setCurrentX(x);
            this.host.screenInfo.setCurrentY(y);
        }
        // False tells CursorHandler not to repost MOVE_BY_VELOCITY.
        if (atEdge) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Re-places both cursors at their default spots only when the display rotation differs from
     * the stored screenRotation. Repeated calls with an unchanged rotation only refresh the
     * metrics.
     */
    void updateOrientation() {
        if (this.windowManager == null) {
            return;
        }
        if (this.host.isStopped()) {
            return;
        }
        final int rotation = this.windowManager.getDefaultDisplay().getOrientation();
        // Metrics are refreshed first so placeCursor uses the new width and height after a
        // rotation.
        updateScreenMetrics();
        if (rotation != screenRotation) {
            if (this.layoutParams != null && this.cursorView != null) {
                placeCursor(screenWidth, screenHeight, 0, this.layoutParams, offsetRatio);
                if (windowManager != null && cursorView != null && layoutParams != null) {
                    windowManager.updateViewLayout(this.cursorView, this.layoutParams);
                }
            }
            if (this.secondLayoutParams != null && this.secondView != null) {
                placeCursor(screenWidth, screenHeight, 1, this.secondLayoutParams, offsetRatio);
                if (windowManager != null && this.secondView != null && this.secondLayoutParams != null) {
                    windowManager.updateViewLayout(this.secondView, this.secondLayoutParams);
                }
            }
            // Stored last so the next call compares against this rotation.
            this.screenRotation = rotation;
        }
    }

    /**
     * Replaces any existing cursor views with new ones drawn from cursorBitmap, cursorResId or
     * cursorPath. It returns early when the host context is not an Activity or when called within
     * one second of the previous attempt. It also returns early when a pending host request is
     * cancelled instead.
     */
    @Override
    protected final void createCursorView(int resId, String cursorPath) {
        if (host == null || this.host.hostContext == null) {
            return;
        }
        if (!(this.host.hostContext instanceof Activity)) {
            return;
        }
        // The timestamp is taken before the later checks, so a call that then bails out still
        // blocks the next one for a second; e.g. with calls at 0 ms and 800 ms, the second is
        // rejected.
        if (lastCreateTime > 0) {
            // 每秒只能创建一次
            if (System.currentTimeMillis() - lastCreateTime < 1000) {
                Log.w("CursorServiceImpl", "TOO FREQUENT TO CREATE CURSOR!");
                return;
            }
        }
        lastCreateTime = System.currentTimeMillis();
        // 如果之前的状态还没关闭，取消创建
        if (!paused) {
            if (host != null && host.cursorRequest != null && host.cursorRequest.hasPending()) {
                host.cursorRequest.cancelCreate();
                return;
            }
        }

        Context context = this.host.getContext();
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }
        if (this.windowManager == null) {
            // Obtained once from the application context and reused by every later call.
            this.windowManager = (WindowManager) (context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        }

        this.cursorResId = resId;
        this.cursorPath = cursorPath;
        // Views that already exist are removed first. removeCursor() posts RemoveCursorTask at once, while
        // the rebuild below is posted 100 ms later on the same looper, so removal runs first.
        if (isReady()) {
            removeCursor();
        }

        // One HandlerThread serves the cursor; a new thread and a new CursorHandler are made only
        // if none exists or the old thread has ended.
        if (cursorThread == null || !cursorThread.isAlive()) {
            cursorThread = new HandlerThread("window-cursor");
            cursorThread.start();
            cursorHandler = new CursorHandler(this, cursorThread.getLooper());
        }

        final WindowCursorImpl self = this;
        // The build runs on the cursor thread 100 ms later and under LOCK, so it cannot interleave
        // with RemoveCursorTask.
        cursorHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 快速有判断可以避免锁
                if (self.windowManager == null) {
                    return;
                }
                synchronized (LOCK) {
                    if (self.host == null || self.host.getContext() == null) {
                        return;
                    }
                    // 先移除已添加的view
                    if (self.cursorView != null) {
                        try {
                            if (self.windowManager != null) {
                                self.windowManager.removeView(self.cursorView);
                                self.cursorView = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (self.secondView != null) {
                        try {
                            if (self.windowManager != null) {
                                self.windowManager.removeView(self.secondView);
                                self.secondView = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    self.cursorView = new ImageView(self.host.getContext());
                    self.secondView = new ImageView(self.host.getContext());
                    // Image source order is bitmap, then a positive resource id, then a file path;
                    // with none set, the views are added with no image.
                    if (self.cursorBitmap != null) {
                        self.cursorView.setImageBitmap(self.cursorBitmap);
                        self.secondView.setImageBitmap(self.cursorBitmap);
                    } else if (self.cursorResId > 0) {
                        self.cursorView.setImageResource(self.cursorResId);
                        self.secondView.setImageResource(self.cursorResId);
                    } else if (self.cursorPath != null) {
                        File imgFile = new File(self.cursorPath);
                        // A missing file abandons the build with both views null, so isReady stays
                        // false and no state change is reported to the host.
                        if (!imgFile.exists()) {
                            self.cursorView = null;
                            self.secondView = null;
                            return;
                        }
                        // The file is loaded twice, once per view, at cursorWidth by cursorHeight.
                        self.cursorView.setImageBitmap(loadScaledBitmap(imgFile, self.cursorWidth, self.cursorHeight));
                        self.secondView.setImageBitmap(loadScaledBitmap(imgFile, self.cursorWidth, self.cursorHeight));
                    }
                    self.cursorView.setScaleType(ImageView.ScaleType.FIT_XY);
                    self.secondView.setScaleType(ImageView.ScaleType.FIT_XY);

                    /**
                     * 第一层光标
                     */
                    {
                        self.layoutParams = new WindowManager.LayoutParams();
                        // 创建一个无焦点的悬浮窗口
                        self.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                        // The overlay takes no focus and no touches, keeps the screen on and may
                        // extend past the screen edges.
                        self.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        // 调整初始位置
                        self.layoutParams.gravity = Gravity.TOP | Gravity.LEFT; // 特别注意设置为左上对齐，否则移动会很有问题
                        self.updateScreenMetrics();
                        // A position saved by RemoveCursorTask is reused only when both
                        // coordinates are non-negative; otherwise the default left-half spot is
                        // used.
                        if (self.savedX >= 0 && self.savedY >= 0) {
                            self.layoutParams.x = self.savedX;
                            self.layoutParams.y = self.savedY;
                        } else {
                            placeCursor(self.screenWidth, self.screenHeight, 0, self.layoutParams, self.offsetRatio);
                        }
                        self.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        self.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        self.layoutParams.format = PixelFormat.RGBA_8888;
                        self.cursorHidden = false;
                        try {
                            Logger.error("ADD VIEW: " + self.cursorView);
                            self.windowManager.addView(self.cursorView, self.layoutParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed add leaves cursorView null; the second view may still be
                            // added, and isReady is true if either view exists.
                            self.cursorView = null;
                        }
                    }

                    /**
                     * 第二层光标
                     */
                    {
                        self.secondLayoutParams = new WindowManager.LayoutParams();
                        // 创建一个无焦点的悬浮窗口
                        self.secondLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                        self.secondLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        // 调整初始位置
                        self.secondLayoutParams.gravity = Gravity.TOP | Gravity.LEFT; // 特别注意设置为左上对齐，否则移动会很有问题
                        self.updateScreenMetrics();
                        if (self.savedX >= 0 && self.savedY >= 0) {
                            // With a saved position, the right copy is derived from the first
                            // view's x rather than from savedX.
                            self.secondLayoutParams.x = (int) (self.layoutParams.x + (self.screenWidth * (4 * offsetRatio + 1)));
                            self.secondLayoutParams.y = self.savedY;
                        } else {
                            placeCursor(self.screenWidth, self.screenHeight, 1, self.secondLayoutParams, self.offsetRatio);
                        }
                        self.secondLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        self.secondLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        self.secondLayoutParams.format = PixelFormat.RGBA_8888;
                        try {
                            Logger.error("ADD VIEW2: " + self.secondView);
                            self.windowManager.addView(self.secondView, self.secondLayoutParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                            self.secondView = null;
                        }
                    }

                    // 按当前屏幕方向调整位置
                    self.updateOrientation();
                    // 延迟调整偏移
                    if (self.cursorHandler != null) {
                        // ADJUST_OFFSET fires 500 ms after the views exist; CursorHandler ignores
                        // it unless both views and the host are present.
                        self.cursorHandler.sendEmptyMessageDelayed(CursorHandler.ADJUST_OFFSET, 500L);
                    }
                    // The host hears the new ready state only while it is not stopped.
                    if (self.host != null && !self.host.isStopped()) {
                        self.host.onCursorStateChanged(self.isReady(), self.speed);
                    }
                }
            }
        }, 100l);
    }

    /**
     * 移除光标视图
     */
    @Override
    public final void removeCursor() {
        // Hides the cursor by posting RemoveCursorTask to the cursor thread; the views are removed
        // there, not here.
        Logger.error("PREPARE CURSOR2");
        if (host == null || host.getContext() == null) {
            return;
        }
        // When not paused, a pending host request is cancelled in place of the removal.
        if (!paused && host != null && host.cursorRequest != null && host.cursorRequest.hasPending()) {
            host.cursorRequest.cancelPrepare();
            return;
        }
        if (this.windowManager == null) {
            return;
        }
        // 检查view有效性
        if (this.cursorView == null && this.secondView == null) {
            Logger.error("CURSOR is null");
            cursorView = null;
            secondView = null;
            return;
        }

        // Key mapping and touch state are reset before the views go. Queued moves are dropped so
        // none run between now and the posted removal.
        restoreKeyMap();
        touchActive = false;
        this.cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
        if (this.cursorHandler != null) {
            cursorHandler.post(new RemoveCursorTask(this));
        }
    }

    /**
     * True while either view exists; a null window manager gives false without taking LOCK.
     */
    @Override
    public final boolean isReady() {
        if (this.windowManager == null) {
            return false;
        }
        synchronized (LOCK) {
            if (this.cursorView != null || this.secondView != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores half the display width as screenWidth, since each cursor lives in one half: a
     * 1920x1080 display gives screenWidth 960 and screenHeight 1080. These values are also pushed
     * to the host's screen info. Does nothing without a host or window manager.
     */
    @Override
    public final void updateScreenMetrics() {
        if (host == null) {
            return;
        }
        if (this.windowManager == null) {
            return;
        }
        DisplayMetrics metric = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metric);
        this.screenDensity = metric.density;
        this.screenWidth = metric.widthPixels / 2;
        this.screenHeight = metric.heightPixels;
        if (this.host != null && this.host.screenInfo != null) {
            this.host.screenInfo.setDensity(screenDensity);
            this.host.screenInfo.setMaxH(screenHeight);
            this.host.screenInfo.setMaxW(screenWidth);
        }
    }
}
