/*
 * Per-package lookup, removal, message and update checks, plus progress and completion reports
 * keyed by id.
 */
package com.download.task;

public interface TaskManager {
    void remove(String packageName);
    PushPkgUnit getPkgUnit(String packageName);
    int checkMessageState(PushData data, String packageName);
    int shouldUpdate(PushData data, String packageName);
    void notifyFinished(long id, boolean success);
    void notifyProgress(long id, int progress);
}
