/*
 * Drives a channel settings screen through a view contract and counts down an idle timer from 99
 * seconds, one step per second. The count is held back while mPauseTime is set or a channel test
 * runs. A channel test is a queue: testAll stores the channels, and each onTestFinished call shows
 * the next one until the queue runs out. fullProductCount publishes every product's channel detail
 * over MQTT, 300 ms apart, with a loading dialog up and the countdown paused until the last one is
 * sent. initChannel works out which channels a bank can test from the connected main board's
 * installation.
 */
package unnamed

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.ext.handleResult
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.UploadRestocking
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_set.contract.ChannelContract
import com.syravio.temon_set.model.http.SettingHttpHelper
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SettingsRepository(
    private val prefHelper: BasePreferencesHelper,
    private val dbHelper: DBHelper,
    private val httpHelper: SettingHttpHelper,
    private val mainBoardController: MainBoardController
) : RxPresenter<ChannelContract.View>(), ChannelContract.Presenter {

    /**
     * Ticks since the last reset; the view shows mCountdownTime minus this, so 40 ticks shows
     * "59s".
     */
    var mCurrentTime = 0
    var mPauseTime = false
    /**
     * Products sent so far in the current fullProductCount run, compared with the list size to
     * know when the run is done.
     */
    private var mLength = 0

    private var mCountdownTime = 99
    /**
     * Backs isBusy; allTestChannels is the test queue and allTestChannelIndex the position of the
     * next channel to show.
     */
    private var isInTest = false
    private var allTestChannels: List<Int> = emptyList()
    private var allTestChannelIndex = 0

    /**
     * Kept so that a new fullProductCount call can cancel a run that is still publishing.
     */
    private var mBHDisposable: Disposable? = null

    override fun attachView(view: ChannelContract.View) {
        super.attachView(view)
        registerEvent()
    }

    override fun startTime(i: Int) {
        super.startTime(i)
        resetIdleTimer()
        val mObservable = Flowable.interval(1, 1, TimeUnit.SECONDS)
        mObservable.async()?.let {
            addSubscribe(
                it.subscribeWith(
                    object : CommonSubscriber<Long>(null) {
                        override fun onNext(aLong: Long) {
                            // During a channel test the tick is skipped, so mCurrentTime stays put
                            // and the countdown does not advance.
                            if (!mPauseTime && !isBusy()) {
                                mCurrentTime++
                                val time = mCountdownTime - mCurrentTime
                                mView?.showTime("${time}s")
                                if (time == 0) {
                                    // 倒计时完成
                                    mView?.onTimeOver()
                                }
                            }
                        }
                    })
            )
        }

    }

    private fun registerEvent() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
            .compose(RxUtil.rxSchedulerHelper())
            .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                override fun onNext(eventBean: EventBean) {
                    when (eventBean.eventId) {
                        EventEnum.APP_CHANNEL_CHANGE -> {
                            mView?.updateChanne()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Subscribes again so that channel-change events keep reaching the view after
                    // an error ends this subscription.
                    registerEvent()
                }
            })
        )
    }

    override fun products(): List<Product> = dbHelper.queryAllProducts()

    override fun queryProduct(ch: Int): Product? = dbHelper.queryProduct(ch)

    override fun getProductsForTier(gui: Int, tier: Int): List<Product> = dbHelper.getProductsForTier(gui, tier)


    override fun fullProductCount(list: List<Product>?) {
        // Cancels any earlier run first so that two runs never publish and bump mLength at the
        // same time.
        if (mBHDisposable != null) {
            mBHDisposable?.dispose()
            unSubscribe(mBHDisposable)
            mBHDisposable = null
        }
        mView?.showLoading("数据上报中，请稍后", true, true)
        mPauseTime = true
        mLength = 0
        // A null or empty list only flashes the loading dialog and unpauses at once.
        if (list.isNullOrEmpty()) {
            mView?.hideLoading()
            mPauseTime = false
            return
        }

        mBHDisposable = Flowable.fromIterable(list)
            .map {
                // Each item waits 300 ms before it is published, so 10 products take about 3
                // seconds.
                Thread.sleep(300)
                it
            }
            .compose(RxUtil.rxSchedulerHelper())
            .subscribe {
                MqttManager.publish(
                    MessageUtil.updateChannelDetail(
                        it.ch,
                        it.capacity,
                        it.capacity,
                        it.status
                    )
                )
                mLength++
                if (mLength >= (list?.size ?: 0)) {
                    mView?.hideLoading()
                    this.mPauseTime = false
                }
            }

        addSubscribe(mBHDisposable)
    }

    override fun initChannel(gui: Int): List<Int> {
        // Any state other than Connected leaves state null, which makes the result empty.
        val state = mainBoardController.state.value as? MainBoardState.Connected
        // A missing or unreadable "boardCapacity" setting becomes null, and so does a value of 0
        // or less; null is then passed on to testChannelsForBank.
        val boardCapacity = runCatching {
            state?.installation
                ?.settings
                ?.get("boardCapacity")
                ?.asInt
        }.getOrNull()
            ?.takeIf { it > 0 }

        // The board definition is picked by the installation's driverId; if none matches, the
        // result is empty.
        val currentBoard = mainBoardController.definitions
            .firstOrNull { it.driverId == state?.installation?.driverId }

        return currentBoard
            ?.let { board ->
                val conf = state?.installation
                    ?.settings
                    ?: return emptyList()
                // gui is a 1-based bank number, so with 2 active boards a gui of 3 gives no
                // channels.
                if (gui !in 1..board.activeBoardCount(conf)) {
                    emptyList()
                } else {
                    board.channelMapping.testChannelsForBank(gui, boardCapacity)
                }
            }
            ?: emptyList()
    }


    override fun testAll(integers: List<Int>) {
        // An empty list ends any test in progress and restarts the countdown.
        if (integers.isEmpty()) {
            finishAllChannelTest()
            return
        }

        isInTest = true
        resetIdleTimer()
        // toList copies the list, so later changes to the caller's list do not touch the queue.
        allTestChannels = integers.toList()
        allTestChannelIndex = 0
        onTestFinished()
    }

    /**
     * Ignored when no test is running. For [3, 5], testAll shows 3, the next call shows 5, and the
     * call after that ends the test.
     */
    override fun onTestFinished() {
        if (!isBusy()) return
        val next = allTestChannels.getOrNull(allTestChannelIndex)
        if (next == null) {
            finishAllChannelTest()
            return
        }

        allTestChannelIndex += 1

        mView?.showChanelTest(next)
    }

    override fun restock(list: List<UploadRestocking>) {
        val params = HashMap<String, Any>()
        params["imei"] = prefHelper.imei ?: ""
        params["changeList"] = list
        // The loading dialog cannot be cancelled while the request runs; on success the view is
        // told that restocking is done.
        addSubscribe(
            httpHelper.restocking(params)
                .async()
                .handleResult(Unit)
                .showLoading("补货中...", false, false)
                .subscribeWith(object : CommonSubscriber<Unit>(mView) {
                    override fun onNext(any: Unit?) {
                        mView?.restockingDone()
                    }
                })
        )
    }

    /**
     * True only between testAll and the end of the queue; it gates both the timer tick and
     * onTestFinished.
     */
    override fun isBusy(): Boolean = isInTest

    /**
     * Restarts the countdown at its full value; it runs on startTime, on testAll and when a test
     * ends.
     */
    fun resetIdleTimer() {
        mCurrentTime = 0
        mView?.showTime("${mCountdownTime}s")
    }

    /**
     * Clears all test state and restarts the countdown, so idle time is counted from the end of
     * the test.
     */
    private fun finishAllChannelTest() {
        isInTest = false
        resetIdleTimer()
        allTestChannels = emptyList()
        allTestChannelIndex = 0
    }

    /** Shows the view's loading dialog while the request runs and hides it when it ends. */
    private fun <T> Flowable<T>.showLoading(message: String, cancelable: Boolean, cancelOutside: Boolean): Flowable<T> =
        doOnSubscribe { mView?.showLoading(message, cancelable, cancelOutside) }.doFinally { mView?.hideLoading() }
}
