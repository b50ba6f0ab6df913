/*
 * Mutable phone contact: id, nullable phone list and display name.
 */
package vi.com.temon.model.bean

/**
 * 手机联系人的实体对象
 */
class Contact {

    var mContactId: String? = null

    /**
     * 全部电话号码
     */
    var phones: MutableList<Phone>? = null

    /**
     * 联系人姓名
     */
    var display_name: String? = null

    /**
     * phones prints as null when unset, otherwise through each Phone's own toString.
     */
    override fun toString(): String {
        return "Contact(mContactId=$mContactId, phones=$phones, display_name=$display_name)"
    }
}
