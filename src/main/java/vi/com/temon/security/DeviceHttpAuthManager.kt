/*
 * Obtains and caches a per-device HTTP signing credential and a short-lived access token, and uses
 * them to sign outgoing OkHttp requests. A credential is read from encrypted preferences. If none
 * is stored, it is requested with a POST signed by the MQTT password. The token is then requested
 * with a POST signed by the credential's key. getAccessToken and getCredential do their fetches
 * synchronously while holding one monitor, so callers going through them never fetch in parallel.
 * A server-rejected credential request blocks further credential requests for a minute, and a
 * token rejection that looks signature-related clears the credential and retries once.
 */
package vi.com.temon.security

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import unnamed.AuthException
import unnamed.AppInfoProvider
import unnamed.InsightLogger
import unnamed.PayloadCipher
import unnamed.RequestSigner
import unnamed.SystemConfig
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 设备 HTTP 签名认证管理器。
 *
 * 职责：
 * 1. 申请/缓存 HTTP 签名凭证（httpKey + keyVersion），加密持久化到
 *    [BasePreferencesHelper.getDeviceHttpAuthPayload]；
 * 2. 用凭证签名并发起 token 申请请求；
 * 3. 持有并复用 accessToken（内存缓存，临近过期或强制刷新时重新申请）。
 *
 * accessToken 不落盘，只保存在内存中。
 */
