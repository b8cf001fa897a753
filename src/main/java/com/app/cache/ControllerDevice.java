package com.app.cache;

/**
 * The game's view of one controller. It wraps the BaseDevice it was given, which may be null
 * when no device holds the requested player.
 */
public class ControllerDevice {
	private final BaseDevice device;

	public ControllerDevice(BaseDevice device) {
		this.device = device;
	}

	/**
	 * The wrapped device, or null.
	 */
	public BaseDevice getDevice() {
		return device;
	}

	@Override
	public String toString() {
		return "ControllerDevice [" + device + "]";
	}
}
