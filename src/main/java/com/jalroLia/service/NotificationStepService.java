/*
 * Foreground service that listens to the device's cumulative step counter and turns each reading
 * into today's count. It shows the count in an ongoing notification and reports it to a server
 * each time it crosses a multiple of 100. onStartCommand registers the sensor listener, builds the
 * notification and subscribes to local broadcasts. onSensorChanged then saves a baseline and
 * today's count in Preferences, which updateNotification and updateStepCountToServer read back.
 * updateNotification needs mBuilder and mNotificationManager from createNotification, so it only
 * works after the first start command.
 */
package com.jalroLia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalroLia.api.ApiService;
import com.jalroLia.util.Preferences;
import com.jalroLia.util.StepCounterMessageConstant;
import com.facebook.react.ReactApplication;
import com.galbenex.MainActivity;
import com.galbenex.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NotificationStepService extends Service implements SensorEventListener {
    private static final String TAG = NotificationStepService.class.getSimpleName();
    public static final String CHANNEL_ID = "JalroLia";
    private SensorManager sensorManager = null;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private static final int NOTIFICATION_ID = 8301;
    private static final int SERVER_UPDATE_STEP_COUNT_INTERVAL = 100;
    private ApiService apiService;
    private Retrofit retrofit;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistering first keeps repeated start commands from registering this listener twice.
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }

        sensorManager  = (SensorManager) getSystemService(this.SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_UI);

        createNotification();

        LocalBroadcastManager.getInstance(NotificationStepService.this).registerReceiver(mMessageReceiver, new IntentFilter(StepCounterMessageConstant.INTENT));

        // START_STICKY asks the system to recreate the service after killing it. onStartCommand
        // then runs again and rebuilds the listener and the notification.
        return START_STICKY;
    }

    public void createNotification() {
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "만보기", NotificationManager.IMPORTANCE_LOW);
        mChannel.setShowBadge(false);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);

        // Tapping the notification opens MainActivity with a VIEW action and the stored deeplink
        // as its data.
        Intent lIntent = new Intent("android.intent.action.VIEW", Uri.parse(Preferences.getNotificationTargetDeeplink(getApplicationContext())), getApplicationContext(), MainActivity.class);

        // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31. FLAG_UPDATE_CURRENT
        // refreshes a matching PendingIntent left from an earlier start.
        int lFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent lContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, lIntent, lFlag);

        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setContentTitle(Preferences.getTodayStepCount(getApplicationContext()) + " 걸음");
        mBuilder.setContentText("");
        // Progress is drawn against a fixed goal of 10000 steps, so larger counts show a full bar.
        mBuilder.setProgress(10000, Preferences.getTodayStepCount(getApplicationContext()), false);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentIntent(lContentIntent);
        mBuilder.setNumber(0);

        Notification notification = mBuilder.build();

        try {
            // If entering the foreground throws, the error is swallowed and the notification is
            // still posted below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) { // API IDs of Android 14 is 34.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        }catch(Exception e){

        }

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void updateNotification() {
        // Reads the stored count rather than taking a parameter, so callers must save the new
        // count first, as onSensorChanged does.
        mBuilder.setContentTitle(Preferences.getTodayStepCount(this.getApplicationContext()) + " 걸음");
        mBuilder.setProgress(10000, Preferences.getTodayStepCount(this.getApplicationContext()), false);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[0] is the float total of steps since the last reboot.
        int stepCount = (int) sensorEvent.values[0];
        int todayStepCount = Preferences.getTodayStepCount(this);
        int baseStepCount = Preferences.getBaseTodayStepCount(this);

        // 0 또는 마지막 센서 값(base + today)보다 작은 값: 재부팅 이후 최초 기동
        if(stepCount == 0 || stepCount < baseStepCount + todayStepCount) {
            // Rebase so that today's count carries on. For example, a sensor reading of 30 with a
            // stored today of 120 and a base of 5000 gives 30 < 5120. The base becomes -120, and
            // the result below is 30 - (-120) = 150.
            baseStepCount = -todayStepCount; // default sensor stepCount  = baseStepCount + notiStepCount(todayStepCount)
        }
        else if(baseStepCount == 0) {
            // A zero base means no baseline yet. For example, a first reading of 5000 becomes the
            // base, so today starts at 0 instead of including earlier steps.
            baseStepCount = stepCount;
        }

        // sensor.default stepCount: 전원 ON 이후 사용자가 걸은 걸음수 누적 size
        int revisionNotiStepCount = stepCount - baseStepCount;

        // 센서 값이 기준값보다 작으면 걸음수를 셀 수 없으므로 무시함
        if(revisionNotiStepCount < 0) {
            return;
        }

        // The baseline is saved on every accepted reading so that the next event, and the next
        // service instance, subtract the same value.
        Preferences.setBaseTodayStepCount(this, baseStepCount);

        try {
            Preferences.setTodayStepCount(this, revisionNotiStepCount);
            updateNotification();
            // An exception here is only printed, and later readings are still handled.
            updateStepCountToServer(revisionNotiStepCount);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Removing the app from recents tears down the React Native instance while this service
        // keeps counting in the foreground.
        try {
            ((ReactApplication)getApplication()).getReactNativeHost().getReactInstanceManager().destroy();
        }
        catch (Exception e) {}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the sensor callbacks and the local broadcast subscription made in onStartCommand.
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Sends at most one report per 100-step bucket. With 180 last reported, 199 is skipped (1 ==
     * 1), but 200 is sent (2 != 1). A drop into a lower bucket, such as after a reset, also sends.
     */
    private void updateStepCountToServer(int stepCount) {
        int lastServerUpdatedStepCount = Preferences.getLastServerUpdatedStepCount(this.getApplicationContext());

        if(stepCount / SERVER_UPDATE_STEP_COUNT_INTERVAL == lastServerUpdatedStepCount / SERVER_UPDATE_STEP_COUNT_INTERVAL) {
            return;
        }

        String userId = Preferences.getUserId(this.getApplicationContext());
        String serverBaseUrl = Preferences.getServerBaseUrl(this.getApplicationContext());

        // Reports are skipped until JavaScript has stored both a user id and a server URL.
        if(userId.isEmpty() || serverBaseUrl.isEmpty()) {
            return;
        }

        // The client and ApiService are cached and rebuilt only when the stored base URL differs
        // from the client's.
        if(this.retrofit == null || !this.retrofit.baseUrl().toString().equals(serverBaseUrl)) {
            this.retrofit = new Retrofit.Builder()
                    .baseUrl(serverBaseUrl)
                    .build();
            apiService = null;
        }

        if(apiService == null) {
            apiService = this.retrofit.create(ApiService.class);
        }

        // eventID 를 UUID 로 채번한다.
        String eventId = UUID.randomUUID().toString();

        // eventId 에 secret 키를 결합해 토큰을 생성함
        String eventToken = generateEventToken(eventId);

        // 서버에 업데이트 했다고 마킹함
        Preferences.setLastServerUpdatedStepCount(this.getApplicationContext(), stepCount);

        // The count is marked before the asynchronous request is enqueued and the response is
        // ignored. A failed report is therefore not retried until the count reaches another
        // bucket.
        Call<Void> call = apiService.updateStepCount(
                eventId,
                eventToken,
                userId,
                "STEPPER",
                stepCount
        );

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {}

            @Override
            public void onFailure(Call<Void> call, Throwable t) {}
        });
    }

    private static final String EVENT_TOKEN_SECRET_KEY = "YOUR_EVENT_TOKEN_SECRET_KEY";

    /**
     * Returns the lowercase hex SHA-1 of eventId followed by EVENT_TOKEN_SECRET_KEY, which is 40
     * characters. The string is encoded with the platform default charset.
     */
    public static String generateEventToken(String eventId) {
        String message = eventId + EVENT_TOKEN_SECRET_KEY;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] messageDigest = md.digest(message.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // %02x keeps the leading zero of small bytes and treats bytes as unsigned, so -1
                // becomes ff.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 algorithm not found", e);
        }
    }

    /**
     * Any local broadcast on StepCounterMessageConstant.INTENT, such as the one
     * DeviceDateEventReceiver sends, just redraws the notification from stored values. Its extras
     * are ignored.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };
}
