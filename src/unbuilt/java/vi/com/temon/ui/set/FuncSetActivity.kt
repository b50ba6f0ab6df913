/*
 * A settings screen that shows and edits four options held in the presenter's config object: merge
 * product, voice, WeChat face and the payment QR code type. initData first fills the widgets from
 * the config, then attaches the change handlers, then starts the presenter. Each handler changes
 * the config object in place, saves it through the presenter and pushes fresh QR content built
 * from that config to QrDisplayer. Touches reset the presenter's idle timer, and pause and resume
 * are passed on to the presenter.
 */
package vi.com.temon.ui.set

import android.view.MotionEvent
import android.view.View

import base.BaseActivity

import display.QrDisplayer

import util.AdConfigHolder
import util.ScreenUtils
import util.TouchUtil

import presentation.FuncSetPresenter

import contract.FuncSetView

import config.QrCodeTypeSource

import vi.com.temon.R
import vi.com.temon.model.bean.EventEnum
import vi.com.temon.ui.view.FuncItemLayout
import vi.com.temon.ui.view.ToolBarLayout

import widget.DialogBuilderHolder

/**
 * 功能设置
 */
class FuncSetActivity : BaseActivity<FuncSetView, FuncSetPresenter>(), FuncSetView {
    /**
     * Maps view ids to views that were found; only hits are stored, so an id that is not found is
     * looked up again on every call.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Maps type code to display name, built once on first use; the picker dialog shows the names,
     * and the code is found again by reverse lookup.
     */
    private val qrCodeTypes: Map<Int, String> by lazy { QrCodeTypeSource.defaultTypes() }

    override fun getLayoutId(): Int = R.layout.activity_func_set

    override fun injectPresenter() {
        component.inject(this)
    }

    override fun initData() {
        showConfig()
        initListeners()
        presenter.start()
    }

    private fun initListeners() {
        (findView(R.id.mItemMix) as FuncItemLayout).setOnSwitchChangeListener { isOpen ->
            presenter.saveConfigInfo(presenter.getConfigInfo()?.apply { isMergeProduct = isOpen })
            // getConfigInfo()?.apply changes the returned object itself and passes it on, or
            // passes null when there is no config; pushConfig then reads the config again.
            pushConfig()
        }

        (findView(R.id.mItemVoice) as FuncItemLayout).setOnSwitchChangeListener { isOpen ->
            presenter.saveConfigInfo(presenter.getConfigInfo()?.apply { isVoice = isOpen })
            pushConfig()
        }

        (findView(R.id.mItemQrCode) as FuncItemLayout).setOnClickListener {
            DialogBuilderHolder.Builder()
                .setTitle("设置付款二维码")
                .setItems(qrCodeTypes.values.toList().toTypedArray()) { selected, _ ->
                    (findView(R.id.mItemQrCode) as FuncItemLayout).setSubTitle(selected)
                    // Takes the first entry whose name equals the chosen text, or -1 if none
                    // matches; if two codes share a name, the first in map order wins.
                    val key: Int = qrCodeTypes.entries.firstOrNull { it.value == selected }?.key ?: -1
                    presenter.saveConfigInfo(presenter.getConfigInfo()?.apply { qrCodeType = key })
                    pushConfig()
                }.show(supportFragmentManager)
        }

        // The face row is shown and wired only when this check passes; otherwise it is hidden,
        // though showConfig still sets its switch.
        if (ScreenUtils.isWxFaceEnabled()) {
            (findView(R.id.mItemWxFace) as FuncItemLayout).apply {
                visibility = View.VISIBLE
                setOnSwitchChangeListener { isOpen ->
                    presenter.saveConfigInfo(presenter.getConfigInfo()?.apply { isWxFace = isOpen })

                    // 初始化微信人脸
                    if (isOpen) {
                        // The init event is posted only when the switch turns on, and before the
                        // new config is pushed.
                        TouchUtil.postEvent(EventEnum.INIT_WX_FACE)
                    }
                    pushConfig()
                }
            }
        } else {
            (findView(R.id.mItemWxFace) as FuncItemLayout).visibility = View.GONE
        }
    }

    private fun pushConfig() {
        // The config may be null here; it is passed to buildQrContent as is.
        QrDisplayer.show(AdConfigHolder.buildQrContent(presenter.getConfigInfo()))
    }

    override fun showConfig() {
        (findView(R.id.mItemMix) as FuncItemLayout).setSwitch(presenter.getConfigInfo()?.isMergeProduct ?: false)
        (findView(R.id.mItemVoice) as FuncItemLayout).setSwitch(presenter.getConfigInfo()?.isVoice ?: false)
        (findView(R.id.mItemWxFace) as FuncItemLayout).setSwitch(presenter.getConfigInfo()?.isWxFace ?: false)

        // Reverse of the picker lookup: when the config is null or the code is unknown, the name
        // is empty and the subtitle reads just the prefix.
        val qrCodeName: String = qrCodeTypes.entries.firstOrNull { it.key == presenter.getConfigInfo()?.qrCodeType }?.value ?: ""
        (findView(R.id.mItemQrCode) as FuncItemLayout).setSubTitle("当前选择：$qrCodeName")
    }

    override fun onCheckSave() {
        super.onCheckSave()
        // Only a change to the merge switch triggers the save content, shown after the base class
        // check.
        if ((findView(R.id.mItemMix) as FuncItemLayout).isSwitchChanged()) {
            QrDisplayer.show(AdConfigHolder.buildSaveContent())
        }
    }

    override fun exitPage() {
        super.exitPage()
        finish()
    }

    override fun onPause() {
        super.onPause()
        presenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setPaused(false)
    }

    // 触摸屏幕时触发
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs before normal dispatch, so every touch event, handled or not, restarts the idle
        // countdown.
        presenter.resetIdleTimer(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun showSubtitle(subtitle: String?) {
        super.showSubtitle(subtitle)
        (findView(R.id.mToolBar) as ToolBarLayout).setSubtitle(subtitle ?: "")
    }

    // Looks up a view by id, keeping found views in the cache
    fun findView(id: Int): View? {
        val cache = viewCache
        var view = cache[id]
        if (view == null) {
            // Returns null for an id missing from the layout; callers cast with as, which then
            // throws.
            view = findViewById<View>(id)
            if (view != null) {
                cache[id] = view
            }
        }
        return view
    }
}
