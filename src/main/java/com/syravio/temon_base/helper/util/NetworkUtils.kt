package com.syravio.temon_base.helper.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Network state helpers.
 */
@Suppress("DEPRECATION")
object NetworkUtils {
    const val TYPE_WIFI = 0
    const val TYPE_MOBILE_FAST = 1
    const val TYPE_MOBILE_SLOW = 2
    const val TYPE_OTHER = 3

    /** True when the active network is connected. */
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Type of the active network: [TYPE_WIFI], [TYPE_MOBILE_FAST] (3G and later), [TYPE_MOBILE_SLOW]
     * (2G) or [TYPE_OTHER] (none, ethernet and the rest).
     */
    fun getNetWorkType(context: Context): Int {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return TYPE_OTHER
        val info = cm.activeNetworkInfo
        if (info == null || !info.isConnected) return TYPE_OTHER
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> TYPE_WIFI
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN -> TYPE_MOBILE_SLOW
                else -> TYPE_MOBILE_FAST
            }
            else -> TYPE_OTHER
        }
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    fun getIPAddress(): String? {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        for (nif in interfaces.toList()) {
            if (!nif.isUp || nif.isLoopback) continue
            for (address in nif.inetAddresses.toList()) {
                if (address is Inet4Address && !address.isLoopbackAddress) return address.hostAddress
            }
        }
        return null
    }
}
