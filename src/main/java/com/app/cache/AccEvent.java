/*
 * Holds one accelerometer sample (three float axes) together with an uptime timestamp and the
 * inherited playerOrder, and moves it across processes through Android's Parcel. create builds a
 * zeroed sample stamped with the current uptime, and roundValue is the helper that rounds and
 * snaps axis values. writeToParcel and the Parcel constructor must keep the same field order:
 * timestamp, playerOrder, then X, Y, Z.
 */
package com.app.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.math.BigDecimal;

/**
 * 加速计事件
 * 
 */
public class AccEvent extends PlayerInputEvent implements Parcelable {

	private long timestamp;
	// 加速计
	private float accX;
	// 加速计
	private float accY;
	// 加速计
	private float accZ;

	public AccEvent() {
	}

	/**小数位归0*/ 
    public static float roundValue(float v, boolean special) {
    	 // Rounds half-up to three decimals, then snaps values within 0.02 of zero to 0, or within
    	 // 0.02 of 0.5 when special is true; for example 0.0153 becomes 0.015 and then 0.0, and
    	 // with special 0.49 becomes 0.5.
    	 BigDecimal b = new BigDecimal(v);
    	 float value = b.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    	 if (special) {
    			if (Math.abs((value - 0.5)) < 0.02) value = 0.5f;
    	 } else {
	    		if (Math.abs(value) < 0.02) value = 0.0f;
    	 }
    	 return value;
    }

	 public static AccEvent create(int playerOrder) {
	        AccEvent event = new AccEvent();
	    	  event.accX = roundValue(0f, false);
	    	  event.accY = roundValue(0f, false);
	    	  // With special true, 0 is 0.5 away from 0.5, so it is not snapped and Z also starts
	    	  // at 0.
	    	  event.accZ = roundValue(0f, true);
	    	  event.playerOrder = playerOrder;
	    	  event.timestamp = (SystemClock.uptimeMillis());
	        return event;
	 }


	@Override
	public int getPlayerOrder() {
		return playerOrder;
	}

	@Override
	public void setPlayerOrder(int playerOrder) {
		this.playerOrder = playerOrder;
	}

	public float getAxis(int axis) {
		// Index 0 is X, 1 is Y and 2 is Z; any other index yields 0 instead of an error.
		switch (axis) {
		case 0:
			return accX;
		case 1:
			return accY;
		case 2:
			return accZ;
		default:
			return 0.0f;
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		// Reordering these writes breaks the matching reads in the Parcel constructor.
		parcel.writeLong(this.timestamp);
		parcel.writeInt(this.playerOrder);
		parcel.writeFloat(accX);
		parcel.writeFloat(accY);
		parcel.writeFloat(accZ);
	}

	public static final Parcelable.Creator<AccEvent> CREATOR = new Parcelable.Creator<AccEvent>() {
		public AccEvent createFromParcel(Parcel p) {
			return new AccEvent(p);
		}

		public AccEvent[] newArray(int size) {
			return new AccEvent[size];
		}
	};

	public AccEvent(Parcel p) {
		this.timestamp = p.readLong();
		this.playerOrder = p.readInt();
		this.accX = p.readFloat();
		this.accY = p.readFloat();
		this.accZ = p.readFloat();
	}

	public String toString() {
		return "AccEvent [" + "time=" + this.timestamp + ", playerOrder="
				+ this.playerOrder + ", " + "accX=" + getAxis(0) + "," + " accY="
				+ getAxis(1) + "," + " accZ=" + getAxis(2) + "]";
	}
}
