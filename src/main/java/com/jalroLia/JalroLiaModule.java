/*
 * Exposes the pedometer to React Native JavaScript under the module name returned by getName. The
 * start and stop calls save a started flag in Preferences and start or stop
 * NotificationStepService. That service counts steps and writes them back to Preferences, and the
 * getters read those stored values or query the sensor.
 */
package com.jalroLia;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.jalroLia.service.NotificationStepService;
import com.jalroLia.util.Preferences;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nullable;

public class JalroLiaModule extends ReactContextBaseJavaModule {
    private String TAG = JalroLiaModule.class.getSimpleName();

    private ReactApplicationContext reactContext;


    public JalroLiaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    /**
     * Saves the started flag before launching the service so that RebootReceiver and
     * DeviceDateEventReceiver act on later broadcasts. The promise resolves false instead of
     * rejecting if anything throws.
     */
    @ReactMethod
    public void startPedometer(ReadableMap options, Promise promise) {
        try {
            Preferences.setIsPedometerStarted(this.reactContext, true);

            if(options != null) {
                // The deeplink is stored before the service starts because createNotification
                // reads it for the tap intent. A missing key or a null value keeps whatever was
                // stored earlier.
                if(options.hasKey("notificationTargetDeeplink")) {
                    String notificationTargetDeeplink = options.getString("notificationTargetDeeplink");
                    if(notificationTargetDeeplink != null) {
                        Preferences.setNotificationTargetDeeplink(this.reactContext, notificationTargetDeeplink);
                    }
                }
            }

            Intent serviceIntent = new Intent(this.reactContext, NotificationStepService.class);

            this.reactContext.startForegroundService(serviceIntent);

            promise.resolve(true);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());

            promise.resolve(false);
        }
    }

    /**
     * Clears the started flag so that the boot and date receivers stop acting, then stops the
     * service, whose onDestroy unregisters the sensor listener.
     */
    @ReactMethod
    public void stopPedometerUpdates(Promise promise) {
        try {
            Preferences.setIsPedometerStarted(this.reactContext, false);

            Intent serviceIntent = new Intent(this.reactContext, NotificationStepService.class);

            this.reactContext.stopService(serviceIntent);

            promise.resolve(true);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());

            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getTodayStepCount(Promise promise) {
        // This is the count last saved by NotificationStepService, not a live sensor reading.
        int stepCount =  Preferences.getTodayStepCount(this.getReactApplicationContext());

        try {
            promise.resolve(stepCount);
        } catch (NumberFormatException e) {
            promise.resolve(Integer.valueOf(0));
        }
    }

    @ReactMethod
    public void isAvailable(Promise promise) {
        boolean isAvailable = false;
        try {
            // A device without a step counter sensor resolves false, and so does any exception.
            SensorManager sensorManager  = (SensorManager) this.reactContext.getSystemService(Context.SENSOR_SERVICE);
            isAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;

            promise.resolve(isAvailable);
        } catch (Exception e) {
            promise.resolve(isAvailable);
        }
    }

    @ReactMethod
    public void setUserId(@Nullable String userId) {
        try {
            if(userId == null) {
                Preferences.clearUserId(this.reactContext);
            }
            else {
                Preferences.setUserId(this.reactContext, userId);
            }
        }
        catch (Exception e) {}
    }

    @ReactMethod
    public void setServerBaseUrl(String serverBaseUrl) {
        try {
            Preferences.setServerBaseUrl(this.reactContext, serverBaseUrl);
        } catch (Exception e) {}
    }

    @Override
    public String getName()
    {
        return "JalroLia";
    }
}
