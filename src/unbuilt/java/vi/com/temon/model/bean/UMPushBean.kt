/*
 * Serializable holder for a client id, data and time, all nullable strings.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class UMPushBean : Serializable {
    var clientID: String? = null
    var data: String? = null
    var time: String? = null
}
