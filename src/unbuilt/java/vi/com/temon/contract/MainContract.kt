/*
 * Main screen MVP pair: the presenter holds the device, UI and config beans, sets up serial and
 * external components, and checks admin logins; the view shows temperature, signal, ads, device
 * data and errors, handles restarts, and uploads logs and images.
 */
package vi.com.temon.contract

import android.content.Context

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.AGA
import com.syravio.temon_base.model.bean.CNT
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean

import temperature.TempInfo

import auth.AuthResult

// 主页面契约
interface MainContract {

    interface View : BaseView {
        fun startSetActivity()
        fun updateVersion(aga: AGA)
        fun showTemp(tempInfo: TempInfo?)
        fun updateUI()
        fun showLogView(show: Boolean)
        fun centerAdmin(cnt: CNT)
        fun showADPage(list: List<ADBean>?)
        fun showDeviceData(deviceBean: DeviceBean?)
        fun onRestartApp(pkg: String)
        fun onDeviceClose(code: String)
        fun onRestartSerial()
        fun setErrorStatus(count: Int)
        fun onSignalChanged(signal: String, signalType: Int)
        fun showSignal(signal: String?, signalType: Int)

        fun upErrorLog(tag: String, error: String?)
        fun upImg(img: String, result: String?)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * These are mutable properties on the contract, so the view can read and replace the
         * device and config beans that the presenter holds.
         */
        var deviceBean: DeviceBean?
        var configUI: ConfigUI?
        var configInfoBean: ConfigInfoBean?

        fun readSerialVersion()
        fun initSerial()
        /**
         * Both admin checks return an AuthResult rather than a Boolean, and their name, password
         * and code parameters are nullable, so implementations must accept null.
         */
        fun verifyAdminUserLogin(name: String?, pwd: String?): AuthResult
        fun verifyOfflineAdminCode(code: String?): AuthResult
        fun initExternal(context: Context)
        fun offlineAdminDeviceId(): String
    }
}
