/*
 * Shows the vending product grid, optionally grouped under tier headers with a row or column of
 * tier shortcut buttons, plus an optional shopping cart that empties itself after 60 seconds
 * without activity. The presenter pushes products through showZipProducts and updateProduct into
 * mAllProducts, and renderProducts rebuilds everything from that list: the tier selection, the
 * shortcut buttons, the header positions, the adapter data and the cart contents. Tier selection
 * syncs both ways: a button click marks a pending scroll that suppresses scroll-driven
 * highlighting until finishPendingTierScroll settles it. Every cart change goes through mCartItems
 * and then renderCart, and the countdown runs on a main-looper Handler. In landscape the cart
 * floats over the list and can be dragged within the content area. initList has to run before
 * renderProducts, because adapter updates do nothing while mAdapter is null.
 */
package vi.com.temon.ui

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseFragment
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.ProductTier
import kotlin.math.abs
import org.koin.android.ext.android.inject
import unnamed.AdsHolder
import unnamed.ProductPresenter
import unnamed.ProductView
import vi.com.temon.R
import vi.com.temon.databinding.FragmentProductBinding
import vi.com.temon.model.bean.CartItem
import vi.com.temon.model.bean.ProductDataMapper
import vi.com.temon.model.bean.ProductListItem
import vi.com.temon.model.bean.ProductTierHeader
import vi.com.temon.model.bean.ProductZipBean
import vi.com.temon.ui.adapter.CartAdapter
import vi.com.temon.ui.adapter.ProductAdapter
import vi.com.temon.ui.adapter.ProductGridSpacingItemDecoration

/**
 * 商品列表与购物车页面
 */
