/*
 * Full-screen picture viewer that closes itself after a fixed countdown. initData takes pictures
 * from a comma-separated string extra or a string list extra. When both are present the list is
 * set up second, so its adapter, page count and start position win. The "current/total" label
 * follows pageCount, while startCountdown ticks a seconds label on the main thread and finishes
 * the activity at zero.
 */
package vi.com.temon.ui.main

import android.text.TextUtils
import androidx.viewpager.widget.ViewPager
import d5.AppConfig
import e5.BaseSimpleActivity
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import j5.SimpleObserver
import kotlinx.android.synthetic.main.activity_show_pic.*
import l5.ThreadUtils
import r5.PicPagerAdapter
import vi.com.temon.R
import java.util.concurrent.TimeUnit

class ShowPicActivity : BaseSimpleActivity(), ViewPager.OnPageChangeListener {

    /**
     * Holds the list extra; it stays null when the intent carries none.
     */
    private var picList: List<String>? = ArrayList()

    private var picsString: String? = null

    private var pagerAdapter: PicPagerAdapter? = null

    private var countdownDisposable: Disposable? = null

    /**
     * Total shown in the page label; it is set before setupViewPager so the first label reads
     * 1/pageCount.
     */
    private var pageCount = 0
    override val layoutRes: Int = R.layout.activity_show_pic

    override fun initData() {
        picsString = intent.getStringExtra(AppConfig.extraPics())
        if (!TextUtils.isEmpty(picsString)) {
            // Comma-separated paths. For example "a,b," splits to [a, b], because trailing empty
            // entries are dropped. pageCount counts only the non-blank entries shown.
            val pics = picsString!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (pics.isNotEmpty()) {
                val list = ArrayList<String>()
                for (i in pics.indices) {
                    if (!TextUtils.isEmpty(pics[i])) {
                        list.add(pics[i])
                    }
                }
                pageCount = list.size
                setupViewPager(list, 0)
            }
        }

        val intent = intent
        picList = intent.getStringArrayListExtra(AppConfig.extraPicList())
        if (picList != null && picList!!.isNotEmpty()) {
            pageCount = picList!!.size
            // Start page for the list source; the string source always starts at page 0.
            val viewPos = intent.getIntExtra(AppConfig.extraPicPosition(), 0)
            setupViewPager(picList!!, viewPos)
        }

        startCountdown()
    }

    private fun setupViewPager(picList: List<String>, viewPos: Int) {
        tv_pageindex.text = "1/$pageCount"
        pagerAdapter = PicPagerAdapter(this, picList)
        viewpager.adapter = pagerAdapter
        // The listener is attached before currentItem is set, so a move to a non-zero viewPos
        // reaches onPageSelected and relabels the page.
        viewpager.setOnPageChangeListener(this)
        viewpager.currentItem = viewPos
    }

    private fun startCountdown() {
        // interval emits 0, 1, 2 and so on, one second apart from time zero. take(21) and the map
        // turn that into 20, 19 ... 0, so the label starts at 20s and the screen closes about 20
        // seconds later.
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .take((COUNTDOWN_SECONDS + 1).toLong())//设置倒计时秒数
                .map { aLong ->
                    //由于interval默认从0开始，所以需要进行转换
                    COUNTDOWN_SECONDS - aLong!!
                }
                .observeOn(ThreadUtils.mainScheduler())
                .subscribeWith(object : SimpleObserver<Long>(null) {
                    override fun onNext(aLong: Long?) {
                        tv_time.text = "${aLong!!}" + "s"
                        if (aLong == 0L) {
                            finish()
                        }
                    }
                })
    }

    override fun onPageScrolled(i: Int, v: Float, i1: Int) {

    }

    override fun onPageScrollStateChanged(i: Int) {

    }

    override fun onPageSelected(pos: Int) {
        // Pages are zero-based, so the second of five pages arrives as pos 1 and reads 2/5.
        tv_pageindex.text = (pos + 1).toString() + "/" + pageCount
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops further ticks, so no label update or finish call runs after destruction.
        countdownDisposable?.dispose()
    }

    companion object {

        /**
         * 显示图片倒数秒数
         */
        private val COUNTDOWN_SECONDS = 20
    }
}
