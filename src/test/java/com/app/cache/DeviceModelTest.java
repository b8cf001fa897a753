/*
 * Unit tests for the device model: DeviceStore's player list and its placeholder, the two
 * BaseDevice comparators, and BitUpdate equality. pad builds a BaseDevice from a Bundle holding
 * address, order and status, and timed also sets a connect time. DeviceStore is a singleton with
 * static counts, so the store test first calls updateDevices(null) to reset it.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    private static BaseDevice pad(String address, int order, int status) {
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putInt("order", order);
        b.putInt("status", status);
        return new BaseDevice(b);
    }

    @Test
    public void storeKeepsPlayersPlaceholderAndConnectedCount() {
        DeviceStore store = DeviceStore.getInstance();
        // A null list leaves the store with one placeholder device and no connected pads.
        store.updateDevices(null);
        List empty = store.getDevices();
        assertEquals(1, empty.size());
        assertTrue(DeviceStore.isPlaceholder((BaseDevice) empty.get(0)));
        assertTrue(DeviceStore.hasFallbackDevice());
        assertTrue(DeviceStore.isPlaceholder(DeviceStore.createFallbackDevice()));
        assertEquals(0, DeviceStore.getConnectedCount());

        List list = new ArrayList();
        list.add(pad("aa:01", 1, 1));
        list.add(pad("aa:02", 2, 0));
        // Only the first pad has status 1, so one counts as connected; getDevice looks devices up
        // by order.
        store.updateDevices(list);
        assertFalse(DeviceStore.hasFallbackDevice());
        assertEquals("aa:02", store.getDevice(2).getAddress());
        // No device has order 3, so the lookup returns null.
        assertNull(store.getDevice(3));
        assertEquals(1, DeviceStore.getConnectedCount());
        // the caller's copy does not change the store
        store.getDevices().clear();
        assertEquals(2, store.getDevices().size());
        // Repeated calls return the same placeholder instance.
        assertSame(DeviceStore.getPlaceholderDevice(), DeviceStore.getPlaceholderDevice());
    }

    private static BaseDevice timed(int order, long connectTime) {
        BaseDevice d = pad("aa:0" + order, order, 1);
        d.setConnectTime(connectTime);
        return d;
    }

    @Test
    public void deviceComparatorsKeepLongTimesAndAreSymmetric() {
        // 3000000001 exceeds the int range, so a comparator that truncated the long time would get
        // these orderings wrong.
        BaseDevice old = timed(0, 1L), recent = timed(0, 3000000001L), assigned = timed(1, 2L);
        // Connect times sort ascending, so the older device comes first.
        assertTrue(new ConnectTimeComparator().compare(old, recent) < 0);
        DeviceOrderComparator byOrder = new DeviceOrderComparator();
        // With equal order 0, byOrder puts the older device after the recent one, while order 0
        // still sorts before order 1 in both directions.
        assertTrue(byOrder.compare(old, recent) > 0);
        assertTrue(byOrder.compare(old, assigned) < 0);
        assertTrue(byOrder.compare(assigned, old) > 0);
    }

    @Test
    public void bitUpdateEqualityLeavesOutTheTime() {
        // The two inequality checks show that the first and third constructor values both take
        // part in equality.
        BitUpdate queued = new BitUpdate(1, 96, 2);
        BitUpdate fresh = new BitUpdate(1, 96, 2);
        // Only the time differs, and equals and hashCode both leave it out.
        fresh.setEventTime(queued.getTime() + 100);
        assertEquals(queued, fresh);
        assertEquals(queued.hashCode(), fresh.hashCode());
        assertFalse(queued.equals(new BitUpdate(0, 96, 2)));
        assertFalse(queued.equals(new BitUpdate(1, 96, 1)));
    }
}
