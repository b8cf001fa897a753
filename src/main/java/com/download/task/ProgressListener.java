/*
 * Callback that receives a type, a state and the DownloadFileTask concerned.
 */
package com.download.task;

public interface ProgressListener {
	void onProgress(int type, int state, DownloadFileTask task);
}
