package com.app.cache;

import android.os.Bundle;
import com.app.cache.AccEvent;
import com.app.cache.BaseDevice;
import com.app.cache.BitUpdate;
import com.app.cache.ChannelConfig;
import com.app.cache.GyroEvent;

/**
 * What the driver app's controller service calls back on a bound client
 * (ServiceManager.CallbackForwarder).
 */
interface Callback {
    void onAccEvents(in AccEvent[] events);
    void onDevicesUpdated(in BaseDevice[] devices);
    void onChannelConfigs(in ChannelConfig[] configs);
    void onInputEvent(int type, int value);
    void onDeviceEvent(int type, int value, in BaseDevice device);
    void onMessage(int code, String text);
    void onValues(int code, in int[] values);
    void onDataReceived(in Bundle bundle);
    void onTextReceived(String text);
    void onStringValue(String text, int value);
    void onEnabledChanged(boolean enabled);
    void onBitUpdates(in BitUpdate[] updates);
    void onGyroEvents(in GyroEvent[] events);
    int getClientState();
    void onPrimaryState(int state);
    void onPrimaryData(in Bundle bundle);
    int getClientMode();
    void onServiceState(int state);
    void onStatusChanged(in Bundle bundle);
    String getClientName();
    void onConfigChanged(in Bundle bundle);
    String getClientTag();
    Bundle[] queryBundles(in Bundle bundle);
    void onExtrasReceived(in Bundle bundle);
    boolean isClientEnabled();
    void onNotification(in Bundle bundle);
    boolean isClientActive();
    int[] getClientValues();
    boolean isClientReady();
    int getClientLevel();
    Bundle getClientBundle();
}
