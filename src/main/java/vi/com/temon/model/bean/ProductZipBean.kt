/*
 * Groups the channels (ChItem) that hold one product into a single list item. Stock, the display
 * name, price tiers and per-tier copies all come from the chs list. A channel's tier comes from
 * the ChItem extensions, using its ch and an optional device.
 */
package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.ADInfo
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.ProductTier
import java.io.Serializable

class ProductZipBean : Serializable, ProductListItem {
    var name: String? = null
    var productId: Long = 0L
    var pic: String? = null
    var picOut: String? = null
    var price: Long = 0L
    var desc: String? = null
    var descImgs: List<String>? = null
    var carouselImgs: List<ADInfo>? = null
    var chs: List<ChItem>? = null

    /**
     * Sums margin over all channels; a null or empty chs gives 0.
     */
    fun totalMargin(): Int = chs?.sumOf { it.margin } ?: 0

    fun getTestHint(): String {
        val margins = chs?.joinToString("") { "${it.margin}," } ?: ""
        return "共${chs?.size}个商品，库存$margins"
    }

    fun showChName(): String? {
        // Exactly one channel shows its own chName; null, empty or several channels fall through
        // to the fixed label.
        if (chs?.size ?: 0 == 1) return chs!!.first().chName
        return "多货道"
    }

    fun tiers(device: DeviceBean? = null): List<ProductTier> {
        val c = chs ?: return emptyList()
        // Channels without a tier are dropped, and when several share a key only the first tier is
        // kept; e.g. keys 3, 1, 3 give 1, 3.
        return c.mapNotNull { it.productTier(device) }.distinctBy { it.key }.sortedBy { it.key }
    }

    fun tierKeys(): List<Int> = tiers().map { it.key }

    /** 最小的档位 key；无档位时为 Int.MAX_VALUE。 */
    fun primaryTierKey(): Int = tierKeys().firstOrNull() ?: Int.MAX_VALUE

    fun copyForTier(tierKey: Int, device: DeviceBean? = null): ProductZipBean? {
        val chList = chs ?: return null
        // Channels are copied so the new bean never shares ChItem instances, while the descImgs
        // and carouselImgs lists are passed by reference.
        val filtered = chList.filter { it.productTier(device)?.key == tierKey }.map { it.copyItem() }
        if (filtered.isEmpty()) return null
        return ProductZipBean().also { bean ->
            bean.name = name
            bean.productId = productId
            bean.pic = pic
            bean.picOut = picOut
            bean.price = price
            bean.desc = desc
            bean.descImgs = descImgs
            bean.carouselImgs = carouselImgs
            bean.chs = filtered
        }
    }

    /**
     * 取第一个有库存的货道转为 [Product]；没有时返回 null。
     */
    val existProduct: Product? get() {
        // Null when chs is null or every channel has a margin of 0 or less.
        val ch = chs?.firstOrNull { it.margin > 0 } ?: return null
        return Product().also { p ->
            p.productId = productId
            p.desc = desc
            p.name = name
            p.pic = pic
            p.picOut = picOut
            p.price = price
            p.descImgs = descImgs
            p.carouselImgs = carouselImgs
            p.ch = ch.ch
            p.margin = ch.margin
            p.capacity = ch.capacity
        }
    }

    override fun getItemType(): Int = 2
}
