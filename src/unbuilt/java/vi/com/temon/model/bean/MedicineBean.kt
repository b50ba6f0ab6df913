/*
 * Open, serializable record describing one product on a device channel: category links, batch and
 * date strings, price, margin, capacity, cover image strings and guidance text. Every field is a
 * mutable property that starts at null or zero. The hand-written toString prints all twenty-six
 * fields.
 */
package vi.com.temon.model.bean

import java.io.Serializable

open class MedicineBean : Serializable {
    var createTime: String? = null
    var parentId: Int = 0
    var categoryName: String? = null
    var categoryId: Int = 0
    var deviceNo: String? = null
    var guaranteeDate: String? = null
    var channelNo: Int = 0
    var batchNo: String? = null
    /**
     * tenantId and sellPrice are Long, unlike the other numeric fields, which are Int.
     */
    var tenantId: Long = 0
    var buyCount: Int = 0
    var description: String? = null
    var productCover: String? = null
    var doctorGuidance: String? = null
    var margin: Int = 0
    var sellPrice: Long = 0
    var soldOutCover: String? = null
    var productionDate: String? = null
    var abbreviation: String? = null

    /**
     * upLoadID stands apart from the other fields but still appears at the end of toString.
     */
    var upLoadID: Int = 0
    var productName: String? = null
    var size: String? = null
    var capacity: Int = 0
    var deviceName: String? = null
    var manufacturer: String? = null
    var typeOfDrugs: String? = null
    var status: Int = 0

    /**
     * Builds a brace-wrapped list of name=value pairs. Most fields are in alphabetical order, and
     * buyCount and upLoadID come last. String fields are wrapped in single quotes, and so are the
     * Int fields channelNo, buyCount and upLoadID. A null string prints as null inside the quotes,
     * so a missing size gives size='null'. Each '\''.toString() turns the quote Char into a String
     * before it is joined.
     */
    override fun toString(): String {
        return ("MedicineBean{" +
                "abbreviation='" + abbreviation + '\''.toString() +
                ", batchNo='" + batchNo + '\''.toString() +
                ", capacity=" + capacity +
                ", categoryId=" + categoryId +
                ", categoryName='" + categoryName + '\''.toString() +
                ", channelNo='" + channelNo + '\''.toString() +
                ", createTime='" + createTime + '\''.toString() +
                ", description='" + description + '\''.toString() +
                ", deviceName='" + deviceName + '\''.toString() +
                ", deviceNo='" + deviceNo + '\''.toString() +
                ", doctorGuidance='" + doctorGuidance + '\''.toString() +
                ", guaranteeDate='" + guaranteeDate + '\''.toString() +
                ", manufacturer='" + manufacturer + '\''.toString() +
                ", margin=" + margin +
                ", parentId=" + parentId +
                ", productCover='" + productCover + '\''.toString() +
                ", productName='" + productName + '\''.toString() +
                ", productionDate='" + productionDate + '\''.toString() +
                ", sellPrice=" + sellPrice +
                ", size='" + size + '\''.toString() +
                ", soldOutCover='" + soldOutCover + '\''.toString() +
                ", status=" + status +
                ", tenantId=" + tenantId +
                ", typeOfDrugs='" + typeOfDrugs + '\''.toString() +
                ", buyCount='" + buyCount + '\''.toString() +
                ", upLoadID='" + upLoadID + '\''.toString() +
                '}'.toString())
    }
}
