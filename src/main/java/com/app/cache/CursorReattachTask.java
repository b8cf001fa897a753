package com.app.cache;

/**
 * 释放光标资源的异步任务
 */
final class CursorReattachTask implements Runnable {

    private RemoveCursorTask owner;

    CursorReattachTask(RemoveCursorTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Destroys the cursor that the owning RemoveCursorTask just removed.
        owner.cursor.destroy();
    }
}
