/*
 * Routes debug messages to Logcat only while log_enable is set.
 */
package com.melribex.bringota;

import android.util.Log;

public class Util {

    public static boolean log_enable;

    static public void Log(String tag, String message) {
        if (log_enable) {
            Log.d(tag, message);
        }
    }
}
