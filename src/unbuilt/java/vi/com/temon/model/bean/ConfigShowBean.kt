/*
 * Serializable display settings: UI style, shown QR codes, QR merging and face pay.
 */
package vi.com.temon.model.bean

import java.io.Serializable
import l5.ScreenUtils

/**
 * 显示风格配置
 */
class ConfigShowBean : Serializable {
    // 界面风格
    var uiStyle: String? = null
    // 展示二维码支付宝
    var showQRAli:Boolean = false
    // 展示二维码微信
    var showQRWC:Boolean = false
    // 是否合并二维码
    var mergeQR:Boolean = true
    // 是否使用刷脸支付
    var useWXFace:Boolean = false
    /**
     * True only if ScreenUtils enables face pay and useWXFace is set.
     */
    val isUseWCFacePay: Boolean
        get() = if (!ScreenUtils.isWxFaceEnabled()) false else useWXFace
}
