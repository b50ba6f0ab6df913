/*
 * Edits the main, temperature and lift serial settings held in the SerialInfo taken from the
 * presenter. initView copies each non-null serial into its layout view, then wires the save
 * button. On save, the three layouts are validated in order and their values are copied back into
 * serialInfo. A confirmation dialog follows; confirming saves through the presenter, reruns
 * COMHelper.initSerial and closes the screen. Every touch is reported to the presenter, and a
 * press on the save button also hides the soft keyboard.
 */
package vi.com.temon.ui.set

import android.content.Context
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import base.BaseActivity
import common.ImageLoader
import contract.LiftView
import kotlinx.android.synthetic.main.activity_out_set.*
import presentation.LiftPresenter
import util.TouchUtil
import vi.com.temon.R
import vi.com.temon.helper.serial.COMHelper
import vi.com.temon.model.bean.SerialInfo
import widget.DialogBuilderHolder

class OutSetActivity : BaseActivity<LiftView, LiftPresenter>(), LiftView {

    /**
     * Null when the presenter has no SerialInfo. In that case the layouts keep their own values
     * and the writes on save are skipped.
     */
    private var serialInfo: SerialInfo? = null
    private var inputMethodManager: InputMethodManager? = null

    override fun onCloseRequested() {
        super.onCloseRequested()
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_out_set
    }

    override fun initView() {
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        serialInfo = presenter.serialInfo
        initLayouts()
        bindSaveButton()
        presenter.saveConfigWhenDestroy()
    }

    override fun initInjector() {
        injector.inject(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs for every touch event of any action, before normal dispatch.
        presenter.notifyTouch(0)
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (TouchUtil.isTouchInside(mBtnSave, ev)) {
                // The keyboard is hidden only on ACTION_DOWN inside the save button, and only
                // while some view holds focus. The event is still passed on afterwards, so the
                // button's click fires as usual.
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (currentFocus != null) inputMethodManager!!.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onSubtitleChanged(subtitle: String?) {
        super.onSubtitleChanged(subtitle)
        mToolBar.subtitle = subtitle ?: ""
    }

    private fun initLayouts() {
        mLayoutMain.fragmentManager = supportFragmentManager
        // let skips a null serial, leaving that layout's current value untouched.
        serialInfo?.mainSerial?.let {
            mLayoutMain.serial = it
        }
        mLayoutTemp.fragmentManager = supportFragmentManager
        serialInfo?.tempSerial?.let {
            mLayoutTemp.serial = it
        }
        mLayoutLift.fragmentManager = supportFragmentManager
        serialInfo?.liftSerial?.let {
            mLayoutLift.serial = it
        }

    }

    private fun bindSaveButton() {
        mBtnSave.setOnClickListener {
            // The first invalid layout shows its toast and returns. Later layouts are not checked
            // and serialInfo is not changed.
            if (!mLayoutMain.isValid) {
                ImageLoader.showToast(this, "请输入正确的主板配置")
                return@setOnClickListener
            }
            if (!mLayoutTemp.isValid) {
                ImageLoader.showToast(this, "请输入正确的温控版配置")
                return@setOnClickListener
            }
            if (!mLayoutLift.isValid) {
                ImageLoader.showToast(this, "请输入正确的升降板配置")
                return@setOnClickListener
            }
            // These values are copied before the dialog, so they stay in serialInfo even if the
            // user picks cancel. Only the positive button passes them to saveSerialInfo.
            serialInfo?.mainSerial = mLayoutMain.serial
            serialInfo?.tempSerial = mLayoutTemp.serial
            serialInfo?.liftSerial = mLayoutLift.serial

            DialogBuilderHolder.DialogBuilder()
                    .title("提示")
                    .message("是否保存修改信息？")
                    .negative("取消", null)
                    .positive("确定") { _, _ ->
                        presenter.saveSerialInfo(serialInfo)
                        // The serial setup is redone right after the save and before the activity
                        // finishes.
                        COMHelper.initSerial()
                        ImageLoader.showToast(this, "保存成功")
                        finish()
                    }
                    .show(supportFragmentManager)

        }

    }

    override fun onPause() {
        super.onPause()
        presenter.paused = true
    }

    override fun onResume() {
        super.onResume()
        presenter.paused = false
    }
}
