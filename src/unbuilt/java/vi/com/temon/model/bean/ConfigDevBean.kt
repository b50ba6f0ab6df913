/*
 * Serializable flags for serial-less devices and test models, default off.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class ConfigDevBean : Serializable {
    /* 无序列号设备 */
    var isNoSerial: Boolean = false
    /* 测试机型 */
    var isTestModel: Boolean = false
}
