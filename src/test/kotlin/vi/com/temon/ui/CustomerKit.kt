package vi.com.temon.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.android.arouter.routes.`ARouter$$Group$$main`
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import vi.com.temon.Launcher
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/** The host's part for the customer-screen tests: a local mosquitto, and the system starting a routed activity. */
object CustomerKit {
    class Broker {
        val port = ServerSocket(0).use { it.localPort }
        private var proc: Process? = null
        fun start() = apply {
            val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n"); deleteOnExit() }
            proc = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end && proc!!.isAlive) { "mosquitto did not start" }
                Thread.sleep(50)
            }
        }
        fun stop() { proc?.destroy(); proc?.waitFor(5, TimeUnit.SECONDS) }
    }

    /** Navigates [postcard] as the program does and builds the activity the system would start for it. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> open(postcard: Postcard): ActivityController<A> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the program's own route table: a test earlier in this JVM may have pointed a path elsewhere
        ARouter.getInstance().addRouteGroup(`ARouter$$Group$$main`())
        postcard.navigation(app)
        var intent: Intent? = null
        // only the activity the route names: other screens started earlier in this JVM may still be queued
        check(Launcher.idleUntil {
            intent = intent ?: shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == postcard.destination?.name }
            intent != null
        }) { "nothing started for ${postcard.path}" }
        val cls = Class.forName(intent!!.component!!.className) as Class<A>
        return track(Robolectric.buildActivity(cls, intent).setup())
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /** Keeps [controller] to be destroyed by [closeAll]: RxBus and the lifecycle counters are process-wide. */
    fun <C : ActivityController<*>> track(controller: C): C = controller.also { opened += it }

    fun closeAll() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /** The home of a bound, enabled device linked to [broker] and run without a board: no status covers its template. */
    fun readyHome(broker: Broker): ActivityController<MainActivity> {
        val prefs = GlobalContext.get().get<BasePreferencesHelper>()
        prefs.device = DeviceBean().apply { status = 1 }
        prefs.configDevBean = ConfigDevBean().apply { isNoSerial = true }
        prefs.mqttConnectProfile = MqttConnectProfileBean().apply {
            mqttUrl = "tcp://127.0.0.1:${broker.port}"; clientId = "dev_home"; username = "home"; password = "pw"
            pubTopic = "temon/home/up"; subTopic = "temon/home/down"
        }
        val home = track(Robolectric.buildActivity(MainActivity::class.java).setup())
        check(waitReal(20) { MqttManager.isConnected() && home.get().binding.mHomeStatusLayout.visibility == View.GONE }) { "the home stayed covered" }
        return home
    }

    /** A product in the channel table, as the platform's product sync leaves it. */
    fun stock(ch: Int, name: String, price: Long, margin: Int = 3) =
        GlobalContext.get().get<DBHelper>().insertProduct(Product().also { it.ch = ch; it.productId = 100L + ch; it.name = name; it.price = price; it.margin = margin })

    /** A downlink as the MQTT link posts it on the bus (tag = the message's cmd). */
    fun downlink(cmd: String, json: String) {
        RxBus.post(EventBean(EventEnum.MQTT_DATA, cmd, json))
        Launcher.idle()
    }
}
