/*
 * Marks the rows of a mixed product list; getItemType returns one of the two constants below.
 */
package vi.com.temon.model.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

interface ProductListItem : MultiItemEntity {
    override fun getItemType(): Int

    companion object {
        const val TYPE_TIER_HEADER = 1
        const val TYPE_PRODUCT = 2
    }
}
