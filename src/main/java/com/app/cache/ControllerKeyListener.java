package com.app.cache;

public abstract interface ControllerKeyListener {
	public abstract void onControllerKeyDown(int index, int keycode,
			BitUpdate controllerKeyEvent);

	public abstract void onControllerKeyUp(int index, int keycode,
			BitUpdate controllerKeyEvent);
}
