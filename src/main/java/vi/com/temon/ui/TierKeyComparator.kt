/*
 * Orders ProductTier values ascending by their key, using compareValues.
 */
package vi.com.temon.ui

import com.syravio.temon_base.model.bean.ProductTier

private class TierKeyComparator : Comparator<ProductTier> {
    override fun compare(a: ProductTier, b: ProductTier): Int {
        return compareValues(a.key, b.key)
    }
}
