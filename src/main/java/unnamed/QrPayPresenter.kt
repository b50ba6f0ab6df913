/*
 * Drives a QR payment screen: once a view is attached it listens on the event bus for MQTT data.
 * AAB replies become a QR code on the view, and an AAC or CHS pay result is forwarded only for an
 * order first seen in an AAB reply. An AAD message reports a product margin error instead. A
 * separate one-second countdown shows the remaining time and signals time-out at zero. The config
 * and product getters only read from the preferences and database helpers.
 */
package unnamed

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.AAB
import com.syravio.temon_base.model.bean.AAC
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class QrPayPresenter(
    val preferences: PreferencesHelperImpl,
    val db: DBHelper,
    val httpClient : RetrofitHelper,
) : RxPresenter<QrPayView>() {

    /**
     * Every attach starts another bus subscription, so events reach the view only after it is set.
     */
    override fun attachView(view: QrPayView) {
        super.attachView(view)
        subscribeBus()
    }
    fun getConfigInfo(): ConfigInfoBean? = preferences.configInfoBean
    /**
     * Unlike the other getters, this one throws when no show config is stored, because of the
     * non-null assertion.
     */
    fun getConfigShow(): ConfigShowBean = preferences.configShowBean!!
    fun getConfigUi(): ConfigUI? = preferences.configUI
    fun findProduct(ch: Int): Product? = db.queryProduct(ch)

    /** Orders this screen asked for (their AAB replies) whose pay result has not been passed on. */
    private val openOrders = mutableSetOf<String>()


    private fun subscribeBus() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java).compose(RxUtil.rxSchedulerHelper<EventBean>())
            .subscribeWith(object : CommonSubscriber<EventBean>(null) {

                override fun onNext(eventBean: EventBean) {
                    when (eventBean.eventId) {
                        EventEnum.MQTT_DATA -> {
                            // The payload must be the JSON text as a String; the cast fails for
                            // any other object.
                            val objectBuffer = eventBean.`object` as String
                            val tag = eventBean.tag
                            when (tag) {
                                ProtocolTags.TAG_AAB -> {
                                    val payQr = Gson().fromJson(objectBuffer, AAB::class.java)
                                    // A reply without an order number is not recorded, so no pay
                                    // result for it can reach the view.
                                    payQr.orderNo?.let(openOrders::add)
                                    mView?.setQRCode(payQr)
                                }

                                // AAC and CHS payloads share the AAC shape; only payResult 1 of an
                                // order this screen asked for reaches the view, and only once.
                                ProtocolTags.TAG_AAC, ProtocolTags.TAG_CHS -> {
                                    val mResult =
                                        Gson().fromJson(objectBuffer, AAC::class.java)
                                    val payResult = mResult.payResult
                                    // remove is true only the first time, so a repeated result, or
                                    // an AAC and a CHS for one order, notifies once; a null order
                                    // number is never in the set, so the assertion below cannot
                                    // fail.
                                    if (payResult == 1 && openOrders.remove(mResult.orderNo)) {
                                        mView?.onPayBack(mResult.orderNo!!)
                                    }
                                }

                                ProtocolTags.TAG_AAD -> {
                                    mView?.productMarginError()
                                }
                            }
                        }

                        else -> {

                        }
                    }
                }

                // 出错后重新订阅事件总线
                override fun onError(e: Throwable) {
                    super.onError(e)
                    // The failed subscription has ended, and a fresh one keeps events flowing to
                    // the view.
                    subscribeBus()
                }
            }))
    }

    override fun startTime(seconds: Int) {
        countdown = seconds
        // Cancels any running countdown, so only one timer drives the view.
        unSubscribe(timerSubscription)
        // take yields seconds + 1 ticks down to zero: for seconds = 3, ticks 0..3 map to 3, 2, 1,
        // 0, and the first is emitted at once.
        timerSubscription =
            Flowable.interval(0L, 1L, TimeUnit.SECONDS).take(countdown + 1L).map { t ->
                countdown - t
            }.compose(RxUtil.rxSchedulerHelper<Long>()).subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(aLong: Long?) {
                        mView?.showTime(App.getInstance().getString(R.string.remaining_seconds, aLong ?: 0L))
                        if (aLong == 0L) mView?.onTimeOver()
                    }
                })
        addSubscribe(timerSubscription!!)
    }

    var timerSubscription: Disposable? = null
    /**
     * Seconds at the start of the current countdown; startTime overwrites this default of 50.
     */
    var countdown = 50

}
