/*
 * A settings screen that edits a UI configuration object and previews the result as an ad bar and
 * a product grid. Each setting row opens a dialog or has a switch. Its handler reads the config
 * with the presenter's pop, changes one field, passes the config back with push and usually calls
 * updateAdLayout, which resizes the ad view and rebuilds the grid through setupProductList.
 * initData binds the listeners and fills the page numbers before it loads the rows and draws the
 * first preview. Touches reset the presenter's idle time, pause and resume set its paused flag,
 * and destroying the screen posts an app-wide UI event.
 */
package vi.com.temon.ui.set

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import adapter.ProductAdapter
import base.BaseActivity
import common.AppConfig
import contract.UISetView
import kotlinx.android.synthetic.main.activity_setting.*
import presenter.UISetPresenter
import qr.QrDisplayer
import util.AdConfigHolder
import util.ScreenUtils
import util.TouchUtil
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.model.bean.ConfigUI
import vi.com.temon.model.bean.EventEnum
import widget.DialogBuilderHolder.DialogBuilder
import widget.ProductGridSpacing

class UISetActivity : BaseActivity<UISetView, UISetPresenter>(), UISetView {

    /**
     * Assigned in initData and used only by dispatchTouchEvent to hide the soft keyboard.
     */
    private var inputMethodManager: InputMethodManager? = null

