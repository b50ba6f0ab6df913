/*
 * Orders ProductZipBean values ascending by the ch of the first entry in chs; a null or empty chs,
 * or a null ch, counts as Int.MAX_VALUE and sorts last.
 */
package vi.com.temon.ui

import vi.com.temon.model.bean.ProductZipBean

class ProductFragmentZipComparator : Comparator<ProductZipBean> {
    override fun compare(a: ProductZipBean, b: ProductZipBean): Int {
        var left = Int.MAX_VALUE
        if (a.chs?.isNotEmpty() == true) {
            left = a.chs?.firstOrNull()?.ch ?: Int.MAX_VALUE
        }
        var right = Int.MAX_VALUE
        if (b.chs?.isNotEmpty() == true) {
            right = b.chs?.firstOrNull()?.ch ?: Int.MAX_VALUE
        }
        return compareValues(left, right)
    }
}
