/*
 * Carries multi-touch pointer data (action, triggering pointer id, pointer ids with X/Y arrays,
 * screen bounds and an optional MotionEvent), restored from a Bundle after the superclass reads
 * its own keys. toString gives a one-line dump for logging.
 */
package com.app.cache;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Arrays;

public class MultiTouchEvent extends PlayerInputEvent {
	private int action; 
	private int actionId; //触发本次事件的id
	private int pointLen;
	private int maxH;
	private int maxW;
	private int[] ids;
	private float[] locX;
	private float[] locY;
	private MotionEvent event;

	public MultiTouchEvent() {
	}
	public MultiTouchEvent(Bundle b) {
		super(b);
		// Missing keys fall back to Bundle defaults: 0 for ints and null for arrays and the
		// parcelable, which Arrays.toString prints as "null".
		action = b.getInt("action");
		actionId = b.getInt("actionId");
		pointLen = b.getInt("pointLen");
		ids = b.getIntArray("ids");
		locX = b.getFloatArray("locX");
		locY = b.getFloatArray("locY");
		maxH = b.getInt("maxH");
		maxW = b.getInt("maxW");
		event = (MotionEvent) b.getParcelable("event");
	}
	
	public int getAction() {
		return action;
	}

	@Override
	public String toString() {
		return "TouchEvent [action=" + action + ", actionId=" + actionId + ", pointLen=" + pointLen + ", ids=" + Arrays.toString(ids)
				+ ", locRatioX=" + Arrays.toString(locX) + ", locRatioY=" + Arrays.toString(locY)
				+ ", maxScreenW=" + maxW + ", maxScreenH=" + maxH + "]";
	}
}
