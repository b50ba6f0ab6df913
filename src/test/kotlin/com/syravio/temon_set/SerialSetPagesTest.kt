package com.syravio.temon_set

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.databinding.DialogVioBinding
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.BoardConnection
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_set.model.prefs.SetPreferencesHelper
import com.syravio.temon_set.ui.activity.OutSetActivity
import com.syravio.temon_set.ui.activity.TestLiftActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import vi.com.temon.Launcher

/**
 * The auxiliary-port page and the lift test page on the older COMHelper stack; the test plays the
 * lift board (JSON over the serial line) on the far end of a socat pty pair, and reads the main
 * board the program connects on a second pair.
 */
@RunWith(RobolectricTestRunner::class)
class SerialSetPagesTest {
    @get:Rule
    val program = ProgramStart()

    // short paths: the port editor takes at most 20 characters
    private val dir = File("/tmp", "sb${System.nanoTime() % 10000}").apply { mkdirs() }
    private val hostPort = File(dir, "h").path
    private val boardPort = File(dir, "b").path
    private lateinit var socat: Process
    private lateinit var board: Thread
    private val boardGot = LinkedBlockingQueue<String>()
    private val prefs get() = GlobalContext.get().get<BasePreferencesHelper>()

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    @Before
    fun setUp() {
        socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$hostPort", "pty,raw,echo=0,link=$boardPort").start()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(File(hostPort).exists() && File(boardPort).exists()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        board = Thread(::playLift).apply { isDaemon = true; start() }
    }

    @After
    fun tearDown() {
        COMHelper.release()
        board.interrupt()
        socat.destroy()
        dir.deleteRecursively()
    }

    /** Records each command and answers it with the lift's position. */
    private fun playLift() {
        FileInputStream(boardPort).use { input ->
            FileOutputStream(boardPort).use { output ->
                val buffer = ByteArray(256)
                while (!Thread.currentThread().isInterrupted) {
                    val n = try { input.read(buffer) } catch (e: Exception) { return }
                    if (n <= 0) return
                    boardGot += String(buffer, 0, n)
                    output.write("""{"Position":120,"switch":[1,0]}""".toByteArray())
                }
            }
        }
    }

