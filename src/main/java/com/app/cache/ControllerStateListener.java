package com.app.cache;

public abstract interface ControllerStateListener {
	public abstract void onControllerStateChanged(int index, int state,
			ControllerDevice device);

	public abstract void onBluetoothStateChanged(int connState);
}
