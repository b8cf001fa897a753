/*
 * Abstract base for events that carry an integer identify code, kept both in the field and in the
 * extras under "identify".
 */
package com.f.a.event;

import android.os.Bundle;

import com.app.cache.PlayerInputEvent;

public abstract class IdentifiedEvent extends PlayerInputEvent {
	
	protected int identify;
	
	/**
	 * Leaves identify at 0 and writes no "identify" key.
	 */
	public IdentifiedEvent(int playerOrder, int deviceId) {
		super(playerOrder, deviceId);	
	}
	
	public IdentifiedEvent(int identify, int playerOrder, int deviceId) {
		super(playerOrder, deviceId);		
		setIdentify(identify);	
	}	
	
	public IdentifiedEvent(Bundle data) {
		super(data);	
		if (data != null){
			identify = data.getInt("identify");
		}
	}		
	
    /**
     * Keeps the field and the "identify" extra in step; assigning the field directly would leave
     * the extra unchanged.
     */
    public void setIdentify(int identify) {		
		this.identify = identify;
		this.putInt("identify", identify);
	}		
	
	
}
