/*
 * List row for a tier header, built directly or from a ProductTier's key and label, and always
 * reports TYPE_TIER_HEADER.
 */
package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.ProductTier

class ProductTierHeader(val tierKey: Int, val label: String) : ProductListItem {
    constructor(productTier: ProductTier) : this(productTier.key, productTier.label)

    override fun getItemType(): Int = ProductListItem.TYPE_TIER_HEADER
}
