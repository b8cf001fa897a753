/*
 * Operations that callers use on a controller service: release, pause and resume, readiness and
 * enabled state, the current PushData, device connection, listeners and options.
 */
package com.download.task;

import com.app.cache.DeviceState;

public interface ServiceController {
	public void release();

	public void setConfig(ResultCallback callback);

	public void setStateListener(KeyMapLoader.KeyMapListener listener);

	public DeviceState connectDevice(String deviceName);

	public boolean isReady();

	public void setEnabled(boolean enable);

	public void setData(PushData data);

	public PushData getData();

	public void pause();

	public void setRunning(boolean running);

	public void showRecommendedImage();

	public void setOption(int opt, boolean open);

	public boolean hasMessage();

	public void resume();
}
