/*
 * Pins down the rules the input jobs rest on, using a ControllerManager from InstanceCache whose
 * injector is swapped for a RecordingInjector, so every synthesized touch event lands in the
 * injected list in order. Touch maps come from XML strings through
 * ConfigStore.parseTouchMapConfig, and TouchHandler places key and stick touches by fractions of
 * ScreenSize. EventState keeps key bits per player channel, deviceTracker renumbers player orders
 * held in the DeviceStore singleton, and sendKeys batches releases before they reach the key
 * listener. tearDown releases the manager, drains the main looper and empties DeviceStore, because
 * that singleton outlives each test.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Rules the input jobs rest on: touch map parsing, touch and stick placement, key bits, player orders, the release queue. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private Activity activity;
    private ControllerManager cm;
    /**
     * Listener callbacks are stored as text, so a single assert can compare their whole order.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Shared with the RecordingInjector, which adds to it under a lock on the list.
     */
    private final List<InputEvent> injected = new ArrayList<InputEvent>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cm = (ControllerManager) InstanceCache.getInstance(activity);
        // The injector is replaced after the manager is built, so only events injected from here
        // on are recorded.
        cm.injector = new RecordingInjector(injected);
    }

    @After
    public void tearDown() {
        cm.release();
        ShadowLooper.idleMainLooper();
        // A null list empties the store so the next test starts with no pads.
        DeviceStore.getInstance().updateDevices(null);
    }

    private static TouchMapInfo parse(String xml) {
        return ConfigStore.parseTouchMapConfig(new ByteArrayInputStream(xml.getBytes()));
    }

    /**
     * Builds one key entry with type 0, radius 0.1, focus 0 and field f fixed; extra carries the
     * flag attribute, or is empty to test a key with no flag.
     */
    private static String key(int code, String x, String y, String extra) {
        return "<key controllerkey=\"" + code + "\" type=\"0\" touchX=\"" + x + "\" touchY=\"" + y
                + "\" radius=\"0.1\" focus=\"0\" field=\"f\" " + extra + "/>";
    }

    /**
     * The 1 px tolerance lets fractional targets such as 0.25 * width match whole-pixel event
     * positions.
     */
    private void assertTouch(int i, int action, float x, float y) {
        MotionEvent m = (MotionEvent) injected.get(i);
        assertEquals(action, m.getActionMasked());
        assertEquals(x, m.getX(), 1f);
        assertEquals(y, m.getY(), 1f);
    }

    @Test
    public void touchMapParseRestartsOnANewMapRaisesCursorValuesAndStopsAtABadKey() {
        TouchMapInfo map = parse("<maps><touchmap game_packagename=\"old\">" + key(99, "0.1", "0.1", "flag=\"0\"")
                + "</touchmap><touchmap game_packagename=\"new\" cursor_step=\"4\" cursor_sen=\"9\">"
                + key(96, "0.5", "0.5", "flag=\"0\"")
                + key(97, "0.5", "0.5", "") // no flag: the parse ends here
                + key(98, "0.5", "0.5", "flag=\"0\"") + "</touchmap></maps>");
        // Only the second map survives: key 99 of the first map is gone once the new map starts,
        // and key 98 is never read because key 97 stopped the parse.
        assertEquals("new", map.gamePackageName);
        assertNull(map.getTouchRegion(99));
        assertEquals(0.5f, map.getTouchRegion(96).getTouchX(), 0f);
        assertNull(map.getTouchRegion(97));
        assertNull(map.getTouchRegion(98));
        // A cursor_step of 4 and a cursor_sen of 9 both come back as 10.
        assertEquals(10, map.cursorStep);
        assertEquals(10, map.cursorSensitivity);
        // a key without its radius ends the parse as well
        map = parse("<touchmap game_packagename=\"g\">" + key(96, "0.5", "0.5", "flag=\"0\"")
                + key(97, "0.5", "0.5", "flag=\"0\"").replace("radius=\"0.1\"", "") + "</touchmap>");
        assertEquals(0.5f, map.getTouchRegion(96).getTouchX(), 0f);
        assertNull(map.getTouchRegion(97));
        // a document that is not well formed is no map at all
        assertNull(parse("<touchmap game_packagename=\"bad\">" + key(96, "0.5", "0.5", "flag=\"0\"") + "</key>"));
    }

    @Test
    public void touchesOutsideTheScreenStopAtItsEdgesAndTheStickHasADeadZone() {
        int w = ScreenSize.screenWidth;
        int h = ScreenSize.screenHeight;
        // The handler works through the manager's touchSim, so its events reach the recording
        // injector.
        TouchHandler handler = new TouchHandler(cm.touchSim);
        // the stick region (-1) has flag 2: a new press starts where the last one was let go
        handler.setMapInfo(parse("<touchmap game_packagename=\"g\">" + key(96, "1.5", "-0.2", "flag=\"0\"")
                + key(-1, "0.25", "0.5", "flag=\"2\"") + "</touchmap>"));
        // Key 96 sits at (1.5, -0.2): x lies past the right edge and y above the top, so the touch
        // lands at (w, 0). A first argument of 0 presses and 1 releases.
        assertTrue(handler.onTouch(0, 96));
        assertTrue(handler.onTouch(1, 96));
        assertTouch(0, MotionEvent.ACTION_DOWN, w, 0);
        assertTouch(1, MotionEvent.ACTION_UP, w, 0);

        // A push of 0.06 on x stays inside the dead zone, so nothing is injected and the count
        // stays at 2.
        stick(handler, 0.06f, 0f);
        assertEquals(2, injected.size());
        // A push of 0.08 leaves the dead zone and presses at the region's centre, (0.25 w, 0.5 h).
        stick(handler, 0.08f, 0f);
        assertTouch(2, MotionEvent.ACTION_DOWN, 0.25f * w, 0.5f * h);
        stick(handler, 1f, 0f); // step 20 px to the right
        assertTouch(3, MotionEvent.ACTION_MOVE, 0.25f * w + 20, 0.5f * h);
        // The diagonal (0.06, -0.06) is about 0.085 long, more than the 0.08 that pressed on one
        // axis, yet it still counts as centred and lifts the touch.
        stick(handler, 0.06f, -0.06f);
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) injected.get(4)).getActionMasked());
        // The new press lands where the last one was let go, at centre x + 20, and not at the
        // region's centre.
        stick(handler, 0f, 0.5f);
        assertTouch(5, MotionEvent.ACTION_DOWN, 0.25f * w + 20, 0.5f * h);
    }

    @Test
    public void aKeyPressedAgainWhileDownLiftsItsOwnTouchFirst() {
        TouchHandler handler = new TouchHandler(cm.touchSim);
        handler.setMapInfo(parse("<touchmap game_packagename=\"g\">" + key(96, "0.5", "0.5", "flag=\"0\"")
                + key(97, "0.25", "0.25", "flag=\"0\"") + "</touchmap>"));
        // This gives three events: a DOWN for 96, a second pointer going down for 97, and then the
        // one checked below.
        handler.onTouch(0, 96);
        handler.onTouch(0, 97);
        handler.onTouch(0, 96);
        MotionEvent up = (MotionEvent) injected.get(2);
        // The repeated press first lifts the pointer that 96 already holds, which has id 0, and
        // does not add a third pointer.
        assertEquals(MotionEvent.ACTION_POINTER_UP, up.getActionMasked());
        assertEquals(0, up.getPointerId(up.getActionIndex()));
    }

    /**
     * Calls the private moveStick by reflection; the first argument is 0 in every call here.
     */
    private static void stick(TouchHandler handler, float x, float y) {
        ReflectionHelpers.callInstanceMethod(handler, "moveStick", ClassParameter.from(int.class, 0),
                ClassParameter.from(float.class, x), ClassParameter.from(float.class, y));
    }

    @Test
    public void keyBitsAreKeptForListedKeysAndALevelChangeIsReported() {
        EventState state = new EventState();
        // updateBit returns true only when the key's level changes. Pressing 96 on player 1 sets
        // bit 5, giving 1L << 5 = 32.
        assertTrue(state.updateBit(new BitUpdate(0, 96, 1)));
        assertEquals(1L << 5, state.getChannelFlags(1));
        assertTrue(state.testFlag(state.getChannelFlags(1), 96));
        // Pressing again at the same level changes nothing and returns false.
        assertFalse(state.updateBit(new BitUpdate(0, 96, 1)));
        // A first field of 1 releases the key and clears the bit.
        assertTrue(state.updateBit(new BitUpdate(1, 96, 1)));
        assertEquals(0L, state.getChannelFlags(1));
        assertFalse(state.testFlag(state.getChannelFlags(1), 96));
        // the last listed code takes bit 36, on its own player's channel
        assertTrue(state.updateBit(new BitUpdate(0, 210, 2)));
        assertEquals(1L << 36, state.getChannelFlags(2));
        assertEquals(0L, state.getChannelFlags(1));
        // SPACE is not listed: its level changes, no bit is set, and testFlag reads player 1's level
        assertTrue(state.updateBit(new BitUpdate(0, 62, 1)));
        assertEquals(0L, state.getChannelFlags(1));
        // The key's level, and not the bit argument, decides: 0L still tests true for SPACE, and
        // -1L, with every bit set, still tests false for the unpressed code 63.
        assertTrue(state.testFlag(0L, 62));
        assertFalse(state.testFlag(-1L, 63));
        // out of range
        assertFalse(state.updateBit(new BitUpdate(0, 96, 32)));
        assertFalse(state.updateBit(new BitUpdate(0, 256, 1)));
        // each player's stick frame is kept and read on its own channel
        state.setConfig(2, new ChannelConfig(null, 2, 0));
        assertEquals(2, state.getConfig(2).getPlayerOrder());
        // Channel 1 was never configured, so it reads null.
        assertNull(state.getConfig(1));
    }

    /**
     * Registers a named input device with the given id in the input manager shadow, then describes
     * the same pad in the Bundle form BaseDevice reads, with status 1 and the given order and
     * connect time.
     */
    private static BaseDevice pad(Activity activity, int id, String name, int order, long connectTime) {
        InputDevice input = ShadowInputDevice.makeInputDeviceNamed(name);
        ReflectionHelpers.setField(input, "mId", id);
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(input);
        Bundle b = new Bundle();
        b.putString("address", VirtualDevice.buildKey(name, id));
        b.putString("name", name);
        b.putInt("deviceId", id);
        b.putInt("order", order);
        b.putInt("status", 1);
        b.putLong("connectTime", connectTime);
        return new BaseDevice(b);
    }

    /** Stores two local pads with the orders given, refreshes, and names the pads of players 1 and 2. */
    private String refresh(int newOrder, int oldOrder) {
        // "New" connected at 200, after "Old" at 100, so renumbering by connect time puts Old
        // first.
        List list = new ArrayList();
        list.add(pad(activity, 70, "New", newOrder, 200));
        list.add(pad(activity, 80, "Old", oldOrder, 100));
        DeviceStore store = DeviceStore.getInstance();
        store.updateDevices(list);
        cm.deviceTracker.refreshDeviceList(false, null);
        return store.getDevice(1).getName() + " " + store.getDevice(2).getName();
    }

    @Test
    public void playerOrdersAreRenumberedByConnectTimeOnADuplicateGapOrUnassignedPad() {
        // Orders 1 and 2 are unique and have no gap, so they are kept as given.
        assertEquals("New Old", refresh(1, 2));
        // With a duplicate order 1, both pads are renumbered by connect time, and Old, at 100,
        // becomes player 1.
        assertEquals("Old New", refresh(1, 1));
        assertEquals("Old New", refresh(1, 3));
        assertEquals("Old New", refresh(0, 2));
        // a local pad whose input device is gone is dropped, so its order 1 is no duplicate
        List list = DeviceStore.getInstance().getDevices();
        // Gone has the earliest connect time (50), so it would take player 1 if it were kept.
        list.add(pad(activity, 90, "Gone", 1, 50));
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).removeInputDevice(90);
        DeviceStore.getInstance().updateDevices(list);
        cm.deviceTracker.refreshDeviceList(false, null);
        assertEquals(2, DeviceStore.getInstance().getDevices().size());
        assertEquals("Old", DeviceStore.getInstance().getDevice(1).getName());
        assertEquals("New", DeviceStore.getInstance().getDevice(2).getName());
    }

    @Test
    public void aNullEntryFromTheServiceIsSkippedInTheMerge() {
        // combineDeviceLists is private and is called by reflection; ChangeFlag is an inner class,
        // so it is created through the tracker instance.
        List merged = ReflectionHelpers.callInstanceMethod(cm.deviceTracker, "combineDeviceLists",
                ClassParameter.from(BaseDevice[].class, new BaseDevice[] { null, pad(activity, 70, "Pad", 1, 100) }),
                ClassParameter.from(List.class, new ArrayList()),
                ClassParameter.from(DeviceListManager.ChangeFlag.class, cm.deviceTracker.new ChangeFlag()));
        // The null entry is skipped and only the real pad is merged.
        assertEquals(1, merged.size());
    }

    @Test
    public void dpadModeStartsWithoutAHost() {
        // A null host shows that the mapper can be built and switched to a status without one.
        DpadKeyMapper mapper = new DpadKeyMapper(null);
        mapper.setStatus(1);
        assertTrue(mapper.isFastMode());
    }

    @Test
    public void aPressTakesBackItsReleaseWhileTheQueueBatches() throws Exception {
        // The listener records each callback as text with its player and key code.
        cm.setKeyListener(new ControllerKeyListener() {
            public void onControllerKeyDown(int player, int keyCode, BitUpdate e) {
                heard.add("down " + player + " " + keyCode);
            }

            public void onControllerKeyUp(int player, int keyCode, BitUpdate e) {
                heard.add("up " + player + " " + keyCode);
            }
        });
        // the queue holds A's release for its 25 ms batch; B is let go and pressed again within it
        cm.sendKeys(false, new BitUpdate[] { new BitUpdate(1, 96, 1), new BitUpdate(1, 97, 1),
                new BitUpdate(0, 97, 1) }, 0);
        // Only B's new press is heard at once: its release and re-press inside the batch cancel
        // out, while A's release is still held.
        assertEquals("[down 1 97]", heard.toString());
        // The poll waits up to about 1 s for the held release to be delivered.
        for (int i = 0; i < 100 && heard.size() < 2; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The extra 100 ms wait and idle show that nothing else arrives later, such as a stray
        // release of B.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals("[down 1 97, up 1 96]", heard.toString());
    }
}
