package com.app.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 光标handler
 */
final class CursorHandler extends Handler {

    /**
     * 0: 基于速度模拟移动事件 1: 监测屏幕方向 255:运行cursor操作 256: 调整偏移 1024: 更新位置
     */
    public static final int MOVE_BY_VELOCITY = 0, UPDATE_ORIENTATION = 1,
            REMOVE_CURSOR = 255, ADJUST_OFFSET = 256, UPDATE_POSITION = 1024;

    private WindowCursorImpl owner;

    CursorHandler(WindowCursorImpl owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        // Clears queued copies of the same what, so a burst of identical messages collapses into
        // one run. Position updates carry their own values, so each queued one is applied in turn.
        if (msg.what != UPDATE_POSITION) removeMessages(msg.what);
        // No message is handled unless both views exist, and that includes orientation and
        // position updates.
        if (owner.cursorView == null || owner.secondView == null) {
            return;
        }
        if (msg.what == MOVE_BY_VELOCITY) {
            // 移动事件是来自监听速度变化
            // 判断速度是否有变化，没有则忽略处理
            if (owner.velocityX != 0 || owner.velocityY != 0) {
                if (!owner.moveByVelocity(owner.velocityX, owner.velocityY)) {
                    return;
                }
                // Repeats every repeatDelay until the velocity is zero or moveByVelocity reports
                // an edge.
                sendEmptyMessageDelayed(CursorHandler.MOVE_BY_VELOCITY, owner.repeatDelay);
            }
            return;
        } else if (msg.what == UPDATE_ORIENTATION) {
            owner.updateOrientation();
            return;
        } else if (msg.what == CursorHandler.REMOVE_CURSOR) {
            owner.removeCursor();
            return;
        } else if (msg.what == CursorHandler.ADJUST_OFFSET) {
            if (owner.host != null) {
                owner.adjustOffset(owner.host.getContext());
            }
            return;
        } else if (msg.what == CursorHandler.UPDATE_POSITION) {
            // msg.obj must be a non-null Boolean; unboxing null throws.
            owner.updatePosition(msg.arg1, msg.arg2, (Boolean) msg.obj);
            return;
        }
    }
}
