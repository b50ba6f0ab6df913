/*
 * Keeps one MQTT credential pair, with the device ID as username and a server-issued temporary
 * token as password, cached in preferences and renewed before it expires. Callers read it through
 * getLocalToken, which never waits on the network, while init and getValidToken fetch from the
 * server when nothing usable is cached. fetchTokenFromServer is the only place the request starts;
 * it is guarded by the shared isFetching flag and stores the new bean before calling back.
 * Refreshes run on one HandlerThread: scheduleAutoRefresh plans a run 30 minutes before expiry,
 * scheduleRefresh keeps at most one pending refresh Runnable, and refreshTokenInBackground retries
 * failures with growing delays.
 */
package com.syravio.temon_base.component

import android.os.Handler
import android.os.HandlerThread

import com.syravio.temon_base.helper.util.DeviceHelper
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.MqttTokenBean
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper

import io.reactivex.rxjava3.schedulers.Schedulers

import org.koin.core.context.GlobalContext

import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MQTT临时密钥管理器
 *
 * 功能：
 * 1. 管理MQTT临时密钥的获取和缓存
 * 2. 支持懒加载：只有需要连接MQTT时才获取临时密钥
 * 3. 密钥有效期管理：根据服务器返回的expireTime判断密钥是否有效
 * 4. 密钥过期前30分钟后台自动刷新，保证连接稳定（使用 RxJava）
 * 5. 重连机制中使用缓存的密钥，避免每次重连都调用接口
 * 6. 并发控制：通过获取中标志位避免重复获取密钥
 * 7. 统一入口：自行判断本地密钥是否有效，有效则直接返回，无效则获取后返回
 */
object MqttTokenManager {
    private const val TAG = "MqttTokenManager"

    // 密钥过期前提前刷新的时间（分钟）
    private const val REFRESH_BUFFER_MINUTES = 30L
    
    // 重试配置常量
    private const val MAX_RETRY_COUNT = 5
    /**
     * Base unit of the backoff in refreshTokenInBackground, multiplied by 2 to the power
     * (retryCount - 1).
     */
    private const val RETRY_DELAY_MS = 2000L // 2秒

    // 刷新时间阈值（分钟），密钥剩余时间不超过该阈值则触发刷新
    private const val CONNECTION_REFRESH_THRESHOLD_MINUTES = 60L

    // 最小刷新间隔（分钟），防止频繁刷新
    private const val MIN_REFRESH_INTERVAL_MINUTES = 5L

    // 上次刷新时间戳
    @Volatile
    private var lastRefreshTime: Long = 0L

    // 当前重试次数
    @Volatile
    private var retryCount: Int = 0

    // 是否已初始化
    @Volatile
    private var isInitialized = false

    // 是否正在获取密钥（防止并发）
    @Volatile
    private var isFetching = AtomicBoolean(false)

    /**
     * Resolved from Koin's root scope on first access. If Koin has no binding, the exception is
     * logged and null is cached by lazy for the life of the object, so every ?. read below then
     * behaves as if no token were stored.
     */
    private val preHelper: BasePreferencesHelper? by lazy {
        try {
            GlobalContext.get().scopeRegistry.rootScope.get<BasePreferencesHelper>()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to get BasePreferencesHelper: ${e.message}")
            null
        }
    }

    // HTTP Helper（通过 Koin 获取）
    private val httpHelper: BaseHttpHelper? by lazy {
        // Same lookup as preHelper; when it yields null, fetchTokenFromServer reports failure
        // without a request.
        try {
            GlobalContext.get().scopeRegistry.rootScope.get<BaseHttpHelper>()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to get BaseHttpHelper: ${e.message}")
            null
        }
    }

    // 调度线程与Handler（延迟初始化）
    private val refreshThread: HandlerThread by lazy {
        // Started once on first use; delayed refreshes and the checks posted by getLocalToken all
        // run one at a time on its looper.
        HandlerThread("mqtt-token-refresh").apply { start() }
    }
    private val refreshHandler: Handler by lazy { Handler(refreshThread.looper) }

