package cloud.ixmerio.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.ixmerio.logger.IxmeRioLogType;
import cloud.ixmerio.logger.IxmeRioLogViewer;
import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig;
import cloud.ixmerio.sdk.common.extension.ContextExtensionKt;
import cloud.ixmerio.sdk.common.extension.LogExtensionKt;
import cloud.ixmerio.sdk.extension.TimberExtensionKt;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 라이브 플레이어 Activity 제어를 위한 핵심 클래스입니다.
 *
 * @see #play(Context, String)
 */
public class IxmeRio {
    public static final String TAG = "IxmeRio";
    public static final String ERROR_NOT_INITIALIZED = "IxmeRio is not initialized.";
    public static final String ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set.";
    public static final String APP_VERSION = "appVersion";
    /**
     * 액티비티 유지여부에 따른 처리를 위함
     */
    public static ActivityManager activityManager;
    /**
     * 오버레이 프리뷰, 팝업형 프리뷰 처리를 위함
     */
    public static ServiceConnection previewServiceConnection;
    /**
     * Application context
     */
    public static Application application;
    /**
     * event handler
     */
    public static IxmeRioHandler handler;
    /**
     * 라이브 플레이어 Activity 상태
     */
    public static Status status = Status.None;
    /**
     * 라이브 플레이어 status 전달을 위함
     */
    static private final MutableLiveData<IxmeRioPlayerStatus> playerStatusLiveData = new MutableLiveData<>(new IxmeRioPlayerStatus(false, null));
    /**
     * 전역으로 사용된 인증키, 유저인증, 로그인정보 등을
     * plugin 외에 직접 입력을 인해 수시로 변경 될수있음
     */
    public static Map<String, String> queryParameters = new HashMap<>();
    public static boolean isSuccessCampaignJoin = false;

    public static FragmentManager playerFragmentManager = null;
    public static DialogFragment customerDialogFragment = null;
    /**
     * 오버레이 권한 요청 next flow 를 위함
     */
    public static ActivityResultLauncher<Intent> overlayPermissionRequestResult = null;
    /**
     * 오버레이 권한 요청 callback
     */
    public static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
    /**
     * 오버레이 권한 요청 count
     */
    public static int overlayPermissionRequestCount = 0;
    /**
     * 사용하는 endpoint(wraper단 로컬랜딩)
     */
    public static String endpoint = "";
    /**
     * Picture in Picture 비율 지정
     */
    public static IxmeRioPIPRatio pipRatio = IxmeRioPIPRatio.RATIO_9X16;
    /**
     * PIP이외 handle Nevigation이 발생할때 우선처리 상태
     */
    public static ActionType actionTypeOnHandleNavigation = ActionType.PIP;
    /**
     * 태블릿 세로 화면에서 비율 유지 여부
     */
    public static boolean isKeepAspectOnTabletPortrait = true;
    /**
     * Player Mute 여부
     */
    public static boolean isMuteStart = false;
    /**
     * Mix Audio 여부
     */
    public static boolean isMixAudio = false;
    /**
     * 이어폰 분리 시 영상 유지
     */
    public static boolean isKeepPlayVideoOnHeadphoneUnplugged = false;
    /**
     * 이어폰 분리 시 Mute 설정
     */
    public static boolean isMuteVideoOnHeadphoneUnplugged = false;
    /**
     * 전화 통화가 끝나면 영상 재생
     */
    public static boolean isAutoResumeVideoOnCallEnded = true;

    public static final MutableLiveData<Boolean> isUsedCloseButton = new MutableLiveData<>(false);
    /**
     * loading indicator의 progress drawable color
     */
    public static String progressColor = "";
    /**
     * loading indicator의 suquence animation drawble
     */
    public static int animationImageDrawable = 0;
    /**
     * on Back pressed 시에 picture in Picture 전환
     */
    public static boolean isEnterPipModeOnBackPressed = false;
    /**
     * 프로세스 종료시 왠만하면 종료
     */
    public static boolean isAutoClosed = true;
    /**
     * 로컬 Landing assets Landing
     */
    public static boolean useLocalLanding = true;
    /**
     * player screen capture 허용 여부
     */
    public static boolean isPlayerScreenCaptureEnabled = BuildConfig.PLAYER_SCREEN_CAPTURE_ENABLED;
    /**
     * status bar opacity 활성화 여부 (default : false)
     */
    public static boolean isStatusBarTransparent = false;
    /**
     * picture in picture 모드 활성화 여부 (default : true)
     */
    public static boolean isEnabledPictureInPictureMode = true;
    /**
     * 다른 플레이어 재생 중 플레이어 재생 시도 시 event
     */
    public static OnAudioFocusListener onAudioFocusListener = null;

    public static OnAudioMuteListener onAudioMuteListener = null;

    /**
     * 플레이어 화면내 공유하기 이벤트 listener
     */
    public static OnShareListener onShareListener = null;
    /**
     * custom dialog가 dismess 되었을때 dismiss 이벤트 listener
     */
    public static DialogInterface.OnDismissListener onCustomDialogDismissListener = null;
    /**
     * 지원되지 않는 버전을 위해 사용함
     *
     * @deprecated Replaced By {@link #setUiMessage(UiMessageType, String)}
     */
    @Deprecated
    public static String notSupportPipMessage = null;

    static private IxmeRioUser ixmeRioUser = null;

    public static ActivityOptionsCompat activityOptionsCompatForPreviewTransitionAnimation = null;
    public static Bitmap transitionBitmap = null;

    public static IxmeRioLogViewer logViewer = null;

    /**
     * 라이브 플레이어 상태값. 라이브 플레이어가 실행되어 있는지/아닌지를 반환합니다.
     */
    public enum Status {
        /**
         * 라이브 플레이어가 실행되지 않았음을 알립니다.
         */
        None,
        /**
         * 라이브 플레이어가 PIP 상태임을 알립니다.
         */
        PIP,
        /**
         * 라이브 플레이어가 실행되어있음을 알립니다.
         */
        Full
    }

    /**
     * @deprecated Replaced By {@link #getUiMessage(UiMessageType)}
     */
    @Deprecated
    public enum UiMessageType {
        NOT_SUPPORT_PIP(0);

        public int type;

        UiMessageType(int type) {
            this.type = type;
        }

    }

    /**
     * 라이브 플레이어의 Lifecycle 값
     */
    public enum PlayerLifecycle {
        /**
         * created
         */
        CREATED("CREATED"),
        /**
         * closing
         */
        CLOSING("CLOSING"),
        /**
         * destroyd
         */
        DESTROYED("DESTROYED");

        public String text;

        PlayerLifecycle(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

    }

    /**
     * Picture in Picture 이외의 Next Action
     */
    public enum ActionType {
        /**
         * Picture in Picture
         */
        PIP(0),
        /**
         * keep
         */
        KEEP(1),
        /**
         * Close
         */
        CLOSE(2);

        public int type;

        ActionType(int type) {
            this.type = type;
        }

        static public ActionType getType(int type) {
            switch (type) {
                case 1: {
                    return KEEP;
                }
                case 2: {
                    return CLOSE;
                }
                default: {
                    return PIP;
                }
            }
        }

        public int getValue() {
            return this.type;
        }

    }

