/*
 * Binds to a command service declared in the app's own package and exchanges Bundles with it
 * through the RemoteCmd binder interface. The send methods return null or false until connect has
 * succeeded and onServiceConnected has run. Once bound, a MessageCallback is registered with the
 * service. Bundles it pushes back are posted to the caller's Handler and delivered to onMessage as
 * CmdMessage objects. disconnect unregisters that callback before unbinding.
 */
package com.download.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class CmdServiceManager {

	protected Context context = null;
	protected ServiceConnection serviceConnection = null;
	protected CallbackBase callbackStub = new MessageCallback();
	protected boolean connected;
	protected String tag = "CmdServiceManager";
	protected RemoteCmd remote = null;
	protected ResultCallback listener = null;
	protected Handler handler = null;
	public String serviceAction = "com.nibiru.manager.cmd.service";
	protected boolean binding = false;
	
	public CmdServiceManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Synchronous call into the service; the result is null both when not yet connected and when
	 * the remote call throws.
	 */
	public final Bundle sendCommand(int cmd, Bundle data) {
		if (remote != null) {
			try {
				return remote.getData(cmd, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public final Bundle[] sendCommandForResults(int cmd, Bundle data) {
		if (remote != null) {
			try {
				return remote.getDataList(cmd, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public final boolean sendMessage(CmdMessage message) {
		if (remote != null) {
			try {
				remote.handleBundle(message.data);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public final void setListener(ResultCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * Resolves the services for serviceAction, keeps the first one whose package is this app's,
	 * and binds it explicitly by component. Returns false when none matches or bindService
	 * refuses. Any earlier connection is torn down first, so only one is held at a time.
	 */
	public final boolean connect() {
		binding = true;
		Intent intent = new Intent(serviceAction);
		intent.putExtra("packageName", context.getPackageName());
		List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(new Intent(serviceAction), 0);
		if (infos == null || infos.size() == 0) return false;
		ServiceInfo info = null;
		// only bind the service that lives in this package
		for (ResolveInfo ri : infos) {
			if (ri.serviceInfo.packageName.equals(context.getPackageName())) {
				info = ri.serviceInfo;
				break;
			}
		}
		if (info == null) return false;
		ComponentName cname = new ComponentName(info.applicationInfo.packageName, info.name);
		intent.setComponent(cname);
		if (context == null) return false;
		if (serviceConnection != null) {
			disconnect();
		}
		serviceConnection = new CmdConnection();
		boolean success = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		// On failure the connection is dropped, so isConnected stays false.
		if (!success) {
			serviceConnection = null;
		}
		return success;
	}
	
	public final void disconnect() {
		if (context != null && serviceConnection != null) {
			// The callback is unregistered while the binder is still usable, before unbinding.
			if (callbackStub != null && remote != null) {
		        try {
					remote.unregisterCallback(callbackStub);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		binding = false;
	}
	
	public final boolean isConnected() {
		return remote != null && serviceConnection != null;
	}
	
	/**
	 * The listener hears only of successful connections. A lost service just clears remote and the
	 * connection, so later sends return null or false until connect is called again.
	 */
	final class CmdConnection implements ServiceConnection {

		private CmdServiceManager manager = CmdServiceManager.this;
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			manager.remote = RemoteCmd.Stub.asInterface(service);
			manager.serviceConnection = this;
			if (manager.remote != null) {
				try {
					manager.remote.registerCallback(callbackStub);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			manager.connected = true;
			if (manager.remote != null && manager.listener != null) {
				manager.listener.onResult(manager, true);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			manager.serviceConnection = null;
			manager.remote = null;
			manager.connected = false;
		}
	}
	
	/**
	 * Handles a message from the service; subclasses override it.
	 * @param message message sent by the service
	 */
	protected void onMessage(CmdMessage message) {
	}
	
	private static final Object CMD_MESSAGE_MUTEX = new Object();
	
	final class MessageCallback extends CallbackBase.Stub {
		
		private CmdServiceManager manager = CmdServiceManager.this;

		@Override
		public final String getPackageName() {
			if (manager.context == null) return "";
			return manager.context.getPackageName();
		}

		/**
		 * Runs on a binder thread. The work is posted to the Handler so onMessage runs on that
		 * handler's thread, and callbacks arriving while binding is false are dropped.
		 */
		@Override
		public final void onCallback(final Bundle data) {
			if (manager.handler == null) return;
			if (!manager.binding) return;
			final MessageCallback stub = this;
			manager.handler.post(new Runnable() {
				@Override
				public final void run() {
					if (data != null) {
						stub.manager.onMessage(new CmdMessage(data));	
					}
				}
			});
		}
	}
}
