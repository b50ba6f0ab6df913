package unnamed

import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext
import java.io.File

/**
 * Device identity for requests and uploads: the IMEI/device number the launch screen stored in
 * [BasePreferencesHelper]. Null before it is stored or before Koin is started.
 * Network type and signal level are what the signal listener last reported (MainPresenter writes
 * them as RuntimeInfo.network / signalLevel / deviceNumber: the same holder under another name).
 * Location is the last one saved.
 */
object AppInfoProvider {
    val imei: String?
        @JvmName("imeiValue")
        get() = try {
            GlobalContext.get().get<BasePreferencesHelper>().imei?.trim()?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }

    fun getImei(): String? = imei

    fun getDeviceId(): String? = imei

    @Volatile
    var network: String? = null

    @Volatile
    var signalLevel: Int? = null

    @Volatile
    var deviceNumber: String? = null

    @Volatile
    private var cachedLocation: Pair<Double, Double>? = null

    fun deviceNo(): String = deviceNumber?.trim()?.takeIf { it.isNotEmpty() } ?: imei.orEmpty()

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