class ProductFragment : BaseFragment<ProductView, ProductPresenter, FragmentProductBinding>(),
    ProductView {

    /**
     * Tuning values: how many cart rows show before the cart list scrolls, the row height per
     * orientation in dp, the countdown length in seconds, and the throttle interval for tier sync,
     * which is also the delay before a pending tier scroll is finished.
     */
    private companion object {
        private const val CART_MAX_VISIBLE_ROWS = 3
        private const val CART_ROW_HEIGHT_PORTRAIT_DP = 48f
        private const val CART_ROW_HEIGHT_LANDSCAPE_DP = 42f
        private const val CART_CLEAR_SECONDS = 60
        private const val TIER_SCROLL_SYNC_INTERVAL_MS = 80L

    }

    /**
     * Both adapters are created during initList/initCart and nulled in onDestroyView, so calls
     * made through ?. before initialisation or after destruction are no-ops.
     */
    private var mAdapter: ProductAdapter? = null
    private var mCartAdapter: CartAdapter? = null
    /** 统一商品源；档位快捷按钮只做分组展示。 */
    private var mAllProducts: List<ProductZipBean> = emptyList()
    /** 多档位展示时，记录每个档位标题在 RecyclerView 中的位置，用于点击后直接滚动定位。 */
    private var mTierPositions: Map<Int?, Int> = emptyMap()
    /** 档位快捷按钮映射，key 为 null 表示“全部”。 */
    private var mTierButtons: Map<Int?, TextView> = emptyMap()
    /** null 表示“全部”，非 null 表示当前选中的档位。 */
    private var mSelectedTierKey: Int? = null
    /**
     * True from a tier button click until finishPendingTierScroll, or until scrollToTier finds no
     * target. While it is set, updateSelectedTierFromVisibleItem returns early, so the positions
     * passed during the jump cannot override the clicked selection.
     */
    private var mHasPendingTierScroll = false
    /**
     * Target of the pending scroll. Null means the "all" button, so this value alone does not show
     * whether a scroll is pending.
     */
    private var mPendingTierScrollKey: Int? = null
    /**
     * Uptime in ms of the last throttled highlight sync in onScrolled.
     */
    private var mLastTierScrollSyncAt = 0L
    /**
     * Insertion-ordered map keyed by CartItem.key, so the cart lists items in the order they were
     * first added. Adding a product that is already present increments the existing entry rather
     * than adding a second row.
     */
    private val mCartItems = linkedMapOf<String, CartItem>()
    /**
     * Set on ACTION_DOWN when the touch lands on the cart's own list. This keeps scrolling that
     * list from dragging the whole cart.
     */
    private var mCartTouchStartedInList = false
    /**
     * Set by addProductToCart and consumed exactly once by consumePendingCartScroll after the next
     * renderCart.
     */
    private var mPendingCartScrollKey: String? = null
    /**
     * Becomes true only after a move exceeds the touch slop, so a plain tap on the cart is never
     * treated as a drag.
     */
    private var mCartDragging = false
    /**
     * Cart x/y in its parent at ACTION_DOWN. The screen (raw) coordinates below are stored
     * separately, and the drag adds the raw finger delta to this start position.
     */
    private var mCartDragStartX = 0f
    private var mCartDragStartY = 0f
    private var mCartDragStartRawX = 0f
    private var mCartDragStartRawY = 0f
    /**
     * Bound to the main looper so the countdown runnable runs on the UI thread, where it may touch
     * views.
     */
    private val mCartTimerHandler = Handler(Looper.getMainLooper())
    private var mCartClearRemainSeconds = CART_CLEAR_SECONDS

    /**
     * One tick per second. Each tick re-checks that the cart is non-empty and still enabled. After
     * a restart sets 60 seconds, the first tick fires one second later and leaves 59, and the 60th
     * tick reaches 0 and clears the cart, so clearing happens about 60 seconds after the last cart
     * action.
     */
    private val mCartClearRunnable = object : Runnable {
        override fun run() {
            if (mCartItems.isEmpty() || mPresenter.getConfigUI()?.useShoppingCart != true) {
                stopCartClearCountdown()
                return
            }
            // When the count reaches zero the cart is cleared and the runnable is not re-posted,
            // which ends the tick chain.
            mCartClearRemainSeconds -= 1
            if (mCartClearRemainSeconds <= 0) {
                clearCart()
            } else {
                updateCartClearCountdownText()
                mCartTimerHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * 显示创建view绑定
     * @param inflater LayoutInflater
     * @param container ViewGroup?
     * @return FragmentProductBinding
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentProductBinding.inflate(inflater, container, false)

    /**
     * 创建 presenter
     */
    override val presenter by inject<ProductPresenter>()

    /**
     * 初始化数据
     */
    override fun initEventAndData() {
        // Runs layout, adapter setup and the first render before polling starts, so updates pushed
        // by polling find an adapter ready to receive them.
        updateUI()
        showDeviceData(mPresenter.getDevice())
        mPresenter.startPolling()
    }

    /**
     * Detaches both adapters from their RecyclerViews and stops the countdown before the
     * references are dropped, so no tick can run after the view is gone.
     */
    override fun onDestroyView() {
        binding.mMixADView.onDestroy()
        binding.mRecyclerView.adapter = null
        binding.mRecyclerCart.adapter = null
        stopCartClearCountdown()
        mAdapter = null
        mCartAdapter = null
        super.onDestroyView()
    }

    /**
     * 暂停
     */
    override fun onPause() {
        // Null-safe binding access, so pausing when no view exists does nothing.
        _binding?.mMixADView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current ad list each time the fragment resumes.
        showAds(AdsHolder.ads.list())
    }

    /**
     * 出货开始时清空购物车，避免在售货过程中继续显示并允许修改待购商品。
     */
    override fun onVendStarted() {
        clearCart()
    }

    override fun showAds(data: List<ADBean>?) {
        // A non-empty list shows the ad container and passes a mutable copy. Null or empty hides
        // the container and hands null to the ad view.
        if (!data.isNullOrEmpty()) {
            binding.mLayoutVideo.visibility = View.VISIBLE
            binding.mMixADView.setData(data.toMutableList())
        } else {
            binding.mLayoutVideo.visibility = View.GONE
            binding.mMixADView.setData(null)
        }
    }

    /**
     * 显示商品信息
     * @param productZipBeans List<ProductZipBean>
     */
    override fun showZipProducts(productZipBeans: List<ProductZipBean>) {
        // Replaces the single product source. Tier groups, positions and cart references are all
        // derived again from it.
        mAllProducts = productZipBeans
        renderProducts()
    }

    /**
     * 更新商品信息
     * @param product Product?
     */
    override fun updateProduct(product: Product?) {
        // Patches the product in place: every zip bean that has a channel with the same ch gets
        // the new name, picture and price, and the matching channel gets the new margin and
        // capacity. For example, an update for ch 5 touches the bean whose channels are [3, 5].
        // Nothing is re-rendered when no channel matches.
        if (product == null) return
        var updated = false
        mAllProducts.forEach { zipBean ->
            val chBean = zipBean.chs?.find { it.ch == product.ch } ?: return@forEach
            zipBean.name = product.name
            zipBean.pic = product.pic
            zipBean.price = product.price
            chBean.margin = product.margin
            chBean.capacity = product.capacity
            updated = true
        }
        if (updated) renderProducts()
    }

    /**
     * 显示设备数据
     * @param data DeviceBean?
     */
    override fun showDeviceData(data: DeviceBean?) {
    }

    /**
     * The order matters: layout sizes first, then the adapter and decoration setup, then a render
     * into the new adapter.
     */
    override fun updateUI() {
        initHeight()
        initList()
        renderProducts()
    }

    private fun initHeight() {
        mPresenter.getConfigUI()?.let { applyResponsiveLayout(it) }
    }

    /**
     * 初始化商品列表
     */
    private fun initList() {
        // Without a UI config no adapter is created, and later list updates are silently skipped.
        val configUI = mPresenter.getConfigUI() ?: return

        // The grid's span count comes from the configured number of products per row.
        binding.mRecyclerView.layoutManager = GridLayoutManager(context, configUI.productCount)
        // Removing the item animator means setNewData replaces rows without change animations.
        binding.mRecyclerView.itemAnimator = null

        // Removes the decoration added by a previous initList call so spacing does not stack when
        // updateUI runs again. This assumes the list holds only that one decoration.
        if (binding.mRecyclerView.itemDecorationCount > 0) {
            binding.mRecyclerView.removeItemDecorationAt(0)
        }
        val margin = DeviceUtil.dp2px(requireContext(), configUI.margin.toFloat())
        mAdapter = ProductAdapter(configUI)
        binding.mRecyclerView.adapter = mAdapter
        mAdapter?.let {
            binding.mRecyclerView.addItemDecoration(
                ProductGridSpacingItemDecoration(it, configUI.productCount, margin)
            )
        }
        // A row click ignores sold-out products. In cart mode it adds the product to the cart.
        // Otherwise it opens the pay route with the channel of existProduct (0 when absent),
        // unless demo mode stops it first.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val product = adapter.getItem(position) as? ProductZipBean ?: return@setOnItemClickListener
            if (product.totalMargin() <= 0) return@setOnItemClickListener // 没货了
            if (configUI.useShoppingCart) {
                addProductToCart(product, view)
                return@setOnItemClickListener
            }
            val existProduct = product.existProduct
            val ch = existProduct?.ch ?: 0
            Logger.e("Vii", "--->>> ch=$ch")

            if (mPresenter.isDemoMode()) {
                return@setOnItemClickListener
            }
            ARouter.getInstance().build("/main/pay").withInt("ch", ch).navigation(activity)

        }
        // Clears listeners from earlier initList calls so only one scroll listener drives the tier
        // highlighting.
        binding.mRecyclerView.clearOnScrollListeners()
        binding.mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动真正停下来后统一校准一次，兼顾惯性滚动和快速点击后的状态同步。
                    if (mHasPendingTierScroll) {
                        // Waits one sync interval (80 ms) after the scroll stops before settling a
                        // click-driven scroll, giving the last layout pass time to finish.
                        recyclerView.postDelayed({ finishPendingTierScroll() }, TIER_SCROLL_SYNC_INTERVAL_MS)
                    } else {
                        updateSelectedTierFromVisibleItem()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Callbacks with no vertical movement, such as those from layout-only passes,
                // cannot change the visible tier.
                if (dy == 0) return
                val now = SystemClock.uptimeMillis()
                // 滚动过程按时间间隔节流同步高亮，避免每个 scroll 回调都触发位置计算。
                if (now - mLastTierScrollSyncAt >= TIER_SCROLL_SYNC_INTERVAL_MS) {
                    mLastTierScrollSyncAt = now
                    updateSelectedTierFromVisibleItem()
                }
            }
        })
        // The shopping icon inside a row adds to the cart directly. Other child views are ignored.
        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            if (view.id != R.id.csc_item_product_shopping) return@setOnItemChildClickListener
            val product = adapter.getItem(position) as? ProductZipBean ?: return@setOnItemChildClickListener
            addProductToCart(product, view)
        }
        initCart()
    }

    private fun renderProducts() {
        // Normalizing first means the buttons built next never highlight a tier that no longer
        // exists.
        normalizeSelectedTier()
        renderTierShortcut()
        val displayItems = buildDisplayItems()
        // Maps each header's tier key to its adapter index, for example [Header(1), p, p,
        // Header(2), p] gives {1=0, 2=3}. scrollToTier reads this map.
        mTierPositions = displayItems.mapIndexedNotNull { index, item ->
            if (item is ProductTierHeader) item.tierKey to index else null
        }.toMap()
        // The size cache is reset before the new data arrives so rows are not measured with stale
        // sizes.
        mAdapter?.resetItemSizeCache()
        mAdapter?.setNewData(displayItems)
        // The cart is reconciled only against products actually displayed, so products filtered
        // out here drop out of the cart.
        reconcileCart(displayItems.filterIsInstance<ProductZipBean>())
        renderCart()
    }

    /**
     * Without shortcuts, or when there are no tiers, this returns the flat list with sold-out
     * products filtered out. With tiers, each tier in ascending key order gets a header followed
     * by the tier copies of the products, filtered again and sorted by channel (0 when absent).
     * Tiers whose list ends up empty get no header.
     */
    private fun buildDisplayItems(): List<ProductListItem> {
        val hideSoldOut = mPresenter.getConfigUI()?.hideSoldOutProducts == true
        val products = ProductDataMapper.filterSoldOutProducts(mAllProducts, hideSoldOut)
        if (mPresenter.getConfigUI()?.showProductTierShortcut != true) return products

        val tiers = productTiers()
        if (tiers.isEmpty()) return products

        return buildList {
            tiers.forEach { tier ->
                val tierProducts = products
                    .mapNotNull { it.copyForTier(tier.key) }
                    .let { ProductDataMapper.filterSoldOutProducts(it, hideSoldOut) }
                    .sortedBy { it.existProduct?.ch ?: 0 }
                if (tierProducts.isEmpty()) return@forEach
                add(ProductTierHeader(tier))
                addAll(tierProducts)
            }
        }
    }

    /**
     * Hides and empties the strip when shortcuts are off or no tier exists, and clearing
     * mTierButtons then makes selection updates no-ops. Otherwise the strip is rebuilt from
     * scratch: the "全部" (all) button comes first under the null key, then one button per tier. It
     * is a vertical column in landscape and a horizontal row in portrait.
     */
    private fun renderTierShortcut() {
        val showShortcut = mPresenter.getConfigUI()?.showProductTierShortcut == true
        val tiers = productTiers()
        if (!showShortcut || tiers.isEmpty()) {
            binding.mTierShortcutScroll.visibility = View.GONE
            binding.mTierShortcutContainer.removeAllViews()
            mTierButtons = emptyMap()
            return
        }

        binding.mTierShortcutScroll.visibility = View.VISIBLE
        applyTierShortcutSize(tiers)
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        binding.mTierShortcutContainer.orientation = if (isLandscape) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        binding.mTierShortcutContainer.gravity = if (isLandscape) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
        binding.mTierShortcutContainer.removeAllViews()

        val buttons = linkedMapOf<Int?, TextView>()
        createTierButton("全部", null).also {
            buttons[null] = it
            binding.mTierShortcutContainer.addView(it)
        }
        tiers.forEach { tier ->
            createTierButton(tier.label, tier.key).also {
                buttons[tier.key] = it
                binding.mTierShortcutContainer.addView(it)
            }
        }
        mTierButtons = buttons
        // The strip is not auto-scrolled on a rebuild, only on selection changes.
        updateTierButtonSelection(mSelectedTierKey, scrollButton = false)
    }

    /**
     * In landscape the strip is a full-height column with a computed width and a 6dp right margin.
     * In portrait it is a full-width row 34dp high with an 8dp gap below. The layout params are
     * only reassigned when a value differs, which avoids a needless relayout. With the default
     * empty tier list the landscape width is the 52dp minimum.
     */
    private fun applyTierShortcutSize(tiers: List<ProductTier> = emptyList()) {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val targetHeight = DeviceUtil.dp2px(requireContext(), if (isLandscape) 28f else 34f)
        val rowGap = DeviceUtil.dp2px(requireContext(), if (isLandscape) 4f else 8f)
        val targetWidth = if (isLandscape) calculateLandscapeTierShortcutWidth(tiers) else ViewGroup.LayoutParams.MATCH_PARENT
        val targetHeightParam = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else targetHeight
        val targetRightMargin = if (isLandscape) DeviceUtil.dp2px(requireContext(), 6f) else 0
        val targetBottomMargin = if (isLandscape) 0 else rowGap

        val scrollParams = binding.mTierShortcutScroll.layoutParams as ViewGroup.MarginLayoutParams
        if (scrollParams.width != targetWidth ||
            scrollParams.height != targetHeightParam ||
            scrollParams.rightMargin != targetRightMargin ||
            scrollParams.bottomMargin != targetBottomMargin
        ) {
            scrollParams.width = targetWidth
            scrollParams.height = targetHeightParam
            scrollParams.rightMargin = targetRightMargin
            scrollParams.bottomMargin = targetBottomMargin
            binding.mTierShortcutScroll.layoutParams = scrollParams
        }
    }

    /**
     * The width fits the widest label, measured bold at 8.5sp to match the landscape buttons, plus
     * 1px for rounding, 2×8dp side padding and a 4dp gap, and it is never less than 52dp. At
     * density 2, a 40px label gives 41+32+8=81px, which is raised to 104px.
     */
    private fun calculateLandscapeTierShortcutWidth(tiers: List<ProductTier>): Int {
        val buttonWidth = DeviceUtil.dp2px(requireContext(), 52f)
        if (tiers.isEmpty()) return buttonWidth

        val textPaint = TextPaint().apply {
            textSize = 8.5f * resources.displayMetrics.scaledDensity
            typeface = Typeface.DEFAULT_BOLD
        }
        val maxTextWidth = sequenceOf("全部")
            .plus(tiers.asSequence().map { it.label })
            .maxOf { textPaint.measureText(it).toInt() + 1 }
        val horizontalPadding = DeviceUtil.dp2px(requireContext(), 8f) * 2
        val labelGapPadding = DeviceUtil.dp2px(requireContext(), 4f)
        return (maxTextWidth + horizontalPadding + labelGapPadding).coerceAtLeast(buttonWidth)
    }

    /**
     * The button size depends on orientation. A click marks the pending scroll before changing the
     * selection, so scroll callbacks triggered by the jump cannot repaint another tier. The
     * selection and strip only change when the key differs, but the list scrolls on every click,
     * so tapping the current tier again jumps back to its header.
     */
    private fun createTierButton(label: String, tierKey: Int?): TextView {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isSelected = mSelectedTierKey == tierKey
        val buttonMinWidth = DeviceUtil.dp2px(requireContext(), if (isLandscape) 44f else 56f)
        val buttonHeight = DeviceUtil.dp2px(requireContext(), if (isLandscape) 30f else 28f)
        val gap = DeviceUtil.dp2px(requireContext(), if (isLandscape) 0f else 8f)
        val rowGap = DeviceUtil.dp2px(requireContext(), if (isLandscape) 6f else 0f)
        val horizontalPadding = DeviceUtil.dp2px(requireContext(), if (isLandscape) 8f else 12f)
        return TextView(requireContext()).apply {
            text = label
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            minWidth = buttonMinWidth
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            textSize = if (isLandscape) 8.5f else 10f
            applyTierButtonStyle(this, isSelected)
            setBackgroundResource(R.drawable.view_tag_bg)
            setOnClickListener {
                mHasPendingTierScroll = true
                mPendingTierScrollKey = tierKey
                if (mSelectedTierKey != tierKey) {
                    mSelectedTierKey = tierKey
                    updateTierButtonSelection(tierKey, scrollButton = true)
                }
                scrollToTier(tierKey)
            }
            layoutParams = LinearLayout.LayoutParams(
                if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                buttonHeight
            ).apply {
                rightMargin = gap
                bottomMargin = rowGap
            }
        }
    }

    /**
     * 确保 mSelectedTierKey 不会指向不存在的档位。
     */
    private fun normalizeSelectedTier() {
        val configUI = mPresenter.getConfigUI()
        // With shortcuts off, the selection always falls back to null (all).
        if (configUI?.showProductTierShortcut != true) {
            mSelectedTierKey = null
            return
        }

        val availableTiers = productTiers()
        if (mSelectedTierKey != null && availableTiers.none { it.key == mSelectedTierKey }) {
            mSelectedTierKey = null
        }
    }

    /**
     * 列表滚动滑动后，根据当前可见档位标题同步快捷按钮，形成联动效果。
     */
    private fun updateSelectedTierFromVisibleItem() {
        val configUI = mPresenter.getConfigUI()
        // Does nothing while shortcuts are hidden or a click-driven scroll is still pending. A
        // list resting at the top selects "all". Otherwise resolveVisibleTier decides, and a null
        // result leaves the selection unchanged.
        if (configUI?.showProductTierShortcut != true || mTierButtons.isEmpty()) return
        if (mHasPendingTierScroll) return

        val layoutManager = binding.mRecyclerView.layoutManager as? GridLayoutManager ?: return
        if (isProductListAtTop(layoutManager)) {
            updateSelectedTier(null)
            return
        }

        val firstVisibleTierKey = resolveVisibleTier(layoutManager)
        if (firstVisibleTierKey != null) updateSelectedTier(firstVisibleTierKey)
    }

    /**
     * At the bottom, where the list cannot scroll down, the last visible tier wins, so a short
     * final tier whose header never reaches the top can still be highlighted. Otherwise a header
     * near the top is chosen immediately. Failing that, the visible pixel area is summed per tier:
     * tier 1 with 30000px² and tier 2 with 50000px² gives tier 2. On a tie, maxByOrNull returns
     * the tier met first in the scan.
     */
    private fun resolveVisibleTier(layoutManager: GridLayoutManager): Int? {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) return null

        if (!binding.mRecyclerView.canScrollVertically(1)) {
            return findLastVisibleTier(layoutManager, firstVisible, lastVisible)
        }

        val tierAreaMap = linkedMapOf<Int, Int>()
        for (position in firstVisible..lastVisible) {
            val item = mAdapter?.getItem(position) as? ProductListItem ?: continue
            val tierKey = item.visibleTierKey() ?: continue
            val view = layoutManager.findViewByPosition(position) ?: continue
            val visibleArea = visibleItemArea(view)
            if (visibleArea <= 0) continue
            if (item is ProductTierHeader && isViewNearListTop(view)) return tierKey
            tierAreaMap[tierKey] = (tierAreaMap[tierKey] ?: 0) + visibleArea
        }
        // 没有档位标题贴近顶部时，取可见面积最大的档位。
        return tierAreaMap.maxByOrNull { it.value }?.key
    }

    /**
     * Scans from the bottom up and returns the first item that has a tier key and a non-zero
     * visible area.
     */
    private fun findLastVisibleTier(
        layoutManager: GridLayoutManager,
        firstVisible: Int,
        lastVisible: Int
    ): Int? {
        for (position in lastVisible downTo firstVisible) {
            val item = mAdapter?.getItem(position) as? ProductListItem ?: continue
            val tierKey = item.visibleTierKey() ?: continue
            val view = layoutManager.findViewByPosition(position) ?: continue
            if (visibleItemArea(view) <= 0) continue
            return tierKey
        }
        return null
    }

    /**
     * 点击档位按钮后滚动到对应商品位置；全部则回到列表顶部。
     */
    private fun scrollToTier(tierKey: Int?) {
        // "All" targets position 0. A key with no header position clears the pending state so
        // highlighting resumes. The jump is posted so it runs after pending layout. stopScroll
        // cancels any fling, and the target lands flush at the top.
        val targetPosition = if (tierKey == null) 0 else mTierPositions[tierKey]
        if (targetPosition == null) {
            mHasPendingTierScroll = false
            mPendingTierScrollKey = null
            return
        }

        binding.mRecyclerView.post {
            binding.mRecyclerView.stopScroll()
            val layoutManager = binding.mRecyclerView.layoutManager as? GridLayoutManager
            layoutManager?.scrollToPositionWithOffset(targetPosition, 0)
            // The 220 ms fallback settles the selection even if no idle state change follows the
            // jump. Whichever of this and the idle listener runs first does the work, because
            // finishPendingTierScroll checks the flag.
            binding.mRecyclerView.postDelayed({
                if (mHasPendingTierScroll) {
                    finishPendingTierScroll()
                } else {
                    updateSelectedTierFromVisibleItem()
                }
            }, 220)
        }
    }

    /**
     * The flag is cleared before any sync because updateSelectedTierFromVisibleItem returns early
     * while it is set. The clicked tier is kept only if one of its items is actually visible.
     * Otherwise the highlight follows what is on screen.
     */
    private fun finishPendingTierScroll() {
        if (!mHasPendingTierScroll) return
        val targetTierKey = mPendingTierScrollKey
        mHasPendingTierScroll = false
        mPendingTierScrollKey = null

        val layoutManager = binding.mRecyclerView.layoutManager as? GridLayoutManager ?: return
        if (targetTierKey == null) {
            if (isProductListAtTop(layoutManager)) updateSelectedTier(null) else updateSelectedTierFromVisibleItem()
            return
        }

        if (isTierVisible(layoutManager, targetTierKey)) {
            updateSelectedTier(targetTierKey)
        } else {
            updateSelectedTierFromVisibleItem()
        }
    }

    private fun updateSelectedTier(tierKey: Int?) {
        // Unchanged keys skip restyling and the strip scroll.
        if (tierKey == mSelectedTierKey) return
        mSelectedTierKey = tierKey
        updateTierButtonSelection(tierKey, scrollButton = true)
    }

    /**
     * At density 2 with no top padding, the limit is 8px: a header with top -6 and bottom 40
     * counts as near the top, while one with top 12 does not. The bottom check rules out headers
     * that have already scrolled fully off the top.
     */
    private fun isViewNearListTop(view: View): Boolean {
        // 留出 4dp 容差，避免列表停靠在顶部附近时，第一档标题因轻微像素误差无法高亮。
        val top = binding.mRecyclerView.paddingTop + DeviceUtil.dp2px(requireContext(), 4f)
        return view.top <= top && view.bottom > binding.mRecyclerView.paddingTop
    }

    /**
     * True if any visible item of the tier has a non-zero area inside the padded list bounds.
     */
    private fun isTierVisible(layoutManager: GridLayoutManager, tierKey: Int): Boolean {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) return false
        for (position in firstVisible..lastVisible) {
            val item = mAdapter?.getItem(position) as? ProductListItem ?: continue
            if (item.visibleTierKey() != tierKey) continue
            val view = layoutManager.findViewByPosition(position) ?: continue
            if (visibleItemArea(view) > 0) return true
        }
        return false
    }

    /**
     * A header reports its own key, a product reports the first key from tierKeys(), and any other
     * item has no tier.
     */
    private fun ProductListItem.visibleTierKey(): Int? {
        return when (this) {
            is ProductTierHeader -> tierKey
            is ProductZipBean -> tierKeys().firstOrNull()
            else -> null
        }
    }

    /**
     * The intersection of the view with the list's padded content rectangle, clamped to zero. A
     * 300px-wide view spanning 950..1150 in a 1000px list without padding gives 300×50 = 15000.
     */
    private fun visibleItemArea(view: View): Int {
        val recyclerView = binding.mRecyclerView
        val left = maxOf(view.left, recyclerView.paddingLeft)
        val top = maxOf(view.top, recyclerView.paddingTop)
        val right = minOf(view.right, recyclerView.width - recyclerView.paddingRight)
        val bottom = minOf(view.bottom, recyclerView.height - recyclerView.paddingBottom)
        val width = (right - left).coerceAtLeast(0)
        val height = (bottom - top).coerceAtLeast(0)
        return width * height
    }

    /**
     * Position 0 must be the first visible item and must sit no more than 2dp above the top
     * padding. At density 2 with no top padding the limit is -4, so top -3 counts as at the top
     * and -5 does not.
     */
    private fun isProductListAtTop(layoutManager: GridLayoutManager): Boolean {
        if (layoutManager.findFirstVisibleItemPosition() != 0) return false
        val view = layoutManager.findViewByPosition(0) ?: return false
        // 留出 2dp 容差。
        val top = binding.mRecyclerView.paddingTop - DeviceUtil.dp2px(requireContext(), 2f)
        return view.top >= top
    }

    private fun updateTierButtonSelection(selectedTierKey: Int?, scrollButton: Boolean) {
        // Every button is restyled, and the null key matches the "all" button.
        mTierButtons.forEach { (tierKey, button) ->
            applyTierButtonStyle(button, tierKey == selectedTierKey)
        }
        if (scrollButton) scrollTierButtonIntoView(selectedTierKey)
    }

    private fun applyTierButtonStyle(button: TextView, selected: Boolean) {
        // isSelected drives the state of the button background. Selected buttons are bold with
        // white text, the rest use normal weight in the primary text colour.
        button.isSelected = selected
        button.setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
        button.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (selected) R.color.white else R.color.text_primary
            )
        )
    }

    /**
     * Posted so it reads button positions after layout. It centres the button in the strip, and a
     * negative offset is clamped to 0. A 400px-wide strip and a 100px button at left 500 scroll to
     * 350.
     */
    private fun scrollTierButtonIntoView(tierKey: Int?) {
        val button = mTierButtons[tierKey] ?: return
        binding.mTierShortcutScroll.post {
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isLandscape) {
                val centeredTop = button.top - (binding.mTierShortcutScroll.height - button.height) / 2
                binding.mTierShortcutScroll.scrollTo(0, centeredTop.coerceAtLeast(0))
            } else {
                val centeredLeft = button.left - (binding.mTierShortcutScroll.width - button.width) / 2
                binding.mTierShortcutScroll.scrollTo(centeredLeft.coerceAtLeast(0), 0)
            }
        }
    }

    /**
     * 当前商品的档位列表；开启隐藏售罄时排除全部售罄的档位。
     */
    private fun productTiers(): List<ProductTier> {
        // Collects the tiers of the listed products, keeps the first tier seen for each key, and
        // sorts them by key ascending. When hiding sold-out products, a tier survives only if some
        // product's copy for that tier still has margin.
        val hideSoldOut = mPresenter.getConfigUI()?.hideSoldOutProducts == true
        val products = ProductDataMapper.filterSoldOutProducts(mAllProducts, hideSoldOut)
        return products
            .flatMap { it.tiers() }
            .distinctBy { it.key }
            .filter { tier ->
                if (!hideSoldOut) return@filter true
                products.mapNotNull { it.copyForTier(tier.key) }
                    .any { it.totalMargin() > 0 }
            }
            .sortedBy { it.key }
    }

    /**
     * Landscape uses a fixed 84dp ad band, a horizontal product row (strip beside the grid) and a
     * floating cart pinned END|BOTTOM. Portrait sizes the ads from the screen width divided by
     * adScale (1080/1.8 gives 600px), gives the list the remaining weight and places the cart
     * below it. The landscape cart width is 30% of the screen clamped to 252..300dp: at density 2
     * and 1920px, 576px falls within 504..600 and is used as is.
     */
    private fun applyResponsiveLayout(configUI: ConfigUI) {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val contentPadding = DeviceUtil.dp2px(requireContext(), if (isLandscape) 6f else 10f)
        binding.root.setPadding(contentPadding, contentPadding, contentPadding, contentPadding)

        val videoHeight = if (isLandscape) {
            DeviceUtil.dp2px(requireContext(), 84f)
        } else {
            (DeviceUtil.getWidth(requireContext()) / configUI.adScale).toInt()
        }
        binding.mLayoutVideo.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            videoHeight
        ).apply {
            bottomMargin = if (isLandscape) DeviceUtil.dp2px(requireContext(), 6f) else 0
        }

        (binding.mLayoutProductContent as? LinearLayout)?.orientation = LinearLayout.VERTICAL
        binding.mLayoutProductList.orientation = if (isLandscape) {
            LinearLayout.HORIZONTAL
        } else {
            LinearLayout.VERTICAL
        }
        // The strip starts hidden. renderTierShortcut shows it again when tiers exist.
        binding.mTierShortcutScroll.visibility = View.GONE
        binding.mLayoutProductList.layoutParams = if (isLandscape) {
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        } else {
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply { bottomMargin = 0 }
        }
        applyTierShortcutSize()

        binding.mLayoutCart.layoutParams = if (isLandscape) {
            val cartMinWidth = DeviceUtil.dp2px(requireContext(), 252f)
            val cartMaxWidth = DeviceUtil.dp2px(requireContext(), 300f)
            val cartWidth = (DeviceUtil.getWidth(requireContext()) * 0.30f).toInt()
                .coerceIn(cartMinWidth, cartMaxWidth)
            FrameLayout.LayoutParams(
                cartWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.BOTTOM
            ).apply {
                rightMargin = DeviceUtil.dp2px(requireContext(), 6f)
                bottomMargin = DeviceUtil.dp2px(requireContext(), 6f)
            }
        } else {
            // Portrait discards any drag offset left over from landscape.
            binding.mLayoutCart.translationX = 0f
            binding.mLayoutCart.translationY = 0f
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DeviceUtil.dp2px(requireContext(), 8f)
            }
        }
        // Only items with a positive count become rows, so only those count toward the list
        // height.
        updateCartListHeight(mCartItems.values.count { it.count > 0 })
        binding.mLayoutCartAction.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 46f else 48f)
        )
        binding.mLayoutCartAction.orientation = LinearLayout.HORIZONTAL
        binding.mLayoutCartAction.gravity = Gravity.CENTER_VERTICAL
        binding.mLayoutCartAction.setPadding(
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 8f else 12f),
            if (isLandscape) DeviceUtil.dp2px(requireContext(), 4f) else 0,
            DeviceUtil.dp2px(requireContext(), 8f),
            if (isLandscape) DeviceUtil.dp2px(requireContext(), 4f) else 0
        )
        binding.mLayoutCartInfo.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        binding.mLayoutCartButtons.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 0 }
        binding.mLayoutCartButtons.orientation = LinearLayout.HORIZONTAL
        binding.mBtnCartClear.layoutParams = LinearLayout.LayoutParams(
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 48f else 76f),
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 28f else 32f),
            0f
        )
        binding.mBtnCartCheckout.layoutParams = LinearLayout.LayoutParams(
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 62f else 88f),
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 30f else 36f),
            0f
        ).apply {
            leftMargin = if (isLandscape) DeviceUtil.dp2px(requireContext(), 6f) else 0
        }
        binding.mLayoutCart.setPadding(
            0,
            DeviceUtil.dp2px(requireContext(), if (isLandscape) 4f else 6f),
            0,
            0
        )
        binding.mLayoutCart.setBackgroundResource(if (isLandscape) R.drawable.view_cart_tray_bg else R.drawable.view_cart_bg)
        binding.mLayoutCartAction.setBackgroundResource(
            if (isLandscape) R.drawable.view_cart_footer_bg else android.R.color.transparent
        )
        // Keeps a previously dragged cart inside the host after the size changes.
        clampFloatingCartPosition()
    }

    /**
     * 横屏悬浮购物车限制在商品内容区域内；竖屏不处理。
     */
    private fun clampFloatingCartPosition() {
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) return
        // Posted so x/y are read after layout. The binding check covers a view destroyed before
        // the post runs.
        binding.mLayoutCart.post {
            if (_binding == null) return@post
            moveFloatingCartTo(binding.mLayoutCart.x, binding.mLayoutCart.y)
        }
    }

    /**
     * Moving the cart changes its translation, so zeroing the translation returns it to its
     * laid-out corner.
     */
    private fun resetFloatingCartPosition() {
        mCartDragging = false
        binding.mLayoutCart.translationX = 0f
        binding.mLayoutCart.translationY = 0f
    }

    private fun handleFloatingCartTouch(event: MotionEvent): Boolean {
        // Portrait never handles cart touches. DOWN records the start and claims the gesture, MOVE
        // reports whether a drag is active, and UP/CANCEL end the drag and reset the list flag.
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 记录按下时是否落在购物车列表上，避免列表滚动时购物车被一起拖走。
                mCartTouchStartedInList = isRawPointInsideView(binding.mRecyclerCart, event.rawX, event.rawY)
                beginFloatingCartDrag(event.rawX, event.rawY)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                updateFloatingCartDrag(event.rawX, event.rawY)
                return mCartDragging
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                finishFloatingCartDrag()
                mCartTouchStartedInList = false
                return true
            }
        }
        return false
    }

    private fun beginFloatingCartDrag(rawX: Float, rawY: Float) {
        val cartHost = binding.mLayoutProductContent as? ViewGroup ?: return
        val cart = binding.mLayoutCart
        // An unmeasured host or cart aborts before any start values are stored.
        if (cartHost.width <= 0 || cartHost.height <= 0 || cart.width <= 0 || cart.height <= 0) return
        mCartDragging = false
        // 记录触摸初始坐标和购物车初始位置，后续按偏移量移动。
        mCartDragStartRawX = rawX
        mCartDragStartRawY = rawY
        mCartDragStartX = cart.x
        mCartDragStartY = cart.y
    }

    /**
     * Touches that began on the cart list never drag. With a slop of 16px, a delta of (10, 5) is
     * still a tap, while (20, 0) starts the drag and moves the cart to startX+20. Once dragging,
     * the host asks its parents not to intercept the gesture.
     */
    private fun updateFloatingCartDrag(rawX: Float, rawY: Float): Boolean {
        val cartHost = binding.mLayoutProductContent as? ViewGroup ?: return false
        val cart = binding.mLayoutCart
        if (cartHost.width <= 0 || cartHost.height <= 0 || cart.width <= 0 || cart.height <= 0) return false

        val deltaX = rawX - mCartDragStartRawX
        val deltaY = rawY - mCartDragStartRawY
        if (mCartTouchStartedInList) return false
        if (!mCartDragging) {
            val touchSlop = ViewConfiguration.get(cart.context).scaledTouchSlop
            // 单击不进入拖拽，按钮点击仍然由子按钮正常响应；移动超过 touch slop 才认为用户想移动购物车。
            if (abs(deltaX) < touchSlop && abs(deltaY) < touchSlop) return false
            mCartDragging = true
            cartHost.requestDisallowInterceptTouchEvent(true)
        }

        moveFloatingCartTo(mCartDragStartX + deltaX, mCartDragStartY + deltaY)
        return true
    }

    /**
     * Clamps the requested position into the host: with a 1000×600 host and a 300×200 cart, a
     * request for (900, -10) lands at (700, 0). A cart larger than the host is pinned at 0.
     */
    private fun moveFloatingCartTo(x: Float, y: Float) {
        val cartHost = binding.mLayoutProductContent as? ViewGroup ?: return
        val cart = binding.mLayoutCart
        if (cartHost.width <= 0 || cartHost.height <= 0 || cart.width <= 0 || cart.height <= 0) return
        val maxX = (cartHost.width - cart.width).coerceAtLeast(0).toFloat()
        val maxY = (cartHost.height - cart.height).coerceAtLeast(0).toFloat()
        cart.x = x.coerceIn(0f, maxX)
        cart.y = y.coerceIn(0f, maxY)
    }

    /**
     * Releases the intercept lock on the host and reports whether a real drag happened. The cart
     * stays where it was dropped.
     */
    private fun finishFloatingCartDrag(): Boolean {
        val dragged = mCartDragging
        mCartDragging = false
        (binding.mLayoutProductContent as? ViewGroup)?.requestDisallowInterceptTouchEvent(false)
        // 拖拽结束不恢复位置。
        return dragged
    }

    /**
     * A hit test in screen coordinates with inclusive edges. Hidden or unmeasured views never
     * match.
     */
    private fun isRawPointInsideView(view: View, rawX: Float, rawY: Float): Boolean {
        if (view.visibility != View.VISIBLE || view.width <= 0 || view.height <= 0) return false
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        return rawX >= left && rawX <= left + view.width && rawY >= top && rawY <= top + view.height
    }

    /**
     * The cart adapter survives repeated initList calls. In a row, the minus icon removes one unit
     * and the plus icon re-adds the row's product, using the icon as the starting point of the
     * animation.
     */
    private fun initCart() {
        if (mCartAdapter == null) {
            mCartAdapter = CartAdapter()
        }
        binding.mRecyclerCart.layoutManager = LinearLayoutManager(context)
        binding.mRecyclerCart.itemAnimator = null
        binding.mRecyclerCart.adapter = mCartAdapter
        mCartAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val cartItem = adapter.getItem(position) as? CartItem ?: return@setOnItemChildClickListener
            when (view.id) {
                R.id.mIvDel -> removeOneFromCart(cartItem)
                R.id.mIvAdd -> addProductToCart(cartItem.product, view)
            }
        }
        binding.mBtnCartClear.setOnClickListener { clearCart() }
        binding.mBtnCartCheckout.setOnClickListener { checkoutCart() }
        initFloatingCartDrag()
    }

    /**
     * 购物车的拖拽触摸事件统一交给 handleFloatingCartTouch 处理。
     */
    private fun initFloatingCartDrag() {
        binding.mLayoutCart.dragTouchListener = { event ->
            handleFloatingCartTouch(event)
        }
    }

    /**
     * Checks run in order: stock, then the device purchase limit (limitNum, else buyLimit, with 0
     * or null meaning unlimited) against the total units in the cart, then the item's own
     * maxCount. With limitNum 3 and units 2+1 already in the cart, the add is refused. A new key
     * starts at count 1.
     */
    private fun addProductToCart(product: ProductZipBean, fromView: View? = null) {
        if (product.totalMargin() <= 0) {
            ToastUtil.shortShow(requireContext(), getString(R.string.toast_product_out_of_stock))
            return
        }
        val item = CartItem(product)
        val key = item.key
        val currentCount = cartCount()
        val device = mPresenter.getDevice()
        val limitSlots = device?.limitNum ?: device?.buyLimit ?: 0
        if (limitSlots > 0 && currentCount >= limitSlots) {
            ToastUtil.shortShow(requireContext(), getString(R.string.toast_cart_reach_buy_limit))
            return
        }
        val cartItem = mCartItems[key]
        if (cartItem == null) {
            mCartItems[key] = CartItem(product, 1)
        } else {
            if (cartItem.count >= cartItem.maxCount) {
                ToastUtil.shortShow(requireContext(), getString(R.string.toast_cart_reach_stock))
                return
            }
            cartItem.count += 1
        }
        // Marks the item for scrolling into view, re-renders, and restarts the 60-second
        // countdown.
        mPendingCartScrollKey = key
        renderCart()
        restartCartClearCountdown()
        // 从点击位置向购物车角标做一个轻量飞入动效。
        fromView?.let { animateProductToCart(it) }
    }

    /**
     * 从点击的商品位置向购物车角标飞入一个“+”悬浮点；悬浮点放在 root overlay 中，可越过 RecyclerView 边界。
     */
    private fun animateProductToCart(fromView: View) {
        val root = binding.root as? ViewGroup ?: return
        if (binding.mLayoutCart.visibility != View.VISIBLE) return
        val target = binding.mTvCartBadge
        // An unmeasured badge defers the animation until after a layout pass.
        if (target.width == 0 || target.height == 0) {
            target.post { if (_binding != null) animateProductToCart(fromView) }
            return
        }
        // overlay 要求 API 18+，低于 18 时不做飞入动画，直接闪烁角标。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pulseCartBadge(target)
            return
        }

        // Screen positions are converted into root-relative centres. With the root at (0, 50) and
        // a 200×100 source view at (100, 300), the start point is (200, 300).
        val rootLocation = IntArray(2)
        val fromLocation = IntArray(2)
        val targetLocation = IntArray(2)
        root.getLocationOnScreen(rootLocation)
        fromView.getLocationOnScreen(fromLocation)
        binding.mTvCartBadge.getLocationOnScreen(targetLocation)
        val startX = fromLocation[0] - rootLocation[0] + fromView.width / 2f
        val startY = fromLocation[1] - rootLocation[1] + fromView.height / 2f
        val endX = targetLocation[0] - rootLocation[0] + binding.mTvCartBadge.width / 2f
        val endY = targetLocation[1] - rootLocation[1] + binding.mTvCartBadge.height / 2f

        val size = DeviceUtil.dp2px(requireContext(), 18f)
        val flyView = TextView(requireContext()).apply {
            text = "+"
            gravity = Gravity.CENTER
            textSize = 12f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setBackgroundResource(R.drawable.view_primary_dot)
            alpha = 0.95f
            measure(
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
            )
            // Views added to an overlay are not laid out by a parent, so the dot is measured and
            // placed by hand around the start point.
            layout(
                (startX - size / 2f).toInt(),
                (startY - size / 2f).toInt(),
                (startX - size / 2f).toInt() + size,
                (startY - size / 2f).toInt() + size
            )
        }
        root.overlay.add(flyView)
        // Over 420 ms the dot moves onto the badge while shrinking to 0.65 and fading to 0.35,
        // then it is removed from the overlay and the badge pulses.
        flyView.animate()
            .translationX(endX - startX)
            .translationY(endY - startY)
            .scaleX(0.65f)
            .scaleY(0.65f)
            .alpha(0.35f)
            .setDuration(420)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                root.overlay.remove(flyView)
                pulseCartBadge(target)
            }
            .start()
    }

    /**
     * Grows the badge to 1.16× for 90 ms, then shrinks it back for 90 ms.
     */
    private fun pulseCartBadge(target: View) {
        target.animate()
            .scaleX(1.16f).scaleY(1.16f)
            .setDuration(90)
            .withEndAction {
                target.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
            }
            .start()
    }

    /**
     * An item whose count drops to zero leaves the map. The countdown stops for an empty cart and
     * restarts otherwise.
     */
    private fun removeOneFromCart(item: CartItem) {
        item.count -= 1
        if (item.count <= 0) mCartItems.remove(item.key)
        renderCart()
        if (mCartItems.isEmpty()) {
            stopCartClearCountdown()
        } else {
            restartCartClearCountdown()
        }
    }

    /**
     * 商品列表更新时同步购物车商品引用，避免购物车继续使用旧价格/旧库存。
     */
    private fun reconcileCart(products: List<ProductZipBean>) {
        // With the cart disabled everything is dropped. Otherwise entries whose product is no
        // longer displayed or has no margin are removed through the iterator, which allows removal
        // during the loop. The rest are rebound to the new product object and capped at its
        // margin: a count of 4 with margin 2 becomes 2.
        val configUI = mPresenter.getConfigUI()
        if (configUI?.useShoppingCart != true) {
            mCartItems.clear()
            return
        }
        val refreshed = products.associateBy { CartItem(it).key }
        val iterator = mCartItems.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val product = refreshed[entry.key]
            if (product == null || product.totalMargin() <= 0) {
                iterator.remove()
            } else {
                entry.value.product = product
                if (entry.value.count > product.totalMargin()) {
                    entry.value.count = product.totalMargin()
                }
            }
        }
    }

    /**
     * Shows the cart only when it is enabled and has rows. When disabled, the adapter is emptied
     * and the method returns before the totals are touched. Amounts are in cents, so 1250 is
     * formatted as 12.50. The first occurrence of the amount in the summary is set at 16dip bold.
     * Checkout is enabled and the countdown label refreshed only when units exist.
     */
    private fun renderCart() {
        val configUI = mPresenter.getConfigUI()
        val isCartEnabled = configUI?.useShoppingCart == true
        val cartData = mCartItems.values.filter { it.count > 0 }
        val showCart = isCartEnabled && cartData.isNotEmpty()
        updateCartListHeight(cartData.size)
        if (showCart) {
            binding.mLayoutCart.visibility = View.VISIBLE
            // Clamping after showing the cart keeps a floating cart inside the host once it has a
            // size.
            clampFloatingCartPosition()
        } else {
            resetFloatingCartPosition()
            binding.mLayoutCart.visibility = View.GONE
        }
        if (!isCartEnabled) {
            stopCartClearCountdown()
            mPendingCartScrollKey = null
            mCartAdapter?.setNewData(emptyList())
            return
        }
        mCartAdapter?.setNewData(cartData)
        consumePendingCartScroll(cartData)
        val totalCount = cartData.sumOf { it.count }
        val totalAmount = cartData.sumOf { it.totalPrice }
        binding.mTvCartBadge.text = totalCount.toString()
        val amountText = getString(R.string.pay_price_format, totalAmount / 100.0)
        val summaryText = getString(R.string.cart_summary_format, totalCount, amountText)
        binding.mTvCartSummary.text = SpannableString(summaryText).apply {
            val amountStart = summaryText.indexOf(amountText)
            if (amountStart >= 0) {
                val amountEnd = amountStart + amountText.length
                setSpan(
                    AbsoluteSizeSpan(16, true),
                    amountStart,
                    amountEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    amountStart,
                    amountEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        binding.mBtnCartCheckout.isEnabled = totalCount > 0
        if (totalCount > 0) {
            updateCartClearCountdownText()
        }
    }

    /**
     * 添加到购物车后让对应购物车项滚动到可视区域。
     */
    private fun consumePendingCartScroll(cartData: List<CartItem>) {
        // The key is consumed even when no row matches. The scroll is posted so it runs after the
        // adapter has laid out the new data.
        val key = mPendingCartScrollKey ?: return
        mPendingCartScrollKey = null
        val position = cartData.indexOfFirst { it.key == key }
        if (position < 0) return
        binding.mRecyclerCart.post {
            if (_binding != null) binding.mRecyclerCart.scrollToPosition(position)
        }
    }

    /**
     * 购物车超过 3 项后继续由 RecyclerView 内部滚动；没超过 3 项时用实际项数计算高度，
     * 让底部按钮紧跟列表，避免固定高度留下空白。
     */
    private fun updateCartListHeight(itemCount: Int) {
        val rowHeightDp = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            CART_ROW_HEIGHT_LANDSCAPE_DP
        } else {
            CART_ROW_HEIGHT_PORTRAIT_DP
        }
        // With rows of 48dp, 2 items give 96dp, 5 items give 3 rows (144dp), and 0 items still
        // reserve one row (48dp). Layout params are only reassigned when the height changes.
        val visibleRows = itemCount.coerceAtLeast(1).coerceAtMost(CART_MAX_VISIBLE_ROWS)
        val height = DeviceUtil.dp2px(requireContext(), rowHeightDp * visibleRows)
        val params = binding.mRecyclerCart.layoutParams
        if (params != null) {
            if (params.height != height) {
                params.height = height
                binding.mRecyclerCart.layoutParams = params
            }
        } else {
            binding.mRecyclerCart.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        }
    }

    /**
     * Total units across all cart entries, used for the purchase limit check.
     */
    private fun cartCount(): Int = mCartItems.values.sumOf { it.count }

    /**
     * Stopping the countdown restores the button label. renderCart then hides the cart and resets
     * its drag offset.
     */
    private fun clearCart() {
        mCartItems.clear()
        stopCartClearCountdown()
        renderCart()
    }

    /**
     * 用户操作购物车时重置倒计时：60s 无操作才清空。
     */
    private fun restartCartClearCountdown() {
        // The tick chain is removed before posting again, so only one chain runs and the full 60
        // seconds start over.
        val configUI = mPresenter.getConfigUI()
        if (configUI?.useShoppingCart != true || mCartItems.isEmpty()) {
            stopCartClearCountdown()
            return
        }
        mCartClearRemainSeconds = CART_CLEAR_SECONDS
        updateCartClearCountdownText()
        mCartTimerHandler.removeCallbacks(mCartClearRunnable)
        mCartTimerHandler.postDelayed(mCartClearRunnable, 1000)
    }

    /**
     * Resets the seconds and restores the plain clear label. Null-safe access makes it callable
     * after the view is gone.
     */
    private fun stopCartClearCountdown() {
        mCartTimerHandler.removeCallbacks(mCartClearRunnable)
        mCartClearRemainSeconds = CART_CLEAR_SECONDS
        context?.let { _binding?.mBtnCartClear?.text = it.getString(R.string.common_empty) }
    }

    private fun updateCartClearCountdownText() {
        context?.let {
            _binding?.mBtnCartClear?.text = it.getString(R.string.cart_clear_countdown, mCartClearRemainSeconds)
        }
    }

    private fun checkoutCart() {
        // Every item contributes its channelArray to one flat array passed as "chs" to the pay
        // route. An empty result or demo mode leaves without navigating, and the cart itself is
        // not cleared here.
        val channels = mCartItems.values
            .flatMap { it.channelArray().asList() }
            .toIntArray()
        if (channels.isEmpty()) return
        if (mPresenter.isDemoMode()) return

        val bundle = Bundle().apply {
            putIntArray("chs", channels)
        }
        ARouter.getInstance().build("/main/pay").with(bundle).navigation(activity)
    }
}
