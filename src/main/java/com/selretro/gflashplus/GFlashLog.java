/*
 * Wraps android.util.Log with one fixed tag and a process-wide switch, so every level writes only
 * while enabled is true. The static flag is shared by all callers, starts as true and can be
 * replaced at any time by init.
 */
package com.selretro.gflashplus;

import android.util.Log;

public class GFlashLog {

    private static final String tag = "GFlash";
    /**
     * Starts as true, so messages are written even if init is never called.
     */
    private static boolean enabled = true;
    
    public static void init(boolean enabled) {
        GFlashLog.enabled = enabled;
    }
    
    public static void debug(String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
    
    public static void debug(String msg, Throwable e) {
        if (enabled) {
            Log.d(tag, msg, e);
        }
    }   
    
    public static void info(String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
    
    public static void info(String msg, Throwable e) {
        if (enabled) {
            Log.i(tag, msg, e);
        }
    }
    
    public static void warn(String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }
    
    public static void warn(String msg, Throwable e) {
        if (enabled) {
            Log.w(tag, msg, e);
        }
    }
    
    public static void error(String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
    
    public static void error(String msg, Throwable e) {
        if (enabled) {
            Log.e(tag, msg, e);
        }
    }
}
