// Stand-in for SafeDK's Logger, which its build-time instrumentation calls (SafeDK is not served).
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
