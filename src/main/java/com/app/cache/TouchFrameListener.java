package com.app.cache;

public abstract interface TouchFrameListener {
  public abstract void onTouchFrame(int index, ChannelConfig channelConfig);
}
