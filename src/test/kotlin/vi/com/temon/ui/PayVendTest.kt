package vi.com.temon.ui

import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.codec.CRC16Util
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.PayDesk
import standin.PlatformStandIn
import unnamed.SystemConfig
import vi.com.temon.Launcher
import vi.com.temon.model.http.api.CommonApis
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper until [done] holds, for up to [seconds] of real time: the sandbox's clock
 * (and so Launcher.idleUntil's) runs ahead of the threads that do real work (network, board, Rx timers).
 */
internal fun waitReal(seconds: Int, done: () -> Boolean): Boolean {
    val pause = CountDownLatch(1)
    repeat(seconds * 20) {
        if (done()) return true
        Launcher.idle(50)
        pause.await(50, TimeUnit.MILLISECONDS)
    }
    return done()
}

/**
 * QR pay through the pay desk stand-in (mosquitto) stays unpaid until the desk's admin
 * call pays; then the paid channel vends on an M101J board played over a socat pty, and the
 * result shows before the pay screen closes and is reported to the platform. The home connects the
 * link and the board itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class PayVendTest {
    private val imei = "host0device0001" // the device id the launch resolves (Launcher)
    private val broker = CustomerKit.Broker().start()
    private val desk = PayDesk(broker.port, imei).start()
    private val platform = PlatformStandIn(port = 0, mqttPort = broker.port).start()
    private val urls = SystemConfig.releaseBaseUrl to SystemConfig.testBaseUrl
    private val dir = File(System.getProperty("java.io.tmpdir"), "glue-pay-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
    private val vends = mutableListOf<String>()

    @After
    fun tearDown() {
        CustomerKit.closeAll()
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        GlobalContext.get().get<MainBoardController>().release()
        desk.stop()
        platform.stop()
        SystemConfig.releaseBaseUrl = urls.first
        SystemConfig.testBaseUrl = urls.second
        broker.stop()
        socat.destroy()
        dir.deleteRecursively()
    }

    /** M101J peer: status reads answer idle, and after a vend frame (01 05 ..) "done, code 0". */
    private fun playBoard() {
        fun status(state: Int): ByteArray {
            val body = byteArrayOf(0, 3, state.toByte()) + ByteArray(15)
            return body + CRC16Util.getCrc(CRC16Util.calcCrc16(body)).chunked(2).map { it.toInt(16).toByte() }
        }
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                val buffer = ByteArray(512)
                var pending = false
                while (true) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    val chunk = (0 until n).joinToString("") { "%02X".format(buffer[it].toInt() and 0xFF) }
                    if (chunk.startsWith("0105")) { pending = true; synchronized(vends) { vends += chunk } }
                    if (chunk.startsWith("0103")) { output.write(status(if (pending) 2 else 0)); pending = false }
                }
            }
        }
    }

    @Test
    fun paidOrderVendsOnTheBoardAndShowsTheResult() {
        while (!File(boardPort).exists()) Thread.sleep(20)
        Thread(::playBoard).apply { isDaemon = true; start() }
        val koin = GlobalContext.get()
        val prefs = koin.get<BasePreferencesHelper>()
        prefs.imei = imei
        prefs.configInfoBean = ConfigInfoBean().apply { qrCodeType = 6 }
        // the API host setting points at the platform stand-in, which takes the vend report
        SystemConfig.releaseBaseUrl = CommonApis.HOST
        SystemConfig.testBaseUrl = platform.baseUrl
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = platform.baseUrl }
        prefs.mqttConnectProfile = MqttConnectProfileBean().apply {
            mqttUrl = "tcp://127.0.0.1:${broker.port}"; clientId = "dev_$imei"; username = imei; password = "pw"
            pubTopic = "temon/$imei/up"; subTopic = "temon/$imei/down"
        }
        runBlocking { koin.get<MainBoardConfigStore>().replace(MainBoardInstallation("m101j", BoardConnection(ConnectionMode.MANUAL, hostPort, null))) }
        CustomerKit.stock(1, "Cola", 150)

        // the program's start: launch self-check, then the home links up MQTT and the board
        val launch = Launcher.start().get()
        assertTrue(Launcher.idleUntil { launch.isFinishing })
        Launcher.startNext(shadowOf(launch.application).nextStartedActivity)
        val board = koin.get<MainBoardController>()
        assertTrue(waitReal(20) {
            MqttManager.getConnectionState() == MqttManager.ConnectionState.CONNECTED && board.state.value is MainBoardState.Connected
        })

        // a template sends channel 1 to the pay screen
        val pay = CustomerKit.open<PayActivity>(ARouter.getInstance().build("/main/pay").withInt("ch", 1)).get()
        val order = desk.opened.poll(10, TimeUnit.SECONDS)
        assertNotNull("no QR request reached the platform", order)
        assertTrue(waitReal(10) { pay.binding.mIvQr1.drawable != null })
        waitReal(2) { pay.isFinishing }
        assertFalse("closed while unpaid", pay.isFinishing)
        assertTrue("vended while unpaid", synchronized(vends) { vends.isEmpty() })

        assertTrue(desk.pay(order!!.orderNo))
        assertTrue(waitReal(60) { pay.isFinishing })
        assertEquals(1, synchronized(vends) { vends.size })
        val shown = ShadowToast.getLatestToast().view!!.findViewById<TextView>(com.syravio.temon_base.R.id.tv_toast_msg)
        assertEquals(pay.getString(vi.com.temon.R.string.vend_success), shown.text.toString())
        val report = platform.vendReports.single()
        assertEquals(order.orderNo, report.get("orderNo").asString)
        assertEquals(1, report.getAsJsonArray("successChs").single().asJsonObject.get("no").asInt)
    }
}
