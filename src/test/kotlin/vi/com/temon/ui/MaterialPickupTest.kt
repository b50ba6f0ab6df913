package vi.com.temon.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.codec.CRC16Util
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.PlatformStandIn
import unnamed.MaterialPickupManager
import unnamed.SystemConfig
import vi.com.temon.Launcher
import vi.com.temon.R
import vi.com.temon.model.db.MaterialPickupTaskDao
import vi.com.temon.model.db.MaterialPickupTaskEntity
import vi.com.temon.model.http.api.CommonApis
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A pickup code typed at the machine goes to the platform, which dispatches the task over MQTT
 * (mosquitto); each item vends on an M101J board played over a socat pty, the results are stored,
 * shown on the result screen and reported (signed) back to the platform.
 */
@RunWith(RobolectricTestRunner::class)
class MaterialPickupTest {
    companion object {
        const val IMEI = "860000000000113"
        private val mqttPort = ServerSocket(0).use { it.localPort }
        private val platform by lazy { PlatformStandIn(port = 0, mqttPort = mqttPort).start() }
        private fun hex(vararg b: Int) = b.joinToString("") { "%02X".format(it and 0xFF) }
        private fun status(state: Int, code: Int): String {
            val body = hex(0, 3, state, 0, code, *IntArray(13))
            return body + CRC16Util.getCrc(CRC16Util.calcCrc16(body.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        }
    }

    private val dir = File(System.getProperty("java.io.tmpdir"), "pickup-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private lateinit var socat: Process
    private lateinit var broker: Process
    private val vends = mutableListOf<String>()
    private val urls = SystemConfig.releaseBaseUrl to SystemConfig.testBaseUrl

    @Before
    fun setUp() {
        val conf = File(dir, "mosquitto.conf").apply { writeText("listener $mqttPort 127.0.0.1\nallow_anonymous true\n") }
        broker = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val end = System.currentTimeMillis() + 10_000
        while (!(File(boardPort).exists() && runCatching { Socket("127.0.0.1", mqttPort).close() }.isSuccess)) {
            check(System.currentTimeMillis() < end) { "socat/mosquitto did not start" }
            Thread.sleep(50)
        }
        Thread(::playBoard).apply { isDaemon = true; start() }
    }

    @After
    fun tearDown() {
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        GlobalContext.get().get<MainBoardController>().release()
        socat.destroy()
        broker.destroy()
        broker.waitFor(5, TimeUnit.SECONDS)
        dir.deleteRecursively()
        SystemConfig.releaseBaseUrl = urls.first
        SystemConfig.testBaseUrl = urls.second
    }

    /** M101J peer: a vend frame (01 05 ..) is remembered; the next status read reports the first vend done and later ones failed (motor code 2). */
    private fun playBoard() {
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                val buffer = ByteArray(512)
                var pending: String? = null
                while (true) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    val chunk = (0 until n).joinToString("") { "%02X".format(buffer[it].toInt() and 0xFF) }
                    if (chunk.startsWith("0105")) { pending = chunk; synchronized(vends) { vends.add(chunk) } }
                    if (chunk.startsWith("0103")) {
                        val vend = pending
                        pending = null
                        val reply = when {
                            vend == null -> status(0, 0)
                            synchronized(vends) { vends.indexOf(vend) == 0 } -> status(2, 0)
                            else -> status(2, 2)
                        }
                        output.write(reply.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                    }
                }
            }
        }
    }

    @Test
    fun pickupDispatchedOverMqttVendsStoresShowsAndReports() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val koin = GlobalContext.get()
        val prefs = koin.get<BasePreferencesHelper>()
        // the API host setting points at the platform stand-in on this machine
        SystemConfig.releaseBaseUrl = CommonApis.HOST
        SystemConfig.testBaseUrl = platform.baseUrl
        prefs.netConfigBean = ConfigNetBean().apply { apiIp = platform.baseUrl }
        prefs.imei = IMEI
        platform.registerDevice(IMEI)
        platform.resetDelivery(IMEI)
        platform.addPickupCode("4321", listOf(
            PlatformStandIn.PickupItem("M-1", "手套", "1", 2), PlatformStandIn.PickupItem("M-2", "口罩", "2", 3)))

        // the home presenter's part: link up, connect the board, hand MATERIAL_PICKUP downlinks on
        val home = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val manager = koin.get<MaterialPickupManager>()
        val opened = mutableListOf<Pair<String, String>>()
        val sub = RxBus.toFlowable(EventBean::class.java)
            .filter { it.eventId == EventEnum.MQTT_DATA && it.tag == "MATERIAL_PICKUP" }
            .subscribe { e -> manager.handleMessage(e.`object` as String) { r, o -> opened += r to o; ResultListActivity.open(home, r, o) } }
        prefs.mqttConnectProfile = koin.get<BaseHttpHelper>().connectProfile(mapOf("imei" to IMEI)).blockingFirst().data
        MqttManager.connect()
        assertTrue(Launcher.idleUntil(20_000) { MqttManager.getConnectionState() == MqttManager.ConnectionState.CONNECTED })
        val board = runBlocking {
            koin.get<MainBoardController>().connect(MainBoardInstallation("m101j", BoardConnection(ConnectionMode.MANUAL, hostPort, null)))
        }
        assertTrue(board.message, board.success)
        manager.setMainBoardReady(true)

        var submitted: Result<MaterialPickupManager.SubmissionResult>? = null
        manager.submitPickupCode("4321") { submitted = it }
        assertTrue(Launcher.idleUntil { opened.isNotEmpty() })
        val accepted = submitted!!.getOrThrow().accepted!!
        assertEquals(accepted.requestId to accepted.orderNo, opened.single())

        val intent = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(ResultListActivity::class.java, intent).setup().get()
        val order = platform.pickupOrders.getValue(accepted.requestId)
        val dao = koin.get<MaterialPickupTaskDao>()
        fun stored() = Executors.newSingleThreadExecutor().submit<MaterialPickupTaskEntity?> { dao.find(accepted.requestId) }.get()
        assertTrue(Launcher.idleUntil(30_000) { order.reported != null && stored()?.status == "COMPLETED" })
        sub.dispose()

        assertEquals(2, vends.size)
        val reported = order.reported!!.getAsJsonArray("items").map { it.asJsonObject }
        assertEquals(listOf(2, 0), reported.map { it["successQuantity"].asInt })
        assertTrue(reported[1]["failureReason"].asString.isNotBlank())
        Launcher.idle()
        assertEquals(accepted.orderNo, screen.findViewById<android.widget.TextView>(R.id.mTvOrderNo).text.toString())
        assertEquals(app.getString(R.string.result_partial_success), screen.findViewById<android.widget.TextView>(R.id.mTvStatus).text.toString())
        assertEquals(app.getString(R.string.result_final_progress, 2, 5), screen.findViewById<android.widget.TextView>(R.id.mTvProgress).text.toString())
    }
}
