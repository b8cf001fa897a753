/*
 * Keeps one controller per context in a shared synchronized table keyed by the context's toString.
 * getInstance creates a ControllerManager on first request and returns the cached one afterwards;
 * removeInstance drops the entry so a later call builds a new one.
 */
package com.app.cache;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

public class InstanceCache {
    protected static Map instances = new Hashtable();

    public static synchronized GamepadController getInstance(Context context) {
        GamepadController instance = null;
        synchronized (InstanceCache.class) {
            // A null context returns null and creates nothing.
            if (context == null) {
                instance = null;
            } else {
                synchronized (instances) {
                    // Contexts with the same string form share one controller.
                    instance = (GamepadController) instances.get(context.toString());
                    if (instance == null) {
                        instance = new ControllerManager(context);
                        instances.put(context.toString(), instance);
                    }
                }
            }
        }
        return instance;
    }

    static synchronized void removeInstance(Context context) {
        synchronized (InstanceCache.class) {
            if (context != null) {
                synchronized (instances) {
                    instances.remove(context.toString());
                }
            }
        }
    }
}
