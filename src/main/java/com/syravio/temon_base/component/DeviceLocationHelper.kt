/*
 * Keeps a cached device location fresh, preferring the platform LocationManager and falling back
 * to an IP-based lookup that the caller supplies. refresh checks location permissions, then
 * refreshSystemLocation caches the best last-known fix and asks one provider for a fresh update.
 * That live request races against a 10-second timeout on the main looper. A request id plus a busy
 * flag, guarded by synchronized methods, let only one system request run at a time and make late
 * callbacks or timeouts from an ended request do nothing. The IP fallback runs only when
 * getCachedLocation returns null, is throttled to once per ten minutes and stays gated until the
 * caller calls finishIpFallback.
 */
package com.syravio.temon_base.component

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.syravio.temon_base.helper.util.Logger
import unnamed.AppInfoProvider
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicLong

/**
 * 设备定位辅助：系统定位优先，IP 定位兜底，统一写入位置缓存。
 */
object DeviceLocationHelper {

    private const val TAG = "DeviceLocationHelper"
    private const val SOURCE_SYSTEM = "system"
    private const val SOURCE_IP = "ip"
    private const val REQUEST_TIMEOUT_MS = 10_000L
    private const val IP_FALLBACK_INTERVAL_MS = 10 * 60 * 1000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ids start at 1 (incrementAndGet from 0), so an activeSystemLocationRequestId of 0 means no
     * request is active.
     */
    private val systemLocationRequestId = AtomicLong(0)

    @Volatile
    private var activeSystemLocationRequestId = 0L

    /**
     * Starting at 0 means the first fallback is never throttled, since now minus 0 far exceeds ten
     * minutes.
     */
    @Volatile
    private var lastIpFallbackAt = 0L

    @Volatile
    private var refreshingSystemLocation = false

    /**
     * Set when the fallback launches and cleared only by finishIpFallback or by a launch that
     * throws. A caller that never calls finishIpFallback blocks every later fallback.
     */
    @Volatile
    private var refreshingIpLocation = false

    /**
     * 写入 IP 定位结果。
     */
    fun updateFromIp(latitude: Double, longitude: Double) {
        // Writes straight to the cache with the current time. It does not touch the busy flags, so
        // the caller still has to call finishIpFallback.
        AppInfoProvider.saveLocation(latitude, longitude, SOURCE_IP, System.currentTimeMillis())
    }

    /**
     * 刷新设备定位。若系统定位不可用且启用 IP 定位兜底，则触发 IP 定位。
     */
    fun refresh(
        context: Context,
        ipLocationFallback: (() -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        val hasFinePermission = hasFineLocationPermission(appContext)
        // With neither fine nor coarse permission, the system path is skipped entirely and only
        // the IP fallback is attempted.
        if (!hasFinePermission && !hasCoarseLocationPermission(appContext)) {
            requestIpFallbackIfNeeded(ipLocationFallback)
            return
        }

        // Fine permission decides whether GPS is eligible, both for the last-known reads and for
        // the live request.
        refreshSystemLocation(appContext, hasFinePermission, ipLocationFallback)
    }

    /**
     * `IP` 定位兜底结束后调用，释放防抖门禁。
     */
    fun finishIpFallback() {
        refreshingIpLocation = false
    }

    // MARK: - 系统定位
    /**
     * 发起系统定位（最后位置 + 一次性定位），并设置超时兜底。
     */
    @SuppressLint("MissingPermission")
    private fun refreshSystemLocation(
        context: Context,
        hasFinePermission: Boolean,
        ipLocationFallback: (() -> Unit)?
    ) {
        // Returns null while another system refresh is in flight, so overlapping refresh calls are
        // dropped rather than queued.
        val requestId = beginSystemLocationRefresh() ?: return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            finishSystemLocationRefresh(requestId)
            requestIpFallbackIfNeeded(ipLocationFallback)
            return
        }

        // The last-known fix is cached before the live request, so a usable location is stored
        // even if the live request later times out.
        try {
            // 1. 先写入最后已知位置。
            getBestLastKnownLocation(locationManager, hasFinePermission)?.let(::cacheSystemLocation)

            // 2. 再请求一次系统定位。
            val provider = chooseProvider(locationManager, hasFinePermission)
            // No enabled provider ends the request immediately and tries the IP fallback.
            if (provider == null) {
                finishSystemLocationRefresh(requestId)
                requestIpFallbackIfNeeded(ipLocationFallback)
                return
            }

            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // After a timeout or a newer request the ids no longer match, so a stale
                    // callback neither caches a location nor touches the busy flags.
                    if (!isActiveSystemLocationRequest(requestId)) return
                    cacheSystemLocation(location)
                    removeLocationUpdates(locationManager, this)
                    finishSystemLocationRefresh(requestId)
                }

                override fun onProviderDisabled(provider: String) {
                    if (!isActiveSystemLocationRequest(requestId)) return
                    removeLocationUpdates(locationManager, this)
                    // The fallback is requested only if this callback actually ended the request,
                    // so it cannot fire a second time alongside the timeout.
                    if (finishSystemLocationRefresh(requestId)) {
                        requestIpFallbackIfNeeded(ipLocationFallback)
                    }
                }

                override fun onProviderEnabled(provider: String) = Unit

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }

