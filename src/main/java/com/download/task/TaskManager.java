package com.download.task;

public interface TaskManager {
    void remove(String packageName);
    PushPkgUnit getTask(String packageName);
    int lookupIndex(PushData data, String packageName);
    int findIndex(PushData data, String packageName);
    void notifyFinished(long id, boolean success);
    void notifyProgress(long id, int progress);
}
