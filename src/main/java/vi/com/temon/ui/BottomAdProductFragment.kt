/*
 * Shows a product grid with a bottom ad strip, an action bar, an optional vertical tier shortcut
 * rail and a multi-buy cart. Presenter callbacks (showZipProducts, updateProduct, showDeviceData,
 * showAds, updateUI) update mAllProducts and read config and device. renderProducts then filters
 * the products, groups them under tier headers, hands them to the adapter, trims the cart to match
 * and redraws the cart bar. A product tap either routes straight to payment or adds the product to
 * the cart with a fly-to-bag animation, and the cart empties itself after a per-second countdown.
 * After a quiet period with no touches the list scrolls itself up and down, and a bobbing hint
 * shows while more rows lie below. These timers run on main-thread Handlers or view frame
 * callbacks and are torn down in onDestroyView, and the scroll ones also in onPause, so posted
 * work checks _binding before touching views.
 */
package vi.com.temon.ui

import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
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
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseFragment
import com.syravio.temon_base.component.voice.VoicePlayer
import com.syravio.temon_base.helper.util.AppLocaleUtil
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.LanguageOptionUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.ADBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.ProductTier
import com.syravio.temon_base.model.bean.productTierForChannel
import com.syravio.temon_base.model.prefs.BasePreferencesHelper

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

import org.koin.android.ext.android.inject

import androidx.core.content.ContextCompat
import unnamed.AdsHolder
import unnamed.ProductPresenter
import unnamed.ProductView

import vi.com.temon.R
import vi.com.temon.databinding.FragmentProductBottomAdBinding
import vi.com.temon.model.bean.CartItem
import vi.com.temon.model.bean.ProductDataMapper
import vi.com.temon.model.bean.ProductListItem
import vi.com.temon.model.bean.ProductTierHeader
import vi.com.temon.model.bean.ProductZipBean
import vi.com.temon.ui.adapter.BottomAdCartAdapter
import vi.com.temon.ui.adapter.BottomAdProductAdapter
import vi.com.temon.ui.adapter.BottomAdProductGridSpacingItemDecoration
import vi.com.temon.ui.view.ChannelSelectionDialog
import vi.com.temon.ui.view.ContactDialog
import vi.com.temon.ui.view.LanguageSwitchDialog

/**
 * 卖货模板：商品列表 + 底部广告。
 */
