/*
 * Keeps per-player key state for 32 channels: a 256-slot level table created on first update and
 * filled with 1, a long bitmask with one bit per listed key, and a ChannelConfig. updateBit fills
 * the levels and flags, getLevel, getChannelFlags and testFlag read them, and resetChannels drops
 * tables, flags and configs so the next updateBit starts fresh. Static tables map each of the 37
 * key codes in keyCodes to bits 0 to 36 and are built once when the class loads. Most methods
 * synchronize on the instance; getConfig and the four store methods do not.
 */
package com.app.cache;

import android.util.SparseIntArray;

import com.f.a.event.BrainEvent;
import com.f.a.event.GestureEvent;
import com.f.a.event.PoseEvent;
import com.f.a.event.ShoeEvent;

import java.util.Arrays;

/**
 * Per-player input state for 32 channels. Each channel holds a 256-entry key level table, a
 * supported-key bitmask kept in keyFlags, and a config.
 */
public final class EventState {

	private ChannelState[] channels = new ChannelState[32];

	/**
	 * Indexed like keyCodes: entry i is 1L << i, so even the last entry, bit 36, stays clear of
	 * the sign bit.
	 */
	public static long[] bitMasks;

	/**
	 * Maps a key code to its index in keyCodes and bitMasks; callers look up unlisted codes with a
	 * default of -1.
	 */
	public static SparseIntArray keyIndex = new SparseIntArray();

	// 支持的键值，下标即该键在 bitMasks 中对应的位
	private static int[] keyCodes = { 106, 107, 99, 97, 98, 96, 21, 22, 20, 19,
			102, 103, 104, 105, 109, 108, 3, 23, 25, 24, 87, 85, 88, 110, 171,
			172, 173, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210 };

	static {
		initTables();
	}

	/**
	 * Every slot gets its own ChannelState, so later methods index channels without null checks.
	 */
	public EventState() {
		if (channels == null)
			channels = new ChannelState[32];
		for (int i = 0; i < channels.length; ++i)
			channels[i] = new ChannelState();
	}

	private static void initTables() {
		bitMasks = new long[keyCodes.length];

		java.util.Arrays.fill(bitMasks, (long) 0);

		for (int i = 0; i < keyCodes.length; ++i)
			keyIndex.append(keyCodes[i], i);

		for (int i = 0; i < bitMasks.length; ++i)
			bitMasks[i] = 1L << i;
	}

	/**
	 * Returns the key's bit, or -1 when the key is not listed, and updateBit treats any negative
	 * result as no bit. For example, key code 21 sits at index 6 and yields 64.
	 */
	private static long maskFor(int keyCode) {
		if (bitMasks == null)
			initTables();
		return ((keyIndex.get(keyCode, -1) >= 0) && (keyIndex.get(keyCode, -1) < bitMasks.length)) ? bitMasks[keyIndex
				.get(keyCode, -1)] : -1;
	}

	/**
	 * player is used as an index without a range check, so it must be 0 to 31. Key codes outside 1
	 * to 255, and players with no table yet, read as 1, the same value updateBit fills new tables
	 * with.
	 */
	public final synchronized int getLevel(int player, int keyCode) {
		if ((keyCode <= 0) || (keyCode >= 256))
			return 1;

		if (channels[player].keyLevels == null)
			return 1;
		return channels[player].keyLevels[keyCode];
	}

	/**
	 * Returns the key bitmask stored in keyFlags, or 0 for a player outside 0 to 31.
	 */
	public final synchronized long getChannelFlags(int player) {
		if ((player >= 0) && (player < channels.length)) {
			return channels[player].keyFlags;
		}
		return 0;
	}

	/**
	 * After a reset, getLevel reads 1 and getChannelFlags reads 0 until updateBit runs again.
	 */
	public final synchronized void resetChannels() {
		for (int i = 0; i < channels.length; ++i) {
			channels[i].keyLevels = null;
			channels[i].keyFlags = 0;
			channels[i].config = null;
		}
	}

	public final synchronized void setConfig(int index, ChannelConfig channelConfig) {
		if ((index < 0) || (index >= channels.length))
			return;
		// The stored object is this new instance, not the argument, and a player order outside 0
		// to 31 leaves the old config in place.
		ChannelConfig newConfig = new ChannelConfig(channelConfig);
		if ((newConfig.getPlayerOrder() < 0) || (newConfig.getPlayerOrder() >= channels.length))
			return;

		ChannelConfig oldConfig = channels[index].config;
		// A first config marks both primary and secondary as changed. Otherwise each flag is set
		// only when its pair of values differs from the stored config.
		if (oldConfig == null) {
			newConfig.setPrimaryChanged(true);
			newConfig.setSecondaryChanged(true);

		} else {
			if ((oldConfig.getPrimaryFirst() != channelConfig.getPrimaryFirst())
					|| (oldConfig.getPrimarySecond() != channelConfig
							.getPrimarySecond()))
				newConfig.setPrimaryChanged(true);
			if ((oldConfig.getSecondaryFirst() != channelConfig.getSecondaryFirst())
					|| (oldConfig.getSecondarySecond() != channelConfig.getSecondarySecond()))
				newConfig.setSecondaryChanged(true);

		}

		channels[index].config = newConfig;
	}

