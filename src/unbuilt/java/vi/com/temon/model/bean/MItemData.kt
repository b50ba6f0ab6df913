/*
 * Serializable wrapper for a nullable list of MItemBean entries and a count that is set separately
 * from that list.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class MItemData : Serializable {
    var item: List<MItemBean>? = null
    var count: Int = 0
}
