package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext
import java.io.File

/**
 * Device facts for messages, headers and screens: the device number, network type and signal,
 * the last known location, the device temperature. The context and the preferences come from Koin.
 */
object AppInfoProvider {
    private const val LOCATION_PREFS = "app_info_location"
    private const val THERMAL_ZONE = "/sys/class/thermal/thermal_zone0/temp"

    /** A location as last saved, with where it came from ("system", "ip") and when. */
    data class CachedLocation(val latitude: Double, val longitude: Double, val source: String?, val timestamp: Long)

    private fun context(): Context? = GlobalContext.getOrNull()?.getOrNull<Context>()

    /** The device number: the one stored in the preferences, else IMEI, serial number or Android ID. */
    val imei: String?
        @JvmName("imeiValue") get() = getImei()

    fun getImei(): String? {
        val koin = GlobalContext.getOrNull() ?: return null
        val stored = koin.getOrNull<BasePreferencesHelper>()?.imei
        if (!stored.isNullOrBlank()) return stored
        val context = koin.getOrNull<Context>() ?: return null
        return DeviceUtil.getDeviceNumber(context).ifEmpty { null }
    }

    fun deviceNo(): String = getImei().orEmpty()

    fun getDeviceId(): String? = getImei()

    fun deviceId(): String? = getImei()

    /** Text shown under the version on the tip screen: the device number. */
    fun getExtraInfo(): String = deviceNo()

    /** "WIFI", "ETHERNET", "MOBILE" or null when not connected. */
    @Suppress("DEPRECATION")
    fun networkType(): String? {
        val cm = context()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val info = cm.activeNetworkInfo ?: return null
        if (!info.isConnected) return null
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "WIFI"
            ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
            ConnectivityManager.TYPE_MOBILE -> "MOBILE"
            else -> null
        }
    }

    /** Signal level 0..100 of the active network (ethernet 100); 0 when unknown. */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    fun signalStrength(): Int {
        val context = context() ?: return 0
        return try {
            when (networkType()) {
                "WIFI" -> {
                    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return 0
                    ((wifi.connectionInfo?.rssi ?: -127) + 100).times(2).coerceIn(0, 100)
                }
                "ETHERNET" -> 100
                "MOBILE" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    (tm?.signalStrength?.level ?: 0) * 25
                } else 0
                else -> 0
            }
        } catch (e: SecurityException) {
            0
        }
    }

    fun saveLocation(latitude: Double, longitude: Double, source: String?, timestamp: Long) {
        val context = context() ?: return
        context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE).edit()
            .putString("lat", latitude.toString())
            .putString("lon", longitude.toString())
            .putString("source", source)
            .putLong("time", timestamp)
            .apply()
    }

    fun getCachedLocation(): CachedLocation? {
        val prefs = context()?.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE) ?: return null
        val lat = prefs.getString("lat", null)?.toDoubleOrNull() ?: return null
        val lon = prefs.getString("lon", null)?.toDoubleOrNull() ?: return null
        return CachedLocation(lat, lon, prefs.getString("source", null), prefs.getLong("time", 0L))
    }

    /** (latitude, longitude) of the last saved location, or null. */
    fun location(): Pair<Double, Double>? = getCachedLocation()?.let { it.latitude to it.longitude }

    /** The device's first thermal zone (millidegrees in sysfs), or null when it cannot be read. */
    fun deviceTemperature(): DeviceTemperature? {
        val raw = runCatching { File(THERMAL_ZONE).readText().trim().toInt() }.getOrNull() ?: return null
        return DeviceTemperature(if (raw > 1000) raw / 1000 else raw)
    }
}
