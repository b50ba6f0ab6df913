/*
 * Runs one vend for a paid order, reports its result, and keeps the local product store in step
 * with pushed MQTT messages. startCheck records the channel and order, starts the vend, then polls
 * doCheck once a second. The vend goes through VendCoordinator, or gets a random simulated result
 * when the device config has isNoSerial set. The vend callbacks write the outcome into shared
 * fields (isReadResult, the success and fail lists, the error code). doCheck reads those fields,
 * reports to the server, waits mDurTime more ticks, and onFinish resets everything and tells the
 * view. startTestVend runs a separate vend that is refused while an order vend runs, and the
 * reverse also holds.
 */
package vi.com.temon.presenter

import com.google.gson.Gson
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.ext.handleResult
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.AEB
import com.syravio.temon_base.model.bean.BBABean
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.widget.LogView
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_base.model.vend.VendErrorCode
import vending.VendCoordinator
import vending.VendOutcome
import com.syravio.temon_base.helper.util.EventUtil
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import vending.VendTaskManager
import unnamed.ProtocolTags
import vi.com.temon.app.App
import vi.com.temon.contract.ProductContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class ProductPresenter
constructor(private val prefHelper: PreferencesHelperImpl,
            private val dbHelper: DBHelper,
            private val httpHelper: RetrofitHelper,
            private val mainBoardController: MainBoardController)
    : RxPresenter<ProductContract.View>(), ProductContract.Presenter {

    // Work launched in this scope runs on the main dispatcher, and because of SupervisorJob a
    // failing child does not cancel the others; detachView cancels the whole scope.
    private val vendScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Shared by order vends and test vends, and both callers handle tryVend returning false when
    // it does not start a vend. The handler shows a toast when the reply names a different channel
    // than the one sent.
    private val vendCoordinator = VendCoordinator(
        scope = vendScope,
        vendAction = mainBoardController::vend,
        onUnexpectedResponse = { receivedChannel, sentChannel ->
            ToastUtil.shortShow(App.context,"收到的货道号 $receivedChannel，发送的货道号 $sentChannel")
        }
    )

    // Result of the current order vend: 0 while waiting, 1 after springSuccess and 2 after
    // springFail. doCheck only logs progress until this leaves 0.
    private var isReadResult = 0
    private var mOrderNo: String ?= null

    // Set by a successful report response or by the third report attempt; it switches doCheck from
    // reporting to counting down to onFinish.
    private var isServerReport = false

    // reportCount counts report attempts, up to three. reportTime counts ticks since the result
    // arrived, and a report goes out whenever it is a multiple of four.
    private var reportCount = 0
    private var reportTime = 0
    // Channels that vended successfully or failed for the current order; both lists are sent in
    // the report and decide the final status.
    private val mSuccessDatas: MutableList<Channel> = ArrayList()
    private val mFailDatas: MutableList<Channel> = ArrayList()
    private var mErrorCode = 0
    // Ticks counted after reporting ends; onFinish runs when this reaches mDurTime.
    private var endTimeSecond = 0
    private var mChBean: Channel ?= null
    // True while a vend started by startTestVend is running; it blocks startCheck and any other
    // test vend.
    private var isTestVendActive = false

    companion object {
        /**
         * Number of one-second ticks doCheck waits after reporting ends before it finishes the
         * order.
         */
        private const val mDurTime = 6
    }

    // True only when a network config is stored and its isTest flag is true; a missing config
    // counts as false.
    fun isTestEnvironment(): Boolean {
        val config = prefHelper.netConfigBean
        return config?.isTest == true
    }

    // Called each second by the timer from startCheck. Worked trace, with the result already set
    // on the first tick and no server reply: reports go out at reportTime 0, 4 and 8, and the
    // third sets isServerReport. Six more ticks then pass, so onFinish runs on the fifteenth tick.
    // If a report is acknowledged, onFinish runs on the sixth tick after that.
    private fun doCheck(){
        if (isReadResult == 0){
            LogView.setText("货道${queryProduct(mChBean?.no ?: 0)?.chName ?: ""}正在出货中")
            return
        }

        // A failure wins over a success when both lists have entries; the message only feeds the
        // log line.
        var message = ""
        if (mSuccessDatas.size > 0){
            message = "出货成功"
        }
        if (mFailDatas.size > 0){
            message = "出货失败"
        }
        if (!isServerReport) {
            // Reports are spaced four ticks apart, starting with the first tick that sees a
            // result.
            if (reportTime % 4 == 0){
                LogView.setText("上报出货结果-->$message（${mChBean?.no}）")
                hanTaiResult()
                reportCount++
                if (reportCount == 3){
                    isServerReport = true
                }
            }
            reportTime++
        } else {
            endTimeSecond ++
            if (endTimeSecond >= mDurTime){
                // Final status is 2 if any channel failed, otherwise 1 if any succeeded, otherwise
                // 0; mErrorCode is passed along as the code.
                val status = if (mSuccessDatas.size > 0) 1 else 0
                val code = if (mFailDatas.size > 0) 2 else status
                onFinish(code, mErrorCode)
            }
        }
    }

    private var mCheckDisposable: Disposable?= null
    // Ignored while an earlier order check or a test vend is running. mCheckDisposable stays set
    // until onFinish clears it, so a repeated call does nothing.
    override fun startCheck(channel: Channel, orderNo: String) {
        if (mCheckDisposable != null || isTestVendActive) {
            return
        }
        mChBean = channel
        mOrderNo = orderNo
        VendTaskManager.setVending(true)
        // startVend runs before the timer starts. In simulated mode it sets the result
        // synchronously, so the first tick at 0 seconds already reports.
        startVend()
        // Ticks at once and then every second; addSubscribe ties the timer to the presenter's
        // subscriptions.
        val mCheck = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(aLong: Long) {
                        Logger.e("Vii", "ALONG=$aLong")
                        doCheck()
                    }
                })
        mCheckDisposable = mCheck
        addSubscribe(mCheck)
    }

    // Returns false without starting anything while an order check or another test vend is active,
    // or when the coordinator declines the vend. On completion the callback clears the test flag
    // and the vending state, then passes the channel, the success flag, the code and any failure
    // message to the view.
    override fun startTestVend(channelNo: Int): Boolean {
        if (mCheckDisposable != null || isTestVendActive) {
            return false
        }
        val started = vendCoordinator.tryVend(channelNo) { outcome ->
            isTestVendActive = false
            VendTaskManager.setVending(false)
            when (outcome) {
                is VendOutcome.Success -> mView?.testVendResult(channelNo, true, outcome.code, null)
                is VendOutcome.Failure -> mView?.testVendResult(
                    channelNo,
                    false,
                    outcome.code,
                    outcome.message
                )
            }
        }
        // The flags are set only after the coordinator has accepted the vend.
        if (started) {
            isTestVendActive = true
            VendTaskManager.setVending(true)
        }
        return started
    }

    // Posts the device id, both channel lists and the order number. A response sets isServerReport
    // so doCheck stops sending. An error leaves it unset, so doCheck retries on its four-tick
    // schedule until three attempts have been made.
    private fun hanTaiResult(){
        // report the vend result to the server
        val params = LinkedHashMap<String, Any?>()
        params["cid"] = App.imei
        params["successChs"] = mSuccessDatas
        params["failChs"] = mFailDatas
        params["orderNo"] = mOrderNo
        addSubscribe(httpHelper.hanTaiResult(params).async().handleResult(Unit)
                .subscribeWith(object : CommonSubscriber<Any?>(null) {
                    override fun onError(t: Throwable) {
                        super.onError(t)
                    }

                    override fun onNext(any: Any?) {
                        isServerReport = true
                    }
                }))
    }


    // Stops the timer first so doCheck cannot run on the cleared state, then cancels any pending
    // vend. It resets every per-order field so the next startCheck is accepted, and the view
    // receives the status and code last.
    private fun onFinish(status: Int, code: Int){
        mCheckDisposable?.dispose()
        mCheckDisposable = null
        vendCoordinator.cancel()
        VendTaskManager.setVending(false)
        mOrderNo = null
        mChBean = null
        mSuccessDatas.clear()
        mFailDatas.clear()
        isReadResult = 0
        isServerReport = false
        reportTime = 0
        reportCount = 0
        endTimeSecond = 0
        mErrorCode = 0

        LogView.setText("流程结束：status=$status,code=$code")
        mView?.springResult(status, code)
    }

    // Null when no product is stored for the channel number.
    private fun queryProduct(no: Int): Product? {
        return dbHelper.queryProduct(no)
    }

    // Listens for bus events while the presenter holds its subscriptions. After an error it
    // subscribes again through a fresh call, so the listener survives a failing handler.
    private fun registerEvent(){
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        registerEvent()
                    }

                    override fun onNext(eventBean: EventBean) {

                        if (eventBean.eventId === EventEnum.MQTT_DATA) {

                            val data = eventBean.`object` as String
                            val tag = eventBean.tag

                            // Device info message: parsed and stored in preferences.
                            if (tag == ProtocolTags.tagAcb) {//设备

                                val mDeviceBean = Gson().fromJson(eventBean.`object` as String, DeviceBean::class.java)
                                prefHelper.device = mDeviceBean
                            }
                            else if (tag == ProtocolTags.tagAeb) {//库存

                                // Inventory message: a non-empty list is inserted, while a missing
                                // or empty list clears all stored products. The view is then told
                                // that the inventory changed.
                                val aeb = Gson().fromJson(data, AEB::class.java)
                                val datas = aeb?.datas
                                if (datas != null){
                                    if (datas.isNotEmpty()){
                                        dbHelper.insertProducts(datas)
                                    } else {
                                        dbHelper.removeAllProduct()
                                    }
                                } else {
                                    dbHelper.removeAllProduct()
                                }

                                val mView = this@ProductPresenter.mView ?: return

                                mView.inventoryChange()

                            } else if (tag == ProtocolTags.tagBba) {//货道

                                // Channel update: copies the display, price and stock fields onto
                                // the stored product for that channel, saves it and raises a
                                // channel-change event. An unknown channel changes nothing, but
                                // the view is still notified.
                                val bbaBean = Gson().fromJson(data, BBABean::class.java)
                                bbaBean?.let {
                                    val product = dbHelper.queryProduct(it.ch)
                                    product?.let {
                                        it.chName = bbaBean.chName
                                        it.pic = bbaBean.pic
                                        it.picOut = bbaBean.picOut
                                        it.margin = bbaBean.margin
                                        it.price = bbaBean.price
                                        it.desc = bbaBean.desc
                                        it.capacity = bbaBean.capacity
                                        dbHelper.insertProduct(it)
                                        EventUtil.sendEvent(EventEnum.APP_CHANNEL_CHANGE)
                                    }
                                }

                                val mView = this@ProductPresenter.mView ?: return

                                mView.inventoryChange()

                            }
                        } else if (eventBean.eventId === EventEnum.APP_UI_UPDATE) {

                            // Refreshes the view, then publishes the current product data over
                            // MQTT.
                            val mView = this@ProductPresenter.mView

                            mView?.updateUI()

                            MqttManager.publish(MessageUtil.getProductData())
                        }

                    }
                }))
    }

    // The event listener is registered again on each attach.
    override fun attachView(view: ProductContract.View) {
        super.attachView(view)
        registerEvent()
    }

    // Cancels any running vend and its scope, then clears the test flag and the global vending
    // flag.
    override fun detachView() {
        super.detachView()
        vendCoordinator.cancel()
        vendScope.cancel()
        isTestVendActive = false
        VendTaskManager.setVending(false)
    }

    // Called with a success outcome; it records the current channel as succeeded, or only sets the
    // flag if no channel is set.
    private fun springSuccess(){

        isReadResult = 1

        mChBean?.let { mSuccessDatas.add(it) }
    }

    // Records the error code and the current channel as failed; doCheck picks this up on its next
    // tick.
    private fun springFail(code: Int){

        mErrorCode = code

        isReadResult = 2

        mChBean?.let { mFailDatas.add(it) }
    }

    private fun startVend(){
        // isNoSerial selects simulated mode, in which nothing is sent to the board.
        val out4Slot = prefHelper.configDevBean?.isNoSerial ?: false

        val chBean = mChBean
        if (out4Slot){
            if (chBean != null){
                val channel = chBean.no
                // The toast shows the channel number minus 109, padded to two digits; for example,
                // channel 112 becomes "03". The value is only displayed.
                val devId = (channel - 109).toString()
                val devDri = devId.padStart(2, '0')
                ToastUtil.shortShow(App.context,"收到的货道号 $channel，模拟发送的货道号 $devDri")
            }

            // Success or failure is chosen at random with equal odds.
            val isSuccess = Random().nextBoolean()
            if (isSuccess) {
                springSuccess()
            } else {
                val error = VendErrorCode.BOARD_REPORTED_FAILURE
                springFail(error.wireCode)
            }

        } else {
            // With no channel there is nothing to vend, so the vend fails at once with the
            // internal error code.
            if (chBean == null) {
                springFail(VendErrorCode.INTERNAL_ERROR.wireCode)
                return
            }

            val started = vendCoordinator.tryVend(chBean.no) { outcome ->
                when (outcome) {
                    is VendOutcome.Success -> springSuccess()
                    is VendOutcome.Failure -> {
                        Logger.e(
                            "ProductPresenter",
                            "Vend failed: channel=${chBean.no}, code=${outcome.code}, message=${outcome.message}"
                        )
                        springFail(outcome.code)
                    }
                }
            }

            // A declined vend is recorded as busy only when no result has been stored yet, so an
            // existing result is kept.
            if (!started && isReadResult == 0) {
                Logger.w("ProductPresenter", "Vend rejected because another vend is active")
                springFail(VendErrorCode.VEND_BUSY.wireCode)
            }
        }
    }
}
