/*
 * Forwards input-device hot-plug callbacks to an InputEventHandler, which rescans the attached
 * devices whenever one is added or removed; change callbacks are ignored. Registration is handed
 * to host.runOnReady, and release() unregisters the listener and clears the references it used.
 */
package com.app.cache;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {
	private InputEventHandler keyHandler;
	private Context context;
	InputManager inputManager;
	private ControllerManager host;

	public InputDeviceWatcher(ControllerManager service, InputEventHandler keyHandler) {
		this.host = service;
		this.context = service.getContext();
		this.keyHandler = keyHandler;
		if (this.context != null) {
			this.inputManager = (InputManager) this.context
					.getSystemService("input");
			final InputDeviceWatcher self = this;

			if (this.host != null) {

				Runnable runnable = new Runnable() {

					@Override
					public final void run() {
						if (self.inputManager != null) {
							self.inputManager.registerInputDeviceListener(
									self, new Handler());
						}
					}
				};

				// The runnable re-reads inputManager, so if release() has already run by then
				// nothing gets registered; the Handler is created on whichever thread runs the
				// runnable.
				this.host.runOnReady(runnable);

				this.inputManager.getInputDeviceIds();
			}
		}
	}

	public final void release() {
		if (this.inputManager != null) {
			this.inputManager.unregisterInputDeviceListener(this);
		}
		this.inputManager = null;
		this.context = null;
		this.host = null;
	}

	@Override
	public final void onInputDeviceAdded(int deviceId) {
		// release() sets host to null, so callbacks that arrive after it do nothing.
		if (this.keyHandler != null && this.host != null) {
			this.keyHandler.scanDevices();
		}
	}

	@Override
	public final void onInputDeviceChanged(int deviceId) {
	}

	@Override
	public final void onInputDeviceRemoved(int deviceId) {
		if (this.keyHandler != null && this.host != null) {
			this.keyHandler.scanDevices();
		}
	}
}