    /**
     * 프로모션 쿠폰 팝업이 노출되어있을때 이벤트
     */
    public enum CouponPopupStatus {
        /**
         * 노출
         */
        SHOW,
        /**
         * 가림
         */
        HIDE,
        /**
         * 현재 상태를 유지
         */
        KEEP
    }

    /**
     * 프로모션 쿠폰을 기능 선택한 이후 ui타입
     */
    public enum CouponPopupResultAlertType {
        ALERT,
        TOAST
    }

    /**
     * wrapper 단 query parameter 중 동적인 queryParam을 추가할 수 있습니다.
     *
     * @param key   - key
     * @param value - key
     */
    public static void addParameter(String key, String value) {
        queryParameters.put(key, value);
    }

    /**
     * 플레이어 실행 uri 생성합니다.
     *
     * @return - Uri
     */
    static public Uri buildIxmeRioUri() {
        // An empty endpoint falls back to the built-in player page; any non-empty value set
        // through setEndpoint is used as the base URL unchanged.
        String baseUrl = IxmeRio.getEndpoint().isEmpty() ? "https://www.player.example/v1/sdk.html" : IxmeRio.getEndpoint();

        // Values already held in IxmeRioCommon overwrite the same keys in queryParameters. A null
        // value leaves any earlier entry in place rather than removing it.
        String ak = IxmeRioCommon.getAccessKey();
        if (ak != null) {
            queryParameters.put("ak", ak);
        }

        String tk = IxmeRioCommon.getUserJWT();
        if (tk != null) {
            queryParameters.put("tk", tk);
        }

        String adId = IxmeRioCommon.getAdId();
        if (adId != null) {
            queryParameters.put("adId", adId);
        }

        // The app version is looked up only when none is set, so a value from setAppVersion always
        // wins. The looked-up versionName is then cached in queryParameters for later calls.
        String appVersion = IxmeRio.queryParameters.get(APP_VERSION);
        if(appVersion == null || appVersion.isEmpty()) {
            try {
                // Before init(), no version is added and the URI is still built without it.
                if (IxmeRio.application == null) {
                    Log.d(TAG, ERROR_NOT_INITIALIZED);
                } else {
                    String packageName = IxmeRio.application.getPackageName();
                    PackageInfo packageInfo = IxmeRio.application.getPackageManager().getPackageInfo(packageName, 0);
                    IxmeRio.queryParameters.put(APP_VERSION, packageInfo.versionName);
                }
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }

        // Without an explicit source, every build is tagged as a direct SDK call. Callers that set
        // "_from" beforehand, such as the preview touch path, keep their own tag.
        if (!queryParameters.containsKey("_from")) {
            IxmeRio.setFromForAnalytics(IxmeRioAnalytics.From.SDK_DIRECT);
        }

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        // HashMap iteration order is unspecified, so the order of query parameters in the URI is
        // not stable between builds.
        for (Map.Entry<String, String> param : queryParameters.entrySet()) {
            uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
        }
        // "version" is appended after the map entries. If queryParameters also holds a "version"
        // key, the URI carries the key twice.
        uriBuilder.appendQueryParameter("version", IxmeRio.getVersion());

        // "_from" and "referrer" are cleared after every build, so they apply to exactly one
        // launch. A later build without a new value is tagged SDK_DIRECT again and has no
        // referrer.
        volatilizeParameters();

        return uriBuilder.build();
    }

    /**
     * This updates the LiveData and notifies the handler of a player state change. With no handler
     * set, only observers of getPlayerStatusLiveData hear of it.
     */
    public static void changedPlayerStatus(boolean isPIP, PlayerLifecycle playerLifecycle) {
        // setValue must run on the main thread, so this method may only be called from the main
        // thread.
        playerStatusLiveData.setValue(new IxmeRioPlayerStatus(isPIP, playerLifecycle));
        if (IxmeRio.handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // Both handler overloads are called, the enum form first and then the text form. A handler
        // that overrides both receives the event twice.
        IxmeRio.handler.onChangedPlayerStatus(isPIP, playerLifecycle);
        IxmeRio.handler.onChangedPlayerStatus(isPIP, playerLifecycle.text);
        // playerLifecycle is dereferenced here, so a null lifecycle throws after the handler has
        // already been called.
        log(IxmeRioLogType.CALLBACK, "onChangedPlayerStatus >> isPipMode=" + isPIP + ", playerLifecycle=" + playerLifecycle.text);


    }


    /**
     * 추가된 쿼리 파라미터를 제거합니다.
     */
    public static void clearParameters() {
        queryParameters.clear();
    }

    /**
     * 플레이하거나 PIP중인 플레이어를 종료합니다.
     */
    public static void close() {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        // The broadcast is posted to the main looper so it is sent on the main thread from any
        // caller. Only receivers in this process, registered with LocalBroadcastManager, can hear
        // it.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CLOSE");
            intent.setPackage(application.getPackageName());
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    public static void closeDialogFragment() {
        if (customerDialogFragment != null) {
            try {
                // dismissAllowingStateLoss is used so dismissing after the host has saved its
                // state does not throw. If it throws anyway, the reference is kept because the
                // reset below is skipped.
                customerDialogFragment.dismissAllowingStateLoss();
                customerDialogFragment = null;
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }
    }

    /**
     * access key를 설정합니다.
     *
     * @param accessKey accessKey
     * @deprecated Replaced By {@link #setAccessKey(String)}
     */
    @Deprecated
    public static void configure(String accessKey) {
        setAccessKey(accessKey);
    }

    /**
     * 커스텀 액션을 처리합니다.
     *
     * @param context 라이브 플레이어가 전달하는 context
     * @param id
     * @param type
     * @param payload
     * @param callback
     */
    public static void customAction(Context context, String id, String type, String payload, IxmeRioHandlerCallback callback) {
        if (IxmeRio.handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        IxmeRio.handler.handleCustomAction(context, id, type, payload, callback);
        log(IxmeRioLogType.CALLBACK, "handleCustomAction >> id=" + id + ", type=" + type + ", payload=" + payload);
    }

    /**
     * 쿠폰을 다운로드합니다.
     *
     * @param context
     * @param couponId
     * @param callback
     */
    public static void downloadCoupon(Context context, String couponId, IxmeRioHandlerCallback callback) {
        if (IxmeRio.handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // Both handleDownloadCoupon overloads are called, the old form without context first. A
        // handler should implement only one of them, or the download runs twice.
        IxmeRio.handler.handleDownloadCoupon(couponId, callback);
        IxmeRio.handler.handleDownloadCoupon(context, couponId, callback);
        log(IxmeRioLogType.CALLBACK, "handleDownloadCoupon >> couponId=" + couponId);
    }

    /**
     * 라이브 PIP 상태일 경우, 라이브 플레이어 창을 다시 보여줍니다.
     *
     * @deprecated
     */
    @Deprecated
    public static void fullSize() {
        // This only acts while the player is in PIP. In any other state the call does nothing.
        if (getStatus() == IxmeRio.Status.PIP) {
            IxmeRio.startLivePlayerActivity(false);
        }
    }

    /**
     * 현재 설정된 앱 버전을 조회합니다.
     *
     * @return - 앱버전
     */
    public static String getAppVersion() {
        return IxmeRio.queryParameters.get(APP_VERSION);
    }

    /**
     * This reads the cached "tk" entry. buildIxmeRioUri overwrites it with IxmeRioCommon's JWT
     * whenever that is non-null.
     */
    public static String getAuthToken() {
        return queryParameters.get("tk");
    }

    public static String getCampaignKey() {
        return queryParameters.get("ck");
    }

    public static String getEndpoint() {
        return endpoint;
    }

    public static ActionType getNextActionOnHandleNavigation() {
        return actionTypeOnHandleNavigation;
    }

    public static OnAudioFocusListener getOnAudioFocusListener() {
        return onAudioFocusListener;
    }

    public static OnAudioMuteListener getOnAudioMuteListener() {
        return onAudioMuteListener;
    }

    public static OnShareListener getOnShareListener() {
        return onShareListener;
    }

    public static IxmeRioPIPRatio getPIPRatio() {
        return pipRatio;
    }


    /**
     * 라이브 플레이어 상태를 가져옵니다
     *
     * @return - LivePlayerStatus(LiveData)
     */
    public static LiveData<IxmeRioPlayerStatus> getPlayerStatusLiveData() {
        return playerStatusLiveData;
    }

    /**
     * 라이브 플레이어 Activity의 상태를 반환합니다. {@link IxmeRioHandler}를 통하여 callback을 받을 수도 있습니다.
     */
    public static Status getStatus() {
        return status;
    }

    /**
     * 사용되고 있는 메세지를 리턴합니다 {@link #setUiMessage(UiMessageType, String)}
     *
     * @param messageType {@link UiMessageType}
     * @return - 지정된 메세지
     * @deprecated
     */
    @Deprecated
    static public String getUiMessage(UiMessageType messageType) {
        String message = null;

        switch (messageType) {
            case NOT_SUPPORT_PIP: {
                message = notSupportPipMessage;
                break;
            }
            default:
        }

        return message;
    }

    /**
     * sdk에 대한 version 정보.
     *
     * @return - version
     */
    public static String getVersion() {
        // This version string is appended to every player URI as the "version" parameter.
        return "1.4.8.1";
    }

    /**
     * The dialog is hidden rather than dismissed, so the fragment and its reference survive for
     * showDialogFragment() to show it again.
     */
    public static void hideDialogFragment() {
        if (customerDialogFragment != null) {
            try {
                Dialog dialog = customerDialogFragment.getDialog();
                if(dialog != null){
                    dialog.hide();
                }
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }
    }
    /**
     * 라이브 프리뷰를 감춥니다. {@link #showPreview(Activity, String, int, String)}를 호출해야만 동작합니다.
     */
    public static void hidePreview() {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.PREVIEW_HIDE");
            intent.setPackage(application.getPackageName());
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }
    /**
     * 라이브 팝업 프리뷰를 감춥니다. {@link #showPreviewPopup(Activity, String, String)}를 호출해야만 동작합니다.
     */
    public static void hidePreviewPopup() {
        IxmeRioPreview.hidePopup();
    }

    public static int increaseOverlayPermissionRequestCount() {
        return ++overlayPermissionRequestCount;
    }


    /**
     * SDK를 호출하기 위하여, 가장 먼저 호출되어야 하는 함수입니다. {@link Application#onCreate()}에서 호출하셔야 합니다.
     *
     * @param application
     */
    static public void init(Application application) {
        IxmeRio.application = application;
        // The overlay-permission launcher is registered as each activity is created, so the
        // listener must be in place before the activity that calls showPreview starts.
        registerActivityListener();
    }
    /**
     * PIP 프리뷰를 초기화합니다.
     */
    public static void initPreview() {
        // The connection is created once and reused until it is set to null, either by the
        // preview's close callback, by startLivePlayerActivity or by release().
        if (previewServiceConnection == null) {
            previewServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    TimberExtensionKt.debug("onServiceDisconnected : " + componentName.getClassName());
                }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The URI is built when the service connects, not when showPreview is called.
                    // Parameters changed between binding and connecting are therefore included,
                    // and the one-shot "_from" and "referrer" are used up here.
                    IxmeRioPreviewService previewService = ((IxmeRioPreviewService.PreviewBinder) iBinder).service();
                    previewService.start(IxmeRio.buildIxmeRioUri().toString());
                    previewService.setOnPreviewTouchListener((context, campaignKey) -> {
                        if (IxmeRio.handler != null) {
                            // The preview source is tagged just before handing off to the handler,
                            // so the player launch that follows is attributed to the preview.
                            setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW);

                            IxmeRio.handler.handlePreview(context, campaignKey);
                            log(IxmeRioLogType.CALLBACK, "handlePreview >> campaignKey=" + campaignKey);
                        }

                        return null;
                    }, () -> {
                        // The preview close callback unbinds the service and drops the connection,
                        // so the next showPreview creates a fresh one.
                        if (application != null && previewServiceConnection != null) {
                            try {
                                application.unbindService(previewServiceConnection);
                            } catch (Exception e) {
                                TimberExtensionKt.error(e);
                            }
                            previewServiceConnection = null;
                        }
                        return null;
                    });
                }
            };
        }
    }

    /**
     * 라이브 플레이어를 실행하기 위한 intent를 가져옵니다.
     *
     * @param context  - 플레이어를 실행하기 위한 context
     * @param campaignKey - 방송의 key(ck)
     * @return - Intent
     */
    public static Intent intentPlay(Context context, String campaignKey) {
        // The "ck" parameter stays set after the intent is built and is reused by later calls such
        // as getCampaignKey and log.
        queryParameters.put("ck", campaignKey);
        return videoViewIntent(context, false);
    }

    /**
     * 라이브 플레이어를 실행하기 위한 intent를 가져옵니다.
     *
     * @param context  - 플레이어를 실행하기 위한 context
     * @param campaignKey - 방송의 key(ck)
     * @param from     - 실행 경로
     * @return - Intent
     */
    public static Intent intentPlay(Context context, String campaignKey, String from) {
        if (from != null) {
            queryParameters.put("referrer", from);
        }

        return intentPlay(context, campaignKey);
    }

    /**
     * This returns true when any task other than one holding only the player activity has
     * activities. Errors from ActivityManager count as not alive.
     */
    static public boolean isAlive(Context context) {
        if (activityManager == null) {
            // The ActivityManager is cached in a static field on first use; release() clears it.
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }


        int activityCounts = 0;

        try {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                if (task.getTaskInfo() != null) {
                    // 플레이어만 단독으로 떠 있는 task는 세지 않음
                    if (task.getTaskInfo().numActivities == 1 && task.getTaskInfo().topActivity != null) {
                        if (TextUtils.equals(task.getTaskInfo().topActivity.getClassName(), IxmeRioPlayerActivity.class.getName())) {
                            continue;
                        }
                    }
                    activityCounts += task.getTaskInfo().numActivities;
                }
            }

            return activityCounts > 0;
        } catch (Exception e) {
            // nothing to do
        }

        return false;
    }

    public static boolean isAutoCloseWhenAppDestroyed() {
        return isAutoClosed;
    }

    public static boolean isAutoResumeVideoOnCallEnded() {
        return isAutoResumeVideoOnCallEnded;
    }

    /**
     * enabled picture in Picture
     *
     * @return - is enabled picture in picture
     */
    public static boolean isEnabledPictureInPictureMode() {
        return isEnabledPictureInPictureMode;
    }

    public static boolean isEnterPipModeOnBackPressed() {
        return isEnterPipModeOnBackPressed;
    }

    /**
     * 태블릿 세로 화면에서 비율 유지 여부 {@link #setKeepAspectOnTabletPortrait(boolean)} 설정값 가져옴
     *
     * @return - 태블릿 세로 화면에서 비율 유지 여부
     */
    public static boolean isKeepAspectOnTabletPortrait() {
        return isKeepAspectOnTabletPortrait;
    }

    /**
     * 이어폰이 분리되었을 경우 라이브 플레이어 유지 여부 {@link #setKeepPlayVideoOnHeadphoneUnplugged(boolean)} 설정값 가져옴
     *
     * @return - 이어폰이 분리되었을 경우 라이브 플레이어 유지 여부
     */
    public static boolean isKeepPlayVideoOnHeadphoneUnplugged() {
        return isKeepPlayVideoOnHeadphoneUnplugged;
    }

    public static boolean isMixAudio() {
        return isMixAudio;
    }

    public static boolean isMuteVideoOnHeadphoneUnplugged() {
        return isMuteVideoOnHeadphoneUnplugged;
    }

    /**
     * 재생 시작 시 mute 여부 {@link #setMuteWhenPlayStart(boolean)} 설정값 가져옴
     *
     * @return - 재생 시작 시 mute 여부
     */
    public static boolean isMuteWhenPlayStart() {
        return isMuteStart;
    }

    public static boolean isPlayerScreenCaptureEnabled() {
        return isPlayerScreenCaptureEnabled;
    }


    /**
     * This only matches the top activity of each of the app's tasks. An activity further down a
     * task's stack is not found.
     */
    static public boolean isRunningActivity(Context context, String activityName) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        try {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                if (task.getTaskInfo() != null) {
                    if (task.getTaskInfo().topActivity != null && TextUtils.equals(task.getTaskInfo().topActivity.getClassName(), activityName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // nothing to do
        }

        return false;
    }

    public static boolean isRunningPlayer(Context context) {
        if (context == null) {
            return false;
        } else {
            return isRunningActivity(context, IxmeRioPlayerActivity.class.getName());
        }
    }

    public static boolean isStatusBarTransparent() {
        return isStatusBarTransparent;
    }

    public static boolean isSuccessCampaignJoin() {
        return isSuccessCampaignJoin;
    }

    public static void log(IxmeRioLogType type, String message) {
        if (logViewer == null) {
            return;
        }
        logViewer.addLog(type, message);
    }

    /**
     * 입력값에 따라서 로그를 수집합니다.
     *
     * @param action - action
     * @param desc
     */
    public static void log(String action, IxmeRioLog.Feature desc) {
    	// With no campaign key argument, the current "ck" from queryParameters is used. This may
    	// be a key from an earlier play call.
    	log(action, desc, getCampaignKey(), null);
    }
    
    /**
     * 입력값에 따라서 로그를 수집합니다.
     *
     * @param action - action
     * @param desc
     * @param campaignKey
     */
    public static void log(String action, IxmeRioLog.Feature desc, String campaignKey) {
        log(action, desc, campaignKey, null);
    }

    /**
     * 입력값에 따라서 로그를 수집합니다.
     *
     * @param action - action
     * @param desc
     * @param campaignKey -
     * @param extras - action Detail 값을 넣을 수 있습니다.
     */
    public static void log(String action, IxmeRioLog.Feature desc, String campaignKey, Map<String, Object> extras) {
        // Event logs reach the host only through the handler as an "EVENT_LOG" command. With no
        // handler set, they are dropped without a message.
        if (IxmeRio.handler != null) {
            IxmeRioLog.Data log = new IxmeRioLog.Data(action, desc.getText(), campaignKey, extras);
            IxmeRio.handler.onReceivedCommand(IxmeRio.application, "EVENT_LOG", log.toJSONObject());
        }
    }

    /**
     * 입력값에 따라서 로그를 수집합니다.
     *
     * @param action - action
     * @param desc
     * @param extras - action Detail 값을 넣을 수 있습니다.
     */
    public static void log(String action, IxmeRioLog.Feature desc, Map<String, Object> extras) {
        log(action, desc, getCampaignKey(), extras);
    }



    /**
     * The access key and campaign key are written into the shared parameters before the build, so
     * they persist for later launches too. A non-null IxmeRioCommon access key still overrides
     * the "ak" passed here.
     */
    public static String makeLandingUrl(String ak, String campaignKey) {
        queryParameters.put("ak", ak);
        queryParameters.put("ck", campaignKey);
        return buildIxmeRioUri().toString();
    }

    /**
     * landing url 을 가져옵니다.
     *
     * @param ak   - access key
     * @param campaignKey - campaign key
     * @param from - url referrer
     * @return - landing url string
     */
    public static String makeLandingUrl(String ak, String campaignKey, String from) {
        if (from != null) {
            queryParameters.put("referrer", from);
        }

        return makeLandingUrl(ak, campaignKey);
    }

    /**
     * SDK에서 Mute 요청 시 이 메소드를 호출합니다
     */
    public static void mute() {
        if (onAudioMuteListener != null) {
            onAudioMuteListener.onMute();
        }
    }

    /**
     * {@link IxmeRioHandler}의 navigation을 실행합니다.
     *
     * @param context 플레이어에서 전달하는 context
     * @param url  플레이어에서 전달하는 url
     */
    public static void navigation(Context context, String url) {
        if (IxmeRio.handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        IxmeRio.handler.handleNavigation(context, url);
        log(IxmeRioLogType.CALLBACK, "handleNavigation >> url=" + url);
    }


    /**
     * @deprecated Replaced By {@link #navigation(Context, String)}
     */
    @Deprecated
    static public void navigation(String url) {
        if (IxmeRio.handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        IxmeRio.handler.handleNavigation(url);
    }

    /**
     * error callback. 기 정재된 코드를 참조하여 설정된 logic 대로 처리합니다. 그후 custom {@link #setHandler(IxmeRioHandler)}
     * @param context - context
     * @param code - error code
     * @param message - error message
     */
    public static void onError(Context context, String code, String message) {
        if (IxmeRio.handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // Both error callbacks run in this order, error first and then onError.
        IxmeRio.handler.error(context, code, message);
        IxmeRio.handler.onError(context, code, message);
        log(IxmeRioLogType.CALLBACK, "onError >> code=" + code + ", message=" + message);
    }

    /**
     * 라이브 방송을 실행합니다.
     */
    @Deprecated
    public static void play() {
        // The campaign key is removed, so the player starts without a "ck" parameter.
        queryParameters.remove("ck");
        IxmeRio.startLivePlayerActivity(false);
    }

    /**
     * 라이브 방송을 실행합니다.
     *
     * @param context     - 방송을 실행할 context
     * @param campaignKey - 방송의 key(ck)
     */
    public static void play(Context context, String campaignKey) {
        queryParameters.put("ck", campaignKey);
        IxmeRio.startLivePlayerActivity(context,false);
    }

    /**
     * 라이브 방송을 실행합니다.
     *
     * @param context     - 방송을 실행할 context
     * @param campaignKey - 방송의 key(ck)
     * @param from        - 실행 경로
     */
    public static void play(Context context, String campaignKey, String from) {
        if (from != null) {
            queryParameters.put("referrer", from);
        }

        play(context, campaignKey);
    }
    /**
     * 라이브 방송을 실행합니다.
     *
     * @param context     - 방송을 실행할 context
     * @param campaignKey - 방송의 key(ck)
     * @param replace  - PIP될 때 유저 정보 변경 여부
     */
    public static void play(Context context, String campaignKey,boolean replace) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        // A missing stored key counts as different, so the first play always launches normally.
        boolean isSameCampaignKey = false;
        String key = queryParameters.get("ck");
        if(key != null){
            isSameCampaignKey = TextUtils.equals(key, campaignKey);
        }
        // The user is swapped in the running player only when all of these hold: the campaign was
        // joined, the player is running, the key matches, replace is true and the player is in
        // PIP. Otherwise the player is launched or relaunched.
        if(IxmeRio.isSuccessCampaignJoin() && IxmeRio.isRunningPlayer(application) && isSameCampaignKey && replace && getStatus() == IxmeRio.Status.PIP){
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CHANGE_USER");
                intent.setPackage(application.getPackageName());
                // The URI is built on the main thread when the posted task runs, so it reflects
                // the parameters at that moment, not at the time of the call.
                intent.putExtra("url", buildIxmeRioUri().toString());
                intent.putExtra("isPreviewPip", false);

                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            });
        } else {
            play(context, campaignKey);
        }
    }

    /**
     * 라이브 방송을 실행합니다.
     *
     * @param context     - 방송을 실행할 context
     * @param campaignKey - 방송의 key(ck)
     * @param replace    - PIP될 때 유저 정보 변경 여부
     * @param from        - 실행 경로
     */
    public static void play(Context context, String campaignKey,boolean replace,String from) {
        if (from != null) {
            queryParameters.put("referrer", from);
        }

        play(context, campaignKey,replace);
    }

    /**
     * 라이브 방송을 실행합니다.
     *
     * @param campaignKey - 방송의 key(ck)
     */
    public static void play(String campaignKey) {
        queryParameters.put("ck", campaignKey);
        // This starts the player from the Application context. The intent carries
        // FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start it.
        IxmeRio.startLivePlayerActivity(false);
    }
    /**
     * 라이브 방송을 실행합니다.
     *
     * @param campaignKey     - 방송의 key(ck)
     * @param from        - 실행 경로
     */
    public static void play(String campaignKey, String from) {
        if (from != null) {
            queryParameters.put("referrer", from);
        }

        play(campaignKey);
    }
    /**
     * 라이브 방송을 실행합니다.
     *
     * @param campaignKey - 방송의 key(ck)
     * @param replace    - PIP될 때 유저 정보 변경 여부
     */
    public static void play(String campaignKey,boolean replace) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        boolean isSameCampaignKey = false;
        String key = queryParameters.get("ck");
        if(key != null){
            isSameCampaignKey = TextUtils.equals(key, campaignKey);
        }

        if(IxmeRio.isSuccessCampaignJoin() && IxmeRio.isRunningPlayer(application) && isSameCampaignKey && replace && getStatus() == IxmeRio.Status.PIP){
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CHANGE_USER");
                intent.setPackage(application.getPackageName());
                intent.putExtra("url", buildIxmeRioUri().toString());
                intent.putExtra("isPreviewPip", false);

                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            });
        } else {
            play(campaignKey);
        }
    }
    /**
     * 라이브 방송을 실행합니다.
     *
     * @param campaignKey - 방송의 key(ck)
     * @param replace    - PIP될 때 유저 정보 변경 여부
     * @param from        - 실행 경로
     */
    public static void play(String campaignKey,boolean replace,String from) {
        if (from != null) {
            queryParameters.put("referrer", from);
        }

        play(campaignKey,replace);
    }


    /**
     * This registers only once per set of callbacks. A second call does nothing until
     * unregisterActivityListener clears the field.
     */
    public static void registerActivityListener() {
        if (activityLifecycleCallbacks != null) {
            return;
        }
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof AppCompatActivity) {
                    // registerForActivityResult must run before the activity is started, which is
                    // why it is done in onActivityCreated. Each new AppCompatActivity replaces the
                    // launcher, so it belongs to the most recently created activity.
                    overlayPermissionRequestResult = ((AppCompatActivity) activity).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The preview is shown only if the user actually granted the overlay
                            // permission. Returning without granting it leaves the request count
                            // as it is.
                            if (Settings.canDrawOverlays(activity)) {
                                resetOverlayPermissionRequestCount();
                                // showPreview(String) returns at once if the player is running or
                                // the SDK is not initialized.
                                showPreview(IxmeRio.queryParameters.get("ck"));
                            }
                        }
                    });
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                TimberExtensionKt.debug("onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                TimberExtensionKt.debug("onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                TimberExtensionKt.debug("onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                TimberExtensionKt.debug("onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (application == null) {
                    return;
                }
                TimberExtensionKt.debug("onActivityDestroyed - " + activity.getLocalClassName() + " / " + application.getPackageName());

                // When the last non-player activity is destroyed and auto-close is on, the player
                // is told to close, so it does not outlive the app's UI.
                if (IxmeRio.isAutoCloseWhenAppDestroyed() && !IxmeRio.isAlive(application)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CLOSE");
                        intent.setPackage(activity.getPackageName());
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                    });
                }
            }
        };

        // Before init(), the callbacks object is kept but never registered. Later calls then
        // return early and never register it.
        if (application != null){
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

    }

    /**
     * This drops the cached references but does not unbind the preview service or unregister the
     * lifecycle callbacks. The status LiveData is reset with setValue, so this must be called on
     * the main thread.
     */
    public static void release() {
        activityManager = null;
        overlayPermissionRequestResult = null;
        previewServiceConnection = null;
        playerFragmentManager = null;
        playerStatusLiveData.setValue(new IxmeRioPlayerStatus(false, null));
    }

    /**
     * 설정된 query parameter 를 제거합니다.
     *
     * @param name - param name
     */
    public static void removeParameter(String name) {
        queryParameters.remove(name);
    }

    /**
     * SDK에서 사용된 option들ㅇ르 초기화 합니다
     */
    public static void resetOptions() {
        // This resets only the listed options. Query parameters, the handler, listeners and
        // several display flags keep their values.
        actionTypeOnHandleNavigation = ActionType.PIP;
        pipRatio = IxmeRioPIPRatio.RATIO_9X16;
        isKeepPlayVideoOnHeadphoneUnplugged = false;
        isMuteVideoOnHeadphoneUnplugged = false;
        isAutoResumeVideoOnCallEnded = true;
        isEnterPipModeOnBackPressed = false;
        isKeepAspectOnTabletPortrait = true;
        isAutoClosed = true;
        isMuteStart = false;
        isMixAudio = false;

        // This also clears the shared settings held by IxmeRioCommon.
        IxmeRioCommon.dispose();

        progressColor = "";
        animationImageDrawable = 0;
    }

    public static void resetOverlayPermissionRequestCount() {
        overlayPermissionRequestCount = 0;
    }

    /**
     * 유저정보를 초기화 합니다
     */
    public static void resetUser() {
        IxmeRio.setUser(null);
    }

    /**
     * 라이브 프리뷰를 다시 보여줍니다. {@link #showPreview(Activity, String, int, String)}를 호출해야만 동작합니다.
     */
    public static void resumePreview() {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.PREVIEW_RESUME");
            intent.setPackage(application.getPackageName());
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    public static void sendCommandMessage(String command, String message) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_SEND_COMMAND_MESSAGE");
            intent.setPackage(application.getPackageName());
            intent.putExtra("command", command);
            intent.putExtra("payload", message);

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * access key 를 설정합니다.
     *
     * @param ak - access key
     */
    public static void setAccessKey(String ak) {
        // The key is stored in both places. buildIxmeRioUri re-reads IxmeRioCommon's value,
        // which takes precedence.
        IxmeRioCommon.setAccessKey(ak);
        IxmeRio.queryParameters.put("ak", ak);
    }

    /**
     * ADD ID 설정
     * @param adId
     */
    public static void setAdId(String adId) {
        // A null ID removes the entry. buildIxmeRioUri still adds IxmeRioCommon's adId if that
        // is non-null.
        if (adId == null) {
            queryParameters.remove("adId");
        } else {
            queryParameters.put("adId", adId);
        }
    }

    /**
     * 앱 버전을 설정합니다.
     *
     * @param appVersion - app version
     */
    public static void setAppVersion(String appVersion) {
        IxmeRio.queryParameters.put(APP_VERSION, appVersion);
    }

    /**
     * 인증 토큰을 설정합니다.
     *
     * @param authToken - auth token
     */
    public static void setAuthToken(String authToken) {
        queryParameters.put("tk", authToken);
    }

    /**
     * 프로세스 종료시 플레이어 종료 옵션
     *
     * @param autoCloseWhenAppDestroyed - 앱 종료 시 플레이어 자동 종료 여부
     */
    public static void setAutoCloseWhenAppDestroyed(boolean autoCloseWhenAppDestroyed) {
        isAutoClosed = autoCloseWhenAppDestroyed;
    }

    /**
     * 전화 통화 후 플레이어가 멈춘 경우 자동으로 재생 여부
     *
     * @param isAutoResumeVideoOnCallEnded - 전화 통화 후 자동 재생 여부
     */
    public static void setAutoResumeVideoOnCallEnded(boolean isAutoResumeVideoOnCallEnded) {
        IxmeRio.isAutoResumeVideoOnCallEnded = isAutoResumeVideoOnCallEnded;
    }

    /**
     * 캠페인 정보를 설정합니다.
     *
     * @param campaignKey - campaign key
     */
    public static void setCampaignKey(String campaignKey) {
        queryParameters.put("ck", campaignKey);
    }

    /**
     * 채팅 뷰의 글꼴을 설정합니다.
     *
     * @param regular - regular typeface
     */
    public static void setChatViewTypeface(Typeface regular) {
        IxmeRioCommon.setTextTypeface(regular);
    }

    /**
     * 채팅 뷰의 글꼴을 설정합니다. regular가 없으면 bold를 사용합니다.
     *
     * @param regular - regular typeface
     * @param bold    - bold typeface
     * @deprecated
     */
    @Deprecated
    public static void setChatViewTypeface(Typeface regular, Typeface bold) {
        if (regular != null) {
            IxmeRioCommon.setTextTypeface(regular);
        } else {
            IxmeRioCommon.setTextTypeface(bold);
        }
    }

    /**
     * picture in picture  전체 모드 활성화
     *
     * @param enabled - enabled
     */
    public static void setEnabledPictureInPictureMode(boolean enabled) {
        isEnabledPictureInPictureMode = enabled;
    }

    /**
     * 랜딩 주소
     *
     * @param url - url
     */
    public static void setEndpoint(String url) {
        endpoint = url;
    }

    public static void setEnterPipModeOnBackPressed(boolean use) {
        isEnterPipModeOnBackPressed = use;
    }

    public static void setFromForAnalytics(IxmeRioAnalytics.From from) {
        // This writes the enum name in lower case. For example, SDK_PREVIEW becomes "sdk_preview".
        // It is cleared again after the next URI build.
        queryParameters.put("_from", from.name().toLowerCase());
    }

    /**
     * 이벤트 핸들러를 설정합니다.
     *
     * @param handler - 이벤트 핸들러
     */
    public static void setHandler(IxmeRioHandler handler) {
        IxmeRio.handler = handler;
    }

    /**
     * keep aspect for tablet portrait
     *
     * @param use - use or not
     */
    public static void setKeepAspectOnTabletPortrait(boolean use) {
        isKeepAspectOnTabletPortrait = use;
    }

    /**
     * 이어폰이 분리되었을 경우 라이브 플레이어 유지
     *
     * @param keep - keep
     */
    public static void setKeepPlayVideoOnHeadphoneUnplugged(boolean keep) {
        isKeepPlayVideoOnHeadphoneUnplugged = keep;
    }

    /**
     * This sets both headphone-unplug options in one call. The one-argument form leaves the mute
     * option unchanged.
     */
    public static void setKeepPlayVideoOnHeadphoneUnplugged(boolean keep, boolean mute){
        isKeepPlayVideoOnHeadphoneUnplugged = keep;
        isMuteVideoOnHeadphoneUnplugged = mute;
    }

    /**
     * 라이브 플레이어 로딩시 progress color 또는 loading animation drawables resourece id 설정
     *
     * @param animation - drawable resource id
     */
    public static void setLoadingAnimation(int animation) {
        // A loading animation and a progress color exclude each other. Setting one clears the
        // other, with 0 and "" meaning unset.
        animationImageDrawable = animation;
        progressColor = "";
    }

    /**
     * 라이브 플레이어 로딩시 progress color 또는 loading animation drawables resourece id 설정
     *
     * @param color - progress color
     */
    public static void setLoadingProgressColor(String color) {
        progressColor = color;
        animationImageDrawable = 0;
    }

    /**
    * 로그 수신처 지정
     *
     * @param logViewer
    */
    public static void setLogViewer(IxmeRioLogViewer logViewer) {
        IxmeRio.logViewer = logViewer;
    }

    public static void setMixWithOthers(boolean mixAudio) {
        isMixAudio = mixAudio;
    }

    /**
     * video play 시 mute 상태로 활성 시킴
     *
     * @param muteStart - 음소거 재생 여부
     */
    public static void setMuteWhenPlayStart(boolean muteStart) {
        isMuteStart = muteStart;
    }

    public static void setNextActionOnHandleNavigation(ActionType actionType) {
        actionTypeOnHandleNavigation = actionType;
    }

    public static void setOnAudioMuteListener(OnAudioMuteListener listener) {
        onAudioMuteListener = listener;
    }

    /**
     * custom dialog fragment 에 대하여 dismiss 됨을 감지합니다.
     *
     * @param listener - listener
     */
    public static void setOnCustomDialogDismissListener(DialogInterface.OnDismissListener listener) {
        onCustomDialogDismissListener = listener;
    }

    /**
     * 플레이어 화면내 공유하기 버튼을 클릭할때 callback
     *
     * @param listener - listener
     */
    public static void setOnShareListener(OnShareListener listener) {
        onShareListener = listener;
    }

    /**
     * 라이브 플레이어 화면비 지정(가로,세로비율)
     *
     * @param ratio {@link IxmeRioPIPRatio}를 참고합니다.
     */
    public static void setPIPRatio(IxmeRioPIPRatio ratio) {
        pipRatio = ratio;
    }

    /**
     * player screen capture 허용 여부
     *
     * @param enabled
     */
    public static void setPlayerScreenCaptureEnabled(boolean enabled) {
        isPlayerScreenCaptureEnabled = enabled;
    }

    static public void setPreviewTransitionAnimation(Activity activity, IxmeRioPreview livePreview) {
        // Scene transitions from the preview are skipped below Android Q, for landscape previews,
        // and for tablets that keep their aspect ratio in portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        if(livePreview == null) {
            return;
        }

        if(livePreview.getTransitionView().getWidth() > livePreview.getTransitionView().getHeight()) {
            return;
        }

        if(ContextExtensionKt.isTablet(activity) && IxmeRio.isKeepAspectOnTabletPortrait()) {
            return;
        }

        // These options are used once by the next startLivePlayerActivity and then cleared there.
        // videoViewIntent also checks them to decide on FLAG_ACTIVITY_NO_ANIMATION.
        activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, livePreview.getTransitionView(), livePreview.getTransitionView().getTransitionName());
        try {
            // If the bitmap cannot be taken, the transition options are still kept, and
            // transitionBitmap keeps its previous value.
            transitionBitmap = livePreview.getCurrentBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 플레이어 화면내 공유하기시 사용
     *
     * @param shareUrl - sharing link scheme
     */
    public static void setShareScheme(String shareUrl) {
        queryParameters.put("shareUrl", shareUrl);
    }

    /**
     * 플레이어가 켜질 때와 꺼질 때 오디오 포커스 처리를 위한 콜백을 지정합니다.
     *
     * @param listener 플레이어가 켜질 때와 꺼질 때 실행할 콜백
     */
    public static void setSoundFocusHandling(OnAudioFocusListener listener) {
        onAudioFocusListener = listener;
    }

    public static void setStatus(Status status) {
        IxmeRio.status = status;
    }

    /**
     * status bar heght 확장 기능을 사용합니다 (default: false)
     *
     * @param transparent
     */
    public static void setStatusBarTransparent(boolean transparent) {
        isStatusBarTransparent = transparent;
    }

    /**
     * @deprecated 쓰이지 않는 기능입니다
     */
    @Deprecated
    static public void setUiMessage(UiMessageType messageType, int resId) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        switch (messageType) {
            case NOT_SUPPORT_PIP: {
                notSupportPipMessage = application.getString(resId);
                break;
            }
            default:
        }
    }

    /**
     * UI message를 지정합니다.
     *
     * @param messageType {@link UiMessageType}
     * @param message          설정할 메세지
     * @deprecated
     */
    @Deprecated
    static public void setUiMessage(UiMessageType messageType, String message) {
        switch (messageType) {
            case NOT_SUPPORT_PIP: {
                notSupportPipMessage = message;
                break;
            }
            default:
        }
    }


    /**
     * 라이브 방송에 대한 사용자 정보를 설정합니다. null이면 설정된 사용자 정보를 제거합니다.
     *
     * @param ixmeRioUser {@link IxmeRioUser}
     */
    public static void setUser(IxmeRioUser ixmeRioUser) {
        if (ixmeRioUser == null) {
            // Removing the user clears the fixed user keys plus any custom keys of the last stored
            // user. Custom keys from a user passed directly to queryParameters are not tracked.
            queryParameters.remove("userId");
            queryParameters.remove("userName");
            queryParameters.remove("age");
            queryParameters.remove("gender");
            queryParameters.remove("userScore");

            if (IxmeRio.ixmeRioUser != null) {
                for (Map.Entry<String, String> param : IxmeRio.ixmeRioUser.getCustomParameters().entrySet()) {
                    queryParameters.remove(param.getKey());
                }

                IxmeRio.ixmeRioUser = null;
            }
        } else {
            IxmeRio.ixmeRioUser = ixmeRioUser;
            // Setting a new user does not remove the previous user's custom keys first, so keys
            // the new user lacks stay in the parameters.
            queryParameters.putAll(ixmeRioUser.convertQueryParameters());
        }
    }

    /**
     * 로컬 landing.html 을 호출합니다 (switch on/off)
     *
     * @param use
     */
    public static void setUsingLocalLanding(boolean use) {
        useLocalLanding = use;
    }


    public static void showDialogFragment() {
        if (customerDialogFragment != null) {
            try {
                Dialog dialog = customerDialogFragment.getDialog();
                if(dialog != null){
                    dialog.show();
                }
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }
    }
    public static void showDialogFragment(DialogFragment customDialogFragment) {
        // This needs the player's FragmentManager. Without it, the fragment is neither shown nor
        // stored.
        if (playerFragmentManager != null && customDialogFragment != null) {
            customerDialogFragment = customDialogFragment;
            customDialogFragment.show(playerFragmentManager, "IxmeRio");
            // Pending transactions are run at once so the dialog exists before the dismiss
            // listener is attached to it.
            playerFragmentManager.executePendingTransactions();
            if (customDialogFragment.getDialog() != null) {
                customDialogFragment.getDialog().setOnDismissListener(onCustomDialogDismissListener);
            }
        }
    }

    /**
     * 라이브 프리뷰를 플로팅 형태로 보여집니다.
     *
     * @param activity          -
     * @param maxRequestCount   - 유저가 거부했을 경우 보여줄 횟수
     * @param overlayPermission - 오버레이 권한을 얻기 위한 유저의 confirm message
     * @return - 0(허용됨), -1(오류), N (권한 요청 횟수)
     */
    @Deprecated
    static public int showPreview(Activity activity, String ck, int maxRequestCount, String overlayPermission) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return -1;
        }
        queryParameters.put("ck", ck);
        if (!Settings.canDrawOverlays(activity)) {
            // The count goes up on every call without permission. Once it exceeds maxRequestCount,
            // no dialog is shown and the count is returned. For example, with max 2, the third
            // call returns 3 and shows nothing.
            int requestCount = IxmeRio.increaseOverlayPermissionRequestCount();
            if (maxRequestCount < requestCount) {
                return requestCount;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            if (overlayPermission == null || overlayPermission.isEmpty()) {
                overlayPermission = activity.getString(R.string.ixmerio_alert_preview_permission);
            }
            alertDialog.setMessage(overlayPermission);
            alertDialog.setPositiveButton(activity.getString(R.string.ixmerio_alert_yes), (dialog, which) -> {
                // Up to API 29 the dedicated overlay settings screen is opened. Later versions
                // open the app details page instead.
                String action = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

                // The launcher is registered for each AppCompatActivity once init() has run; in
                // another activity the Yes button does nothing.
                if (overlayPermissionRequestResult != null) {
                    Intent permission = new Intent(action, Uri.parse("package:" + IxmeRio.application.getPackageName()));
                    overlayPermissionRequestResult.launch(permission);

                }
            });

            alertDialog.setNegativeButton(activity.getString(R.string.ixmerio_alert_no),
                    (dialog, which) -> {
                    }
            );

            AlertDialog dialog = alertDialog.create();
            dialog.show();
            return requestCount;
        } else {
            // Once the permission is granted, the count is reset so later denials start again from
            // 1.
            IxmeRio.resetOverlayPermissionRequestCount();

            // 방송 번호 요청.
            showPreview(ck);
        }

        return 0;
    }

    /**
     * 라이브 프리뷰를 플로팅 형태로 보여집니다.
     *
     * @param ck
     */
    @Deprecated
    public static void showPreview(String ck) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        // The preview is not bound while the full player is running or without the overlay
        // permission.
        if (IxmeRio.isRunningPlayer(application)) {
            return;
        }

        if (!Settings.canDrawOverlays(IxmeRio.application)) {
            return;
        }

        // A null or empty key keeps the previously stored "ck".
        if (ck != null && !ck.isEmpty()) {
            queryParameters.put("ck", ck);
        }

        registerActivityListener();
        initPreview();

        Intent previewIntent = new Intent(IxmeRio.application, IxmeRioPreviewService.class);
        previewIntent.putExtra("ck", ck);

        if (IxmeRio.application != null && previewServiceConnection != null) {
            // BIND_AUTO_CREATE starts the service if needed. The preview begins in
            // onServiceConnected.
            IxmeRio.application.bindService(previewIntent, previewServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 사용하지마세요
     * @deprecated
     */
    @Deprecated
    public static void showPreview(String ck, boolean playerMode) {
        if (!playerMode) {
            showPreview(ck);
        } else {
            // The player is not launched a second time if it is already the top activity of a
            // task.
            if (IxmeRio.isRunningPlayer(application)) {
                return;
            }
            queryParameters.put("ck", ck);
            IxmeRio.startLivePlayerActivity(true);
        }
    }


    public static void showPreviewPopup(Activity activity, String ck, String url) {
        showPreviewPopup(activity, ck, url, true, true, false, IxmeRioPreviewPositionConfig.BOTTOM_RIGHT);
    }

    /**
     * 라이브 팝업 프리뷰를 보는 flow에서 페이지 이탈시 지정한 ck를 가진 라이브 프리뷰를 보여줍니다.
     *
     * @param activity
     * @param ck
     * @param url
     * @param canTransition 화면전환 효과를 위한 옵션({@link #setPreviewTransitionAnimation(Activity, IxmeRioPreview)}을 설정되어 있어야 합니다.)
     * @param shouldVibrate 햅틱 유무
     * @param useCloseButton close 버튼 사용
     * @param position 프리뷰 위치 사용자화
     */
    public static void showPreviewPopup(Activity activity, String ck, String url, boolean canTransition, boolean shouldVibrate, boolean useCloseButton, IxmeRioPreviewPositionConfig position) {
        if (IxmeRio.isRunningPlayer(activity)) {
            return;
        }

        // The access key is the one set with setAccessKey; the page left behind is the referrer.
        String accessKey = IxmeRioCommon.getAccessKey();
        if (accessKey == null) {
            LogExtensionKt.emptyIxmeRioLog(activity, "accessKey");
            return;
        }
        IxmeRioPreviewData data = new IxmeRioPreviewData(activity, accessKey, ck);
        data.setReferrer(url);
        data.setCanTransition(canTransition);
        data.setCanVibrated(shouldVibrate);
        data.setUseCloseButton(useCloseButton);
        data.setPosition(position);
        IxmeRioPreview.showPopup(data);
    }

    public static void showPreviewPopup(IxmeRioPreviewData data) {
        if (IxmeRio.isRunningPlayer(data.getActivity())) {
            return;
        }

        // A finishing activity cannot host the popup, so the call is ignored.
        if(data.getActivity().isFinishing()){
            return;
        }

        IxmeRioPreview.showPopup(data);
    }

    public static void showShareDialog(Intent chooserIntent) {
        if (onShareListener == null) {
            if (application != null) {
                Log.e(application.getString(R.string.ixmerio_log_tag), application.getString(R.string.ixmerio_null_log, "Not init"));
            }
        } else {
            onShareListener.onShare(chooserIntent);
        }
    }

    public static void showShareDialog(String title) {
        if (onShareListener == null) {
            if (application != null) {
                Log.e(application.getString(R.string.ixmerio_log_tag), application.getString(R.string.ixmerio_null_log, "Not init"));
            }
        } else {
            onShareListener.onShare(title);
        }
    }

    /**
     * 라이브 플레이어 activity를 실행합니다.
     *
     * @param isPreviewPip - preview pip mode 데이터
     */
    public static void startLivePlayerActivity(boolean isPreviewPip){
        startLivePlayerActivity(application, isPreviewPip);
    }

    /**
     * 라이브 플레이어 activity를 실행합니다.
     *
     * @param context - 실행할 context
     * @param isPreviewPip - preview pip mode 데이터
     */
    public static void startLivePlayerActivity(Context context,  boolean isPreviewPip) {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        // The floating preview is unbound before the player opens, so the two never play at the
        // same time. The connection is dropped even if unbinding fails.
        if(previewServiceConnection != null){
            try {
                application.unbindService(previewServiceConnection);
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }

            previewServiceConnection = null;
        }

        ActivityOptionsCompat options = activityOptionsCompatForPreviewTransitionAnimation;

        Intent intent = IxmeRio.videoViewIntent(context, isPreviewPip);

        // The transition options are cleared after a single use, so later launches have no
        // animation unless setPreviewTransitionAnimation is called again.
        if(options == null) {
            IxmeRio.loggedStartActivity(context, intent);
        } else {
            IxmeRio.loggedStartActivityWithOptions(context, intent, activityOptionsCompatForPreviewTransitionAnimation.toBundle());
            activityOptionsCompatForPreviewTransitionAnimation = null;
        }
    }

    public static void loggedStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored instead of reaching startActivity.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static void loggedStartActivityWithOptions(Context context, Intent intent, Bundle bundle) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent, bundle);
    }

    /**
     * 라이브 플레이어를 PIP 모드로 전환합니다.
     */
    public static void startPictureInPicture() {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_PIP");
            intent.setPackage(application.getPackageName());
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * PIP 모드를 끝내고 라이브 플레이어를 전체 화면으로 전환합니다.
     */
    public static void stopPictureInPicture() {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_FULL");
            intent.setPackage(application.getPackageName());
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * SDK에서 Unmute 요청 시 이 메소드를 호출합니다
     */
    public static void unmute() {
        if (onAudioMuteListener != null) {
            onAudioMuteListener.onUnmute();
        }
    }

    public static void unregisterActivityListener() {
        // This throws a NullPointerException if init() was never called.
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        activityLifecycleCallbacks = null;
    }

    /**
     * UI에 close 버튼을 사용합니다.
     *
     * @param use
     * @deprecated
     */
    @Deprecated
    static public void useCloseButton(boolean use) {
        isUsedCloseButton.setValue(use);
    }

    /**
     * video play시 필요한 intent설정
     *
     * @return
     */
    public static Intent videoViewIntent(Context context, boolean isPreviewPip) {
        Intent intent = new Intent(context, IxmeRioPlayerActivity.class);
        // The player opens as a separate document in its own task. SINGLE_TOP with CLEAR_TOP
        // reuses an existing instance instead of stacking a new one.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        );

        if(IxmeRio.activityOptionsCompatForPreviewTransitionAnimation == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // Building the URL here uses up the one-shot "_from" and "referrer" parameters.
        intent.putExtra("url", IxmeRio.buildIxmeRioUri().toString());
        intent.putExtra("isPreviewPip", isPreviewPip);
        return intent;
    }

    /**
     * This clears only the per-launch parameters. Persistent ones such as "ak", "ck" and user data
     * stay.
     */
    public static void volatilizeParameters() {
        IxmeRio.queryParameters.remove("_from");
        IxmeRio.queryParameters.remove("referrer");
    }
}
