package com.syravio.temon_set

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.syravio.temon_base.databinding.DialogVioBinding
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_set.ui.activity.ChaTestActivity
import com.syravio.temon_set.ui.activity.OutExtActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The driver page connects the step-motor board on one end of a socat pty pair (the test plays
 * the board on the other end) and saves it; the channel-test page then vends a channel on it.
 */
@RunWith(RobolectricTestRunner::class)
class BoardPagesTest {
    @get:Rule
    val program = ProgramStart()

    // short paths: the port editor takes at most 15 characters
    private val dir = File("/tmp", "s${System.nanoTime() % 10000}").apply { mkdirs() }
    private val hostPort = File(dir, "h").path
    private val boardPort = File(dir, "b").path
    private lateinit var socat: Process
    private lateinit var board: Thread
    private val vended = mutableListOf<Int>()
    private val controller get() = GlobalContext.get().get<MainBoardController>()

    @Before
    fun setUp() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        board = Thread(::playBoard).apply { isDaemon = true; start() }
    }

    @After
    fun tearDown() {
        controller.release()
        runBlocking { GlobalContext.get().get<MainBoardConfigStore>().clear() }
        board.interrupt()
        socat.destroy()
        dir.deleteRecursively()
    }

    /** Answers heartbeats with "idle" until a vend frame came, then with "complete, code 0". */
    private fun playBoard() {
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                var vendChannel: Int? = null
                val buffer = ByteArray(256)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    var at = 0 // one read may hold several frames: 55, length, 01, command, ..., crc
                    while (at + 4 < n && buffer[at] == 0x55.toByte()) {
                        when (buffer[at + 3].toInt()) {
                            5 -> vendChannel = (buffer[at + 4].toInt() and 0xFF).also { synchronized(vended) { vended += it } }
                            3 -> output.write(frame(vendChannel?.let { listOf(0x03, 0x02, it, 0) } ?: listOf(0x03, 0x00, 0x00)))
                        }
                        at += (buffer[at + 1].toInt() and 0xFF) + 2
                    }
                }
            }
        }
    }

    private fun frame(payload: List<Int>): ByteArray {
        val body = (listOf(0x55, payload.size + 3, 0x01) + payload).map { it.toByte() }.toByteArray()
        val crc = CRC16Util.calcCrc16(body)
        return body + byteArrayOf(crc[0].toByte(), crc[1].toByte())
    }

    private fun await(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS) // the vend's polling delays run on Main
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMs ms")
    }

    private fun vioDialog(host: FragmentActivity): DialogVioBinding {
        ShadowLooper.idleMainLooper()
        return (host.supportFragmentManager.findFragmentByTag("VioDialog") as VioDialog).binding
    }

    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun driverPageConnectsAndSavesTheBoardThenChannelTestVendsOnIt() {
        val page = Robolectric.buildActivity(OutExtActivity::class.java).setup().get()
        // driver: step motor; port: typed by hand (manual mode)
        page.binding.mItemDriver.performClick()
        vioDialog(page).mLvItems.performItemClick(null, controller.definitions.indexOfFirst { it.driverId == "step_motor" }, 0)
        page.binding.mItemAutoDetectPort.findViewById<android.widget.Switch>(R.id.switchButton).performClick()
        page.binding.mItemPort.performClick()
        vioDialog(page).mLvItems.let { it.performItemClick(null, it.adapter.count - 1, 0) }
        vioDialog(page).apply { mEtInput.setText(hostPort); mBtnPositive.performClick() }
        assertEquals(hostPort, page.binding.mItemPort.subTitle)

        page.binding.mBtnConnect.performClick()
        await { page.binding.mBtnConnect.isEnabled && page.binding.mTvStatus.text.startsWith("连接状态：成功") }
        assertEquals("连接状态：成功 $hostPort", page.binding.mTvStatus.text.toString())
        assertTrue(controller.state.value is MainBoardState.Connected)
        assertEquals(hostPort, runBlocking { GlobalContext.get().get<MainBoardConfigStore>().load() }!!.connection.port)

        val test = Robolectric.buildActivity(ChaTestActivity::class.java).setup().get()
        assertTrue(test.binding.statusText.text.toString(), test.binding.statusText.text.contains("step_motor | 板组1"))
        val list = test.binding.channelList
        val third = (0 until list.adapter!!.itemCount).first { (list.adapter as com.syravio.temon_set.ui.adapter.ChaTestAdapter).getItem(it) == 3 }
        list.row(third).findViewById<View>(R.id.tv_text).performClick()
        await { test.binding.resultText.text.contains("成功") || test.binding.resultText.text.contains("失败") || test.binding.resultText.text.contains("异常") }
        assertEquals("货道3：成功，结果码0", test.binding.resultText.text.toString())
        assertEquals(listOf(2), synchronized(vended) { vended.toList() }) // zero-based on the wire
    }
}
