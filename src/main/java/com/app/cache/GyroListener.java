package com.app.cache;

public abstract interface GyroListener {
	public abstract void onControllerGyroEvent(int index, GyroEvent gyroEvent);
}
