package com.app.cache;

import android.os.Bundle;
import com.app.cache.AccEvent;
import com.app.cache.BaseDevice;
import com.app.cache.Callback;
import com.app.cache.ChannelConfig;
import com.app.cache.ControllerConfig;
import com.app.cache.GyroEvent;
import com.app.cache.InputEventParcel;

/**
 * The controller service of the driver app, as ServiceManager.RemoteStub uses it.
 */
interface ControllerService {
    boolean lockProfile(boolean enable, String profileName);
    void setEnabled(boolean enabled);
    void setKeyMapping(int profile, int value);
    void setDebug(boolean debug);
    void setFlag(String flag, boolean enabled, int value);
    int sendConfig(in Bundle config);
    void setStringValue(String key, int code);
    void selectProfile(String profile);
    void saveConfig(in Bundle config);
    void setPriority(int priority);
    byte[] readData(int code);
    boolean isConnected();
    float getAxisValue(int profile, int code);
    int getCount();
    ControllerConfig getDeviceState();
    Bundle[] getBundles(int code, in Bundle args);
    BaseDevice getSlotInfo(int slot);
    int getMappedKey(int scanCode, int keyCode);
    ChannelConfig getProfile(int code);
    AccEvent getMapping(int code);
    GyroEvent getButton(int code);
    boolean hasProfile(String profileName);
    boolean updateConfig(in Bundle oldConfig, in Bundle newConfig);
    int getState(int id);
    void reset();
    BaseDevice[] getAllDevices();
    void setLevel(int level);
    void setPriorityLevel(int level);
    void selectSlot(int slot);
    String getName();
    boolean removeInfo(in BaseDevice dev);
    int getFlags();
    void updateInfo(in BaseDevice dev);
    int getCode(int profile);
    void removeSlot(int slot);
    void setTextOption(String profile, int value);
    int getSize();
    void setMapping(int type, int profile);
    int[] getIds(int slot);
    void clearSlot(int value);
    int[] getValues(int profile);
    int getVersion();
    boolean isReady();
    int getMode();
    boolean bindDevice(String identifier, String location, int mode, int state);
    boolean connect(in InputEventParcel content, String byName, int value, int mode);
    boolean writeData(in byte[] data);
    void clearAll();
    void loadConfig(in Bundle bundle);
    void registerCallback(Callback callback);
    boolean addConnection(in InputEventParcel parcel);
    boolean addDevice(in BaseDevice dev);
    void unregisterCallback(Callback callback);
    boolean submitEvent(int profile, int code, int value, long data);
    void setConnected(boolean flag);
    void setAxisValue(int profile, int code, int value);
}
