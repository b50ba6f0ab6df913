/*
 * Tracks the device's active network connection and reports its kind and a signal level from 0 to
 * 100 to a single callback. init stores the callback, reports once right away and, on the first
 * call, registers a broadcast receiver for Wi-Fi and service-state changes plus a
 * PhoneStateListener for signal strength changes. Each of these events goes through
 * updateOnceWithDelay, which throttles requests and posts the work to the main looper. There,
 * getSignalInfo reads the Wi-Fi RSSI, the registered cell's dBm or a fixed Ethernet value and
 * scales it. stop undoes the registrations and clears the shared state so init can run again.
 */
package com.syravio.temon_base.component

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import java.lang.ref.WeakReference
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils

object SignalHelper {
    private const val ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE"
    /**
     * Throttle window in milliseconds; a request is accepted only if more than this has passed
     * since the last accepted one.
     */
    private val MIN_UPDATE_INTERVAL = 500L

    /**
     * Bound to the main looper, so every throttled update runs on the main thread; stop removes
     * all of its pending posts.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var lastUpdateTime = 0L
    /**
     * Receives the connection type, null when no usable network is found, and a 0 to 100 level;
     * set by init and cleared by stop.
     */
    internal var signalCallback: ((type: String?, signalIcons: Int?) -> Unit)? = null
    private var receiver: BroadcastReceiver? = null
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * Held weakly so this object does not keep the context alive; stop reads it to unregister, and
     * returns early if it no longer resolves.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * Prevents a second registration of the receiver and listener when init is called again; stop
     * resets it.
     */
    private var receiverRegistered = false
    /**
     * Maps the telephony network type to a generation label; unlisted types and a
     * SecurityException both give MOBILE.
     */
    private fun getMobileType(telephonyManager: TelephonyManager): String {
        return try {
            when (telephonyManager.networkType) {
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE -> "2G"

                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"

                TelephonyManager.NETWORK_TYPE_LTE -> "4G"

                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                else -> "MOBILE"
            }
        } catch (e: SecurityException) {
            "MOBILE"
        }
    }

