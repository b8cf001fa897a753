/*
 * Always hands back a new PushManager for the given context as the ServiceController.
 */
package com.download.task;

import android.content.Context;

public class ServiceFactory {
	public static ServiceController create(Context ctx) {
		return new PushManager(ctx);
	}
}
