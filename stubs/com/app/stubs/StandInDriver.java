package com.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.app.cache.AccEvent;
import com.app.cache.BaseDevice;
import com.app.cache.BitUpdate;
import com.app.cache.Callback;
import com.app.cache.ChannelConfig;
import com.app.cache.ControllerConfig;
import com.app.cache.ControllerService;
import com.app.cache.DeviceState;
import com.app.cache.GyroEvent;
import com.app.cache.InputEventParcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the controller driver app: the separate app that owns the game pads and serves
 * ControllerService to the SDK. It holds a list of virtual pads and answers the device queries
 * from it, keeps what sendConfig receives and the registered Callback, and passes key presses,
 * stick moves, accelerometer and gyroscope readings and pad connects / drops made by a run on
 * through that Callback. install() makes Robolectric resolve and bind it as Android would bind
 * the driver's service.
 */
public class StandInDriver extends ControllerService.Stub {
    /** The intent action ServiceManager looks services up by (its first serviceActions entry). */
    public static final String ACTION = "com.nibiru.service";
    /** The driver package the SDK looks for (DriverChecker.findDriverPackage). */
    public static final String PACKAGE = "com.nibiru";
    public static final String SERVICE = StandInDriver.class.getName();

    /** Every Bundle sendConfig received, oldest first. */
    public final List<Bundle> configs = new ArrayList<Bundle>();
    private final List<BaseDevice> pads = new ArrayList<BaseDevice>();
    /** Key maps the driver knows for local input devices, by device name (getBundles 27). */
    public final Map<String, DeviceState> keyMaps = new HashMap<String, DeviceState>();
    private Callback callback;

