/*
 * Runs a countdown and, when it ends, asks the view to recover the app; it also reacts to a pushed
 * device-open message. Each tick of startTime shows the seconds left, from REST_TIME down to zero.
 * At zero it increments a stored restart counter and chooses between restarting the serial port
 * and restarting the app. The event listener is registered on attach and registers itself again
 * after an error.
 */
package vi.com.temon.presenter

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.AFA
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.db.DBHelper
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import unnamed.ProtocolTags
import vi.com.temon.contract.TipContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class TipPresenter
constructor(private val prefHelper: PreferencesHelperImpl,
            private val dbHelper: DBHelper,
            private val httpHelper: RetrofitHelper)
    : RxPresenter<TipContract.View>(), TipContract.Presenter {

    // The current countdown subscription; startTime replaces it.
    var timeDisposable: Disposable? = null
    // Countdown length in seconds.
    private val REST_TIME = 500
    private fun registerEvent(){
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        registerEvent()
                    }
                    override fun onNext(eventBean: EventBean) {

                        // Only an MQTT message with the matching tag and status 1 triggers
                        // deviceOpen; other statuses are ignored.
                        if (eventBean.eventId== EventEnum.MQTT_DATA){
                            if (eventBean.tag == ProtocolTags.tagAfa){
                                val afaBean = Gson().fromJson(eventBean.`object` as String, AFA::class.java)
                                val status = afaBean.status

                                if (status == 1){
                                    mView?.deviceOpen()
                                }
                            }
                        }
                    }
                }))
    }

    override fun attachView(view: TipContract.View) {
        super.attachView(view)
        registerEvent()
    }

    // Disposes any earlier timer first so two countdowns never run together.
    override fun startTime() {
        if (timeDisposable != null){
            timeDisposable?.dispose()
            timeDisposable = null
        }
        timeDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .compose(RxUtil.rxSchedulerHelper())
                .map { aLong ->
                    REST_TIME - aLong
                }
                .subscribe({ aLong ->
                    mView?.showTime(aLong)

                    // At zero the timer is disposed, so recovery runs once per countdown.
                    if (aLong == 0L){
                        timeDisposable?.dispose()

                        //恢复应用
                        val count = prefHelper.restartAppCount
                        prefHelper.restartAppCount = count + 1

                        // Uses the count from before the increment. Counts 3, 6 and 9 restart the
                        // serial port, while 0, 1, 2, 4 and the rest restart the app.
                        if (count != 0 && count % 3 == 0){
                            //重启串口
                            mView?.onRestartSerial()
                        } else {
                            mView?.onRestartApp("tip_auto_recovery")
                        }

                    }
                }, {
                    //NO exception
                })
        addSubscribe(timeDisposable!!)
    }


}
