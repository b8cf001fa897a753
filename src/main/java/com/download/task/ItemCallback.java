package com.download.task;

public interface ItemCallback {
	void onItem(int requestId, String key, int responseCode, NetworkTask info);
}
