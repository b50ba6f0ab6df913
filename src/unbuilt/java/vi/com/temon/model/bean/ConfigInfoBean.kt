/*
 * Serializable settings for voice, face recognition, QR code type and product merging.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class ConfigInfoBean : Serializable {
    /* 语音开关 */
    var isVoice: Boolean = false
    /* 人脸识别开关 */
    var isWxFace: Boolean = false
    /* 支付二维码类型 */
    var qrCodeType: Int = 0
    var isMergeProduct: Boolean = false
}
