package com.syravio.temon_base.helper.serial

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * COMHelper's lift and external-temperature jobs over the serial stand-in on one end of a socat
 * pty pair; the test plays the board (JSON-over-hex protocol) on the other end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class COMHelperSerialTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "com-pty-${System.nanoTime()}").apply { mkdirs() }
    private val hostPort = File(dir, "host").path
    private val boardPort = File(dir, "board").path
    private lateinit var socat: Process
    private lateinit var board: Thread
    private val boardGot = LinkedBlockingQueue<String>()
    private val hostGot = LinkedBlockingQueue<String>()
    @Volatile private var reply: String = ""
    private val listener = EasySerial.OnDataReceivedListener { port, data, size ->
        if (port == hostPort) hostGot += HexCodec.encode(data, 0, size)
    }

    @Before
    fun setUp() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        board = Thread(::playBoard).apply { isDaemon = true; start() }
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(module { single<BasePreferencesHelper> { BasePreferencesHelperImpl(androidContext()) } })
        }
        EasySerial.onDataReceived(listener)
    }

    @After
    fun tearDown() {
        EasySerial.removeOnDataReceived(listener)
        COMHelper.release()
        stopKoin()
        board.interrupt()
        socat.destroy()
        dir.deleteRecursively()
    }

    /** Records every JSON command it reads and answers it with [reply]. */
    private fun playBoard() {
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                val buffer = ByteArray(256)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    boardGot += String(buffer, 0, n)
                    output.write(reply.toByteArray())
                }
            }
        }
    }

    private fun configure(expectMain: Boolean = false, apply: SerialInfo.() -> Unit) {
        val info = SerialInfo().apply { mainSerial.isUse = false }.apply(apply)
        val prefs = org.koin.core.context.GlobalContext.get().get<BasePreferencesHelper>()
        prefs.saveSerialInfo(info)
        // Only the main port's result is returned.
        assertEquals(expectMain, COMHelper.initSerial())
    }

    @Test
    fun liftTestCommandReachesTheLiftBoardAndItsPositionReplyIsParsed() {
        reply = """{"Position":120,"switch":[1,0],"mtype":"lift"}"""
        configure { liftSerial = Serial(true, "升降板", hostPort, 9600) }
        COMHelper.testLift(200, 1)
        assertEquals(mapOf("cmd" to 0.0, "pwm" to 200.0, "dir" to 1.0, "add" to 1.0), json(boardGot.poll(3, TimeUnit.SECONDS)))
        val lift = ComParseData.parseLift(hostPort, hostGot.poll(3, TimeUnit.SECONDS))
        assertEquals(120, lift!!.Position)
        assertEquals(listOf(1, 0), lift.mSwitch!!.toList())
        // Data from any other port is not the lift board's.
        assertEquals(null, ComParseData.parseLift("/dev/ttyS9", HexCodec.encode(reply.toByteArray(), 0, reply.length)))
    }

    @Test
    fun externalTemperatureReadGoesToTheTempBoardAndItsReplyIsParsed() {
        reply = """{"channel":0,"temperature1":4,"temperature2":-18,"temperature3":25}"""
        configure { tempSerial = Serial(true, "温控板", hostPort, 9600) }
        // No main board is open, so the external board alone makes the read SENT.
        assertEquals(BoardCommandResult.SENT, COMHelper.readTemp(1))
        assertEquals(mapOf("wkcmd" to 2.0), json(boardGot.poll(3, TimeUnit.SECONDS)))
        val temp = ComParseData.parseTemp(hostPort, hostGot.poll(3, TimeUnit.SECONDS))
        assertNotNull(temp)
        assertEquals(listOf(4, -18, 25), listOf(temp!!.temperature1, temp.temperature2, temp.temperature3))
    }

    @Test
    fun withNoTempBoardConfiguredTheReadIsUnsupportedAndNothingIsSent() {
        configure { }
        assertEquals(BoardCommandResult.UNSUPPORTED, COMHelper.readTemp(1))
        assertEquals(null, boardGot.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun afterTheMainBoardIsTurnedOffItsCommandsAreUnsupported() {
        configure(expectMain = true) { mainSerial = Serial(true, "主板", hostPort, 9600, "m101j") }
        assertEquals(BoardCommandResult.SENT, COMHelper.readVersion())
        configure { }
        assertEquals(BoardCommandResult.UNSUPPORTED, COMHelper.readVersion())
    }

    private fun json(text: String?): Map<*, *> = com.google.gson.Gson().fromJson(text, Map::class.java)
}
