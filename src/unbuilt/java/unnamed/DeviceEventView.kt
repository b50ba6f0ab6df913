/*
 * Callbacks a BaseView receives for device open, time, app restarts and serial restarts.
 */
package unnamed

import com.syravio.temon_base.base.BaseView

/**
 * 设备事件视图
 */
interface DeviceEventView: BaseView {
    fun deviceOpen()
    fun showTime(time: Long)
    fun onRestartApp(packageName: String)
    fun onRestartSerial()
}
