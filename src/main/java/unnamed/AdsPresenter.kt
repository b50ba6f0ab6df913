/*
 * Receives ad data from the event bus and forwards it to the attached view, and pushes the current
 * date string to that view once a second. attachView starts the event subscription. Each MQTT_DATA
 * event tagged tagAdsb carries a JSON string that Gson decodes into ADS. Its data is stored in the
 * AdsHolder singleton, and the view is then given the holder's contents. Both subscriptions are
 * registered through addSubscribe, so the RxPresenter base keeps track of them.
 */
package unnamed

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.ADS
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.db.DBHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class AdsPresenter(
    val prefHelper: PreferencesHelperImpl,
    val dbHelper: DBHelper,
    val httpHelper: RetrofitHelper
) : RxPresenter<AdListView>() {

    override fun attachView(view: AdListView) {
        // The super call runs first so the view is attached before any bus events can be delivered
        // to mView.
        super.attachView(view)
        subscribeEvents()
    }

    fun getDevice(): DeviceBean? {
        return prefHelper.device
    }

    fun subscribeEvents() {
        addSubscribe(
            RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    override fun onNext(t: EventBean) {
                        when (t.eventId) {
                            EventEnum.MQTT_DATA -> {
                                // The payload is cast to String before the tag is checked, so
                                // every MQTT_DATA event must carry a String object.
                                val mediaAdBean: String = t.`object` as String
                                when (t.tag) {
                                    ProtocolTags.tagAcb -> {
                                        // no action for this tag
                                    }

                                    ProtocolTags.tagAdsb -> {
                                        mediaAdBean.let {
                                            val ads =
                                                Gson().fromJson(it, ADS::class.java)
                                            AdsHolder.instance.setData(ads.data)
                                            // The view reads its data back from the holder instead
                                            // of using ads.data directly, so it sees whatever
                                            // AdsHolder keeps after setData.
                                            mView?.showAds(AdsHolder.instance.getData())
                                        }
                                    }
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // An errored subscriber receives no further events. A new subscription is
                        // therefore added to keep listening, and each error registers one more
                        // subscription.
                        subscribeEvents()
                    }
                })
        )
    }

    override fun startTime(period: Int) {
        super.startTime(period)
        // The initial delay of 0 makes the first tick fire at once, then once per second. The
        // period argument goes only to the base class and does not affect this interval.
        addSubscribe(Flowable.interval(0, 1, TimeUnit.SECONDS)
            .compose(RxUtil.rxSchedulerHelper())
            .subscribeWith(object : CommonSubscriber<Long>(null) {
                override fun onNext(i: Long) {
                    showCurrentTime((i as Number).toLong())
                }

                private fun showCurrentTime(i: Long) {
                    // The tick count is ignored; each tick sends a freshly formatted current date
                    // from DateUtil.
                    mView?.showTime(DateUtil.getCurrentDateMain())
                }
            })
        )
    }

}
