/*
 * Connects the live-broadcast SDK to the React Native JS side in both directions. The constructor
 * installs an SDK handler that turns navigation, coupon, user-name and custom-action notifications
 * into device events named from the module name plus a suffix. Coupon and custom-action
 * notifications also store the SDK's reply callback in a field. JS answers later through
 * showIxmeRioCouponAlert or showIxmeRioCustomActionAlert, which pass the stored callback the
 * result on the main thread. play and playPreview set the SDK's access key, optional auth token
 * and share scheme before starting full playback or a small preview popup.
 */
package com.galbenex.custom_module;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cloud.ixmerio.sdk.IxmeRio;
import cloud.ixmerio.sdk.IxmeRioHandler;
import cloud.ixmerio.sdk.IxmeRioHandlerCallback;
import cloud.ixmerio.sdk.IxmeRioPreviewData;
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the IxmeRio SDK to JS. SDK callbacks become device events named
 * "DamoaLiveModule_<suffix>", and JS answers come back through the stored SDK callback.
 */
public class DamoaLiveModule extends ReactContextBaseJavaModule {
    /**
     * Same context passed to the base class; used to emit every event and to find the current
     * activity in playPreview.
     */
    private ReactApplicationContext context;
    /**
     * Written by the SDK handler and read inside main-thread runnables. It is not reset after a
     * reply, so a later JS reply with no new coupon request goes to the last stored callback.
     */
    private IxmeRioHandlerCallback couponCallback;
    /**
     * Follows the same latest-request-only rule as couponCallback, for custom actions.
     */
    private IxmeRioHandlerCallback customActionCallback;

