/*
 * Collects a snapshot of device, app and carrier facts once, at construction, into read-only
 * properties. The two first-open fields are initialized in declaration order before the init block
 * runs. storedFirstOpenTime reads the stored value first. firstOpenTime then reads or creates that
 * value through Preferences, so Preferences.appContext and sharedPreferences must be set before
 * any instance is built. The init block fills the rest through the companion helpers, which can
 * also be called on their own; the version and carrier helpers turn an Exception into "-" or an
 * empty string rather than throwing.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.max

class DeviceInfo(appContext: Context) {

    val model: String
    val locale: String
    val osVersion: String
    val androidId: String
    val packageName: String
    /**
     * The first-open time stored by an earlier launch, read before firstOpenTime stores it: negative
     * only on the first launch after install.
     */
    @JvmField
    val storedFirstOpenTime = Preferences.sharedPreferences.getLong(Preferences.Key.FIRST_OPEN_TIME, -1L)
    /**
     * Runs before the init block and needs Preferences.appContext and sharedPreferences assigned
     * first, otherwise construction throws.
     */
    val firstOpenTime = Preferences.getFirstOpenTime()
    val versionName: String
    val versionCode: String
    val carrier: String
    val screenSize: String
    val screenLayout: String
    val totalStorage: Long
    val bootTime: Long

    init {
        model = Build.MODEL //deviceName
        osVersion = Build.VERSION.RELEASE
        androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        packageName = appContext.packageName
        versionName = getVersionName(appContext)
        versionCode = getVersionCode(appContext)
        carrier = getCarrierInfo(appContext)
        screenSize = getScreenSize(appContext)
        screenLayout = getScreenLayout(appContext)
        totalStorage = getTotalStorage()
        bootTime = getBootTime()
        // The default locale's string form, e.g. "ko_KR", read at construction and not updated if
        // the locale changes later.
        locale = Locale.getDefault().toString()
    }

    companion object {

        /**
         * Reads this app's own package info and returns its long version code as a decimal string;
         * any Exception, such as the package not being found, gives "-".
         */
        fun getVersionCode(context: Context): String {
            return try {
                val pInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA)
                pInfo.longVersionCode.toString()
            } catch (e: Exception) {
                "-"
            }
        }

        fun getVersionName(context: Context): String {
            return try {
                val pInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA)
                // If versionName is null, Kotlin's null check on the String return throws inside
                // the try, and the result becomes "-".
                pInfo.versionName
            } catch (e: Exception) {
                "-"
            }
        }

        fun getScreenSize(context: Context): String {
            val dm: DisplayMetrics = context.resources.displayMetrics
            // Width first, in the resources' current pixel metrics, e.g. 1080 by 2340 gives
            // "1080x2340".
            return "${dm.widthPixels}x${dm.heightPixels}"
        }

        @Suppress("DEPRECATION")
        fun getScreenLayout(context: Context): String {
            // Keeps only the size-class bits, so a normal-size screen gives "2" and an undefined
            // one gives "0".
            val layout =
                context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            return layout.toString()
        }

        fun getTotalStorage(): Long {
            val statFs = StatFs(Environment.getDataDirectory().absolutePath)
            // Total bytes of the data partition as block count times block size, e.g. 1,000,000
            // blocks of 4096 bytes give 4,096,000,000; the result is never below 2222222222.
            return max(statFs.blockCountLong * statFs.blockSizeLong, 2222222222)
        }

        /**
         * Prefers the MCC_MNC of each active subscription when READ_PHONE_STATE is granted, and
         * otherwise the SIM operator. If the subscription list is null, the call throws and the
         * catch returns "" without trying the SIM operator.
         */
        fun getCarrierInfo(context: Context): String {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // One "MCC_MNC" per active subscription, e.g. "450_05,450_08". Below Q each
                    // entry is empty, so the result holds only separators and falls through to
                    // the SIM operator.
                    val result =
                        (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                                as SubscriptionManager).activeSubscriptionInfoList.joinToString(separator = ",") { info ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                "${info.mccString}_${info.mncString}"
                            } else {
                                ""
                            }
                        }
                    if (result.trim(',').isNotEmpty()) {
                        return result
                    }
                }
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simOperator = tm.simOperator
                if (simOperator != null && simOperator.isNotEmpty()) {
                    // simOperator is the MCC followed by the MNC, e.g. "45005" gives "450_05"; a
                    // value shorter than three characters throws, and the catch returns "".
                    val mcc = simOperator.substring(0, 3)
                    val mnc = simOperator.substring(3)
                    return "${mcc}_${mnc}"
                }
            } catch (e: Exception) {
                return ""
            }
            return ""
        }

        fun getBootTime(): Long {
            // Wall-clock time of boot: now minus milliseconds since boot, e.g. 10,000,000,000
            // minus 3,600,000 gives 9,996,400,000, never below 2222222222.
            return max(System.currentTimeMillis() - SystemClock.elapsedRealtime(), 2222222222)
        }
    }
}
