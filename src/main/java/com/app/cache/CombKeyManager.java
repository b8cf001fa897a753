/*
 * Tracks per-key state for controller bit updates and relays its decisions to a ControllerManager.
 * handleEvent finds or creates a KeyState for each update's bit, and each KeyState calls back
 * through the KeyMapping methods. sendDelayed and cancelDelayed schedule or cancel forwarding on a
 * private HandlerThread, and addEvent forwards to the host. getItems gives a bit's combos, and
 * notifyCombo posts a DispatchRunnable that fans the combo out to listeners.
 */
package com.app.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

final class CombKeyManager implements InputEventSink, KeyMapping {
	// The lock.
	private static final Object LOCK = new Object();

	// The controller manager.
	private ControllerManager  callbackHost;

	// The key states. <keyCode, KeyState>
	private SparseArray<KeyState> keyStates;

	// The comb keys.
	private SparseArray<List<KeyCombo>> combosByKey;

	// The listener.
	private List<KeyComboListener> listeners;

	// Delay before a scheduled update is dispatched; 0 dispatches at once.
	private long delayMillis = 0;

	// The handler for scheduling.
	private SchedulerHandler handler;

	// The scheduling thread.
	private HandlerThread schedThread;

	// The pending tasks.
	private Map<Integer, BitUpdate> pending = new Hashtable<Integer, BitUpdate>();

	// The scheduler.
	private ScheduledExecutorService scheduler;

	// A runnable for dispatching events.
	final class DispatchRunnable implements Runnable {

		private KeyCombo combo;
		private int action;
		private int keyCode;
		private String name;

		public DispatchRunnable(int action, String name, int keyCode,
				KeyCombo combo) {
			this.action = action;
			this.name = name;
			this.keyCode = keyCode;
			this.combo = combo;
		}

		/**
		 * Any action other than ACTION_DOWN is reported to listeners as a key-up.
		 */
		@Override
		public final void run() {
			if (listeners == null) {
				return;
			}

			for (KeyComboListener keyComboListener : listeners) {
				if (keyComboListener != null) {
					if (action == KeyEvent.ACTION_DOWN) {
						keyComboListener.onKeyDown(name, keyCode, combo);
					} else {
						keyComboListener.onKeyUp(name, keyCode, combo);
					}
				}
			}
		}
	}

	// A handler class.
	final class SchedulerHandler extends Handler {

		public SchedulerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message message) {
			super.handleMessage(message);
			// Undoes the bit * 1000 + action key built in sendDelayed: bit 23 with ACTION_UP (1)
			// gives 23001, and 23001 / 1000 is 23. This holds only while action is below 1000.
			int keyCode = message.what / 1000;
			KeyState keyState = keyStates.get(keyCode);
			if (keyState == null) {
				return;
			}

			// An update is dropped if its key state was removed, or is no longer active, when the
			// delay ends.
			if (keyState.isActive()) {
				if (message.obj != null && message.obj instanceof BitUpdate) {
					addEvent((BitUpdate) message.obj);
				}
			}
		}
	}

	public CombKeyManager(ControllerManager callbackHost) {
		keyStates = new SparseArray<KeyState>();
		combosByKey = new SparseArray<List<KeyCombo>>();

		this.callbackHost = callbackHost;
		// handler exists only once this thread has started; cancelDelayed and the delayed branch
		// of sendDelayed rely on it.
		if (schedThread == null || !schedThread.isAlive()) {
			schedThread = new HandlerThread("combkey-manager-scheduler");
			schedThread.start();
			handler = new SchedulerHandler(schedThread.getLooper());
		}

	}

	// Stop the scheduler.
	private void stopScheduler() {
		Logger.verbose("CLOSE COMB KEY CHECK");
		if (scheduler == null) {
			return;
		}
		scheduler.shutdown();
		scheduler = null;
	}

	public final void setEnabledAll(boolean enabled) {
		for (int i = 0; i < keyStates.size(); i++) {
			KeyState keyState = keyStates.valueAt(i);
			if (keyState != null) {
				if (enabled) {
					keyState.start();
				} else {
					keyState.stop();
				}
			}
		}
	}

	public final void handleEvent(BitUpdate update) {
		// Updates are dropped after release has cleared the host, or while the host reports itself
		// disabled.
		if (callbackHost == null) {
			return;
		}

		if (!callbackHost.isEnabled()) {
			return;
		}

		int key = update.getBit();
		KeyState keyState = keyStates.get(key);
		// The first update for a bit creates its KeyState.
		if (keyState == null) {
			keyState = new KeyState(key, this);
			keyStates.append(key, keyState);
		}

		keyState.onUpdate(update);
	}

	@Override
	public final void cancelDelayed(int bit, int action) {
		// Uses the same key as sendDelayed, so only the pending update for this exact bit and
		// action pair is removed.
		handler.removeMessages(bit * 1000 + action);
	}

	@Override
	public final void sendDelayed(BitUpdate update) {
		// A zero delay skips the handler and forwards the update at once on the calling thread.
		if (delayMillis == 0) {
			addEvent(update);
		} else {
			Message msg = Message.obtain();
			msg.what = update.getBit() * 1000 + update.getAction();
			msg.obj = update;
			handler.sendMessageDelayed(msg, delayMillis);
		}
	}

	@Override
	public final void addEvent(BitUpdate update) {
		this.callbackHost.dispatchBitUpdate(update);
	}

	public final boolean hasListeners() {
		return listeners != null && pending.size() != 0;
	}

	@Override
	public final void notifyCombo(int bit, int action, KeyCombo keyCombo) {
		// Listeners run inside a runnable posted to the host, not here.
		this.callbackHost.post(new DispatchRunnable(action, keyCombo.name, bit,
				keyCombo));
	}

	@Override
	public final List<KeyCombo> getItems(int bit) {
		return combosByKey.get(bit);
	}

	public final void removeKeyState(int bit) {
		KeyState keyState = keyStates.get(bit);
		if (keyState != null) {
			// The state is stopped before it leaves the table.
			keyState.stop();
		}
		keyStates.remove(bit);
	}

	public final void updateKeyMapping(int bit, int[] value) {
		KeyState keyState = keyStates.get(bit);
		// Creating a missing state lets a mapping be set before any update for that bit arrives.
		if (keyState == null) {
			keyState = new KeyState(bit, this);
			keyStates.append(bit, keyState);
		}

		keyState.setMapping(value);
	}

	public final void release() {
		if (schedThread != null) {
			// Quitting the thread discards any delayed updates still queued. With callbackHost
			// null, later handleEvent calls return early.
			schedThread.quit();
		}
		schedThread = null;
		handler = null;

		pending.clear();
		combosByKey.clear();
		keyStates.clear();
		stopScheduler();
		callbackHost = null;
		listeners = null;
	}

}