    public DamoaLiveModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        // IxmeRio.setHandler is static, so each new instance of this module replaces the handler
        // set by any earlier instance.
        this.setHandler();
    }

    @Override
    public String getName() {
        return "DamoaLiveModule";
    }


    // ---------- SDK Handler callback ---------- //
    private void setHandler() {
        // The anonymous handler reaches this module's fields and emitters through
        // DamoaLiveModule.this.
        IxmeRio.setHandler(new IxmeRioHandler() {
            @Override
            public void handleNavigation(String url) {
                // The URL goes to JS unchanged as the url field of the url event, and JS decides
                // where to navigate.
                DamoaLiveModule.this.sendUrl(url);
            }
            @Override
            public void handleDownloadCoupon(Context context, String couponKey, IxmeRioHandlerCallback callback) {
                // Only the latest coupon callback is kept. If a second coupon arrives before JS
                // replies, the earlier request's callback is dropped and the reply goes to the newer one.
                DamoaLiveModule.this.couponCallback = callback;
                DamoaLiveModule.this.sendCouponId(couponKey);
            }
            @Override
            public void onSetUserName(JSONObject userConfig) {
                // sendChangedUserName reads userId and userName with JSONObject.get, which throws
                // JSONException if either key is missing. The exception is printed here and no
                // event is emitted.
                try {
                    DamoaLiveModule.this.sendChangedUserName(userConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void campaignInfo(JSONObject campaignInfo) {}
            @Override
            public void onChangedPlayerStatus(Boolean playWhenReady, String playbackState) {}
            @Override
            public void changeCampaignStatus(Context context, String campaignKey) {}
            @Override
            public void error(Context context, String action, String reason) {}
            @Override
            public void handleCustomAction(Context context, String key, String type, String value, IxmeRioHandlerCallback callback) {
                // The callback is stored before the event is sent, so it is already in place by
                // the time JS can reply.
                DamoaLiveModule.this.customActionCallback = callback;
                DamoaLiveModule.this.sendCustomAction(key, type, value);
            }
        });
    }
    // ---------- end SDK Handler callback ---------- //


    // ---------- public method ---------- //
    @ReactMethod
    public void close(final Promise promise) {
        // 라이브 팝업 닫는 기능 호출.
        IxmeRio.close();

        // Resolves true right after asking the SDK to close, without waiting for or checking the
        // outcome.
        promise.resolve(true);
    }

    @ReactMethod
    public void showIxmeRioCouponAlert(ReadableMap response) {
        // A reply missing either key returns silently, and the SDK callback then gets no answer
        // for that request.
        if(!response.hasKey("message") || !response.hasKey("success")) return;
        String message = response.getString("message");
        boolean isSuccess = response.getBoolean("success");

        // 여기에 답변(콜백) 전달
        final Handler handler = new Handler(Looper.getMainLooper());
        // React methods run off the main thread, so posting moves the SDK call onto the main
        // looper. The callback field is read only when the runnable runs, so a newer request
        // arriving in between receives this reply.
        handler.post(() -> {
            if (couponCallback != null) {
                // The popup status and alert type are fixed; only the success flag and the message
                // come from JS.
                couponCallback.couponResult(isSuccess, message, IxmeRio.CouponPopupStatus.KEEP, IxmeRio.CouponPopupResultAlertType.ALERT);
            }
        });
    }

    @ReactMethod
    public void showIxmeRioCustomActionAlert(ReadableMap response) {
        if(!response.hasKey("message") || !response.hasKey("success")) return;
        String message = response.getString("message");
        boolean isSuccess = response.getBoolean("success");

        // 여기에 답변(콜백) 전달
        final Handler handler = new Handler(Looper.getMainLooper());
        // Uses the same main-thread handoff as showIxmeRioCouponAlert, applied to the stored
        // custom-action callback.
        handler.post(() -> {
            if (customActionCallback != null) {
                customActionCallback.customActionResult(isSuccess, message, IxmeRio.CouponPopupStatus.KEEP, IxmeRio.CouponPopupResultAlertType.ALERT);
            }
        });
    }

    // 실시간 라이브 실행.
    @ReactMethod
    public void play(ReadableMap response) {
        // Both keys are required. A missing key, or a null value in the check below, ends the call
        // before any SDK state changes.
        if(!response.hasKey("campaignAccessKey") || !response.hasKey("campaignKey")) return;
        String campaignAccessKey = response.getString("campaignAccessKey");
        String campaignKey = response.getString("campaignKey");

        if (campaignAccessKey == null || campaignKey == null) return;

        // SDK configuration must come before play(campaignKey). The auth token is optional, and
        // nothing here clears a token set by an earlier call when this call omits one.
        IxmeRio.setAccessKey(campaignAccessKey);
        if(response.hasKey("accessToken")) {
            String accessToken = response.getString("accessToken");
            if(accessToken != null) {
                IxmeRio.setAuthToken(accessToken);
            }
        }
        // Every play and playPreview call sets the same share scheme.
        IxmeRio.setShareScheme("https://app.mall.example/home/hometab/playshoplive");//딥링크

        // The SDK starts the broadcast identified by campaignKey, using the access key set just
        // above.
        IxmeRio.play(campaignKey);
    }

    // 카드홀더 방송 표출
    @ReactMethod
    public void playPreview(ReadableMap response) {
        // The preview is built against the current activity, so without one the call does nothing.
        final Activity activity = context.getCurrentActivity();
        if (activity == null) return;

        if(!response.hasKey("campaignAccessKey") || !response.hasKey("campaignKey")) return;
        String campaignAccessKey = response.getString("campaignAccessKey");
        String campaignKey = response.getString("campaignKey");

        if (campaignAccessKey == null || campaignKey == null) return;
        // Repeats the key, token and share-scheme setup from play, because either call may be the
        // first one made.
        IxmeRio.setAccessKey(campaignAccessKey);
        if(response.hasKey("accessToken")) {
            String accessToken = response.getString("accessToken");
            if(accessToken != null) {
                IxmeRio.setAuthToken(accessToken);
            }
        }

        IxmeRio.setShareScheme("https://app.mall.example/home/hometab/playshoplive");//딥링크

        IxmeRioPreviewData previewData = new IxmeRioPreviewData(activity,
                campaignAccessKey, campaignKey);
        // 카드홀더가 보여지고 있을 때, 카드홀더 닫기 버튼 출력 설정
        previewData.setUseCloseButton(true);
        // 카드홀더 위치 설정
        previewData.setPosition(IxmeRioPreviewPositionConfig.BOTTOM_LEFT);
        //클릭시
        previewData.setOnClickListener(new View.OnClickListener() {
                    // A tap only notifies JS through the clickPreview event with null params; the
                    // listener itself starts nothing.
                    @Override
                    public void onClick(View view) {
                        // 카드홀더 클릭 이벤트
                        sendEvent(context, eventName("clickPreview"), null);
                    }
                });

        final Handler handler = new Handler(Looper.getMainLooper());
        // Showing the popup touches views, so it is posted to the main looper instead of running
        // on the bridge thread.
        handler.post(()->{
            IxmeRio.showPreviewPopup(previewData);
        });
    }


    // ---------- private method ---------- //
    private String eventName(String subname) {
        // Prefixes the module name: for example, couponId becomes DamoaLiveModule_couponId. JS
        // must subscribe to these exact names.
        return getName() + "_" + subname;
    }

    private void sendEvent(ReactApplicationContext reactContext, String eventName, WritableMap params) {
        // Emits on the global device event emitter; params may be null, as for clickPreview.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    // ---------- Emitter 전송 ---------- //
    private void sendChangedUserName(JSONObject userConfig) throws JSONException {
        WritableMap params = new WritableNativeMap();
        params.putString("userId", (String) userConfig.get("userId"));
        params.putString("userName", (String) userConfig.get("userName"));
        sendEvent(this.context, eventName("changeUserName"), params);
    }

    private void sendCustomAction(String key, String type, String value) {
        WritableMap params = new WritableNativeMap();
        // The SDK's key and value are renamed to id and payload for JS, while type keeps its name.
        params.putString("id", key);
        params.putString("type", type);
        params.putString("payload", value);
        sendEvent(this.context, eventName("customAction"), params);
    }

    private void sendUrl(String url) {
        WritableMap addParams = new WritableNativeMap();
        // The navigation URL is the only field in the url event.
        addParams.putString("url", url);
        sendEvent(this.context, eventName("url"), addParams);
    }

    private void moveLauncherTaskToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Retrieve the list of recent tasks
        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTasks) {
            Intent baseIntent = appTask.getTaskInfo().baseIntent;
            Set<String> categories = baseIntent.getCategories();

            // Check if the task has the CATEGORY_LAUNCHER category
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                // Move the launcher task to the front
                appTask.moveToFront();
                break; // Stop searching after moving the first launcher task to the front
            }
        }
    }

    private void sendCouponId(String couponKey) {
        WritableMap params = new WritableNativeMap();
        // The coupon key reaches JS as couponId, and JS answers through showIxmeRioCouponAlert.
        params.putString("couponId", couponKey);
        sendEvent(this.context, eventName("couponId"), params);
    }
}
