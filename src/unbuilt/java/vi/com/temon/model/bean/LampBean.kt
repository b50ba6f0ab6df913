/*
 * Both times stay as nullable strings, and no format is checked or parsed here.
 */
package vi.com.temon.model.bean

import java.io.Serializable

/**
 * 获取灯光的开启和关闭时间
 */
class LampBean : Serializable {

    var openTime: String? = null
    var closeTime: String? = null
}
