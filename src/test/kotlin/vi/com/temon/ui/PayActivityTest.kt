package vi.com.temon.ui

import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import standin.PayDesk
import vi.com.temon.Launcher
import vi.com.temon.R
import java.util.concurrent.TimeUnit

/** QR pay through the platform's pay desk over a real broker: unpaid until the desk's admin call pays its own order. */
@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    private val imei = "860000000000512"
    private val broker = CustomerKit.Broker()
    private lateinit var desk: PayDesk

    @Before
    fun setUp() {
        broker.start()
        desk = PayDesk(broker.port, imei).start()
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        prefs.imei = imei
        prefs.configInfoBean = ConfigInfoBean().apply { qrCodeType = 6 }
        prefs.mqttConnectProfile = MqttConnectProfileBean().apply {
            mqttUrl = "tcp://127.0.0.1:${broker.port}"; clientId = "dev_$imei"; username = imei; password = "pw"
            pubTopic = "temon/$imei/up"; subTopic = "temon/$imei/down"
        }
        GlobalContext.get().get<DBHelper>().insertProduct(Product().apply { ch = 12; productId = 7; margin = 3; price = 150; name = "Cola" })
        var connected = false
        val sub = RxBus.toFlowable(EventBean::class.java).subscribe { if (it.eventId == EventEnum.MQTT_CONNECT) connected = true }
        MqttManager.connect()
        assertTrue(Launcher.idleUntil { connected })
        sub.dispose()
    }

    @After
    fun tearDown() {
        CustomerKit.closeAll()
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        desk.stop()
        broker.stop()
    }

    @Test
    fun staysUnpaidUntilThePlatformReportsPaymentThenVends() {
        // a Water order left unpaid: its pay result later must not vend the next screen's channel
        CustomerKit.stock(11, "Water", 200)
        val left = CustomerKit.open<PayActivity>(ARouter.getInstance().build("/main/pay").withInt("ch", 11)).get()
        val water = desk.opened.poll(10, TimeUnit.SECONDS)!!
        assertTrue(Launcher.idleUntil { left.binding.mIvQr1.drawable != null })
        CustomerKit.closeAll()
        val pay = CustomerKit.open<PayActivity>(ARouter.getInstance().build("/main/pay").withInt("ch", 12)).get()
        val order = desk.opened.poll(10, TimeUnit.SECONDS)
        assertNotNull("no QR request reached the platform", order)
        assertEquals(listOf(12), order!!.channels)
        assertTrue(Launcher.idleUntil { pay.binding.mIvQr1.drawable != null })
        assertEquals("Cola", pay.binding.mTvName.text.toString())
        Launcher.idleUntil(1500) { pay.isFinishing }
        assertFalse("closed while unpaid", pay.isFinishing)
        assertTrue(desk.pay(water.orderNo))
        assertFalse("another order's result vended", waitReal(2) { pay.binding.mTvCancel.visibility == View.GONE })
        assertTrue(desk.pay(order.orderNo))
        // paid: the vend engine takes the channel (PayVendTest follows it to the board and the result)
        assertTrue(Launcher.idleUntil { vending.VendTaskManager.isVending() })
    }

    @Test
    fun anEmptyChannelAsksForNoPaymentCodeAndStillCountsDown() {
        CustomerKit.stock(13, "Tea", 300, margin = 0)
        val pay = CustomerKit.open<PayActivity>(ARouter.getInstance().build("/main/pay").withInt("ch", 13)).get()
        assertTrue(Launcher.idleUntil { pay.binding.mTvCancel.text.toString() == pay.getString(R.string.remaining_seconds, 49) })
        assertNull("a payment code was asked for an empty channel", desk.opened.poll(2, TimeUnit.SECONDS))
    }
}
