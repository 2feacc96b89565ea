// Stand-in for the ironSource SDK's logger (not served here): info lines go to Logcat.
package com.ironsource.sdk.utils;

import android.util.Log;

public class Logger {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
