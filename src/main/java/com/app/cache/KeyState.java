package com.app.cache;

import java.util.List;

/**
 * The state of one key bit for CombKeyManager. A key that belongs to a key combo is reported to
 * the combo listeners (notifyCombo) and its update is delivered through the sink's delayed path
 * (sendDelayed), replacing a still pending update of the same action; any other key, or a
 * stopped state, delivers at once (addEvent). A mapping, when set, delivers the update under
 * each mapped key code instead.
 */
final class KeyState {
	private final int bit;
	private final InputEventSink owner;
	private boolean enabled = true;
	private int[] mapping = null;

	KeyState(int bit, InputEventSink owner) {
		this.bit = bit;
		this.owner = owner;
	}

	/**
	 * A delayed update is still delivered only while the state is not stopped.
	 */
	boolean isActive() {
		return enabled;
	}

	void start() {
		enabled = true;
	}

	/**
	 * Stops combo handling and cancels the pending delayed updates of this key.
	 */
	void stop() {
		enabled = false;
		owner.cancelDelayed(bit, 0);
		owner.cancelDelayed(bit, 1);
	}

	void setMapping(int[] mapping) {
		this.mapping = mapping;
	}

	void onUpdate(BitUpdate update) {
		List combos = owner.getItems(bit);
		boolean delayed = enabled && combos != null && combos.size() > 0;
		if (delayed) {
			for (Object combo : combos) {
				owner.notifyCombo(bit, update.getAction(), (KeyMapping.KeyCombo) combo);
			}
		}
		if (mapping == null) {
			deliver(update, delayed);
			return;
		}
		for (int code : mapping) {
			if (code > 0) {
				deliver(new BitUpdate(update.getAction(), code, update.getPlayerOrder()), delayed);
			}
		}
	}

	private void deliver(BitUpdate update, boolean delayed) {
		if (delayed) {
			owner.cancelDelayed(update.getBit(), update.getAction());
			owner.sendDelayed(update);
		} else {
			owner.addEvent(update);
		}
	}
}
