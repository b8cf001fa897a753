package com.app.cache;

public abstract interface StickListener {
	public abstract void onLeftStickChanged(int index, float x, float y);

	public abstract void onRightStickChanged(int index, float x, float y);
}
