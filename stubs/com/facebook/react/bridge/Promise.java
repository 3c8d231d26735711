// Stand-in for React Native's Promise: keeps and logs what a native method resolved it with, where
// the bridge would hand the value back to JS.
package com.facebook.react.bridge;

import android.util.Log;

/**
 * Only resolve here; React Native's Promise is an interface with reject too.
 */
public class Promise {
    private boolean resolved;
    private Object value;

    public void resolve(Object value) {
        this.resolved = true;
        this.value = value;
        Log.i("ReactNative", "promise resolved: " + value);
    }

    public boolean isResolved() {
        return resolved;
    }

    public Object getValue() {
        return value;
    }
}
