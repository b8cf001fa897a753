package com.app.cache;

import android.util.SparseArray;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The input devices detected on this machine that have a key map, by Android input device id,
 * and the default key map. An input device without a key map is served by a generic device
 * built for it with the default key map and registered by its id, so that its player is found
 * again. The last one built is the default device: contains() reports it while its input device
 * is attached, and reset() drops it when a keyed device is added.
 */
final class DeviceRegistry {
	private static DeviceRegistry instance;
	private static SparseArray devices = new SparseArray();
	private static DeviceState defaultState;
	private static BaseDevice defaultDevice;

	private DeviceRegistry() {
	}

	static synchronized DeviceRegistry getInstance() {
		if (instance == null) {
			instance = new DeviceRegistry();
		}
		return instance;
	}

	static synchronized VirtualDevice findDevice(int deviceId) {
		return (VirtualDevice) devices.get(deviceId);
	}

	/**
	 * True for the default device while attached: the device scan looks for a key map for it
	 * instead of re-keying it, and drops it only once it is unplugged.
	 */
	static synchronized boolean contains(VirtualDevice device) {
		return device != null && device == defaultDevice && InputDevice.getDevice(device.getDeviceId()) != null;
	}

	static synchronized void reset() {
		defaultDevice = null;
	}

	/**
	 * A copy, so callers may remove devices while they walk it.
	 */
	static synchronized List getDevices() {
		List list = new ArrayList();
		for (int i = 0; i < devices.size(); i++) {
			list.add(devices.valueAt(i));
		}
		return list;
	}

	/**
	 * Builds and registers the default device for an input device without a key map, or null when
	 * the input device is gone.
	 */
	static synchronized BaseDevice createDefaultDevice(int deviceId) {
		InputDevice inputDevice = InputDevice.getDevice(deviceId);
		if (inputDevice == null) {
			return null;
		}
		VirtualDevice device = new VirtualDevice(inputDevice, defaultState);
		device.setConnected(true);
		device.setConnectTime(System.currentTimeMillis());
		device.setType(1);
		defaultDevice = device;
		devices.put(deviceId, device);
		return device;
	}

	static synchronized BaseDevice getDefault() {
		return defaultDevice;
	}

	static synchronized void setDefaultState(DeviceState state) {
		defaultState = state;
		if (defaultDevice != null) {
			defaultDevice.setState(state);
		}
	}

	static synchronized void addDevice(VirtualDevice device) {
		if (device != null) {
			devices.put(device.getDeviceId(), device);
		}
	}

	static synchronized void removeDevice(int deviceId) {
		devices.remove(deviceId);
	}
}
