/*
 * Full-screen picture viewer that pages through image strings from the launching intent and closes
 * itself after a countdown. initEventAndData first reads a comma-separated string, then a string
 * list with a start index; when both are present the list is set up second and its adapter
 * replaces the first. Each setup stores the picture count that onPageSelected uses for the page
 * label. The countdown Disposable is kept so onDestroy can stop it.
 */
package vi.com.temon.ui

import android.text.TextUtils

import androidx.viewpager.widget.ViewPager

import com.syravio.temon_base.base.SimpleActivity
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxUtil

import java.util.concurrent.TimeUnit

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import unnamed.SystemConfig

import vi.com.temon.R
import vi.com.temon.databinding.ActivityShowPicBinding
import vi.com.temon.ui.adapter.ShowBigPicAdapter

class ShowPicActivity : SimpleActivity<ActivityShowPicBinding>(), ViewPager.OnPageChangeListener {

    /**
     * Null when the intent carries no list extra.
     */
    private var mPics: List<String>? = ArrayList()

    private var mDisposable: Disposable? = null
    private var picrAdapter: ShowBigPicAdapter? = null

    /**
     * Total shown in the page label; set by each initViewPage call.
     */
    private var mSize: Int = 0
    private var imgStrs: String? = null


    private fun initViewPage(data: List<String>, showIndex: Int) {
        // The page count is the number of pictures the pager shows.
        mSize = data.size
        binding.tvPageindex.text =
            getString(R.string.vii_lib_show_pic_at_page, 1, mSize)
        picrAdapter = ShowBigPicAdapter(this, data)
        binding.viewpager.adapter = picrAdapter
        binding.viewpager.setOnPageChangeListener(this)
        // showIndex is used as given; onPageSelected then keeps the label at position + 1 of
        // mSize.
        binding.viewpager.currentItem = showIndex
    }

    // Counts down from PAY_TIME seconds and closes the screen at zero
    private fun showRestTime() {
        // interval emits 0, 1, 2 and so on each second from now; take(21) with PAY_TIME 20 maps
        // them to 20 down to 0, so the label reads 20s first and finish runs on the 0s tick.
        mDisposable =
            Flowable.interval(0, 1, TimeUnit.SECONDS)
                .take((PAY_TIME + 1).toLong())
                .map { number -> PAY_TIME - number }
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<Long?>(null) {
                    override fun onNext(aLong: Long?) {
                        binding.tvTime.text = aLong!!.toString() + "s"
                        if (aLong == 0L) {
                            finish()
                        }
                    }
                })
    }

    override fun getViewBinding(): ActivityShowPicBinding =
        ActivityShowPicBinding.inflate(layoutInflater)
    override fun initEventAndData() {
        imgStrs = intent.getStringExtra(SystemConfig.showBigPicKey)
        if (!TextUtils.isEmpty(imgStrs)) {
            // For "a,,b," the split gives a, empty, b, empty; dropLastWhile removes the trailing
            // empty and the loop below skips the inner one, leaving a and b.
            val imgs = imgStrs!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            if (imgs.toTypedArray().size > 0) {
                val strings: MutableList<String> = ArrayList()
                for (i in imgs.indices) {
                    if (!TextUtils.isEmpty(imgs[i])) {
                        strings.add(imgs[i])
                    }
                }
                initViewPage(strings, 0)
            }
        }
        //选中的
        mPics = intent.getStringArrayListExtra(SystemConfig.showBigPicListKey)
        if (mPics != null && mPics!!.size > 0) {
            // The start page defaults to 0 when the intent has no index.
            val showIndex = intent.getIntExtra(SystemConfig.showBigPicIndexKey, 0)
            initViewPage(mPics!!, showIndex)
        }
        showRestTime()
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        binding.tvPageindex.text =
            getString(R.string.vii_lib_show_pic_at_page, position + 1, mSize)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the countdown from ticking after the screen is destroyed.
        if (mDisposable != null) {
            mDisposable!!.dispose()
        }
    }

    companion object {
        /**
         * Countdown length in seconds.
         */
        private val PAY_TIME = 20
    }
}
