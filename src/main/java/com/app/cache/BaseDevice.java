package com.app.cache;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A controller record exchanged with the driver service, keyed by its address. Status 1 means
 * connected, an order above 0 is the player it holds, a connect time of 0 or less is unset.
 * Its Bundle form (toBundle / BaseDevice(Bundle)) is also its Parcel form, with the keys
 * "address", "name", "deviceType", "remote", "paired", "deviceId", "order", "status",
 * "connectTime", "type" and "state" (the DeviceState bundle, when there is one).
 */
public class BaseDevice implements Parcelable {
	protected String key;
	protected String name;
	protected int deviceType;
	protected boolean isRemote;
	protected boolean isPaired;
	protected int id;
	protected DeviceState state;
	protected int stateValue;
	protected int order;
	protected int status;
	protected long connectTime;
	// The change reported with addDevice: 1 added, 3 removed.
	protected int type;

	public BaseDevice() {
	}

	public BaseDevice(Bundle b) {
		if (b == null) {
			return;
		}
		key = b.getString("address");
		name = b.getString("name");
		deviceType = b.getInt("deviceType");
		isRemote = b.getBoolean("remote");
		isPaired = b.getBoolean("paired");
		id = b.getInt("deviceId");
		order = b.getInt("order");
		status = b.getInt("status");
		connectTime = b.getLong("connectTime");
		type = b.getInt("type");
		Bundle stateBundle = b.getBundle("state");
		if (stateBundle != null) {
			setState(new DeviceState(stateBundle));
		}
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("address", key);
		b.putString("name", name);
		b.putInt("deviceType", deviceType);
		b.putBoolean("remote", isRemote);
		b.putBoolean("paired", isPaired);
		b.putInt("deviceId", id);
		b.putInt("order", order);
		b.putInt("status", status);
		b.putLong("connectTime", connectTime);
		b.putInt("type", type);
		if (state != null) {
			b.putBundle("state", state.toBundle());
		}
		return b;
	}

	public String getAddress() {
		return key;
	}

	public String getName() {
		return name;
	}

	public int getDeviceId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public void setConnected(boolean connected) {
		status = connected ? 1 : 0;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isAssigned() {
		return order > 0;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public DeviceState getState() {
		return state;
	}

	public void setState(DeviceState state) {
		this.state = state;
		if (state != null) {
			stateValue = state.getValue();
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeBundle(toBundle());
	}

	public static final Parcelable.Creator<BaseDevice> CREATOR = new Parcelable.Creator<BaseDevice>() {
		public BaseDevice createFromParcel(Parcel p) {
			return new BaseDevice(p.readBundle(BaseDevice.class.getClassLoader()));
		}

		public BaseDevice[] newArray(int size) {
			return new BaseDevice[size];
		}
	};

	@Override
	public String toString() {
		return "BaseDevice [address=" + key + ", name=" + name + ", deviceId=" + id
				+ ", order=" + order + ", status=" + status + ", connectTime=" + connectTime + "]";
	}
}
