/*
 * Callback that receives an event type, a file type, a package and the DownloadFileTask.
 */
package com.download.task;

public interface TaskListener {
	void onTaskEvent(int eventType, int fileType, String pkg, DownloadFileTask info);
}
