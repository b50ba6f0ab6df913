/*
 * Converts Product records into ProductZipBean list entries and updates Products from partial
 * payloads. applyChannelStockUpdate copies from a BBABean only those fields whose keys the raw
 * JsonObject carries with a non-null value, so keys that are not sent leave the Product unchanged.
 * buildZipProducts keeps products with status 1 and can merge them into multi-channel entries.
 * filterSoldOutProducts may then drop empty entries, and findProductByChannelInput resolves typed
 * text to a Product.
 */
package vi.com.temon.model.bean

import com.google.gson.JsonObject
import com.syravio.temon_base.model.bean.BBABean
import com.syravio.temon_base.model.bean.Product

object ProductDataMapper {

    private fun hasField(obj: JsonObject?, name: String): Boolean {
        // A key that is present with a JSON null value counts as absent, so an explicit null never
        // overwrites a Product field.
        return obj != null && obj.has(name) && !obj.get(name).isJsonNull
    }

    private fun toChItem(product: Product): ChItem {
        return ChItem().also {
            it.ch = product.ch
            it.chName = product.chName
            it.capacity = product.capacity
            it.margin = product.margin
        }
    }

    private fun toZip(product: Product): ProductZipBean {
        return ProductZipBean().also {
            it.productId = product.productId
            it.desc = product.desc
            it.name = product.name
            it.pic = product.pic
            it.picOut = product.picOut
            it.price = product.price
            it.descImgs = product.descImgs
            it.carouselImgs = product.carouselImgs
            it.chs = arrayListOf(toChItem(product))
        }
    }

    fun applyChannelStockUpdate(product: Product, bba: BBABean, obj: JsonObject?) {
        if (hasField(obj, "name")) product.name = bba.name
        if (hasField(obj, "productId")) product.productId = bba.productId
        if (hasField(obj, "chName")) product.chName = bba.chName
        if (hasField(obj, "pic")) product.pic = bba.pic
        if (hasField(obj, "picOut")) product.picOut = bba.picOut
        // When both keys are present, margin wins; surplus is written into margin only when margin
        // is missing or null.
        if (hasField(obj, "margin")) {
            product.margin = bba.margin
        } else if (hasField(obj, "surplus")) {
            product.margin = bba.surplus
        }
        if (hasField(obj, "price")) product.price = bba.price
        if (hasField(obj, "desc")) product.desc = bba.desc
        if (hasField(obj, "capacity")) product.capacity = bba.capacity
        if (hasField(obj, "status")) product.status = bba.status
    }

    fun buildZipProducts(products: List<Product>?, mergeProduct: Boolean): List<ProductZipBean> {
        val result = arrayListOf<ProductZipBean>()
        if (mergeProduct) {
            // Only products with status 1 are kept; a null list gives an empty result.
            products?.filter { it.status == 1 }?.forEach { product ->
                val existing = result.firstOrNull {
                    // Example: two products with the same productId and price on channels 1 and 2
                    // become one entry whose chs holds both channels; a different price makes a
                    // separate entry.
                    it.productId == product.productId && it.price == product.price
                }
                if (existing != null) {
                    // plus builds a new list, so chs is replaced rather than appended to in place.
                    existing.chs = existing.chs?.plus(toChItem(product))
                } else {
                    result.add(toZip(product))
                }
            }
        } else {
            products?.filter { it.status == 1 }?.forEach { product ->
                result.add(toZip(product))
            }
        }
        return result
    }

    fun filterSoldOutProducts(products: List<ProductZipBean>, hideSoldOutProducts: Boolean): List<ProductZipBean> {
        // Entries with a totalMargin() of zero or below are removed only when the flag is set;
        // otherwise the input list is returned as is.
        return if (hideSoldOutProducts) products.filter { it.totalMargin() > 0 } else products
    }

    // Matches by channel name first, then by channel number.
    fun findProductByChannelInput(products: List<Product>?, input: String): Product? {
        val normalized = input.trim()
        // Input that is empty or only whitespace returns null before any lookup.
        if (normalized.isEmpty()) return null

        // Example: the input " 12 " first matches a chName of "12", then the first product with ch
        // 12; non-numeric text with no name match returns null.
        return products?.firstOrNull { it.chName?.trim() == normalized }
            ?: normalized.toIntOrNull()?.let { channelValue ->
                products?.firstOrNull { it.ch == channelValue }
            }
    }
}
