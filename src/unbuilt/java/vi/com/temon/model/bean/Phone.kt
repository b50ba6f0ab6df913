/*
 * Holds a phone number with its label, type and id; type defaults to 0, and toString prints all
 * four fields.
 */
package vi.com.temon.model.bean

class Phone {

    var _id: String? = null

    var label: String? = null

    var phone: String? = null

    var type = 0

    override fun toString(): String {
        return "Phone(phone=$phone, type=$type, label=$label, _id=$_id)"
    }
}