    /**
     * Together with scheduledRefreshAt, this describes the single pending refresh: the Runnable to
     * cancel and the wall-clock time it is due, or 0 when none is pending.
     */
    @Volatile
    private var refreshRunnable: Runnable? = null

    @Volatile
    private var scheduledRefreshAt: Long = 0L

    /**
     * 获取有效的MQTT临时密钥（统一入口）
     *
     * 线程安全设计：
     * 1. 先自行判断本地密钥是否有效
     * 2. 有效则直接返回，无效则获取后返回
     *
     * @param callback 回调，返回密钥信息（使用后台线程）
     */
    private fun getValidToken(callback: (Pair<String, String>?) -> Unit) {
        // The device ID is checked here as well as in the fetch because the cache path returns it
        // as the username without going through fetchTokenFromServer.
        val deviceId = DeviceHelper.getDeviceId()

        if (deviceId.isNullOrEmpty()) {
            Logger.e(TAG, "设备ID为空，无法获取密钥")
            callback(null)
            return
        }

        // 第一步：自行判断本地密钥是否有效
        val localToken = preHelper?.getMqttToken()
        if (localToken != null && localToken.token != null && localToken.isValid()) {
            Logger.i(TAG, "本地已有密钥，直接返回")
            callback(deviceId to localToken.token!!)
            return
        }

        // 本地密钥不存在或已过期，需要获取新密钥
        if (localToken != null && !localToken.isValid()) {
            Logger.w(TAG, "本地密钥已失效，准备重新获取")
        }

        // 检查是否有其他线程正在获取密钥
        if (isFetching.get()) {
            // 如果正在获取，等待一段时间后重试
            Logger.w(TAG, "密钥获取正在进行中，等待2秒后重试...")
            // When another fetch holds the flag, this waits 2 seconds on the refresh thread and
            // reads the cache once; it starts no fetch of its own, so a fetch that is slow or
            // fails yields null.
            refreshHandler.postDelayed({
                // 重试时再次检查本地缓存
                val retryToken = preHelper?.getMqttToken()
                if (retryToken != null && retryToken.token != null && retryToken.isValid()) {
                    Logger.i(TAG, "等待后获取到密钥，直接返回")
                    callback(deviceId to retryToken.token!!)
                } else {
                    Logger.w(TAG, "等待后仍未获取到密钥，返回null")
                    callback(null)
                }
            }, 2000)
            return
        }

        // 第二步：无有效密钥，从服务器获取
        fetchTokenFromServer { bean ->
            if (bean != null && bean.token != null) {
                // 直接返回新密钥，不再重复读取缓存
                callback(deviceId to bean.token!!)
            } else {
                // Null covers every failure: missing device ID, no HTTP helper, another fetch
                // running, a server error or a rejected bean.
                callback(null)
            }
        }
    }

