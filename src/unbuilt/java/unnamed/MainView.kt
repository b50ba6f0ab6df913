/*
 * View contract for starting the main destination, reporting errors and requesting several
 * permissions.
 */
package unnamed

import com.syravio.temon_base.base.BaseView

interface MainView: BaseView {

    fun onStartMain(destination: String)

    fun onImeiError()

    fun onPermissionError()

    fun requestManageExternalStoragePermission()

    fun requestOverlayPermission()

    fun requestInstallPermission()
}
