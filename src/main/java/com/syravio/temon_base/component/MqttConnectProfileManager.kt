/*
 * Keeps a device's MQTT connection profile available: it returns a stored complete profile when
 * one exists, and otherwise posts a connectProfile request with device identifiers and stores a
 * complete answer. The public entry points all lead into fetchConnectProfile. Its RxJava callbacks
 * pass results to handleProfileResponse, which saves the profile and sends status events. It then
 * either answers the caller at once or hands the callback to a single delayed retry task on a
 * dedicated HandlerThread. Shared volatile state ties these steps together: a time window that
 * postpones unforced fetches, a retry delay fed back through MqttConnectProfilePolicy, an
 * in-flight flag, and a generation counter that lets reset or clearProfile discard late responses.
 */
package com.syravio.temon_base.component

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.google.gson.JsonParser
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.MqttConnectProfilePolicy
import com.syravio.temon_base.model.bean.MqttConnectProfileStatus
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.context.GlobalContext
import retrofit2.HttpException
import unnamed.AppInfoProvider
import unnamed.InsightLogger
import unnamed.RxSchedulers

/**
 * MQTT连接配置管理器
 * 首次使用时获取、策略被拒绝/验签异常后重试，以及切网成功后校验连接配置
 */
object MqttConnectProfileManager {
    private const val TAG = "MqttConnectProfileManager"
    private const val NETWORK_LOG_TAG = "[NETWORK][MQTT-PROFILE]"
    /**
     * Fallback delay used when there is neither a stored next delay nor a retry hint from the
     * profile; every computed delay is clamped to 1..MAX_RETRY_SECONDS, so 900 becomes 300 and 0
     * becomes 1.
     */
    private const val DEFAULT_RETRY_SECONDS = 60L
    private const val MAX_RETRY_SECONDS = 5 * 60L

    /**
     * Resolved from Koin by the declared type on first access; lazy keeps that first outcome, so a
     * failed lookup stays null for the life of the process and the calls made through it are
     * skipped.
     */
    private val preHelper: BasePreferencesHelper? by lazy {
        try {
            GlobalContext.get().get()
        } catch (e: Exception) {
            InsightLogger.error(NETWORK_LOG_TAG, "Failed to get BasePreferencesHelper: ${e.message}")
            null
        }
    }

    private val httpHelper: BaseHttpHelper? by lazy {
        try {
            GlobalContext.get().get()
        } catch (e: Exception) {
            InsightLogger.error(NETWORK_LOG_TAG, "Failed to get BaseHttpHelper: ${e.message}")
            null
        }
    }

    /**
     * Only used to add optional identifiers and the client version to the request body; when it is
     * null those fields are sent as empty strings or left out.
     */
    private val appContext: Context? by lazy {
        try {
            GlobalContext.get().get()
        } catch (_: Exception) {
            null
        }
    }

    // 单线程处理 connectProfile 定时请求
    private val profileThread: HandlerThread by lazy {
        // Started on first use; each delayed retry task is posted to this thread's looper, so
        // scheduled fetches run one after another, while network results arrive on the
        // RxSchedulers io scheduler, which is why the shared fields below are volatile.
        HandlerThread("mqtt-connect-profile").apply { start() }
    }

    private val profileHandler: Handler by lazy {
        Handler(profileThread.looper)
    }

    /**
     * True from the successful compareAndSet in fetchConnectProfile until a result, an early exit
     * or invalidateActiveRequests clears it; a second caller arriving meanwhile gets null at once.
     */
    private val isFetching = AtomicBoolean(false)

    /**
     * The single pending delayed task, or null; set in scheduleFetchMillis and cleared by the task
     * itself when it runs or by cancelScheduledFetch.
     */
    @Volatile
    private var retryRunnable: Runnable? = null

    // The callback held by the scheduled fetch, if any.
    @Volatile
    private var retryOnResult: ((MqttConnectProfileBean?) -> Unit)? = null

    /**
     * Epoch millis before which unforced fetches are postponed instead of sent; 0 means there is
     * no window.
     */
    @Volatile
    private var nextAllowedFetchAt: Long = 0L

    @Volatile
    private var latestStatus: MqttConnectProfileStatus = MqttConnectProfileStatus()

