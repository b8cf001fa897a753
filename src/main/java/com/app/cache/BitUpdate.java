package com.app.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * A controller key transition: action (also read as state) 0 = down, 1 = up, the key code
 * (also read as bit), and the player order, or the input device id for events built by of().
 */
public class BitUpdate extends PlayerInputEvent implements Parcelable {

	private int action;
	private int keyCode;

	public BitUpdate() {
	}

	public BitUpdate(int action, int keyCode, int player) {
		this.action = action;
		this.keyCode = keyCode;
		setPlayerOrder(player);
	}

	/**
	 * The third value is the Android input device id the key came from, not a player.
	 */
	public static BitUpdate of(int action, int keyCode, int deviceId) {
		BitUpdate update = new BitUpdate();
		update.action = action;
		update.keyCode = keyCode;
		update.setDeviceId(deviceId);
		return update;
	}

	/**
	 * True for the key codes listed in EventState's key table.
	 */
	public static boolean isSupportedKey(int keyCode) {
		return EventState.keyIndex.get(keyCode, -1) >= 0;
	}

	/**
	 * True for codes that index the 256-entry key tables, 0 excluded.
	 */
	public static boolean isValidKey(int keyCode) {
		return keyCode > 0 && keyCode < 256;
	}

	/**
	 * A key event to inject. Device id 65535 marks it as the SDK's own event, so the injectors'
	 * hook and InputEventHandler recognise it.
	 */
	public static KeyEvent obtainKeyEvent(int action, int keyCode) {
		long now = SystemClock.uptimeMillis();
		return new KeyEvent(now, now, action, keyCode, 0, 0, 65535, 0, 0,
				InputDevice.SOURCE_GAMEPAD);
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getState() {
		return action;
	}

	public int getBit() {
		return keyCode;
	}

	public long getTime() {
		return eventTime;
	}

	public boolean isGamepadKey() {
		return isSupportedKey(keyCode);
	}

	/**
	 * Equal on action, key code and player; the time is left out, so a freshly built update
	 * matches a queued one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BitUpdate)) {
			return false;
		}
		BitUpdate other = (BitUpdate) obj;
		return action == other.action && keyCode == other.keyCode
				&& playerOrder == other.playerOrder;
	}

	@Override
	public int hashCode() {
		return (action * 31 + keyCode) * 31 + playerOrder;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match BitUpdate(Parcel) exactly.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(eventTime);
		parcel.writeInt(playerOrder);
		parcel.writeInt(deviceId);
		parcel.writeInt(action);
		parcel.writeInt(keyCode);
	}

	public static final Parcelable.Creator<BitUpdate> CREATOR = new Parcelable.Creator<BitUpdate>() {
		public BitUpdate createFromParcel(Parcel p) {
			return new BitUpdate(p);
		}

		public BitUpdate[] newArray(int size) {
			return new BitUpdate[size];
		}
	};

	public BitUpdate(Parcel p) {
		setEventTime(p.readLong());
		setPlayerOrder(p.readInt());
		setDeviceId(p.readInt());
		this.action = p.readInt();
		this.keyCode = p.readInt();
	}

	@Override
	public String toString() {
		return "BitUpdate [action=" + action + ", keyCode=" + keyCode
				+ ", player=" + playerOrder + ", deviceId=" + deviceId
				+ ", time=" + eventTime + "]";
	}
}
