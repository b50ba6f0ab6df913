/*
 * Serializable channel record: channel number, margin, display name and capacity.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class ChItem: Serializable {

    var ch = 0
    var margin = 0
    var chName: String? = null

    var capacity = 0 //数量

}
