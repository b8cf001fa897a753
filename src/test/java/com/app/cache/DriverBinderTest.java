package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.app.stubs.StandInDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriverBinderTest {

    /** A binder with no local interface, so asInterface hands out the marshalling Proxy. */
    static IBinder remote(final IBinder real) {
        // Forwarding through real.transact makes the real stub unparcel the arguments, while the
        // null local interface forces callers onto the proxy.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return real.transact(code, data, reply, flags);
            }
        };
    }

    static class RecordingCallback extends Callback.Stub {
        final List<BitUpdate> keys = new ArrayList<BitUpdate>();
        final List<ChannelConfig> sticks = new ArrayList<ChannelConfig>();

        /**
         * Each array element becomes its own entry, kept in arrival order.
         */
        @Override public void onBitUpdates(BitUpdate[] u) { for (BitUpdate b : u) keys.add(b); }
        @Override public void onChannelConfigs(ChannelConfig[] c) { for (ChannelConfig x : c) sticks.add(x); }
        @Override public void onAccEvents(AccEvent[] e) {}
        @Override public void onDevicesUpdated(BaseDevice[] d) {}
        @Override public void onInputEvent(int t, int v) {}
        @Override public void onDeviceEvent(int t, int v, BaseDevice d) {}
        @Override public void onMessage(int c, String t) {}
        @Override public void onValues(int c, int[] v) {}
        @Override public void onDataReceived(Bundle b) {}
        @Override public void onTextReceived(String t) {}
        @Override public void onStringValue(String t, int v) {}
        @Override public void onEnabledChanged(boolean e) {}
        @Override public void onGyroEvents(GyroEvent[] e) {}
        @Override public int getClientState() { return 0; }
        @Override public void onPrimaryState(int s) {}
        @Override public void onPrimaryData(Bundle b) {}
        @Override public int getClientMode() { return 0; }
        @Override public void onServiceState(int s) {}
        @Override public void onStatusChanged(Bundle b) {}
        @Override public String getClientName() { return null; }
        @Override public void onConfigChanged(Bundle b) {}
        @Override public String getClientTag() { return null; }
        @Override public Bundle[] queryBundles(Bundle b) { return null; }
        @Override public void onExtrasReceived(Bundle b) {}
        @Override public boolean isClientEnabled() { return false; }
        @Override public void onNotification(Bundle b) {}
        @Override public boolean isClientActive() { return false; }
        @Override public int[] getClientValues() { return null; }
        @Override public boolean isClientReady() { return false; }
        @Override public int getClientLevel() { return 0; }
        @Override public Bundle getClientBundle() { return null; }
    }

    @Test
    public void devicesAndInputCrossTheBinder() throws Exception {
        StandInDriver driver = new StandInDriver();
        ControllerService service = ControllerService.Stub.asInterface(remote(driver));
        // A different object shows the service reached here is a proxy, not the driver itself.
        assertTrue(service != (Object) driver);

        RecordingCallback callback = new RecordingCallback();
        // The callback is wrapped the same way, so calls from the driver to the client are
        // marshalled too.
        service.registerCallback(Callback.Stub.asInterface(remote(callback)));
        driver.connectPad("aa:01", "Pad A", 7, 1, null);
        driver.connectPad("aa:02", "Pad B", 8, 2, null);

        BaseDevice[] devices = service.getAllDevices();
        assertEquals(2, devices.length);
        // The second entry is Pad B, with the order 2 and device id 8 given to connectPad.
        assertEquals("aa:02", devices[1].getAddress());
        assertEquals(2, devices[1].getOrder());
        assertEquals(1, devices[1].getStatus());
        assertEquals(8, devices[1].getDeviceId());
        assertEquals(2, service.getBundles(45, null).length);

        // Both calls deliver before returning, so the callback lists are filled in time for the
        // asserts without any wait.
        driver.pressKey(2, 96);
        driver.moveStick(1, 0.5f, -1f, 0.25f, 0f);
        // Equality leaves out the event time, so a freshly built BitUpdate(0, 96, 2) matches
        // player 2's press of key 96.
        assertEquals(new BitUpdate(0, 96, 2), callback.keys.get(0));
        ChannelConfig frame = callback.sticks.get(0);
        assertEquals(1, frame.getPlayerOrder());
        // A zero delta requires the axis values to cross the parcel exactly unchanged.
        assertEquals(0.5f, frame.getAxis(0), 0f);
        assertEquals(-1f, frame.getAxis(1), 0f);
        assertEquals(0.25f, frame.getAxis(2), 0f);
    }
}
