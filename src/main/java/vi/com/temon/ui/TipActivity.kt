/*
 * Shows a full-screen tip page with device and version text, an optional message and hint, and an
 * optional retry button. initEventAndData injects the router fields, falls back to plain intent
 * extras when none were injected, fills the text through setData, and, when a center type is set,
 * shows the retry button and starts the presenter's countdown, whose values arrive in showTime.
 * The retry button and deviceOpen (for types 3, 4 and 5) both open the launch route and close this
 * screen. The presenter can also trigger an app restart or a reboot sequence through the two
 * restart callbacks.
 */
package vi.com.temon.ui

import android.app.ZysjSystemManager
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.DeviceUtil
import kotlin.jvm.JvmField
import org.koin.core.component.inject
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.core.MainBoardCommand
import unnamed.AppInfoProvider
import unnamed.DeviceRebootHelper
import unnamed.SystemConfig
import vi.com.temon.contract.TipContract
import vi.com.temon.presenter.TipPresenter
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.databinding.ActivityTipBinding

@Route(path = "/main/tip")
class TipActivity : BaseActivity<TipContract.View, TipPresenter, ActivityTipBinding>(), TipContract.View {
    @JvmField
    @Autowired(name = "hint")
    var mHint: String? = null
    override val presenter: TipPresenter by inject()
    private val mainBoardController: MainBoardController by inject()
    private var mManager: ZysjSystemManager? = null
    /**
     * A value of -1 means no type was given: the retry button stays hidden, no countdown starts
     * and deviceOpen closes the screen.
     */
    @JvmField
    @Autowired(name = "centerType")
    var mCenterType = -1

    @JvmField
    @Autowired(name = "message")
    var mMessage: String? = null
    override fun getViewBinding(): ActivityTipBinding = ActivityTipBinding.inflate(layoutInflater)

    /**
     * With no center type the screen closes, types 3, 4 and 5 return to the launch route, and any
     * other type leaves the screen open.
     */
    override fun deviceOpen() {
        if (mCenterType == -1) {
            finish()
        }
        when (mCenterType) {
            3, 4, 5 -> {
                ARouter.getInstance().build("/main/launch").navigation(this)
                finish()
            }
        }
    }

    override fun initEventAndData() {
        ARouter.getInstance().inject(this)
        val intent = intent
        val hasIntent = intent.hasExtra(SystemConfig.itCenterTypeKey)
                || intent.hasExtra(SystemConfig.itCenterMessageKey)
                || intent.hasExtra(SystemConfig.itCenterIntroKey)
        // True only when the router injected none of the three fields, so any router value wins
        // over all intent extras.
        val hasParams = mCenterType == -1 && mMessage == null && mHint == null
        // Fall back to the plain intent extras when nothing was injected
        if (hasIntent && hasParams) {
            mCenterType = intent.getIntExtra(SystemConfig.itCenterTypeKey, -1)
            mMessage = intent.getStringExtra(SystemConfig.itCenterMessageKey)
            mHint = intent.getStringExtra(SystemConfig.itCenterIntroKey)
        }
        // The nullable cast leaves mManager null when the service is missing, and the reboot call
        // in onRestartSerial is then skipped.
        mManager = getSystemService("zysj") as ZysjSystemManager?
        setData()
        if (mCenterType == -1) {
            binding.mTvTry.visibility = View.GONE
        } else {
            binding.mTvTry.visibility = View.VISIBLE
            binding.mTvTry.setOnClickListener {
                ARouter.getInstance().build("/main/launch").navigation(this@TipActivity)
                finish()
            }
            // The countdown runs only when a type is set, and each value it reports is written to
            // the retry button by showTime.
            mPresenter.startTime()
        }
    }

    // The back key is swallowed on this screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onRestartApp(reason: String) = App.crashGuard.restartApp(reason)

    /**
     * Runs the reboot helper first, then asks the main board for its version, then calls the
     * system manager's reboot if the service was found.
     */
    override fun onRestartSerial() {
        DeviceRebootHelper.reboot(this, DeviceRebootHelper.rebootFlag())
        mainBoardController.execute(MainBoardCommand.ReadVersion)
        mManager?.ZYRebootSys()
    }

    fun setData() {
        val versionCode = DeviceUtil.getAppVersionCode(this)
        var version = getString(2131689646, versionCode)
        val extra = AppInfoProvider.getExtraInfo()
        // With non-empty extra info, the device line gets a second line from the device number
        // format; with null or empty extra info, only the version line shows.
        if (!TextUtils.isEmpty(extra)) {
            version += "\n" + getString(R.string.device_no_format, extra)
        }
        binding.mTvDevice.text = version
        // The message and the hint are each hidden when null or empty and shown with their text
        // otherwise.
        if (!TextUtils.isEmpty(mMessage)) {
            binding.mTvMessage.text = mMessage
            binding.mTvMessage.visibility = View.VISIBLE
        } else {
            binding.mTvMessage.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(mHint)) {
            binding.mTvHint.text = mHint
            binding.mTvHint.visibility = View.VISIBLE
        } else {
            binding.mTvHint.visibility = View.GONE
        }
    }

    override fun showTime(time: Long) {
        binding.mTvTry.text = getString(R.string.try_again_time_format, time)
    }
}
