package com.app.cache;

public abstract interface MotionSenseListener {
  public abstract void onMotionSenseEvent(int index,
		MotionSenseEvent motionSenseEvent);
}
