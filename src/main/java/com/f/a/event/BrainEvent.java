/*
 * An event of type 100 carrying three integer readings, kept both in public fields and in the
 * extras under "signal", "attention" and "mediation".
 */
package com.f.a.event;

import android.os.Bundle;

public class BrainEvent extends IdentifiedEvent {

	public BrainEvent(int playerOrder, int deviceId, int signal, int attention,
			int mediation) {
		super(playerOrder, deviceId);
		this.putInt("signal", signal);
		this.putInt("attention", attention);
		this.putInt("mediation", mediation);
		this.attention = attention;
		this.mediation = mediation;
		this.signal = signal;
		this.setEventType(100);
	}
	
	/**
	 * Fields are read back from the bundle's keys. With a null bundle or a missing key they stay
	 * 0.
	 */
	public BrainEvent(Bundle data) {
		super(data);
		if (data != null){
			signal = data.getInt("signal");
			attention = data.getInt("attention");
			mediation = data.getInt("mediation");
		}
	}	
	
	/**
	 * The copy goes through the main constructor, so its extras and event type are rebuilt from
	 * the fields.
	 */
	public BrainEvent(BrainEvent e) {
		this(e.playerOrder, e.deviceId, e.signal, e.attention, e.mediation);
	}	

	public int attention, mediation, signal;

	@Override
	public String toString() {
		return "BrainEvent [mPoorSignal=" + signal + ", mAttention="
				+ attention + ", mMediation=" + mediation + "]";
	}

}
