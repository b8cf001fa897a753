/*
 * Receives remote calls through the RemoteCmd binder interface and hands them to a MessageService:
 * callback registration goes to the host's callbackList, and each incoming bundle is wrapped in a
 * CmdMessage and handled on the host's main handler. The query methods return null or false.
 */
package com.download.task;

import android.os.Bundle;

/**
 * Binder stub implementation that forwards incoming messages to the host service.
 */
public class CallbackStub extends RemoteCmd.Stub{

	MessageService mHost;
	
	public CallbackStub(MessageService host) {
		this.mHost = host;
	}

	@Override
	public void registerCallback(CallbackBase callback) {
		mHost.callbackList.register(callback);
		
		
	}

	@Override
	public final void unregisterCallback(CallbackBase callback) {
		mHost.callbackList.unregister(callback);
		
	}

	@Override
	public void handleBundle(final Bundle bundle) {
		
		 // Binder calls arrive on a binder thread, so the message is posted to run on the
		 // handler's thread instead. A bundle that arrives while mainHandler is null is dropped.
		 if (mHost.mainHandler != null) {
			 mHost.mainHandler.post(new Runnable() {
				 @Override
				 public void run() {
					mHost.handleClientMessage(new CmdMessage(bundle));
				}
			 });
		 }
		
		
	}

	@Override
	public Bundle getData(int type, Bundle bundle) {
		
		return null;
	}

	@Override
	public final boolean hasPermission(String permission) {
		
		return false;
	}

	@Override
	public Bundle[] getBundles(int cmd) {
		
		return null;
	}

	@Override
	public Bundle getBundleById(int cmd, long id) {
		return null;
	}

	@Override
	public Bundle[] getDataList(int cmd, Bundle data) {
		
		return null;
	}

	
	
}
