/*
 * Full-screen activity that plays an advertisement list in mMixADView and closes on any touch. The
 * first list comes from the launching intent. The presenter can later replace it through showAds.
 * Pause, resume and destroy are forwarded to the view's playback.
 */
package vi.com.temon.ui.main

import android.text.TextUtils
import android.view.MotionEvent
import d5.AppConfig
import e5.BaseActivity
import f5.AdView
import kotlinx.android.synthetic.main.activity_ad1.*
import n5.AdPresenter
import vi.com.temon.R
import vi.com.temon.model.bean.ADInfo

class ADActivity : BaseActivity<AdView, AdPresenter>(), AdView {
    override val layoutId: Int
        get() = R.layout.activity_ad1

    override fun initData() {
        val adList = intent.getSerializableExtra(AppConfig.keyAdList())
        // A missing or wrongly typed extra becomes null through the safe cast.
        val tempAdList = adList as? ArrayList<ADInfo>
        mMixADView.setData(tempAdList)
    }

    override fun initPresenter() {
        activityComponent.inject(this)
    }

    override fun showAds(adList: List<ADInfo>?) {
        // Keeps only position 0 entries that have a non-empty path, and finishes the activity when
        // none remain.
        val tempAdList = adList?.filter { it.position == 0 && !TextUtils.isEmpty(it.path) }
        if (tempAdList != null && tempAdList.isNotEmpty()) mMixADView.setData(tempAdList as ArrayList<ADInfo>?) else finish()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch ends the ad screen, and the event is still passed on to the superclass.
        this.finish()
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        mMixADView?.stopPlayback()
    }

    override fun onPause() {
        super.onPause()
        mMixADView.pauseAd()
    }

    override fun onResume() {
        super.onResume()
        mMixADView.resumeAd()
    }
}
