package com.app.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * One analog-stick frame of a player: axis 0/1 are left X/Y, axis 2/3 right X/Y. The standard
 * layout reads the right stick from AXIS_Z/AXIS_RZ; a non-zero transform flag (the controller
 * type of the device's key map) reads it from AXIS_RX/AXIS_RY.
 */
public class ChannelConfig extends PlayerInputEvent implements Parcelable {

	public MotionEvent motionEvent;
	private float[] axes = new float[4];
	private boolean analog = false;
	private boolean primaryChanged = false;
	private boolean secondaryChanged = false;

	public ChannelConfig() {
	}

	public ChannelConfig(MotionEvent e, int player, int transformFlag) {
		this.motionEvent = e;
		setPlayerOrder(player);
		if (e == null) {
			return;
		}
		setEventTime(e.getEventTime());
		setDeviceId(e.getDeviceId());
		axes[0] = e.getAxisValue(MotionEvent.AXIS_X);
		axes[1] = e.getAxisValue(MotionEvent.AXIS_Y);
		if (transformFlag != 0 && !isDefaultAxis(e)) {
			axes[2] = e.getAxisValue(MotionEvent.AXIS_RX);
			axes[3] = e.getAxisValue(MotionEvent.AXIS_RY);
		} else {
			axes[2] = e.getAxisValue(MotionEvent.AXIS_Z);
			axes[3] = e.getAxisValue(MotionEvent.AXIS_RZ);
		}
	}

	/**
	 * Copies the frame (player, device, time, axes, event); the changed flags start cleared.
	 */
	public ChannelConfig(ChannelConfig other) {
		setPlayerOrder(other.playerOrder);
		setDeviceId(other.deviceId);
		setEventTime(other.eventTime);
		this.axes = other.axes.clone();
		this.motionEvent = other.motionEvent;
		this.analog = other.analog;
	}

	/**
	 * True when the event has no right-stick values on AXIS_RX/AXIS_RY, so it needs no transform.
	 */
	public static boolean isDefaultAxis(MotionEvent e) {
		return e.getAxisValue(MotionEvent.AXIS_RX) == 0
				&& e.getAxisValue(MotionEvent.AXIS_RY) == 0;
	}

	/**
	 * Returns the event in the standard layout for the given device; with flag 0 it is returned
	 * as it is.
	 */
	public MotionEvent convert(MotionEvent e, int deviceId, int transformFlag) {
		if (transformFlag == 0) {
			return e;
		}
		ChannelConfig frame = new ChannelConfig(e, playerOrder, transformFlag);
		return buildMotionEvent(deviceId, e.getAction(), frame.axes);
	}

	public static TouchEventBuilder buildEvent(SparseArray points, int action, int activeId) {
		return new TouchEventBuilder(points, action, activeId);
	}

	/**
	 * A touch-screen event at (x, y), timed waitMs after now.
	 */
	public static MotionEvent obtainMotionEvent(int x, int y, int action, int waitMs) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now + waitMs, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		return event;
	}

	/**
	 * A joystick event of the device with left X/Y and right X/Y (standard axes) from
	 * axisValues; missing values are 0.
	 */
	public static MotionEvent buildMotionEvent(int deviceId, int action, float[] axisValues) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		int[] axisIds = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
				MotionEvent.AXIS_RZ };
		for (int i = 0; i < axisIds.length; i++) {
			float v = (axisValues != null && i < axisValues.length) ? axisValues[i] : 0f;
			coords[0].setAxisValue(axisIds[i], v);
		}
		return MotionEvent.obtain(now, now, action, 1, props, coords, 0, 0, 1f, 1f,
				deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	public float getAxis(int axis) {
		if (axis < 0 || axis >= axes.length) {
			return 0f;
		}
		return axes[axis];
	}

	public long getTimestamp() {
		return eventTime;
	}

	public float getPrimaryFirst() {
		return axes[0];
	}

	public float getPrimarySecond() {
		return axes[1];
	}

	public float getSecondaryFirst() {
		return axes[2];
	}

	public float getSecondarySecond() {
		return axes[3];
	}

	public void setPrimaryChanged(boolean changed) {
		this.primaryChanged = changed;
	}

	public void setSecondaryChanged(boolean changed) {
		this.secondaryChanged = changed;
	}

	public void setAnalog(boolean analog) {
		this.analog = analog;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match ChannelConfig(Parcel) exactly.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(eventTime);
		parcel.writeInt(playerOrder);
		parcel.writeInt(deviceId);
		parcel.writeFloatArray(axes);
	}

	public static final Parcelable.Creator<ChannelConfig> CREATOR = new Parcelable.Creator<ChannelConfig>() {
		public ChannelConfig createFromParcel(Parcel p) {
			return new ChannelConfig(p);
		}

		public ChannelConfig[] newArray(int size) {
			return new ChannelConfig[size];
		}
	};

	public ChannelConfig(Parcel p) {
		setEventTime(p.readLong());
		setPlayerOrder(p.readInt());
		setDeviceId(p.readInt());
		this.axes = p.createFloatArray();
	}

	@Override
	public String toString() {
		return "ChannelConfig [player=" + playerOrder + ", time=" + eventTime + ", axes="
				+ axes[0] + "," + axes[1] + "," + axes[2] + "," + axes[3] + "]";
	}
}
