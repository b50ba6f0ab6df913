/*
 * Device and merchant details: tenant, address, contact, payment IDs, serial number, status and
 * purchase limit.
 */
package vi.com.temon.model.bean

import android.text.TextUtils
import vi.com.temon.app.App

/**
 * 设备参数信息
 */
class DeviceBean {
    // 商户ID
    var tenantId: String? = null
    var cID: String? = null
    var payInfoId: String? = null
    // 商户名称
    var company: String? = null
    // 售货机安装地址
    var address: String? = null
    // 售货机联系方式
    var tel: String? = null
    // 设备别名
    var alias: String? = null
    var qr: String? = null
    var kfqr: String? = null
    // 开发者ID
    var weixin_appid: String? = null
    // 商户ID
    var weixin_mch_id: String? = null

    // 设备序列号
    var sn: String? = null
    var cmd: String? = null
    var future: String? = null
    // 设备状态
    var status: Int = 0
    // 限购个数
    var buyLimit: Int = 0

    /**
     * Prefers alias when non-empty, else App.deviceNo(), so an empty alias shows the device
     * number.
     */
    fun displayDeviceNo(): String {
        val no = if (TextUtils.isEmpty(alias)) App.deviceNo() else alias
        // toString() gives a non-null String though no is typed nullable.
        return no.toString()
    }
}