	/**
	 * Returns early unless player is 0 to 31 and matches the event's own player order.
	 */
	public final void storeBrainEvent(int player, BrainEvent brainEvent) {
		if ((player < 0) || (player >= channels.length))
			return;
		if ((brainEvent == null) || (brainEvent.getPlayerOrder() != player)) {
			return;
		}

		new BrainEvent(brainEvent);
	}

	public final void storeGestureEvent(int player, GestureEvent gestureEvent) {
		if ((player < 0) || (player >= channels.length))
			return;
		if ((gestureEvent == null)
				|| (gestureEvent.getPlayerOrder() != player)) {
			return;
		}

		new GestureEvent(gestureEvent);
	}

	public final void storePoseEvent(int player, PoseEvent poseEvent) {
		if ((player < 0) || (player >= channels.length))
			return;
		if ((poseEvent == null) || (poseEvent.getPlayerOrder() != player)) {
			return;
		}

		new PoseEvent(poseEvent);
	}

	public final void storeShoeEvent(int player, ShoeEvent shoeEvent) {
		if ((player < 0) || (player >= channels.length))
			return;
		if ((shoeEvent == null) || (shoeEvent.getPlayerOrder() != player)) {
			return;
		}

		new ShoeEvent(shoeEvent);
	}

	public final synchronized boolean testFlag(long requestSupportFlag, int keyCode) {

		if (bitMasks == null)
			initTables();
		// Listed keys are tested against the requested mask: for key code 96 (index 5) and request
		// 32 the result is true. Unlisted keys fall back to player 1's table and give true only
		// when that key's level there is 0.
		int i = keyIndex.get(keyCode, -1);
		if (i < 0) {

			return getLevel(1, keyCode) == 0;
		}

		return (requestSupportFlag & bitMasks[i]) > 0;
	}

	public final synchronized boolean updateBit(BitUpdate keyEvent) {
		if ((keyEvent.getPlayerOrder() < 0)
				|| (keyEvent.getPlayerOrder() >= channels.length))
			return false;

		int levels[] = channels[keyEvent
				.getPlayerOrder()].keyLevels;
		// The first update for a player allocates the level table, fills it with 1 and clears the
		// flags, so a fresh channel reports every key at level 1.
		if (levels == null) {

			levels = new int[256];
			java.util.Arrays.fill(levels, 1);

			channels[keyEvent.getPlayerOrder()].keyLevels = levels;

			if ((keyEvent.getPlayerOrder() < channels.length)
					&& (keyEvent.getPlayerOrder() >= 0))

				channels[keyEvent.getPlayerOrder()].keyFlags = 0;
		}

		// Key codes outside 0 to 255 return false here, after the table has already been created.
		if ((keyEvent.getKeyCode() < 0)
				|| (keyEvent.getKeyCode() >= 256)) {
			return false;
		}

		if ((keyEvent.getPlayerOrder() >= 0)
				&& (keyEvent.getKeyCode() >= 0)
				&& (keyEvent.getPlayerOrder() < channels.length)) {
			long mask = maskFor(keyEvent.getKeyCode());
			// Unlisted keys get -1 from maskFor and leave the flags untouched.
			if (mask >= 0) {
				long flags = channels[keyEvent
						.getPlayerOrder()].keyFlags;
				// 状态为0时置位，否则清除该键对应的位
				if (keyEvent.getState() == 0) {
					flags |= mask;
				} else {
					flags &= ~mask;
				}
				channels[keyEvent.getPlayerOrder()].keyFlags = flags;
			}
		}
		// Returns true only when the level actually changes. A first state-0 update for key 96
		// sets bit 5 (32) in the flags, stores level 0 and returns true; repeating it returns
		// false but still sets the bit.
		if (levels[keyEvent.getKeyCode()] == keyEvent.getState()) {
			return false;
		}

		levels[keyEvent.getKeyCode()] = keyEvent.getState();
		channels[keyEvent.getPlayerOrder()].keyLevels = levels;
		return true;
	}

	public final ChannelConfig getConfig(int playerOrder) {
		if ((playerOrder < 0) || (playerOrder >= channels.length))
			return null;

		return channels[playerOrder].config;
	}

}