    /**
     * Registers the stand-in under Robolectric: a service ResolveInfo for ACTION in package
     * PACKAGE, and this binder as what bindService returns for that component.
     */
    public static StandInDriver install(Application app) {
        StandInDriver driver = new StandInDriver();
        ComponentName component = new ComponentName(PACKAGE, SERVICE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = SERVICE;
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), info);
        Intent bindIntent = new Intent(ACTION);
        bindIntent.setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, driver);
        return driver;
    }

    // ---- what a run does on the pads ----

    /**
     * Connects a pad holding the player (status 1) and reports it: onDevicesUpdated with all
     * pads, then onDeviceEvent(1, player, pad). state, if given, answers getBundles 27.
     */
    public synchronized BaseDevice connectPad(String address, String name, int deviceId, int player,
                                              DeviceState state) throws RemoteException {
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putString("name", name);
        b.putInt("deviceId", deviceId);
        b.putInt("order", player);
        b.putInt("status", 1);
        b.putLong("connectTime", System.currentTimeMillis());
        if (state != null) {
            b.putBundle("state", state.toBundle());
        }
        BaseDevice pad = new BaseDevice(b);
        dropFromList(address);
        pads.add(pad);
        if (callback != null) {
            callback.onDevicesUpdated(getAllDevices());
            callback.onDeviceEvent(1, player, pad);
        }
        return pad;
    }

    /**
     * Drops the pad: it leaves the list and is reported as onDevicesUpdated with the rest, then
     * onDeviceEvent(0, player, pad) with status 0.
     */
    public synchronized void dropPad(String address) throws RemoteException {
        BaseDevice pad = dropFromList(address);
        if (pad == null) {
            return;
        }
        Bundle b = pad.toBundle();
        b.putInt("status", 0);
        BaseDevice dropped = new BaseDevice(b);
        if (callback != null) {
            callback.onDevicesUpdated(getAllDevices());
            callback.onDeviceEvent(0, dropped.getOrder(), dropped);
        }
    }

    public void pressKey(int player, int keyCode) throws RemoteException {
        sendKey(0, player, keyCode);
    }

    public void releaseKey(int player, int keyCode) throws RemoteException {
        sendKey(1, player, keyCode);
    }

    /**
     * Sends one stick frame: left X/Y and right X/Y in -1..1.
     */
    public void moveStick(int player, float leftX, float leftY, float rightX, float rightY)
            throws RemoteException {
        MotionEvent event = ChannelConfig.buildMotionEvent(deviceIdOf(player), MotionEvent.ACTION_MOVE,
                new float[] { leftX, leftY, rightX, rightY });
        ChannelConfig frame = new ChannelConfig(event, player, 0);
        if (callback != null) {
            callback.onChannelConfigs(new ChannelConfig[] { frame });
        }
    }

    /** Sends one accelerometer reading (x, y, z) of the player's pad, built as a Parcel brings it. */
    public void sendAcc(int player, float x, float y, float z) throws RemoteException {
        if (callback != null) {
            callback.onAccEvents(new AccEvent[] { AccEvent.CREATOR.createFromParcel(reading(player, x, y, z)) });
        }
    }

    /** Sends one gyroscope reading (x, y, z) of the player's pad, built as a Parcel brings it. */
    public void sendGyro(int player, float x, float y, float z) throws RemoteException {
        if (callback != null) {
            callback.onGyroEvents(new GyroEvent[] { GyroEvent.CREATOR.createFromParcel(reading(player, x, y, z)) });
        }
    }

    /** Time, player and three axes, in the order AccEvent and GyroEvent read them. */
    private static Parcel reading(int player, float x, float y, float z) {
        Parcel p = Parcel.obtain();
        p.writeLong(SystemClock.uptimeMillis());
        p.writeInt(player);
        p.writeFloat(x);
        p.writeFloat(y);
        p.writeFloat(z);
        p.setDataPosition(0);
        return p;
    }

    public synchronized Callback getCallback() {
        return callback;
    }

    private void sendKey(int action, int player, int keyCode) throws RemoteException {
        if (callback != null) {
            callback.onBitUpdates(new BitUpdate[] { new BitUpdate(action, keyCode, player) });
        }
    }

    private synchronized int deviceIdOf(int player) {
        for (BaseDevice pad : pads) {
            if (pad.getOrder() == player) {
                return pad.getDeviceId();
            }
        }
        return 0;
    }

    private BaseDevice dropFromList(String address) {
        for (BaseDevice pad : pads) {
            if (address != null && address.equals(pad.getAddress())) {
                pads.remove(pad);
                return pad;
            }
        }
        return null;
    }

    // ---- the device queries ----

    @Override
    public synchronized BaseDevice[] getAllDevices() {
        return pads.toArray(new BaseDevice[pads.size()]);
    }

    /**
     * 37: every pad; 38 {"player": i}: the pad holding player i; 45: the connected pads;
     * 27 {"deviceId", "deviceName"}: that pad's key map (DeviceState bundle). Otherwise null.
     */
    @Override
    public synchronized Bundle[] getBundles(int code, Bundle args) {
        List<Bundle> out = new ArrayList<Bundle>();
        for (BaseDevice pad : pads) {
            if (code == 37
                    || (code == 38 && args != null && pad.getOrder() == args.getInt("player"))
                    || (code == 45 && pad.getStatus() == 1)) {
                out.add(pad.toBundle());
            } else if (code == 27 && args != null && pad.getState() != null
                    && (pad.getDeviceId() == args.getInt("deviceId", -1)
                    || (pad.getName() != null && pad.getName().equals(args.getString("deviceName"))))) {
                out.add(pad.getState().toBundle());
            }
        }
        if (code == 27 && out.isEmpty() && args != null && keyMaps.containsKey(args.getString("deviceName"))) {
            out.add(keyMaps.get(args.getString("deviceName")).toBundle());
        }
        if (code != 37 && code != 38 && code != 45 && code != 27) {
            return null;
        }
        return out.toArray(new Bundle[out.size()]);
    }

    @Override
    public synchronized BaseDevice getSlotInfo(int slot) {
        for (BaseDevice pad : pads) {
            if (pad.getOrder() == slot) {
                return pad;
            }
        }
        return null;
    }

    /** 0x104: the version from which the SDK asks getBundles 38 instead of getSlotInfo. */
    @Override
    public int getVersion() {
        return 0x104;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public synchronized boolean isConnected() {
        for (BaseDevice pad : pads) {
            if (pad.getStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    /** 260 answers 100: this service takes external input. */
    @Override
    public int getCode(int profile) {
        return profile == 260 ? 100 : 0;
    }

    @Override
    public synchronized int sendConfig(Bundle config) {
        configs.add(config);
        return 0;
    }

    @Override
    public synchronized void registerCallback(Callback cb) {
        this.callback = cb;
    }

    @Override
    public synchronized void unregisterCallback(Callback cb) {
        if (callback != null && cb != null && callback.asBinder() == cb.asBinder()) {
            callback = null;
        }
    }

    // ---- everything else: plain defaults ----

    @Override public boolean lockProfile(boolean enable, String profileName) { return false; }
    @Override public void setEnabled(boolean enabled) {}
    @Override public void setKeyMapping(int profile, int value) {}
    @Override public void setDebug(boolean debug) {}
    @Override public void setFlag(String flag, boolean enabled, int value) {}
    @Override public void setStringValue(String key, int code) {}
    @Override public void selectProfile(String profile) {}
    @Override public void saveConfig(Bundle config) {}
    @Override public void setPriority(int priority) {}
    @Override public byte[] readData(int code) { return null; }
    @Override public float getAxisValue(int profile, int code) { return 0f; }
    @Override public int getCount() { return 0; }
    @Override public ControllerConfig getDeviceState() { return null; }
    @Override public int getMappedKey(int scanCode, int keyCode) { return -1; }
    @Override public ChannelConfig getProfile(int code) { return null; }
    @Override public AccEvent getMapping(int code) { return null; }
    @Override public GyroEvent getButton(int code) { return null; }
    @Override public boolean hasProfile(String profileName) { return false; }
    @Override public boolean updateConfig(Bundle oldConfig, Bundle newConfig) { return false; }
    @Override public int getState(int id) { return 0; }
    @Override public void reset() {}
    @Override public void setLevel(int level) {}
    @Override public void setPriorityLevel(int level) {}
    @Override public void selectSlot(int slot) {}
    @Override public String getName() { return null; }
    @Override public boolean removeInfo(BaseDevice dev) { return false; }
    @Override public int getFlags() { return 0; }
    @Override public void updateInfo(BaseDevice dev) {}
    @Override public void removeSlot(int slot) {}
    @Override public void setTextOption(String profile, int value) {}
    @Override public int getSize() { return 0; }
    @Override public void setMapping(int type, int profile) {}
    @Override public int[] getIds(int slot) { return null; }
    @Override public void clearSlot(int value) {}
    @Override public int[] getValues(int profile) { return null; }
    @Override public int getMode() { return 0; }
    @Override public boolean bindDevice(String identifier, String location, int mode, int state) { return false; }
    @Override public boolean connect(InputEventParcel content, String byName, int value, int mode) { return false; }
    @Override public boolean writeData(byte[] data) { return false; }
    @Override public void clearAll() {}
    @Override public void loadConfig(Bundle bundle) {}
    @Override public boolean addConnection(InputEventParcel parcel) { return false; }
    @Override public boolean addDevice(BaseDevice dev) { return false; }
    @Override public boolean submitEvent(int profile, int code, int value, long data) { return false; }
    @Override public void setConnected(boolean flag) {}
    @Override public void setAxisValue(int profile, int code, int value) {}
}
