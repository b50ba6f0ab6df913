package unnamed

import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext

/**
 * Device identity for requests and uploads: the IMEI/device number the launch screen stored in
 * [BasePreferencesHelper]. Null before it is stored or before Koin is started.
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

    /** Last known location: latitude, longitude, where it came from (system/IP) and when. */
    private class SavedLocation(val latitude: Double, val longitude: Double, val source: String, val timestamp: Long)

    @Volatile
    private var savedLocation: SavedLocation? = null

    fun saveLocation(latitude: Double, longitude: Double, source: String, timestamp: Long) {
        savedLocation = SavedLocation(latitude, longitude, source, timestamp)
    }

    /** The saved location as (latitude, longitude), or null before any was saved. */
    fun getCachedLocation(): Pair<Double, Double>? = savedLocation?.let { it.latitude to it.longitude }
}
