package com.app.cache;

public abstract interface StatusListener {
	public abstract void onStatus(String status, int statusCode);
}
