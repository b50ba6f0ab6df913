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
}
