package com.jalroLia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every value lives in the single private preferences file named by PREFS_KEY. Daily counters are
 * stored under a key prefix followed by the day from getCurrentDate, so each day has its own
 * entry.
 */
public class Preferences {

    /**
     * Renaming this opens a different preferences file, so every stored value, including past
     * days, would read as its default.
     */
    public static final String PREFS_KEY = "rnstepcounter";

    private static final String TODAY_STEP_COUNT_KEY = "todayStepCount";
    private static final String BASE_TODAY_STEP_COUNT_KEY = "baseTodayStepCount";
    private static final String IS_PEDOMETER_STARTED_KEY = "isPedometerStarted";
    private static final String NOTIFICATION_TARGET_DEEPLINK_KEY = "notificationTargetDeeplink";
    private static final String UID_KEY = "uid";
    private static final String SERVER_BASE_URL_KEY = "serverBaseUrlKey";
    private static final String LAST_SERVER_UPDATED_STEP_COUNT_KEY = "lastServerUpdatedStepCount";
    /**
     * 오늘 날짜의 걸음 수를 반환합니다.
     * 현재 날짜를 기준으로 SharedPreferences에서 걸음 수 데이터를 가져옵니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 오늘 날짜의 걸음 수, 데이터가 없으면 0
     */
    public static int getTodayStepCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // A day with no stored entry yields 0, so the count appears to reset at local midnight
        // without any explicit clear.
        String dateKey = TODAY_STEP_COUNT_KEY + getCurrentDate();
        return prefs.getInt(dateKey, 0);
    }

    /**
     * 오늘 날짜의 걸음 수를 저장합니다.
     * 현재 날짜를 키로 사용하여 SharedPreferences에 걸음 수 데이터를 저장합니다.
     *
     * @param context   Android 애플리케이션의 context
     * @param stepCount 저장할 걸음 수
     */
    public static void setTodayStepCount(Context context, Integer stepCount) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String dateKey = TODAY_STEP_COUNT_KEY + getCurrentDate();
        // The Integer is unboxed here, so a null stepCount throws NullPointerException. The date
        // is read again on every call, so a write just after midnight goes under the new day's
        // key.
        editor.putInt(dateKey, stepCount);
        // apply() writes to disk asynchronously. A get in the same process sees the value at once,
        // but a crash right after may lose it.
        editor.apply();
    }

    /**
     * 오늘 날짜의 기준 걸음 수를 반환합니다.
     * 현재 날짜를 기준으로 SharedPreferences에서 기준 걸음 수 데이터를 가져옵니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 오늘 날짜의 기준 걸음 수, 데이터가 없으면 0
     */
    public static int getBaseTodayStepCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // This uses the same date suffix as the step count key, so the base and the count always
        // belong to the same day when both are read within one day.
        String dateKey = BASE_TODAY_STEP_COUNT_KEY + getCurrentDate();
        return prefs.getInt(dateKey, 0);
    }

    /**
     * 오늘 날짜의 기준 걸음 수를 저장합니다.
     * 현재 날짜를 키로 사용하여 SharedPreferences에 기준 걸음 수 데이터를 저장합니다.
     *
     * @param context       Android 애플리케이션의 context
     * @param baseStepCount 저장할 기준 걸음 수
     */
    public static void setBaseTodayStepCount(Context context, Integer baseStepCount) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String dateKey = BASE_TODAY_STEP_COUNT_KEY + getCurrentDate();
        // The Integer is unboxed here, so a null baseStepCount throws NullPointerException.
        editor.putInt(dateKey, baseStepCount);
        editor.apply();
    }

    /**
     * 특정 날짜의 걸음 수와 기준 걸음 수를 초기화합니다.
     * 주어진 날짜에 대한 걸음 수와 기준 걸음 수를 0으로 설정합니다.
     *
     * @param context     Android 애플리케이션의 context
     * @param currentDate 초기화할 날짜 (yyyyMMdd 형식)
     */
    public static void clearStepCount(Context context, String currentDate) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 주어진 날짜의 걸음 수와 기준 걸음 수를 0으로 설정
        editor.putInt(TODAY_STEP_COUNT_KEY + currentDate, 0);
        editor.putInt(BASE_TODAY_STEP_COUNT_KEY + currentDate, 0);

        // Both keys are committed together in one edit.
        editor.apply();
    }

    /**
     * 걸음 측정 서비스의 시작 상태를 저장합니다.
     *
     * @param context Android 애플리케이션의 context
     * @param started 저장할 시작 상태
     */
    public static void setIsPedometerStarted(Context context, boolean started) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_PEDOMETER_STARTED_KEY, started);
        editor.apply();
    }

    /**
     * 걸음 측정 서비스의 시작 상태를 가져옵니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 측정이 시작되었는지 여부, 데이터가 없으면 false
     */
    public static boolean getIsPedometerStarted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_PEDOMETER_STARTED_KEY, false);
    }

    /**
     * 알림 클릭 시 타겟 딥링크를 설정합니다.
     *
     * @param context Android 애플리케이션의 context
     * @param link    설정할 딥링크 URL
     */
    public static void setNotificationTargetDeeplink(Context context, String link) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_TARGET_DEEPLINK_KEY, link);
        editor.apply();
    }

    /**
     * 알림 클릭 시 타겟 딥링크를 가져옵니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 설정된 딥링크 URL, 설정되지 않았으면 기본값 "sampleshop://home"
     */
    public static String getNotificationTargetDeeplink(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // This default is returned only when the key was never set. Setting the key to null stores
        // a removal, which also falls back to this default.
        return prefs.getString(NOTIFICATION_TARGET_DEEPLINK_KEY, "sampleshop://home");
    }

    /**
     * 사용자 ID를 가져옵니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 사용자 ID, 설정되지 않았으면 빈 문자열
     */
    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        return prefs.getString(UID_KEY, "");
    }

    /**
     * 사용자 ID를 설정합니다.
     *
     * @param context Android 애플리케이션의 context
     * @param uid     설정할 사용자 ID
     */
    public static void setUserId(Context context, String uid) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UID_KEY, uid);
        editor.apply();
    }

    /**
     * 사용자 ID를 초기화합니다.
     *
     * @param context Android 애플리케이션의 context
     */
    public static void clearUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This stores an empty string rather than removing the key, which matches the getter's
        // default.
        editor.putString(UID_KEY, "");
        editor.apply();
    }

    /**
     * 서버 BaseUrl 를 반환합니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 서버 BaseUrl 반환
     */
    public static String getServerBaseUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // An empty string means no URL has been stored.
        return prefs.getString(SERVER_BASE_URL_KEY, "");
    }

    /**
     * 서버 BaseUrl를 저장합니다.
     *
     * @param context       Android 애플리케이션의 context
     * @param serverBaseUrl 저장할 서버 BaseUrl
     */
    public static void setServerBaseUrl(Context context, String serverBaseUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SERVER_BASE_URL_KEY, serverBaseUrl);
        editor.apply();
    }

    /**
     * 오늘 날짜의 마지막 서버 업데이트 걸음 수를 반환합니다.
     * 현재 날짜를 기준으로 SharedPreferences에서 마지막 서버 업데이트된 걸음 수를 가져옵니다.
     *
     * @param context Android 애플리케이션의 context
     * @return 오늘 날짜의 마지막 서버 업데이트 걸음 수, 데이터가 없으면 0
     */
    public static int getLastServerUpdatedStepCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // This counter is per day like the step counts, so it reads 0 on the first call of each
        // day.
        String dateKey = LAST_SERVER_UPDATED_STEP_COUNT_KEY + getCurrentDate();
        return prefs.getInt(dateKey, 0);
    }

    /**
     * 오늘 날짜의 마지막 서버 업데이트 걸음 수를 저장합니다.
     * 현재 날짜를 키로 사용하여 SharedPreferences에 마지막 서버 업데이트된 걸음 수 데이터를 저장합니다.
     *
     * @param context Android 애플리케이션의 context
     * @param lastServerUpdatedStepCount 저장할 마지막 서버 업데이트 걸음 수
     */
    public static void setLastServerUpdatedStepCount(Context context, int lastServerUpdatedStepCount) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String dateKey = LAST_SERVER_UPDATED_STEP_COUNT_KEY + getCurrentDate();
        editor.putInt(dateKey, lastServerUpdatedStepCount);
        editor.apply();
    }

    /**
     * The date comes from the device clock and its default time zone, so changing either can move
     * reads and writes to another day's key.
     */
    private static String getCurrentDate() {
        return formatDate(new Date());
    }

    /**
     * The format is eight digits, year then month then day. This method is public so callers can
     * build the same date suffix for clearStepCount. A new formatter is created on each call
     * because SimpleDateFormat is not thread-safe.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return sdf.format(date);
    }

}
