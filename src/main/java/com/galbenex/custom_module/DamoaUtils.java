/*
 * Gives JS three helpers. One launches an intent: URI and falls back to an app-store page, one
 * takes a stored deferred deep link exactly once, and one sets up the app's high-importance
 * notification channel. Outcomes are reported as resolved Promise values such as true, false or an
 * empty string, rather than as rejections.
 */
package com.galbenex.custom_module;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

public class DamoaUtils extends ReactContextBaseJavaModule {
    private Context context;
    private final NotificationManager notificationManager;

    public DamoaUtils(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        this.context = reactApplicationContext;
        // Fetched once in the constructor and reused by makeNotificationChannel.
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @ReactMethod
    private void startSchemeIntent(String scheme, Promise promise) {
        try {
            // URI_INTENT_SCHEME parses intent: URIs, including any package named in them. A
            // malformed string throws, and the outer catch then resolves false.
            Intent intent = Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME);
            // Needed because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this.context, intent);
            } catch (ActivityNotFoundException e) {
                // The fallback runs only when no app handles the intent and the intent names a
                // package; it then opens that package's store page through a market URI. Without a
                // package nothing is opened, yet the promise still resolves true.
                String packageName = intent.getPackage();
                if (!TextUtils.isEmpty(packageName)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this.context, intent);
                }
            }

            promise.resolve(true);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    private void getGoogleDDL(Promise promise) {
        try {
            SharedPreferences sp = this.context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);
            // A missing value yields an empty string. Removing the key after reading makes the
            // link one-shot, so a second call returns an empty string.
            String deeplink = sp.getString("deeplink", "");
            sp.edit().remove("deeplink").apply();
            promise.resolve(deeplink);
        } catch (Exception e) {
            promise.resolve("");
        }
    }

    @ReactMethod
    public void makeNotificationChannel(Promise promise) {
        // 기본채널 생성.
        try {
            // 기존에 default 로 세팅되었던 channel id 삭제 처리.
            this.notificationManager.deleteNotificationChannel("damoa_default");
        } catch (Exception ignored) { }

        // Checked first so that an existing channel with this id is left as it is.
        if (this.notificationManager.getNotificationChannel("damoa_default_high") == null) {
            NotificationChannel channel = new NotificationChannel("damoa_default_high", "전체", NotificationManager.IMPORTANCE_HIGH);
            this.notificationManager.createNotificationChannel(channel);
        }

        promise.resolve(true);
    }

    /**
     * Logs the call, returns on a null intent, passes the intent to BrandSafetyUtils.detectAdClick
     * and then starts the activity. Both launch paths in startSchemeIntent go through it.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(final Context context, @Nullable final Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        context.startActivity(intent);
    }

    @Override
    public String getName() {
        return "DamoaUtils";
    }
}
