/*
 * Callback contract through which home-screen logic drives its view. Callbacks cover opening
 * material pickup, admin and version updates, device close, maintenance and restart notices.
 * Others show device data, temperature, signal, error status and logs, and upload images or error
 * logs.
 */
package unnamed

import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.AGA
import com.syravio.temon_base.model.bean.CNT
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.VendingHomeStatus

interface HomeView : BaseView {
    fun openMaterialPickup(goodNum: String, boxNum: String)
    fun centerAdmin(cnt: CNT)
    fun updateVersion(appError: AGA)
    fun onDeviceClose(msg: String)
    fun onMaintenance(message: String?, seconds: Long?)
    fun onRestartApp(content: String)
    fun updateUI()
    fun startSetActivity()
    fun showDeviceData(errorMessage: DeviceBean?)
    fun showTemp(device: DeviceTemperature?)
    fun showSignal(type: String?, signal: Int)
    fun setErrorStatus(error: VendingHomeStatus)
    fun upImg(fileName: String, url: String?)
    fun upErrorLog(errorCode: String, errorMsg: String?)
    fun showLogView(show: Boolean)
    fun onRestartSerial()
}
