package com.app.cache;

/**
 * The core behind ProxyController. ProxyController.isSupported() is false, so nothing is driven
 * through it: it keeps its mode, state and run flag and counts the frames it is handed.
 */
final class ControllerCore {
	interface CoreListener {
	}

	private ControllerManager manager;
	private boolean active = false;
	private int mode = 0;
	private int state = 0;
	private int count = 0;

	ControllerCore(ControllerManager manager) {
		this.manager = manager;
	}

	void pause() {
		active = false;
	}

	void resume() {
		active = true;
	}

	void stop() {
		active = false;
		count = 0;
	}

	void setState(int keycode) {
		this.state = keycode;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	void handleFrame(ChannelConfig config) {
		if (active && config != null) {
			count++;
		}
	}

	boolean isActive() {
		return active;
	}

	int getCount() {
		return count;
	}
}
