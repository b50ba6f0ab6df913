/*
 * Main settings menu: each button opens another settings screen, the system Wi-Fi settings, or
 * calls TouchUtil.exitApp. initView reads a title string from the launching intent and fills two
 * button subtitles: the presenter's otherCount and the app version name. Every touch is reported
 * to the presenter, and pause and resume toggle presenter.paused the same way the other settings
 * screens do.
 */
package vi.com.temon.ui.set

import android.content.Intent
import android.view.MotionEvent
import base.BaseActivity
import config.AppConfig
import contract.TempSetView
import kotlinx.android.synthetic.main.activity_set.*
import presentation.TempSetPresenter
import util.ScreenUtils
import util.TouchUtil
import vi.com.temon.R

class SetActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {

    private var pageTitle: String? = null
    private val menuItems = arrayOf("销售日志", "温度日志", "服务器日志", "取消")

    override fun onCloseRequested() {
        super.onCloseRequested()
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_set
    }

    override fun initView() {
        // getStringExtra returns null when the intent carries no extra under this key.
        pageTitle = intent.getStringExtra(AppConfig.getExtraKey())
        bindClickListeners()
        // The count is read once in initView and shown as plain text.
        mBtnOther.subTitle = presenter.otherCount.toString()
        mBtnVersion.subTitle = "当前：v${ScreenUtils.getVersionName()}"
        presenter.saveConfigWhenDestroy()
    }

    fun bindClickListeners() {
        mBtnChannelSet.setOnClickListener { startActivity(Intent(this, ChaSetActivity::class.java)) }
        mBtnUser.setOnClickListener { startActivity(Intent(this, UserListActivity::class.java)) }
        mBtnFunc.setOnClickListener { startActivity(Intent(this, FuncSetActivity::class.java)) }
        mBtnChannelTest.setOnClickListener { startActivity(Intent(this, ChaTestActivity::class.java)) }
        mBtnOut.setOnClickListener { startActivity(Intent(this, OutSetActivity::class.java)) }
        mBtnLift.setOnClickListener { startActivity(Intent(this, TestLiftAvtivity::class.java)) }
        mBtnTemp.setOnClickListener { startActivity(Intent(this, TempSetActivity::class.java)) }
        mBtnLocker.setOnClickListener { startActivity(Intent(this, OutExtActivity::class.java)) }
        mBtnUi.setOnClickListener { startActivity(Intent(this, UISetActivity::class.java)) }
        mBtnOther.setOnClickListener { startActivity(Intent(this, OtherSetActivity::class.java)) }
        mBtnVersion.setOnClickListener { startActivity(Intent(this, VersionActivity::class.java)) }
        mBtnClose.setOnClickListener { TouchUtil.exitApp(this) }
        mBtnNet.setOnClickListener {
            // Uses the system settings action, not an activity of this app. startActivity throws
            // ActivityNotFoundException if no installed app handles that action.
            startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
        }
        mBtnMqtt.setOnClickListener {
            startActivity(Intent(this, NetSetActivity::class.java))
        }

    }


    override fun initInjector() {
        injector.inject(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Called for every touch event before normal dispatch, whatever its action.
        presenter.notifyTouch(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun onSubtitleChanged(subtitle: String?) {
        super.onSubtitleChanged(subtitle)
        mToolBar.subtitle = subtitle ?: ""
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
