package com.app.cache;

public abstract interface TouchEventListener {
  public abstract void onTouchEvent(int index, int type, TouchEvent touchEvent);
}
