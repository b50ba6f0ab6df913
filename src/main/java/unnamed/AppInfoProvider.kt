package unnamed

import android.content.Context
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext
import java.io.File

/**
 * Device facts for platform messages (written from its callers). The device number is the one
 * stored at launch (BasePreferencesHelper.imei), else the one read from the device
 * (IMEI > serial number > Android ID). Network type and signal level are what the signal
 * listener last reported (MainPresenter writes them as RuntimeInfo.network / signalLevel /
 * deviceNumber: the same holder under another name). Location is the last one saved.
 */
object AppInfoProvider {

    @Volatile
    var network: String? = null

    @Volatile
    var signalLevel: Int? = null

    @Volatile
    var deviceNumber: String? = null

    @Volatile
    private var cachedLocation: Pair<Double, Double>? = null

    fun getImei(): String? {
        val koin = GlobalContext.getOrNull() ?: return null
        val stored = koin.getOrNull<BasePreferencesHelper>()?.imei?.trim()
        if (!stored.isNullOrEmpty()) return stored
        val context = koin.getOrNull<Context>() ?: return null
        return DeviceUtil.getDeviceNumber(context).takeIf { it.isNotEmpty() }
    }

    fun deviceNo(): String = deviceNumber?.trim()?.takeIf { it.isNotEmpty() } ?: getImei().orEmpty()

    fun networkType(): String? = network?.takeIf { it.isNotEmpty() }

    fun signalStrength(): Int = signalLevel ?: 0

    fun saveLocation(latitude: Double, longitude: Double, source: String, timeMillis: Long) {
        cachedLocation = latitude to longitude
    }

    fun location(): Pair<Double, Double>? = cachedLocation

    /** The SoC temperature from the first thermal zone (millidegrees), null when unreadable. */
    fun deviceTemperature(): Reading? {
        val milli = try {
            File("/sys/class/thermal/thermal_zone0/temp").readText().trim().toInt()
        } catch (e: Exception) {
            return null
        }
        return Reading(milli / 1000)
    }

    class Reading(private val celsius: Int) {
        fun celsius(): Int = celsius
    }
}
