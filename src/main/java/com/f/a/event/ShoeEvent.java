/*
 * A shoe event of type 103 with an identify code, an angle and an acceleration difference; the
 * last two are mirrored into the extras as "angle" and "accdiff". The full constructor is private,
 * so instances come from a Bundle or by copying another ShoeEvent.
 */
package com.f.a.event;

import android.os.Bundle;

public final class ShoeEvent extends IdentifiedEvent {

	private float angle;
	private float accDiff;

	private ShoeEvent(int identify, int playerOrder, int deviceId, float angle, float accDiff) {
		super(identify, playerOrder, deviceId);
		setAngle(angle);
		setAccDiff(accDiff);
		setEventType(103);
	}

	public ShoeEvent(Bundle data) {
		super(data);
		if (data != null) {
			setAngle(data.getFloat("angle"));
			setAccDiff(data.getFloat("accdiff"));
		}
		// Type 103 is set even for a null bundle, in which case angle and accDiff stay 0 and no
		// extras are written for them.
		setEventType(103);
	}

	public ShoeEvent(ShoeEvent e) {
		this(e.identify, e.playerOrder, e.deviceId, e.angle,
				e.accDiff);
	}

	private void setAngle(float angle) {
		this.angle = angle;
		this.putFloat("angle", angle);
	}

	private void setAccDiff(float accDiff) {
		this.accDiff = accDiff;
		this.putFloat("accdiff", accDiff);
	}

	@Override
	public final String toString() {
		String shoeName = "UNKNOWN";

		// Codes 401 to 405 get names; any other code prints as "UNKNOWN".
		switch (identify) {
		case 401:
			shoeName = "SHOE_FORWARD";
			break;
		case 402:
			shoeName = "SHOE_BACKWARD";
			break;
		case 403:
			shoeName = "SHOE_LEFT";
			break;
		case 404:
			shoeName = "SHOE_RIGHT";
			break;
		case 405:
			shoeName = "SHOE_UPDOWN";
			break;
		}
		return "ShoeEvent [ID=" + shoeName + " playerOrder=" + playerOrder
				+ ", deviceId=" + deviceId + ", eventTime=" + eventTime
				+ ", eventType=" + eventType + ", data=" + extras + ", isValid="
				+ valid + "]";
	}

}
