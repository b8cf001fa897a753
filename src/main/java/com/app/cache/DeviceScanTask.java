/*
 * Refreshes what the manager knows about input devices. It asks the input handler to scan, has the
 * device tracker refresh its list, then rebuilds the handler's name-to-id map from the system's
 * current input devices. Each owner field is null-checked, so the task does nothing for a part
 * that is not set.
 */
package com.app.cache;

import android.view.InputDevice;

import java.util.Hashtable;
import java.util.Map;

final class DeviceScanTask implements Runnable {
    
    private ControllerManager owner;
    
    DeviceScanTask(ControllerManager owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        if (owner.inputHandler != null) {
            owner.inputHandler.scanDevices();
        }
        if (owner.deviceTracker != null) {
            owner.deviceTracker.refreshDeviceList(false, null);
        }
        
        if (owner.inputHandler != null) {
            InputEventHandler deviceManager = owner.inputHandler;
            // The new map is filled first and swapped in under the lock, so code synchronized on
            // deviceIdsByName never sees a half-built map.
            Map<String, Integer> latestDeviceNameMappings = new Hashtable<String, Integer>();
            synchronized (deviceManager.deviceIdsByName) {
                int[] deviceIds = InputDevice.getDeviceIds();
                for (int id : deviceIds) {
                    InputDevice device = InputDevice.getDevice(id);
                    if (device != null) {
                        String name = device.getName();
                        // If two devices share a name, the later id in getDeviceIds order
                        // overwrites the earlier one.
                        latestDeviceNameMappings.put(name, id);
                    }
                }
                deviceManager.deviceIdsByName.clear();
                deviceManager.deviceIdsByName.putAll(latestDeviceNameMappings);
            }
            
        }
    }
}
