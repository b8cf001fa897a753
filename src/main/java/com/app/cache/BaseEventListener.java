package com.app.cache;

public abstract interface BaseEventListener {
  public abstract void onBaseEvent(PlayerInputEvent playerInputEvent);
}
