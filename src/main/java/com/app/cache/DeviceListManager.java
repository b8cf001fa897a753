/*
 * Keeps the local device store in step with a remote controller service, assigns player orders,
 * and pushes the merged list back to the service. refreshDeviceList is the central path: it
 * fetches the service's devices, merges them with the cached list in combineDeviceLists (which may
 * renumber orders), removes placeholders, stores the result, updates the manager's device flag,
 * optionally syncs, and dispatches a state event. When the service is not ready, lookups read the
 * store directly. KeymapSyncTask runs on its own thread and fills keyMap and attachKeyMap under
 * the shared LOCK.
 */
package com.app.cache;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.InputDevice;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class DeviceListManager {
    /**
     * Static, so it is shared by every instance; KeymapSyncTask holds it while merging into keyMap
     * and attachKeyMap.
     */
    static final Object LOCK = new Object();

    ControllerManager manager;
    private DeviceStore deviceStore;

    /**
     * Created lazily by KeymapSyncTask with 256 entries, where -1 means no mapping.
     */
    int[] keyMap = null;
    //附加keymap
    int[] attachKeyMap = null;

    public DeviceListManager(ControllerManager manager) {
        this.manager = manager;
        deviceStore = DeviceStore.getInstance();
    }

    /**
     * With the service ready, the player's device comes from the service and null is returned when
     * the service has none; a RemoteException is rethrown as ControllerException. Otherwise the
     * store's device for that player is wrapped without a null check.
     */
    public final ControllerDevice getDeviceForPlayer(int i) throws ControllerException {
        BaseDevice device;
        if (manager != null && manager.isServiceReady()) {
            try {
                // API 0x104 and later query bundles with code 38 and a "player" extra and use only
                // the first bundle; older services answer through getSlotInfo.
                if (manager.apiVersion >= 0x104) {
                    Bundle extras = new Bundle();
                    extras.putInt("player", i);
                    Bundle[] bundles = manager.remote.getBundles(38, extras);
                    if (bundles != null && bundles.length > 0) {
                        device = new BaseDevice(bundles[0]);
                    } else {
                        device = null;
                    }
                } else {
                    device = manager.remote.getSlotInfo(i);
                }
                if (device == null) return null;
                return new ControllerDevice(device);
            } catch (RemoteException e) {
                throw new ControllerException(e.getMessage());
            }
        } else {
            device = deviceStore.getDevice(i);
            return new ControllerDevice(device);
        }
    }

    /**
     * Refreshes first (syncing, with no device, so no state event is dispatched), then builds a
     * new list. The refresh returns early when the manager is disabled or locked, and this method
     * still goes on to build the list.
     */
    public final List getDeviceList() {
        List devices = new ArrayList<BaseDevice>();
        refreshDeviceList(true, null);
        if (manager.isServiceReady() && manager.remote != null) {
            try {
                // Query code 45 is a separate request from the code 37 used by refreshDeviceList.
                // Placeholders are left out of the returned list.
                Bundle[] bundles = manager.remote.getBundles(45, null);
                if (bundles != null) {
                    for (int i = 0; i < bundles.length; i++) {
                        BaseDevice localDevice = new BaseDevice(bundles[i]);
                        if (!DeviceStore.isPlaceholder(localDevice)) devices.add(localDevice);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The fallback device is added only on the service path and only when no
            // non-placeholder device came back, including when the query threw.
            if (devices.size() == 0
                    && deviceStore != null
                    && DeviceStore.hasFallbackDevice()) {
                devices.add(DeviceStore.createFallbackDevice());
            }
        } else {
            devices.addAll(deviceStore.getDevices());
        }
        return devices;
    }

    /**
     * Sorts the given list in place and numbers every entry. With sync set, syncDevicesToService
     * sends the store's list, not this one, so the new orders reach the service only through
     * objects the store also holds.
     */
    public final void reallocateOrders(List devices, boolean sync) {
        if (devices == null) {
            return;
        }
        Logger.error("RE-ALLOCATE PLAYER ORDER");
        // After sorting by connect time, orders become 1..n. For example, three devices get 1, 2 and 3.
        ConfigStore.sortListByConnectTime(devices);
        Iterator iterator = devices.iterator();
        int order = 1;
        while (iterator.hasNext()) {
            ((BaseDevice) iterator.next()).setOrder(order);
            order++;
        }
        if (sync) syncDevicesToService();
    }

    /**
     * Does nothing while the manager is disabled or locked. In legacy mode the service's non-null
     * devices replace the cache outright and no change is flagged; otherwise combineDeviceLists
     * merges the two lists. Storing happens before syncing and notifying, because both of those
     * read the store.
     */
    @SuppressWarnings("unchecked")
    public final void refreshDeviceList(boolean sync, BaseDevice device) {
        BaseDevice[] deviceList = null;
        if (manager != null && (!manager.enabled || manager.isLocked()))
            return;

        // Snapshot of the store before this refresh, used for placeholder cleanup and logging.
        List cachedList = deviceStore.getDevices();
        if (manager.isServiceReady()) {
            deviceList = fetchServiceDevices();
        } else sync = false;
        ChangeFlag flag = new ChangeFlag();
        List mergedList = new ArrayList<BaseDevice>();
        if (!ControllerManager.legacyMode) {
            mergedList = combineDeviceLists(deviceList, cachedList, flag);
        } else if (deviceList != null) {
            for (BaseDevice d : deviceList) {
                if (d != null) {
                    mergedList.add(d);
                }
            }
        }
        ConfigStore.sortList(mergedList);
        Logger.verbose("REFRESH LIST: " + cachedList.size() + ":" + mergedList.size() + " haschanged: " + flag.changed);
        // Triggers a UI refresh once any device is present while the UI is not yet ready.
        if (mergedList.size() > 0 && manager != null && !manager.uiReady) {
            manager.refreshUi();
        }
        // A placeholder is removed only when the list has more than one entry, so a list holding
        // just the placeholder keeps it.
        if (cachedList.size() > 1 && hasPlaceholderDevice(cachedList)) {
            cachedList.remove(DeviceStore.getPlaceholderDevice());
        }
        if (mergedList.size() > 1 && hasPlaceholderDevice(mergedList)) {
            mergedList.remove(DeviceStore.getPlaceholderDevice());
        }
        // The device flag below is set from the connected count after this store update.
        deviceStore.updateDevices(mergedList);
        if (DeviceStore.getConnectedCount() > 0) {
            manager.updateDeviceFlag(true);
        } else {
            manager.updateDeviceFlag(false);
        }
        if (sync) {
            syncDevicesToService();
        }
        // Called after the store update so that the address lookup finds the freshly stored object
        // and its current order.
        notifyDeviceStateChanged(device);
        // When nothing is connected, the auto connector is stopped, but only if it is idle.
        if (DeviceStore.getConnectedCount() == 0 && manager != null) {
            if (manager.autoConnector != null && manager.autoConnector.isIdle()) {
                manager.autoConnector.stop();
            }
        }
    }

    /**
     * Null does nothing. Otherwise the stored device with the same address replaces the argument;
     * if several match, the last one wins. Status 1 counts as connected: a connected device
     * missing from the store only logs a warning, while a missing non-connected one is still
     * dispatched with the argument's own order and status.
     */
    private void notifyDeviceStateChanged(BaseDevice device) {
        Logger.verbose("NOTIFY DEVICE STATE CHANGED: " + device);
        BaseDevice targetDevice = device;
        if (targetDevice != null) {
            List deviceList = deviceStore.getDevices();
            boolean isConnected = targetDevice.getStatus() == 1;
            boolean deviceFound = false;
            for (Object d : deviceList) {
                BaseDevice currentDevice = (BaseDevice) d;
                if (currentDevice != null && TextUtils.equals(currentDevice.getAddress(), targetDevice.getAddress())) {
                    deviceFound = true;
                    targetDevice = currentDevice;
                }
            }
            if (isConnected && !deviceFound) {
                Logger.warn("STRANGE: conn device not in the list");
            } else manager.dispatchEvent(manager.new DeviceStateEvent(targetDevice.getOrder(), targetDevice.getStatus(), targetDevice));
        }
    }

    /**
     * False for a null or empty list; true as soon as any element is a placeholder.
     */
    private static boolean hasPlaceholderDevice(List devices) {
        if (devices != null && devices.size() > 0) {
            Iterator iterator = devices.iterator();
            while (iterator.hasNext()) {
                if (DeviceStore.isPlaceholder((BaseDevice) iterator.next())) return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no manager or no remote. Bundle query 37 leaves null slots for
     * null bundles, and callers skip those. getAllDevices is tried only when the query returned no
     * bundles, not when it threw.
     */
    private BaseDevice[] fetchServiceDevices() {
        BaseDevice[] deviceArray = null;
        if (manager != null) {
            if (manager.remote == null) {
                return null;
            }
            int apiVersion = manager.apiVersion;
            ServiceManager.RemoteStub stub = manager.remote;
            if (manager.isServiceReady()) {
                try {
                    Bundle[] bundles = stub.getBundles(37, null);
                    if (bundles != null && bundles.length > 0) {
                        deviceArray = new BaseDevice[bundles.length];
                        for (int index = 0; index < bundles.length; index++) {
                            if (bundles[index] != null) {
                                deviceArray[index] = new BaseDevice(bundles[index]);
                            }
                        }
                    }
                    if (deviceArray == null) {
                        deviceArray = stub.getAllDevices();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // With a manager and remote present, a failed query gives an empty array rather than
            // null.
            if (deviceArray == null) {
                deviceArray = new BaseDevice[0];
            }
        }
        return deviceArray;
    }

    /**
     * Sends command 47 carrying a "devicelist" bundle that holds one nested bundle per address,
     * keyed by that address. For example, store [A, placeholder, B] gives addr = [A, null, B] and
     * device_len 3, since addresses stay at their list positions and placeholder slots stay null.
     */
    private void syncDevicesToService() {
        if (manager == null) {
            return;
        }
        ServiceManager.RemoteStub stub = manager.remote;
        if (manager.isServiceReady()) {
            StickCommand cmd = new StickCommand(47);
            Bundle bundle = new Bundle();
            List devices = deviceStore.getDevices();
            String[] addresses = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                if (!DeviceStore.isPlaceholder((BaseDevice) devices.get(i))) {
                    addresses[i] = ((BaseDevice) devices.get(i)).getAddress();
                    bundle.putBundle(((BaseDevice) devices.get(i)).getAddress(), ((BaseDevice) devices.get(i)).toBundle());
                    Logger.verbose("TEST SYNC TO SERVICE: " + ((BaseDevice) devices.get(i)).getName() + " " + ((BaseDevice) devices.get(i)).getOrder());
                }
            }
            bundle.putInt("device_len", devices.size());
            bundle.putStringArray("addr", addresses);
            cmd.getBundle().putBundle("devicelist", bundle);
            try {
                stub.sendConfig(cmd.copyBundle());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False for a null or empty list or a missing manager. True when any order is zero or
     * negative, or when two devices share an order from 1 to 15; orders of 16 and above are not
     * tracked. Outside firstPosition mode, orders must also cover 1..n: orders 1 and 3 on two
     * devices leave slot 2 empty, so it returns true.
     */
    private boolean needsReallocation(List list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        if (manager == null) {
            return false;
        }
        int[] playerSlots = new int[16];
        Arrays.fill(playerSlots, 0);
        for (Object deviceObj : list) {
            BaseDevice device = (BaseDevice) deviceObj;
            if (device.getOrder() <= 0) {
                return true;
            }
            int order = device.getOrder();
            if (order > 0 && order < playerSlots.length) {
                if (playerSlots[order] > 0) {
                    return true;
                }
                playerSlots[order] = 1;
            }
        }
        if (!manager.firstPosition) {
            int listSize = list.size();
            for (int i = 1; i <= listSize; i++) {
                if (playerSlots[i] == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Merges the service array with the cached list. Service devices not yet cached come first and
     * mark a change. A cached device present in both lists is kept once, as the cached object, and
     * takes the service's connect time and order in place. A non-generic cached device missing
     * from the service is dropped and marks a change. A generic cached device is dropped only when
     * its input device is gone. Orders are then reassigned when they are invalid or anything
     * changed.
     */
    private List combineDeviceLists(BaseDevice[] deviceArray, List deviceList, ChangeFlag changeFlag) {
        int counter = 0;
        List result = new ArrayList<BaseDevice>();
        BaseDevice currentDevice;
        Iterator iterator;
        if (deviceArray != null) {
            Logger.debug("TEST COMBINE SERVICE SIZE: " + deviceArray.length);
            for (int j = 0; j < deviceArray.length; j++) {
                currentDevice = deviceArray[j];
                if (currentDevice != null) Logger.debug("TEST COMBINE SERVICE: " + currentDevice.getName() + " order: " + currentDevice.getOrder() + " time: " + currentDevice.getConnectTime());
            }
        }
        if (deviceList != null) {
            Logger.warn("TEST COMBINE SDK SIZE: " + deviceList.size());
            iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                currentDevice = (BaseDevice) iterator.next();
                Logger.warn("TEST COMBINE SDK: " + currentDevice.getName() + " order: " + currentDevice.getOrder() + " time: " + currentDevice.getConnectTime());
            }
        }

        // Holds the service devices that survived filtering; cached devices are matched against
        // this list, not the raw array.
        List serviceList = new ArrayList<BaseDevice>();
        if (deviceArray != null && deviceArray.length > 0) {
            int deviceCount = deviceArray.length;
            for (; counter < deviceCount; counter++) {
                currentDevice = deviceArray[counter];
                // Null entries, and generic "gen" addresses other than "gen:exsdk" once InputDevice
                // has no device for their id, are dropped.
                if (currentDevice == null || currentDevice.getAddress() != null && currentDevice.getAddress().startsWith("gen") && !currentDevice.getAddress().startsWith("gen:exsdk") && InputDevice.getDevice(currentDevice.getDeviceId()) == null) {
                    // null entry, or generic device whose input device is gone: skipped
                } else {
                    // Devices already cached are not added here; they are added later through
                    // their cached object, so an address present in both lists appears once.
                    if (findDeviceByAddress(deviceList, currentDevice.getAddress()) == null) {
                        result.add(currentDevice);
                        changeFlag.changed = true;
                    }
                    serviceList.add(currentDevice);
                }
            }
        }

        if (deviceList != null && deviceList.size() > 0) {
            for (Object deviceObj : deviceList) {
                currentDevice = (BaseDevice) deviceObj;
                BaseDevice matchingDevice = findDeviceByAddress(serviceList, currentDevice.getAddress());
                if (currentDevice != null && (!currentDevice.getAddress().startsWith("gen") || currentDevice.getAddress().startsWith("gen:exsdk"))) {
                    if (matchingDevice == null) {
                        changeFlag.changed = true;
                        continue;
                    }
                } else if (currentDevice != null && InputDevice.getDevice(currentDevice.getDeviceId()) == null) {
                    continue;
                }
                if (matchingDevice != null && currentDevice != null) {
                    // A change is flagged only when both time and order differ. Cached time 100,
                    // order 2 against service time 100, order 1 is not flagged, yet the order
                    // still becomes 1 below.
                    if (currentDevice.getConnectTime() != matchingDevice.getConnectTime() && currentDevice.getOrder() != matchingDevice.getOrder()) {
                        changeFlag.changed = true;
                    }
                    currentDevice.setConnectTime(matchingDevice.getConnectTime());
                    currentDevice.setOrder(matchingDevice.getOrder());
                    Logger.verbose("set device connect time: " + currentDevice.getName() + " connect time: " + currentDevice.getConnectTime());
                }
                result.add(currentDevice);
            }
        }

        // firstPosition mode keeps existing orders and fills only unassigned connected devices;
        // the other mode renumbers 1..n by connect time. Sync is off here because
        // refreshDeviceList syncs after storing.
        if (needsReallocation(result) || changeFlag.changed) {
            if (manager.firstPosition) {
                reallocateOrdersFirstPosition(result);
            } else {
                reallocateOrders(result, false);
            }
        }

        Logger.error("TEST DEVICE LIST CHANGED: " + changeFlag.changed);
        iterator = result.iterator();
        while (iterator.hasNext()) {
            currentDevice = (BaseDevice) iterator.next();
            Logger.error("TEST COMB POST ALLOC: " + currentDevice.getName() + " ORDER: " + currentDevice.getOrder() + " TIME: " + currentDevice.getConnectTime());
        }

        return result;
    }

    /**
     * Mutable holder that lets combineDeviceLists report a change alongside its returned list.
     */
    final class ChangeFlag {
        public boolean changed = false;
    }

    /**
     * Returns the first device whose address equals the given one under TextUtils.equals, where
     * two nulls count as equal. Returns null for a null or empty list or when nothing matches.
     */
    private static BaseDevice findDeviceByAddress(List devices, String address) {
        if (devices != null) {
            if (devices.size() == 0) {
                return null;
            }
            Iterator deviceIterator = devices.iterator();
            while (deviceIterator.hasNext()) {
                BaseDevice device = (BaseDevice) deviceIterator.next();
                if (TextUtils.equals(device.getAddress(), address)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Loads the game keymap and merges it into keyMap, and the attach keymap into attachKeyMap,
     * filling only entries that are still unset. A null load leaves both untouched. Existing
     * mappings win: keyMap[96] = -1 with loaded 99 becomes 99, while keyMap[96] = 100 stays 100.
     */
    final class KeymapSyncTask implements Runnable {
        private DeviceListManager owner = DeviceListManager.this;

        @Override
        public final void run() {
            int[] loadedKeymap = KeymapLoader.loadGameKeymap(manager.getContext());
            if (loadedKeymap == null) return;
            // Loading happens outside the lock; only the merge is serialized against other runs.
            synchronized (LOCK) {
                int[] loadedAttachKeymap = KeymapLoader.attachKeymap;
                if (keyMap == null) {
                    keyMap = new int[256];
                    Arrays.fill(keyMap, -1);
                }
                if (attachKeyMap == null) {
                    attachKeyMap = new int[256];
                    Arrays.fill(attachKeyMap, -1);
                }
                // The loaded arrays are read at every index of the 256-entry maps.
                for (int idx = 0; idx < keyMap.length; ++idx) {
                    if (keyMap[idx] < 0 && loadedKeymap[idx] >= 0) {
                        keyMap[idx] = loadedKeymap[idx];
                        Logger.info("ADD STD KEYMAP: " + idx + "->" + keyMap[idx]);
                    }
                    if (attachKeyMap != null && idx < attachKeyMap.length)
                        if (attachKeyMap[idx] < 0 && loadedAttachKeymap[idx] >= 0) {
                            attachKeyMap[idx] = loadedAttachKeymap[idx];
                            Logger.info("ADD ATTACH KEYMAP: " + idx + "->" + attachKeyMap[idx]);
                        }
                }
            }
        }

    }

    /**
     * Each call starts a new thread; concurrent runs still merge one at a time through LOCK.
     */
    public final void startKeymapSync() { (new Thread(new KeymapSyncTask())).start(); }
    
    /**
     * Sorts by connect time, then gives each connected (status 1) device that has no order yet the
     * lowest order from 1 to 127 that no device in the list holds. Devices that already have an
     * order, or are not connected, keep theirs.
     */
    private void reallocateOrdersFirstPosition(List deviceList){
        if (deviceList == null){
            return;
        }
        Logger.error("RE-ALLOCATE PLAYER ORDER 2 FIRST POS");
        ConfigStore.sortListByConnectTime(deviceList);
        for (Object deviceObj : deviceList){
            BaseDevice device = (BaseDevice) deviceObj;
            if (device.getOrder() > 0 || device.getStatus() != 1) {
                Logger.verbose("NO ALLOC: " + device.getName() + " ORDER: "
                        + device.getOrder() + " List size: " + deviceList.size());
            }else {
                int order = 1;
                if (deviceList != null && deviceList.size() != 0){
                    // The taken slots are rebuilt for each device, so an order just assigned is
                    // seen by the next one: orders [2, 0, 0] with all devices connected become 2,
                    // 1, 3 in sorted order.
                    int[] playerSlots = new int[0x80];
                    Arrays.fill(playerSlots, 0);
                    for (Object otherObj : deviceList){
                        BaseDevice other = (BaseDevice) otherObj;
                        if (other.getOrder() > 0){
                            playerSlots[other.getOrder()] = 1;
                        }
                    }
                    for (int i = 1; i < playerSlots.length; ++i) {
                        if (playerSlots[i] <= 0) {
                            order = i;
                            break;
                        }
                    }
                }
                Logger.verbose("ALLOC: " + device.getName() + " ORDER: " + order + " List size: " + deviceList.size());
                device.setOrder(order);
            }
        }
    }

    /**
     * Releases the player slot of every assigned device in the store through the manager, using
     * each device's order.
     */
    final void restoreAutoDevices() {
        List devices = deviceStore.getDevices();
        if (devices != null && devices.size() > 0) {
            for (Object obj : devices) {
                BaseDevice dev = (BaseDevice) obj;
                if ((dev != null) && dev.isAssigned()) {
                    manager.releasePlayer(dev.getOrder());
                }
            }
        }
    }

    public final boolean hasConnectedDevices() {
        return DeviceStore.getConnectedCount() > 0;
    }
}
