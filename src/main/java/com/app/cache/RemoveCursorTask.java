/*
 * Removes both cursor windows on the cursor thread while holding WindowCursorImpl.LOCK, and nulls
 * the view fields so isReady turns false. It also clears queued move and remove messages. When
 * keepPosition is set it saves the first cursor's x and y, which the next createCursorView reuses.
 * It then reports the new state to a running host and, if the cursor is destroyed or the host is
 * stopped, posts CursorDestroyTask to the host.
 */
package com.app.cache;

/**
 * 隐藏光标的异步任务
 */
final class RemoveCursorTask implements Runnable {

    final WindowCursorImpl cursor;

    RemoveCursorTask(WindowCursorImpl cursor) {
        this.cursor = cursor;
    }

    @Override
    public final void run() {
        synchronized (WindowCursorImpl.LOCK) {
            if (this.cursor.windowManager != null && this.cursor.cursorView != null) {
                Logger.debug("REMOVE CURSOR1: " + this.cursor.cursorView);
                // A failed removal is still treated as removed, so the field is cleared either
                // way.
                try {
                    this.cursor.windowManager.removeView(this.cursor.cursorView);
                } catch (Exception e) {
                    // 忽略移除失败
                }
                this.cursor.cursorView = null;
            }
            if (this.cursor.windowManager != null && this.cursor.secondView != null) {
                Logger.debug("REMOVE CURSOR2: " + this.cursor.secondView);
                try {
                    this.cursor.windowManager.removeView(this.cursor.secondView);
                } catch (Exception e) {
                    // 忽略移除失败
                }
                this.cursor.secondView = null;
            }
            this.cursor.cursorHandler.removeMessages(CursorHandler.MOVE_BY_VELOCITY);
            this.cursor.cursorHandler.removeMessages(CursorHandler.REMOVE_CURSOR);
            if (this.cursor.layoutParams != null) {
                if (this.cursor.keepPosition) {
                    this.cursor.savedX = this.cursor.layoutParams.x;
                    this.cursor.savedY = this.cursor.layoutParams.y;
                }
            }
            if (this.cursor.host != null && !this.cursor.host.isStopped()) {
                this.cursor.host.onCursorStateChanged(this.cursor.isReady(), this.cursor.speed);
            }
            // Destruction runs later on the host's queue, not inside this lock.
            if (this.cursor.host != null && (this.cursor.destroyed || this.cursor.host.isStopped())) {
                this.cursor.host.post(new CursorDestroyTask(this));
            }
        }
    }
}
