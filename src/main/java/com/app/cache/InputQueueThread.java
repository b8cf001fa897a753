/*
 * Background thread that groups queued key events for a ControllerManager. enqueue adds a type-1
 * BitUpdate to a bounded queue. run() blocks for one event, sleeps so that more can arrive, drains
 * everything waiting and hands the whole group to dispatchUpdates in one call. stopRunning clears
 * the flag and offers an empty event so that a blocked take() returns.
 */
package com.app.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class InputQueueThread extends Thread {

	private boolean running = true;
	private ControllerManager callback;
	/**
	 * Capacity is 1024. When the queue is full, offer fails and enqueue returns false, dropping
	 * the event.
	 */
	private BlockingQueue queue = new LinkedBlockingQueue(1024);
	private List batch = new ArrayList();

	/**
	 * Every batch waits this long after its first event, so events arriving within 25 ms go out
	 * together.
	 */
	private long sleepMillis = 25;
	
	public InputQueueThread(ControllerManager callback) {
		this.callback = callback;
	}
	
	public final void stopRunning() {
		running = false;
		// wakes the blocked take() so run() can exit
		queue.offer(new BitUpdate());
	}

	public final boolean enqueue(int player, int keyCode) {
		if (!running) {
			return false;
		}
		
		BitUpdate event = new BitUpdate(1, keyCode, player);
		return queue.offer(event);
	}
	
	public final void removeEvent(int playerid, int keyId) {
		synchronized (queue) {
			BitUpdate event = new BitUpdate(1, keyId, playerid);
			queue.remove(event);
		}
	}
	
	@Override
	public final void run() {
		while (running) {
			try {
				BitUpdate event = (BitUpdate) queue.take();
				if (!running)
					return;

				// let further events arrive so they are delivered as one batch
				Thread.sleep(sleepMillis);
				// removeEvent uses the same lock, so a removal cannot happen during a drain and
				// dispatch.
				synchronized (queue) {
					if (event != null) {
						batch.clear();
						batch.add(event);

						queue.drainTo(batch);
						callback.dispatchUpdates((BitUpdate[]) batch.toArray(new BitUpdate[batch.size()]));
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
