/*
 * Feeds the ad screen. On attach it listens on the app event bus for MQTT data events. For
 * ad-tagged messages it parses the JSON payload into ADS, updates the shared AdStore and shows the
 * store's current ads. A separate ticker started by startTime pushes the formatted current time to
 * the view once per second.
 */
package vi.com.temon.presenter

import ads.AdStore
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
import config.MqttTags
import io.reactivex.Flowable
import vi.com.temon.contract.ADContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl
import java.util.concurrent.TimeUnit

class ADPresenter(
    private val prefHelper: PreferencesHelperImpl,
    private val dbHelper: DBHelper,
    private val httpHelper: RetrofitHelper
) : RxPresenter<ADContract.View>(), ADContract.Presenter {

    override fun attachView(view: ADContract.View) {
        super.attachView(view)
        registerEvent()
    }

    /**
     * 注册事件
     */
    private fun registerEvent() {
        addSubscribe(
            RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    // Resubscribing on error keeps the presenter listening, since a Flowable that
                    // has signalled an error delivers no further events.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        registerEvent()
                    }

                    override fun onNext(bean: EventBean) {
                        if (bean.eventId == EventEnum.MQTT_DATA) {
                            // The MQTT payload is expected to be a JSON string.
                            val obj = bean.`object` as String
                            when (bean.tag) {
                                // Record-tag messages are ignored on purpose, and messages with
                                // any other tag fall through with no action.
                                MqttTags.recordTag() -> {
                                    // 此类消息不做处理
                                }
                                MqttTags.adsTag() -> {
                                    // The view gets AdStore.current() rather than the parsed list,
                                    // so it shows whatever the store holds after the update.
                                    val ads = Gson().fromJson(obj, ADS::class.java)
                                    AdStore.update(ads.data)
                                    mView?.showAds(AdStore.current())
                                }
                            }
                        }

                    }

                })
        )
    }

    override fun getDeviceBean(): DeviceBean? {
        return prefHelper.getDevice()
    }

    /**
     * 开启定时任务
     */
    override fun startTime(code: Int) {
        super.startTime(code)
        // An initial delay of 0 shows the time at once, then once per second.
        addSubscribe(
            Flowable.interval(0, 1, TimeUnit.SECONDS)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    // The tick count is ignored; each tick only reformats and shows the current
                    // date.
                    override fun onNext(t: Long?) {
                        mView?.showTime(DateUtil.getCurrentDateMain())
                    }

                })
        )
    }

}
