package com.app.cache;

import android.os.Bundle;

/**
 * The key-map profile of a controller model: name, the ints of a key-map XML
 * &lt;controllermap&gt; row (source, driver, type, keymapid), its address and its key table
 * (controller key code -> key code, see ConfigStore.loadKeyMaps). Every value lives in the
 * store's Bundle, so toBundle() and DeviceState(Bundle) carry the whole profile, key table
 * included.
 */
public class DeviceState extends ConfigStore {

	private static DeviceState instance;

	public DeviceState() {
	}

	public DeviceState(Bundle bundle) {
		super(bundle);
	}

	/**
	 * The shared default key map, filled from controller.xml and used for devices without one.
	 */
	public static synchronized DeviceState getInstance() {
		if (instance == null) {
			instance = new DeviceState();
		}
		return instance;
	}

	public Bundle toBundle() {
		return copyBundle();
	}

	/**
	 * Sets one entry of the key table, creating a 512-entry table when there is none.
	 */
	public synchronized void put(int index, int keyCode) {
		int[] keyMap = getKeyMap();
		if (keyMap == null) {
			keyMap = new int[512];
			setKeyMap(keyMap);
		}
		if (index >= 0 && index < keyMap.length) {
			keyMap[index] = keyCode;
		}
	}

	public int[] getKeyMap() {
		return extras.getIntArray("keymap");
	}

	public synchronized void setKeyMap(int[] keyMap) {
		extras.putIntArray("keymap", keyMap);
	}

	public int getKeymapId() {
		return extras.getInt("keymapid", -1);
	}

	public void setKeymapId(int keymapId) {
		putInt("keymapid", keymapId);
	}

	public void setName(String name) {
		putString("name", name);
	}

	/**
	 * The controller model name given by setName, which KeyMapLoader.findDevice matches.
	 */
	public String getName() {
		return getString("name");
	}

	public void setSource(int source) {
		putInt("source", source);
	}

	/**
	 * The XML "source" value of the profile (KeyMapLoader.findDevice takes 4).
	 */
	public int getSource() {
		return getInt("source");
	}

	public void setDriver(int driver) {
		putInt("driver", driver);
	}

	public void setType(int type) {
		putInt("type", type);
	}

	/**
	 * The XML "type" value: 0 is the standard axis layout, any other value selects the transform
	 * in ChannelConfig.
	 */
	public int getControllerType() {
		return getInt("type");
	}

	public void setAddr(String addr) {
		putString("addr", addr);
	}

	public int getValue() {
		return getKeymapId();
	}

	@Override
	public String toString() {
		return "DeviceState [name=" + getName() + ", source=" + getSource() + ", type="
				+ getControllerType() + ", keymapid=" + getKeymapId() + "]";
	}
}
