package com.app.cache;

public abstract interface ControllerEventListener {
  public abstract void onControllerEvent(int index, int type, MultiTouchEvent touchEvent);
}
