/*
 * Builds a BaseDevice from an Android InputDevice. It fills in the key, name and id, a fixed type
 * of 512, and non-remote, unpaired flags, and it adopts the given DeviceState and its value when
 * one is passed.
 */
package com.app.cache;

import android.view.InputDevice;


public class VirtualDevice extends BaseDevice {
    
    public VirtualDevice(InputDevice device, DeviceState state) {
        // Returns with fields at their defaults when there is no input device.
        if (device == null) {
            return;
        }
        // Example: name "Pad" with id 7 gives key "gen:Pad:7".
        key = buildKey(device.getName(), device.getId());
        name = device.getName();
        deviceType = 512;
        isRemote = false;
        isPaired = false;
        id = device.getId();
        // With a null state the inherited state fields keep their defaults.
        if (state != null) {
            this.state = state;
            stateValue = state.getValue();
        }
    }

    public static String buildKey(String name, int id) {
        return "gen" + ":" + name + ":" + id;
    }
}