class DeviceHttpAuthManager(
    private val preferences: BasePreferencesHelper,
    private val client: OkHttpClient
) {

    companion object {
        private const val TAG = "[NORMAL][DeviceHttpAuth]"
        /**
         * Paths have no leading slash; getBaseUrl adds a trailing slash to the base, so joining
         * the two gives exactly one separator.
         */
        private const val TOKEN_PATH = "dmsapi/deviceHttpAuth/token"
        private const val CREDENTIAL_PATH = "dmsapi/deviceHttpAuth/credential"
        /** 失败冷却时长（毫秒）。 */
        private const val COOLDOWN_MS = 60_000L
        /**
         * Token 预过期余量（秒）：本地提前 30s 判定过期，避免在服务端临界时刻用过期 token。
         */
        private const val TOKEN_PREEXPIRY_MARGIN_SEC = 30L
        /** 服务端未返回有效 expiresIn 时的默认值（秒）。 */
        private const val DEFAULT_TOKEN_TTL_SEC = 900L

        /**
         * Warms the credential first, then the token. Any Throwable, including the AuthException
         * from cooldown or a missing MQTT profile, is logged and swallowed, so a preload failure
         * never reaches the caller.
         */
        private fun preloadCredentials(manager: DeviceHttpAuthManager) {
            try {
                manager.getCredential()
                manager.getAccessToken(false)
                InsightLogger.debug(TAG, "HTTP 凭证与 Token 预热完成")
            } catch (t: Throwable) {
                InsightLogger.error(TAG, "HTTP 凭证预热失败: ${t.message.orEmpty()}")
            }
        }

        /**
         * A daemon thread, so a pending preload does not keep the process alive.
         */
        private fun newPreloadThread(runnable: Runnable): Thread {
            return Thread(runnable, "device-http-auth-preload").apply { isDaemon = true }
        }
    }

    /**
     * There is a single worker, so repeated preloadAsync calls queue up and run one after another,
     * never alongside each other.
     */
    private val preloadExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(::newPreloadThread)

    private val gson = Gson()
    /**
     * Guards credential and token fetching. synchronized is reentrant, so getAccessToken can go
     * through fetchToken into getCredential and take the lock again on the same thread.
     */
    private val lock = Any()

    @Volatile
    private var cachedCredential: Credential? = null

    @Volatile
    private var cachedToken: String? = null

    /**
     * Wall-clock milliseconds after which the cached token counts as expired; 0 means there is no
     * usable token.
     */
    @Volatile
    private var tokenExpiresAt: Long = 0L

    /** 失败冷却截止时间（60s 内不重复申请）。 */
    @Volatile
    private var cooldownUntil: Long = 0L

    /**
     * Message thrown by checkCooldown while the cooldown lasts; an empty value falls back to a
     * generic text.
     */
    @Volatile
    private var lastError: String = ""

    /**
     * 异步预热：后台申请凭证 + Token。
     */
    fun preloadAsync() {
        val manager = this
        preloadExecutor.execute {
            preloadCredentials(manager)
        }
    }

    /**
     * 返回可用的 accessToken。内存有效则直接返回，否则重新申请。
     */
    fun getAccessToken(forceRefresh: Boolean): String {
        // The check runs under the lock, so a thread that waited behind another fetch sees the
        // fresh token instead of fetching again. forceRefresh skips the cache but still replaces
        // it through cacheToken.
        synchronized(lock) {
            val cached = cachedToken
            if (!forceRefresh && cached != null && isTokenValid()) {
                return cached
            }
            return fetchToken()
        }
    }

    /**
     * 用已有凭证 + 缓存的 token 为请求生成签名 Header 与 Authorization 头。
     */
    fun sign(request: Request): Request {
        val cred = getCredential()
        // Either call can throw AuthException, for example during cooldown or when the MQTT
        // profile is incomplete; the request is then left unsigned.
        val token = getAccessToken(false)
        return signRequest(request, cred.httpKey, cred.keyVersion, token)
    }

    /**
     * 强制刷新 token 后为请求签名。
     */
    fun signWithRefreshedToken(request: Request): Request {
        // Token fetches are not throttled by the cooldown unless a new credential must be
        // requested first.
        return signWithToken(request, getAccessToken(true))
    }

    /**
     * 用已有凭证 + 给定 token 生成签名 Header 与 Authorization 头。
     */
    fun signWithToken(request: Request, token: String): Request {
        val cred = getCredential()
        return signRequest(request, cred.httpKey, cred.keyVersion, token)
    }

    /**
     * 获取（如无则申请）签名凭证。申请失败时受冷却限制（由 cooldown 处理）。
     */
    fun getCredential(): Credential {
        // Double-checked: a lock-free read of the volatile field serves the common case, and the
        // recheck under the lock lets only one thread load or request.
        val fast = cachedCredential
        if (fast != null) return fast
        synchronized(lock) {
            val inner = cachedCredential
            if (inner != null) return inner
            // Stored data wins over the network. A missing, undecryptable or incomplete payload
            // yields null and falls through to a new request.
            val stored = parseStoredCredential(preferences.getDeviceHttpAuthPayload())
            if (stored != null) {
                cachedCredential = stored
                return stored
            }
            // Throws while the cooldown is active, before any network call.
            checkCooldown()
            val created = requestCredential()
            cachedCredential = created
            return created
        }
    }

    fun clearCredential() {
        // Runs without the lock, relying on volatile writes. Because the stored payload is also
        // removed, the next getCredential must request a new credential.
        cachedCredential = null
        cachedToken = null
        tokenExpiresAt = 0L
        preferences.setDeviceHttpAuthPayload(null)
    }

    // ------------------------------------------------------------------
    //  内部逻辑
    // ------------------------------------------------------------------

    fun checkCooldown() {
        // Example: a failure at t=1000 ms sets cooldownUntil to 61000, and every check before
        // 61000 ms throws with the stored message.
        if (System.currentTimeMillis() < cooldownUntil) {
            val message = lastError.ifEmpty { "设备 HTTP 凭证申请暂不可用，请稍后重试" }
            throw AuthException(message)
        }
    }

    fun markFailure(message: String?) {
        lastError = message?.takeIf { it.isNotBlank() } ?: "设备 HTTP 凭证申请失败"
        cooldownUntil = System.currentTimeMillis() + COOLDOWN_MS
    }

    fun isTokenValid(): Boolean = System.currentTimeMillis() < tokenExpiresAt

    fun requestCredential(): Credential {
        val profile = preferences.mqttConnectProfile
        // A blank password counts as absent.
        val mqttPassword = profile?.password?.takeIf { it.isNotBlank() }
        if (profile == null || mqttPassword == null || !profile.hasCompleteProfile() ||
            profile.credentialVersion <= 0
        ) {
            InsightLogger.error(TAG, "MQTT 一机一密配置缺失，无法申请 HTTP 凭证")
            throw AuthException("设备 MQTT 凭证缺失，无法申请 HTTP 凭证")
        }
        val request = buildPostRequest(CREDENTIAL_PATH)
        // The credential request uses the MQTT password as secret and its credentialVersion as key
        // version, with no bearer token.
        val signed = signRequest(
            request,
            mqttPassword,
            profile.credentialVersion,
            null
        )
        val start = System.currentTimeMillis()
        val raw = executeRequest(signed)
        InsightLogger.debug(TAG, "credential 完成: code=${raw.code}, 耗时=${System.currentTimeMillis() - start}ms")
        // Only code 1 with a positive keyVersion and a non-blank httpKey is accepted. The accepted
        // credential is persisted, which also drops any cached token.
        if (raw.code == 1) {
            val data = parseData(raw.rawJson)
            val keyVersion = data?.get("keyVersion")?.asInt ?: 0
            val httpKey = data?.get("httpKey")?.asString
            if (keyVersion <= 0 || httpKey.isNullOrBlank()) {
                throw AuthException("HTTP 凭证响应数据不完整")
            }
            val credential = Credential(keyVersion, httpKey)
            saveCredential(credential)
            return credential
        }
        // The cooldown starts only for failures that carry a server message. Network errors, which
        // throw inside executeRequest, and responses with no message throw without a cooldown, so
        // a retry can follow at once.
        if (raw.messageFromServer) {
            markFailure(raw.message)
        }
        throw AuthException(raw.message.orEmpty())
    }

    fun fetchToken(): String {
        // When reached through getAccessToken this runs under the lock. The credential may come
        // from memory, storage or a new request.
        var credential = getCredential()
        val request = buildPostRequest(TOKEN_PATH)
        var signed = signRequest(request, credential.httpKey, credential.keyVersion, null)
        var raw = executeRequest(signed)
        if (raw.code == 1) {
            val data = parseData(raw.rawJson)
            val token = parseTokenResponse(data)
            cacheToken(token, data)
            return token
        }
        val message = raw.message.orEmpty()
        InsightLogger.error(TAG, "token 申请失败: ${classifyError(message)}")
        // 签名类错误：清理凭证后自动重新申请一次
        if (raw.messageFromServer && isAuthError(message)) {
            clearCredential()
            credential = getCredential()
            signed = signRequest(request, credential.httpKey, credential.keyVersion, null)
            raw = executeRequest(signed)
            if (raw.code == 1) {
                val data = parseData(raw.rawJson)
                val token = data?.get("accessToken")?.asString
                if (!token.isNullOrBlank()) {
                    cacheToken(token, data)
                    return token
                }
            }
            InsightLogger.error(TAG, "token 自愈后仍失败: ${classifyError(raw.message)}")
        }
        // The thrown message comes from the first attempt.
        throw AuthException(message)
    }

    fun cacheToken(token: String, data: JsonObject?) {
        // expiresIn 是相对秒数；这里只在内存中保存，给 30s 抖动余量
        val expiresIn = data?.get("expiresIn")?.asLong?.takeIf { it > 0 } ?: DEFAULT_TOKEN_TTL_SEC
        cachedToken = token
        tokenExpiresAt = System.currentTimeMillis() + (expiresIn - TOKEN_PREEXPIRY_MARGIN_SEC) * 1000L
    }

    /** 从 data 中取出 accessToken，缺失或为空时抛出异常。 */
    fun parseTokenResponse(data: JsonObject?): String {
        val token = data?.get("accessToken")?.asString
        if (token.isNullOrBlank()) {
            throw AuthException("Token 响应数据不完整")
        }
        return token
    }

    fun parseData(rawJson: String): JsonObject? {
        // Malformed JSON gives null instead of throwing. A root without a "data" object also gives
        // null, which callers reject as incomplete data.
        val root = try {
            gson.fromJson(rawJson, JsonObject::class.java)
        } catch (_: Throwable) {
            null
        }
        return root?.getAsJsonObject("data")
    }

    fun buildPostRequest(path: String): Request {
        val url = getBaseUrl() + path
        return Request.Builder()
            .url(url)
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
    }

    fun executeRequest(request: Request): PlainResponse {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            InsightLogger.error(TAG, "设备 HTTP 认证网络异常: ${e.message.orEmpty()}")
            throw AuthException("网络异常，设备 HTTP 认证失败")
        }
        response.use {
            // use closes the response on every return and throw path. The body is read fully into
            // a string before parsing.
            val rawJson = response.body()?.string().orEmpty()
            val root = runCatching { gson.fromJson(rawJson, JsonObject::class.java) }.getOrNull()
            // A missing or unparsable code becomes 0.
            val code = root?.getAsJsonPrimitive("code")?.asInt ?: 0
            val message = root?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
            // Example: HTTP 500 with no code in the body gives code 0 and the message "服务端返回 500"
            // unless the JSON held a message. messageFromServer is true only when a JSON message
            // primitive existed.
            if (code != 1) {
                val plain = if (!response.isSuccessful) {
                    "服务端返回 ${response.code()}"
                } else {
                    "设备 HTTP 认证请求未返回有效结果"
                }
                return PlainResponse(0, message ?: plain, message != null, rawJson)
            }
            // Code 1 with a non-2xx status is thrown, not returned.
            if (!response.isSuccessful) {
                throw AuthException("服务端返回 ${response.code()}")
            }
            return PlainResponse(1, message, message != null, rawJson)
        }
    }

    fun signRequest(
        request: Request,
        secret: String,
        keyVersion: Int,
        token: String?
    ): Request {
        val appId = getAppId()
        val deviceId = getDeviceId()
        // The body is read into memory; the signature covers exactly these bytes, and they are
        // sent again below.
        val body = readBodyBytes(request)
        val url = request.url()
        val pathForSign = RequestSigner.canonicalPath(
            url.encodedPath(), url.encodedQuery()
        )
        // The timestamp is in seconds and the nonce is fresh on each call, so re-signing the same
        // request yields new headers.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonce = RequestSigner.nonce()
        val signature = RequestSigner.sign(
            secret,
            RequestSigner.canonicalString(
                request.method(), pathForSign, appId, deviceId, keyVersion, timestamp, nonce, body
            )
        )
        val builder = request.newBuilder()
            .removeHeader("Authorization")
            .header("X-App-Id", appId)
            .header("X-Device-Id", deviceId)
            .header("X-Key-Version", keyVersion.toString())
            .header("X-Timestamp", timestamp)
            .header("X-Nonce", nonce)
            .header("X-Signature", signature)
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        // 原请求可能带 body（如非空 body），原样重建以保证签名字节一致
        builder.method(request.method(), RequestBody.create(request.body()?.contentType(), body))
        return builder.build()
    }

    fun readBodyBytes(request: Request): ByteArray {
        // A null body gives an empty array, the same bytes as the empty POST bodies built here.
        val body = request.body() ?: return ByteArray(0)
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readByteArray()
    }

    fun getBaseUrl(): String {
        val config = preferences.netConfigBean
        val base = SystemConfig.resolveBaseUrl(config?.apiIp)
        return if (base.endsWith("/")) base else "$base/"
    }

    fun getDeviceId(): String {
        // The IMEI is trimmed; a null or empty value throws, so no request is signed without a
        // device id.
        val imei = AppInfoProvider.getImei()?.trim().orEmpty()
        if (imei.isEmpty()) {
            throw AuthException("设备 IMEI 缺失，无法调用设备 HTTP 认证接口")
        }
        return imei
    }

    fun getAppId(): String {
        val appId = "YOUR_DEVICE_APP_ID".trim()
        if (appId.isEmpty()) {
            throw AuthException("设备开放平台 appId 未配置")
        }
        return appId
    }

    fun saveCredential(credential: Credential) {
        // Any cached token is dropped whenever a credential is saved, so the next getAccessToken
        // fetches one under the new key.
        cachedToken = null
        tokenExpiresAt = 0L
        val payload = CredentialPayload().apply {
            keyVersion = credential.keyVersion
            httpKey = credential.httpKey
        }
        // Stores the JSON form of CredentialPayload encrypted by PayloadCipher;
        // parseStoredCredential reverses both steps.
        preferences.setDeviceHttpAuthPayload(PayloadCipher.encrypt(gson.toJson(payload)))
    }

    fun parseStoredCredential(payload: String?): Credential? {
        if (payload.isNullOrEmpty()) return null
        // A decryption failure is logged and treated as no credential, which leads getCredential
        // to request a new one.
        val plain = try {
            PayloadCipher.decrypt(payload)
        } catch (e: Exception) {
            InsightLogger.error(TAG, "HTTP 凭证密文校验失败，视为无凭证")
            return null
        }
        val dto = try {
            gson.fromJson(plain, CredentialPayload::class.java)
        } catch (_: Throwable) {
            null
        } ?: return null
        val httpKey = dto.httpKey
        // Same validity rule as the network response: a non-blank key and a positive version.
        if (httpKey.isNullOrBlank() || dto.keyVersion <= 0) return null
        return Credential(dto.keyVersion, httpKey)
    }

    fun classifyError(message: String?): String = when {
        isAuthError(message) -> "签名/凭证被拒绝"
        else -> "业务失败"
    }

    fun isAuthError(message: String?): Boolean {
        val text = message.orEmpty()
        // A plain substring test. Any server message containing one of these three words triggers
        // the credential reset in fetchToken.
        return "签名" in text || "凭证" in text || "密钥" in text
    }

    /**
     * executeRequest sets code only to 0 or 1. rawJson is kept so callers can parse the data
     * object again.
     */
    data class PlainResponse(
        val code: Int,
        val message: String?,
        val messageFromServer: Boolean,
        val rawJson: String
    )

    /**
     * Mutable with defaults so Gson can fill it by reflection. Missing fields stay null or 0 and
     * are then rejected by parseStoredCredential.
     */
    class CredentialPayload {
        @SerializedName("httpKey")
        var httpKey: String? = null

        @SerializedName("keyVersion")
        var keyVersion: Int = 0
    }

    data class Credential(val keyVersion: Int, val httpKey: String)
}