    /**
     * Delay in seconds for the next wait window, preferred over the server hint; null means
     * starting again from the profile hint or the default.
     */
    @Volatile
    private var nextRetrySeconds: Long? = null

    @Volatile
    private var lastStatusCode: String? = null

    /**
     * Captured by each request; incrementing it makes every response still in flight compare
     * unequal, so it is ignored.
     */
    @Volatile
    private var requestGeneration: Long = 0L

    @Volatile
    private var isInitialized = false

    /**
     * 获取本地存储的完整MQTT连接配置
     */
    fun getLocalProfile(): MqttConnectProfileBean? {
        // A stored profile that fails hasCompleteProfile is treated the same as having none.
        return preHelper?.mqttConnectProfile
            ?.takeIf { it.hasCompleteProfile() }
    }

    /**
     * 确保连接配置完整可用
     * 本地不完整时调用 connectProfile，
     * 拉取成功后保存配置，无回调时触发连接；按 retryAfterSeconds 进入不重试窗口。
     */
    fun ensureProfile(reason: String = "manual", onResult: ((MqttConnectProfileBean?) -> Unit)? = null) {
        // A usable stored profile also clears the stored retry delay, so the next failure starts
        // again from the server hint.
        val localProfile = getLocalProfile()
        if (localProfile != null) {
            resetRetryDelay()
            onResult?.invoke(localProfile)
            return
        }
        // Not forced, so inside a wait window the caller gets null now and a delayed retry is
        // scheduled without the callback.
        fetchConnectProfile(force = false, reason = reason, deferCallback = true, deferCallbackToRetry = false, onResult = onResult)
    }

    /**
     * 立即请求connectProfile，失败后按服务端策略退避重试。
     */
    fun checkForNewProfile(reason: String = "auth_failure", onResult: ((MqttConnectProfileBean?) -> Unit)? = null) {
        // Forced, so it skips the time window but not the in-flight check; failure callbacks fire
        // immediately with null because deferCallbackToRetry is false.
        fetchConnectProfile(force = true, reason = reason, deferCallback = true, deferCallbackToRetry = false, onResult = onResult)
    }

    /**
     * 切网时校验MQTT连接配置，本地完整时直接回调
     */
    fun ensureProfileForSwitch(onResult: (MqttConnectProfileBean?) -> Unit) {
        val localProfile = getLocalProfile()
        if (localProfile != null) {
            resetRetryDelay()
            onResult(localProfile)
            return
        }
        // With deferCallbackToRetry set, on rate limits, not-ready codes, HTTP errors and
        // exceptions the callback is not answered with null but moved to the scheduled retry, so
        // it may fire only after a later attempt.
        fetchConnectProfile(force = true, reason = "net_switch", deferCallback = true, deferCallbackToRetry = true, onResult = onResult)
    }

    /**
     * Opens a wait window like scheduleNextRetry but posts no task, so the next unforced call is
     * postponed until the window ends. Example with no stored delay and no server hint: 60 s, so
     * nextAllowedFetchAt = now + 60000.
     */
    private fun deferNextFetch(reason: String, profile: MqttConnectProfileBean? = null) {
        val delaySeconds = (nextRetrySeconds
            ?: profile?.normalizedRetryAfterSeconds()
            ?: DEFAULT_RETRY_SECONDS)
            .coerceIn(1L, MAX_RETRY_SECONDS)
        nextAllowedFetchAt = System.currentTimeMillis() + delaySeconds * 1000
        // The following delay is derived from this one by the policy and used by the next window,
        // until resetRetryDelay clears it.
        nextRetrySeconds = MqttConnectProfilePolicy.nextRetrySeconds(delaySeconds)
        InsightLogger.info(
            NETWORK_LOG_TAG,
            "connectProfile ${delaySeconds}s 内不重复请求，reason=$reason, next=${nextRetrySeconds}s"
        )
    }

    /**
     * 是否有正在进行或已排期的 connectProfile 请求
     */
    fun isProfileRequestPending(): Boolean {
        // Counts both an HTTP call in flight and a delayed task waiting on the handler.
        return isFetching.get() || retryRunnable != null
    }

    fun latestProfileStatus(): MqttConnectProfileStatus {
        return latestStatus
    }

