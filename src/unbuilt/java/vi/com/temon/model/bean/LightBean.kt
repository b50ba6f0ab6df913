/*
 * Open serializable holder for a cabinet number and screen status, both integers that start at
 * zero.
 */
package vi.com.temon.model.bean

import java.io.Serializable

open class LightBean : Serializable {
    var cabinetNo: Int = 0
    var screenStatus: Int = 0
}