    /**
     * The index picked in the page type dialog is stored as uiType, and initData uses that stored
     * value to index this array again, so it must stay within the array's length.
     */
    private val uiTypeArray by lazy {
        resources.getStringArray(R.array.array_ui_type)
    }
    /**
     * Its order must match adScaleValueAt, because the dialog index selects both the label shown
     * here and the stored ratio.
     */
    private val adScaleArray by lazy {
        resources.getStringArray(R.array.array_ad_scale)
    }
    private val productScaleArray by lazy {
        resources.getStringArray(R.array.array_product_scale)
    }
    /**
     * fillPageNumbers fills it, and setupProductList hands it to each new ProductAdapter.
     */
    private var pageNumbers: MutableList<String>? = mutableListOf()
    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    private fun bindClickListeners() {
        // Reset pushes a freshly constructed ConfigUI and restarts the app, so the defaults are
        // whatever ConfigUI's constructor sets.
        this.mToolBar.setSubtitleClickListener {
            DialogBuilder()
                .setMessage("您即将恢复界面默认设置，是否确认？")
                .setTitle("操作提示")
                .setPositiveButton("确定") { _, _ ->
                    getPresenter().push(ConfigUI())
                    App.instance.restart()
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)

        }
        // Stores both the ratio, which drives the layout, and the index, which initData uses to
        // restore the subtitle.
        this.mItemPScale.setOnClickListener {
            DialogBuilder()
                .setTitle("商品区域宽高比例")
                .setItems(productScaleArray) { _, which ->
                    val config = getPresenter().pop()
                    // When pop yields null, the let block is skipped and that same null is passed
                    // to push.
                    config?.let {
                        it.productScale = this.productScaleValueAt(which)
                        it.productScaleIndex = which
                    }
                    getPresenter().push(config)
                    this.mItemPScale.subTitle = this.productScaleArray[which]
                    updateAdLayout()
                }
                .show(supportFragmentManager)
        }
        // Offers 1 to 10 per row. The callback's first argument is the chosen label, which is
        // parsed directly, so "4" gives productCount 4. A null label falls back to AppConfig's
        // default count.
        this.mItemHangCount.setOnClickListener {
            DialogBuilder().setTitle("每行展示商品数量")
                .setItems(
                    Array(10) {
                        (it + 1).toString()
                    }
                ) { content, _ ->
                    this.mItemHangCount.setSubTitle(content)
                    val config = getPresenter().pop()
                    config?.let {
                        it.productCount = if (content != null) content.toInt() else AppConfig.getDefaultProductCount()
                    }
                    getPresenter().push(config)
                    updateAdLayout()
                }
                .show(supportFragmentManager)
        }
        this.mItemVideo.setOnSwitchChangeListener { checked ->
            val config = getPresenter().pop()
            config?.let {
                it.showHomeAd = checked
            }
            getPresenter().push(config)
            // Turning the ad on also refreshes QrDisplayer from the current ad config before the
            // relayout.
            if (checked) {
                QrDisplayer.update(AdConfigHolder.getCurrent())
            }
            updateAdLayout()
        }
        this.mItemProDetail.setOnSwitchChangeListener { checked ->
            val config = getPresenter().pop()
            config?.let {
                it.showProductDetail = checked
            }
            getPresenter().push(config)
        }
        // For example, picking index 6 stores 16/9, and updateAdLayout then sets the ad height to
        // width_leftLayout divided by about 1.78.
        this.mItemVideoHeight.setOnClickListener {
            DialogBuilder()
                .setTitle("设置广告栏比例")
                .setItems(adScaleArray) { _, which ->
                    val config = getPresenter().pop()
                    config?.let {
                        it.adScale = this.adScaleValueAt(which)
                        it.adScaleIndex = which
                    }
                    getPresenter().push(config)
                    this.mItemVideoHeight.setSubTitle(this.adScaleArray[which])
                    updateAdLayout()
                }
                .show(supportFragmentManager)
        }
        // Input type 2 is Android's numeric class. Text that does not parse as an Int, empty text
        // included, stores margin 0, while the subtitle still shows the raw text.
        this.mItemMargin.setOnClickListener {
            DialogBuilder().setTitle("设置商品间隔")
                .setEditMode(true)
                .setInputType(2)
                .setEditText(this.mItemMargin.getSubTitle() ?: "")
                .setPositiveButton("确认")
                { _, content ->
                    val config = getPresenter().pop()
                    config?.let {
                        it.margin = content?.toIntOrNull() ?: 0
                    }
                    getPresenter().push(config)
                    this.mItemMargin.setSubTitle(content)
                    updateAdLayout()
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }
        this.mItemCh.setOnSwitchChangeListener { checked ->
            val config = getPresenter().pop()
            config?.let {
                it.showChannel = checked
            }
            getPresenter().push(config)
        }
        this.mItemRemain.setOnSwitchChangeListener { checked ->
            val config = getPresenter().pop()
            config?.let {
                it.showRemain = checked
            }
            getPresenter().push(config)
        }
        // Unlike the other rows, this one posts UPDATE_UI and does not call updateAdLayout. It
        // shows the product section only for type 0.
        this.mItemUiType.setOnClickListener {
            DialogBuilder()
                .setTitle("页面类型")
                .setItems(uiTypeArray) { _, which ->
                    val config = getPresenter().pop()
                    config?.uiType = which
                    getPresenter().push(config)
                    TouchUtil.postEvent(EventEnum.UPDATE_UI)
                    this.mItemUiType.setSubTitle(uiTypeArray[which])
                    if (which == 0) {
                        this.mLayoutProduct.visibility = View.VISIBLE
                    } else {
                        this.mLayoutProduct.visibility = View.GONE
                    }
                }
                .show(supportFragmentManager)

        }
    }

    /**
     * Each call appends another 99 strings, "0" through "98", so it is called once, from initData.
     */
    private fun fillPageNumbers() {
        if (pageNumbers == null) {
            pageNumbers = mutableListOf()
        }
        for (i in 0.. 98) {
            pageNumbers?.add("$i")
        }
    }

    /**
     * A productCount of 0 returns early and leaves the previous grid in place. Only the decoration
     * at index 0 is removed, so the recycler keeps a single ProductGridSpacing across rebuilds.
     */
    private fun setupProductList() {
        val config = getPresenter().pop()
        config?.let {
            if (it.productCount == 0) {
                return
            }
            if (mRecyclerView.itemDecorationCount > 0) {
                mRecyclerView.removeItemDecorationAt(0)
            }

            this.mRecyclerView.layoutManager = GridLayoutManager(this, config.productCount)

            val minWidth = ScreenUtils.getScreenWidth(this)
            // The ratio of the left layout width to the screen width. For example, 540 px on a
            // 1080 px screen gives 0.5, so a margin of 20 yields 10 px of spacing.
            val leftWidthRatio = getContext().resources.getDimensionPixelSize(R.dimen.width_leftLayout) * 1.0f / minWidth

            val spacing = (config.margin * leftWidthRatio).toInt()
            mRecyclerView.addItemDecoration(
                ProductGridSpacing(
                    config.productCount, spacing, false
                )
            )

            val proAdapter = ProductAdapter(it, leftWidthRatio)
            with(mRecyclerView) {
                adapter = proAdapter
            }
            proAdapter.g0(pageNumbers)
        }
    }
    /**
     * Index 1 and any index not listed fall through to 2.0.
     */
    private fun adScaleValueAt(which: Int): Double {
        return when(which) {
            0 -> 1.0
            2 -> 3.0
            3 -> 0.75
            4 -> 4.0
            5 -> 4.0/3
            6 -> 16.0/9
            else -> 2.0
        }
    }

    /**
     * Index 4 and above fall through to 2/3, the same value as index 2.
     */
    private fun productScaleValueAt(which: Int): Double {
        return when(which) {
            0 -> 1.0
            1 -> 0.5
            2 -> 2.0/3
            3 -> 3.0/4
            else -> 2.0/3
        }
    }

    /**
     * The ad height is width_leftLayout divided by adScale, so 600 px with a scale of 2.0 gives
     * 300 px. The grid is rebuilt afterwards even when pop yields null.
     */
    private fun updateAdLayout() {
        val config = getPresenter().pop()
        config?.let {
            this.mTvVideo.visibility = if (it.showHomeAd) View.VISIBLE else View.GONE
            val height = getContext().resources.getDimensionPixelSize(R.dimen.width_leftLayout)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (height.toDouble() / it.adScale).toInt())
            this.mTvVideo.layoutParams = lp
        }

        this.setupProductList()
    }

