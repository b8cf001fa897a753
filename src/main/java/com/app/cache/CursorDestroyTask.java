/*
 * Runs on the host's queue after RemoveCursorTask finishes, calling destroy() on that task's
 * cursor.
 */
package com.app.cache;

/**
 * 释放光标资源的异步任务
 */
final class CursorDestroyTask implements Runnable {

    private RemoveCursorTask owner;

    CursorDestroyTask(RemoveCursorTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.cursor.destroy();
    }
}
