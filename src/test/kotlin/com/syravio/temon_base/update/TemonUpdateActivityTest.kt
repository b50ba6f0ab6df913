package com.syravio.temon_base.update

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.syravio.temon_base.model.bean.AGA
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.UpgradeRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemonUpdateActivityTest {

    /** A server that answers but sends no bytes: the page counts down and gives up at zero. */
    @Test
    fun downloadWithoutDataTimesOutWhenTheCountdownEnds() {
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/temon.apk") { ex ->
            ex.sendResponseHeaders(200, 1_000)
            release.await()
            ex.close()
        }
        server.start()
        try {
            val info = AGA().apply { vsNo = 8; url = "http://127.0.0.1:${server.address.port}/temon.apk" }
            val ctx = org.robolectric.RuntimeEnvironment.getApplication()
            val intent = TemonUpdateActivity.createIntent(ctx, UpgradeRequest(info, "temon", 5, 0L))
            val activity = Robolectric.buildActivity(TemonUpdateActivity::class.java, intent).setup().get()
            val button = activity.findViewById<android.widget.TextView>(com.syravio.temon_base.R.id.cancelButton)
            assertEquals("5s", button.text.toString())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals("3s", button.text.toString())
            assertFalse(activity.isFinishing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            assertTrue(activity.isFinishing)
        } finally {
            release.countDown()
            server.stop(0)
        }
    }
}
