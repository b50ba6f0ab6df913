/*
 * Launch screen MVP pair: the presenter holds the IMEI and runs the self-check and permission
 * checks; the view starts the main screen with a company code or reports an IMEI or permission
 * error.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView

import com.tbruyelle.rxpermissions2.RxPermissions

// 启动页契约
interface LaunchContract {

    interface View : BaseView {
        fun onStartMain(companyCode: String)
        fun onImeiError()
        fun onPermissionError()
        fun requestManageExternalStoragePermission()
        fun requestOverlayPermission()
        fun requestInstallPermission()
    }

    interface Presenter : BasePresenter<View> {
        var imei: String?
        fun startSelfCheck()
        fun checkPermissions(callback: RxPermissions)
    }
}
