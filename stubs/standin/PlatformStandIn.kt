// Stand-in for the vending platform the app talks to over HTTP (its API host, the object-storage
// host that upload tokens name, and the ip-locate service). Not the real platform: a small local
// server on 127.0.0.1 that answers the endpoints the app calls from what it was given and what it
// stores. It never marks a coupon, pickup code or device valid on its own: only an admin call
// (the methods below, or POST /standin/...) does.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import unnamed.MaterialPickupSigner
import unnamed.RequestSigner
import vi.com.temon.model.bean.MaterialPickupAuth
import vi.com.temon.model.bean.MaterialPickupResultBusiness

class PlatformStandIn(
    port: Int = setting("temon.platform.port", "TEMON_PLATFORM_PORT", "8090").toInt(),
    private val mqttPort: Int = setting("temon.mqtt.port", "TEMON_MQTT_PORT", "1883").toInt(),
    val storeDir: File = Files.createTempDirectory("platform-standin").toFile(),
    @Volatile var stsTtlSeconds: Long = 900,
) {
    class Device(val imei: String, val password: String, val credentialVersion: Int) {
        @Volatile var delivered = false
        @Volatile var disabled = false
        @Volatile var httpKey: String? = null
        @Volatile var httpKeyVersion = 0
    }
    class Sts(val accessKeyId: String, val secret: String, val securityToken: String,
              val bucket: String, val prefix: String, val expiresAt: Long)
    class PickupItem(val materialNo: String, val materialName: String, val channelNo: String, val quantity: Int)
    class PickupOrder(val orderId: Long, val orderNo: String, val requestId: String, val imei: String,
                      val items: List<Map<String, Any>>) {
        @Volatile var reported: JsonObject? = null
    }
    class Coupon(val channelNo: String?, val productName: String?) { @Volatile var redeemedBy: String? = null }

    val devices = ConcurrentHashMap<String, Device>()
    val stsTokens = ConcurrentHashMap<String, Sts>()
    /** Stored objects: "bucket/key" -> file. */
    val objects = ConcurrentHashMap<String, File>()
    val ossCallbacks = CopyOnWriteArrayList<JsonObject>()
    val upFiles = CopyOnWriteArrayList<File>()
    val restocks = CopyOnWriteArrayList<JsonObject>()
    /** The vend engine's report of each paid vend (dmsapi/vend/hanTaiResult), as sent. */
    val vendReports = CopyOnWriteArrayList<JsonObject>()
    val pickupCodes = ConcurrentHashMap<String, List<PickupItem>>()
    val pickupOrders = ConcurrentHashMap<String, PickupOrder>()
    val coupons = ConcurrentHashMap<String, Coupon>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val ids = AtomicLong(1000)
    private val random = SecureRandom()
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "platform-standin").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, json(0, "server error: ${e.message}", null))
            } finally {
                ex.close()
            }
        }
    }

    fun start(): PlatformStandIn = apply { server.start() }
    fun stop() = server.stop(0)

    // ---- admin calls (what a test or an operator sets) ----

    fun registerDevice(imei: String): Device =
        devices.getOrPut(imei) { Device(imei, randomHex(16), 1) }

    fun resetDelivery(imei: String) { devices[imei]?.delivered = false }

    fun addPickupCode(code: String, items: List<PickupItem>) { pickupCodes[code] = items }

    fun addCoupon(code: String, channelNo: String?, productName: String?) { coupons[code] = Coupon(channelNo, productName) }

    // ---- routing ----

    private fun route(ex: HttpExchange) {
        // the raw target: "//a/b" (a base URL with a trailing slash + "/a/b") would parse as host "a"
        val path = ex.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/")
        val method = ex.requestMethod
        when {
            method == "PUT" && path.startsWith("/oss/") -> ossPut(ex, path.removePrefix("/oss/"))
            method == "GET" && path.startsWith("/files/") -> getFile(ex, path.removePrefix("/files/"))
            method == "GET" && path == "/json" -> ipLocate(ex)
            method == "POST" && path.startsWith("/standin/") -> admin(ex, path.removePrefix("/standin/"))
            method == "POST" -> api(ex, path.removePrefix("/"))
            else -> send(ex, 404, json(0, "not found", null))
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val raw = ex.requestBody.readBytes()
        val resp: String = when (path) {
            "dmsapi/deviceAuth/mqttCredential/connectProfile" -> connectProfile(body(raw))
            "memberapi/upload/getUploadToken" -> uploadToken(body(raw), ex.requestHeaders.getFirst("imei"))
            "memberapi/upload/upFile" -> upFile(ex, raw)
            "memberapi/oss/callback" -> ossCallback(body(raw))
            "dmsapi/materialPickup/pickup" -> pickup(body(raw))
            "dmsapi/materialPickup/result" -> pickupResult(body(raw))
            "memberapi/pickupCode/checkPickupCode" -> checkPickupCode(body(raw))
            "memberapi/inventory/restocking" -> { restocks.add(body(raw)); json(1, "ok", null) }
            "dmsapi/vend/hanTaiResult" -> { vendReports.add(body(raw)); json(1, "ok", null) }
            "dmsapi/deviceHttpAuth/credential" -> httpCredential(ex, raw)
            "dmsapi/deviceHttpAuth/token" -> httpToken(ex, raw)
            "dmsapi/douyinCoupon/redeem" -> {
                val (signer, error) = signedDevice(ex, raw) { it.httpKey to it.httpKeyVersion }
                if (signer == null) { send(ex, 200, json(0, error, null)); return }
                val imei = bearerOwner(ex)?.takeIf { it == signer.imei }
                if (imei == null) { send(ex, 401, json(401, "token invalid", null)); return }
                redeem(body(raw), imei)
            }
            else -> { send(ex, 404, json(0, "not found: $path", null)); return }
        }
        send(ex, 200, resp)
    }

    private fun admin(ex: HttpExchange, what: String) {
        val b = body(ex.requestBody.readBytes())
        val resp = when (what) {
            "device" -> gson.toJson(registerDevice(b.str("imei") ?: return send(ex, 400, json(0, "imei missing", null))))
            "device/reset" -> { resetDelivery(b.str("imei").orEmpty()); json(1, "ok", null) }
            "pickupCode" -> {
                val items = b.getAsJsonArray("items")?.map { gson.fromJson(it, PickupItem::class.java) }.orEmpty()
                addPickupCode(b.str("code").orEmpty(), items); json(1, "ok", null)
            }
            "coupon" -> { addCoupon(b.str("couponCode").orEmpty(), b.str("channelNo"), b.str("productName")); json(1, "ok", null) }
            else -> return send(ex, 404, json(0, "not found", null))
        }
        send(ex, 200, resp)
    }

    // ---- device auth / MQTT profile ----

    private fun connectProfile(b: JsonObject): String {
        val imei = b.str("imei") ?: return json(0, "imei missing", null)
        val device = devices[imei] ?: return json(3, null, null)
        val profile = linkedMapOf<String, Any?>(
            "serverTime" to System.currentTimeMillis(), "retryAfterSeconds" to 60,
            "credentialVersion" to device.credentialVersion)
        when {
            device.disabled -> profile["code"] = "DEVICE_DISABLED"
            device.delivered -> { profile["code"] = "PROFILE_ALREADY_DELIVERED"; profile["deliveryState"] = "DELIVERED" }
            else -> {
                device.delivered = true
                profile += mapOf(
                    "code" to "OK", "deliveryState" to "DELIVERED", "authMode" to "PASSWORD",
                    "mqttUrl" to "tcp://127.0.0.1:$mqttPort", "host" to "127.0.0.1", "port" to mqttPort,
                    "clientId" to "dev_$imei", "username" to imei, "password" to device.password,
                    "passwordType" to "PLAIN", "pubTopic" to "temon/$imei/up", "subTopic" to "temon/$imei/down")
            }
        }
        return json(1, "ok", profile)
    }

    /**
     * Checks the signed headers the device sends (RequestSigner over method, path, ids, key
     * version, time, nonce and body) against the device's secret; returns the device or an error.
     */
    private fun signedDevice(ex: HttpExchange, body: ByteArray, key: (Device) -> Pair<String?, Int>): Pair<Device?, String?> {
        val h = ex.requestHeaders
        val device = devices[h.getFirst("X-Device-Id").orEmpty()] ?: return null to "设备未登记"
        val ts = h.getFirst("X-Timestamp") ?: return null to "签名时间戳缺失"
        if (Math.abs(System.currentTimeMillis() / 1000 - (ts.toLongOrNull() ?: 0)) > 300) return null to "签名已过期"
        val nonce = h.getFirst("X-Nonce").orEmpty()
        if (nonce.isEmpty() || !nonces.add(nonce)) return null to "签名随机数重复"
        val (secret, version) = key(device)
        if (secret == null || h.getFirst("X-Key-Version")?.toIntOrNull() != version) return null to "签名密钥版本不匹配"
        val uri = ex.requestURI
        val canonical = RequestSigner.canonicalString(ex.requestMethod,
            RequestSigner.canonicalPath(uri.rawPath, uri.rawQuery), h.getFirst("X-App-Id").orEmpty(),
            device.imei, version, ts, nonce, body)
        if (h.getFirst("X-Signature") != RequestSigner.sign(secret, canonical)) return null to "签名校验失败"
        return device to null
    }

    private fun httpCredential(ex: HttpExchange, raw: ByteArray): String {
        val (device, error) = signedDevice(ex, raw) { (if (it.delivered) it.password else null) to it.credentialVersion }
        if (device == null) return json(0, error, null)
        device.httpKey = randomHex(24)
        device.httpKeyVersion += 1
        return json(1, "ok", mapOf("httpKey" to device.httpKey, "keyVersion" to device.httpKeyVersion))
    }

    private fun httpToken(ex: HttpExchange, raw: ByteArray): String {
        val (device, error) = signedDevice(ex, raw) { it.httpKey to it.httpKeyVersion }
        if (device == null) return json(0, error, null)
        val token = randomHex(20)
        accessTokens[token] = device.imei to System.currentTimeMillis() + 900_000
        return json(1, "ok", mapOf("accessToken" to token, "expiresIn" to 900))
    }

    /** Tokens the platform drops (as on its own expiry); the device then gets 401 and asks again. */
    fun expireAccessTokens() = accessTokens.clear()

    private fun bearerOwner(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (imei, until) = accessTokens[token] ?: return null
        return imei.takeIf { System.currentTimeMillis() < until }
    }

    private fun redeem(b: JsonObject, imei: String): String {
        val requestId = b.str("requestId")
        val code = b.str("couponCode").orEmpty()
        val coupon = coupons[code]
        val result = linkedMapOf<String, Any?>("requestId" to requestId)
        synchronized(coupons) {
            when {
                coupon == null -> { result["status"] = "FAILED"; result["failureCode"] = "COUPON_INVALID"; result["message"] = "券码无效" }
                coupon.redeemedBy != null && coupon.redeemedBy != requestId ->
                    { result["status"] = "FAILED"; result["failureCode"] = "COUPON_USED"; result["message"] = "券码已核销" }
                else -> {
                    coupon.redeemedBy = requestId
                    result += mapOf("status" to "SUCCEEDED", "channelNo" to coupon.channelNo, "productName" to coupon.productName)
                }
            }
        }
        return json(1, "ok", result)
    }

    // ---- uploads ----

    private fun uploadToken(b: JsonObject, imei: String?): String {
        val type = b.str("stsType")
        if (type !in setOf("UL_LOG", "UL_ERR", "UL_SCR")) return json(0, "stsType invalid", null)
        val sts = Sts(randomHex(8), randomHex(16), randomHex(32), "temon-device",
            "${imei?.takeIf { it.isNotBlank() } ?: "unknown"}/$type/", System.currentTimeMillis() + stsTtlSeconds * 1000)
        stsTokens[sts.accessKeyId] = sts
        return json(1, "ok", mapOf("accessKeyId" to sts.accessKeyId, "accessKeySecret" to sts.secret,
            "securityToken" to sts.securityToken, "region" to "local", "bucket" to sts.bucket, "prefix" to sts.prefix))
    }

    /** Object-storage PUT: checks the STS signature, stores the file, then runs the upload callback. */
    private fun ossPut(ex: HttpExchange, resource: String) {
        val h = ex.requestHeaders
        val requestId = UUID.randomUUID().toString()
        ex.responseHeaders.add("x-oss-request-id", requestId)
        val auth = h.getFirst("Authorization").orEmpty()
        val akId = auth.removePrefix("OSS ").substringBefore(':')
        val sts = stsTokens[akId]
        val bucket = resource.substringBefore('/')
        val key = resource.substringAfter('/', "")
        val ossHeaders = h.entries.filter { it.key.lowercase().startsWith("x-oss-") }
            .map { it.key.lowercase() to it.value.first() }.sortedBy { it.first }
        val toSign = "PUT\n${h.getFirst("Content-MD5").orEmpty()}\n${h.getFirst("Content-Type").orEmpty()}\n" +
            "${h.getFirst("Date").orEmpty()}\n" + ossHeaders.joinToString("") { "${it.first}:${it.second}\n" } + "/$resource"
        val error = when {
            sts == null -> "InvalidAccessKeyId"
            System.currentTimeMillis() > sts.expiresAt -> "SecurityTokenExpired"
            h.getFirst("x-oss-security-token") != sts.securityToken -> "InvalidSecurityToken"
            auth.substringAfter(':') != ossSign(sts.secret, toSign) -> "SignatureDoesNotMatch"
            bucket != sts.bucket || !key.startsWith(sts.prefix) -> "AccessDenied"
            else -> null
        }
        if (error != null) {
            ex.requestBody.readBytes()
            return send(ex, 403, ossError(error, requestId), "application/xml")
        }
        val file = File(storeDir, "oss/$bucket/$key").apply { parentFile.mkdirs() }
        file.outputStream().use { ex.requestBody.copyTo(it) }
        objects["$bucket/$key"] = file
        val callback = h.getFirst("x-oss-callback") ?: return send(ex, 200, "")
        val cb = JsonParser.parseString(String(Base64.getDecoder().decode(callback))).asJsonObject
        val (status, answer) = try {
            postJson(cb.str("callbackUrl").orEmpty(), cb.str("callbackBody").orEmpty(),
                cb.str("callbackBodyType") ?: "application/json")
        } catch (e: Exception) {
            0 to ""
        }
        if (status == 200) send(ex, 200, answer) else send(ex, 203, ossError("CallbackFailed", requestId), "application/xml")
    }

    private fun ossCallback(b: JsonObject): String {
        val name = b.str("filename").orEmpty()
        val stored = objects.keys.any { it.substringAfter('/') == name }
        if (stored) ossCallbacks.add(b)
        return gson.toJson(if (stored) mapOf("code" to "200", "message" to "ok", "success" to true)
        else mapOf("code" to "404", "message" to "file not found", "success" to false))
    }

    private fun upFile(ex: HttpExchange, raw: ByteArray): String {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"') ?: ""
        if (boundary.isEmpty()) return json(0, "multipart expected", null)
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("filename=") }
            ?: return json(0, "file part missing", null)
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() } ?: "upload"
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val stored = "${ids.incrementAndGet()}_$name"
        val file = File(storeDir, "files/$stored").apply { parentFile.mkdirs() }
        file.writeBytes(content.toByteArray(Charsets.ISO_8859_1))
        upFiles.add(file)
        return json(1, "ok", "${baseUrl}files/$stored")
    }

    private fun getFile(ex: HttpExchange, name: String) {
        val file = upFiles.firstOrNull { it.name == name } ?: return send(ex, 404, "")
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    // ---- material pickup ----

    /** Checks the device fields of a signed pickup request and its sign (MaterialPickupSigner with the device's MQTT password). */
    private fun pickupAuthError(b: JsonObject, sign: (MaterialPickupAuth, String) -> String): String? {
        val device = devices[b.str("imei").orEmpty()] ?: return "设备未登记"
        if (!device.delivered) return "设备密钥尚未下发"
        if (b.get("secretVersion")?.asInt != device.credentialVersion) return "密钥版本不匹配"
        if (b.str("sign").isNullOrBlank()) return "签名缺失"
        val auth = MaterialPickupAuth(device.imei, b.get("timestamp")?.asLong ?: 0, b.str("nonce").orEmpty(), device.credentialVersion)
        if (b.str("sign") != sign(auth, device.password)) return "签名校验失败"
        val ts = b.get("timestamp")?.asLong ?: 0
        if (Math.abs(System.currentTimeMillis() - ts) > 300_000) return "请求已过期"
        if (!nonces.add(b.str("nonce").orEmpty())) return "请求重复"
        return null
    }

    private fun pickup(b: JsonObject): String {
        pickupAuthError(b) { auth, secret -> MaterialPickupSigner.signPickup(secret, auth, b.str("pickupCode").orEmpty()) }
            ?.let { return json(0, it, null) }
        val imei = b.str("imei")!!
        val items = pickupCodes.remove(b.str("pickupCode").orEmpty()) ?: return json(0, "领料码无效或已使用", null)
        val orderId = ids.incrementAndGet()
        val requestId = UUID.randomUUID().toString()
        val dispatch = items.mapIndexed { i, it ->
            mapOf<String, Any>("dispatchItemId" to "$orderId-${i + 1}", "detailId" to (i + 1).toLong(),
                "materialNo" to it.materialNo, "materialName" to it.materialName, "inventoryId" to (i + 1).toLong(),
                "channelNo" to it.channelNo, "quantity" to it.quantity)
        }
        val order = PickupOrder(orderId, "MP$orderId", requestId, imei, dispatch)
        pickupOrders[requestId] = order
        // the platform then commands the machine over MQTT (its subTopic on the local broker)
        publishToDevice(imei, gson.toJson(mapOf("cmd" to "MATERIAL_PICKUP", "requestId" to requestId,
            "orderNo" to order.orderNo, "cID" to imei, "expiresAt" to System.currentTimeMillis() + 1_800_000,
            "items" to dispatch, "ts" to System.currentTimeMillis())))
        return json(1, "ok", mapOf("orderId" to orderId, "orderNo" to order.orderNo, "requestId" to requestId,
            "imei" to imei, "expiresAt" to null, "items" to dispatch))
    }

    private fun pickupResult(b: JsonObject): String {
        pickupAuthError(b) { auth, secret ->
            MaterialPickupSigner.signResult(secret, auth, gson.fromJson(b, MaterialPickupResultBusiness::class.java))
        }?.let { return json(0, it, null) }
        val order = pickupOrders[b.str("requestId").orEmpty()]
        if (order == null || order.orderNo != b.str("orderNo") || order.imei != b.str("imei")) return json(0, "任务不存在", null)
        val duplicate = order.reported != null
        if (!duplicate) order.reported = b
        val reported = order.reported!!.getAsJsonArray("items")
            ?.associate { it.asJsonObject.str("dispatchItemId") to (it.asJsonObject.get("successQuantity")?.asInt ?: 0) }.orEmpty()
        val total = order.items.sumOf { it["quantity"] as Int }
        val success = order.items.sumOf { minOf(reported[it["dispatchItemId"]] ?: 0, it["quantity"] as Int) }
        return json(1, "ok", mapOf("orderId" to order.orderId, "orderNo" to order.orderNo,
            "status" to if (success == total) 1 else 2, "successQuantity" to success,
            "uncollectedQuantity" to total - success, "duplicate" to duplicate))
    }

    private fun checkPickupCode(b: JsonObject): String {
        val code = b.str("code") ?: b.str("pickupCode") ?: return json(0, "code missing", null)
        if (!pickupCodes.containsKey(code)) return json(0, "领料码无效", null)
        return json(1, "ok", mapOf("code" to code, "status" to 1, "message" to "ok"))
    }

    /** Publishes a command to the device's subTopic on the broker; false when the broker is not reachable. */
    fun publishToDevice(imei: String, payload: String): Boolean = try {
        val client = MqttClient("tcp://127.0.0.1:$mqttPort", "platform-standin-${randomHex(4)}", MemoryPersistence())
        client.connect(MqttConnectOptions().apply { connectionTimeout = 3; isCleanSession = true })
        client.publish("temon/$imei/down", payload.toByteArray(), 1, false)
        client.disconnect()
        client.close()
        true
    } catch (e: Exception) {
        System.err.println("platform stand-in: MQTT broker on port $mqttPort not reachable (${e.message})")
        false
    }

    // ---- ip locate (answers like the public service does for the caller's address) ----

    private fun ipLocate(ex: HttpExchange) {
        val addr = ex.remoteAddress.address
        val result = if (addr.isLoopbackAddress || addr.isSiteLocalAddress || addr.isLinkLocalAddress) {
            mapOf("status" to "fail", "message" to if (addr.isLoopbackAddress) "reserved range" else "private range",
                "query" to addr.hostAddress)
        } else {
            mapOf("status" to "fail", "message" to "no location data", "query" to addr.hostAddress)
        }
        send(ex, 200, gson.toJson(result))
    }

    // ---- helpers ----

    private fun postJson(url: String, body: String, type: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000; conn.readTimeout = 5000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", type)
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { String(it.readBytes()) }.orEmpty()
        return code to text
    }

    private fun ossError(code: String, requestId: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$code</Code><Message>$code</Message>" +
            "<RequestId>$requestId</RequestId><HostId>127.0.0.1</HostId></Error>"

    private fun json(code: Int, message: String?, data: Any?): String =
        gson.toJson(linkedMapOf("code" to code, "message" to message, "data" to data))

    private fun body(raw: ByteArray): JsonObject = try {
        JsonParser.parseString(String(raw, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    } catch (e: Exception) {
        JsonObject()
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun send(ex: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        /** Object-storage request signature: base64(HMAC-SHA1(secret, string to sign)). */
        @JvmStatic
        fun ossSign(secret: String, toSign: String): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA1"))
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray()))
        }

        fun setting(property: String, env: String, default: String): String =
            System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() } ?: default

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = PlatformStandIn().start()
            println("platform stand-in on ${standIn.baseUrl} (files in ${standIn.storeDir}); admin: POST /standin/device {\"imei\":...}")
            Thread.currentThread().join()
        }
    }
}
