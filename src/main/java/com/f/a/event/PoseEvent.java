/*
 * A pose event of type 102 with position x, y, z and orientation pitch, yaw, roll, each mirrored
 * into the extras under its own name.
 */
package com.f.a.event;

import android.os.Bundle;

public class PoseEvent extends IdentifiedEvent {
	/**
	 * These fields are public, but only the setters also update the extras, so assigning a field
	 * directly leaves the two out of step.
	 */
	public float x = 0.0f, y = 0.0f, z = 0.0f, pitch = 0.0f, yaw = 0.0f, roll = 0.0f;
	
	public PoseEvent(int playerOrder, int deviceId, float x, float y, float z, 
			float pitch, float yaw, float roll) {
		super(playerOrder, deviceId);
		setX(x);
		setY(y);
		setZ(z);
		setPitch(pitch);
		setYaw(yaw);
		setRoll(roll);
		setEventType(102);
	}
	
	public PoseEvent(Bundle data) {
		super(data);
		// Reads straight into the fields without writing the extras; missing keys give 0.0f.
		if (data != null) {
			x = data.getFloat("x");
			y = data.getFloat("y");
			z = data.getFloat("z");
			pitch = data.getFloat("pitch");
			yaw = data.getFloat("yaw");
			roll = data.getFloat("roll");
		}
	}	
	
	public PoseEvent(PoseEvent e) {
		this(e.playerOrder, e.deviceId, e.x, e.y, e.z, e.pitch, e.yaw, e.roll);
		// The main constructor takes no identify, so the copy sets it afterwards.
		setIdentify(e.identify);
	}
	
	public void setX(float x) {		
		this.x = x;
		this.putFloat("x", x);
	}

	public void setY(float y) {		
		this.y = y;
		this.putFloat("y", y);
	}
	
	public void setZ(float z) {		
		this.z = z;
		this.putFloat("z", z);
	}
	
	public void setPitch(float pitch) {		
		this.pitch = pitch;
		this.putFloat("pitch", pitch);
	}
	
	public void setYaw(float yaw) {		
		this.yaw = yaw;
		this.putFloat("yaw", yaw);
	}

	public void setRoll(float roll) {		
		this.roll = roll;
		this.putFloat("roll", roll);
	}
	
	@Override
	public String toString() {
		return "PoseEvent [x=" + x + ", y=" + y + ", z=" + z + ", pitch=" + pitch + 
				", yaw=" + yaw + ", roll=" + roll + "]";
	}
	
	
}
