/*
 * Ad screen at /main/ad. It first shows the ads passed in the intent, labels the screen with the
 * device and app version, and starts the presenter's timer. Later lists from showAds are filtered
 * before they replace the view's data, and an empty result closes the screen. Lifecycle calls are
 * forwarded to mMixADView.
 */
package vi.com.temon.ui

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent

import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.model.bean.ADBean

import org.koin.core.component.inject

import unnamed.AdListView
import unnamed.AdsPresenter
import unnamed.SystemConfig
import unnamed.deviceLabel

import vi.com.temon.databinding.ActivityAdBinding

@Route(path = "/main/ad")
class ADActivity : BaseActivity<AdListView, AdsPresenter, ActivityAdBinding>(),
    AdListView {

    private var mAds: List<ADBean>? = null

    override val presenter: AdsPresenter by inject()

    /** 安全取出广告列表：优先读 key "ads"，回退读 SystemConfig.getItDataKey() */
    @Suppress("UNCHECKED_CAST")
    private fun getAdsFromIntent(): List<ADBean>? {
        val newKey = intent.getSerializableExtra("ads")
        // Generic casts are unchecked, so only the List shape is verified, not the element type;
        // an extra that is not a list falls through to the legacy key.
        val list = if (newKey is List<*>) newKey as? List<ADBean> else null
        if (list != null) return list
        val legacy = intent.getSerializableExtra(SystemConfig.itDataKey)
        return legacy as? java.util.ArrayList<ADBean>
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch finishes the activity, yet the event is still dispatched to the views.
        finish()
        return super.dispatchTouchEvent(ev)
    }

    override fun getViewBinding(): ActivityAdBinding {
        return ActivityAdBinding.inflate(layoutInflater)
    }

    @SuppressLint("SetTextI18n")
    override fun initEventAndData() {
        mAds = getAdsFromIntent()
        binding.mMixADView.setData(mAds?.toMutableList())

        binding.tvDevice.text =
            (mPresenter.getDevice()?.deviceLabel() ?: "") + "-V${DeviceUtil.getAppVersionCode(this)}"

        mPresenter.startTime(0)
    }

    override fun onDestroy() {
        binding.mMixADView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        binding.mMixADView.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.mMixADView.onResume()
    }

    override fun showAds(list: List<ADBean>?) {
        val result = ArrayList<ADBean>()
        list?.forEach {
            // Only items at position 0 with a non-empty path are kept; of [position 0 with a path,
            // position 1, position 0 with an empty path], one item survives.
            if (it.position == 0 && !TextUtils.isEmpty(it.path)) {
                result.add(it)
            }
        }

        if (result.isNotEmpty()) binding.mMixADView.setData(result)
        else finish()

    }

    override fun showTime(s: String?) {
        binding.tvTime.text = s

    }

}
