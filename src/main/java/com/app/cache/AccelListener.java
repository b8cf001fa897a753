package com.app.cache;

public abstract interface AccelListener {
	public abstract void onControllerAccEvent(int index, AccEvent accevent);
}
