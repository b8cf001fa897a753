/*
 * A gesture event of type 101 whose identify code names the gesture: codes 301 to 311 map to
 * names, and any other code maps to "UNKNOWN".
 */
package com.f.a.event;

import android.os.Bundle;

public class GestureEvent extends IdentifiedEvent {
	
	public GestureEvent(int identify, int playerOrder, int deviceId) {
		super(identify, playerOrder, deviceId);
		setEventType(101);
	}
	
	/**
	 * Relies on IdentifiedEvent to read identify from the bundle and sets no event type itself.
	 */
	public GestureEvent(Bundle data) {
		super(data);
	}
	
	/**
	 * The copy takes identify, player order and device id, and the main constructor sets type 101
	 * again.
	 */
	public GestureEvent(GestureEvent e) {
		this(e.identify, e.playerOrder, e.deviceId);
	}
	
	public String getGestureName() {
		String gestureName = "UNKNOWN";
		switch (identify) {
		case 301:
			gestureName = "SLIP LEFT";
			break;
		case 302:
			gestureName = "SLIP RIGHT";
			break;
		case 303:
			gestureName = "SLIP UP";
			break;
		case 304:
			gestureName = "SLIP DOWN";
			break;
		case 305:
			gestureName = "CLOCKWISE";
			break;
		case 306:
			gestureName = "COUNTER CLOCKWISE";
			break;
		case 307:
			gestureName = "ENTER";
			break;
		case 308:
			gestureName = "SINGLE TOUCH";
			break;
		case 309:
			gestureName = "DOUBLE TOUCH";
			break;
		case 310:
			gestureName = "LONG PRESS";
			break;
		case 311:
			gestureName = "SWING";
			break;
		}
		return gestureName;
	}
	
	@Override
	public String toString() {
		// Shows the gesture name in place of the raw identify code.
		return "GestureEvent [ID=" + getGestureName() + " playerOrder=" + playerOrder + ", deviceId=" + deviceId
				+ ", eventTime=" + eventTime + ", eventType=" + eventType
				+ ", data=" + extras + ", isValid=" + valid + "]";
	}
	
	
}
