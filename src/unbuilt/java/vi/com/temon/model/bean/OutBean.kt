/*
 * A Realm-stored record keyed by index that describes a serial board slot. serialName turns its
 * numeric type into a display label.
 */
package vi.com.temon.model.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
open class OutBean : RealmObject(), Serializable {
    @PrimaryKey
    var index = 0

    var type = 0
    var ck: String? = null
    var btl = 0

    var isCell = false
    var isUseLock = false

    // 串口板类型
    fun serialName(): String = when (type) {
        1 -> "102板"
        2 -> "427板"
        3 -> "温控板"
        4 -> "升降板"
        5 -> "多功能板"
        else -> "未使用"
    }

    override fun toString(): String {
        return "OutBean(index=$index, type=$type, ck=$ck, btl=$btl, isCell=$isCell, isUseLock=$isUseLock)"
    }


}
