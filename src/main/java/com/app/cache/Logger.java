/*
 * Wraps android.util.Log at five levels under one shared TAG. Nothing is logged unless
 * debugEnabled is true, and it starts false.
 */
package com.app.cache;

import android.util.Log;

public class Logger 
{
    /**
     * Both fields are public mutable statics, so changing either affects every later call from any
     * caller.
     */
    public static String TAG = "NibiruControllerSDK";
    public static boolean debugEnabled = false;
    
    public static void error(String s)
    {
        if(debugEnabled)
        {
            Log.e(Logger.TAG, s);
        }
    }

    public static void info(String s) 
    {
        if(debugEnabled)
        {
            Log.i(Logger.TAG, s);
        }
    }
    
    public static void warn(String s) 
    {
        if(debugEnabled)
        {
            Log.w(Logger.TAG, s);
        }
    }
    
    public static void debug(String s) 
    {
        if(debugEnabled)
        {
            Log.d(Logger.TAG, s);
        }
    }
    
    public static void verbose(String s) 
    {
        if(debugEnabled)
        {
            Log.v(Logger.TAG, s);
        }
    }
}