    /**
     * 清除当前环境本地存储的MQTT连接配置
     */
    fun clearProfile() {
        // Incremented first so that a response already in flight cannot save a profile back after
        // the stored one is cleared.
        invalidateActiveRequests()
        preHelper?.clearCurrentMqttConnectProfile()
        cancelScheduledFetch()
        nextAllowedFetchAt = 0L
        clearLatestStatus()
        resetRetryDelay()
        isInitialized = false
        InsightLogger.info(NETWORK_LOG_TAG, "已清除当前环境本地MQTT连接配置")
    }

    private fun fetchConnectProfile(
        force: Boolean,
        reason: String,
        deferCallback: Boolean = true,
        deferCallbackToRetry: Boolean = false,
        onResult: ((MqttConnectProfileBean?) -> Unit)?
    ) {
        val now = System.currentTimeMillis()
        // Forced calls ignore the window; unforced calls inside it are turned into a delayed
        // retry.
        if (!force && nextAllowedFetchAt > now) {
            // Integer division rounds down: 2500 ms left gives 2 s, and scheduleFetch raises 0 to
            // 1 s; a task that wakes while still inside the window is postponed again by this
            // branch.
            val delay = (nextAllowedFetchAt - now) / 1000
            InsightLogger.info(NETWORK_LOG_TAG, "connectProfile 请求延后，reason=$reason, delay=${delay}s")
            // The caller's callback travels with the task only when deferCallbackToRetry is set;
            // otherwise it is answered with null just below.
            scheduleFetch(delay, force = false, reason = "retry_after", deferCallback = deferCallbackToRetry, onResult = if (deferCallbackToRetry) onResult else null)
            if (!deferCallbackToRetry) {
                onResult?.invoke(null)
            }
            return
        }
        // Atomic, so two threads cannot both start a request; the one that loses is answered with
        // null and nothing is scheduled.
        if (!isFetching.compareAndSet(false, true)) {
            InsightLogger.info(NETWORK_LOG_TAG, "connectProfile 请求正在进行，reason=$reason")
            onResult?.invoke(null)
            return
        }
        // Read after claiming the in-flight flag and compared again in both subscribe callbacks.
        val generation = requestGeneration

        // Each early exit below releases the flag and records a status code before answering null,
        // and none of them schedules a retry.
        val deviceId = AppInfoProvider.getImei()
        if (deviceId.isNullOrEmpty()) {
            isFetching.set(false)
            val message = "设备ID为空，无法获取MQTT连接配置"
            updateLatestStatus("DEVICE_ID_EMPTY", message)
            InsightLogger.error(NETWORK_LOG_TAG, message)
            onResult?.invoke(null)
            return
        }

        val helper = httpHelper
        if (helper == null) {
            isFetching.set(false)
            val message = "BaseHttpHelper未初始化"
            updateLatestStatus("HTTP_HELPER_UNAVAILABLE", message)
            InsightLogger.error(NETWORK_LOG_TAG, "$message，无法获取MQTT连接配置")
            onResult?.invoke(null)
            return
        }

        // Only imei is required; the other identifiers fall back to empty strings, and
        // clientVersion is left out when it is empty.
        val body = HashMap<String, Any>()
        body["imei"] = deviceId
        body["serialNumber"] = DeviceUtil.getSerialNumber() ?: ""
        body["androidID"] = appContext?.let { DeviceUtil.getAndroidID(it) } ?: ""
        body["originImei"] = appContext?.let { DeviceUtil.getImei(it) } ?: ""
        appContext?.let { context ->
            val clientVersion = DeviceUtil.getAppVersionName(context)
            if (clientVersion.isNotEmpty()) {
                body["clientVersion"] = clientVersion
            }
        }

        InsightLogger.info(NETWORK_LOG_TAG, "开始获取MQTT连接配置，reason=$reason, imei=${maskDeviceId(deviceId)}")
        // Both subscription and delivery use the io scheduler, so the handlers below run off the
        // main thread.
        helper.connectProfile(body)
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.io())
            .subscribe(
                { result ->
                    if (!isActiveRequest(generation)) {
                        InsightLogger.warn(NETWORK_LOG_TAG, "忽略过期connectProfile响应，reason=$reason")
                        return@subscribe
                    }
                    // Released only for the current generation; a stale response leaves the flag
                    // as the invalidating call set it.
                    isFetching.set(false)
                    val profile = result.data
                    if (result.isSuccess() && profile != null) {
                        handleProfileResponse(profile, deferCallback, deferCallbackToRetry, onResult)
                    } else if (handleProfileBusinessResponse(result.code, result.message, profile, deferCallback, deferCallbackToRetry, onResult)) {
                        return@subscribe
                    } else {
                        updateLatestStatus("HTTP_ERROR", result.message ?: "获取MQTT连接配置失败")
                        InsightLogger.error(NETWORK_LOG_TAG, "获取MQTT连接配置失败：${result.message ?: "未知错误"}")
                        // The retry delay comes from nextRetrySeconds or the 60 s default, because
                        // no profile hint is available here.
                        if (deferCallback) {
                            scheduleNextRetry("http_error", deferCallback = deferCallbackToRetry, onResult = if (deferCallbackToRetry) onResult else null)
                        }
                        // Answered now unless the retry task took the callback, so this request
                        // answers onResult at most once.
                        if (!deferCallback || !deferCallbackToRetry) {
                            onResult?.invoke(null)
                        }
                    }
                },
                { error ->
                    if (!isActiveRequest(generation)) {
                        InsightLogger.warn(NETWORK_LOG_TAG, "忽略过期connectProfile异常，reason=$reason")
                        return@subscribe
                    }
                    isFetching.set(false)
                    // The status message gains the server's business code when the error is an
                    // HttpException with a JSON body.
                    updateLatestStatus("NETWORK_EXCEPTION", networkExceptionDisplayMessage(error))
                    InsightLogger.error(NETWORK_LOG_TAG, "获取MQTT连接配置异常：${error.message}")
                    if (deferCallback) {
                        scheduleNextRetry("exception", deferCallback = deferCallbackToRetry, onResult = if (deferCallbackToRetry) onResult else null)
                    }
                    if (!deferCallback || !deferCallbackToRetry) {
                        onResult?.invoke(null)
                    }
                }
            )
    }

    // 按响应code映射为业务状态，映射成功则按连接配置响应处理
    private fun handleProfileBusinessResponse(
        statusCode: Int,
        statusMessage: String?,
        body: MqttConnectProfileBean?,
        deferCallback: Boolean,
        deferCallbackToRetry: Boolean,
        onResult: ((MqttConnectProfileBean?) -> Unit)?
    ): Boolean {
        // A null from the policy means the code is not a known business status, and the caller
        // then treats the response as an HTTP error.
        val normalized = MqttConnectProfilePolicy.profileForResponseCode(statusCode, statusMessage) ?: return false
        // The body returned with the error is changed in place: its code is replaced by the
        // normalized one and its message is kept unless empty; when there is no body, the
        // normalized profile itself is used.
        val profile = body?.apply {
            code = normalized.code
            if (message.isNullOrEmpty()) {
                message = normalized.message
            }
        } ?: normalized
        InsightLogger.warn(NETWORK_LOG_TAG, "connectProfile 返回业务状态：${profile.safeSummary()}")
        handleProfileResponse(profile, deferCallback, deferCallbackToRetry, onResult)
        return true
    }

    // HTTP异常时附带响应体中的业务code
    internal fun networkExceptionDisplayMessage(error: Throwable): String {
        // Example: an HTTP error whose body is {"code":"E1"} yields the network message with
        // (code:E1) appended; a body that cannot be read or parsed yields the plain message.
        val businessCode = httpExceptionBusinessCode(error)
        return if (businessCode.isNullOrEmpty()) {
            "网络异常"
        } else {
            "网络异常（code:$businessCode）"
        }
    }

    private fun httpExceptionBusinessCode(error: Throwable): String? {
        // Only a Retrofit HttpException carries a response body to inspect.
        if (error !is HttpException) {
            return null
        }
        // Reading the error body consumes it; read failures are logged and treated as having no
        // code.
        val rawBody = try {
            error.response()?.errorBody()?.string()
        } catch (e: Exception) {
            InsightLogger.warn(NETWORK_LOG_TAG, "读取HTTP异常响应体失败：${e.message}")
            null
        } ?: return null
        return try {
            // Non-object JSON, a missing field or a JSON null all end as null; a numeric code is
            // returned in its string form.
            JsonParser.parseString(rawBody)
                .asJsonObject
                .get("code")
                ?.takeIf { !it.isJsonNull }
                ?.asString
        } catch (e: Exception) {
            InsightLogger.warn(NETWORK_LOG_TAG, "解析HTTP异常业务code失败：${e.message}")
            null
        }
    }

    private fun handleProfileResponse(
        profile: MqttConnectProfileBean,
        deferCallback: Boolean,
        deferCallbackToRetry: Boolean,
        onResult: ((MqttConnectProfileBean?) -> Unit)?
    ) {
        // Status is recorded from the response before any saving, so observers see the server code
        // even when the save later fails.
        updateLatestStatus(profile)
        // MqttConnectProfilePolicy decides which responses are stored; everything else goes to the
        // code-based branch.
        if (MqttConnectProfilePolicy.shouldSaveFullProfile(profile)) {
            try {
                preHelper?.mqttConnectProfile = profile
                // Read back after writing, so a stored profile that does not pass
                // hasCompleteProfile is reported as SAVE_FAILED instead of success.
                val savedProfile = getLocalProfile()
                if (savedProfile != null) {
                    // config ready, cancel pending retry and answer the callback it held
                    val heldOnResult = retryOnResult
                    // The held callback must be read before this call, because it clears
                    // retryOnResult.
                    cancelScheduledFetch()
                    nextAllowedFetchAt = 0L
                    resetRetryDelay()
                    updateLatestStatus(savedProfile)
                    InsightLogger.info(NETWORK_LOG_TAG, "MQTT连接配置已保存：${profile.safeSummary()}")
                    // When no caller is waiting, a successful save starts the MQTT connection
                    // itself; callers that pass a callback decide what to do next.
                    if (onResult == null) {
                        MqttManager.connect()
                    }
                    // The callback taken from the cancelled retry is answered first, then the
                    // current caller, both with the saved profile.
                    heldOnResult?.invoke(savedProfile)
                    onResult?.invoke(savedProfile)
                } else {
                    val message = profile.message ?: "MQTT连接配置保存失败"
                    updateLatestStatus("SAVE_FAILED", message)
                    InsightLogger.error(NETWORK_LOG_TAG, "MQTT连接配置保存后校验失败：${profile.safeSummary()}")
                    notifyStatus("MQTT连接配置保存失败，请联系管理员重置")
                    onResult?.invoke(null)
                }
            } catch (e: Exception) {
                val message = e.message ?: "保存MQTT连接配置异常"
                updateLatestStatus("SAVE_EXCEPTION", message)
                InsightLogger.error(NETWORK_LOG_TAG, "保存MQTT连接配置异常：${e.message}")
                notifyStatus("MQTT连接配置保存失败，请联系管理员重置")
                onResult?.invoke(null)
            }
        } else {
            // 未返回完整配置时按业务code处理
            val localProfile = getLocalProfile()
            // Every code the policy classes as disabled is folded into DEVICE_DISABLED, so a
            // single branch handles them.
            val statusCode = if (MqttConnectProfilePolicy.isDeviceDisabledCode(profile.code)) {
                "DEVICE_DISABLED"
            } else {
                profile.code
            }
            when (statusCode) {
                "REQUEST_TOO_FREQUENT" -> {
                    InsightLogger.warn(NETWORK_LOG_TAG, "MQTT连接配置请求过于频繁：${profile.safeSummary()}")
                    if (deferCallback) {
                        scheduleNextRetry("rate_limited", profile = profile, deferCallback = deferCallbackToRetry, onResult = if (deferCallbackToRetry) onResult else null)
                    }
                    // Returning here leaves the callback waiting on the scheduled retry; when a
                    // profile is stored, the caller is answered with it even though a retry is
                    // still pending.
                    if (localProfile == null && deferCallback && deferCallbackToRetry) {
                        return
                    }
                    onResult?.invoke(localProfile)
                }
                "SIGN_INVALID" -> {
                    InsightLogger.error(NETWORK_LOG_TAG, "MQTT连接配置签名异常：${profile.safeSummary()}")
                    // No retry task is scheduled for a signature error; without a stored profile
                    // only the wait window is opened, and with one the window and the stored delay
                    // are cleared.
                    if (localProfile == null) {
                        deferNextFetch("sign_invalid_missing_local", profile)
                    } else {
                        nextAllowedFetchAt = 0L
                        resetRetryDelay()
                    }
                    notifyStatus(profile.message ?: "MQTT连接配置签名异常")
                    onResult?.invoke(localProfile)
                }
                "PROFILE_ALREADY_DELIVERED" -> {
                    // 本地无配置时进入不重试窗口并提示
                    InsightLogger.warn(NETWORK_LOG_TAG, "MQTT连接配置已下发过：${profile.safeSummary()}")
                    // Handled like a signature error, except that the notice is sent only when
                    // there is no stored profile.
                    if (localProfile == null) {
                        deferNextFetch("profile_already_delivered_missing_local", profile)
                        notifyStatus(profile.message ?: "MQTT连接配置已下发过，请联系管理员重置")
                    } else {
                        nextAllowedFetchAt = 0L
                        resetRetryDelay()
                    }
                    onResult?.invoke(localProfile)
                }
                "DEVICE_NOT_ACTIVE", "DEVICE_DISABLED", "SUSPECT_IMEI_CHANGED", "MQTT_CREDENTIAL_NOT_PROVISIONED" -> {
                    InsightLogger.warn(NETWORK_LOG_TAG, "MQTT连接配置暂不可用：${profile.safeSummary()}")
                    if (deferCallback) {
                        scheduleNextRetry(profile.code ?: "not_ready", profile = profile, deferCallback = deferCallbackToRetry, onResult = if (deferCallbackToRetry) onResult else null)
                    }
                    if (localProfile == null && deferCallback && deferCallbackToRetry) {
                        return
                    }
                    onResult?.invoke(localProfile)
                }
                else -> {
                    // Overwrites the status already set from the profile, using PROFILE_INCOMPLETE
                    // when the code is null.
                    updateLatestStatus(profile.code ?: "PROFILE_INCOMPLETE", profile.message ?: "MQTT连接配置未返回完整配置", profile.normalizedRetryAfterSeconds())
                    InsightLogger.warn(NETWORK_LOG_TAG, "MQTT连接配置未返回完整配置：${profile.safeSummary()}")
                    if (deferCallback) {
                        scheduleNextRetry(profile.code ?: "unknown_code", profile = profile, deferCallback = deferCallbackToRetry, onResult = if (deferCallbackToRetry) onResult else null)
                    }
                    if (localProfile == null && deferCallback && deferCallbackToRetry) {
                        return
                    }
                    onResult?.invoke(localProfile)
                }
            }
        }
    }

    private fun updateLatestStatus(profile: MqttConnectProfileBean) {
        latestStatus = MqttConnectProfileStatus(
            code = profile.code,
            message = profile.message,
            retryAfterSeconds = profile.normalizedRetryAfterSeconds(),
            lastUpdatedAt = System.currentTimeMillis()
        )
        // lastStatusCode mirrors the status code, and each update also broadcasts
        // MQTT_PROFILE_STATUS.
        lastStatusCode = profile.code
        notifyProfileStatusChanged()
    }

    private fun updateLatestStatus(code: String, message: String? = null, retryAfterSeconds: Long = 0L) {
        latestStatus = MqttConnectProfileStatus(
            code = code,
            message = message,
            retryAfterSeconds = retryAfterSeconds,
            lastUpdatedAt = System.currentTimeMillis()
        )
        lastStatusCode = code
        notifyProfileStatusChanged()
    }

    /**
     * Unlike the update methods, clearing sends no status event.
     */
    private fun clearLatestStatus() {
        latestStatus = MqttConnectProfileStatus()
        lastStatusCode = null
    }

    private fun notifyProfileStatusChanged() {
        EventUtil.sendEvent(EventEnum.MQTT_PROFILE_STATUS)
    }

    private fun scheduleNextRetry(
        reason: String,
        profile: MqttConnectProfileBean? = null,
        deferCallback: Boolean = false,
        onResult: ((MqttConnectProfileBean?) -> Unit)? = null
    ) {
        // Uses the same delay rule as deferNextFetch but also posts a task that retries when the
        // window ends. Example: no stored delay and a profile hint of 30 s give 30 s, so
        // nextAllowedFetchAt = now + 30000.
        val delaySeconds = (nextRetrySeconds
            ?: profile?.normalizedRetryAfterSeconds()
            ?: DEFAULT_RETRY_SECONDS)
            .coerceIn(1L, MAX_RETRY_SECONDS)
        val delayMillis = delaySeconds * 1000
        nextAllowedFetchAt = System.currentTimeMillis() + delayMillis
        nextRetrySeconds = MqttConnectProfilePolicy.nextRetrySeconds(delaySeconds)
        InsightLogger.info(NETWORK_LOG_TAG, "connectProfile 将在 ${delaySeconds}s 后重试，reason=$reason, next=${nextRetrySeconds}s")
        scheduleFetchMillis(delayMillis, force = false, reason = reason, deferCallback = deferCallback, onResult = onResult)
    }

    private fun scheduleFetch(
        delaySeconds: Long,
        force: Boolean,
        reason: String,
        deferCallback: Boolean = false,
        onResult: ((MqttConnectProfileBean?) -> Unit)? = null
    ) {
        // Values below 1 second, including 0 and negatives, become 1 s.
        val delayMillis = delaySeconds.coerceAtLeast(1L) * 1000
        scheduleFetchMillis(delayMillis, force, reason, deferCallback, onResult)
    }

    private fun scheduleFetchMillis(
        delayMillis: Long,
        force: Boolean,
        reason: String,
        deferCallback: Boolean = false,
        onResult: ((MqttConnectProfileBean?) -> Unit)? = null
    ) {
        // Only one scheduled fetch exists at a time. Scheduling a new one removes the old task,
        // and the onResult held by the old task moves to the new one, so it is still answered.
        val heldOnResult = retryOnResult
        cancelScheduledFetch()
        // Example: a held callback A and a new callback B become one callback that calls A and
        // then B; when only one of them exists it is used as it is.
        val taskOnResult: ((MqttConnectProfileBean?) -> Unit)? =
            if (heldOnResult == null || onResult == null) heldOnResult ?: onResult
            else { profile -> heldOnResult(profile); onResult(profile) }
        // A held callback keeps the task in deferred mode, so a failure on the retry passes it on
        // again instead of answering null.
        val taskDeferCallback = deferCallback || heldOnResult != null
        // force only sets the delay to zero; the task itself always runs an unforced fetch, and
        // unforced delays are at least one second.
        val normalizedDelay = if (force) 0L else delayMillis.coerceAtLeast(1000L)
        val task = Runnable {
            // The task clears its own slot before fetching, so a retry it schedules does not
            // cancel it as a predecessor or merge the same callback with itself.
            retryRunnable = null
            retryOnResult = null
            fetchConnectProfile(false, reason, deferCallback = true, deferCallbackToRetry = taskDeferCallback, onResult = taskOnResult)
        }
        retryRunnable = task
        retryOnResult = taskOnResult
        profileHandler.postDelayed(task, normalizedDelay)
    }

    private fun cancelScheduledFetch() {
        retryRunnable?.let { profileHandler.removeCallbacks(it) }
        retryRunnable = null
        retryOnResult = null
    }

    private fun resetRetryDelay() {
        nextRetrySeconds = null
    }

    private fun notifyStatus(message: String) {
        EventUtil.sendEvent(EventEnum.APP_LOG, message)
    }

    private fun invalidateActiveRequests() {
        // Also frees the in-flight flag, so a new request can start while the old one is still
        // outstanding.
        requestGeneration++
        isFetching.set(false)
    }

    private fun isActiveRequest(generation: Long): Boolean {
        return generation == requestGeneration
    }

    private fun maskDeviceId(deviceId: String): String {
        // Example: a 15-character id keeps its first and last three characters around ***; ids of
        // six or fewer characters are fully hidden.
        if (deviceId.length <= 6) return "***"
        return "${deviceId.take(3)}***${deviceId.takeLast(3)}"
    }

    /**
     * Same as clearProfile, except that the stored profile is kept.
     */
    fun reset() {
        invalidateActiveRequests()
        cancelScheduledFetch()
        nextAllowedFetchAt = 0L
        clearLatestStatus()
        resetRetryDelay()
        isInitialized = false
        InsightLogger.info(NETWORK_LOG_TAG, "已重置MQTT连接配置管理器状态")
    }

    /**
     * 初始化MQTT连接配置管理器
     */
    fun init() {
        // Only sets the flag and logs; reset and clearProfile set it back to false.
        if (isInitialized) {
            return
        }

        isInitialized = true
        InsightLogger.debug(NETWORK_LOG_TAG, "MQTT connectProfile 管理器初始化完成")
    }
}
