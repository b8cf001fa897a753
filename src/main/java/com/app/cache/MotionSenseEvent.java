package com.app.cache;

import java.util.Arrays;

public class MotionSenseEvent {
	private int player;
	private long eventTime;
	private byte[] data;
	
	public MotionSenseEvent(int player, long eventTime, byte[] data) {
		super();
		this.player = player;
		this.eventTime = eventTime;
		this.data = data;
	}

	public int getPlayer() {
		return player;
	}

	@Override
	public String toString() {
		return "MotionSenseEvent [player=" + player + ", eventTime="
				+ eventTime + ", data=" + Arrays.toString(data) + "]";
	}
	
}
