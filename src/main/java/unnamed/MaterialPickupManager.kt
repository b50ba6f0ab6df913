/*
 * Runs material-pickup tasks on a vending device, from a pickup code or dispatch message through
 * slot-by-slot vending to a signed result report. Each task is a DAO row, and every step is saved
 * before a TaskViewState is posted to listeners on the main thread. handleMessage and
 * submitPickupCode create or fill rows under dispatchMutex. processPendingExecution runs pending
 * rows one after another under executionMutex, and executeTask advances currentItemIndex through
 * recordItemResult or failRemainingItems. completeTask then freezes a result request and
 * scheduleReport keeps at most one live reportResult loop per requestId. start() resumes stored
 * reports and executions, and setMainBoardReady gates execution.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.http.response.HttpResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import vi.com.temon.model.bean.MaterialPickupAccepted
import vi.com.temon.model.bean.MaterialPickupAuth
import vi.com.temon.model.bean.MaterialPickupDispatch
import vi.com.temon.model.bean.MaterialPickupDispatchItem
import vi.com.temon.model.bean.MaterialPickupRequest
import vi.com.temon.model.bean.MaterialPickupResultBusiness
import vi.com.temon.model.bean.MaterialPickupResultItem
import vi.com.temon.model.bean.MaterialPickupResultRequest
import vi.com.temon.model.bean.MaterialPickupResultResponse
import vi.com.temon.model.db.MaterialPickupTaskDao
import vi.com.temon.model.db.MaterialPickupTaskEntity
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.random.Random

class MaterialPickupManager(
    private val httpHelper: RetrofitHelper,
    private val prefHelper: PreferencesHelperImpl,
    private val mainBoardController: MainBoardController,
    private val taskDao: MaterialPickupTaskDao,
) {
    /**
     * SupervisorJob keeps one failing task, report or callback coroutine from cancelling the
     * others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    /**
     * Serialises processPendingExecution runs, so tasks are vended one at a time; later triggers
     * wait here and then skip rows whose status is no longer WAITING or EXECUTING.
     */
    private val executionMutex = Mutex()
    /**
     * Guards the find-then-save sequences in createOrLoadTask and submitPickupCode, so two
     * arrivals for one requestId cannot both insert a row.
     */
    private val dispatchMutex = Mutex()
    /**
     * Report jobs keyed by requestId, read and written only inside synchronized(activeJobs); a
     * finished job stays in the map until scheduleReport replaces it.
     */
    private val activeJobs = mutableMapOf<String, Job>()
    /**
     * Volatile because setMainBoardReady writes these from the caller's thread while scope
     * coroutines read them.
     */
    @Volatile
    private var connected = false
    @Volatile
    private var enabled = false

    fun interface TaskStateListener {
        fun onStateChanged(state: TaskViewState)
    }

    /**
     * version comes from the profile's credentialVersion, which loadCredentials requires to be
     * above zero.
     */
    data class Credentials(val imei: String, val secret: String, val version: Int)

    /**
     * Snapshot built by toViewState; currentSlot is 1-based and equals totalSlots once every item
     * is done.
     */
    data class TaskViewState(
        val requestId: String,
        val orderNo: String,
        val status: String,
        val currentSlot: Int,
        val totalSlots: Int,
        val successQuantity: Int,
        val totalQuantity: Int,
        val currentItem: MaterialPickupDispatchItem?,
        val lastError: String?,
    )

    /**
     * accepted is set on success and message when the board check or server rejects the code;
     * thrown errors reach the callback as a failed Result instead.
     */
    data class SubmissionResult(val accepted: MaterialPickupAccepted? = null, val message: String? = null)

    private val listeners = CopyOnWriteArraySet<TaskStateListener>()

    companion object {
        /**
         * Seconds between network retries in reportResult: the first failure waits 5, then 15, 30,
         * 60, and every later attempt falls back to 60.
         */
        private val RETRY_DELAYS = longArrayOf(5, 15, 30, 60)
        private const val TAG = "MaterialPickup"
    }

    /**
     * Passing enabled true triggers processing even when connected is false; executeTask then
     * fails the remaining items unless no-serial mode is on.
     */
    fun setMainBoardReady(connected: Boolean, enabled: Boolean = true) {
        this.connected = connected
        this.enabled = enabled
        if (enabled) processPendingExecution()
    }

    /**
     * Re-read from preferences on every access; when true, board connection checks are skipped and
     * vends are simulated.
     */
    private val isNoSerialMode: Boolean
        get() {
            val dev = prefHelper.configDevBean
            return dev != null && dev.isNoSerial
        }

    fun addListener(listener: TaskStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: TaskStateListener) {
        listeners.remove(listener)
    }

    /**
     * Reads the DAO on the background scope and calls back on the main thread, with null when no
     * task is active.
     */
    fun fetchActiveState(callback: (TaskViewState?) -> Unit) {
        scope.launch {
            val task = taskDao.activeExecution()
            val state = task?.let { toViewState(it) }
            mainHandler.post { callback(state) }
        }
    }

    /**
     * Parse, validate and create-or-load all sit in one try, so any failure, including missing
     * credentials, is only logged and the message is dropped. onTaskReady is skipped for COMPLETED
     * and REPORT_ERROR, so a repeated dispatch of a finished task only republishes its state.
     */
    fun handleMessage(raw: String, onTaskReady: (String, String) -> Unit) {
        scope.launch {
            val task = try {
                val dispatch = gson.fromJson(
                    raw,
                    MaterialPickupDispatch::class.java
                )
                validateDispatch(dispatch)
                createOrLoadTask(dispatch)
            } catch (t: Throwable) {
                Logger.e(TAG, "Ignore invalid MATERIAL_PICKUP: ${t.message}", t)
                return@launch
            }
            if (task.status != "COMPLETED" && task.status != "REPORT_ERROR") {
                mainHandler.post { onTaskReady(task.requestId, task.orderNo) }
            }
            republishTaskState(task.requestId)
            processPendingExecution()
        }
    }

    fun republishTaskAsync(requestId: String) {
        scope.launch { republishTaskState(requestId) }
    }

    /**
     * Idempotent per requestId: an existing row with the same orderNo, cID and items is returned
     * unchanged, and any mismatch throws. Result items are built one per dispatch item in the same
     * order, so index i in both lists refers to the same slot.
     */
    private suspend fun createOrLoadTask(dispatch: MaterialPickupDispatch): MaterialPickupTaskEntity {
        dispatchMutex.withLock {
            val requestId = dispatch.requestId!!
            val existing = taskDao.find(requestId)
            if (existing != null) {
                if (existing.orderNo != dispatch.orderNo)
                    throw IllegalArgumentException("orderNo与已有任务不一致")
                if (existing.imei != dispatch.cID)
                    throw IllegalArgumentException("cID与已有任务不一致")
                // A row whose items are still "[]" has no dispatch yet, so it is filled in below
                // instead of compared.
                if (existing.itemsJson != "[]") {
                    val oldItems = gson.fromJson<List<MaterialPickupDispatchItem>>(
                        existing.itemsJson, object : TypeToken<List<MaterialPickupDispatchItem>>() {}.type
                    )
                    // List equality compares element by element in order, so the same items in
                    // another order count as a mismatch.
                    if (oldItems != dispatch.items)
                        throw IllegalArgumentException("items与已有任务不一致")
                    return existing
                }
            }
            // The new-row and placeholder paths share the copy below, so both get the items,
            // zeroed results and one save.
            val base = existing ?: MaterialPickupTaskEntity(
                requestId, dispatch.orderNo!!, dispatch.cID!!, System.currentTimeMillis()
            )
            val nextItems = gson.toJson(dispatch.items)
            val resultItems = dispatch.items.map {
                MaterialPickupResultItem(it.dispatchItemId, 0, null)
            }
            val next = base.copy(
                orderNo = dispatch.orderNo!!,
                imei = dispatch.cID!!,
                itemsJson = nextItems,
                resultItemsJson = gson.toJson(resultItems)
            )
            taskDao.save(next)
            return next
        }
    }

    private suspend fun republishTaskState(requestId: String) {
        val task = taskDao.find(requestId) ?: return
        postTaskState(task)
    }

    /**
     * Returns without running when the board is disabled and no-serial mode is off; otherwise runs
     * every pending task in sequence inside the mutex.
     */
    private fun processPendingExecution() {
        scope.launch {
            executionMutex.withLock {
                if (!enabled && !isNoSerialMode) return@launch
                taskDao.pendingExecution().forEach { task ->
                    executeTask(task.requestId)
                }
            }
        }
    }

    /**
     * Returns early for unknown rows, rows with no dispatch items yet and rows outside WAITING or
     * EXECUTING. setBusy(true) is paired with the finally block, so the busy flag is cleared on
     * return, break or exception.
     */
    private suspend fun executeTask(requestId: String) {
        var task = taskDao.find(requestId) ?: return
        if (task.itemsJson == "[]") return
        // EXECUTING is accepted so a task interrupted by a restart resumes at its saved
        // currentItemIndex.
        if (task.status !in setOf("WAITING", "EXECUTING")) return
        task = task.copy(status = "EXECUTING")
        taskDao.update(task)
        postTaskState(task)
        AdsHolder.setBusy(true)
        try {
            val items = parseDispatchItems(task.itemsJson)
            val noSerial = isNoSerialMode
            // A unit that was already started before a restart has an unknown outcome.
            if (task.currentUnitStarted) {
                task = recordItemResult(task, items, false, "应用重启，当前格子结果未知")
            }
            // Without a board connection every remaining item fails, but the task is still
            // completed and its result reported.
            if (!connected && !noSerial) {
                task = failRemainingItems(task, items, "控制板未连接")
                completeTask(task, items)
                return
            }
            // The loop ends because every branch advances currentItemIndex through
            // recordItemResult or jumps it to items.size through failRemainingItems.
            while (task.currentItemIndex < items.size) {
                val item = items[task.currentItemIndex]
                val channelNo = DispatchItemValidator.normalizeChannelNo(item.channelNo)
                // A channel number that normalizes to null fails only this item; the loop moves on
                // to the next one.
                if (channelNo == null) {
                    task = recordItemResult(task, items, false, "货道号无效: ${item.channelNo}")
                    continue
                }
                // Saved before the vend, so a crash during this slot leaves the flag set and the
                // next run records the slot as failed.
                task = task.copy(currentUnitStarted = true)
                taskDao.update(task)
                postTaskState(task)
                // Simulated slot: a half-second pause and a random outcome, with no board call.
                if (noSerial) {
                    delay(500)
                    val success = Random.nextBoolean()
                    Logger.i(TAG, "No-serial simulated slot open: channel=${item.channelNo}, success=$success")
                    task = recordItemResult(task, items, success, if (success) null else "无下位机模式模拟失败")
                    continue
                }
                val request = VendRequest(channelNo)
                Logger.i(
                    TAG,
                    "Vend start: requestId=${task.requestId}, rawChannel=${item.channelNo}, boardChannel=$channelNo"
                )
                val result = try {
                    // Waits for the first Success or Failed event; a flow that ends without one
                    // yields null, which the else branch handles like a thrown exception.
                    mainBoardController.vend(request).firstOrNull {
                        it is VendEvent.Success || it is VendEvent.Failed
                    }
                } catch (t: CancellationException) {
                    throw t
                } catch (t: Throwable) {
                    Logger.e(TAG, "Vend exception: ${t.message}", t)
                    null
                }
                when (result) {
                    is VendEvent.Success -> {
                        task = recordItemResult(task, items, true, null)
                    }
                    is VendEvent.Failed -> {
                        Logger.e(
                            TAG,
                            "Vend failed: requestId=${task.requestId}, rawChannel=${item.channelNo}, boardChannel=$channelNo, profileId=${result.failure.profileId}, protocolCode=${result.failure.protocolCode}, vendErrorCode=${result.failure.vendErrorCode.wireCode}, message=${result.failure.message}"
                        )
                        // Falls back to the error code's name when the failure message is blank.
                        task = recordItemResult(task, items, false, result.failure.message.ifBlank { result.failure.vendErrorCode.name })
                    }
                    else -> {
                        // A missing result fails this item and all later ones, then leaves the
                        // loop so completeTask reports at once.
                        task = failRemainingItems(task, items, "控制板调用异常")
                        break
                    }
                }
            }
            completeTask(task, items)
        } finally {
            AdsHolder.setBusy(false)
        }
    }

    /**
     * Merges the reason into every item from currentItemIndex to the end, keeping earlier
     * successes. With 5 items and index 2, items 2, 3 and 4 get the reason and the index becomes
     * 5, which lets completeTask proceed.
     */
    private fun failRemainingItems(
        task: MaterialPickupTaskEntity,
        items: List<MaterialPickupDispatchItem>,
        reason: String,
    ): MaterialPickupTaskEntity {
        val results = parseResultItems(task.resultItemsJson).toMutableList()
        for (i in task.currentItemIndex until items.size) {
            results[i] = results[i].copy(failureReason = mergeFailureReason(results[i].failureReason, reason))
        }
        val next = task.copy(
            currentItemIndex = items.size,
            currentUnitIndex = 0,
            currentUnitStarted = false,
            resultItemsJson = gson.toJson(results),
            lastError = reason
        )
        taskDao.update(next)
        postTaskState(next)
        return next
    }

    /**
     * On success the item's successQuantity is set from quantityOf; on failure the old quantity is
     * kept and the reason merged. lastError becomes failureReason, so a success clears the
     * previous error.
     */
    private fun recordItemResult(
        task: MaterialPickupTaskEntity,
        items: List<MaterialPickupDispatchItem>,
        success: Boolean,
        failureReason: String?,
    ): MaterialPickupTaskEntity {
        val item = items[task.currentItemIndex]
        val results = parseResultItems(task.resultItemsJson).toMutableList()
        val result = results[task.currentItemIndex]
        results[task.currentItemIndex] = result.copy(
            successQuantity = if (success) DispatchItemValidator.quantityOf(item, true) else result.successQuantity,
            failureReason = if (success) result.failureReason else mergeFailureReason(result.failureReason, failureReason),
        )
        val next = advanceItemIndex(task).copy(resultItemsJson = gson.toJson(results), lastError = failureReason)
        taskDao.update(next)
        postTaskState(next)
        return next
    }

    /**
     * Re-reads the row and returns unless every item is done. An existing resultTime and
     * resultRequestJson are kept, so a rerun after a restart reports the same frozen result.
     */
    private fun completeTask(task: MaterialPickupTaskEntity, items: List<MaterialPickupDispatchItem>) {
        val latest = taskDao.find(task.requestId) ?: task
        if (latest.currentItemIndex < items.size) return
        val business = MaterialPickupResultBusiness(
            requestId = latest.requestId,
            orderNo = latest.orderNo,
            resultTime = latest.resultTime.takeIf { it > 0 } ?: System.currentTimeMillis(),
            items = parseResultItems(latest.resultItemsJson),
        )
        val request = buildResultRequest(business)
        val updated = latest.copy(
            resultTime = business.resultTime,
            resultRequestJson = latest.resultRequestJson ?: gson.toJson(request),
            status = "RESULT_PENDING",
        )
        taskDao.update(updated)
        postTaskState(updated)
        scheduleReport(updated)
    }

    /**
     * Skips scheduling while a report job for this requestId is still active, so completeTask and
     * start cannot start two loops for one task.
     */
    private fun scheduleReport(task: MaterialPickupTaskEntity) {
        synchronized(activeJobs) {
            if (activeJobs[task.requestId]?.isActive == true) return
            activeJobs[task.requestId] = scope.launch { reportResult(task.requestId) }
        }
    }

    /**
     * Re-reads the row on every pass and stops if it is gone or no longer RESULT_PENDING. Code 1
     * marks it COMPLETED, any other code marks it REPORT_ERROR with no retry, and only thrown
     * errors are retried. blockingFirst blocks a Default dispatcher thread until the call returns.
     */
    private suspend fun reportResult(requestId: String) {
        var attempt = 0
        while (true) {
            val task = taskDao.find(requestId) ?: return
            if (task.status != "RESULT_PENDING") return
            val stored = gson.fromJson<MaterialPickupResultRequest>(
                task.resultRequestJson, MaterialPickupResultRequest::class.java
            )
            val business = MaterialPickupResultBusiness(
                stored.requestId, stored.orderNo, stored.resultTime, stored.items
            )
            // Re-signed on each attempt, so every retry carries a new timestamp and nonce over the
            // same stored business data.
            val signed = signResultRequest(stored, business)
            try {
                val response: HttpResponse<MaterialPickupResultResponse> = httpHelper
                    .materialPickupResult(signed).blockingFirst()
                if (response.code == 1) {
                    val completed = task.copy(status = "COMPLETED")
                    taskDao.update(completed)
                    postTaskState(completed)
                    return
                }
                val message = response.message ?: "结果回执业务异常"
                val failed = task.copy(status = "REPORT_ERROR", lastError = message)
                taskDao.update(failed)
                postTaskState(failed)
                Logger.e(TAG, "Stop result report ${requestId}: $message")
                return
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                attempt += 1
                // Example: on the fifth failure, attempt is 5, index 4 is out of range and the
                // wait is 60 seconds.
                val delaySeconds = RETRY_DELAYS.getOrElse(attempt - 1) { 60 }
                // Only lastError is saved; status stays RESULT_PENDING and listeners are not
                // notified of retries.
                taskDao.update(task.copy(lastError = t.message))
                Logger.e(TAG, "Result report retry in ${delaySeconds}s: ${t.message}")
                delay(delaySeconds * 1000)
            }
        }
    }

    /**
     * Schedules stored reports first, republishes each pending task's state for listeners, then
     * resumes execution.
     */
    fun start() {
        scope.launch {
            taskDao.pendingReports().forEach { scheduleReport(it) }
            taskDao.pendingExecution().forEach { republishTaskState(it.requestId) }
            processPendingExecution()
        }
    }

    /**
     * Requires exactly four digits and, outside no-serial mode, a Connected board. The accepted
     * response must carry a requestId and orderNo. If no row exists yet, a placeholder row without
     * items is saved, which a later dispatch message fills through createOrLoadTask. Any throw
     * becomes a failed Result for the callback on the main thread.
     */
    fun submitPickupCode(code: String, callback: (Result<SubmissionResult>) -> Unit) {
        scope.launch {
            val result = runCatching {
                if (!code.matches(Regex("\\d{4}"))) throw IllegalArgumentException("请输入4位领料码")
                if (!isNoSerialMode) {
                    val ready = mainBoardController.state.value is MainBoardState.Connected
                    // return@runCatching yields a successful Result that carries only a message.
                    if (!ready) return@runCatching SubmissionResult(null, "设备连接异常")
                }
                val credentials = loadCredentials()
                val auth = createAuth(credentials)
                val request = MaterialPickupRequest(
                    imei = auth.imei,
                    timestamp = auth.timestamp,
                    nonce = auth.nonce,
                    secretVersion = auth.secretVersion,
                    sign = MaterialPickupSigner.signPickup(credentials.secret, auth, code),
                    pickupCode = code,
                )
                val response = httpHelper.materialPickup(request).blockingFirst()
                if (response.code != 1) {
                    return@runCatching SubmissionResult(null, response.message ?: "领料码校验失败")
                }
                val accepted = response.data?.takeIf {
                    !it.requestId.isNullOrBlank() && !it.orderNo.isNullOrBlank()
                } ?: error("受理响应缺少任务编号")
                // A blank imei in the response is accepted; only a different, non-blank one is
                // rejected.
                if (!accepted.imei.isNullOrBlank() && accepted.imei != credentials.imei) {
                    throw IllegalArgumentException("受理任务设备号不匹配")
                }
                dispatchMutex.withLock {
                    if (taskDao.find(accepted.requestId!!) == null) {
                        taskDao.save(
                            MaterialPickupTaskEntity(
                                accepted.requestId,
                                accepted.orderNo!!,
                                credentials.imei,
                                System.currentTimeMillis(),
                            )
                        )
                    }
                }
                republishTaskState(accepted.requestId)
                SubmissionResult(accepted, null)
            }
            mainHandler.post { callback(result) }
        }
    }

    private fun parseDispatchItems(json: String?): List<MaterialPickupDispatchItem> {
        return gson.fromJson(json, object : TypeToken<List<MaterialPickupDispatchItem>>() {}.type)
    }

    private fun parseResultItems(json: String?): List<MaterialPickupResultItem> {
        return gson.fromJson(json, object : TypeToken<List<MaterialPickupResultItem>>() {}.type)
    }

    /**
     * Moving to the next item also clears the per-unit state, so the started flag never carries
     * over to another slot.
     */
    private fun advanceItemIndex(task: MaterialPickupTaskEntity): MaterialPickupTaskEntity {
        return task.copy(currentItemIndex = task.currentItemIndex + 1, currentUnitStarted = false, currentUnitIndex = 0)
    }

    /**
     * Joins distinct reasons with a full-width semicolon and skips repeats: old "A" with reason
     * "B" gives "A；B", and reason "A" again keeps "A".
     */
    private fun mergeFailureReason(old: String?, reason: String?): String? {
        if (reason.isNullOrBlank()) return old
        if (old.isNullOrBlank()) return reason
        return if (old.contains(reason)) old else "$old；$reason"
    }

    /**
     * The dispatch's cID must equal the device IMEI; loadCredentials can also throw here when
     * credentials are not ready.
     */
    private fun validateDispatch(dispatch: MaterialPickupDispatch) {
        if (dispatch.cmd != "MATERIAL_PICKUP") throw IllegalArgumentException("cmd不匹配")
        if (dispatch.cID != loadCredentials().imei) throw IllegalArgumentException("cID不匹配")
        if (dispatch.requestId.isNullOrBlank()) throw IllegalArgumentException("requestId为空")
        if (dispatch.orderNo.isNullOrBlank()) throw IllegalArgumentException("orderNo为空")
        if (dispatch.items.isEmpty()) throw IllegalArgumentException("items为空")
        DispatchItemValidator.validate(dispatch.items)
    }

    /**
     * Uses the "result" nonce prefix and signs the business fields with the current secret;
     * completeTask stores the request so retries reuse its data.
     */
    private fun buildResultRequest(business: MaterialPickupResultBusiness): MaterialPickupResultRequest {
        val credentials = loadCredentials()
        val auth = createAuth(credentials, "result")
        return MaterialPickupResultRequest(
            imei = auth.imei,
            timestamp = auth.timestamp,
            nonce = auth.nonce,
            secretVersion = auth.secretVersion,
            sign = MaterialPickupSigner.signResult(credentials.secret, auth, business),
            requestId = business.requestId,
            orderNo = business.orderNo,
            resultTime = business.resultTime,
            items = business.items,
        )
    }

    // Re-signs a stored result request with a fresh timestamp and nonce, keeping its original imei and secret version.
    private fun signResultRequest(
        original: MaterialPickupResultRequest,
        business: MaterialPickupResultBusiness,
    ): MaterialPickupResultRequest {
        val timestamp = System.currentTimeMillis()
        val nonce = "result-${timestamp}-${UUID.randomUUID().toString().replace("-", "").take(12)}"
        val auth = MaterialPickupAuth(original.imei, timestamp, nonce, original.secretVersion)
        return original.copy(
            timestamp = auth.timestamp,
            nonce = auth.nonce,
            sign = MaterialPickupSigner.signResult(loadCredentials().secret, auth, business),
        )
    }

    /**
     * Throws until the MQTT profile exists and the IMEI, secret and a positive credential version
     * are all present.
     */
    private fun loadCredentials(): Credentials {
        val profile = prefHelper.mqttConnectProfile
            ?: throw IllegalStateException("设备密钥尚未就绪")
        val imei = prefHelper.imei.orEmpty()
        if (imei.isBlank()) throw IllegalArgumentException("设备IMEI尚未就绪")
        val secret = profile.password.orEmpty()
        if (secret.isBlank()) throw IllegalArgumentException("设备密钥尚未就绪")
        if (profile.credentialVersion <= 0) throw IllegalArgumentException("设备密钥版本无效")
        return Credentials(imei, secret, profile.credentialVersion)
    }

    /**
     * The nonce has the form prefix-millis-first 12 characters of a dash-free random UUID, for
     * example "pickup-<millis>-<12 chars>".
     */
    private fun createAuth(credentials: Credentials, prefix: String = "pickup"): MaterialPickupAuth {
        val timestamp = System.currentTimeMillis()
        val nonce = "${prefix}-${timestamp}-${UUID.randomUUID().toString().replace("-", "").take(12)}"
        return MaterialPickupAuth(credentials.imei, timestamp, nonce, credentials.version)
    }

    /**
     * currentSlot example: with 3 items, index 0 shows 1, index 3 shows 3, and an empty item list
     * shows 0. successQuantity sums the results, while totalQuantity sums the dispatched
     * quantities.
     */
    private fun toViewState(task: MaterialPickupTaskEntity): TaskViewState {
        val items = parseDispatchItems(task.itemsJson)
        val total = items.size
        val result = parseResultItems(task.resultItemsJson)
        val successQuantity = result.sumOf { it.successQuantity }
        val totalQuantity = items.sumOf { it.quantity }
        return TaskViewState(
            requestId = task.requestId,
            orderNo = task.orderNo,
            status = task.status,
            currentSlot = when {
                total == 0 -> 0
                task.currentItemIndex >= total -> total
                else -> task.currentItemIndex + 1
            },
            totalSlots = total,
            successQuantity = successQuantity,
            totalQuantity = totalQuantity,
            currentItem = items.getOrNull(task.currentItemIndex),
            lastError = task.lastError,
        )
    }

    /**
     * The state is built on the calling thread and delivered on the main thread; the copy-on-write
     * set lets listeners be added or removed during delivery.
     */
    private fun postTaskState(task: MaterialPickupTaskEntity) {
        val state = toViewState(task)
        mainHandler.post {
            listeners.forEach { it.onStateChanged(state) }
        }
    }
}
