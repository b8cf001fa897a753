/*
 * Bound service that broadcasts CmdMessage payloads to registered remote callbacks on its own
 * background thread. dispatchMessage wraps a message in a BroadcastTask and posts it to the worker
 * handler created in onCreate. Before onCreate or after onDestroy that handler is null and
 * messages are dropped. handleClientMessage is an empty hook for subclasses.
 */
package com.download.task;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class MessageService extends Service {
	protected RemoteCallbackList callbackList = new RemoteCallbackList();
	private HandlerThread handlerThread = null;
	private Handler workHandler;
	private CallbackStub binder = new CallbackStub(this);
	Handler mainHandler = new Handler();

	protected final void dispatchMessage(final CmdMessage msg) {
		if (msg == null) {
			return;
		}

		BroadcastTask broadcastTask = new BroadcastTask();
		broadcastTask.message = msg;

		if (workHandler != null) {
			workHandler.post(broadcastTask);
		}

	}

	protected void handleClientMessage(CmdMessage msg) {
	}

	@Override
	public IBinder onBind(Intent it) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handlerThread = new HandlerThread("cmd-msg-" + getClass().getName());
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ((handlerThread != null) && (workHandler != null)) {
			handlerThread.quit();

			workHandler = null;
			handlerThread = null;
		}
	}

	final class BroadcastTask implements Runnable {

		CmdMessage message;

		@Override
		public final void run() {
			// beginBroadcast and finishBroadcast must be paired and cannot overlap, so the lock on
			// callbackList serializes broadcasts.
			synchronized (callbackList) {
				int curCount = callbackList.beginBroadcast();
				for (int i = 0; i < curCount; i++) {
					CallbackBase cb = (CallbackBase) callbackList
							.getBroadcastItem(i);
					if ((cb != null) && (message != null)) {
						try {
							// Only callbacks that report a package name receive the data; a
							// RemoteException from one callback is printed and the loop moves on.
							if (cb.getPackageName() != null) {

								cb.onCallback(message.data);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				callbackList.finishBroadcast();
			}
		}
	}
}
