/*
 * Reports the kind of the active network and whether one exists. Both methods read
 * ConnectivityManager's active network and its capabilities, and both return "none" or false for a
 * null context, no active network or no capabilities.
 */
package com.navercorp.ntracker.ntrackersdk.ext

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object NetworkUtil {

    const val TYPE_CELLULAR = "cellular"
    const val TYPE_WIFI = "wifi"
    const val TYPE_NONE = "none"

    /**
     * Wi-Fi wins when both Wi-Fi and cellular transports are present; other transports, such as
     * Ethernet, give "none". With READ_PHONE_STATE granted, cellular yields TelephonyManager's
     * numeric data network type as text, e.g. "13" for LTE, instead of "cellular".
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context?): String {
        if (null == context) {
            return TYPE_NONE
        }
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork
        // The returns inside these run blocks leave getNetworkType itself; only a null network or
        // null capabilities fall through to TYPE_NONE.
        nw?.run {
            cm.getNetworkCapabilities(nw)?.run {
                if (hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return TYPE_WIFI
                }
                if (!hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return TYPE_NONE
                }
                return if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    TYPE_CELLULAR
                } else {
                    val tm =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    tm.dataNetworkType.toString()
                }
            }
        }
        return TYPE_NONE
    }

    @SuppressLint("MissingPermission")
    fun isNetworkAvailable(context: Context?): Boolean {
        if (null == context) {
            return false
        }
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork
        nw?.run {
            cm.getNetworkCapabilities(nw)?.run {
                return true
            }
        }
        return false
    }
}
