package com.syravio.temon_base.component

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.gson.JsonParser
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.LogView
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.koin.core.context.GlobalContext
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The MQTT link to the platform, on the Paho client.
 *
 * connect() reads the profile from BasePreferencesHelper.getMqttConnectProfile(); without a
 * complete one it asks MqttConnectProfileManager, which calls connect() again once a profile is
 * stored. Downlink messages are posted on RxBus as EventBean(MQTT_DATA, tag = the message's "cmd",
 * object = the message text); text that is not a JSON object with a "cmd" is posted as
 * MQTT_DATA_ILLEGAL. Link changes are posted as MQTT_CONNECT / MQTT_DISCONNECT. After a failed
 * connect or a dropped link it connects again, waiting 1 s, 2 s, 4 s ... up to 60 s; a rejected
 * login asks the profile manager for a new profile first.
 */
object MqttManager {

    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    private const val TAG = "MqttManager"
    private const val DEFAULT_QOS = 1
    private const val LOG_QOS = 0
    private const val MIN_RETRY_MS = 1000L
    private const val MAX_RETRY_MS = 60_000L

    private val lock = Any()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "mqtt-reconnect").apply { isDaemon = true }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    // Traffic shown on the debug LogView: at most 10 lines a second, 20 waiting for the main thread.
    private val logViewThrottle = LogViewPostThrottle(1000L, 10, 20)

    @Volatile
    private var state = ConnectionState.DISCONNECTED
    private var client: MqttAsyncClient? = null
    private var profile: MqttConnectProfileBean? = null
    private var retryTask: ScheduledFuture<*>? = null
    private var retryDelayMs = MIN_RETRY_MS

    /** False after disconnect(): no reconnect until connect() is called again. */
    @Volatile
    private var wanted = false

    private val preHelper: BasePreferencesHelper?
        get() = try {
            GlobalContext.get().get()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to get BasePreferencesHelper: ${e.message}")
            null
        }

    fun getConnectionState(): ConnectionState = state

    fun isConnected(): Boolean = state == ConnectionState.CONNECTED && client?.isConnected == true

    fun connect() {
        synchronized(lock) {
            wanted = true
            if (state != ConnectionState.DISCONNECTED) return
            cancelRetry()
            val p = preHelper?.mqttConnectProfile?.takeIf { it.hasCompleteProfile() }
            if (p == null) {
                Logger.w(TAG, "No complete MQTT connect profile, asking for one")
                MqttConnectProfileManager.ensureProfile("mqtt_connect")
                return
            }
            startConnect(p)
        }
    }

    private fun startConnect(p: MqttConnectProfileBean) {
        val c = try {
            MqttAsyncClient(p.mqttUrl, p.clientId, MemoryPersistence())
        } catch (e: Exception) {
            Logger.e(TAG, "Bad MQTT profile: ${e.message}")
            scheduleRetry()
            return
        }
        c.setCallback(LinkCallback(c))
        val options = MqttConnectOptions().apply {
            userName = p.username
            password = p.password!!.toCharArray()
            isCleanSession = true
            isAutomaticReconnect = false
            connectionTimeout = 10
            keepAliveInterval = 30
        }
        client = c
        profile = p
        state = ConnectionState.CONNECTING
        Logger.i(TAG, "Connecting to ${p.mqttUrl} as ${p.clientId}")
        try {
            c.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) = onConnected(c, p)
                override fun onFailure(token: IMqttToken?, e: Throwable?) = onConnectFailed(c, e)
            })
        } catch (e: MqttException) {
            onConnectFailed(c, e)
        }
    }

    private fun onConnected(c: MqttAsyncClient, p: MqttConnectProfileBean) {
        try {
            c.subscribe(p.subTopic, DEFAULT_QOS, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken?) = onSubscribed(c, p)
                override fun onFailure(token: IMqttToken?, e: Throwable?) = onConnectFailed(c, e)
            })
        } catch (e: MqttException) {
            onConnectFailed(c, e)
        }
    }

    private fun onSubscribed(c: MqttAsyncClient, p: MqttConnectProfileBean) {
        synchronized(lock) {
            if (client !== c) return
            state = ConnectionState.CONNECTED
            retryDelayMs = MIN_RETRY_MS
            Logger.i(TAG, "Connected, subscribed to ${p.subTopic}")
        }
        EventUtil.sendEvent(EventEnum.MQTT_CONNECT)
    }

    private fun onConnectFailed(c: MqttAsyncClient, e: Throwable?) {
        synchronized(lock) {
            if (client !== c) return
            dropClient(c)
            state = ConnectionState.DISCONNECTED
            val code = (e as? MqttException)?.reasonCode
            Logger.e(TAG, "MQTT connect failed (reason $code): ${e?.message}")
            if (code == MqttException.REASON_CODE_FAILED_AUTHENTICATION.toInt() ||
                code == MqttException.REASON_CODE_NOT_AUTHORIZED.toInt()
            ) {
                MqttConnectProfileManager.checkForNewProfile("auth_failure")
            }
            scheduleRetry()
        }
        EventUtil.sendEvent(EventEnum.MQTT_DISCONNECT)
    }

    private class LinkCallback(private val c: MqttAsyncClient) : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            synchronized(lock) {
                if (client !== c) return
                Logger.w(TAG, "MQTT connection lost: ${cause?.message}")
                dropClient(c)
                state = ConnectionState.DISCONNECTED
                scheduleRetry()
            }
            EventUtil.sendEvent(EventEnum.MQTT_DISCONNECT)
        }

        override fun messageArrived(topic: String?, message: MqttMessage) {
            val payload = String(message.payload, Charsets.UTF_8)
            MqttTrafficLogRecorder.capture("IN", topic, message.qos, message.isRetained, payload)
            showOnLogView("【MQTT↓】", payload)
            val cmd = try {
                JsonParser.parseString(payload).asJsonObject.get("cmd")?.takeIf { it.isJsonPrimitive }?.asString
            } catch (e: Exception) {
                null
            }
            if (cmd.isNullOrEmpty()) {
                Logger.w(TAG, "Illegal MQTT data on $topic")
                EventUtil.sendEvent(EventEnum.MQTT_DATA_ILLEGAL, payload)
                return
            }
            RxBus.post(EventBean(EventEnum.MQTT_DATA, cmd, payload))
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
    }

    // Posts msg on the profile's pub topic. Dropped when the link is not up.
    fun publish(msg: String, qos: Int = DEFAULT_QOS) {
        val c: MqttAsyncClient
        val topic: String
        synchronized(lock) {
            val current = client
            val p = profile
            if (state != ConnectionState.CONNECTED || current == null || p == null) {
                Logger.w(TAG, "MQTT not connected, message dropped")
                return
            }
            c = current
            topic = p.pubTopic!!
        }
        try {
            c.publish(topic, msg.toByteArray(Charsets.UTF_8), qos, false)
            MqttTrafficLogRecorder.capture("OUT", topic, qos, false, msg)
            showOnLogView("【MQTT↑】", msg)
        } catch (e: MqttException) {
            Logger.e(TAG, "MQTT publish failed: ${e.message}")
        }
    }

    // Log uploads go out at qos 0: a lost log line is not worth a resend.
    fun publishLog(msg: String) {
        Logger.i(TAG, msg)
        publish(msg, LOG_QOS)
    }

    fun disconnect() {
        val c: MqttAsyncClient?
        synchronized(lock) {
            wanted = false
            cancelRetry()
            c = client
            client = null
            profile = null
            state = ConnectionState.DISCONNECTED
        }
        if (c != null) {
            scheduler.execute { closeQuietly(c) }
            EventUtil.sendEvent(EventEnum.MQTT_DISCONNECT)
        }
    }

    private fun showOnLogView(label: String, text: String) {
        if (!logViewThrottle.tryAcquire(SystemClock.uptimeMillis())) return
        val line = "[" + DateUtil.getCurrentDate() + "]" + label + text
        mainHandler.post {
            try {
                LogView.setText(line, "#B8F5A0")
            } finally {
                logViewThrottle.release()
            }
        }
    }

    private fun scheduleRetry() {
        if (!wanted) return
        cancelRetry()
        val delay = retryDelayMs
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
        Logger.i(TAG, "MQTT reconnect in ${delay}ms")
        retryTask = scheduler.schedule({ connect() }, delay, TimeUnit.MILLISECONDS)
    }

    private fun cancelRetry() {
        retryTask?.cancel(false)
        retryTask = null
    }

    private fun dropClient(c: MqttAsyncClient) {
        if (client === c) {
            client = null
            profile = null
        }
        scheduler.execute { closeQuietly(c) }
    }

    private fun closeQuietly(c: MqttAsyncClient) {
        try {
            if (c.isConnected) c.disconnect(0).waitForCompletion(2000)
        } catch (_: Exception) {
        }
        try {
            c.close(true)
        } catch (_: Exception) {
        }
    }
}