    /**
     * Returns a type label and level for the active network, or null when there is no active
     * network, it is not Wi-Fi, mobile or Ethernet, or the needed data or permission is missing.
     */
    @SuppressLint("MissingPermission")
    private fun getSignalInfo(context: Context): Pair<String, Int>? {
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo ?: return null
        return when {
            activeNetwork.type == ConnectivityManager.TYPE_WIFI -> {
                val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo ?: return null
                val rssiDbm = wifiInfo.rssi
                Pair("WIFI", wifiDbmToLevel(rssiDbm))
            }

            activeNetwork.type == ConnectivityManager.TYPE_MOBILE -> {
                // Mobile readings need both phone-state and fine-location permission; without them
                // the result is null, which updateOnce reports as (null, 0).
                if (!hasRequiredPermissions(appContext)) return null
                val telephonyManager =
                    appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                val cellList = try {
                    // The labelled return exits getSignalInfo itself, not only the try expression,
                    // when the cell list is null.
                    telephonyManager.allCellInfo ?: return@getSignalInfo null
                } catch (e: SecurityException) {
                    return null
                }

                // Only the first cell marked registered is used; if none is, registeredCell is
                // null and the else branch returns null.
                val registeredCell = cellList.firstOrNull { it.isRegistered }

                val (type, dbm) = when (registeredCell) {
                    is CellInfoLte -> "4G" to registeredCell.cellSignalStrength.dbm
                    is CellInfoGsm -> "GSM" to registeredCell.cellSignalStrength.dbm
                    is CellInfoCdma -> "CDMA" to registeredCell.cellSignalStrength.dbm
                    is CellInfoWcdma -> "WCDMA" to registeredCell.cellSignalStrength.dbm
                    else -> {
                        // Check for 5G (NR)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && registeredCell?.javaClass?.simpleName == "CellInfoNr") {
                            try {
                                // An NR cell is matched by its simple class name and read through
                                // reflection, getCellSignalStrength and then getDbm; a missing
                                // method, a failed call or a non-Int result all give null.
                                val method = registeredCell.javaClass.getMethod("getCellSignalStrength")
                                val signal = method.invoke(registeredCell)
                                val dbmMethod = signal.javaClass.getMethod("getDbm")
                                val dbm = dbmMethod.invoke(signal) as? Int ?: return@getSignalInfo null
                                "5G" to dbm
                            } catch (_: Exception) {
                                return@getSignalInfo null
                            }
                        } else {
                            return@getSignalInfo null
                        }
                    }
                }
                // Example: an LTE cell at -92 dBm gives (-92 + 140) * 100 / 96 = 50, reported as
                // ("4G", 50).
                Pair(type, mobileDbmToLevel(dbm,type))
            }
            activeNetwork.type == ConnectivityManager.TYPE_ETHERNET -> {
                // Ethernet has no signal reading here, so it is reported at the full level of 100.
                Pair("ETHERNET", 100)
            }
            else -> null
        }
    }

    private fun hasRequiredPermissions(context: Context): Boolean {
        val phonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE
        )
        val locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION
        )
        return phonePermission == PackageManager.PERMISSION_GRANTED && locationPermission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Linear scale from -100 dBm (level 0) to -50 dBm (level 100), with integer division
     * truncating: -75 gives 25 * 100 / 50 = 50, -40 clamps to 100 and -120 clamps to 0.
     */
    fun wifiDbmToLevel(rssi:  Int): Int{
        val minRssi = -100
        val maxRssi = -50
        val clamped = MathUtils.clamp(rssi, minRssi, maxRssi)
        return (clamped - minRssi) * 100 / (maxRssi - minRssi)
    }

    /**
     * Each technology gets its own dBm window and then the same linear scale as Wi-Fi; type
     * strings not listed keep the -110 to -50 window. Example: GSM at -82 gives (-82 + 113) * 100
     * / 62 = 50.
     */
    private fun mobileDbmToLevel(dbm:  Int,type: String): Int {
        var min = -110
        var max = -50
        when(type){
            "4G", "5G" ->{
            // LTE/NR: -140 ~ -44
                min = -140
                max = -44
            }
            "GSM" -> {
                min = -113
                max = -51
            }
            "CDMA" -> {
                min = -110
                max = -75
            }
            "WCDMA" -> {
                min = -120
                max = -24
            }
        }
        val clamped = MathUtils.clamp(dbm, min, max)
        return (clamped - min) * 100 / (max - min)
    }

    private fun registerListeners(context: Context) {
        val appContext = context.applicationContext

        val filter = IntentFilter().apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(ACTION_SERVICE_STATE)
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                when (intent.action) {
                    // Disabled reports ("WIFI", 0) at once without the throttle, disabling is
                    // ignored, enabled asks for a throttled update, and other states such as
                    // enabling do nothing.
                    WifiManager.WIFI_STATE_CHANGED_ACTION ->
                        when(intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN
                        )){
                            WifiManager.WIFI_STATE_DISABLED ->{
                                signalCallback?.invoke("WIFI", 0)
                                return
                            }
                            WifiManager.WIFI_STATE_DISABLING -> {
                                return
                            }
                            WifiManager.WIFI_STATE_ENABLED -> updateOnceWithDelay(context)

                        }
                    // Service-state, RSSI and network-state changes all just ask for a throttled
                    // re-read.
                    ACTION_SERVICE_STATE,
                    WifiManager.RSSI_CHANGED_ACTION,
                    WifiManager.NETWORK_STATE_CHANGED_ACTION -> updateOnceWithDelay(context)
                }
            }
        }
        appContext.registerReceiver(receiver, filter)

        val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        phoneStateListener = object : PhoneStateListener() {
            override fun onSignalStrengthsChanged(signalStrength:  SignalStrength?) {
                super.onSignalStrengthsChanged(signalStrength)
                updateOnceWithDelay(appContext)
            }
        }

        // The listener is always created but is attached only when both permissions are granted;
        // stop detaches it either way.
        if (hasRequiredPermissions(appContext)){
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        }
    }

    /**
     * Reads synchronously on the caller's thread; a null result or a SecurityException is reported
     * as (null, 0).
     */
    private fun updateOnce(context: Context) {
        try {
            val signalInfo = getSignalInfo(context)
            if (signalInfo != null) {
                signalCallback?.invoke(signalInfo.first, signalInfo.second)
            }else{
                signalCallback?.invoke(null, 0)
            }
        } catch (e: SecurityException) {
            signalCallback?.invoke(null, 0)
        }
    }

    internal fun updateOnceWithDelay(
        context: Context,
    ) {
        // A request inside the window is dropped, not queued. Example: after an accepted call at
        // time T, a call at T + 300 ms is dropped and one at T + 600 ms runs.
        val currentTime = System.currentTimeMillis()
        val isTimeEnough = (currentTime - lastUpdateTime) > MIN_UPDATE_INTERVAL

        if (isTimeEnough) {
            lastUpdateTime = currentTime
            // A zero delay still moves the read onto the main thread, even when the request came
            // from a broadcast or telephony callback.
            handler.postDelayed({
                updateOnce(context)
            }, 0L)
        }
    }

    fun init(context: Context, callback:  (type: String?, signalIcons: Int?) -> Unit) {
        val appContext = context.applicationContext
        signalCallback = callback
        contextRef = WeakReference(appContext)

        // Reports immediately on the calling thread, bypassing the throttle and leaving
        // lastUpdateTime unchanged.
        updateOnce(appContext)

        // On a repeat call only the callback and context reference change; the existing receiver
        // and listener stay registered.
        if (!receiverRegistered) {
            registerListeners(appContext)
            receiverRegistered = true
        }
    }

    fun stop() {
        val context = contextRef?.get() ?: return
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        phoneStateListener?.let {
            telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
            phoneStateListener = null
        }

        // Removes every post pending on the handler so that no queued update runs after stop.
        handler.removeCallbacksAndMessages(null)

        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }

        signalCallback = null
        contextRef = null
        // Resetting these lets a later init register fresh listeners; lastUpdateTime is kept, so
        // the throttle window still applies after a restart.
        receiverRegistered = false
    }
}