    private fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMs ms")
    }

    private fun vioDialog(host: FragmentActivity): DialogVioBinding {
        ShadowLooper.idleMainLooper()
        return (host.supportFragmentManager.findFragmentByTag("VioDialog") as VioDialog).binding
    }

    private fun json(text: String?): Map<*, *> = com.google.gson.Gson().fromJson(text, Map::class.java)

    @Test
    fun bothPagesOpenByTheirRoutes() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        mapOf("/temon_set/out" to OutSetActivity::class.java, "/temon_set/lift" to TestLiftActivity::class.java).forEach { (path, page) ->
            ARouter.getInstance().build(path).navigation(host)
            var started: android.content.Intent? = null
            await { shadowOf(host).nextStartedActivity?.also { started = it } != null }
            assertEquals(path, page.name, started!!.component!!.className)
        }
    }

    @Test
    fun auxPortPageShowsSavesAndOpensTheLiftPort() {
        prefs.saveSerialInfo(SerialInfo().apply { mainSerial.isUse = false; tempSerial = Serial(false, "温控板", "/dev/ttyS3", 19200) })
        val page = Robolectric.buildActivity(OutSetActivity::class.java).setup().get()
        assertEquals("/dev/ttyS3", page.binding.mOutTemp.findViewById<TextView>(R.id.ckText).text.toString())
        assertEquals("19200", page.binding.mOutTemp.findViewById<TextView>(R.id.baudRateText).text.toString())

        // lift board: in use, port typed in, 9600 picked
        page.binding.mOutLift.findViewById<android.widget.CheckBox>(R.id.useCheckBox).performClick()
        page.binding.mOutLift.findViewById<android.view.View>(R.id.ckButton).performClick()
        vioDialog(page).apply { mEtInput.setText(hostPort); mBtnPositive.performClick() }
        page.binding.mOutLift.findViewById<android.view.View>(R.id.baudRateButton).performClick()
        vioDialog(page).mLvItems.performItemClick(null, 2, 0)
        page.binding.mBtnSave.performClick()
        vioDialog(page).mBtnPositive.performClick()

        assertTrue(page.isFinishing)
        val lift = prefs.serialInfo!!.liftSerial
        assertEquals(listOf(true, hostPort, 9600), listOf(lift.isUse, lift.ck, lift.btl))
        // saving opened the lift port through COMHelper
        COMHelper.downCmd()
        assertEquals(mapOf("add" to 1.0, "cmd" to 0.0, "pwm" to 500.0, "dir" to 0.0), json(boardGot.poll(3, TimeUnit.SECONDS)))
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    fun afterAStartTheLiftTestMovesTheLiftAndVendsTheTappedChannelOnTheConnectedBoard() {
        prefs.saveSerialInfo(SerialInfo().apply { mainSerial.isUse = false; liftSerial = Serial(true, "升降板", hostPort, 9600) })
        // the main board (step motor) on a second pty pair; the test reads what reaches it
        val mainHost = File(dir, "mh").path
        val mainBoard = File(dir, "mb").path
        val mainSocat = ProcessBuilder("socat", "pty,raw,echo=0,link=$mainHost", "pty,raw,echo=0,link=$mainBoard").start()
        val store = GlobalContext.get().get<MainBoardConfigStore>()
        try {
            await { File(mainHost).exists() && File(mainBoard).exists() }
            val mainGot = StringBuffer()
            Thread {
                FileInputStream(mainBoard).use { input ->
                    val buffer = ByteArray(256)
                    while (true) {
                        val n = try { input.read(buffer) } catch (e: Exception) { return@Thread }
                        if (n <= 0) return@Thread
                        (0 until n).forEach { mainGot.append("%02X".format(buffer[it])) }
                    }
                }
            }.apply { isDaemon = true; start() }
            runBlocking { store.replace(MainBoardInstallation("step_motor", BoardConnection(ConnectionMode.MANUAL, mainHost, 9600))) }
            // the program's start: the launch screen, then the home, which connects the boards
            val launch = Launcher.start()
            assertTrue(Launcher.idleUntil { launch.get().isFinishing })
            Launcher.startNext(shadowOf(launch.get().application).nextStartedActivity)
            assertTrue(Launcher.idleUntil { GlobalContext.get().get<MainBoardController>().state.value is MainBoardState.Connected })

            val page = Robolectric.buildActivity(TestLiftActivity::class.java).setup().get()
            page.binding.mBtnUp.performClick() // up
            assertEquals(mapOf("cmd" to 0.0, "pwm" to 200.0, "dir" to 1.0, "add" to 1.0), json(boardGot.poll(3, TimeUnit.SECONDS)))
            await { page.binding.mTvHigh.text.toString() == "当前高度: 120" }

            // channel 3: the lift goes to its height, then the channel is vended (zero-based on the wire)
            page.binding.mRvChannel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            page.binding.mRvChannel.layout(0, 0, 1080, 4000)
            page.binding.mRvChannel.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.tv_text).performClick()
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            await { mainGot.contains("550B010502") }
        } finally {
            runBlocking { store.clear() }
            mainSocat.destroy()
        }
    }

    @Test
    fun liftHeightsAreSaved() {
        val page = Robolectric.buildActivity(TestLiftActivity::class.java).setup().get()
        listOf(page.binding.mEtHigh1, page.binding.mEtHigh2, page.binding.mEtHigh3, page.binding.mEtHigh4, page.binding.mEtHigh5, page.binding.mEtHigh6)
            .forEachIndexed { n, field -> field.setText(if (n == 5) "" else "${(n + 1) * 100}") }
        page.binding.mBtnSave.performClick()
        val saved = GlobalContext.get().get<SetPreferencesHelper>().liftData!!
        assertEquals(listOf(100, 200, 300, 400, 500, 0), listOf(saved.h1, saved.h2, saved.h3, saved.h4, saved.h5, saved.h6))
        assertEquals("300", Robolectric.buildActivity(TestLiftActivity::class.java).setup().get().binding.mEtHigh3.text.toString())
    }

    @Test
    fun tappingGoWithAnEmptyHeightKeepsTheLiftPageOpen() {
        val page = Robolectric.buildActivity(TestLiftActivity::class.java).setup().get()
        page.binding.etHigh.setText("")
        page.binding.mBtnHigh.performClick()
        assertTrue(!page.isFinishing)
    }

    @Test
    fun startingTheLiftCountdownAgainCountsOnceASecond() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            val page = Robolectric.buildActivity(TestLiftActivity::class.java).setup().get()
            page.presenter.startTime() // a second start while the first countdown runs
            clock.advanceTimeBy(3, TimeUnit.SECONDS)
            ShadowLooper.idleMainLooper()
            // ticks at 0, 1, 2 and 3 s: 99 - 4
            assertEquals("95", page.binding.mToolBar.findViewById<TextView>(R.id.subtitle).text.toString())
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