            // The timeout is posted before requestLocationUpdates. If that call throws, the catch
            // ends the request first, and this runnable later gets false from
            // finishSystemLocationRefresh and does nothing. The same holds after a successful fix.
            mainHandler.postDelayed({
                if (finishSystemLocationRefresh(requestId)) {
                    removeLocationUpdates(locationManager, listener)
                    requestIpFallbackIfNeeded(ipLocationFallback)
                }
            }, REQUEST_TIMEOUT_MS)

            // A minTime of 0 and a minDistance of 0 ask for a fix as soon as possible. Because the
            // listener removes itself after the first location, this acts as a one-shot request
            // delivered on the main looper.
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            finishSystemLocationRefresh(requestId)
            Logger.e(TAG, "系统定位权限异常：${e.message}", e)
            requestIpFallbackIfNeeded(ipLocationFallback)
        } catch (e: Throwable) {
            finishSystemLocationRefresh(requestId)
            Logger.e(TAG, "系统定位刷新异常：${e.message}", e)
            requestIpFallbackIfNeeded(ipLocationFallback)
        }
    }

    /**
     * 选择可用的 location provider（优先 gps，其次 network）。
     */
    private fun chooseProvider(locationManager: LocationManager, hasFinePermission: Boolean): String? {
        // GPS needs fine permission, while network is accepted with either permission.
        if (
            hasFinePermission &&
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ) {
            return LocationManager.GPS_PROVIDER
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER
        }

        return null
    }

    /**
     * 读取最后已知位置，并优先选择更有效的一条结果。
     */
    @SuppressLint("MissingPermission")
    private fun getBestLastKnownLocation(
        locationManager: LocationManager,
        hasFinePermission: Boolean
    ): Location? {
        val providers = if (hasFinePermission) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        } else {
            listOf(LocationManager.NETWORK_PROVIDER)
        }

        // A failure on one provider is logged and treated as no fix, so the other provider can
        // still be used. An empty list after filtering yields null.
        return providers
            .mapNotNull { provider ->
                try {
                    locationManager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    Logger.e(TAG, "读取最后定位权限异常：${e.message}", e)
                    null
                } catch (e: Throwable) {
                    Logger.e(TAG, "读取最后定位异常：provider=$provider, message=${e.message}", e)
                    null
                }
            }
            .filter { location -> isValidLocation(location) }
            .maxWithOrNull { first, second -> compareLocation(first, second) }
    }

    /**
     * 校验系统定位结果是否有效。
     */
    private fun isValidLocation(location: Location): Boolean {
        // Exactly (0, 0) is rejected as an unset fix. NaN or infinite coordinates are rejected
        // before the range checks run.
        if (location.latitude == 0.0 && location.longitude == 0.0) return false
        if (location.latitude.isInfinite() || location.latitude.isNaN()) return false
        if (location.longitude.isInfinite() || location.longitude.isNaN()) return false
        if (location.latitude !in -90.0..90.0) return false
        if (location.longitude !in -180.0..180.0) return false
        return true
    }

    /**
     * 比较两条系统定位结果，优先精度更高，再优先更新时间更晚。
     */
    private fun compareLocation(first: Location, second: Location): Int {
        if (first.hasAccuracy() && second.hasAccuracy()) {
            // Accuracy is a radius, so smaller is better. Reversing the order makes a 5 m fix
            // compare greater than a 20 m fix, and maxWithOrNull picks it. A fix with accuracy
            // beats one without, and equal or absent accuracy falls back to the later time.
            val accuracyCompare = second.accuracy.compareTo(first.accuracy)
            if (accuracyCompare != 0) return accuracyCompare
        } else if (first.hasAccuracy()) {
            return 1
        } else if (second.hasAccuracy()) {
            return -1
        }

        return first.time.compareTo(second.time)
    }

    /**
     * 写入系统定位缓存。
     */
    private fun cacheSystemLocation(location: Location) {
        if (!isValidLocation(location)) return
        // A fix with a time of 0 or less is stamped with the current time instead.
        val timestamp = if (location.time > 0L) location.time else System.currentTimeMillis()
        AppInfoProvider.saveLocation(location.latitude, location.longitude, SOURCE_SYSTEM, timestamp)
    }

    /**
     * 开始一次新的系统定位刷新请求。
     */
    @Synchronized
    private fun beginSystemLocationRefresh(): Long? {
        // Check-and-set under the lock, so of two concurrent callers only one gets an id.
        if (refreshingSystemLocation) return null
        val requestId = systemLocationRequestId.incrementAndGet()
        activeSystemLocationRequestId = requestId
        refreshingSystemLocation = true
        return requestId
    }

    /**
     * 完成并清理当前系统定位请求。
     */
    @Synchronized
    private fun finishSystemLocationRefresh(requestId: Long): Boolean {
        // The Boolean lets the listener, the timeout and the error paths race to end the same
        // request. Only the first caller wins and triggers follow-up work.
        if (!refreshingSystemLocation || activeSystemLocationRequestId != requestId) {
            return false
        }
        refreshingSystemLocation = false
        activeSystemLocationRequestId = 0L
        return true
    }

    /**
     * 判断当前回调是否属于仍然有效的系统定位请求。
     */
    @Synchronized
    private fun isActiveSystemLocationRequest(requestId: Long): Boolean {
        return refreshingSystemLocation && activeSystemLocationRequestId == requestId
    }

    /**
     * 安全停止系统定位刷新。
     */
    private fun removeLocationUpdates(locationManager: LocationManager, locationListener: LocationListener) {
        try {
            // Failures are logged and swallowed, so cleanup never throws into a callback or the
            // timeout.
            locationManager.removeUpdates(locationListener)
        } catch (e: SecurityException) {
            Logger.e(TAG, "停止系统定位刷新失败：${e.message}", e)
        } catch (e: Throwable) {
            Logger.e(TAG, "停止系统定位刷新异常：${e.message}", e)
        }
    }

    /**
     * 判断当前是否已拿到精确定位权限。
     */
    private fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 判断当前是否已拿到粗略定位权限。
     */
    private fun hasCoarseLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 系统定位不可用或拿不到位置时，尝试触发 IP 定位兜底。
     * @param ipLocationFallback IP 定位兜底回调
     */
    private fun requestIpFallbackIfNeeded(ipLocationFallback: (() -> Unit)?) {
        // Any cached location, from either source, suppresses the fallback.
        if (AppInfoProvider.getCachedLocation() != null) return

        val now = System.currentTimeMillis()
        if (ipLocationFallback == null || refreshingIpLocation) return
        // Example: a launch at t and a call at t + 5 min differ by 300000 ms, which is under
        // 600000, so the call returns.
        if (now - lastIpFallbackAt < IP_FALLBACK_INTERVAL_MS) return

        // The gate and the timestamp are set before invoking, so a refresh triggered from inside
        // the callback is ignored.
        refreshingIpLocation = true
        lastIpFallbackAt = now
        try {
            ipLocationFallback.invoke()
        } catch (e: Throwable) {
            // A launch that throws releases the gate at once but keeps lastIpFallbackAt, so the
            // next attempt still waits ten minutes.
            refreshingIpLocation = false
            Logger.e(TAG, "启动IP定位兜底异常：${e.message}", e)
        }
    }
}
