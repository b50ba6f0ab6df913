/*
 * A Realm-stored product keyed by ch, so each stored product needs its own ch.
 */
package vi.com.temon.model.bean

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
open class Product() : RealmObject(), Serializable {
    @PrimaryKey
    var ch = 0
    var productId = 0L
    var name: String? = null
    var desc: String? = null
    var chName: String? = null

    var pic: String? = null
    var picOut: String? = null
    /**
     * Both image lists are Realm lists and stay null until they are assigned.
     */
    var descImgs: RealmList<String>? = null
    var carouselImgs: RealmList<ADInfo>? = null

    var price: Long = 0L
    var margin = 0
    var status: Int = 0
    var capacity: Int = 0
}
