/*
 * Wraps a ControllerCore built for the same ControllerManager, and each instance method forwards
 * straight to that core. The static isSupported, reset and release do not touch any core:
 * isSupported returns false and the other two are empty.
 */
package com.app.cache;

public final class ProxyController implements ControllerCore.CoreListener,
		PointerSource {
	private ControllerCore core;
	private ControllerManager manager;

	public ProxyController(ControllerManager parent) {
		this.manager = parent;
		this.core = new ControllerCore(parent);
	}

	public final void pause() {
		this.core.pause();
	}

	public final void setState(int keycode) {
		this.core.setState(keycode);
	}

	public final void handleFrame(ChannelConfig config) {
		this.core.handleFrame(config);
	}

	public final void resume() {
		this.core.resume();
	}

	public final void setMode(int mode) {
		this.core.setMode(mode);
	}

	public final void stop() {
		this.core.stop();
	}

	/**
	 * Returns false whatever the device or state.
	 */
	public static boolean isSupported() {
		return false;
	}

	public static void reset() {
	}

	@Override
	public final boolean isActive() {
		return this.core.isActive();
	}

	@Override
	public final int getCount() {
		return this.core.getCount();
	}

	public static void release() {
	}
}
