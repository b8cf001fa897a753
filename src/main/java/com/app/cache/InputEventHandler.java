/*
 * Turns raw key and motion events from attached controllers into the service's key, stick and
 * touch commands, and keeps the set of known devices in step with what the system reports.
 * handleExternalEvent is the entry point: it finds or creates a device record and key map, picks a
 * player, then routes key events through that key map into handleKeyPress and motion events into
 * hat, trigger, stick or touch handling. handleKeyPress and mapAndSendKey branch on
 * service.inputMode (1, 2 or 3) to choose between sendKeyEvent, dispatchKey and reportKeyAction.
 * Device discovery comes from InputDeviceWatcher callbacks on Jelly Bean and later, or from a
 * polling thread before that; both end in scanDevices.
 */
package com.app.cache;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.download.task.KeyMapLoader;
import com.download.task.ServiceController;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

final class InputEventHandler {
	/**
	 * Set through setEnabled; when true, back-key handling in handleKeyPress also emits
	 * BUTTON_SELECT.
	 */
	private boolean enabled = false;
	/**
	 * When true, KEYCODE_BACK is not forwarded at all: handleKeyPress returns false for it and at
	 * most schedules a delayed BUTTON_SELECT.
	 */
	private boolean extraMode = false;
	/**
	 * Device name to device id, filled by scanDevices; a later device with the same name
	 * overwrites the earlier id.
	 */
	Map deviceIdsByName = new Hashtable();
	ControllerManager service;
	private DeviceCheckThread deviceCheckThread;
	private DeviceRegistry keyMapRegistry;
	InputDeviceWatcher deviceListener;
	/**
	 * Key currently held down by each device's hat, so that a hat release or a change of direction
	 * can send the matching ACTION_UP.
	 */
	private SparseIntArray hatKeyByDevice = null;
	/**
	 * Per device an int[2] with the last brake state at index 0 (L2) and gas state at index 1
	 * (R2), stored as 0 for ACTION_DOWN and 1 for ACTION_UP.
	 */
	private SparseArray axisStatesByDevice = null;
	/**
	 * Fallback returned by getKeyMap when nullIfMissing is false; DefaultKeyMapLoader fills it
	 * from the loaded controller keymap.
	 */
	DeviceState defaultKeyMap = null;

	// Polls for device changes on platforms without InputDeviceListener.
	final class DeviceCheckThread extends Thread {
		private InputEventHandler outer;

		DeviceCheckThread() {
			this.outer = InputEventHandler.this;
		}

