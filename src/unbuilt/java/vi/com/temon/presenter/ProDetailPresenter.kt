/*
 * Backs the product-detail screen. Once a view is attached, the presenter listens on RxBus for
 * MQTT data events and turns each one, by its tag, into a QR-code, payment-result or product-error
 * call on the view. Configuration, UI settings and device data are read from and written to the
 * preferences helper, and product rows come from the database helper. startTime runs a single
 * countdown whose values are shown as text and which tells the view when the value reaches zero;
 * calling it again replaces the running countdown.
 */
package vi.com.temon.presenter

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
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper

import i3.b_2

import io.reactivex.f_2

import java.util.concurrent.TimeUnit

import v2.d_2

import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.contract.ProDetailContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class ProDetailPresenter(private val prefHelper: PreferencesHelperImpl, private val dbHelper: DBHelper,
                         private val httpHelper: RetrofitHelper) : RxPresenter<ProDetailContract.View>(),
        ProDetailContract.Presenter {

    /**
     * Starting value for the countdown, replaced by each startTime call.
     */
    private var mPayTime = 50

    /**
     * Holds the running countdown so that a later startTime can dispose of it before starting a
     * new one.
     */
    private var disposableCountDown: b_2? = null
    private var disposableRead: b_2? = null

    /**
     * Called from attachView; routes bus events to the view for as long as the subscription lives.
     */
    private fun registerEvent() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
                .f(RxUtil.rxSchedulerHelper())
                .N(object : CommonSubscriber<EventBean>(null) {
                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        // An error ends the subscription, so a fresh one is registered to keep
                        // receiving events.
                        registerEvent()
                    }

                    override fun onNext(event: EventBean) {
                        if (event.eventId == EventEnum.MQTT_DATA) {
                            // The payload is a JSON string, and the tag decides which bean it is
                            // parsed into.
                            val data = event.`object` as String
                            val tag = event.tag
                            if (tag == d_2.b()) {//下单成功获取二维码
                                val aab = Gson().fromJson(data, AAB::class.java)
                                mView?.setQRCode(aab)
                            } else if (tag == d_2.c() || tag == d_2.u()) {//支付结果
                                val aac = Gson().fromJson(data, AAC::class.java)
                                // Only a payResult of 1 reaches the view; other values are
                                // dropped, and a null order number is passed on as an empty
                                // string.
                                if (aac.payResult == 1) {
                                    mView?.onPayBack(aac.orderNo ?: "")
                                }
                            } else if (tag == d_2.d()) {//看平台是否返回商品异常
                                mView?.productMarginError()
                            }
                        }
                    }
                }))
    }

    override fun attachView(view: ProDetailContract.View) {
        super.attachView(view)
        registerEvent()
    }

    override var configInfoBean: ConfigInfoBean?
        get() = prefHelper.getConfigInfoBean()
        set(value) {
            prefHelper.setConfigInfoBean(value)
        }

    /**
     * The non-null assertion throws a NullPointerException when preferences hold no show bean, so
     * one must be stored before this is called.
     */
    override fun getConfigShowBean(): ConfigShowBean {
        return prefHelper.getConfigShowBean()!!
    }

    override fun getDeviceBean(): DeviceBean? {
        return prefHelper.getDevice()
    }

    override var configUI: ConfigUI?
        get() = prefHelper.getConfigUI()
        set(value) {
            prefHelper.setConfigUI(value)
        }

    override fun queryProduct(ch: Int): Product? {
        return dbHelper.queryProduct(ch)
    }

    override fun startTime(payTime: Int) {
        this.mPayTime = payTime
        // Disposes of any earlier countdown so that repeated calls do not leave two timers
        // updating the view.
        unSubscribe(disposableCountDown)
        // Each emitted count n is mapped to mPayTime - n. With payTime 50, count 0 shows 50 and
        // count 50 shows 0, which also calls onTimeOver. A null value is displayed as 0.
        disposableCountDown = f_2.u(0, 1, TimeUnit.SECONDS)
                .x { aLong -> mPayTime - aLong }
                .f(RxUtil.rxSchedulerHelper())
                .N(object : CommonSubscriber<Long>(null) {
                    override fun onNext(aLong: Long?) {
                        mView?.showTime(App.instance.getString(R.string.count_down, aLong ?: 0L))
                        if (aLong != null && aLong == 0L) {
                            mView?.onTimeOver()
                        }
                    }
                })
        addSubscribe(disposableCountDown)

    }
}