class BottomAdProductFragment : BaseFragment<ProductView, ProductPresenter, FragmentProductBottomAdBinding>(),
    ProductView {
    
    /**
     * Tuning values for this screen. Values in dp are turned into pixels with DeviceUtil.dp2px at
     * the point of use, so they follow the screen density.
     */
    private companion object {
        /**
         * Fixed ad strip height in landscape. In portrait the height comes from the screen width
         * divided by ConfigUI.adScale instead.
         */
        const val LANDSCAPE_AD_HEIGHT_DP = 84f
        
        // 自动滚动
        const val AUTO_SCROLL_IDLE_MS = 20_000L
        /**
         * Auto-scroll speed. The frame step is density × speed × elapsed ms / 1000, so at density
         * 2 and a 16 ms frame it is 1.92 px, rounded to 2.
         */
        const val AUTO_SCROLL_SPEED_DP_PER_SEC = 60f
        /**
         * Pause at the top or bottom before the auto-scroll reverses direction.
         */
        const val AUTO_SCROLL_END_DWELL_MS = 5_000L
        const val AUTO_SCROLL_TAG = "BottomAdScroll"
        
        // 购物车
        const val CART_FLY_MAX_SIZE_DP = 128f
        /**
         * The flying product image shrinks linearly from scale 1 to this scale as it reaches the
         * cart bag.
         */
        const val CART_FLY_END_SCALE = 0.2f
        /**
         * The cart list is sized to at most 3 rows of 48dp (144dp), and longer carts scroll inside
         * it.
         */
        const val CART_MAX_VISIBLE_ROWS = 3
        const val CART_ROW_HEIGHT_DP = 48f
        /**
         * Slide distance used for the cart panel when its clip view has not been measured yet
         * (height 0).
         */
        const val CART_PANEL_FALLBACK_HEIGHT_DP = 400f
        const val CART_BAR_ENTER_DP = 16f
        /**
         * Extra bottom space added to the product list padding and to the scroll-more hint margin
         * while the cart bar shows, so the bar does not hide the last row or the hint.
         */
        const val CART_BAR_INSET_DP = 78f
        /**
         * Number of one-second ticks, with no cart change, before the cart is emptied.
         */
        const val CART_CLEAR_SECONDS = 60

        /**
         * Count used to format the cart hint template so that the digit can be found and replaced
         * by a separately styled count view.
         */
        const val PLACEHOLDER_COUNT = 0
        const val CART_FLY_ANIM_MS = 360L
        /**
         * Amplitude and period of the scroll-more hint's vertical sine bob.
         */
        const val SCROLL_MORE_BOB_DP = 4f
        const val SCROLL_MORE_BOB_PERIOD_MS = 1_600L
        const val CART_PANEL_ANIM_MS = 200L
        const val CART_BAR_ANIM_MS = 180L

        const val SCROLL_MORE_MARGIN_DP = 6f
        const val SCROLL_MORE_STEP_DP = 200f
        const val CONTENT_GUTTER_DP = 4f
        /**
         * The cart bag pulses to 116% and back, 90 ms each way, when an add does not fly or when a
         * fly ends.
         */
        const val CART_PULSE_SCALE = 1.16f
        const val CART_PULSE_ANIM_MS = 90L
        /**
         * Minimum gap between tier-rail syncs while the list is scrolling. The idle state always
         * triggers a final sync.
         */
        const val TIER_SCROLL_SYNC_INTERVAL_MS = 80L

    }
    
    /**
     * Bottom ad height in px, set by applyAdHeight to at least 1. A value of 0 means it has not
     * been computed yet, which showAds checks for.
     */
    private var mAdHeightPx = 0
    override val presenter: ProductPresenter by inject()
    private val voicePlayer: VoicePlayer by inject()
    private val preferences: BasePreferencesHelper by inject()
    private var mAdapter: BottomAdProductAdapter? = null
    private var mCartAdapter: BottomAdCartAdapter? = null
    /**
     * True only while the multi-buy button is selected and the config allows a shopping cart.
     * setMultiBuyMode and renderActionBar keep it false otherwise.
     */
    private var mMultiBuyMode = false
    private var mAllProducts: List<ProductZipBean> = emptyList()
    /**
     * Cart lines keyed by CartItem.key. A linked map keeps first-add order, which is the order
     * renderCart passes to the cart adapter.
     */
    private val mCartItems = linkedMapOf<String, CartItem>()
    /**
     * Currently highlighted tier key. null selects the "All" button.
     */
    private var mSelectedTierKey: Int? = null
    /**
     * Tier key to adapter position of that tier's header. It is rebuilt on every renderProducts
     * and used by scrollToTier.
     */
    private var mTierPositions: Map<Int, Int> = emptyMap()
    /**
     * Rail buttons keyed by tier key, with the "All" button under the null key.
     */
    private var mTierButtons: Map<Int?, TextView> = emptyMap()
    /**
     * Key/label pairs of the rail as last built. When a new render has the same signature, the
     * buttons are only restyled. Clearing it forces a rebuild, for example after a language
     * change.
     */
    private var mRenderedTierSignature: List<Pair<Int, String>> = emptyList()

    /**
     * Handler for the idle-check delay only. Per-frame scroll steps and end dwells are posted on
     * the RecyclerView itself, which is why stopIdleAutoScroll removes callbacks from both.
     */
    private val mAutoScrollHandler = Handler(Looper.getMainLooper())
    private var mAutoScrollRunning = false
    private var mAutoScrollDirectionDown = true
    /**
     * Uptime of the previous auto-scroll frame, so that each step moves by real elapsed time
     * rather than a fixed amount.
     */
    private var mAutoScrollLastFrameAt = 0L
    private var mScrollMoreVisible = false
    /**
     * Uptime of the last throttled tier sync during scrolling.
     */
    private var mLastTierScrollSyncAt = 0L
    /**
     * Only one flying image exists at a time. Adds made while one is in flight just pulse the bag.
     */
    private var mCartFlyAnimationRunning = false
    /**
     * The fly view, bitmap and frame runnable are held here so that releaseProductFly can cancel,
     * detach and recycle them from any exit path, including onDestroyView.
     */
    private var mCartFlyView: ImageView? = null
    private var mCartFlyBitmap: Bitmap? = null
    private var mCartFlyRunnable: Runnable? = null
    private var mScrollMoreBobRunning = false
    /**
     * Start time of the bob animation, used as its phase origin.
     */
    private var mScrollMoreBobStartAt = 0L
    private var mCartBarVisible = false
    private var mCartPanelExpanded = false
    private var mScrollMoreFade: android.animation.ObjectAnimator? = null
    /**
     * Device snapshot used for the last tier computation. refreshTiersIfLayoutChanged compares
     * incoming device data against it.
     */
    private var mTierDevice: DeviceBean? = null
    /**
     * Any relayout of the product list (new data, padding change) can change whether rows lie
     * below, so the hint is re-evaluated.
     */
    private val mRecyclerLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        updateScrollMoreHint()
    }
    private val mCartTimerHandler = Handler(Looper.getMainLooper())

    /**
     * Cart auto-clear tick, run once per second. It stops if the cart is empty or the cart is
     * disabled. Otherwise it counts down and clears the cart when the count reaches 0. After a
     * restart at 60, the 60th tick reaches 0 and clears, so the cart is emptied about 60 s after
     * its last change.
     */
    private val mCartClearRunnable = object : Runnable {
        override fun run() {
            if (mCartItems.isEmpty() || mPresenter.getConfigUI()?.useShoppingCart != true) {
                stopCartClearCountdown()
                return
            }
            // Decrementing before the check makes the text show 59 after the first second, not 60.
            mCartClearRemainSeconds--
            if (mCartClearRemainSeconds <= 0) {
                clearCart()
                return
            }
            updateCartClearCountdownText()
            mCartTimerHandler.postDelayed(this, 1000L)
        }
    }
    /**
     * Reset to the full count by both restartCartClearCountdown and stopCartClearCountdown.
     */
    private var mCartClearRemainSeconds = CART_CLEAR_SECONDS

    /**
     * Fires after the idle delay. If the list fits on screen there is nothing to scroll, so it
     * re-arms itself for another full delay instead of starting.
     */
    private val mIdleCheckRunnable = object : Runnable {
        override fun run() {
            val recycler = _binding?.mRecyclerView ?: return
            val canScroll = recycler.canScrollVertically(1) || recycler.canScrollVertically(-1)
            Logger.i(AUTO_SCROLL_TAG, "静默20s到期：列表可滚动=$canScroll")
            if (!canScroll) {
                mAutoScrollHandler.postDelayed(this, AUTO_SCROLL_IDLE_MS)
                return
            }
            startAutoScroll()
        }
    }

    /**
     * Resumes auto-scroll after an end dwell. Resetting the frame time means the first step after
     * the pause measures only a frame, not the whole dwell (which would otherwise hit the 100 ms
     * cap).
     */
    private val mAutoScrollDwellRunnable = Runnable {
        val recycler = _binding?.mRecyclerView ?: return@Runnable
        if (!mAutoScrollRunning) return@Runnable
        mAutoScrollLastFrameAt = SystemClock.uptimeMillis()
        recycler.postOnAnimation(mAutoScrollRunnable)
    }

    /**
     * One auto-scroll frame. It exits when the list no longer overflows, reverses with a dwell at
     * either end, and otherwise scrolls by a time-based step and re-posts itself for the next
     * frame.
     */
    private val mAutoScrollRunnable = object : Runnable {
        override fun run() {
            val recycler = _binding?.mRecyclerView ?: return
            if (!mAutoScrollRunning) return

            val now = SystemClock.uptimeMillis()
            // Content shrank to fit (for example after a re-render), so auto-scroll ends and the
            // idle wait starts over.
            if (!recycler.canScrollVertically(1) && !recycler.canScrollVertically(-1)) {
                mAutoScrollRunning = false
                Logger.i(AUTO_SCROLL_TAG, "列表不再超出屏幕，自动滚动退出")
                restartIdleAutoScrollCountdown()
                return
            }

            // Direction flips before the dwell is scheduled, so that the dwell runnable continues
            // the opposite way.
            if (mAutoScrollDirectionDown) {
                if (!recycler.canScrollVertically(1)) {
                    Logger.i(AUTO_SCROLL_TAG, "到达底部，停留${AUTO_SCROLL_END_DWELL_MS}ms后反向")
                    mAutoScrollDirectionDown = false
                    dwellThenContinue(recycler)
                    return
                }
            } else if (!recycler.canScrollVertically(-1)) {
                Logger.i(AUTO_SCROLL_TAG, "到达顶部，停留${AUTO_SCROLL_END_DWELL_MS}ms后反向")
                mAutoScrollDirectionDown = true
                dwellThenContinue(recycler)
                return
            }

            // Elapsed time is clamped to 1..100 ms, so a long stall moves at most 100 ms worth of
            // distance and a same-millisecond frame still moves a little.
            val elapsed = (now - mAutoScrollLastFrameAt).coerceIn(1L, 100L)
            mAutoScrollLastFrameAt = now
            // Adding 0.5 before toInt rounds to the nearest pixel. At density 1.5 and 16 ms, the
            // step is 1.44 + 0.5 = 1.94, which gives 1 px.
            val dy = (recycler.context.resources.displayMetrics.density * AUTO_SCROLL_SPEED_DP_PER_SEC * elapsed / 1000f + 0.5f).toInt()
            recycler.scrollBy(0, if (mAutoScrollDirectionDown) dy else -dy)
            recycler.postOnAnimation(this)
        }
    }

    /**
     * Bobs the scroll-more hint with translationY = -amp × sin(2π × phase), where phase = (elapsed
     * mod 1600) / 1600. At 400 ms the phase is 0.25 and the sine is 1, so the hint sits one full
     * amplitude (4dp) above rest, and it is back at rest at 800 ms.
     */
    private val mScrollMoreBobRunnable = object : Runnable {
        override fun run() {
            val bob = _binding?.mLayoutScrollMore ?: return
            // The loop ends once the flag is cleared or the hint is hidden.
            // stopScrollMoreAnimation then resets the offset.
            if (!mScrollMoreBobRunning || bob.visibility != View.VISIBLE) return
            val amp = DeviceUtil.dp2px(bob.context, SCROLL_MORE_BOB_DP).toFloat()
            val phase = ((SystemClock.uptimeMillis() - mScrollMoreBobStartAt) % SCROLL_MORE_BOB_PERIOD_MS) /
                SCROLL_MORE_BOB_PERIOD_MS.toFloat()
            bob.translationY = -amp * sin(phase * 2.0 * PI).toFloat()
            bob.postOnAnimation(this)
        }
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ) = FragmentProductBottomAdBinding.inflate(inflater, container, false)
    
    /**
     * Listeners are wired first, then updateUI builds the list, cart and ads from config, before
     * device data and polling begin. Any interaction reported by the root restarts the idle
     * auto-scroll wait.
     */
    override fun initEventAndData() {
        initActionBar()
        updateUI()
        showDeviceData(mPresenter.getDevice())
        showAds(AdsHolder.getAds())
        mPresenter.startPolling()
        binding.root.setOnUserInteractionListener { onScreenTouched() }
        restartIdleAutoScrollCountdown()
        Logger.i(AUTO_SCROLL_TAG, "页面就绪，静默${AUTO_SCROLL_IDLE_MS}ms后检测自动滚动")
    }

    /**
     * A touch halts any running auto-scroll and starts a fresh idle wait.
     */
    private fun onScreenTouched() {
        stopIdleAutoScroll()
        restartIdleAutoScrollCountdown()
    }

    /**
     * Armed only while resumed, because onResume calls this again. Removing the callback first
     * keeps a single pending check.
     */
    private fun restartIdleAutoScrollCountdown() {
        mAutoScrollHandler.removeCallbacks(mIdleCheckRunnable)
        if (!isResumed) return
        mAutoScrollHandler.postDelayed(mIdleCheckRunnable, AUTO_SCROLL_IDLE_MS)
    }

    /**
     * Clears the run flag first, so that any frame still queued returns at its flag check, then
     * removes the idle check from the handler and the frame and dwell runnables from the
     * RecyclerView.
     */
    private fun stopIdleAutoScroll() {
        val wasRunning = mAutoScrollRunning
        mAutoScrollRunning = false
        mAutoScrollHandler.removeCallbacks(mIdleCheckRunnable)
        _binding?.mRecyclerView?.removeCallbacks(mAutoScrollRunnable)
        _binding?.mRecyclerView?.removeCallbacks(mAutoScrollDwellRunnable)
        if (wasRunning) {
            Logger.i(AUTO_SCROLL_TAG, "触摸停止自动滚动")
            // stopScroll halts any scrolling still in progress on the list.
            _binding?.mRecyclerView?.stopScroll()
        }
    }

    /**
     * Starts downward when rows lie below, otherwise upward. A list already at the bottom
     * therefore first scrolls back up.
     */
    private fun startAutoScroll() {
        if (mAutoScrollRunning) return
        val recycler = _binding?.mRecyclerView ?: return
        mAutoScrollRunning = true
        mAutoScrollDirectionDown = recycler.canScrollVertically(1)
        mAutoScrollLastFrameAt = SystemClock.uptimeMillis()
        Logger.i(AUTO_SCROLL_TAG, "自动滚动启动，先向下=$mAutoScrollDirectionDown")
        recycler.postOnAnimation(mAutoScrollRunnable)
    }

    /**
     * Removing before posting keeps at most one dwell pending.
     */
    private fun dwellThenContinue(recycler: RecyclerView) {
        recycler.removeCallbacks(mAutoScrollDwellRunnable)
        recycler.postDelayed(mAutoScrollDwellRunnable, AUTO_SCROLL_END_DWELL_MS)
    }
    
    override fun showZipProducts(productZipBeans: List<ProductZipBean>) {
        mAllProducts = productZipBeans
        renderProducts()
    }
    
    /**
     * Applies a live product update to every grouped product whose channel list contains the
     * product's channel, and notes whether any of them crossed the in-stock boundary (totalMargin
     * > 0). When sold-out items are hidden and a product appears or disappears, the list contents
     * change, so a full re-render is needed. Otherwise the displayed items are patched in place.
     */
    override fun updateProduct(product: Product?) {
        if (product == null) return
        var matched = false
        var visibilityChanged = false
        mAllProducts.forEach { zip ->
            val item = zip.chs?.firstOrNull { it.ch == product.ch } ?: return@forEach
            matched = true
            val visibleBefore = zip.totalMargin() > 0
            zip.name = product.name
            zip.pic = product.pic
            zip.price = product.price
            item.margin = product.margin
            item.capacity = product.capacity
            if (visibleBefore != (zip.totalMargin() > 0)) {
                visibilityChanged = true
            }
        }
        // An update for a channel not in the current product set is ignored.
        if (!matched) return
        if (mPresenter.getConfigUI()?.hideSoldOutProducts == true && visibilityChanged) {
            renderProducts()
            return
        }
        updateDisplayedProduct(product)
    }
    
    /**
     * Refreshes the contact button and action bar selection, then re-renders products only if the
     * channel layout fields differ from those used for the current tiers.
     */
    override fun showDeviceData(bean: DeviceBean?) {
        if (_binding == null) return
        val cs = mPresenter.getConfigUI()
        binding.mBtnKefu.visibility = if (bean?.hasCustomerServiceContact == true) View.VISIBLE else View.GONE
        val config = cs ?: ConfigUI()
        renderActionBarSelection(config)
        refreshTiersIfLayoutChanged(bean)
    }
    
    /**
     * Rebuilds the whole screen from config. It always returns to single-buy mode, and renderCart
     * (through setMultiBuyMode) hides the cart bar.
     */
    override fun updateUI() {
        val cs = mPresenter.getConfigUI() ?: ConfigUI()
        applyAdHeight(cs)
        initList()
        setMultiBuyMode(false)
        renderActionBar(cs)
        binding.mMixADView.setAudioEnabled(preferences.getAdVideoSoundEnabled())
        showAds(AdsHolder.getAds())
        renderProducts()
    }

    /**
     * Stops every timer, frame loop and animation that holds views before the binding is released.
     * Clearing the adapters and the tier map and signature makes the next view build its list and
     * rail from scratch.
     */
    override fun onDestroyView() {
        voicePlayer.stop("home")
        stopCartClearCountdown()
        stopScrollMoreAnimation()
        stopIdleAutoScroll()
        binding.root.setOnUserInteractionListener(null)
        binding.mCardCartPanel.animate().cancel()
        binding.mLayoutCartBar.animate().cancel()
        mCartPanelExpanded = false
        mCartBarVisible = false
        binding.mMixADView.onDestroy()
        binding.mRecyclerView.removeOnLayoutChangeListener(mRecyclerLayoutListener)
        binding.mRecyclerView.adapter = null
        binding.mRecyclerCart.adapter = null
        mAdapter = null
        mCartAdapter = null
        mTierButtons = emptyMap()
        mRenderedTierSignature = emptyList()
        mScrollMoreFade = null
        mScrollMoreVisible = false
        // The fly view is detached and its bitmap released before super drops the binding.
        releaseProductFly()
        super.onDestroyView()
    }

    /**
     * Ads pause and both scroll loops stop while the screen is not resumed. onResume restarts the
     * bob only if the hint is still marked visible.
     */
    override fun onPause() {
        _binding?.mMixADView?.onPause()
        stopScrollMoreAnimation()
        stopIdleAutoScroll()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        _binding?.mMixADView?.onResume()
        if (mScrollMoreVisible) startScrollMoreAnimation()
        restartIdleAutoScrollCountdown()
    }

    /**
     * An empty or null list hides the ad strip. Otherwise the height is computed on first need,
     * applied, and a mutable copy of the list is handed to the ad view.
     */
    override fun showAds(list: List<ADBean>?) {
        if (_binding == null) return
        binding.mMixADView.setAudioEnabled(preferences.getAdVideoSoundEnabled())
        if (list.isNullOrEmpty()) {
            binding.mMixADView.setData(null)
            binding.mLayoutBottomAd.visibility = View.GONE
            return
        }
        if (mAdHeightPx <= 0) {
            applyAdHeight(mPresenter.getConfigUI() ?: ConfigUI())
        }
        binding.mLayoutBottomAd.visibility = View.VISIBLE
        setAdLayoutHeight(mAdHeightPx)
        binding.mMixADView.setData(list.toMutableList())
    }

    /**
     * Starting a vend empties the cart and stops its countdown.
     */
    override fun onVendStarted() {
        clearCart()
    }

    /** 语言切换后刷新当前页固定文案。 */
    fun refreshLanguageUi() {
        if (_binding == null) return
        val cs = mPresenter.getConfigUI() ?: ConfigUI()
        renderActionBar(cs)
        binding.mTvCartTitle.setText(R.string.cart_title)
        binding.mBtnCartCheckout.setText(R.string.cart_checkout)
        binding.mBtnCartCollapse.setText(R.string.cart_collapse)
        updateCartBarTapHint()
        binding.mTvScrollMore.setText(R.string.bottom_ad_scroll_more)
        // The signature is cleared so that the rail is rebuilt with labels in the new language
        // instead of only being restyled.
        mRenderedTierSignature = emptyList()
        renderProducts()
    }

    /**
     * Landscape uses the fixed 84dp. Portrait divides the screen width by adScale, so a 1080 px
     * width with adScale 2.4 gives 450 px. The result is never below 1.
     */
    private fun applyAdHeight(cs: ConfigUI) {
        mAdHeightPx = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DeviceUtil.dp2px(requireContext(), LANDSCAPE_AD_HEIGHT_DP)
        } else {
            (DeviceUtil.getWidth(requireContext()) / cs.adScale).toInt()
        }.coerceAtLeast(1)
        setAdLayoutHeight(mAdHeightPx)
    }

    /**
     * Assigning layoutParams is skipped when the height already matches.
     */
    private fun setAdLayoutHeight(height: Int) {
        val lp = binding.mLayoutBottomAd.layoutParams
        if (lp.height == height) return
        lp.height = height
        binding.mLayoutBottomAd.layoutParams = lp
    }

    /**
     * Sets icons and titles for all five buttons and shows the optional ones only when config or
     * device allows. Turning off the cart also forces single-buy mode before the selection is
     * drawn.
     */
    private fun renderActionBar(cs: ConfigUI) {
        binding.mBtnSingleBuy.setIcon(R.drawable.ic_pos_medal)
        binding.mBtnSingleBuy.setTitle(getString(R.string.bottom_ad_single_buy))
        binding.mBtnMultiBuy.setIcon(R.drawable.ic_pos_bag)
        binding.mBtnMultiBuy.setTitle(getString(R.string.bottom_ad_multi_buy))
        binding.mBtnChannel.setIcon(R.drawable.ic_pos_scan)
        binding.mBtnChannel.setTitle(getString(R.string.bottom_ad_channel_select))
        binding.mBtnKefu.setIcon(R.drawable.ic_pos_headset)
        binding.mBtnKefu.setTitle(getString(R.string.bottom_ad_contact))
        binding.mBtnLanguage.setIcon(R.drawable.ic_pos_globe)
        binding.mBtnLanguage.setTitle(getString(R.string.bottom_ad_language))
        binding.mBtnMultiBuy.visibility = if (cs.useShoppingCart) View.VISIBLE else View.GONE
        binding.mBtnChannel.visibility = if (cs.showChannelSelection) View.VISIBLE else View.GONE
        binding.mBtnKefu.visibility =
            if (mPresenter.getDevice()?.hasCustomerServiceContact == true) View.VISIBLE else View.GONE
        binding.mBtnLanguage.visibility =
            if (AppLocaleUtil.shouldShowSwitcher(enabledLanguages())) View.VISIBLE else View.GONE
        if (!cs.useShoppingCart) mMultiBuyMode = false
        renderActionBarSelection(cs)
    }

    /**
     * Single-buy reads as selected whenever multi-buy is not in effect, including when the cart is
     * disabled.
     */
    private fun renderActionBarSelection(cs: ConfigUI) {
        val multi = cs.useShoppingCart && mMultiBuyMode
        binding.mBtnSingleBuy.setSelect(!multi)
        binding.mBtnMultiBuy.setSelect(multi)
    }

    /**
     * The scroll-more hint scrolls the list one 200dp step when tapped.
     */
    private fun initActionBar() {
        binding.mBtnSingleBuy.setOnClickListener { setMultiBuyMode(false) }
        binding.mBtnMultiBuy.setOnClickListener { setMultiBuyMode(true) }
        binding.mBtnChannel.setOnClickListener { showChannelSelectionDialog() }
        binding.mBtnKefu.setOnClickListener { showContactDialog() }
        binding.mBtnLanguage.setOnClickListener { showLanguageDialog() }
        binding.mLayoutScrollMore.setOnClickListener { scrollMoreByStep() }
    }

    /**
     * Language codes enabled by config, as normalized by LanguageOptionUtil. They decide whether
     * the language button shows and which options the dialog offers.
     */
    private fun enabledLanguages(): List<String> =
        LanguageOptionUtil.normalizeEnabledCodes(mPresenter.getConfigInfo()?.enabledLanguageCodes)

    /**
     * Skipped after state is saved, since a dialog cannot be committed then. The button stays
     * highlighted and auto-scroll stays off until the dialog is dismissed.
     */
    private fun showContactDialog() {
        if (parentFragmentManager.isStateSaved) return
        binding.mBtnKefu.setSelect(true)
        stopIdleAutoScroll()
        ContactDialog.Builder()
            .setDevice(mPresenter.getDevice())
            .setCountDownTime(30)
            .setOnDismissListener {
                _binding?.mBtnKefu?.setSelect(false)
                restartIdleAutoScrollCountdown()
            }
            .show(parentFragmentManager)
    }

    /**
     * Selecting a language recreates the activity only when changeAppLanguage reports success.
     */
    private fun showLanguageDialog() {
        val enabledCodes = enabledLanguages()
        if (!AppLocaleUtil.shouldShowSwitcher(enabledCodes)) return
        if (parentFragmentManager.isStateSaved) return
        val current = AppLocaleUtil.resolveLanguageCode(requireContext(), enabledCodes)
        binding.mBtnLanguage.setSelect(true)
        stopIdleAutoScroll()
        LanguageSwitchDialog.Builder()
            .setCurrentCode(current)
            .setLanguageCodes(enabledCodes)
            .setOnSelectListener { code ->
                if (!AppLocaleUtil.changeAppLanguage(requireContext(), code)) return@setOnSelectListener
                requireActivity().recreate()
            }
            .setOnDismissListener {
                _binding?.mBtnLanguage?.setSelect(false)
                restartIdleAutoScrollCountdown()
            }
            .show(parentFragmentManager)
    }

    /**
     * Rebuilds the grid from config. It uses productCount columns and removes the first item
     * decoration before adding the spacing decoration, so repeated calls replace rather than stack
     * spacing. The adapter gets fallbackProductWidth for sizing cells before the list is laid out.
     */
    private fun initList() {
        val cs = mPresenter.getConfigUI() ?: return
        binding.mRecyclerView.layoutManager = GridLayoutManager(context, cs.productCount)
        // With no item animator, notifyItemChanged from live stock updates redraws in place
        // without change animations.
        binding.mRecyclerView.itemAnimator = null
        if (binding.mRecyclerView.itemDecorationCount > 0) binding.mRecyclerView.removeItemDecorationAt(0)
        val spacing = DeviceUtil.dp2px(requireContext(), cs.margin.toFloat())
        val adapter = BottomAdProductAdapter(cs) { fallbackProductWidth() }
        mAdapter = adapter
        binding.mRecyclerView.adapter = adapter
        binding.mRecyclerView.addItemDecoration(BottomAdProductGridSpacingItemDecoration(adapter, cs.productCount, spacing))
        // Removing before adding keeps one layout listener, and clearOnScrollListeners drops the
        // listener added by an earlier call.
        binding.mRecyclerView.removeOnLayoutChangeListener(mRecyclerLayoutListener)
        binding.mRecyclerView.addOnLayoutChangeListener(mRecyclerLayoutListener)
        binding.mRecyclerView.clearOnScrollListeners()
        binding.mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only vertical movement matters, for both the hint and the tier sync.
                if (dy == 0) return
                updateScrollMoreHint()
                val now = SystemClock.uptimeMillis()
                // Example: scroll events at 0, 30 and 90 ms sync at 0 and 90 only.
                if (now - mLastTierScrollSyncAt >= TIER_SCROLL_SYNC_INTERVAL_MS) {
                    mLastTierScrollSyncAt = now
                    syncSelectedTierFromScroll()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    syncSelectedTierFromScroll()
                }
            }
        })
        // Tier headers are not ProductZipBean and are ignored, and sold-out products do nothing. A
        // tap adds to the cart in multi-buy mode and pays immediately otherwise.
        adapter.setOnItemClickListener { _, view, position ->
            val zip = adapter.getItem(position) as? ProductZipBean ?: return@setOnItemClickListener
            if (zip.totalMargin() <= 0) return@setOnItemClickListener
            if (mMultiBuyMode) addProductToCart(zip, view) else paySingleProduct(zip)
        }
        initCart()
    }

    /**
     * The cart adapter is created once and reused across rebuilds. Its layout manager, listeners
     * and contents are reattached each time.
     */
    private fun initCart() {
        if (mCartAdapter == null) mCartAdapter = BottomAdCartAdapter()
        binding.mRecyclerCart.layoutManager = LinearLayoutManager(context)
        binding.mRecyclerCart.itemAnimator = null
        binding.mRecyclerCart.adapter = mCartAdapter
        mCartAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as? CartItem ?: return@setOnItemChildClickListener
            when (view.id) {
                R.id.mBtnCartMinus -> removeOneFromCart(item)
                // The tapped plus button is passed as the fly source. The animation looks for a
                // product image in it or its ancestors and only pulses the bag when none is found.
                R.id.mBtnCartPlus -> addProductToCart(item.product, view)
            }
        }
        binding.mLayoutCartBar.setOnClickListener { toggleCartPanel() }
        binding.mTvCartBarClear.setOnClickListener { clearCart() }
        binding.mBtnCartCollapse.setOnClickListener { collapseCartPanel() }
        binding.mBtnCartCheckout.setOnClickListener { checkoutCart() }
        renderCart()
    }

    /**
     * Adds one unit after three checks: stock (totalMargin), the device-wide limit on total cart
     * units, and the line's own maxCount. Every successful add restarts the clear countdown.
     */
    private fun addProductToCart(zip: ProductZipBean, sourceView: View? = null) {
        if (zip.totalMargin() <= 0) {
            ToastUtil.shortShow(requireContext(), getString(R.string.toast_product_out_of_stock))
            voicePlayer.speak("home", "该商品暂时缺货")
            return
        }
        // The key is taken from a throwaway CartItem so that it matches the key used when a line
        // is stored.
        val key = CartItem(zip).key
        val cartCount = cartCount()
        // A limit of 0, or no device, means unlimited. With limit 5 and 5 units already in the
        // cart, the add is refused.
        val limitNum = mPresenter.getDevice()?.limitNum ?: 0
        if (limitNum > 0 && cartCount >= limitNum) {
            ToastUtil.shortShow(requireContext(), getString(R.string.toast_cart_reach_buy_limit))
            return
        }
        val item = mCartItems[key]
        if (item == null) {
            mCartItems[key] = CartItem(zip, 1)
        } else {
            if (item.count >= item.maxCount) {
                ToastUtil.shortShow(requireContext(), getString(R.string.toast_cart_reach_stock))
                return
            }
            item.count++
        }
        renderCart()
        restartCartClearCountdown()
        sourceView?.let { animateProductToCart(it) }
    }

    /**
     * Copies the tapped product's image into a temporary ImageView inside mContentArea at the
     * product's position, then moves and shrinks it toward the cart bag frame by frame. Whenever
     * the flight cannot be built, it falls back to a bag pulse.
     */
    private fun animateProductToCart(sourceView: View, retryCount: Int = 0) {
        val fragBinding = _binding ?: return
        // No flight when the cart bar is hidden, since there is no target.
        if (fragBinding.mLayoutCartBar.visibility != View.VISIBLE) return
        val cartBag = fragBinding.mIvCartBag
        // Right after the bar first shows, the bag may not be measured yet, so the call is retried
        // on the next posts, up to 8 times.
        if (cartBag.width == 0 || cartBag.height == 0) {
            // 购物袋尚未完成布局，稍后重试
            if (retryCount >= 8) return
            cartBag.post {
                if (_binding != null) animateProductToCart(sourceView, retryCount + 1)
            }
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return pulseCartBag(cartBag)
        if (mCartFlyAnimationRunning) return pulseCartBag(cartBag)

        // Only a laid-out product image backed by a BitmapDrawable with a bitmap can fly. Anything
        // else pulses instead.
        val productImage = sourceView.findProductImage() ?: return pulseCartBag(cartBag)
        if (productImage.width <= 0 || productImage.height <= 0) return pulseCartBag(cartBag)
        val drawable = productImage.copyVisibleProductDrawable() ?: return pulseCartBag(cartBag)
        val bitmapDrawable = drawable as? BitmapDrawable ?: return pulseCartBag(cartBag)
        val bitmap = bitmapDrawable.bitmap ?: return pulseCartBag(cartBag)

        val contentArea = fragBinding.mContentArea
        val contentLocation = IntArray(2)
        val productLocation = IntArray(2)
        val cartLocation = IntArray(2)
        // Screen coordinates minus the content area's screen position give positions inside
        // mContentArea, where the fly view is added.
        contentArea.getLocationOnScreen(contentLocation)
        productImage.getLocationOnScreen(productLocation)
        cartBag.getLocationOnScreen(cartLocation)

        val startCenterX = productLocation[0] - contentLocation[0] + productImage.width / 2f
        val startCenterY = productLocation[1] - contentLocation[1] + productImage.height / 2f
        val endCenterX = cartLocation[0] - contentLocation[0] + cartBag.width / 2f
        // The bar's current translationY is subtracted so that the flight aims at the bag's
        // resting spot while the bar is still sliding in. With the bar 16dp below rest, the target
        // is 16dp above the bag's current screen position.
        val endCenterY = cartLocation[1] - contentLocation[1] + cartBag.height / 2f - fragBinding.mLayoutCartBar.translationY

        // Large images are capped at 128dp on the longer side. At density 2 the cap is 256 px, so
        // a 300×200 image scales by 0.853 to 256×171.
        val maxPx = DeviceUtil.dp2px(requireContext(), CART_FLY_MAX_SIZE_DP)
        val sizeScale = maxOf(productImage.width, productImage.height).let {
            if (it > maxPx) maxPx.toFloat() / it else 1f
        }
        val width = (productImage.width * sizeScale).roundToInt().coerceAtLeast(1)
        val height = (productImage.height * sizeScale).roundToInt().coerceAtLeast(1)
        val flyView = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(bitmap)
            isClickable = false
            isFocusable = false
            layoutParams = FrameLayout.LayoutParams(width, height).apply {
                // The margins place the fly view's center on the product image's center.
                leftMargin = (startCenterX - width / 2f).toInt()
                topMargin = (startCenterY - height / 2f).toInt()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                elevation = DeviceUtil.dp2px(requireContext(), 12f).toFloat()
            }
        }
        val deltaX = endCenterX - startCenterX
        val deltaY = endCenterY - startCenterY
        val startAt = SystemClock.uptimeMillis()
        // The flag is set before the frames start, so that adds during the flight only pulse.
        mCartFlyAnimationRunning = true
        mCartFlyView = flyView
        mCartFlyBitmap = bitmap
        contentArea.addView(flyView)

        val flyRunnable = object : Runnable {
            override fun run() {
                val currentBinding = _binding
                if (currentBinding?.mContentArea == null || flyView.parent == null) {
                    releaseProductFly()
                    return
                }
                // Raw progress runs over 360 ms and is clamped to 0..1. Smoothstep (3r² − 2r³)
                // eases both ends: r = 0.25 gives 0.156 and r = 0.5 gives 0.5.
                val raw = ((SystemClock.uptimeMillis() - startAt) / CART_FLY_ANIM_MS.toFloat()).coerceIn(0f, 1f)
                // smoothstep 缓动
                val eased = raw * raw * (3f - 2f * raw)
                if (flyView.width > 0) {
                    flyView.pivotX = flyView.width / 2f
                    flyView.pivotY = flyView.height / 2f
                }
                flyView.translationX = deltaX * eased
                flyView.translationY = deltaY * eased
                // Scale goes linearly in eased progress from 1 to 0.2, so at eased 0.5 it is 0.6.
                val scale = 1f + (CART_FLY_END_SCALE - 1f) * eased
                flyView.scaleX = scale
                flyView.scaleY = scale
                // On arrival the fly view is removed and its state cleared before the bag pulses.
                if (raw < 1f) {
                    flyView.postOnAnimation(this)
                } else {
                    releaseProductFly()
                    _binding?.mIvCartBag?.let { pulseCartBag(it) }
                }
            }
        }
        mCartFlyRunnable = flyRunnable
        flyView.postOnAnimation(flyRunnable)
    }

    /**
     * Searches this view and then each ancestor for an ImageView with either product image id,
     * returning the first match.
     */
    private fun View.findProductImage(): ImageView? {
        var view: View? = this
        while (view != null) {
            view.findViewById<ImageView?>(R.id.mIvProduct)?.let { return it }
            view.findViewById<ImageView?>(R.id.iv_product)?.let { return it }
            view = view.parent as? View
        }
        return null
    }

    /**
     * Scales up to CART_PULSE_SCALE, then the end action scales back to 1, using the same duration
     * both ways.
     */
    private fun pulseCartBag(cartBag: View) {
        cartBag.animate()
            .scaleX(CART_PULSE_SCALE)
            .scaleY(CART_PULSE_SCALE)
            .setDuration(CART_PULSE_ANIM_MS)
            .withEndAction {
                cartBag.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(CART_PULSE_ANIM_MS)
                    .start()
            }
            .start()
    }

    /**
     * Removes the pending frame, detaches the fly view and clears its drawable before recycling
     * the stored bitmap, then resets all fly state so that the next add can fly. It is called at
     * the end of a flight, when the view is detached mid-flight, and in onDestroyView.
     */
    private fun releaseProductFly() {
        mCartFlyRunnable?.let { mCartFlyView?.removeCallbacks(it) }
        mCartFlyView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.setImageDrawable(null)
        }
        mCartFlyBitmap?.takeIf { !it.isRecycled }?.recycle()
        mCartFlyBitmap = null
        mCartFlyView = null
        mCartFlyRunnable = null
        mCartFlyAnimationRunning = false
    }

    /**
     * A line that reaches 0 is removed. An empty cart stops the countdown, and any other change
     * restarts it.
     */
    private fun removeOneFromCart(item: CartItem) {
        item.count--
        if (item.count <= 0) mCartItems.remove(item.key)
        renderCart()
        if (mCartItems.isEmpty()) stopCartClearCountdown() else restartCartClearCountdown()
    }

    /**
     * Resets to the full count, shows it, and schedules the first tick one second later. Removing
     * first keeps a single tick chain, and a disabled or empty cart stops instead.
     */
    private fun restartCartClearCountdown() {
        if (mPresenter.getConfigUI()?.useShoppingCart != true || mCartItems.isEmpty()) {
            stopCartClearCountdown()
            return
        }
        mCartClearRemainSeconds = CART_CLEAR_SECONDS
        updateCartClearCountdownText()
        mCartTimerHandler.removeCallbacks(mCartClearRunnable)
        mCartTimerHandler.postDelayed(mCartClearRunnable, 1000L)
    }

    /**
     * Resets the count and clears the countdown text when a context is still attached.
     */
    private fun stopCartClearCountdown() {
        mCartTimerHandler.removeCallbacks(mCartClearRunnable)
        mCartClearRemainSeconds = CART_CLEAR_SECONDS
        if (context == null) return
        _binding?.mTvCartBarClear?.text = ""
    }

    private fun updateCartClearCountdownText() {
        val context = context ?: return
        _binding?.mTvCartBarClear?.text = context.getString(R.string.cart_clear_countdown, mCartClearRemainSeconds)
    }

    private fun clearCart() {
        mCartItems.clear()
        stopCartClearCountdown()
        renderCart()
    }

    /**
     * Flattens every cart line's channelArray into one int array. Demo mode opens the result list.
     * Otherwise the payment route gets it under "chs". An empty cart does nothing.
     */
    private fun checkoutCart() {
        val channels = ArrayList<Int>().apply {
            mCartItems.values.forEach { addAll(it.channelArray().toList()) }
        }.toIntArray()
        if (channels.isEmpty()) return
        if (mPresenter.isDemoMode()) {
            ResultListActivity.openDemo(activity, channels)
        } else {
            val bundle = Bundle()
            bundle.putIntArray("chs", channels)
            ARouter.getInstance().build("/main/pay").with(bundle).navigation(activity)
        }
    }

    /**
     * The cart bar shows only with the cart enabled, multi-buy on and at least one unit, otherwise
     * the panel snaps shut. The summary is always redrawn. With the cart disabled the adapter is
     * emptied even if stale lines remain.
     */
    private fun renderCart() {
        val cs = mPresenter.getConfigUI()
        val cartEnabled = cs?.useShoppingCart == true
        val items = mCartItems.values.filter { it.count > 0 }
        val totalCount = items.sumOf { it.count }
        val panelVisible = cartEnabled && mMultiBuyMode && items.isNotEmpty()
        updateCartBarVisibility(panelVisible)
        if (!panelVisible) {
            collapseCartPanel(true)
        } else {
            updateCartListHeight(items.size)
        }
        // Posted so that the hint sees the list after the padding change from the bar inset has
        // been laid out.
        binding.mRecyclerView.post { updateScrollMoreHint() }
        renderCartSummary(items, totalCount)
        if (!cartEnabled) {
            stopCartClearCountdown()
            mCartAdapter?.setNewData(emptyList())
            return
        }
        if (items.isEmpty()) stopCartClearCountdown()
        mCartAdapter?.setNewData(items)
        if (totalCount > 0) updateCartClearCountdownText()
    }

    /**
     * The summary is the total label followed by the price, with the price and everything after it
     * styled 19sp bold. The summed totalPrice is divided by 100 before formatting, so 1250 is
     * formatted as 12.5.
     */
    private fun renderCartSummary(items: List<CartItem>, totalCount: Int) {
        val total = items.sumOf { it.totalPrice }
        val priceText = getString(R.string.product_price_format, total / 100.0)
        val summary = "${getString(R.string.cart_total)} $priceText"
        binding.mTvCartTotal.text = SpannableString(summary).apply {
            val start = summary.indexOf(priceText)
            if (start >= 0) {
                setSpan(AbsoluteSizeSpan(19, true), start, summary.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), start, summary.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        renderCartHint(totalCount)
    }

    /**
     * The template is formatted with 0, and the first "0" found splits it into a prefix and a
     * suffix around the count view. For "Selected 0 items" the prefix is "Selected ", the suffix
     * is " items", and the count shows totalCount. With no "0" the whole text goes in the prefix
     * and the count is hidden.
     */
    private fun renderCartHint(totalCount: Int) {
        // 用占位数量拆出数量前后的文案
        val template = getString(R.string.cart_hint_format, PLACEHOLDER_COUNT)
        val markerIndex = template.indexOf("0")
        if (markerIndex < 0) {
            binding.mTvCartHintPrefix.text = template
            binding.mTvCartHintCount.visibility = View.GONE
            binding.mTvCartHintSuffix.text = ""
            return
        }
        binding.mTvCartHintPrefix.text = template.substring(0, markerIndex)
        binding.mTvCartHintSuffix.text = template.substring(markerIndex + 1)
        binding.mTvCartHintCount.visibility = View.VISIBLE
        binding.mTvCartHintCount.text = totalCount.toString()
    }

    /**
     * Acts only on a change of state. The inset is applied at once, then the bar either starts
     * 16dp low and transparent and slides up, or slides down and fades before being hidden in the
     * end action.
     */
    private fun updateCartBarVisibility(visible: Boolean) {
        if (visible == mCartBarVisible) return
        mCartBarVisible = visible
        applyCartBarContentInset(visible)
        val bar = _binding?.mLayoutCartBar ?: return
        bar.animate().cancel()
        if (visible) {
            bar.visibility = View.VISIBLE
            updateCartBarTapHint()
            bar.translationY = DeviceUtil.dp2px(requireContext(), CART_BAR_ENTER_DP).toFloat()
            bar.alpha = 0f
            bar.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(CART_BAR_ANIM_MS)
                .start()
            return
        }
        bar.animate()
            .translationY(DeviceUtil.dp2px(requireContext(), CART_BAR_ENTER_DP).toFloat())
            .alpha(0f)
            .setDuration(CART_BAR_ANIM_MS)
            .withEndAction { updateCartBarVisibilityEnd() }
            .start()
    }

    /**
     * Skipped if the bar was shown again while the hide animation ran. Otherwise it restores
     * translation and alpha so that the next show starts from a known state.
     */
    private fun updateCartBarVisibilityEnd() {
        if (mCartBarVisible) return
        val bar = _binding?.mLayoutCartBar ?: return
        bar.visibility = View.GONE
        bar.translationY = 0f
        bar.alpha = 1f
    }

    /**
     * The visible row count is clamped to 1..3, so 0 items give 48dp and 5 items give 144dp.
     */
    private fun updateCartListHeight(itemCount: Int) {
        val visibleRows = itemCount.coerceAtLeast(1).coerceAtMost(CART_MAX_VISIBLE_ROWS)
        val targetHeight = DeviceUtil.dp2px(requireContext(), visibleRows * CART_ROW_HEIGHT_DP)
        val params = binding.mRecyclerCart.layoutParams
        if (params.height == targetHeight) return
        params.height = targetHeight
        binding.mRecyclerCart.layoutParams = params
    }

    /**
     * The hint's bottom margin is always 6dp, plus 78dp while the bar shows. The list's bottom
     * padding is 0 or 78dp. Both are assigned only when they differ.
     */
    private fun applyCartBarContentInset(visible: Boolean) {
        val fragBinding = _binding ?: return
        val basePadding = DeviceUtil.dp2px(requireContext(), SCROLL_MORE_MARGIN_DP)
        val extraBottom = if (visible) DeviceUtil.dp2px(requireContext(), CART_BAR_INSET_DP) else 0
        val scrollParams = fragBinding.mLayoutScrollMore.layoutParams as? MarginLayoutParams
        scrollParams?.let {
            val targetMarginBottom = basePadding + extraBottom
            if (it.bottomMargin != targetMarginBottom) {
                it.bottomMargin = targetMarginBottom
                fragBinding.mLayoutScrollMore.layoutParams = it
            }
        }
        if (fragBinding.mRecyclerView.paddingBottom != extraBottom) {
            fragBinding.mRecyclerView.setPadding(
                fragBinding.mRecyclerView.paddingLeft,
                fragBinding.mRecyclerView.paddingTop,
                fragBinding.mRecyclerView.paddingRight,
                extraBottom
            )
        }
    }

    private fun updateCartBarTapHint() {
        val tapView = _binding?.mTvCartBarTap ?: return
        val expanded = mCartPanelExpanded
        tapView.setText(if (expanded) R.string.cart_drag_close else R.string.cart_drag_open)
        tapView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            if (expanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up,
            0
        )
    }

    /**
     * Makes the clip view visible but keeps the panel invisible, then waits one post so that the
     * clip view has a measured height to start the slide from.
     */
    private fun expandCartPanel() {
        val clipView = _binding?.mCartPanelClip ?: return
        val panel = _binding?.mCardCartPanel ?: return
        if (mCartPanelExpanded) return
        mCartPanelExpanded = true
        updateCartBarTapHint()
        clipView.animate().cancel()
        panel.animate().cancel()
        clipView.visibility = View.VISIBLE
        panel.visibility = View.INVISIBLE
        panel.translationY = 0f
        clipView.post { expandCartPanelPost() }
    }

    /**
     * Skipped if the panel was collapsed before the post ran. The panel starts a full clip-height
     * below and slides up to 0.
     */
    private fun expandCartPanelPost() {
        val fragBinding = _binding ?: return
        if (!mCartPanelExpanded) return
        val panelHeight = fragBinding.mCartPanelClip.height.takeIf { it > 0 }
            ?: DeviceUtil.dp2px(requireContext(), CART_PANEL_FALLBACK_HEIGHT_DP)
        fragBinding.mCardCartPanel.translationY = panelHeight.toFloat()
        fragBinding.mCardCartPanel.visibility = View.VISIBLE
        fragBinding.mCardCartPanel.animate()
            .translationY(0f)
            .setDuration(CART_PANEL_ANIM_MS)
            .start()
    }

    /**
     * Collapses by sliding the panel down by the clip height, or instantly when immediate. The end
     * action finishes only if the panel was not re-expanded meanwhile. Finishing hides the clip
     * view and resets the panel so that the next expand starts clean.
     */
    private fun collapseCartPanel(immediate: Boolean = false) {
        val clipView = _binding?.mCartPanelClip ?: return
        if (!mCartPanelExpanded) return
        mCartPanelExpanded = false
        updateCartBarTapHint()
        clipView.animate().cancel()
        val panel = _binding?.mCardCartPanel
        panel?.animate()?.cancel()
        fun finishCollapse() {
            _binding?.mCardCartPanel?.let { cardPanel ->
                cardPanel.translationY = 0f
                cardPanel.visibility = View.VISIBLE
            }
            _binding?.mCartPanelClip?.visibility = View.GONE
        }
        if (immediate) {
            finishCollapse()
        } else {
            val panelHeight = clipView.height.takeIf { it > 0 }
                ?: DeviceUtil.dp2px(requireContext(), CART_PANEL_FALLBACK_HEIGHT_DP)
            panel?.animate()
                ?.translationY(panelHeight.toFloat())
                ?.setDuration(CART_PANEL_ANIM_MS)
                ?.withEndAction {
                    if (!mCartPanelExpanded) finishCollapse()
                }
                ?.start()
        }
        _binding?.mRecyclerView?.post { updateScrollMoreHint() }
    }

    private fun toggleCartPanel() {
        if (mCartPanelExpanded) collapseCartPanel() else expandCartPanel()
    }

    /**
     * Total units across all lines. This is what the device limit is checked against.
     */
    private fun cartCount(): Int = mCartItems.values.sumOf { it.count }

    /**
     * Without an existing product the channel falls back to 0. The route is the face-pay route
     * when config info says so, otherwise the detail page if enabled, otherwise direct payment.
     */
    private fun paySingleProduct(zip: ProductZipBean) {
        val product = zip.existProduct
        val ch = product?.ch ?: 0
        val cs = mPresenter.getConfigUI()
        if (mPresenter.isDemoMode()) {
            ResultListActivity.openDemo(activity, intArrayOf(ch))
        } else {
            val path = if (mPresenter.getConfigInfo()?.isWxFace == true) {
                "/main/wx_face_pay"
            } else if (cs?.showProductDetail == true) {
                "/main/pro_detail"
            } else {
                "/main/pay"
            }
            ARouter.getInstance().build(path)
                .withInt("ch", ch)
                .navigation(activity)
        }
    }

    /**
     * Main render path: filter sold-out products if configured, snapshot the device, derive tiers,
     * fix the selected tier, draw the rail, then build the header and product list. The cart is
     * reconciled against the products actually displayed.
     */
    private fun renderProducts() {
        val visibleProducts = ProductDataMapper.filterSoldOutProducts(
            mAllProducts,
            mPresenter.getConfigUI()?.hideSoldOutProducts == true
        )
        mTierDevice = mPresenter.getDevice()
        val tiers = productTiers(visibleProducts)
        normalizeSelectedTier(tiers)
        renderTierShortcut(tiers)
        val displayItems = buildDisplayItems(visibleProducts, tiers)
        // Positions of the headers only. For [Header 1, A, B, Header 2, C] this gives {1→0, 2→3}.
        mTierPositions = displayItems.mapIndexedNotNull { index, item ->
            (item as? ProductTierHeader)?.let { it.tierKey to index }
        }.toMap()
        // Cached item sizes are cleared because the rail width, and so the available width, may
        // have changed.
        mAdapter?.resetItemSizeCache()
        mAdapter?.setProductData(displayItems)
        reconcileCart(displayItems.filterIsInstance<ProductZipBean>())
        renderCart()
        binding.mRecyclerView.post { updateScrollMoreHint() }
    }

    /**
     * Collects each product's tiers for the current device, keeps one per key, and, when hiding
     * sold-out items, keeps only tiers where some product copy for that tier has stock. Tiers are
     * sorted by key ascending.
     */
    private fun productTiers(visibleProducts: List<ProductZipBean>): List<ProductTier> {
        val hideSoldOut = mPresenter.getConfigUI()?.hideSoldOutProducts == true
        return visibleProducts
            .flatMap { it.tiers(mTierDevice) }
            .distinctBy { it.key }
            .filter { tier ->
                if (!hideSoldOut) {
                    true
                } else {
                    visibleProducts.mapNotNull { zip -> zip.copyForTier(tier.key, mTierDevice) }
                        .any { it.totalMargin() > 0 }
                }
            }
            .sortedBy { it.key }
    }

    /**
     * Without a config, with the shortcut off, or with no tiers, the products are shown flat.
     * Otherwise each tier adds a header followed by its per-tier copies, sorted by ascending
     * totalMargin, and tiers left empty after filtering add nothing.
     */
    private fun buildDisplayItems(visibleProducts: List<ProductZipBean>, tiers: List<ProductTier>): List<ProductListItem> {
        val cs = mPresenter.getConfigUI() ?: return visibleProducts
        if (!cs.showProductTierShortcut || tiers.isEmpty()) return visibleProducts
        val hideSoldOut = cs.hideSoldOutProducts
        val displayItems = mutableListOf<ProductListItem>()
        tiers.forEach { tier ->
            val tierProducts = visibleProducts
                .mapNotNull { zip -> zip.copyForTier(tier.key, mTierDevice) }
                .let { ProductDataMapper.filterSoldOutProducts(it, hideSoldOut) }
                .sortedBy { it.totalMargin() }
            if (tierProducts.isNotEmpty()) {
                displayItems.add(ProductTierHeader(tier))
                displayItems.addAll(tierProducts)
            }
        }
        return displayItems
    }

    /**
     * A selection whose tier no longer exists falls back to "All", as does any selection when the
     * shortcut is off.
     */
    private fun normalizeSelectedTier(tiers: List<ProductTier>) {
        val enabled = mPresenter.getConfigUI()?.showProductTierShortcut == true
        if (!enabled) {
            mSelectedTierKey = null
            return
        }
        if (mSelectedTierKey != null && tiers.none { it.key == mSelectedTierKey }) {
            mSelectedTierKey = null
        }
    }

    /**
     * Hides and clears the rail when unused. Otherwise it sizes the rail, and rebuilds the buttons
     * only when the key/label signature changed. An unchanged signature just restyles the existing
     * buttons.
     */
    private fun renderTierShortcut(tiers: List<ProductTier>) {
        val cs = mPresenter.getConfigUI()
        if (cs?.showProductTierShortcut != true || tiers.isEmpty()) {
            binding.mTierShortcutScroll.visibility = View.GONE
            if (binding.mTierShortcutContainer.childCount > 0) binding.mTierShortcutContainer.removeAllViews()
            mTierButtons = emptyMap()
            mRenderedTierSignature = emptyList()
            return
        }
        binding.mTierShortcutScroll.visibility = View.VISIBLE
        applyTierRailWidth(tiers)
        val signature = tiers.map { it.key to it.label }
        binding.mTierShortcutContainer.orientation = LinearLayout.VERTICAL
        binding.mTierShortcutContainer.gravity = Gravity.CENTER_HORIZONTAL
        if (signature == mRenderedTierSignature && mTierButtons.isNotEmpty()) {
            updateTierButtonSelection(mSelectedTierKey, scrollButton = false)
            return
        }
        binding.mTierShortcutContainer.removeAllViews()
        // "All" is always the first button under key null, followed by one button per tier in the
        // order of tiers.
        mTierButtons = buildMap {
            val allButton = createTierButton(getString(R.string.text_bottom_ad_all), null)
            put(null, allButton)
            binding.mTierShortcutContainer.addView(allButton)
            tiers.forEach { tier ->
                val button = createTierButton(tier.label, tier.key)
                put(tier.key, button)
                binding.mTierShortcutContainer.addView(button)
            }
        }
        mRenderedTierSignature = signature
        updateTierButtonSelection(mSelectedTierKey, scrollButton = false)
    }

    /**
     * Rail width is the widest label at 11sp bold plus 1 px, plus 2×6dp padding, plus 2dp, and at
     * least 52dp. A 60 px label at density 2 gives 61 + 24 + 4 = 89 px, so the 104 px minimum
     * applies.
     */
    private fun applyTierRailWidth(tiers: List<ProductTier>) {
        val minWidth = DeviceUtil.dp2px(requireContext(), 52f)
        val textPaint = TextPaint().apply {
            // scaledDensity × 11 matches the 11sp textSize set on the buttons, so the measured
            // widths match what is drawn.
            textSize = resources.displayMetrics.scaledDensity * 11f
            typeface = Typeface.DEFAULT_BOLD
        }
        val labels = listOf(getString(R.string.text_bottom_ad_all)) + tiers.map { it.label }
        val width = labels.maxOf { textPaint.measureText(it).toInt() + 1 }
            .plus(DeviceUtil.dp2px(requireContext(), 6f) * 2)
            .plus(DeviceUtil.dp2px(requireContext(), 2f))
            .coerceAtLeast(minWidth)
        val params = binding.mTierShortcutScroll.layoutParams as MarginLayoutParams
        if (params.width == width) return
        params.width = width
        binding.mTierShortcutScroll.layoutParams = params
    }

    private fun createTierButton(label: String, tierKey: Int?): TextView {
        val horizontalPadding = DeviceUtil.dp2px(requireContext(), 6f)
        return TextView(requireContext()).apply {
            text = label
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            textSize = 11f
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            setBackgroundResource(R.drawable.bottom_ad_tier_button_bg)
            applyTierButtonStyle(this, mSelectedTierKey == tierKey)
            // A tap selects the tier, restyles the buttons, centers the tapped button in the rail
            // and jumps the list to that tier's header.
            setOnClickListener {
                mSelectedTierKey = tierKey
                updateTierButtonSelection(tierKey, scrollButton = true)
                scrollToTier(tierKey)
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DeviceUtil.dp2px(requireContext(), 40f)
            )
        }
    }

    private fun applyTierButtonStyle(view: TextView, selected: Boolean) {
        view.isSelected = selected
        view.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        view.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (selected) com.syravio.temon_mainboard.R.color.app_color else com.syravio.temon_mainboard.R.color.black_common
            )
        )
    }

    /**
     * Only buttons whose selected state differs are restyled.
     */
    private fun updateTierButtonSelection(selectedTierKey: Int?, scrollButton: Boolean) {
        mTierButtons.forEach { (tierKey, button) ->
            val selected = tierKey == selectedTierKey
            if (button.isSelected != selected) {
                applyTierButtonStyle(button, selected)
            }
        }
        if (scrollButton) scrollTierButtonIntoView(selectedTierKey)
    }

    /**
     * After layout, scrolls the rail so that the button sits vertically centered, never above 0.
     */
    private fun scrollTierButtonIntoView(tierKey: Int?) {
        val button = mTierButtons[tierKey] ?: return
        binding.mTierShortcutScroll.post {
            val fragBinding = _binding ?: return@post
            val targetY = fragBinding.mTierShortcutContainer.top + button.top -
                (fragBinding.mTierShortcutScroll.height - button.height) / 2
            fragBinding.mTierShortcutScroll.scrollTo(0, targetY.coerceAtLeast(0))
        }
    }

    /**
     * "All" jumps to position 0. A tier without a header position does nothing. The jump is posted
     * and stops any fling first, so the offset lands on the header.
     */
    private fun scrollToTier(tierKey: Int?) {
        val position = if (tierKey == null) 0 else mTierPositions[tierKey] ?: return
        binding.mRecyclerView.post {
            val fragBinding = _binding ?: return@post
            fragBinding.mRecyclerView.stopScroll()
            (fragBinding.mRecyclerView.layoutManager as? GridLayoutManager)
                ?.scrollToPositionWithOffset(position, 0)
        }
    }

    /**
     * At the very top the rail shows "All". Otherwise the first visible item sets the tier: a
     * header gives its own key, and a product gives the tier of its first channel for the snapshot
     * device.
     */
    private fun syncSelectedTierFromScroll() {
        if (mPresenter.getConfigUI()?.showProductTierShortcut != true || mTierButtons.isEmpty()) return
        if (!binding.mRecyclerView.canScrollVertically(-1)) {
            updateSelectedTier(null)
            return
        }
        val layoutManager = binding.mRecyclerView.layoutManager as? GridLayoutManager ?: return
        val position = layoutManager.findFirstVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) return
        val selectedKey = when (val item = mAdapter?.getItem(position) as? ProductListItem) {
            is ProductTierHeader -> item.tierKey
            is ProductZipBean -> item.chs?.firstOrNull()?.let { chItem ->
                productTierForChannel(chItem.ch, mTierDevice)?.key
            }
            else -> null
        }
        updateSelectedTier(selectedKey)
    }

    /**
     * No-op when unchanged, so repeated syncs during a scroll do not restyle or re-scroll the
     * rail.
     */
    private fun updateSelectedTier(selectedKey: Int?) {
        if (selectedKey == mSelectedTierKey) return
        mSelectedTierKey = selectedKey
        updateTierButtonSelection(selectedKey, scrollButton = true)
    }

    /**
     * Re-renders only when channelStartNo or singleBoardChannelCount differ from the device used
     * for the current tiers.
     */
    private fun refreshTiersIfLayoutChanged(bean: DeviceBean?) {
        if (_binding == null || mAllProducts.isEmpty()) return
        val channelChanged = bean?.channelStartNo != mTierDevice?.channelStartNo ||
            bean?.singleBoardChannelCount != mTierDevice?.singleBoardChannelCount
        if (channelChanged) renderProducts()
    }

    /**
     * Width left for products: the product area's width, or the screen width minus 8dp before
     * layout, minus the visible rail and its margins, and at least 1.
     */
    private fun fallbackProductWidth(): Int {
        val tierShortcutView = binding.mTierShortcutScroll
        val params = tierShortcutView.layoutParams as? MarginLayoutParams
        val tierWidth = if (tierShortcutView.visibility == View.VISIBLE) {
            // Takes the larger of the measured width and the layout-param width, so that the rail
            // width set by applyTierRailWidth counts before layout.
            val measuredWidth = tierShortcutView.width.coerceAtLeast(params?.width?.coerceAtLeast(0) ?: 0)
            measuredWidth + (params?.leftMargin ?: 0) + (params?.rightMargin ?: 0)
        } else {
            0
        }
        val viewportWidth = binding.mProductArea.width
            .takeIf { it > 0 }
            ?: (DeviceUtil.getWidth(requireContext()) - DeviceUtil.dp2px(requireContext(), 8f))
        return (viewportWidth - tierWidth).coerceAtLeast(1)
    }

    /**
     * The hint changes only on a transition of "can scroll down", which keeps repeated scroll and
     * layout events from restarting its fade.
     */
    private fun updateScrollMoreHint() {
        val fragBinding = _binding ?: return
        val more = fragBinding.mRecyclerView.canScrollVertically(1)
        if (more == mScrollMoreVisible) return
        mScrollMoreVisible = more
        if (more) showScrollMore() else hideScrollMore()
    }

    private fun showScrollMore() {
        val bob = binding.mLayoutScrollMore
        bob.visibility = View.VISIBLE
        Logger.i(AUTO_SCROLL_TAG, "显示滑动提示")
        startScrollMoreFadeIn(bob)
        startScrollMoreAnimation()
    }

    private fun hideScrollMore() {
        stopScrollMoreAnimation()
        Logger.i(AUTO_SCROLL_TAG, "隐藏滑动提示")
        binding.mLayoutScrollMore.visibility = View.GONE
    }

    private fun startScrollMoreAnimation() {
        val bob = _binding?.mLayoutScrollMore ?: return
        if (bob.visibility != View.VISIBLE || mScrollMoreBobRunning) return
        mScrollMoreBobRunning = true
        mScrollMoreBobStartAt = SystemClock.uptimeMillis()
        bob.removeCallbacks(mScrollMoreBobRunnable)
        bob.postOnAnimation(mScrollMoreBobRunnable)
    }

    /**
     * Stops the bob and any fade, and puts the hint back at rest (no offset, full alpha).
     */
    private fun stopScrollMoreAnimation() {
        mScrollMoreBobRunning = false
        mScrollMoreFade?.cancel()
        mScrollMoreFade = null
        _binding?.mLayoutScrollMore?.let {
            it.removeCallbacks(mScrollMoreBobRunnable)
            it.translationY = 0f
            it.alpha = 1f
        }
    }

    /**
     * Fades the hint in from 0 to 1 over the panel animation duration, cancelling any earlier fade
     * first.
     */
    private fun startScrollMoreFadeIn(bob: View) {
        mScrollMoreFade?.cancel()
        bob.alpha = 0f
        mScrollMoreFade = android.animation.ObjectAnimator.ofFloat(bob, "alpha", 0f, 1f).apply {
            duration = CART_PANEL_ANIM_MS
            start()
        }
    }

    /**
     * Does nothing at the bottom. Otherwise it smooth-scrolls 200dp further down.
     */
    private fun scrollMoreByStep() {
        val fragBinding = _binding ?: return
        if (!fragBinding.mRecyclerView.canScrollVertically(1)) return
        fragBinding.mRecyclerView.smoothScrollBy(0, DeviceUtil.dp2px(requireContext(), SCROLL_MORE_STEP_DP))
    }

    /**
     * Clears the cart when the cart is disabled. Otherwise it drops lines whose product is no
     * longer displayed or is sold out, points the rest at the current product object, and caps
     * each count at current stock. A count of 3 with stock 2 becomes 2.
     */
    private fun reconcileCart(products: List<ProductZipBean>) {
        if (mPresenter.getConfigUI()?.useShoppingCart != true) {
            mCartItems.clear()
            return
        }
        if (mCartItems.isEmpty()) return
        val productMap = products.associateBy { CartItem(it).key }
        val iterator = mCartItems.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val product = productMap[entry.key]
            if (product == null || product.totalMargin() <= 0) {
                iterator.remove()
            } else {
                entry.value.product = product
                if (entry.value.count > product.totalMargin()) entry.value.count = product.totalMargin()
            }
        }
    }

    /**
     * Patches adapter items for the product's channel in place and refreshes each row. When none
     * is displayed, a full render runs instead. The cart is then reconciled against the patched
     * items.
     */
    private fun updateDisplayedProduct(product: Product) {
        val adapter = mAdapter ?: return
        var matched = false
        adapter.data.forEachIndexed { index, item ->
            val zip = item as? ProductZipBean ?: return@forEachIndexed
            val chItem = zip.chs?.firstOrNull { it.ch == product.ch } ?: return@forEachIndexed
            matched = true
            zip.name = product.name
            zip.pic = product.pic
            zip.price = product.price
            chItem.margin = product.margin
            chItem.capacity = product.capacity
            adapter.notifyItemChanged(index)
        }
        if (!matched) {
            renderProducts()
            return
        }
        reconcileCart(adapter.data.filterIsInstance<ProductZipBean>())
        renderCart()
    }

    /**
     * Multi-buy can only turn on when the cart is enabled. The cart is redrawn so that the bar
     * appears or hides with the mode.
     */
    private fun setMultiBuyMode(enabled: Boolean) {
        val cs = mPresenter.getConfigUI()
        mMultiBuyMode = enabled && cs?.useShoppingCart == true
        mPresenter.getConfigUI()?.let { renderActionBarSelection(it) }
        renderCart()
    }

    /**
     * Skipped after state save or while the dialog is already showing. A typed channel resolves
     * only to a product with margin above 0, and otherwise shows a toast and returns null. A
     * selected channel goes to the demo result list or to payment.
     */
    private fun showChannelSelectionDialog() {
        val fragmentManager = parentFragmentManager
        if (fragmentManager.isStateSaved || fragmentManager.findFragmentByTag("ChannelSelectionDialog") != null) return
        binding.mBtnChannel.setSelect(true)
        stopIdleAutoScroll()
        ChannelSelectionDialog.Builder()
            .setOnResolveChannelListener { input ->
                val product = mPresenter.findProductByChannel(input)
                if (product != null && product.margin > 0) product.ch else {
                    ToastUtil.shortShow(requireContext(), getString(R.string.toast_channel_empty))
                    null
                }
            }
            .setOnSelectListener { ch ->
                if (mPresenter.isDemoMode()) {
                    ResultListActivity.openDemo(activity, intArrayOf(ch))
                } else {
                    ARouter.getInstance().build("/main/pay").withInt("ch", ch).navigation(activity)
                }
            }
            .setOnDismissListener {
                _binding?.mBtnChannel?.setSelect(false)
                restartIdleAutoScrollCountdown()
            }
            .show(fragmentManager)
    }
}
