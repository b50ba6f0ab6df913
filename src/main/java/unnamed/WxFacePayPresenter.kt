package unnamed

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.AAB
import com.syravio.temon_base.model.bean.AAC
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.model.prefs.PreferencesHelperImpl

/**
 * Presenter of the WeChat face-pay screen: the same MQTT pay flow as [QrPayPresenter] (QR reply,
 * pay result, stock error) plus UI-config changes, and the on-screen countdown.
 */
class WxFacePayPresenter(
    val preferences: PreferencesHelperImpl,
    val db: DBHelper,
) : RxPresenter<WxFacePayView>() {

    private var timerSubscription: Disposable? = null

    /** Orders this screen asked for (their AAB replies) whose pay result has not been passed on. */
    private val openOrders = mutableSetOf<String>()

    override fun attachView(view: WxFacePayView) {
        super.attachView(view)
        subscribeBus()
    }

    fun getProduct(ch: Int): Product? = db.queryProduct(ch)
    fun getDeviceInfo(): DeviceBean? = preferences.device
    fun getConfigInfo(): ConfigInfoBean? = preferences.configInfoBean
    fun getConfigUi(): ConfigUI? = preferences.configUI

    private fun subscribeBus() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java).compose(RxUtil.rxSchedulerHelper<EventBean>())
            .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                override fun onNext(eventBean: EventBean) {
                    if (eventBean.eventId != EventEnum.MQTT_DATA) return
                    val json = eventBean.`object` as String
                    when (eventBean.tag) {
                        ProtocolTags.TAG_AAB -> Gson().fromJson(json, AAB::class.java).let { aab ->
                            aab.orderNo?.let(openOrders::add)
                            mView?.setQRCode(aab)
                        }
                        ProtocolTags.TAG_AAC, ProtocolTags.TAG_CHS -> {
                            val result = Gson().fromJson(json, AAC::class.java)
                            // Only a paid result of an order this screen asked for reaches the view, and only once.
                            if (result.payResult == 1 && openOrders.remove(result.orderNo)) {
                                mView?.onPayBack(result.orderNo!!)
                            }
                        }
                        ProtocolTags.TAG_AAD -> mView?.productMarginError()
                        ProtocolTags.TAG_PUI -> mView?.onUiConfigChanged()
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    subscribeBus()
                }
            }))
    }

    /** Shows seconds, seconds-1, … 0 once a second and calls onTimeOver at 0. */
    override fun startTime(time: Int) {
        unSubscribe(timerSubscription)
        timerSubscription = Flowable.interval(0L, 1L, TimeUnit.SECONDS).map { t -> time - t }
            .takeUntil { t -> t <= 0L }
            .compose(RxUtil.rxSchedulerHelper<Long>())
            .subscribeWith(object : CommonSubscriber<Long>(null) {
                override fun onNext(left: Long) {
                    mView?.showTime(App.getInstance().getString(R.string.remaining_seconds, left))
                    if (left == 0L) mView?.onTimeOver()
                }
            })
        addSubscribe(timerSubscription)
    }
}