    /**
     * 从服务器获取MQTT临时密钥（内部方法）
     *
     * @param callback 回调，返回 MqttTokenBean（使用后台线程）
     */
    private fun fetchTokenFromServer(callback: (MqttTokenBean?) -> Unit) {
        val deviceId = DeviceHelper.getDeviceId()

        if (deviceId.isNullOrEmpty()) {
            Logger.e(TAG, "设备ID为空，无法获取MQTT密钥")
            callback(null)
            return
        }

        // Copied to a local so the null check smart-casts for the call below.
        val currentHttpHelper = httpHelper
        if (currentHttpHelper == null) {
            Logger.e(TAG, "BaseHttpHelper未初始化")
            callback(null)
            return
        }

        // The flag is taken only here and cleared in both subscribe handlers, so an early exit
        // never clears the flag of a fetch that is running.
        if (!isFetching.compareAndSet(false, true)) {
            Logger.i(TAG, "密钥获取正在进行中，跳过本次获取")
            callback(null)
            return
        }

        // The server is asked by the "username" field, the same device ID the credential pair
        // returns as username.
        val params = HashMap<String, String>()
        params["username"] = deviceId

        Logger.i(TAG, "开始从服务器获取MQTT临时密钥，deviceId=$deviceId")

        // Both subscribe and observe run on the io scheduler, so this callback and everything
        // chained from it, including scheduleAutoRefresh and retries, run on an RxJava io thread
        // rather than the refresh HandlerThread.
        currentHttpHelper.getMqttToken(params)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ response ->
                isFetching.set(false)

                // The bean is saved only if its token is non-empty and expireTime is positive;
                // every rejected case falls through to callback(null). The flag is cleared before
                // any callback runs, so a callback may start a new fetch.
                if (response.isSuccess && response.data != null) {
                    val bean = response.data as MqttTokenBean

                    // 校验密钥有效性
                    if (bean.token.isNullOrEmpty()) {
                        Logger.e(TAG, "服务器返回的密钥token为空")
                    } else if (bean.expireTime <= 0) {
                        Logger.e(TAG, "服务器返回的密钥expireTime无效：${bean.expireTime}")
                    } else {
                        // 密钥校验通过，保存到本地并返回
                        preHelper?.setMqttToken(bean)
                        Logger.i(TAG, "成功获取MQTT临时密钥，有效期至：${Date(bean.expireTime)}")
                        callback(bean)
                        return@subscribe
                    }
                } else {
                    Logger.e(TAG, "获取MQTT密钥失败：${response.message ?: "未知错误"}")
                }
                callback(null)
            }, { error ->
                isFetching.set(false)
                Logger.e(TAG, "获取MQTT密钥异常：${error.message}")
                callback(null)
            })
    }

    /**
     * 后台刷新密钥（使用 RxJava，不阻塞主线程）
     * 记录上次刷新时间，避免短时间内重复刷新
     */
    private fun refreshTokenInBackground() {
        // 检查是否正在获取密钥
        if (isFetching.get()) {
            // The running fetch will store a fresh token, so this returns without scheduling
            // anything.
            Logger.i(TAG, "密钥获取正在进行中，跳过本次刷新")
            return
        }

        // Example: a refresh 2 minutes ago gives 120000 ms against the 300000 ms minimum, so the
        // run is pushed 180000 ms later and remaining logs as 3. lastRefreshTime starts at 0, so
        // the first refresh passes this check.
        val currentTime = System.currentTimeMillis()
        val timeSinceLastRefresh = currentTime - lastRefreshTime
        val minIntervalMs = MIN_REFRESH_INTERVAL_MINUTES * 60 * 1000

        // 检查距离上次刷新是否已超过最小间隔
        if (timeSinceLastRefresh < minIntervalMs) {
            val remaining = (minIntervalMs - timeSinceLastRefresh) / 1000 / 60
            Logger.i(TAG, "距离上次刷新不足${MIN_REFRESH_INTERVAL_MINUTES}分钟（还需等待${remaining}分钟），跳过本次刷新")
            scheduleRefresh(minIntervalMs - timeSinceLastRefresh, "min_interval")
            return
        }

        // On success the time and retry count reset and the next run is planned from the new
        // expiry; on failure retryCount counts consecutive failures across scheduled runs.
        fetchTokenFromServer { bean ->
            if (bean != null) {
                Logger.i(TAG, "后台刷新MQTT密钥成功，新密钥已覆盖旧密钥")
                // 刷新成功，记录时间
                lastRefreshTime = System.currentTimeMillis()
                // 重置重试计数
                retryCount = 0
                // 重新调度自动刷新（基于新密钥的过期时间）
                scheduleAutoRefresh()
            } else {
                // 刷新失败，增加重试计数
                retryCount++

                if (retryCount >= MAX_RETRY_COUNT) {
                    // The fifth consecutive failure ends the chain and resets the count; nothing
                    // is scheduled until init or getLocalToken starts a refresh again.
                    Logger.e(
                        TAG,
                        "后台刷新MQTT密钥失败，已达到最大重试次数（${MAX_RETRY_COUNT}次），停止重试"
                    )
                    // 达到最大重试次数后，重置计数器，等待下次连接时重新获取
                    retryCount = 0
                    return@fetchTokenFromServer
                }

                // 指数退避延迟：2秒、4秒、8秒、16秒（倍数上限为32）
                val delayMs = (1 shl (retryCount - 1)).coerceAtMost(32) * RETRY_DELAY_MS

                // Traced from delayMs above: failure 1 gives 1 shl 0 = 1, times 2000 is 2 s;
                // failure 4 gives 8, times 2000 is 16 s.
                Logger.e(
                    TAG,
                    "后台刷新MQTT密钥失败（第${retryCount}次重试），将在${delayMs / 1000}秒后重试"
                )

                // 延迟后重试
                scheduleRefresh(delayMs, "retry_backoff")
            }
        }
    }

    /**
     * 根据当前缓存密钥的过期时间调度自动刷新任务
     * - 已过期：立即触发刷新
     * - 无缓存密钥：不调度，等待下次连接时懒获取
     * - 距离刷新阈值<=0：立即触发
     * - 其他情况：延迟到(过期时间-阈值)再触发
     */
    private fun scheduleAutoRefresh() {
        // 取消已有的调度任务，保证单一刷新流水线
        cancelScheduledRefresh()

        // The cancel above makes this plan replace, not add to, any pending retry or
        // minimum-interval run.
        val localToken = preHelper?.getMqttToken()
        if (localToken == null) {
            Logger.i(TAG, "无缓存密钥，将在下次连接时获取")
            return
        }

        val remainingTime = localToken.getRemainingTime()
        if (remainingTime <= 0) {
            Logger.i(TAG, "密钥已过期，立即刷新")
            refreshTokenInBackground()
            return
        }

        // Example: 90 minutes left is 5400000 ms, minus the 1800000 ms buffer gives a 60-minute
        // delay; 20 minutes left gives a negative delay and an immediate refresh.
        val refreshBufferMs = REFRESH_BUFFER_MINUTES * 60 * 1000
        val delayMs = remainingTime - refreshBufferMs

        if (delayMs <= 0) {
            Logger.i(TAG, "密钥即将过期（剩余${remainingTime / 1000 / 60}分钟），立即刷新")
            refreshTokenInBackground()
        } else {
            Logger.i(
                TAG,
                "已调度自动刷新，将在${delayMs / 1000 / 60}分钟后刷新（密钥剩余${remainingTime / 1000 / 60}分钟）"
            )
            scheduleRefresh(delayMs, "auto_refresh")
        }
    }

    /**
     * 统一调度刷新，避免多路径并发触发
     * @param delayMs 延迟时间（毫秒）
     * @param reason 触发原因（用于日志）
     */
    private fun scheduleRefresh(delayMs: Long, reason: String) {
        // Callers needing an immediate refresh call refreshTokenInBackground directly, so
        // non-positive delays are dropped here.
        if (delayMs <= 0) {
            Logger.w(TAG, "刷新延迟无效（${delayMs}ms），跳过调度，reason=$reason")
            return
        }
        // Wall-clock targets let requests with different delays be compared; if a pending run is
        // due at or before this target, the new request is dropped and the earliest one is kept.
        val targetAt = System.currentTimeMillis() + delayMs
        // 若存在更早的刷新任务，则跳过
        if (scheduledRefreshAt > 0 && scheduledRefreshAt <= targetAt) {
            Logger.i(
                TAG,
                "已存在更早的刷新任务（${Date(scheduledRefreshAt)}），跳过调度，reason=$reason"
            )
            return
        }
        // 取消旧任务再调度新任务
        cancelScheduledRefresh()
        scheduledRefreshAt = targetAt
        refreshRunnable = Runnable {
            // 执行刷新并清理标记
            scheduledRefreshAt = 0L
            refreshTokenInBackground()
        }
        refreshHandler.postDelayed(refreshRunnable!!, delayMs)
        Logger.i(TAG, "已调度刷新任务（${Date(targetAt)}），reason=$reason")
    }

    private fun cancelScheduledRefresh() {
        // removeCallbacks matches the same Runnable instance, which is why it is kept in
        // refreshRunnable.
        refreshRunnable?.let { refreshHandler.removeCallbacks(it) }
        refreshRunnable = null
        scheduledRefreshAt = 0L
    }

    /**
     * 判断当前密钥是否需要刷新
     * @return true-需要刷新，false-无需刷新
     */
    private fun shouldRefreshNow(): Boolean {
        val localToken = preHelper?.getMqttToken()
        if (localToken == null) return false
        // Integer division truncates: 60 minutes 59 seconds left gives 60, which still counts as
        // due.
        val remainingMinutes = localToken.getRemainingTime() / 1000 / 60
        return remainingMinutes <= CONNECTION_REFRESH_THRESHOLD_MINUTES
    }

    /**
     * 在关键调用点判断并触发刷新
     */
    private fun checkAndRefreshIfNeeded() {
        if (shouldRefreshNow()) {
            // Frequent calls from getLocalToken are also limited by the 5-minute minimum interval
            // in refreshTokenInBackground.
            if (!isFetching.get()) {
                Logger.i(TAG, "检测到密钥即将过期（剩余时间少于60分钟），立即刷新")
                refreshTokenInBackground()
            }
        }
    }

    // ==================== 公开方法 ====================

    /**
     * 获取本地缓存的MQTT临时密钥
     *
     * 说明：
     * - 仅返回本地存储的(username, password)，用于快速连接或重连
     * - 自动检查密钥是否过期，过期则返回null并在后台触发刷新
     * - 如果本地没有密钥，返回null
     * - 调用后会触发后台检测，如果密钥即将过期会自动刷新
     *
     * @return Pair<username, password>，如果本地没有或已过期则返回null
     */
    fun getLocalToken(): Pair<String, String>? {
        // Runs on the caller's thread and only reads preferences; any refresh is posted to the
        // refresh thread. An expired token returns null at once, and the caller must ask again
        // once a new one is stored.
        val localToken = preHelper?.getMqttToken()
        val deviceId = DeviceHelper.getDeviceId()
        if (localToken != null && localToken.token != null && !deviceId.isNullOrEmpty()) {
            // 检查密钥是否过期
            if (!localToken.isValid()) {
                Logger.w(TAG, "本地MQTT密钥已过期，先刷新后再连接")
                // 密钥过期，在后台线程执行刷新
                refreshHandler.post { refreshTokenInBackground() }
                return null
            }

            // 密钥有效，在后台线程检测刷新状态
            refreshHandler.post { checkAndRefreshIfNeeded() }

            return deviceId to localToken.token!!
        }
        return null
    }

    /**
     * 初始化，检查缓存并启动自动刷新机制
     *
     * 如果本地没有密钥，会自动获取
     */
    fun init() {
        // isInitialized only selects the log message and is cleared by clearToken and reset; the
        // checks below run on every call.
        if (!isInitialized) {
            isInitialized = true
            Logger.d(TAG, "MqttTokenManager 初始化完成")
        } else {
            Logger.d(TAG, "MqttTokenManager 已初始化，检查本地密钥状态")
        }

        // 检查本地密钥，如果没有则自动获取
        if (preHelper?.getMqttToken() == null) {
            Logger.i(TAG, "本地没有密钥，自动获取...")
            // Only a missing token takes this path; an expired cached token goes to
            // scheduleAutoRefresh, which refreshes at once when the remaining time is not
            // positive.
            getValidToken {
                if (it != null) {
                    Logger.i(TAG, "初始化时成功获取密钥")
                    scheduleAutoRefresh()
                } else {
                    Logger.e(TAG, "初始化时获取密钥失败")
                }
            }
        } else {
            // 调度自动刷新
            scheduleAutoRefresh()
        }
    }

    /**
     * 清除本地MQTT密钥缓存
     *
     * 清除后，下次需要MQTT密钥时会重新从服务器获取
     */
    fun clearToken() {
        // Also cancels the pending refresh and zeroes lastRefreshTime and retryCount, so the next
        // refresh skips the minimum-interval wait and starts a fresh retry count.
        preHelper?.setMqttToken(null)
        // 重置自动刷新定时器
        cancelScheduledRefresh()
        lastRefreshTime = 0L
        retryCount = 0
        isInitialized = false
        Logger.i(TAG, "已清除本地MQTT密钥缓存")
    }

    /**
     * 重置初始化标志
     */
    fun reset() {
        // Only the flag changes; the cached token and any scheduled refresh stay in place.
        isInitialized = false
        Logger.i(TAG, "已重置MqttTokenManager初始化状态")
    }
}
