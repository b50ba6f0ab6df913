/*
 * Other settings screen with two switches stored in the presenter's device config and a button
 * that clears cached data. initView first shows the stored flags, with a null config counting as
 * off. Only then does bindSwitches attach listeners, so these initial values do not pass through
 * them. Each switch change re-reads the device config, sets one flag and saves it back.
 */
package vi.com.temon.ui.set

import android.view.View
import base.BaseActivity
import contract.TempSetView
import presenter.TempSetPresenter
import util.DialogBuilderHolder
import util.TestModeManager
import util.ToastUtil
import vi.com.temon.R
import vi.com.temon.ui.view.FuncItemLayout

/**
 * 其他 设置
 */
class OtherSetActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {
    private val layoutId = R.layout.activity_other_set

    private val viewCache = mutableMapOf<Int, View?>()

    @Suppress("UNCHECKED_CAST")
    fun <T: View?> getViewById(id: Int): T?
            = viewCache.getOrPut(id) { findViewById<T>(id) } as? T


    override fun getLayoutRes(): Int = layoutId

    override fun initView() {

        getViewById<FuncItemLayout>(R.id.mItemTestModel)!!.setSwitch(getPresenter().getDevConfig()?.isTestModel ?: false)
        getViewById<FuncItemLayout>(R.id.mItemNoSerial)!!.setSwitch(getPresenter().getDevConfig()?.isNoSerial ?: false)
        bindSwitches()
    }




    override fun injectComponent() {
        getActivityComponent().inject(this)
    }

    companion object {
        /**
         * After confirmation, the presenter clears both the cache and the database, and then a
         * success toast is shown.
         */
        private fun onClearClick(activity: OtherSetActivity, view: View) {
            DialogBuilderHolder.Builder()
                    .setTitle("清空数据")
                    .setMessage("是否清空所有缓存数据？")
                    .setPositiveButton("确定") { _, _ ->
                        activity.getPresenter().clearCache()
                        activity.getPresenter().clearDatabase()
                        ToastUtil.show(200, "操作成功")
                    }
                    .setNegativeButton("取消", null)
                    .show(activity.supportFragmentManager)
        }
    }
     fun bindSwitches() {
        // When getDevConfig returns null, no flag is set and null is passed to saveDevConfig.
        // Turning test mode on starts TestModeManager with the application context and closes this
        // screen; turning it off stops TestModeManager.
        getViewById<FuncItemLayout>(R.id.mItemTestModel)!!.setOnSwitchChangeListener { z ->
            getPresenter().saveDevConfig(getPresenter().getDevConfig()?.also { it.isTestModel = z })
            if (z) {
                TestModeManager.start(applicationContext)
                finish()
            } else {
                TestModeManager.stop()
            }
        }

        getViewById<FuncItemLayout>(R.id.mItemNoSerial)!!.setOnSwitchChangeListener { z ->
            getPresenter().saveDevConfig(getPresenter().getDevConfig()?.also { it.isNoSerial = z })
        }
        val activity = this
        getViewById<FuncItemLayout>(R.id.mItemClear)!!.setOnClickListener { view -> onClearClick(activity, view) }
    }
}
