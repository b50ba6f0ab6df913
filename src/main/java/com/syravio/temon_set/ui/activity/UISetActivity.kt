/*
 * Shows a settings screen that edits a UI layout configuration as a detached draft and saves it
 * only on request. On start, the presenter's ConfigUI is copied into draftConfig, every control is
 * filled from it, and the presenter's countdown starts. Each control listener changes the draft
 * through updateDraftConfig, which raises the dirty flag, and updates its own subtitle directly.
 * Saving hands a fresh copy to the presenter, broadcasts two update events, publishes the stored
 * config over MqttManager and closes the screen. The countdown restarts on each touch, pauses with
 * the activity and closes the screen when it runs out.
 */
package com.syravio.temon_set.ui.activity

import android.content.Context
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.component.inject
import com.syravio.temon_set.databinding.ActivityUiSetBinding
import unnamed.StoragePaths
import unnamed.SystemConfig
import unnamed.TimeCountdownPresenter
import unnamed.TimerView
import unnamed.showToast

/**
 * Registered under an ARouter path, and implements TimerView so the presenter can push the
 * remaining time and the timeout back to this screen.
 */
@Route(path = "/temon_set/ui")
class UISetActivity : BaseActivity<TimerView, TimeCountdownPresenter, ActivityUiSetBinding>(), TimerView {

    /**
     * The arrays load lazily from resources. The config stores positions into them (uiType,
     * productScaleIndex, adScaleIndex, localAdType), so reordering an array changes what saved
     * configs display.
     */
    private val uiTypeArray: Array<String> by lazy {
        resources.getStringArray(R.array.ui_type)
    }
    private val adScaleArray: Array<String> by lazy {
        resources.getStringArray(R.array.ads_scale)
    }
    private val productScaleArray: Array<String> by lazy {
        resources.getStringArray(R.array.product_scale)
    }
    private val mLocalAdType: Array<String> by lazy {
        resources.getStringArray(R.array.local_ad_type)
    }

    /**
     * Set in initEventAndData and read in dispatchTouchEvent to dismiss the soft keyboard.
     */
    private var inputKeyBoard: InputMethodManager? = null

    /** 本地草稿，点「保存」后才写入 presenter 并上报 */
    private lateinit var draftConfig: ConfigUI
    /**
     * Raised by any edit or by the reset dialog. saveDraftConfig refuses to save while it is false
     * and clears it after a save.
     */
    private var uiConfigDirty: Boolean = false

    /**
     * Resolved lazily through Koin on first access.
     */
    override val presenter: TimeCountdownPresenter by inject()

    override fun getViewBinding() = ActivityUiSetBinding.inflate(layoutInflater)

    override fun initEventAndData() {
        inputKeyBoard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initClick()
        // Working on a copy keeps the presenter's object untouched until Save. A null config falls
        // back to defaults. This assignment must come before bindDraftConfig, because reading an
        // unassigned lateinit throws.
        draftConfig = copyForDraft(mPresenter.getConfigUI() ?: ConfigUI())
        bindDraftConfig(animate = true)
        // Starts the countdown whose ticks arrive in showTime and whose end arrives in onTimeOver.
        mPresenter.startTime()
    }

    private fun finishWithProductRefreshIfNeeded() {
        finish()
    }