		@Override
		public final void run() {
			// Runs until service is null. While scanRequired is false it sleeps 10 s and checks
			// again; once it is set, it scans and then waits 5 s before the next check. Interrupts
			// are printed and never end the loop.
			while (true) {
				if (outer.service == null) {
					break;
				}
				if (!outer.service.scanRequired) {
					try {
						sleep(10000);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				} else {
					outer.scanDevices();
				}
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	InputEventHandler(ControllerManager service) {
		this.service = service;
		this.keyMapRegistry = DeviceRegistry.getInstance();
		this.hatKeyByDevice = new SparseIntArray();
		this.axisStatesByDevice = new SparseArray();
		this.defaultKeyMap = DeviceState.getInstance();
		// Jelly Bean and later rely on listener callbacks; older versions start the polling thread
		// here instead.
		if (PlatformUtil.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
			this.deviceListener = new InputDeviceWatcher(service, this);
		} else {
			this.deviceCheckThread = new DeviceCheckThread();
			this.deviceCheckThread.start();
		}
	}

	/**
	 * Swaps face-button codes: A becomes Y, C becomes X and X becomes A, while every other code, Y
	 * and B included, comes back unchanged. mapAndSendKey uses it only when the tracker's key map
	 * has no translation.
	 */
	public static int remapKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			keyCode = KeyEvent.KEYCODE_BUTTON_Y;
			break;
		case KeyEvent.KEYCODE_BUTTON_C:
			keyCode = KeyEvent.KEYCODE_BUTTON_X;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			keyCode = KeyEvent.KEYCODE_BUTTON_A;
			break;
		}
		return keyCode;
	}

	/**
	 * Does nothing unless the service is connected; the command carries action, keycode and player
	 * under those names.
	 */
	private void reportKeyAction(int action, int keyCode, int player) {
		if (service.isConnected()) {
			StickCommand command = new StickCommand(29);
			command.putInt("action", action);
			command.putInt("keycode", keyCode);
			command.putInt("player", player);
			service.sendCommand(command);
		}
	}

	/**
	 * Returns true when the key counts as consumed. BACK and SELECT are handled apart from every
	 * other key; the rest go through mapAndSendKey in modes 2 and 3 and through sendKeyEvent in
	 * every mode except 2.
	 */
	private boolean handleKeyPress(int action, int keyCode, int player,
			int deviceId, int rawKeyCode) {
		boolean res = false;
		if (service != null) {
			ControllerManager manager = service;
			int flag = -1;
			if (manager != null) {
				// BUTTON_SELECT lands here too, so both keys are replaced by service.backKeyCode
				// plus an optional extra key, not by their mapped codes.
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
					if (keyCode == KeyEvent.KEYCODE_BACK && extraMode) {
						flag = 0;
						if (enabled) {
							// SELECT follows after a delay of 100: in mode 1 through sendKeyEvent,
							// otherwise through dispatchKey with a further delay of 150.
							service.postDelayed(new Runnable() {
								@Override
								public final void run() {
									if (service.inputMode == 1) {
										sendKeyEvent(action, KeyEvent.KEYCODE_BUTTON_SELECT, player, 0);
									} else {
										dispatchKey(action, KeyEvent.KEYCODE_BUTTON_SELECT, deviceId, 150);
									}
								}
							}, 100);
						}
					} else {
						flag = 1;
						// Worked case: enabled is true and backKeyCode is BUTTON_SELECT, so
						// keyExtra starts as SELECT, equals backKey and becomes BACK; in mode 1
						// that sends SELECT through sendKeyEvent, then dispatches BACK with delay
						// 150.
						int backKey = service.backKeyCode;
						int keyExtra;
						if (enabled) {
							keyExtra = KeyEvent.KEYCODE_BUTTON_SELECT;
						} else {
							keyExtra = -1;
						}

						if (keyExtra == backKey) {
							keyExtra = KeyEvent.KEYCODE_BACK;
						}
						// In mode 1, any code other than BACK goes out through sendKeyEvent and
						// BACK itself through dispatchKey; the other modes use dispatchKey for
						// both keys.
						if (service.inputMode == 1) {
							if (backKey != KeyEvent.KEYCODE_BACK) {
								sendKeyEvent(action, backKey, player, 0);
							} else {
								dispatchKey(action, backKey, deviceId, 0);
							}

							if (keyExtra > 0 && keyExtra != backKey) {
								if (keyExtra != KeyEvent.KEYCODE_BACK) {
									sendKeyEvent(action, keyExtra, player, 0);
								} else {
									dispatchKey(action, keyExtra,
											deviceId, 150);
								}
							}
						} else {
							dispatchKey(action, backKey, deviceId, 0);
							if (keyExtra > 0 && keyExtra != backKey) {
								dispatchKey(action, keyExtra, deviceId, 150);
							}
						}
					}
				}
			}
			// flag 1 means the back path sent keys and the event is consumed; flag 0 means BACK
			// was held back in extra mode and the event is passed on; -1 means the key was not
			// BACK or SELECT.
			if (flag == 1) {
				return true;
			}
			if (flag == 0) {
				return false;
			}
			// Mode 2 reports the key and lets mapAndSendKey decide the result; mode 3 does both
			// and then also takes the mode 1 path below.
			if (service.inputMode == 2) {
				reportKeyAction(action, keyCode, player);
				return mapAndSendKey(keyCode, action, deviceId, rawKeyCode);
			} else {
				if (service.inputMode == 3) {
					reportKeyAction(action, keyCode, player);
					mapAndSendKey(keyCode, action, deviceId, rawKeyCode);
				}

				if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
					keyCode = KeyEvent.KEYCODE_BUTTON_MODE;
				}

				// Codes that BitUpdate does not support return false and are neither sent nor
				// reported.
				boolean supported = BitUpdate.isSupportedKey(keyCode);
				if (!supported) {
					Logger.error("NOT ZENTRO SUPPORT KEY CODE: " + keyCode);
					res = false;
				} else {
					res = true;
					// BUTTON_MODE is reported but not sent, and DPAD_CENTER is replaced by the
					// service's enterKeyCode before sending.
					if (keyCode != KeyEvent.KEYCODE_BUTTON_MODE) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							keyCode = service.enterKeyCode;
						}
						sendKeyEvent(action, keyCode, player, 0);
					}

					reportKeyAction(action, keyCode, player);
				}
			}
		}
		return res;
	}

	/**
	 * Returns false before Honeycomb MR1. Input counts as analog only when service.analogDevice
	 * reports analog and the Z or RZ axis exceeds 0.05 in magnitude; Z 0.03 with RZ -0.2 counts.
	 * Non-analog input goes on only with forceKeyTranslation, and the result is what
	 * dispatchAnalog returns.
	 */
	private boolean handleAnalogSticks(MotionEvent event) {
		boolean analog = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return false;
		}
		if (service.analogDevice == null
				|| !service.analogDevice.hasAnalog()) {
			analog = false;
		} else {
			if (!(Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.05)
					&& !(Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > 0.05)) {
				analog = false;
			}
		}
		if (!service.forceKeyTranslation && !analog) {
			return false;
		}
		ChannelConfig config = new ChannelConfig(event, 1, 0);
		config.setAnalog(analog);
		if (service.dispatchAnalog(config)) {
			return true;
		}
		return false;
	}

	/**
	 * Analog handling takes precedence; otherwise the event is sent raw and reported, and the
	 * result is true whenever service is non-null.
	 */
	private boolean handleMotion(MotionEvent motionEvent, int transformFlag,
			int player) {
		boolean wasHandled = true;
		if (service != null) {
			if (handleAnalogSticks(motionEvent)) {
				return true;
			}
			this.service.sendInputEvent(motionEvent, 0);
			reportMotionAction(motionEvent, transformFlag, player);
			wasHandled = true;
		} else {
			wasHandled = false;
		}
		return wasHandled;
	}

	/**
	 * Returns null when the system has no device for the id or getKeyMap finds no valid map, since
	 * nullIfMissing is true here and no default is substituted. Otherwise builds a connected
	 * VirtualDevice of type 1 stamped with the current time.
	 */
	private VirtualDevice createDeviceInfo(int deviceId) {
		VirtualDevice deviceInfo = null;
		InputDevice inputDevice = InputDevice.getDevice(deviceId);
		if (inputDevice != null) {
			DeviceState keyMap = getKeyMap(inputDevice, true);
			if (keyMap != null) {
				deviceInfo = new VirtualDevice(inputDevice, null);
				deviceInfo.setState(keyMap);
				deviceInfo.setConnected(true);
				deviceInfo.setConnectTime(System.currentTimeMillis());
				deviceInfo.setType(1);
			}
		}
		return deviceInfo;
	}

	/**
	 * Asks the remote service through getBundles for a map keyed by device id and name. Only the
	 * first returned bundle is used, and only if it yields a valid DeviceState; a broken service
	 * chain, a RemoteException or an empty reply gives null.
	 */
	private DeviceState fetchKeyMap(InputDevice device, boolean whatever) {
		Bundle[] info = null;
		if (service != null && service.serviceManager != null
				&& service.serviceManager.supportUnit != null
				&& service.serviceManager.supportUnit.service != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("deviceId", device.getId());
			bundle.putString("deviceName", device.getName());
			try {
				info = service.serviceManager.supportUnit.service.getBundles(
						27, bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
				info = null;
			}
			if (info != null && info.length > 0) {
				DeviceState mapper = new DeviceState(info[0]);
				if (mapper.valid) {
					return mapper;
				}
			}
		}
		return null;
	}

	/**
	 * Like reportKeyAction, sent only while connected, but it carries the whole motion event and
	 * the transform flag.
	 */
	private void reportMotionAction(MotionEvent event, int transformFlag,
			int player) {
		if (service.isConnected()) {
			StickCommand command = new StickCommand(30);
			command.putInputEvent(event);
			command.putInt("transFlag", transformFlag);
			command.putInt("player", player);
			service.sendCommand(command);
		}
	}

	/**
	 * Returns true when the key was consumed and false when the original event should pass on. The
	 * keyListener sees every key first; service.handleKeyEvent, or consumeKey when
	 * forceKeyTranslation is set, can then end the call with true before any translation.
	 */
	private boolean mapAndSendKey(int keyCode, int action, int deviceId,
			int rawKeyCode) {
		int extraKey = -1;

		boolean res = false;
		if (service == null) {
			return false;
		}
		BitUpdate update = new BitUpdate(action, keyCode, 1);
		if (service.keyListener != null) {
			service.keyListener.onKey(update);
		}
		if (service.handleKeyEvent(keyCode, 1)) {
			return true;
		}
		if (service.forceKeyTranslation) {
			if (service.consumeKey(update)) {
				return true;
			}
		}
		// For ENTER, DPAD_CENTER and BACK the raw code wins over the device-mapped one.
		if (rawKeyCode == KeyEvent.KEYCODE_ENTER || rawKeyCode == KeyEvent.KEYCODE_DPAD_CENTER || rawKeyCode == KeyEvent.KEYCODE_BACK) {
			keyCode = rawKeyCode;
		}

		int translated = -1;
		// A tracker entry of 0 or less means no translation; attachKeyMap may name an extra key
		// sent alongside, whatever the main result.
		if (service.deviceTracker.keyMap != null && keyCode >= 0
				&& keyCode < service.deviceTracker.keyMap.length) {
			translated = service.deviceTracker.keyMap[keyCode] > 0 ? service.deviceTracker.keyMap[keyCode]
					: -1;
			if (service.deviceTracker.attachKeyMap != null) {
				extraKey = service.deviceTracker.attachKeyMap[keyCode];
			}
		} else {
			translated = -1;
		}
		// Worked case: raw BUTTON_X mapped to BUTTON_X with no tracker entry goes through
		// remapKeyCode to BUTTON_A, which differs from the raw code, so A is dispatched and true
		// is returned.
		if (translated <= 0) {
			translated = remapKeyCode(keyCode);
		}

		// Hat and trigger presses pass rawKeyCode 0, so this pass-through branch never applies to
		// them.
		if (rawKeyCode == translated && rawKeyCode != 0) {
			Logger.error("handle key event return false");
			res = false;
			if (extraKey > 0) {
				dispatchKey(action, extraKey, deviceId, 0);
			}
		} else {
			Logger.error("handle key event2: " + keyCode + "->" + translated);
			dispatchKey(action, translated, deviceId, 0);
			res = true;
			if (extraKey > 0) {
				dispatchKey(action, extraKey, deviceId, 0);
			}
		}
		return res;
	}

	/**
	 * Lookup order: when no keymap file exists, the remote service is asked first. If that gives
	 * nothing and the controller is ready, connectDevice is asked by device name; otherwise the
	 * remote service is asked if it was not already. A null or invalid result yields null or
	 * defaultKeyMap, depending on nullIfMissing.
	 */
	public final DeviceState getKeyMap(InputDevice device, boolean nullIfMissing) {
		if (device == null) {
			return null;
		}
		if (service != null) {
			DeviceState keyMap = null;
			boolean fetched = false;
			if (service != null
					&& !KeyMapLoader.keymapFileExists(service.getContext())) {
				keyMap = fetchKeyMap(device, true);
				fetched = true;
			}
			ServiceController controller = null;
			if (service != null) {
				controller = service.serviceController;
			}
			if (keyMap == null && controller != null
					&& controller.isReady()) {
				keyMap = controller.connectDevice(device.getName());
			} else if (!fetched) {
				keyMap = fetchKeyMap(device, true);
			}
			if (keyMap != null && keyMap.valid) {
				return keyMap;
			}
			Logger.verbose("GET KEYMAP: " + device.getName() + " info: "
					+ keyMap);
			if (nullIfMissing) {
				return null;
			}
			return defaultKeyMap;
		}
		if (nullIfMissing) {
			return null;
		}
		return defaultKeyMap;
	}

	final void scanDevices() {

		// A null service skips this check and scans anyway; otherwise scanning needs scanRequired
		// set and the service not busy.
		if (service != null
				&& (!service.scanRequired || service.isBusy())) {
			return;
		}

		int[] deviceIds = InputDevice.getDeviceIds();
		if (deviceIds != null) {
			for (int deviceId : deviceIds) {
				InputDevice inputDevice = InputDevice.getDevice(deviceId);
				if (inputDevice != null) {
					this.deviceIdsByName.put(inputDevice.getName(),
							inputDevice.getId());
				}

				// A device that findDevice returns but contains rejects has its key map refreshed
				// and is re-added; every other attached device is rebuilt from scratch below.
				boolean known = true;
				InputDevice currentDevice = InputDevice.getDevice(deviceId);
				if (currentDevice != null) {
					VirtualDevice device = DeviceRegistry.findDevice(deviceId);
					if (device != null && !DeviceRegistry.contains(device)) {
						Logger.warn("EXIST DEVICE: " + deviceId);
						DeviceState keyMap = getKeyMap(currentDevice, true);
						if (keyMap != null) {
							device.setState(keyMap);
							this.keyMapRegistry.addDevice(device);
						}
					} else {
						known = false;
					}
				} else {
					known = false;
				}

				if (!known) {
					VirtualDevice deviceInfo = createDeviceInfo(deviceId);
					if (inputDevice != null && deviceInfo != null) {
						Logger.verbose("CHECK DEVICE: " + inputDevice.getName()
								+ " res: " + deviceInfo);
					}
					// Only devices with a valid key map are added, and DeviceRegistry.reset runs
					// before each such addition.
					if (deviceInfo != null) {
						Logger.error("ADD GEN DEVICE: " + deviceInfo);
						DeviceRegistry.reset();
						this.keyMapRegistry.addDevice(deviceInfo);
						this.service.addDevice(deviceInfo);
					}
				}
			}

			// Drop registered devices that are no longer attached.
			for (VirtualDevice deviceInfo : (List<VirtualDevice>) DeviceRegistry.getDevices()) {
				// Registered devices with no matching system device are marked disconnected with
				// type 3 and passed to the service again, so it learns of the removal.
				if (InputDevice.getDevice(deviceInfo.getDeviceId()) == null
						&& !DeviceRegistry.contains(deviceInfo)) {
					this.keyMapRegistry
							.removeDevice(deviceInfo.getDeviceId());
					deviceInfo.setConnected(false);
					deviceInfo.setType(3);
					this.service.addDevice(deviceInfo);
				}
			}
		}
	}

	/**
	 * Wraps one key as a single-element array for service.sendKeys; nothing is sent when service
	 * is null.
	 */
	final void sendKeyEvent(int action, int keyCode, int player, int delay) {
		BitUpdate update = new BitUpdate(action, keyCode, player);
		Logger.error("PREPARE SEND KEY EVENT: " + update);
		BitUpdate[] updates = { update };
		if (service != null) {
			service.sendKeys(true, updates, 0);
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean handleExternalEvent(InputEvent event) {
		Logger.error("GET EXTERNAL INPUT: " + event);
		boolean isKeyEvent = event instanceof KeyEvent;
		int metaState = 0;
		if (isKeyEvent) {
			KeyEvent keyEvent = (KeyEvent) event;
			metaState = keyEvent.getMetaState();
		} else if (event instanceof MotionEvent) {
			MotionEvent motionEvent = (MotionEvent) event;
			metaState = motionEvent.getMetaState();
		}
		// This meta state marks events that come from the controller service itself.
		if (metaState == 32768) {
			Logger.error("EVENT IS ZENTRO EVENT");
			return false;
		}

		// Known devices supply their key map state and player order; for unknown ones both are
		// worked out below.
		VirtualDevice info = DeviceRegistry.findDevice(event.getDeviceId());
		DeviceState state = null;
		int player = 1;
		if (info != null) {
			state = info.getState();
			player = info.getOrder();
		}
		if (state == null) {
			// Events from unregistered devices are dropped when the id lies outside 1..65534 or
			// the platform predates Honeycomb MR1.
			if (event.getDeviceId() <= 0 || event.getDeviceId() >= 65535
					|| PlatformUtil.getApiLevel() < Build.VERSION_CODES.HONEYCOMB_MR1) {
				Logger.error("DEVICE ID IS INVALID OR ZENTRO EVENT");
				return false;
			}
			InputDevice device = InputDevice.getDevice(event.getDeviceId());
			if (device == null) {
				Logger.error("CANNOT FIND THE INPUT DEVICE");
				return false;
			}
			// Events from the device with this fixed name are dropped, like the marked events
			// above.
			if (TextUtils.equals(device.getName(), "Nibiru Controller")) {
				Logger.error("EVENT IS ZENTRO EVENT2");
				return false;
			}
			String deviceName = device.getName();
			Logger.warn("UNKNOWN DEVICE INPUT: " + deviceName);

			int sources = device.getSources();
			boolean isGameController = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
			boolean isKeyboard = (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;

			// Only gamepad, joystick or keyboard sources are adopted. A device with a valid key
			// map becomes a registered VirtualDevice; otherwise invalid keys and BACK return
			// false, and the rest get a default device with the default state.
			if (isGameController || isKeyboard) {
				VirtualDevice deviceInfo = createDeviceInfo(device.getId());
				if (this.service != null && deviceInfo != null) {
					this.keyMapRegistry.addDevice(deviceInfo);
					state = deviceInfo.getState();
					this.service.addDevice(deviceInfo);
					Logger.warn("ADD GEN DEVICE0: " + deviceName);
				} else if (this.service != null && deviceInfo == null) {
					if (isKeyEvent) {
						KeyEvent keyEvent = (KeyEvent) event;
						if (!BitUpdate.isValidKey(keyEvent.getKeyCode())) {
							return false;
						}
						if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
							return false;
						}
					}

					BaseDevice baseDevice = DeviceRegistry
							.createDefaultDevice(device.getId());
					if (baseDevice != null) {
						this.service.addDevice(baseDevice);
					}
					if (DeviceRegistry.getDefault() == null) {
						state = defaultKeyMap;
					} else {
						state = DeviceRegistry.getDefault().getState();
					}
					Logger.warn("ADD DEFAULT GEN DEVICE: " + deviceName);
				}
			}
			player = 1;
			// A pad registered just now plays as the player it was announced as.
			info = DeviceRegistry.findDevice(event.getDeviceId());
			if (info != null) {
				player = info.getOrder();
			}
		}
		// Without a connection and with multiplayer off, every device plays as player 1; an order
		// of 0 or below is clamped to 1 as well.
		if (!this.service.isConnected() && !this.service.multiPlayerEnabled) {
			player = 1;
		}
		if (player <= 0) {
			player = 1;
		}
		// An expired validator switches the service to mode 1 for this event and every later one.
		if (this.service != null && this.service.inputMode != 1
				&& this.service.validator != null
				&& this.service.validator.isExpired()) {
			this.service.inputMode = 1;
		}

		if (!isKeyEvent) {
			if (event instanceof MotionEvent) {
				MotionEvent motionEvent = (MotionEvent) event;
				if (state != null && motionEvent != null && this.service != null) {
					if (hatKeyByDevice == null) {
						return false;
					}
					// In mode 2 without a connection, motion goes only to the analog path.
					if (!service.isConnected() && service.inputMode == 2) {
						Logger.error("NO HANDLE MOTION EVENT DUO TO GOOGLE MODE AND NO SERVICE");
						return handleAnalogSticks(motionEvent);
					}
					int action = motionEvent.getAction();
					int hatKey = hatKeyByDevice.get(motionEvent.getDeviceId());
					// Hover actions become touch events for the player, or analog handling in mode
					// 2; actions outside down, move, up, cancel and hover return false.
					if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
						if (action != MotionEvent.ACTION_HOVER_ENTER && action != MotionEvent.ACTION_HOVER_EXIT && action != MotionEvent.ACTION_HOVER_MOVE) {
							return false;
						}
						if (service.inputMode == 2) {
							return handleAnalogSticks(motionEvent);
						}
						TouchEvent touchEvent = new TouchEvent(motionEvent);
						touchEvent.setPlayerOrder(player);
						if (service != null) {
							service.sendTouchEvent(touchEvent);
						}
						return true;
					}
					// The controller type from the device state is the transform flag; in mode 2,
					// a nonzero flag with non-default axes converts the event and sends it through
					// handleMotion.
					int transformFlag = state.getControllerType();
					if (service.inputMode == 2) {
						if (transformFlag != 0
								&& !ChannelConfig.isDefaultAxis(motionEvent)) {
							return handleMotion(new ChannelConfig().convert(motionEvent,
									motionEvent.getDeviceId(), transformFlag),
									transformFlag, player);
						}
						return handleAnalogSticks(motionEvent);
					}

					ChannelConfig config = new ChannelConfig(motionEvent,
							player, transformFlag);
					motionEvent.getAxisValue(MotionEvent.AXIS_BRAKE);
					if (!(Math.abs(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.01)
							&& !(Math.abs(motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.01)) {
						// Hat released: release the key that was pressed before.
						if (hatKey > 0) {
							handleKeyPress(KeyEvent.ACTION_UP, hatKey, player,
									motionEvent.getDeviceId(), 0);
							hatKeyByDevice.delete(motionEvent.getDeviceId());
						}
					} else {
						Logger.error("HAT RETURN FALSE");
						float axisX = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
						float axisY = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
						int mappedKey = -1;
						int keyIndex;
						// Direction priority is left, right, up, then down, so a diagonal with X
						// -1 and Y 1 yields DPAD_LEFT. The direction is then looked up in the
						// device's key map, and an entry of 0 or less keeps the direction itself.
						if (axisX < 0.0F) {
							keyIndex = KeyEvent.KEYCODE_DPAD_LEFT;
						} else if (axisX > 0.0F) {
							keyIndex = KeyEvent.KEYCODE_DPAD_RIGHT;
						} else if (axisY < 0.0F) {
							keyIndex = KeyEvent.KEYCODE_DPAD_UP;
						} else if (axisY > 0.0F) {
							keyIndex = KeyEvent.KEYCODE_DPAD_DOWN;
						} else {
							keyIndex = -1;
						}

						if (keyIndex > 0 && state != null) {
							int[] saved = state.getKeyMap();
							if (saved != null && keyIndex < saved.length) {
								mappedKey = saved[keyIndex] > 0 ? saved[keyIndex]
										: keyIndex;
							} else {
								Logger.error("Controller Key Map is NULL or beyond the length");
							}
						}
						if (mappedKey > 0) {
							Logger.error("HAT KEY: " + mappedKey);
							// Changing direction releases the old key before pressing the new one;
							// holding the same direction sends ACTION_DOWN again on each event.
							if (mappedKey != hatKey && hatKey > 0) {
								handleKeyPress(KeyEvent.ACTION_UP, hatKey, player,
										motionEvent.getDeviceId(), 0);
							}
							handleKeyPress(KeyEvent.ACTION_DOWN, mappedKey, player,
									motionEvent.getDeviceId(), 0);
							hatKeyByDevice.put(motionEvent.getDeviceId(),
									mappedKey);
						}
					}

					// Analog triggers are turned into L2/R2 key presses.
					int[] axisState = (int[]) axisStatesByDevice
							.get(motionEvent.getDeviceId());
					int brakeState;
					// Above 0.75 counts as pressed (0) and anything else as released (1); a key
					// goes out only when this differs from the stored state. On a device's first
					// motion event the array is built here with both entries released, so L2 is
					// not compared then, while R2 is compared against that fresh array.
					if (motionEvent.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.75) {
						brakeState = 0;
					} else {
						brakeState = 1;
					}
					if (axisState != null && axisState.length > 1) {
						if (axisState[0] != brakeState) {
							handleKeyPress(brakeState, KeyEvent.KEYCODE_BUTTON_L2, player,
									motionEvent.getDeviceId(), 0);
						}
					} else {
						axisState = new int[2];
						Arrays.fill(axisState, 1);
					}
					axisState[0] = brakeState;
					int gasState;
					if (motionEvent.getAxisValue(MotionEvent.AXIS_GAS) > 0.75) {
						gasState = 0;
					} else {
						gasState = 1;
					}
					if (axisState != null && axisState.length > 1) {
						if (axisState[1] != gasState) {
							handleKeyPress(gasState, KeyEvent.KEYCODE_BUTTON_R2, player,
									motionEvent.getDeviceId(), 0);
						}
					} else {
						axisState = new int[2];
						Arrays.fill(axisState, 1);
					}
					axisState[1] = gasState;
					axisStatesByDevice
							.put(motionEvent.getDeviceId(), axisState);
					// Every motion event that reaches this point is also sent as stick data and
					// reported with the config's player.
					if (service != null) {
						ChannelConfig[] channelConfigs = { config };
						service.sendSticks(true, channelConfigs);
						reportMotionAction(config.motionEvent,
								transformFlag, config.getPlayerOrder());
					}
					// Mode 3 additionally converts the event when the transform flag is nonzero;
					// with flag 0 the result comes from the analog path instead.
					if (service.inputMode == 3) {
						if (transformFlag == 0) {
							return handleAnalogSticks(motionEvent);
						}
						handleMotion(new ChannelConfig().convert(motionEvent,
								motionEvent.getDeviceId(), transformFlag),
								transformFlag, player);
					}
					return true;
				}
			}
			return false;
		}

		KeyEvent key = (KeyEvent) event;
		if (state == null) {
			return false;
		}
		if (key == null) {
			return false;
		}
		int keyCode = key.getKeyCode();
		int action = key.getAction();
		if (player <= 0) {
			player = 1;
		}
		// Key code 255 is consumed without any further handling.
		if (keyCode == 255) {
			return true;
		}
		int[] keyCodes = state.getKeyMap();
		// The device's key map translates the code, and an entry of 0 or less keeps the original;
		// an entry for BUTTON_A holding BUTTON_Y's code sends Y on to handleKeyPress, which still
		// receives the raw code as rawKeyCode.
		if (keyCodes != null && keyCode < keyCodes.length) {
			int mappedKey = keyCodes[keyCode] > 0 ? keyCodes[keyCode]
					: keyCode;
			Logger.error("handle key event1: " + keyCode + "->"
					+ mappedKey);
			return handleKeyPress(action, mappedKey, player,
					key.getDeviceId(), keyCode);
		}
		Logger.error("Controller Key Map is NULL or beyond the length");
		return false;
	}

	public final void loadDefaultKeyMap() {
		// Each call starts a new thread, so loading and the rescan that follows run off the
		// caller's thread.
		new Thread(new DefaultKeyMapLoader()).start();
	}

	final class DefaultKeyMapLoader implements Runnable {
		private InputEventHandler outer;

		@Override
		public final void run() {
			// Needs a context. It creates defaultKeyMap if null and copies in each positive entry
			// of the loaded keymap, index as source code and value as target. It then publishes
			// the map as DeviceRegistry's default state and rescans devices.
			if (this.outer.service != null) {

				if (this.outer.service.getContext() == null) {
					return;
				}

				if (this.outer.defaultKeyMap == null) {
					this.outer.defaultKeyMap = DeviceState.getInstance();
				}

				int[] loadedKeymap = KeymapLoader
						.loadControllerKeymap(this.outer.service.getContext());
				if (loadedKeymap != null) {
					for (int keyCode = 0; keyCode < loadedKeymap.length; keyCode++) {
						if (loadedKeymap[keyCode] > 0) {
							this.outer.defaultKeyMap.put(keyCode,
									loadedKeymap[keyCode]);
							Logger.verbose("add default pair from controller.xml : " + keyCode
									+ "->" + loadedKeymap[keyCode]);
						}
					}
				}

				DeviceRegistry.setDefaultState(this.outer.defaultKeyMap);
				this.outer.scanDevices();
			}
		}

		DefaultKeyMapLoader() {
			this.outer = InputEventHandler.this;
		}
	}

	/**
	 * Unlike sendKeyEvent, builds the update from the device id through BitUpdate.of and passes
	 * the delay on to service.dispatchKeyEvent.
	 */
	final void dispatchKey(int action, int keyCode, int deviceId, int delay) {
		if (this.service != null) {
			BitUpdate update = BitUpdate.of(action, keyCode, deviceId);
			this.service.dispatchKeyEvent(update, delay);
		}
	}

	public final void setExtraMode(boolean extraMode) {
		this.extraMode = extraMode;
	}

}
