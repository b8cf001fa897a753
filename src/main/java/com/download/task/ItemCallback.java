/*
 * Callback that reports one item's task id, token, state and network task.
 */
package com.download.task;

public interface ItemCallback {
	void onItem(int taskId, String token, int state, NetworkTask task);
}
