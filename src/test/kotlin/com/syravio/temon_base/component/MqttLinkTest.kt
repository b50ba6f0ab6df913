package com.syravio.temon_base.component

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.DeviceReadiness
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.SerialReadiness
import com.syravio.temon_base.model.bean.VendingHomeStatus
import com.syravio.temon_base.model.bean.VendingReadinessSnapshot
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.http.BaseRetrofitHelper
import com.syravio.temon_base.model.http.api.BaseApis
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import io.reactivex.disposables.Disposable
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import standin.PlatformStandIn
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The MQTT link against a real mosquitto on a free 127.0.0.1 port, started and stopped here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MqttLinkTest {
    private class Broker(val port: Int) {
        private var proc: Process? = null
        fun start(anonymous: Boolean = true) {
            val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous $anonymous\n"); deleteOnExit() }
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

    private val imei = "860000000000042"
    // One stand-in and port per class: MqttConnectProfileManager keeps the first BaseHttpHelper it gets.
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private val platform by lazy { PlatformStandIn(port = 0, mqttPort = port).start() }
    }
    private val broker = Broker(port)
    private val events = LinkedBlockingQueue<EventBean>()
    private lateinit var sub: Disposable
    private lateinit var prefs: BasePreferencesHelper

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        broker.start()
        platform.registerDevice(imei)
        platform.resetDelivery(imei)
        val apis = Retrofit.Builder().baseUrl(platform.baseUrl).addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(BaseApis::class.java)
        startKoin {
            androidContext(app)
            modules(module {
                single<BasePreferencesHelper> { BasePreferencesHelperImpl(androidContext()) }
                single<BaseHttpHelper> { BaseRetrofitHelper(apis) }
            })
        }
        prefs = GlobalContext.get().get()
        prefs.imei = imei
        MessageUtil.init(app)
        sub = RxBus.toFlowable(EventBean::class.java).subscribe { events.add(it) }
    }

    @After
    fun stop() {
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        sub.dispose()
        stopKoin()
        broker.stop()
    }

    private fun await(id: EventEnum, seconds: Long = 10): EventBean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: throw AssertionError("no $id")
            if (e.eventId == id) return e
        }
    }

    private fun storedProfile() = MqttConnectProfileBean().apply {
        mqttUrl = "tcp://127.0.0.1:${broker.port}"; clientId = "dev_$imei"; username = imei; password = "pw"
        pubTopic = "temon/$imei/up"; subTopic = "temon/$imei/down"
    }

    private fun homeStatus() = VendingHomeStatusResolver.resolve(VendingReadinessSnapshot(DeviceReadiness.READY,
        MqttHomeStatusResolver.resolve(ApplicationProvider.getApplicationContext()), SerialReadiness.READY))

    private fun client() = MqttClient("tcp://127.0.0.1:${broker.port}", MqttClient.generateClientId(), MemoryPersistence()).apply { connect() }

    @Test
    fun missingProfileIsFetchedFromPlatformThenLinkComesUp() {
        MqttManager.connect()
        await(EventEnum.MQTT_CONNECT, 20)
        assertEquals("temon/$imei/down", prefs.mqttConnectProfile!!.subTopic)
        assertEquals(MqttManager.ConnectionState.CONNECTED, MqttManager.getConnectionState())
    }

    @Test
    fun unregisteredDeviceGetsNoProfileAndHomeAsksForBinding() {
        prefs.imei = "860000000000099"
        MqttManager.connect()
        await(EventEnum.MQTT_PROFILE_STATUS)
        assertEquals("DEVICE_NOT_ACTIVE", MqttConnectProfileManager.latestProfileStatus().code)
        assertEquals(VendingHomeStatus.NEW_DEVICE_BINDING, homeStatus())
        assertEquals(MqttManager.ConnectionState.DISCONNECTED, MqttManager.getConnectionState())
    }

    @Test
    fun switchCallbackHeldByARetryIsAnsweredWhenACheckGetsTheProfile() {
        val late = "860000000000098"
        prefs.imei = late
        val answered = LinkedBlockingQueue<MqttConnectProfileBean>()
        MqttConnectProfileManager.ensureProfileForSwitch { it?.let(answered::add) }
        await(EventEnum.MQTT_PROFILE_STATUS)
        val end = System.currentTimeMillis() + 10_000
        while (!MqttConnectProfileManager.isProfileRequestPending() && System.currentTimeMillis() < end) Thread.sleep(20)
        platform.registerDevice(late)
        MqttConnectProfileManager.checkForNewProfile()
        assertEquals("temon/$late/down", answered.poll(10, TimeUnit.SECONDS)?.subTopic)
    }

    @Test
    fun rejectedLoginFetchesAFreshProfile() {
        broker.stop()
        broker.start(anonymous = false)
        prefs.mqttConnectProfile = storedProfile()
        MqttManager.connect()
        await(EventEnum.MQTT_DISCONNECT)
        val end = System.currentTimeMillis() + 10_000
        while (prefs.mqttConnectProfile?.password == "pw" && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(platform.registerDevice(imei).password, prefs.mqttConnectProfile?.password)
        // A broker that takes the login ends the retries, so none of them outlives this test.
        broker.stop()
        broker.start()
        await(EventEnum.MQTT_CONNECT, 20)
        while (MqttConnectProfileManager.isProfileRequestPending() && System.currentTimeMillis() < end + 10_000) Thread.sleep(100)
    }

    @Test
    fun downlinkReachesBusAsPresenterEvent() {
        prefs.mqttConnectProfile = storedProfile()
        MqttManager.connect()
        await(EventEnum.MQTT_CONNECT)
        val c = client()
        val msg = """{"cmd":"AFA","status":1}"""
        c.publish("temon/$imei/down", msg.toByteArray(), 1, false)
        val e = await(EventEnum.MQTT_DATA)
        assertEquals("AFA", e.tag)
        assertEquals(msg, e.`object`)
        c.publish("temon/$imei/down", "no json".toByteArray(), 1, false)
        assertEquals("no json", await(EventEnum.MQTT_DATA_ILLEGAL).`object`)
        c.disconnect()
    }

    @Test
    fun reportArrivesOnBroker() {
        prefs.mqttConnectProfile = storedProfile()
        val got = LinkedBlockingQueue<String>()
        val c = client()
        c.subscribe("temon/$imei/up", 1) { _, m -> got.add(String(m.payload)) }
        MqttManager.connect()
        await(EventEnum.MQTT_CONNECT)
        MqttManager.publish(MessageUtil.getDeviceData())
        val report = JsonParser.parseString(got.poll(10, TimeUnit.SECONDS)).asJsonObject
        assertEquals("ACA", report["cmd"].asString)
        assertEquals(imei, report["cID"].asString)
        c.disconnect()
    }

    @Test
    fun reconnectsAfterBrokerRestart() {
        prefs.mqttConnectProfile = storedProfile()
        MqttManager.connect()
        await(EventEnum.MQTT_CONNECT)
        broker.stop()
        await(EventEnum.MQTT_DISCONNECT)
        assertEquals(VendingHomeStatus.MQTT_CONNECTION_ERROR, homeStatus())
        broker.start()
        await(EventEnum.MQTT_CONNECT, 30)
        assertEquals(VendingHomeStatus.READY, homeStatus())
        val c = client()
        c.publish("temon/$imei/down", """{"cmd":"RESTART"}""".toByteArray(), 1, false)
        assertEquals("RESTART", await(EventEnum.MQTT_DATA).tag)
        c.disconnect()
    }
}
