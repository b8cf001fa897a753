package com.app.cache;

import android.os.Bundle;
import android.view.MotionEvent;

public class TouchEvent extends PlayerInputEvent {
	
  private MotionEvent event;
  public int action;
  private int maxWidth;
  private int maxHeight;
  public float touchX;
  public float touchY;
  
  public TouchEvent() {
  }
  
  public TouchEvent(MotionEvent motionEvent) {
    action = motionEvent.getAction();
    event = MotionEvent.obtain(motionEvent);
    touchX = motionEvent.getX();
    touchY = motionEvent.getY();
  }
  
  public TouchEvent(Bundle bundle) {
    super(bundle);
    action = bundle.getInt("action");
    maxHeight = bundle.getInt("maxH");
    maxWidth = bundle.getInt("maxW");
    event = ((MotionEvent)bundle.getParcelable("event"));
    touchX = bundle.getFloat("x", 0.0F);
    touchY = bundle.getFloat("y", 0.0F);
  }
  
  public int getAction() {
    return action;
  }
}
