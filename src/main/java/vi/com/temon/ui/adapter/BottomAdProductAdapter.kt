/*
 * Fills a grid of products grouped under tier headers, where a header spans the whole row and each
 * product fills one cell. setProductData works out each product's index within its tier before
 * handing over the list, and the spacing decoration reads it back through productSectionPosition.
 * Cell height comes from the available width, the configured column count, margin and
 * productScale. It is cached until the width changes or resetItemSizeCache is called. The image is
 * then requested at the cell size minus its padding and a reserved text strip.
 */
package vi.com.temon.ui.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.widget.EffectColorButton
import com.syravio.temon_mainboard.R

import kotlin.math.max

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import unnamed.loadImageWithCallback

import vi.com.temon.model.bean.ProductListItem
import vi.com.temon.model.bean.ProductTierHeader
import vi.com.temon.model.bean.ProductZipBean

class BottomAdProductAdapter(
    private val mUIBean: ConfigUI,
    private val fallbackAvailableWidth: (() -> Int)? = null
) : BaseMultiItemQuickAdapter<ProductListItem, BaseViewHolder>(null) {
    /**
     * The index of each adapter position within its tier, rebuilt only by setProductData.
     */
    private var productSectionPositions = IntArray(0)
    /**
     * Width the cached height was computed for; zero means nothing is cached.
     */
    private var cachedAvailableWidth = 0
    private var cachedItemHeight = 0

    init {
        // Items reporting type 1 get the header layout and type 2 the product layout.
        addItemType(1, R.layout.item_bottom_ad_tier_header)
        addItemType(2, R.layout.item_bottom_ad_product)
        // Tier headers take the whole row
        setSpanSizeLookup { manager, position ->
            if (getItem(position) is ProductTierHeader) manager.spanCount else 1
        }
    }

    override fun convert(helper: BaseViewHolder, item: ProductListItem) {
        when (item) {
            is ProductTierHeader -> {
                helper.setText(R.id.mTvTierTitle, item.label)
            }

            is ProductZipBean -> {
                convertProduct(helper, item)
            }
        }
    }

    private fun convertProduct(helper: BaseViewHolder, bean: ProductZipBean) {

        helper.setText(R.id.mTvName, bean.name)
        val priceText =
            helper.itemView.context.getString(R.string.product_price_amount, bean.price / 100.0)
        helper.setText(R.id.mTvPrice, emphasizeYuanAmount(priceText))

        // The sold-out overlay is visible when the total remaining is zero or below, and gone
        // otherwise.
        helper.setGone(R.id.mLayoutSellout, bean.totalMargin() <= 0)

        // Show shelf no according to config
        val mTvShelfNo = helper.getView<TextView>(R.id.mTvCh)
        if (mUIBean.showChannel) {
            mTvShelfNo.visibility = View.VISIBLE
            mTvShelfNo.text = bean.showChName()
        } else {
            mTvShelfNo.visibility = View.GONE
        }

        // Show remain according to config
        val mTvRemain = helper.getView<EffectColorButton>(R.id.mBtnRemain)
        if (mUIBean.showRemain) {
            mTvRemain.visibility = View.VISIBLE
            mTvRemain.text = helper.itemView.context.getString(R.string.ad_product_remaining, bean.totalMargin())
        } else {
            mTvRemain.visibility = View.GONE
        }

        val itemHeight = resolveItemHeight(helper)
        val layoutParams = helper.itemView.layoutParams
        // Params are only reassigned when the height actually differs, so rebinding a recycled
        // cell of the right size doesn't request a new layout.
        if (layoutParams == null || layoutParams.height != itemHeight) {
            layoutParams?.height = itemHeight
            helper.itemView.layoutParams = layoutParams
        }

        val imageView = helper.getView<ImageView>(R.id.mIvProduct)
        if (!TextUtils.isEmpty(bean.pic)) {
            val imagePadding = DeviceUtil.dp2px(mContext, IMAGE_PADDING_DP)
            val itemWidth = resolveItemWidth(helper)
            // Example with density 1 and a 300 px cell: the 10 dp padding on each side leaves a
            // 280 px wide target. Clamping to 1 keeps the size positive on tiny cells.
            val imageTargetWidth = max(itemWidth - imagePadding * 2, 1)
            val reservedTextHeight = DeviceUtil.dp2px(mContext, TEXT_AREA_DP)
            // Example with a 400 px tall cell: 400 - 40 text - 20 padding gives 340 px. Clamping
            // to 1 keeps it positive.
            val imageTargetHeight = max(itemHeight - reservedTextHeight - imagePadding * 2, 1)
            imageView.loadImageWithCallback(mContext, bean.pic, 0, imageTargetWidth, imageTargetHeight, null)
        } else imageView.setImageResource(R.drawable.temon_placerholder)
    }

    /**
     * Makes the first run of digits bold and 1.4 times larger, e.g. "Price 12.50" emphasises only
     * "12". Text with no digits comes back unchanged.
     */
    private fun emphasizeYuanAmount(priceText: String): CharSequence {
        val firstDigitIndex = priceText.indexOfFirst { it.isDigit() }
        if (firstDigitIndex < 0) return priceText

        var priceEnd = firstDigitIndex
        while (priceEnd < priceText.length && priceText[priceEnd].isDigit()) {
            priceEnd++
        }

        return SpannableString(priceText).apply {
            setSpan(
                StyleSpan(Typeface.BOLD),
                firstDigitIndex,
                priceEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                RelativeSizeSpan(1.4f),
                firstDigitIndex,
                priceEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun resolveItemWidth(helper: BaseViewHolder): Int {
        // Gaps sit only between columns, so there are productCount - 1 of them. Example: with 3
        // columns, an 8 dp margin, density 1 and a width of 1000, the gaps total 16 and each cell
        // gets (1000 - 16) / 3 = 328.
        val totalMargin = DeviceUtil.dp2px(mContext, mUIBean.margin.toFloat()) * (mUIBean.productCount - 1)
        return max((resolveAvailableWidth(helper) - totalMargin) / mUIBean.productCount, 1)
    }

    private fun resolveItemHeight(helper: BaseViewHolder): Int {
        val availableWidth = resolveAvailableWidth(helper)
        // A cache hit needs the same width and a height already computed.
        if (availableWidth == cachedAvailableWidth && cachedItemHeight > 0) return cachedItemHeight
        val itemWidth = resolveItemWidth(helper)
        cachedAvailableWidth = availableWidth
        // Example: a 328 px cell with productScale 0.8 gives a height of 410.
        cachedItemHeight = max((itemWidth / mUIBean.productScale).toInt(), 1)
        return cachedItemHeight
    }

    private fun resolveAvailableWidth(helper: BaseViewHolder): Int {
        // The RecyclerView's width is used once it has been laid out. Before that, the caller's
        // fallback is used, clamped to at least 1. Failing that, the screen width minus 8 dp.
        val recyclerView = helper.itemView.parent as? RecyclerView
        recyclerView?.width?.takeIf { it > 0 }?.let { return it }
        return fallbackAvailableWidth?.invoke()?.let { max(it, 1) }
            ?: (DeviceUtil.getWidth(mContext) - DeviceUtil.dp2px(mContext, 8f))
    }

    fun setProductData(items: List<ProductListItem>) {
        // This is filled before setNewData so the decoration sees indexes that match the new list.
        // Example: header, product, product, header, product gives -1, 0, 1, -1, 0.
        productSectionPositions = IntArray(items.size)
        // Index of each product within its tier, -1 for anything else
        var productCountInGroup = 0
        items.forEachIndexed { index, item ->
            when (item) {
                is ProductTierHeader -> {
                    productCountInGroup = 0
                    productSectionPositions[index] = -1
                }

                is ProductZipBean -> {
                    productSectionPositions[index] = productCountInGroup
                    productCountInGroup++
                }

                else -> {
                    productSectionPositions[index] = -1
                }
            }
        }
        setNewData(items)
    }

    /**
     * Forces the next bind to recompute the height even when the available width is unchanged.
     */
    fun resetItemSizeCache() {
        cachedAvailableWidth = 0
        cachedItemHeight = 0
    }

    fun productSectionPosition(adapterPosition: Int): Int {
        // Positions outside the last list passed to setProductData yield -1.
        return productSectionPositions.getOrNull(adapterPosition) ?: -1
    }

    private companion object {
        const val IMAGE_PADDING_DP = 10f
        const val TEXT_AREA_DP = 40f
    }
}
