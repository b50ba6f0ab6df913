/*
 * Two nullable strings, action and param, both null until assigned, with no parsing here.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class QRData : Serializable {
    // 解封跳转的界面
    var action: String? = null
    // 封条的具体信息

    var param: String? = null
}
