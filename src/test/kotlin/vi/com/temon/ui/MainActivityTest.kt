package vi.com.temon.ui

import android.os.Looper
import android.view.View
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_set.ui.activity.NetSetActivity
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.SystemConfig
import vi.com.temon.Launcher
import vi.com.temon.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue

/** The start path goes on from the launch self-check to the home screen, which reacts to MQTT and its main board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar's text measured as drawn; a second graphics mode would load the native guard twice
class MainActivityTest {
    private val prefs get() = GlobalContext.get().get<BasePreferencesHelper>()
    private var broker: CustomerKit.Broker? = null
    private var board: Board? = null

    @After
    fun tearDown() {
        CustomerKit.closeAll()
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        GlobalContext.get().get<MainBoardController>().release()
        board?.stop()
        broker?.stop()
    }

    /** An M101J main board on a socat pty peer: it answers each status read (the serial check's too) as idle. */
    private class Board {
        private val dir = Files.createTempDirectory("home-board").toFile()
        private val boardPort = File(dir, "board").path
        private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=${dir.path}/host", "pty,raw,echo=0,link=$boardPort").start()
        @Volatile var statusReads = 0
        private lateinit var output: FileOutputStream

        fun start() = apply {
            while (!File(boardPort).exists()) Thread.sleep(20)
            output = FileOutputStream(boardPort)
            Thread {
                FileInputStream(boardPort).use { input ->
                    val buffer = ByteArray(512)
                    while (runCatching { input.read(buffer) }.getOrDefault(-1) > 0) {
                        if (buffer[0].toInt() == 1 && buffer[1].toInt() == 3) { statusReads++; send(3) }
                    }
                }
            }.apply { isDaemon = true }.start()
            runBlocking {
                GlobalContext.get().get<MainBoardConfigStore>()
                    .replace(MainBoardInstallation("m101j", BoardConnection(ConnectionMode.MANUAL, "${dir.path}/host", null)))
            }
        }

        /** A frame from the board: command [command], then [data], zero-filled to 18 bytes, then its CRC. */
        fun send(command: Int, vararg data: Int) {
            val body = (byteArrayOf(0, command.toByte()) + data.map { it.toByte() }).copyOf(18)
            synchronized(this) { output.write(body + CRC16Util.getCrc(CRC16Util.calcCrc16(body)).chunked(2).map { it.toInt(16).toByte() }) }
        }

        fun stop() { socat.destroy(); dir.deleteRecursively() }
    }

    /** mosquitto, and the MQTT profile the platform delivered for the release and the test API domain. */
    private fun linkUp() {
        val broker = CustomerKit.Broker().start().also { this.broker = it }
        val imei = "host0device0001"
        for (domain in listOf(SystemConfig.testBaseUrl, null)) {
            prefs.netConfigBean = domain?.let { ConfigNetBean().apply { apiIp = it } }
            prefs.mqttConnectProfile = MqttConnectProfileBean().apply {
                mqttUrl = "tcp://127.0.0.1:${broker.port}"; clientId = "dev_$imei"; username = imei; password = "pw"
                pubTopic = "temon/$imei/up"; subTopic = "temon/$imei/down"
            }
        }
    }

    private fun startHome(): MainActivity {
        val launch = Launcher.start().get()
        assertTrue(Launcher.idleUntil { launch.isFinishing })
        val next = shadowOf(launch.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Launcher.startNext(next) as MainActivity
    }

    @Test
    fun startShowsHomeWithTabsAndStatus() {
        val home = startHome()
        val b = home.binding
        assertEquals(View.VISIBLE, b.mHomeTabContainer.visibility)
        assertEquals(View.VISIBLE, b.mHomeTab1.visibility)
        // the selling template of the stored UI config (uiType 0: the product grid)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.mFragment) is ProductFragment)
        // the device number the launch resolved, with the app's version
        assertEquals("host0device0001-V1", b.mTvDevice.text.toString())
        assertTrue(b.mTvTime.text.isNotEmpty())
        // no MQTT profile yet: the vending status banner covers the template
        assertEquals(View.VISIBLE, b.mHomeStatusLayout.visibility)
    }

    @Test
    fun deviceInfoFromMqttReachesTheStatusBar() {
        val home = startHome()
        assertEquals(View.GONE, home.binding.mHomeTabKefu.visibility)
        // as MqttManager posts a downlink: tag = its "cmd", object = the JSON text
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "ACB", """{"cmd":"ACB","status":1,"alias":"A-07","kfqr":"http://127.0.0.1/kf.png"}"""))
        assertTrue(Launcher.idleUntil { home.binding.mTvDevice.text.toString() == "A-07-V1" })
        assertEquals(View.VISIBLE, home.binding.mHomeTabKefu.visibility)
        assertEquals("A-07", home.mPresenter.getDevice()?.alias)
    }

    @Test
    fun ptmpForTheExternalTemperatureBoardIsKeptForIt() {
        startHome()
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        val payload = """{"coolingEnabled":true,"coolingUpper":8,"coolingLower":4,"defrostEnabled":false,"defrostUpper":0,"defrostLower":0,"heatingEnabled":false,"heatingUpper":0,"heatingLower":0}"""
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "PTMP", """{"cmd":"PTMP","config":{"source":"EXTERNAL_TEMP_BOARD","kind":"SETTINGS","payload":$payload}}"""))
        assertTrue(Launcher.idleUntil { prefs.environmentControlSource == EnvironmentControlSource.EXTERNAL_TEMP_BOARD })
        assertEquals(8, prefs.tempSendBean!!.Upper1)
        assertEquals(4, prefs.tempSendBean!!.Lower1)
    }

    @Test
    fun deviceClosedOverMqttOpensTheTipScreen() {
        val home = startHome()
        val app = shadowOf(home.application)
        while (app.nextStartedActivity != null) Unit
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "AFA", """{"cmd":"AFA","status":0}"""))
        assertTrue(Launcher.idleUntil { app.peekNextStartedActivity() != null })
        val next = app.nextStartedActivity
        assertEquals(TipActivity::class.java.name, next.component!!.className)
        assertEquals("获取设备失败或设备已停用", next.getStringExtra("message"))
    }

    /** Beside the reading, a device label too long for the bar keeps to one line, cut at its end before the reading. */
    @Test
    fun theBoardsTemperatureShowsInTheStatusBar() {
        val board = Board().start().also { this.board = it }
        val home = startHome()
        assertTrue(waitReal(20) { GlobalContext.get().get<MainBoardController>().state.value is MainBoardState.Connected })
        Launcher.idle(100) // the screen laid out; the reading arrives between two of its frames
        board.send(7, 0x00, 0xFA) // 250: the M101J reading of 23 °C
        Thread.sleep(500)
        assertTrue(waitReal(5) { home.binding.mLayoutTemp.visibility == View.VISIBLE })
        assertEquals(home.getString(R.string.home_temp_format, 23, 0, 0), home.binding.mTvTemp.text.toString())
        RxBus.post(EventBean(EventEnum.MQTT_DATA, "ACB", """{"cmd":"ACB","status":1,"alias":"Lobby-3F-east-wing-beside-the-lifts-and-the-stairs-machine-7"}"""))
        assertTrue(Launcher.idleUntil { home.binding.mTvDevice.text.startsWith("Lobby-3F") })
        Launcher.idle(100)
        val device = home.binding.mTvDevice
        assertTrue("device ends at ${device.right}, the reading starts at ${home.binding.mLayoutTemp.left}", device.right <= home.binding.mLayoutTemp.left)
        assertEquals(1, device.lineCount)
        assertTrue(device.layout.getEllipsisCount(0) > 0)
    }

    @Test
    fun aBoardThatAnswersTheSerialCheckKeepsTheHomeReady() {
        linkUp()
        prefs.device = DeviceBean().apply { status = 1 }
        val board = Board().start().also { this.board = it }
        val home = startHome()
        assertTrue(waitReal(20) { MqttManager.isConnected() && home.binding.mHomeStatusLayout.visibility == View.GONE })
        // the check reads the version every 3 s; unanswered, the fourth check would show the serial error
        assertTrue(waitReal(25) { board.statusReads >= 6 })
        waitReal(1) { false }
        assertEquals(View.GONE, home.binding.mHomeStatusLayout.visibility)
    }

    @Test
    fun aDomainSwitchInTheSettingsLinksTheHomeAgain() {
        val release = SystemConfig.testBaseUrl
        SystemConfig.testBaseUrl = "http://127.0.0.2:8090/" // a test domain of its own
        try {
            linkUp()
            val launch = Launcher.start().get()
            assertTrue(Launcher.idleUntil { launch.isFinishing })
            val home = CustomerKit.track(Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch.application).nextStartedActivity).setup())
            assertTrue(waitReal(20) { MqttManager.isConnected() })

            val net = CustomerKit.open<NetSetActivity>(ARouter.getInstance().build("/temon_set/net")).get()
            home.pause().stop()
            net.binding.btnTest.performClick()
            net.binding.btnConfirm.performClick()
            Launcher.idle()
            (net.supportFragmentManager.findFragmentByTag("VioDialog") as VioDialog).binding.mBtnPositive.performClick()
            assertFalse(MqttManager.isConnected())
            // the home is singleTask: the system brings the running one back with the route's intent
            val back = shadowOf(net).nextStartedActivity
            assertEquals(MainActivity::class.java.name, back.component!!.className)
            home.restart().newIntent(back).resume()
            assertTrue(waitReal(20) { MqttManager.isConnected() })
        } finally {
            SystemConfig.testBaseUrl = release
        }
    }

    @Test
    fun aUiPushWhileTheTemplateReadsItsProductsDoesNotCrash() {
        CustomerKit.stock(1, "Cola", 150)
        val home = startHome()
        val old = home.supportFragmentManager.findFragmentById(R.id.mFragment)
        val crashes = LinkedBlockingQueue<Throwable>()
        val system = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        // slow storage: Room's queries wait on the disk executor
        val held = LinkedBlockingQueue<Runnable>()
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) { held += runnable }
        })
        try {
            RxBus.post(EventBean(EventEnum.MQTT_DATA, "PUI", """{"cmd":"PUI","msgId":5,"config":{"uiType":0,"productCount":4,
                "productScaleIndex":0,"adScaleIndex":0,"margin":0,"localAdType":0,"productScale":1.0,"adScale":1.0,"showProductDetail":false,
                "showChannel":true,"showRemain":true,"showProductTierShortcut":false,"useShoppingCart":false,"isMergeProduct":false,"isVoice":false}}"""))
            // the main thread's tasks one at a time, each given time on the disk: the old template's
            // product read is under way when the new template replaces it
            repeat(100) {
                if (home.supportFragmentManager.findFragmentById(R.id.mFragment) === old) {
                    shadowOf(Looper.getMainLooper()).runOneTask()
                    Thread.sleep(20)
                }
            }
            assertTrue(home.supportFragmentManager.findFragmentById(R.id.mFragment) !== old && held.isNotEmpty())
            waitReal(1) { crashes.isNotEmpty() }
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
            held.forEach(ArchTaskExecutor.getIOThreadExecutor()::execute)
            Thread.setDefaultUncaughtExceptionHandler(system)
        }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }
}
