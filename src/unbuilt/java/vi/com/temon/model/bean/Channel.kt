/*
 * Realm-persisted channel number with its sale price.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
open class Channel() : RealmObject(), Serializable {
    //货道序号
    var no: Int = 0
    //售价
    var price: Long = 0

    /**
     * Fills both fields after the no-arg constructor Realm needs.
     */
    constructor(no: Int, price: Long) : this() {
        this.no = no
        this.price = price
    }
}
