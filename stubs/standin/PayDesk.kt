// Stand-in for the vending platform's pay desk over MQTT (not the real platform): it answers a
// device's QR request (AAA on the device's up topic) with an order and its pay QR codes (AAB on the
// down topic) and keeps the order unpaid. Only an admin call, pay(orderNo), reports it paid (AAC).
package standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

class PayDesk(private val mqttPort: Int, private val imei: String) {
    class Order(val orderNo: String, val channels: List<Int>, val payWay: Int) {
        @Volatile var paid = false
    }

    val orders = ConcurrentHashMap<String, Order>()
    /** Orders in the order they were opened, for a caller that waits for the next one. */
    val opened = LinkedBlockingQueue<Order>()
    private val gson = Gson()
    private val client = MqttClient("tcp://127.0.0.1:$mqttPort", "pay-desk-${UUID.randomUUID()}", MemoryPersistence())

    fun start(): PayDesk = apply {
        client.connect(MqttConnectOptions().apply { connectionTimeout = 3; isCleanSession = true })
        client.subscribe("temon/$imei/up", 1) { _, message -> onUplink(String(message.payload)) }
    }

    fun stop() {
        runCatching { client.disconnect() }
        client.close()
    }

    private fun onUplink(text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        if (msg.get("cmd")?.asString != "AAA" || msg.get("cID")?.asString != imei) return
        val channels = msg.getAsJsonArray("chs")?.map { it.asString.toInt() }.orEmpty()
        val order = Order("SD" + UUID.randomUUID().toString().replace("-", "").take(16), channels, msg.get("payWay")?.asInt ?: 0)
        orders[order.orderNo] = order
        val base = "http://127.0.0.1/pay/${order.orderNo}"
        publish(mapOf("cmd" to "AAB", "orderNo" to order.orderNo, "aliQR" to "$base?via=ali", "wxQR" to "$base?via=wx", "mixQR" to base))
        opened.add(order)
    }

    /** The admin call: marks the order paid and tells the device (AAC, payResult 1). */
    fun pay(orderNo: String): Boolean {
        val order = orders[orderNo] ?: return false
        order.paid = true
        publish(mapOf("cmd" to "AAC", "payResult" to 1, "orderNo" to orderNo, "payType" to 1,
            "chs" to order.channels.map { mapOf("no" to it) }))
        return true
    }

    private fun publish(body: Map<String, Any>) {
        client.publish("temon/$imei/down", gson.toJson(body).toByteArray(), 1, false)
    }
}
