/*
 * Finds controller services installed on the device, binds to each one, and exposes them to the
 * app through a single forwarding object. connect queries the package manager for every listed
 * action, checks each match with the validator, and calls bindUnit, which records the unit in
 * units as pending before starting an asynchronous bind. Each UnitConnection marks its unit
 * connected or failed. Once updateConnectionState finds no unit still pending, the units are
 * ranked with UnitPriorityComparator and the primary, self, support and exInput roles are
 * assigned. RemoteStub routes each call to the unit that holds the matching role,
 * CallbackForwarder relays each unit's events to the client callback, and connection results are
 * posted to the client through the scheduler.
 */
package com.app.cache;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The core implementation of service binding and connecting.
 */
@SuppressWarnings("AccessStaticViaInstance")
public final class ServiceManager {
    /**
     * Forwarding object handed out by getBinderStub; it is created once in the constructor and
     * stays tied to this manager.
     */
    private RemoteStub binderStub;
    /**
     * Unit that receives most forwarded calls and whose events reach the client. It is chosen as
     * the highest ranked unit once every bound unit has connected, or set directly by
     * setActiveUnit with type 1.
     */
    ServiceUnit primaryUnit;
    /**
     * Unit that receives addConnection. It starts as the primary and moves to a unit whose device
     * config is active when the primary's config is inactive.
     */
    ServiceUnit supportUnit;
    /**
     * Unit that receives updateConfig. It starts as the primary and moves to the first connected
     * unit in ranked order when the primary's connected flag is false.
     */
    ServiceUnit exInputUnit;
    /**
     * Unit whose package is this app's own, set in bindUnit. When no unit matches, it falls back
     * to the primary after ranking. It receives the self-routed calls and the message and text
     * callbacks.
     */
    ServiceUnit selfUnit;
    private Context context;
    // Intent actions of the services to look up.
    private static List serviceActions;
    // Service units bound by this manager.
    List units;
    /**
     * Non-null while a connection timeout is pending. connect posts at most one at a time, and
     * updateConnectionState clears it when every unit has connected, which stops a later timeout
     * from reporting failure.
     */
    Runnable timeoutTask;
    /**
     * Target of post and postDelayed for connection results and the timeout; when it is null,
     * neither a result nor a timeout is ever delivered.
     */
    private ControllerManager scheduler;
    /**
     * Client that receives forwarded events and connection results. It may be null, in which case
     * every forward is skipped and every query returns its default.
     */
    ControllerManager.ClientCallback callback;
    /**
     * Checks each matched unit in connect and holds the preferences that contain the pass list.
     */
    PackageValidator localValidator;

    /**
     * Implements the service interface by delegating each call to the unit that holds the matching
     * role. When that unit or its service is absent, it returns a fixed default such as false, 0,
     * 0.0f, -1 or null. Most calls go to primaryUnit. Profile selection, priority, slot selection
     * and device add, update and removal go to selfUnit. updateConfig goes to exInputUnit,
     * addConnection goes to supportUnit, and reset and getAllDevices visit every unit.
     */
    final class RemoteStub implements ControllerService
    {
        /**
         * Alias for the enclosing manager. The role fields are read again on every call, so a role
         * change takes effect on the very next call.
         */
        private ServiceManager manager = ServiceManager.this;

        @Override
        public boolean lockProfile(boolean enable, String profileName) throws RemoteException
        {
            // Every primary-routed method repeats this check because primaryUnit stays null until
            // all bound units have connected and been ranked. A RemoteException thrown by the
            // service propagates to the caller unchanged.
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.lockProfile(enable,
                        profileName);
            return false;
        }

        @Override
        public void setEnabled(boolean enabled) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.setEnabled(enabled);
        }