    private fun initClick() {
        binding.mTitleBar.setBackListener {
            finishWithProductRefreshIfNeeded()
        }
        // Reset replaces the draft with a fresh default ConfigUI and marks it dirty even if
        // nothing differs. It then rebinds every control without animation. Nothing is stored
        // until Save is pressed.
        binding.mTitleBar.setSubtitleClickListener {
            VioDialog.Builder()
                .setMessage("您即将恢复界面默认设置，是否确认？")
                .setTitle("操作提示")
                .setPositiveButton("确定") { _, _ ->
                    draftConfig = ConfigUI()
                    markDraftDirty()
                    bindDraftConfig(false)
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }
        binding.mBtnSave.setOnClickListener { saveDraftConfig() }

        // Both the ratio and the list position are stored. The position lets bindDraftConfig
        // restore the subtitle later. For example, position 2 stores 2.0 / 3 ≈ 0.667 with index 2.
        binding.mItemProductScale.setOnClickListener {
            VioDialog.Builder()
                .setTitle("商品区域宽高比例")
                .setItems(productScaleArray) { _, position ->
                    updateDraftConfig {
                        productScale = getProductScaleData(position)
                        productScaleIndex = position
                    }
                    binding.mItemProductScale.subTitle = productScaleArray[position]
                }
                .show(supportFragmentManager)
        }

        // The items are the labels "1" to "10", and the listener receives the chosen label as s.
        binding.mItemProductCount.setOnClickListener {
            VioDialog.Builder()
                .setTitle("每行展示商品数量")
                .setItems(Array(10) { "${it + 1}" }) { s, _ ->
                    binding.mItemProductCount.subTitle = s
                    // The label is parsed back to a number, so picking "4" stores productCount =
                    // 4. A null label falls back to a new ConfigUI's default count.
                    updateDraftConfig { productCount = s?.toInt() ?: ConfigUI().productCount }
                }
                .show(supportFragmentManager)
        }

        binding.mItemProDetail.setOnSwitchChangeListener {
            updateDraftConfig { showProductDetail = it }
        }
        binding.mItemChannelSelection.setOnSwitchChangeListener {
            updateDraftConfig { showChannelSelection = it }
        }

        // Like the product ratio, this stores the ratio with its index; position 6, for example,
        // stores 16.0 / 9 ≈ 1.778.
        binding.mItemAdScale.setOnClickListener {
            VioDialog.Builder()
                .setTitle("设置广告栏比例")
                .setItems(adScaleArray) { _, position ->
                    updateDraftConfig {
                        adScale = getAdScaleData(position)
                        adScaleIndex = position
                    }
                    binding.mItemAdScale.subTitle = adScaleArray[position]
                }
                .show(supportFragmentManager)
        }

        // The number dialog is prefilled with the current subtitle text. An empty or unparsable
        // entry stores a margin of 0.
        binding.mItemMargin.setOnClickListener {
            VioDialog.Builder()
                .setTitle("设置商品间隔")
                .setEdit(true)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setEditText(binding.mItemMargin.subTitle ?: "")
                .setPositiveButton("确认") { _, s ->
                    updateDraftConfig { margin = s?.toIntOrNull() ?: 0 }
                    binding.mItemMargin.subTitle = s
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }

        binding.mItemCh.setOnSwitchChangeListener {
            updateDraftConfig { showChannel = it }
        }
        binding.mItemRemain.setOnSwitchChangeListener {
            updateDraftConfig { showRemain = it }
        }
        binding.mItemHideSoldOutProducts.setOnSwitchChangeListener {
            updateDraftConfig { hideSoldOutProducts = it }
        }
        binding.mItemTierShortcut.setOnSwitchChangeListener {
            updateDraftConfig { showProductTierShortcut = it }
        }
        binding.mItemShoppingCart.setOnSwitchChangeListener {
            updateDraftConfig { useShoppingCart = it }
        }

        // uiType stores the list position itself. The sub-layout is shown only for type 0, the
        // same rule bindDraftConfig applies.
        binding.mItemUiType.setOnClickListener {
            VioDialog.Builder()
                .setTitle("页面类型")
                .setItems(uiTypeArray) { _, position ->
                    updateDraftConfig { uiType = position }
                    binding.mItemUiType.subTitle = uiTypeArray[position]
                    binding.mLayoutUiTypeSub.visibility = if (position == 0) View.VISIBLE else View.GONE
                }
                .show(supportFragmentManager)
        }

        // localAdType stores the position of the chosen label.
        binding.mItemLocalAd.setOnClickListener {
            VioDialog.Builder()
                .setTitle("设置本地广告")
                .setItems(mLocalAdType) { s, position ->
                    binding.mItemLocalAd.subTitle = s
                    updateDraftConfig { localAdType = position }
                }
                .show(supportFragmentManager)
        }

        // The help icon only shows a toast naming the local ad directory.
        binding.mItemLocalAd.setOnQuestionClickListener {
            this.showToast("请讲文件放置在${StoragePaths.adLocalDir}")
        }

        binding.mItemMix.setOnSwitchChangeListener {
            updateDraftConfig { isMergeProduct = it }
        }

        binding.mItemVoice.setOnSwitchChangeListener {
            updateDraftConfig { isVoice = it }
        }
    }

    /**
     * Pushes every editable draft field into its control. It runs with animation on open and after
     * a save, and without animation after a reset.
     */
    private fun bindDraftConfig(animate: Boolean) {
        binding.mItemProductScale.subTitle = safeItem(productScaleArray, draftConfig.productScaleIndex)
        binding.mItemProductCount.subTitle = "${draftConfig.productCount}"
        binding.mItemAdScale.subTitle = safeItem(adScaleArray, draftConfig.adScaleIndex)
        binding.mItemProDetail.setSwitch(draftConfig.showProductDetail, animate)
        binding.mItemChannelSelection.setSwitch(draftConfig.showChannelSelection, animate)

        binding.mItemMargin.subTitle = "${draftConfig.margin}"
        binding.mItemCh.setSwitch(draftConfig.showChannel, animate)
        binding.mItemRemain.setSwitch(draftConfig.showRemain, animate)
        binding.mItemHideSoldOutProducts.setSwitch(draftConfig.hideSoldOutProducts, animate)
        binding.mItemTierShortcut.setSwitch(draftConfig.showProductTierShortcut, animate)
        binding.mItemShoppingCart.setSwitch(draftConfig.useShoppingCart, animate)
        binding.mItemUiType.subTitle = safeItem(uiTypeArray, draftConfig.uiType)
        binding.mLayoutUiTypeSub.visibility = if (draftConfig.uiType == 0) View.VISIBLE else View.GONE

        binding.mItemLocalAd.subTitle = "当前选择：" + safeItem(mLocalAdType, draftConfig.localAdType)
        binding.mItemMix.setSwitch(draftConfig.isMergeProduct, animate)
        binding.mItemVoice.setSwitch(draftConfig.isVoice, animate)
    }

    /**
     * An out-of-range index falls back to the first item, and an empty array yields "". For
     * example, index 9 on a four-item array shows arr[0].
     */
    private fun safeItem(arr: Array<String>, index: Int): String =
        arr.getOrNull(index) ?: arr.getOrElse(0) { "" }

    /**
     * Every listener edit goes through here. The block runs with the draft as receiver, and then
     * the draft is marked dirty.
     */
    private fun updateDraftConfig(block: ConfigUI.() -> Unit) {
        block(draftConfig)
        markDraftDirty()
    }

    private fun markDraftDirty() {
        uiConfigDirty = true
    }

    /**
     * Without edits, this shows a toast and leaves the screen open.
     */
    private fun saveDraftConfig() {
        if (!uiConfigDirty) {
            this.showToast("暂无修改")
            return
        }
        // Hands over another copy so the presenter never holds the object this screen keeps
        // editing.
        mPresenter.saveConfigUI(copyForDraft(draftConfig))
        EventUtil.sendEvent(EventEnum.UPDATE_UI)
        EventUtil.sendEvent(EventEnum.APP_UI_UPDATE)
        // Publishes whatever the presenter returns after the save, not the local draft.
        MqttManager.publish(MessageUtil.putLocalUiConfig(mPresenter.getConfigUI()))
        uiConfigDirty = false
        bindDraftConfig(animate = true)
        this.showToast("保存成功")
        finish()
    }

    /**
     * Copies field by field into a new ConfigUI, and any field not listed keeps its ConfigUI
     * default. showHomeAd has no control on this screen, but copying it keeps its value through
     * edits and saves.
     */
    private fun copyForDraft(source: ConfigUI): ConfigUI {
        return ConfigUI().apply {
            uiType = source.uiType
            showHomeAd = source.showHomeAd
            showProductDetail = source.showProductDetail
            showChannelSelection = source.showChannelSelection
            showChannel = source.showChannel
            showRemain = source.showRemain
            hideSoldOutProducts = source.hideSoldOutProducts
            showProductTierShortcut = source.showProductTierShortcut
            useShoppingCart = source.useShoppingCart
            productCount = source.productCount
            productScale = source.productScale
            productScaleIndex = source.productScaleIndex
            adScale = source.adScale
            adScaleIndex = source.adScaleIndex
            margin = source.margin
            localAdType = source.localAdType
            isMergeProduct = source.isMergeProduct
            isVoice = source.isVoice
        }
    }

    /**
     * Maps a product_scale position to its ratio. An unknown index gives 2.0 / 3, the same as
     * index 2.
     */
    private fun getProductScaleData(index: Int): Double {
        return when (index) {
            0 -> 1.0
            1 -> 0.5
            2 -> 2.0 / 3
            3 -> 0.75
            else -> 2.0 / 3
        }
    }

    /**
     * Maps an ads_scale position to its ratio. An unknown index gives 2.0, the same as index 1.
     */
    private fun getAdScaleData(index: Int): Double {
        return when (index) {
            0 -> 1.0
            1 -> 2.0
            2 -> 3.0
            3 -> 0.75
            4 -> 4.0
            5 -> 4.0 / 3
            6 -> 16.0 / 9
            else -> 2.0
        }
    }

    override fun onBackPressedSupport() {
        super.onBackPressedSupport()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Sets the presenter's stopped flag while the screen is out of the foreground, and onResume
     * clears it.
     */
    override fun onPause() {
        super.onPause()
        mPresenter.stopped = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.stopped = false
    }

    /**
     * Calls reset on the presenter for every dispatched touch of any action. This happens before
     * the keyboard check, so interaction keeps the screen open.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        mPresenter.reset()
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            // Only on ACTION_DOWN, and only when AppUtil decides it for the focused view and the
            // window's input mode is not already STATE_HIDDEN, the keyboard is hidden. The event
            // is still forwarded to super in all cases.
            if (AppUtil.isShouldHideKeyboard(v, ev)) {
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    if (null != v)
                        inputKeyBoard!!.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * When the countdown ends the screen closes, and any unsaved draft edits are lost.
     */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    /**
     * Shows the remaining time as the title bar subtitle, with an empty string when the time is
     * null.
     */
    override fun showTime(time: String?) {
        super.showTime(time)
        binding.mTitleBar.setSubtitle(time ?: "")
    }

}