    /**
     * Listeners and page numbers are set up before updateAdLayout first builds the adapter. The
     * stored indices read the label arrays without bounds checks.
     */
    override fun initData() {
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        bindClickListeners()
        fillPageNumbers()
        val config = getPresenter().pop()
        config?.let {
            mItemPScale.subTitle = productScaleArray[it.productScaleIndex]
            mItemHangCount.subTitle = "${it.productCount}"
            mItemVideo.setSwitch(it.showHomeAd)
            mItemVideoHeight.subTitle = adScaleArray[it.adScaleIndex]
            mItemProDetail.setSwitch(it.showProductDetail)
            mItemMargin.subTitle = "${it.margin}"
            mItemCh.setSwitch(it.showChannel)
            mItemRemain.setSwitch(it.showRemain)
            mItemUiType.subTitle = uiTypeArray[it.uiType]
            if (it.uiType == 0) {
                mLayoutProduct.visibility = View.VISIBLE
            } else {
                mLayoutProduct.visibility = View.GONE
            }
        }
        updateAdLayout()

        // Called once every row and the preview reflect the loaded config.
        getPresenter().save()
    }

    override fun injectComponents() {
        getActivityComponent().inject(this)
    }

    override fun closePage() {
        super.closePage()
        finish()
    }

    /**
     * Every event resets the idle time to 0. On a press, the keyboard is hidden only when
     * TouchUtil judges it should be, relative to mTvVideo, the soft input mode is not
     * SOFT_INPUT_STATE_HIDDEN and some view has focus. The event is always passed on to super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        getPresenter().setIdleTime(0)
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (TouchUtil.shouldHideKeyboard(this.mTvVideo, ev)) {
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (currentFocus != null)
                        inputMethodManager!!.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTitleChanged(title: String?) {
        super.onTitleChanged(title)

        // A null title shows as an empty subtitle.
        mToolBar.setSubtitle(title ?: "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted after the base teardown, whether or not any setting was changed.
        TouchUtil.postEvent(EventEnum.APP_UI_UPDATE)
    }

    override fun onPause() {
        super.onPause()
        // Kept in step with onResume, which clears the same flag.
        getPresenter().setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        getPresenter().setPaused(false)
    }
}