        @Override
        public void setKeyMapping(int profile, int value)
                throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.setKeyMapping(profile, value);
        }

        @Override
        public void setDebug(boolean debug) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.setDebug(debug);
        }

        @Override
        public void setFlag(String flag, boolean enabled, int value) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                manager.primaryUnit.service.setFlag(flag, enabled, value);
            }
        }

        @Override
        public int sendConfig(Bundle config) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.sendConfig(config);
            // A missing primary yields 0, which the caller cannot tell apart from a service that
            // itself returned 0.
            return 0;
        }

        @Override
        public void setStringValue(String key, int code)
                throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.setStringValue(key, code);
        }

        @Override
        public void selectProfile(String profile) throws RemoteException
        {
            // Routed to selfUnit, not the primary. Because bindUnit sets selfUnit early, this can
            // reach a service once that unit's own connection has arrived, even before ranking.
            if ((manager.selfUnit != null)
                    && (manager.selfUnit.service != null))
                manager.selfUnit.service.selectProfile(profile);
        }

        /**
         * Synchronized on the stub, so saveConfig and loadConfig never run at the same time; the
         * other stub methods take no lock.
         */
        @Override
        public synchronized void saveConfig(Bundle config) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.saveConfig(config);
        }

        @Override
        public void setPriority(int priority) throws RemoteException
        {
            if ((manager.selfUnit != null)
                    && (manager.selfUnit.service != null))
                manager.selfUnit.service.setPriority(priority);
        }

        @Override
        public byte[] readData(int code) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.readData(code);
            }
            return null;
        }

        @Override
        public boolean isConnected() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.isConnected();
            }
            return false;
        }

        @Override
        public float getAxisValue(int profile,int code) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getAxisValue(profile,code);
            }
            return 0.0f;
        }
        @Override
        public int getCount() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getCount();
            }
            return 0;
        }

        @Override
        public ControllerConfig getDeviceState() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getDeviceState();
            return null;
        }

        @Override
        public Bundle[] getBundles(int code, Bundle config)
                throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getBundles(code, config);
            return null;
        }

        @Override
        public BaseDevice getSlotInfo(int slot) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getSlotInfo(slot);
            return null;
        }

        @Override
        public int getMappedKey(int scanCode, int keyCode)
                throws RemoteException
        {
            // Falls back to -1, unlike the other int queries here, which fall back to 0.
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getMappedKey(scanCode,
                        keyCode);
            return -1;
        }

        @Override
        public ChannelConfig getProfile(int code) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getProfile(code);
            return null;
        }

        @Override
        public AccEvent getMapping(int code) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getMapping(code);
            return null;
        }

        @Override
        public GyroEvent getButton(int code) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getButton(code);

            return null;
        }

        @Override
        public boolean hasProfile(String profilename) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.hasProfile(profilename);
            }
            return false;
        }

        @Override
        public boolean updateConfig(Bundle oldConfig, Bundle newConfig)
                throws RemoteException
        {
            // Uses exInputUnit, which differs from the primary when the primary reported itself
            // not connected during ranking.
            if ((manager.exInputUnit != null)
                    && (manager.exInputUnit.service != null))
                return manager.exInputUnit.service.updateConfig(oldConfig, newConfig);
            return false;
        }

        @Override
        public int getState(int id) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getState(id);
            return 0;
        }

        @Override
        public void reset() throws RemoteException
        {
            // Works on a copy so that units removed from the list by a disconnect or an unbind
            // during the remote calls do not disturb the loop. Null units and units without a
            // service are skipped.
            List list = new ArrayList();
            list.addAll(manager.units);

            for (ServiceUnit svcUnit : (List<ServiceUnit>) list) {
                if ((svcUnit != null) && (svcUnit.service != null)) {
                    svcUnit.service.reset();
                }
            }
        }

        @Override
        public BaseDevice[] getAllDevices() throws RemoteException
        {
            // Concatenates the devices of every unit in the current list order. Example: units
            // reporting 2 devices, null and 3 devices produce a 5-element array. With no devices
            // at all it returns an empty array, not null.
            List list = new ArrayList();

            List unitlist = new ArrayList();
            unitlist.addAll(manager.units);
            for (ServiceUnit svcUnit : (List<ServiceUnit>) unitlist){
                ControllerService service = svcUnit != null? svcUnit.service:null;
                if (service != null){
                    BaseDevice[] devices = service.getAllDevices();
                    if ((devices != null) && (devices.length > 0)) {
                        for (BaseDevice dev : devices)
                            list.add(dev);
                    }
                }
            }
            return (BaseDevice[])list.toArray(new BaseDevice[list.size()]);
        }

        @Override
        public void setLevel(int level)
        {
        }

        @Override
        public void setPriorityLevel(int level)
        {
        }

        @Override
        public void selectSlot(int slot) throws RemoteException
        {
            if ((manager.selfUnit != null)
                    && (manager.selfUnit.service != null))
                manager.selfUnit.service.selectSlot(slot);
        }

        @Override
        public String getName()
        {
            return null;
        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public boolean removeInfo(BaseDevice dev) throws RemoteException
        {
            // Device removal, like addition and update, goes to selfUnit, so it has no effect
            // until the app's own unit or the ranked primary is in place.
            if ((manager.selfUnit != null)
                    && (manager.selfUnit.service != null))
                return manager.selfUnit.service.removeInfo(dev);
            return false;
        }

        @Override
        public int getFlags() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getFlags();
            }
            return 0;
        }


        @Override
        public void updateInfo(BaseDevice dev) throws RemoteException
        {
            if ((manager.selfUnit != null)
                    && (manager.selfUnit.service != null))
                manager.selfUnit.service.updateInfo(dev);
        }

        @Override
        public int getCode(int profile) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getCode(profile);
            }
            return 0;
        }

        @Override
        public void removeSlot(int slot) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.removeSlot(slot);
        }

        @Override
        public void setTextOption(String profile, int value)
        {
        }

        @Override
        public int getSize() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getSize();
            }
            return 0;
        }

        @Override
        public void setMapping(int type, int profile)
        {
        }

        @Override
        public int[] getIds(int slot) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getIds(slot);
            }
            return null;
        }

        @Override
        public void clearSlot(int value)
        {
        }

        @Override
        public int[] getValues(int profile) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.getValues(profile);
            return null;
        }

        @Override
        public int getVersion() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getVersion();
            }
            return 0;
        }

        @Override
        public boolean isReady() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.isReady();
            }
            return false;
        }

        @Override
        public int getMode() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.getMode();
            }
            return 0;
        }

        @Override
        public boolean bindDevice(String identifier, String location, int mode, int state)
                throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.bindDevice(identifier,
                        location, mode, state);
            }
            return false;
        }

        @Override
        public boolean connect(InputEventParcel content, String byName,
                                  int value, int mode) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                return manager.primaryUnit.service.connect(content,
                        byName, value, mode);
            }
            return false;
        }

        @Override
        public boolean writeData(byte[] data)
        {
            return false;
        }

        @Override
        public void clearAll() throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                manager.primaryUnit.service.clearAll();
            }
        }

        @Override
        public synchronized void loadConfig(Bundle bundle) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                manager.primaryUnit.service.loadConfig(bundle);
        }

        @Override
        public void registerCallback(Callback callback)
        {
        }

        @Override
        public boolean addConnection(InputEventParcel parcel)
                throws RemoteException
        {
            // Uses supportUnit, which ranking moves away from the primary when the primary's
            // device config is inactive and another unit's config is active.
            if ((manager.supportUnit != null)
                    && (manager.supportUnit.service != null))
                return manager.supportUnit.service.addConnection(parcel);
            return false;
        }

        @Override
        public boolean addDevice(BaseDevice dev) throws RemoteException
        {
            if ((manager.selfUnit != null)
                    && (manager.selfUnit.service != null))
                return manager.selfUnit.service.addDevice(dev);
            return false;
        }

        @Override
        public void unregisterCallback(Callback callback)
        {
        }

        @Override
        public boolean submitEvent(int profile, int code, int value,
                                      long data) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
                return manager.primaryUnit.service.submitEvent(profile, code,
                        value, data);
            return false;
        }

        @Override
        public void setConnected(boolean flag) throws RemoteException
        {
            if ((manager.primaryUnit != null)
                    && (manager.primaryUnit.service != null))
            {
                manager.primaryUnit.service.setConnected(flag);
            }
        }

        @Override
        public void setAxisValue(int profile, int code, int value)
        {
        }

        RemoteStub()
        {}
    }

    /**
     * Forwards the callbacks of a service unit to the client callback.
     * Some callbacks are only forwarded for the primary or the self unit.
     */
    final class CallbackForwarder extends Callback.Stub
    {
        /**
         * The identity checks below compare against the manager's current role fields, so events
         * from a unit start or stop reaching the client as soon as its role changes.
         */
        private ServiceManager manager = ServiceManager.this;
        /**
         * Unit this forwarder was created for; it is compared by reference with primaryUnit or
         * selfUnit.
         */
        private ServiceUnit unit;


        public CallbackForwarder(ServiceUnit unit)
        {
            this.unit = unit;

        }

        @Override
        public void onAccEvents(AccEvent[] events)
        {
            if (this.manager.callback != null)
                this.manager.callback.onAccEvents(events);
        }

        @Override
        public void onDevicesUpdated(BaseDevice[] devices)
        {
            // Primary-only. Device lists from other units are dropped, and so are lists from every
            // unit before ranking assigns a primary.
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit)) {
                this.manager.callback.onDevicesUpdated(devices);
            }
        }

        @Override
        public void onChannelConfigs(ChannelConfig[] configs)
        {
            if (this.manager.callback != null)
                this.manager.callback.onChannelConfigs(configs);
        }

        @Override
        public void onInputEvent(int type, int value)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onInputEvent(type, value);
        }

        @Override
        public void onDeviceEvent(int type, int value, BaseDevice device)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onDeviceEvent(type, value, device);
        }

        @Override
        public void onMessage(int code, String text)
        {
            // Only the self unit's messages are forwarded, whereas most unit-specific events
            // follow the primary.
            if ((this.manager.callback != null) && (this.unit == this.manager.selfUnit))
                this.manager.callback.onMessage(code, text);
        }

        @Override
        public void onValues(int code, int[] values)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onValues(code, values);
        }

        @Override
        public void onDataReceived(Bundle bundle)
        {
            if (this.manager.callback != null)
                this.manager.callback.onDataReceived(bundle);
        }

        @Override
        public void onTextReceived(String text)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.selfUnit))
                this.manager.callback.onTextReceived(text);
        }

        @Override
        public void onStringValue(String text, int value)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onStringValue(text, value);
        }

        @Override
        public void onEnabledChanged(boolean enabled)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onEnabledChanged(enabled);
        }

        @Override
        public void onBitUpdates(BitUpdate[] updates)
        {
            if (this.manager.callback != null)
                this.manager.callback.onBitUpdates(updates);
        }

        @Override
        public void onGyroEvents(GyroEvent[] events)
        {
            if (this.manager.callback != null)
                this.manager.callback.onGyroEvents(events);
        }

        @Override
        public int getClientState()
        {
            if (this.manager.callback != null) {
                // Queries are answered by the client for every unit, not only for the primary.
                // With no client they fall back to 0, null or false.
                return this.manager.callback.getClientState();
            }
            return 0;
        }

        @Override
        public void onPrimaryState(int state)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onPrimaryState(state);
        }

        @Override
        public void onPrimaryData(Bundle bundle)
        {
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit))
                this.manager.callback.onPrimaryData(bundle);
        }

        @Override
        public int getClientMode()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.getClientMode();
            }
            return 0;
        }

        @Override
        public void onServiceState(int state)
        {
            if (this.manager.callback != null)
                this.manager.callback.onServiceState(state);
        }

        @Override
        public void onStatusChanged(Bundle bundle)
        {
            if (this.manager.callback != null)
                this.manager.callback.onStatusChanged(bundle);
        }

        @Override
        public String getClientName()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.getClientName();
            }
            return null;
        }

        @Override
        public void onConfigChanged(Bundle bundle)
        {
            if (this.manager.callback != null)
                this.manager.callback.onConfigChanged(bundle);
        }

        @Override
        public String getClientTag()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.getClientTag();
            }
            return null;
        }

        @Override
        public Bundle[] queryBundles(Bundle bundle)
        {
            if (this.manager.callback != null) {
                return this.manager.callback.queryBundles(bundle);
            }
            return null;
        }

        @Override
        public void onExtrasReceived(Bundle bundle)
        {
            if (this.manager.callback != null) {
                this.manager.callback.onExtrasReceived(bundle);
            }
        }

        @Override
        public boolean isClientEnabled()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.isClientEnabled();
            }
            return false;
        }

        @Override
        public void onNotification(Bundle bundle)
        {
            if (this.manager.callback != null)
                this.manager.callback.onNotification(bundle);
        }

        @Override
        public boolean isClientActive()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.isClientActive();
            }
            return false;
        }

        @Override
        public int[] getClientValues()
        {
            // Unlike the other queries, only the primary receives the client's values; every other
            // unit gets null.
            if ((this.manager.callback != null) && (this.unit == this.manager.primaryUnit)) {
                return this.manager.callback.getClientValues();
            }
            return null;
        }

        @Override
        public boolean isClientReady()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.isClientReady();
            }
            return false;
        }

        @Override
        public int getClientLevel()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.getClientLevel();
            }
            // With no client, the level falls back to 99 rather than to 0.
            return 99;
        }

        @Override
        public Bundle getClientBundle()
        {
            if (this.manager.callback != null) {
                return this.manager.callback.getClientBundle();
            }
            return null;
        }
    }

    static {
        // Filled once when the class loads. connect and isServicePackageInstalled query these
        // actions in this order, so units found under an earlier action come first in the matched
        // list.
        serviceActions = new ArrayList();
        serviceActions.add("com.nibiru.service");
        serviceActions.add("com.oppo.service");
        serviceActions.add("com.nibiru.telecom.service");
    }

    /**
     * One connection per bound unit. It records the outcome of the bind on that unit and triggers
     * ranking once no unit is left pending.
     */
    final class UnitConnection implements ServiceConnection
    {
        private ServiceManager manager = ServiceManager.this;
        private ServiceUnit unit;

        public UnitConnection(ServiceUnit u) {
            this.unit = u;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.error("ServiceConntection name: " + name.getPackageName());
            // asInterface returns null for a null binder; in that case the unit is marked failed
            // below.
            this.unit.service = ControllerService.Stub.asInterface(service);
            if (this.unit.service != null) {
                try {
                    // State 1 is set before the remote calls. If any of them throws, the catch
                    // resets the state to 0, and updateConnectionState then drops the unit.
                    this.unit.connState = 1;
                    // The forwarder is kept on the unit as link and registered with the service,
                    // so this unit's events reach the client through the role checks in
                    // CallbackForwarder.
                    this.unit.link = manager.new CallbackForwarder(this.unit);
                    this.unit.service.registerCallback(this.unit.link);
                    // The connected flag taken from this query later decides whether this unit can
                    // replace the primary as exInputUnit.
                    this.unit.connected = (this.unit.service.getCode(260) == 100);
                    this.unit.service.getName();
                    // The stored config may be null. Its isActive flag later decides which unit
                    // becomes the support unit.
                    this.unit.config = this.unit.service.getDeviceState();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    this.unit.connState = 0;
                }
            } else
            {
                this.unit.connState = 0;
            }
            // Ranking runs only when no unit is still pending and at least one unit remains. A
            // result of 0 means other binds are still outstanding, so this callback does nothing
            // more. A result of -1 sends no report from here.
            if (manager.updateConnectionState() == 1) {
                ServiceUnit primary = null;
                if ((manager.units != null) && (manager.units.size() != 0)) {
                    // Sorts units in place, highest score first, so index 0 becomes the primary.
                    // Example: units scoring 4 and 6 end up with the score-6 unit at index 0.
                    Collections.sort(manager.units, new UnitPriorityComparator());
                    primary = (ServiceUnit)manager.units.get(0);
                }
                manager.primaryUnit = primary;
                if (manager.primaryUnit == null) {
                    manager.notifyConnectionResult(false);
                } else {
                    // Role 1 marks the primary. The role checks below stop a later support or
                    // exInput assignment from overwriting it.
                    manager.primaryUnit.role = 1;
                    // selfUnit is kept as it is when bindUnit has already found the app's own
                    // package.
                    if (manager.selfUnit == null)
                        manager.selfUnit = manager.primaryUnit;
                    manager.supportUnit = manager.primaryUnit;
                    manager.exInputUnit = manager.primaryUnit;
                    Logger.debug("============ UNIT SORT RESULT ============= ");
                    // Walks the ranked list. exInputUnit moves to the first connected unit only
                    // while the current one is not connected. Example: a primary P with connected
                    // false and ranked units [P, A connected, B connected] gives A as exInputUnit,
                    // because once A holds the role the condition fails for B.
                    for (ServiceUnit u : (List<ServiceUnit>) manager.units) {
                        Logger.debug("UNIT SORT ORDER: " + u);
                        if ((manager.exInputUnit.connected == false) && (u.connected))
                        {
                            Logger.debug("SET EXINPUT UNIT: " + u);
                            manager.exInputUnit = u;
                            if (manager.exInputUnit.role != 1) {
                                manager.exInputUnit.role = 3;
                            }
                        }
                        // A null config on the current support unit blocks any switch, and a null
                        // config on u rules u out.
                        if ((manager.supportUnit.config != null)
                                && (manager.supportUnit.config.isActive() == false)
                                && (u.config != null) && (u.config.isActive()))
                        {
                            Logger.debug("SET SUPPORT UNIT: " + u);
                            manager.supportUnit = u;
                            if (manager.supportUnit.role != 1)
                                manager.supportUnit.role = 2;
                        }
                    }
                    Logger.debug("============ UNIT SORT RESULT ============= ");
                    manager.notifyConnectionResult(true);
                }
            }
        }

        /**
         * Drops this unit from units. Failure is reported only when this removal leaves no units,
         * and the role fields are not reassigned here.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            this.unit.connState = 0;
            if (this.manager.units != null) {
                this.manager.units.remove(this.unit);
            }
            if (manager.updateConnectionState() == -1) {
                manager.notifyConnectionResult(false);
            }
        }
    }

    /**
     * Sets up the empty unit list, the validator and the forwarding stub; nothing is bound until
     * connect is called.
     */
    ServiceManager(Context context, ControllerManager.ClientCallback callback,
            ControllerManager scheduler)
    {
        this.context = context;
        units = new ArrayList();
        localValidator = new PackageValidator(context);
        binderStub = new RemoteStub();
        this.callback = callback;
        this.scheduler = scheduler;
    }

    /**
     * Resolves activities for the action passed as packageName and returns an explicit launch
     * intent. An activity from the first recognised package is preferred over one from the second,
     * and null is returned when neither package matches. With a null context it skips resolution
     * and returns a bare intent for that action. When one package has several matching activities,
     * the last one in query order wins.
     */
    public static Intent findLaunchIntent(Context context, String packageName)
    {
        if (context == null) {
            return new Intent(packageName);
        }

        List results = context.getPackageManager().queryIntentActivities(
                new Intent(packageName), 0);
        if ((results == null) || (results.size() <= 0)) {
            return null;
        }

        Intent officialPlayIntent = null;
        Intent officialMainIntent = null;

        for (ResolveInfo info : (List<ResolveInfo>)results)
        {
            if ((info != null) && (info.activityInfo.packageName.equals("com.nibiru")))
            {
                officialMainIntent = new Intent(packageName);
                officialMainIntent.setComponent(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name));

                continue;
            } else if ((info != null) && (info.activityInfo.packageName.equals("com.nibiru.play")))
            {
                officialPlayIntent = new Intent(packageName);
                officialPlayIntent.setComponent(new ComponentName(info.activityInfo.packageName,info.activityInfo.name));
            }
        }
        if (officialMainIntent != null)
        {
            // Intent.FLAG_ACTIVITY_NEW_TASK is required to start an activity
            // from a non-activity context.
            officialMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return officialMainIntent;
        }
        if (officialPlayIntent != null)
        {
            officialPlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return officialPlayIntent;
        }
        return null;
    }

    /**
     * Releases one binding and removes the unit from units. A null unit, connection or context
     * only logs and leaves units unchanged. Synchronized on the manager, like setActiveUnit and
     * getUnits.
     */
    private synchronized void unbindUnit(ServiceUnit unit)
    {
        if (unit == null)
        {
            Log.e("Controller Kit", "unregister failed: cannot find service unit");
            return;
        }
        if (unit.serviceConnection == null) {
            Log.e("Controller Kit", "unregister failed: cannot find service connection");
            return;
        }
        if (context == null) {
            Log.e("Controller Kit", "unregister failed: connext is null");
            return;
        }
        context.unbindService(unit.serviceConnection);
        units.remove(unit);
    }

    /**
     * True as soon as any action in serviceActions resolves to at least one service.
     */
    public static boolean isServicePackageInstalled(Context context)
    {
        for (String action : (List<String>)serviceActions){
            // Stops at the first action that has a match. Unlike connect, it applies no package
            // filter and no validation.
            List services = context.getPackageManager().queryIntentServices(new Intent(action), 0);
            if ((services != null) && (services.size() > 0)){
                return true;
            }
        }
        return false;
    }

    /**
     * True when a driver (host) package is already installed (PushService then refuses install
     * and update messages for it).
     */
    public static boolean hasPreviousVersion(Context context)
    {
        return DriverChecker.findDriverPackage(context) != null;
    }

    /**
     * Registers the unit and starts an asynchronous bind whose outcome arrives later through
     * UnitConnection. It is called both from connect and from the background validation threads
     * that connect starts.
     */
    void bindUnit(ServiceUnit unit)
    {
        if (unit == null) {
            return;
        }
        // A package under this prefix counts as official, which adds one point to its score in
        // UnitPriorityComparator.
        if (unit.packageName.startsWith("com.nibiru"))
            unit.officialService = true;
        // The app's own package becomes selfUnit before binding, so self-routed calls target it
        // even when it ranks below another unit.
        if (TextUtils.equals(context.getPackageName(), unit.packageName))
            selfUnit = unit;
        if (context != null)
        {
            unit.serviceConnection = new UnitConnection(unit);
            // State 2 marks the bind as pending. updateConnectionState does not report success
            // while any unit stays in this state.
            unit.connState = 2;
            units.add(unit);

            Context ctx = context;
            String service = "com.nibiru.service";
            ComponentName component = new ComponentName(
                    unit.packageName,
                    unit.resolveInfo.serviceInfo.name);

            // The explicit component picks the service. The action and the packageName extra
            // travel with the intent to that service.
            Intent intent = new Intent(service);
            intent.setComponent(component);
            intent.putExtra("packageName", unit.packageName);
            // A false return means the platform made no binding, so the unit is removed at once
            // instead of being left pending forever.
            if (!ctx.bindService(intent, unit.serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.w(Logger.TAG, "BIND SERVICE FAILED: "
                        + unit.packageName);
                unit.serviceConnection = null;
                units.remove(unit);
            }
        }
    }

    /**
     * Prunes failed units (state 0) and classifies the rest: it returns -1 when none remain, 1
     * when every remaining unit is connected, and 0 while any unit is still pending. Example:
     * states [0, 1, 2] leave two units with one connected, so it returns 0. States [1, 1] return 1
     * and clear timeoutTask.
     */
    private int updateConnectionState()
    {
        int activeUnitCount = 0;
        List list = new ArrayList();
        list.addAll(units);
        // Iterates over a copy because failed units are removed from units inside the loop.
        for (ServiceUnit svcUnit : (List<ServiceUnit>) list) {
            if (svcUnit.connState == 0)
            {
                units.remove(svcUnit);
                continue;
            }
            if (svcUnit.connState == 1)
                activeUnitCount++;
        }
        if (units.size() == 0) {
            Log.e(Logger.TAG, "ALL SERVICE CONNECT FAILED");
            return -1;
        }
        if (units.size() == activeUnitCount) {
            Log.i(Logger.TAG, "SERVICE CONN SUCC: " + activeUnitCount);
            // Clearing the task here makes a timeout that fires later skip its failure report.
            timeoutTask = null;
            return 1;
        }
        return 0;
    }

    /**
     * Copies units because unbindUnit removes each unit from the list. The final clear also drops
     * any unit that unbindUnit's guards refused to unbind.
     */
    final void unbindAll()
    {
        if (units != null)
        {
            List list = new ArrayList();
            list.addAll(units);
            for (ServiceUnit svcUnit : (List<ServiceUnit>) list) {
                unbindUnit(svcUnit);
            }
        }
        units.clear();
    }

    /**
     * Lets the caller override a role by matching both package and service name; a null
     * serviceName never matches. The previous holder of the role is reset to role 0 only when it
     * is a different unit. Example: type 2 with unit B while supportUnit is A sets A's role to 0,
     * then makes B the supportUnit with role 2.
     */
    public final synchronized void setActiveUnit(String packageName, String serviceName, int type)
    {
        ServiceUnit foundUnit = null;
        if ((this.units != null) && (this.units.size() != 0)) {
            List list = new ArrayList();
            list.addAll(this.units);
            for (ServiceUnit svcUnit : (List<ServiceUnit>) list) {
                if ((svcUnit != null) && (svcUnit.packageName != null)
                        && (svcUnit.packageName.equals(packageName))
                        && (serviceName != null)
                        && (TextUtils.equals(serviceName, svcUnit.serviceName)))
                {
                    foundUnit = svcUnit;
                    break;
                }
            }
        }

        if (foundUnit == null) {
            Log.w("ServiceManager", "CANNOT FIND SERVICE UNIT: "
                    + packageName + ":" + serviceName);
            return;
        }

        // Any type other than 1, 2 or 3 leaves every role unchanged.
        switch (type)
        {
            case 1: // primary
                if (foundUnit != this.primaryUnit && this.primaryUnit != null)
                    this.primaryUnit.role = 0;
                this.primaryUnit = foundUnit;
                this.primaryUnit.role = 1;
                break;
            case 2: // support
                if (foundUnit != this.supportUnit && this.supportUnit != null)
                    this.supportUnit.role = 0;
                this.supportUnit = foundUnit;
                this.supportUnit.role = 2;
                break;
            case 3: // exInput
                if (foundUnit != this.exInputUnit && this.exInputUnit != null)
                    this.exInputUnit.role = 0;
                this.exInputUnit = foundUnit;
                this.exInputUnit.role = 3;
                break;
        }
    }

    /**
     * Posts the connection result to the client callback through the scheduler.
     */
    final void notifyConnectionResult(final boolean succ)
    {
        // With no scheduler the result is dropped. The callback is read when the task runs, so a
        // client cleared in between receives nothing. The value true is sent as 1 and false as 0.
        if (scheduler != null)
        {
            ServiceManager manager = this;
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    if (manager.callback != null) {
                        List snapshot = new ArrayList();
                        snapshot.addAll(manager.units);
                        manager.callback.onConnectionResult(succ ? 1 : 0);
                    }
                }
            });
        }
    }

    /**
     * Try to connect to service, it's async and return quickly.
     */
    final boolean connect(String packageName)
    {
        if (context == null) {
            Log.e("Controller Kit", "Why mContext is null?");
            return false;
        }

        // Remove previous units
        if (units.size() > 0) {
            // Releases the bindings and units left from any earlier call before searching again.
            unbindAll();
        }

        // Find service package.
        String serviceAction;
        List matchedUnits = new ArrayList();
        Iterator iterator = serviceActions.iterator();
        // Collects a unit for every service that resolves under every action, in action order. A
        // non-null packageName keeps only that package's services, while null keeps all of them. A
        // service that resolves under two actions yields two units.
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            serviceAction = (String) iterator.next();
            List services = context.getPackageManager().queryIntentServices(new Intent(serviceAction), 0);
            if ((services != null) && (services.size() > 0))
            {
                Iterator serviceIterator = services.iterator();
                while (serviceIterator.hasNext()) {
                    ResolveInfo info = (ResolveInfo) serviceIterator.next();
                    ServiceUnit unit = new ServiceUnit(serviceAction, info);
                    if ((packageName != null)
                            && (!TextUtils.equals(packageName,
                            unit.packageName)))
                        continue;
                    matchedUnits.add(unit);
                }
            }
        }
        Log.i(Logger.TAG, "match intents: " + matchedUnits.size());
        // With no matches and no client callback, the method carries on. Nothing is bound,
        // updateConnectionState returns -1, and the failure goes out through
        // notifyConnectionResult instead.
        if ((matchedUnits.size() == 0) && (callback != null)) {
            callback.onNoServiceFound();
            return false;
        }

        int conn_state;
        for (ServiceUnit u : (List<ServiceUnit>)matchedUnits)
        {
            // A unit that fails local validation is bound at once only when its package#signature
            // key appears in the stored pass list. Otherwise a background thread asks for
            // validation and binds the unit only when the result is 0.
            if (localValidator.validateService(u) == false)
            {
                Logger.error("NO PASS VALIDATION LOCAL: " + u);
                boolean isPassListContain;
                PackageValidator validator = localValidator;
                if ((u != null) && (validator.prefs != null)) {
                    String pkg = u.packageName;
                    String sign = validator.getSignatureHash(u.packageName);
                    // The key is the package name, a '#', then the signature hash; it is looked
                    // for inside the stored pass list string.
                    String passkey = pkg + "#" + sign;
                    String passlist = validator.prefs.getString("passlist", "");
                    isPassListContain = ((passlist != null) && (passlist.contains(passkey)));
                }
                else {
                    isPassListContain = false;
                }
                // Not in the pass list: validate in the background and bind when it passes.
                final ServiceUnit unit;
                if (isPassListContain == false) {
                    unit = u;
                    // This bind may happen after the state check below, so such a unit can be
                    // missing from this call's result and is only picked up by later connection
                    // callbacks.
                    Thread t = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            if ((localValidator != null) && (unit != null)
                                    && (localValidator.requestValidation(unit) == 0)) {

                                bindUnit(unit);
                            }
                        }
                    };
                    t.start();
                    continue;
                }
            }
            bindUnit(u);
        }

        // Binding is asynchronous, so right after the loop the units are usually still pending and
        // this returns 0. A result of -1 means every bind failed, and 1 means every remaining unit
        // had already connected.
        conn_state = updateConnectionState();
        if (conn_state == -1)
        {
            notifyConnectionResult(false);
            return false;
        }
        if (conn_state == 1) {
            notifyConnectionResult(true);
            return true;
        }

        // The timeout is posted once per pending period. After 5000 ms it reports failure only if
        // no units remain and success has not cleared timeoutTask in the meantime; units still
        // pending at that point produce no report.
        if (timeoutTask == null)
        {
            final ServiceManager manager = this;
            timeoutTask = new Runnable()
            {
                @Override
                public void run()
                {
                    if ((manager.updateConnectionState() == -1)
                            && (manager.timeoutTask != null)) {
                        manager.notifyConnectionResult(false);
                    }
                    // Cleared so that a later connect can post a new timeout.
                    manager.timeoutTask = null;
                }
            };
            if (scheduler != null) {
                scheduler.postDelayed(this.timeoutTask, 5000);
            }
        }
        // true here means binding started, not that any service is connected; the real outcome
        // arrives through onConnectionResult.
        return true;
    }

    final RemoteStub getBinderStub()
    {
        return binderStub;
    }

    /**
     * Counts pending units as well as connected ones.
     */
    final boolean hasUnits()
    {
        return units.size() > 0;
    }

    /**
     * Returns a new list, so callers can neither change units nor see later additions.
     */
    public final synchronized List getUnits()
    {
        List list = new ArrayList();
        list.addAll(units);
        return list;
    }

}
