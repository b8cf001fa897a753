/*
 * Carries one gyroscope reading for a player: a timestamp and three axis values, passed between
 * processes as a Parcelable. writeToParcel writes timestamp, player order, x, y and z, and the
 * Parcel constructor reads them back in that same order, so the two must change together. create
 * builds a zero reading stamped with SystemClock.uptimeMillis.
 */
package com.app.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.math.BigDecimal;

public class GyroEvent extends PlayerInputEvent implements Parcelable {
	private long timestamp;
	private float gyroX;
	private float gyroY;
	private float gyroZ;
	
	public GyroEvent(Parcel source) {
		timestamp = source.readLong();
		playerOrder = source.readInt();
		gyroX = source.readFloat();
		gyroY = source.readFloat();
		gyroZ = source.readFloat();
	}
	
	public GyroEvent() {
		super();		
	}
	
	/**
	 * Rounds half-up to three decimals, then turns anything under 0.02 in magnitude into 0. For
	 * example, -0.0156 becomes -0.016 and then 0, while 0.5 stays 0.5.
	 */
	public static float roundValue(float value) {
		value = new BigDecimal(value).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        if (Math.abs(value) < 0.02) // 过滤极小值，当值接近0，设定为0
        	return 0;
        return value; 
    }	
	
	public static GyroEvent create(int player) {
		GyroEvent event = new GyroEvent();
		event.gyroX = roundValue(0.0f);
		event.gyroY = roundValue(0.0f);
		event.gyroZ = roundValue(0.0f);
		event.playerOrder = player;
		// uptimeMillis counts from boot and stops during deep sleep, so timestamps compare only
		// within one boot.
		event.timestamp = SystemClock.uptimeMillis();
		return event;
	}	
	
	
	@Override
	public int getPlayerOrder() {
		return playerOrder; 
	}

	@Override
	public void setPlayerOrder(int player) {
		this.playerOrder = player;
	}		
	
	/**
	 * Indexes 0, 1 and 2 select x, y and z; any other index returns 0.0.
	 */
	public double getGyro(int i) {
		double result = 0.0;
		switch (i) {
		case 0:
			result = gyroX;
			break;
		case 1:
			result = gyroY;
			break;
		case 2:
			result = gyroZ;
			break;
		default:
			break;
		}		
		return result;
	}

	@Override
	public int describeContents() {		
		return 0;
	}
	
	 public static final Parcelable.Creator<GyroEvent> CREATOR = new Creator<GyroEvent>() {  
	        @Override  
	        public GyroEvent createFromParcel(Parcel source) {  
	            return new GyroEvent(source);  
	        }  
	      
	        @Override  
	        public GyroEvent[] newArray(int size) {  
	            return new GyroEvent[size];  
	        }  
	    }; 	    

	@Override
	public String toString() {
		return "GyroEvent [time=" + timestamp +
				", playerOrder=" + playerOrder +
				", gyroX=" + getGyro(0) +
				", gyroY=" + getGyro(1) +
				", gyroZ=" + getGyro(2) + "]";
	}	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timestamp);
		dest.writeInt(playerOrder);
		dest.writeFloat(gyroX);
		dest.writeFloat(gyroY);
		dest.writeFloat(gyroZ);
	}	
	

}
