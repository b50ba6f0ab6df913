/*
 * Binds a RecyclerView grid of product cells and full-width tier headers through the multi-type
 * quick adapter. convert picks a binder by item class. Product cells get their text and their
 * stock-dependent views, plus an image area whose height comes from the list width and the
 * ConfigUI geometry. That height is computed once per available width and held in two fields until
 * the width changes or resetItemSizeCache clears them. productSectionPosition gives a product's
 * index inside its tier section, for column math in the spacing decoration. Only the first
 * image-load callback across all instances is logged, with its cause chains and a network
 * snapshot.
 */
package vi.com.temon.ui.adapter

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.widget.EffectColorButton
import java.util.concurrent.atomic.AtomicBoolean
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import unnamed.InsightLogger
import unnamed.loadImageWithCallback
import vi.com.temon.R
import vi.com.temon.model.bean.ProductListItem
import vi.com.temon.model.bean.ProductTierHeader
import vi.com.temon.model.bean.ProductZipBean

/**
 * mUIBean supplies the display switches and the grid geometry (margin, productCount,
 * productScale); the adapter starts with a null data list.
 */
class ProductAdapter(private val mUIBean: ConfigUI) :
    BaseMultiItemQuickAdapter<ProductListItem, BaseViewHolder>(null) {
    /**
     * Width the cached height was computed for; 0 together with a zero height means nothing is
     * cached yet.
     */
    private var cachedAvailableWidth = 0
    private var cachedItemHeight = 0

    init {
        // Each ProductListItem type constant selects a layout, and convert must handle the
        // matching classes.
        addItemType(ProductListItem.TYPE_PRODUCT, R.layout.product_new_item)
        addItemType(ProductListItem.TYPE_TIER_HEADER, R.layout.product_tier_header)
        // Tier headers span the whole row
        setSpanSizeLookup { manager, position ->
            if (getItem(position) is ProductTierHeader) manager.spanCount else 1
        }
    }

    override fun convert(
        helper: BaseViewHolder,
        item: ProductListItem,
    ) {
        // Any other ProductListItem subtype is bound with nothing, so it keeps whatever its view
        // already shows.
        when (item) {
            is ProductTierHeader -> convertTierHeader(helper, item)
            is ProductZipBean -> convertProduct(helper, item)
            else -> Unit
        }
    }

    private fun convertTierHeader(
        helper: BaseViewHolder,
        header: ProductTierHeader,
    ) {
        helper.setText(R.id.tv_tier_label, header.label)
    }

    private fun convertProduct(
        helper: BaseViewHolder,
        bean: ProductZipBean,
    ) {
        // Clicks on the cart view reach the adapter's child-click listener, not the row click.
        helper.addOnClickListener(R.id.csc_item_product_shopping)

        // Bind UI
        helper.setText(R.id.tv_item_product_name, bean.name)
        // Price is divided by 100 as a Double before formatting, so 1250 becomes 12.5.
        helper.setText(
            R.id.tv_item_product_price,
            helper.itemView.context.getString(R.string.product_price, bean.price / 100.0),
        )

        // Nút mua và stock layer
        if (bean.totalMargin() <= 0) {
            // Hidden when totalMargin() is zero or negative, shown otherwise; both branches are
            // set because views are recycled.
            helper.setGone(R.id.stock_layer, true)
        } else {
            helper.setGone(R.id.stock_layer, false)
        }

        // Channel + remain
        val tvChannel = helper.getView<TextView>(R.id.tv_item_product_channel)
        // Visibility is set on every bind rather than left to the layout default.
        if (mUIBean.showChannel) {
            tvChannel.visibility = View.VISIBLE
            tvChannel.text = bean.showChName()
        } else {
            tvChannel.visibility = View.GONE
        }
        val tvRemain = helper.getView<EffectColorButton>(R.id.tv_item_product_remain)
        if (mUIBean.showRemain) {
            tvRemain.visibility = View.VISIBLE
            // The remaining count is appended to a fixed label text.
            tvRemain.text = "剩余" + bean.totalMargin()
        } else {
            tvRemain.visibility = View.GONE
        }

        // Nút thêm vào giỏ
        helper.setGone(
            R.id.csc_item_product_shopping,
            mUIBean.useShoppingCart && bean.totalMargin() > 0,
        )

        // Đảm bảo item view có kích thước bằng nhau
        val itemHeight = resolveItemHeight(helper)

        // Bind Ảnh + chiều cao container ảnh
        val imageView = helper.getView<ImageView>(R.id.iv_item_product_pic)
        val imageContainer = helper.getView<ConstraintLayout>(R.id.cl_item_product_pic)
        val layoutParams = imageContainer.layoutParams
        // Params are replaced only when they are missing or have a different height, so rebinding
        // a correctly sized cell does not request a new layout.
        if (layoutParams == null || layoutParams.height != itemHeight) {
            imageContainer.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                itemHeight,
            )
        }
        // A null or empty pic skips loading and shows the launcher icon instead.
        if (!TextUtils.isEmpty(bean.pic)) {
            val radius = DeviceUtil.dp2px(mContext, 8f)
            val imageWidth = resolveItemWidth(helper)
            // Decode height is the container height minus 24dp, never under 1px; e.g. itemHeight
            // 417 with 24dp = 72px gives 345.
            val imageHeight = (itemHeight - DeviceUtil.dp2px(mContext, 24f)).coerceAtLeast(1)
            imageView.loadImageWithCallback(
                mContext,
                bean.pic,
                radius,
                imageWidth,
                imageHeight,
            ) { throwable ->
                // Only the first image load failure is logged
                if (!hasLoggedImageLoadFailure.compareAndSet(false, true)) {
                    // compareAndSet flips the shared flag only once, so later callbacks from any
                    // instance return here; no shown code resets it.
                    return@loadImageWithCallback
                }
                // A null throwable gives an empty rootCauses. Otherwise each entry of its causes
                // list is rendered as its own chain, with " | " between entries.
                val rootCauses =
                    throwable?.causes?.joinToString(" | ") { cause ->
                        describeCauseChain(cause)
                    }.orEmpty()
                val message =
                    "商品图片加载失败: name=${bean.name}, url=${bean.pic}, " +
                        "size=${imageWidth}x$imageHeight, network=${networkSummary()}, rootCauses=$rootCauses"
                // The throwable is passed on to the logger only when present.
                if (throwable == null) {
                    InsightLogger.error("[NORMAL][$IMAGE_LOG_TAG]", message)
                } else {
                    InsightLogger.error("[NORMAL][$IMAGE_LOG_TAG]", message, throwable)
                }
            }
        } else {
            imageView.setImageResource(R.mipmap.ic_launcher)
        }
    }

    /**
     * Walks the data from 0 up to the position, resetting the count at each header and adding one
     * per product, then returns a zero-based index. E.g. for [Header, P, P, Header, P], position 2
     * gives 1 and position 4 gives 0. The walk is linear in the position on every call.
     */
    fun productSectionPosition(adapterPosition: Int): Int {
        // Out-of-range positions, including NO_POSITION, give -1.
        if (adapterPosition !in data.indices) {
            return -1
        }
        var productIndex = 0
        for (index in 0..adapterPosition) {
            when (data[index]) {
                is ProductTierHeader -> productIndex = 0
                is ProductZipBean -> productIndex += 1
            }
        }
        // A header position yields -1 because its count was just reset to 0.
        return productIndex - 1
    }

    /**
     * Forces resolveItemHeight to recompute on the next bind. The cache is keyed only by width, so
     * this is how changed ConfigUI geometry at the same width gets picked up.
     */
    fun resetItemSizeCache() {
        cachedAvailableWidth = 0
        cachedItemHeight = 0
    }

    /**
     * Uses the parent RecyclerView's width when the item view is attached and that width is
     * positive. Otherwise it falls back to the screen width minus 10dp on each side.
     */
    private fun resolveAvailableWidth(helper: BaseViewHolder): Int {
        val recyclerView = helper.itemView.parent as? RecyclerView
        val width =
            recyclerView
                ?.width
                ?.takeIf { it > 0 }
        if (width != null) {
            return width
        }

        return DeviceUtil.getWidth(mContext) - DeviceUtil.dp2px(mContext, 10f) * 2
    }

    private fun resolveItemHeight(helper: BaseViewHolder): Int {
        val availableWidth = resolveAvailableWidth(helper)
        // A cached height is reused only for the same available width.
        if (availableWidth == cachedAvailableWidth && cachedItemHeight > 0) {
            return cachedItemHeight
        }

        val marginSpace =
            DeviceUtil.dp2px(mContext, mUIBean.margin.toFloat()) * (mUIBean.productCount - 1)
        // E.g. a width of 1000px, margin 30px and productCount 3 give (1000 - 60) / 3 = 313, and
        // productScale 0.75 then gives a height of 417. productCount must be at least 1 for the
        // division.
        val itemWidth = (availableWidth - marginSpace) / mUIBean.productCount
        val itemHeight = (itemWidth / mUIBean.productScale).toInt()
        cachedAvailableWidth = availableWidth
        cachedItemHeight = itemHeight.coerceAtLeast(1)
        return cachedItemHeight
    }

    /**
     * Same width formula as resolveItemHeight, but not cached, with no scale applied, and never
     * under 1px.
     */
    private fun resolveItemWidth(helper: BaseViewHolder): Int {
        val marginSpace =
            DeviceUtil.dp2px(mContext, mUIBean.margin.toFloat()) * (mUIBean.productCount - 1)
        return ((resolveAvailableWidth(helper) - marginSpace) / mUIBean.productCount).coerceAtLeast(1)
    }

    private fun describeCauseChain(cause: Throwable): String {
        val parts = mutableListOf<String>()
        var current: Throwable? = cause
        val visited = mutableSetOf<Throwable>()
        // Stops at the end of the chain, after MAX_CAUSE_DEPTH entries, or at a repeated
        // throwable, because visited.add returns false for one already seen. E.g. A caused by B
        // caused by A gives "A: … -> B: …".
        while (current != null && parts.size < MAX_CAUSE_DEPTH && visited.add(current)) {
            parts += "${current.javaClass.name}: ${current.message}"
            current = current.cause
        }
        return parts.joinToString(" -> ")
    }

    private fun networkSummary(): String {
        // Any Exception while querying, such as a SecurityException without network-state
        // permission, becomes an "unavailable(...)" text instead of leaving the logging callback.
        return try {
            val connectivityManager = mContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network this is null, and every field then prints as null.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            "type=${activeNetworkInfo?.typeName}, " +
                "subtype=${activeNetworkInfo?.subtypeName}, " +
                "connected=${activeNetworkInfo?.isConnected}, " +
                "available=${activeNetworkInfo?.isAvailable}, " +
                "roaming=${activeNetworkInfo?.isRoaming}, " +
                "apn=${activeNetworkInfo?.extraInfo}".let { prefix ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        prefix
                    } else {
                        // From API 23 on, the active Network adds transports, capabilities,
                        // metered state, DNS servers and link addresses. The let wraps only the
                        // apn literal, but its result is joined last, so the text still reads in
                        // order.
                        val network = connectivityManager.activeNetwork
                        val capabilities = connectivityManager.getNetworkCapabilities(network)
                        // Only the four checked transports can appear; null capabilities give an
                        // empty list.
                        val transports = buildList {
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                                add("WIFI")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                                add("CELLULAR")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                                add("ETHERNET")
                            }
                            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                                add("VPN")
                            }
                        }
                        // Null link properties make dns and addresses print as null.
                        val activeLinkProperties = connectivityManager.getLinkProperties(network)
                        val dns = activeLinkProperties?.dnsServers?.joinToString(",") { address ->
                            address.hostAddress.orEmpty()
                        }
                        val addresses = activeLinkProperties?.linkAddresses?.joinToString(",") { address ->
                            address.address.hostAddress.orEmpty()
                        }
                        "$prefix, " +
                            "transports=$transports, " +
                            "internet=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, " +
                            "validated=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}, " +
                            "metered=${connectivityManager.isActiveNetworkMetered}, " +
                            "dns=$dns, " +
                            "addresses=$addresses"
                    }
                }
        } catch (throwable: Exception) {
            "unavailable(${throwable.javaClass.simpleName}: ${throwable.message})"
        }
    }

    companion object {
        private const val IMAGE_LOG_TAG = "ProductImage"
        /**
         * Cap on the number of entries describeCauseChain renders per chain.
         */
        private const val MAX_CAUSE_DEPTH = 8
        /**
         * Kept in the companion, so the one-shot log flag is shared by every ProductAdapter
         * instance.
         */
        private val hasLoggedImageLoadFailure = AtomicBoolean(false)
    }
}
