// Stand-in for React Native's ReactActivity: the host activity of the JS app. It starts the React
// context of the application's ReactNativeHost and hands itself to the native modules as the
// current activity while it is resumed.
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
    private ReactInstanceManager reactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactInstanceManager().createReactContextInBackground();
    }

    /**
     * No onPause here; React Native's reports host pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        reactInstanceManager().onHostDestroy(this);
        super.onDestroy();
    }
}
