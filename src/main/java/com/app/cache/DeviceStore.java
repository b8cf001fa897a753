package com.app.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * The player-ordered device list of this app. While it holds no device it holds the placeholder,
 * a stand-in entry (address "gen:placeholder", no input device, no player, not connected) that
 * DeviceListManager drops once real devices exist; a copy of it is the fallback device listed
 * while the store knows no real device.
 */
final class DeviceStore {
	static final String PLACEHOLDER_ADDRESS = "gen:placeholder";

	private static DeviceStore instance;
	private static BaseDevice placeholder;

	private List devices = new ArrayList();

	private DeviceStore() {
		devices.add(getPlaceholderDevice());
	}

	static synchronized DeviceStore getInstance() {
		if (instance == null) {
			instance = new DeviceStore();
		}
		return instance;
	}

	static synchronized BaseDevice getPlaceholderDevice() {
		if (placeholder == null) {
			placeholder = new BaseDevice();
			placeholder.key = PLACEHOLDER_ADDRESS;
			placeholder.name = "placeholder";
			placeholder.id = -1;
		}
		return placeholder;
	}

	static boolean isPlaceholder(BaseDevice device) {
		return device != null && PLACEHOLDER_ADDRESS.equals(device.getAddress());
	}

	/**
	 * True while the store holds no real device.
	 */
	static boolean hasFallbackDevice() {
		List list = getInstance().getDevices();
		for (Object d : list) {
			if (!isPlaceholder((BaseDevice) d)) {
				return false;
			}
		}
		return true;
	}

	static BaseDevice createFallbackDevice() {
		return new BaseDevice(getPlaceholderDevice().toBundle());
	}

	/**
	 * Stored devices with status 1, the placeholder left out.
	 */
	static int getConnectedCount() {
		int count = 0;
		for (Object d : getInstance().getDevices()) {
			BaseDevice device = (BaseDevice) d;
			if (device != null && !isPlaceholder(device) && device.getStatus() == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The stored device that holds the player, or null.
	 */
	synchronized BaseDevice getDevice(int player) {
		for (Object d : devices) {
			BaseDevice device = (BaseDevice) d;
			if (device != null && !isPlaceholder(device) && device.getOrder() == player) {
				return device;
			}
		}
		return null;
	}

	/**
	 * A copy, so callers may change it without changing the store.
	 */
	synchronized List getDevices() {
		return new ArrayList(devices);
	}

	/**
	 * Replaces the list; an empty or null list leaves the placeholder.
	 */
	synchronized void updateDevices(List list) {
		devices = new ArrayList();
		if (list != null) {
			devices.addAll(list);
		}
		if (devices.size() == 0) {
			devices.add(getPlaceholderDevice());
		}
	}
}
