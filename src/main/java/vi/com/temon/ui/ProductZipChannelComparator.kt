/*
 * Sorts products by the ch of their first chs entry, lowest first; null or empty lists sort last
 * as Int.MAX_VALUE.
 */
package vi.com.temon.ui

import vi.com.temon.model.bean.ProductZipBean

private class ProductZipChannelComparator : Comparator<ProductZipBean> {
    override fun compare(
        left: ProductZipBean,
        right: ProductZipBean,
    ): Int =
        compareValues(
            left.chs?.firstOrNull()?.ch ?: Int.MAX_VALUE,
            right.chs?.firstOrNull()?.ch ?: Int.MAX_VALUE,
        )
}
