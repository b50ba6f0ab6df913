/*
 * Manages one serial-attached vending main board at a time. A connect tries candidate ports, opens
 * every port the board definition asks for, builds the board through its workflow, verifies it and
 * commits it as the active session; a candidate that fails gives its ports back to the previous
 * session. connectMutex makes connects and prepareConnection run one after another, while
 * vendMutex is held by connectLocked and by vend, execute and executeAction, so a vend never
 * overlaps a port switch or another command. Each session's runSession job reads transport.frames,
 * acknowledges board frames and republishes parsed readings; state goes to a StateFlow and events
 * to a bounded SharedFlow. release must be the last call, because it cancels the scope that every
 * background job runs in.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialConfig
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.BoardWorkflow
import com.syravio.temon_mainboard.api.ConnectionMode
import com.syravio.temon_mainboard.api.ConnectionResult
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.api.ManagedSerialTransport
import com.syravio.temon_mainboard.api.SerialTransport
import com.syravio.temon_mainboard.api.SerialTransportEvent
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.boards.BoardCatalog
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartFrameDecoder
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardVendCallbackResult
import com.syravio.temon_mainboard.core.BoardVendFlowTimeoutResolver
import com.syravio.temon_mainboard.core.DefaultMainBoard
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.MainBoardVendState
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyStep
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.VerificationLevel
import com.syravio.temon_mainboard.runtime.BoardRuntime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Whitespace is stripped first, so "0A 1B" gives the two bytes 0x0A and 0x1B. An empty or
 * odd-length string fails the require with IllegalArgumentException, and a pair that is not hex
 * fails in toInt(16).
 */
internal fun String.hexToBytes(): ByteArray {
    val clean = filterNot { it.isWhitespace() }
    require(clean.isNotEmpty() && clean.length % 2 == 0) { "Invalid hex frame" }
    return ByteArray(clean.length / 2) { index ->
        clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * Works like runCatching but rethrows cancellation, so a cancelled coroutine still stops. Every
 * other Throwable becomes a failed Result, which the callers here turn into a default value or a
 * log line.
 */
internal suspend inline fun <T> runSuspendCatching(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }
}

/**
 * Uppercase hex with two digits per byte and no separators. Masking with 0xFF turns a negative
 * byte such as -1 into "FF" rather than a sign-extended value.
 */
internal fun SerialFrame.toHex(): String = bytes.joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }

/**
 * Facade of the main board: connects one board (AUTO scan or MANUAL port), keeps it as the active
 * session, runs vends, commands and operator actions on it, and reports its state and events.
 * Written from its pieces in this package and from its callers.
 */
class MainBoardController(
    internal val transport: SerialTransport,
    private val configStore: MainBoardConfigStore,
) {
    /**
     * SupervisorJob keeps one failing child, such as a session collector or a cleanup, from
     * cancelling the others. Only release cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val connectMutex = Mutex()
    /**
     * Up to 64 events wait for slow collectors. Beyond that the oldest are dropped, so tryEmit
     * never suspends here.
     */
    private val _events = MutableSharedFlow<BoardEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The last connect operation started. release reads it so it can cancel a connect that is
     * still running.
     */
    @Volatile
    private var connecting: Deferred<ConnectionResult>? = null

    internal val _state = MutableStateFlow<MainBoardState>(MainBoardState.Unconfigured)
    /**
     * Held for a whole vend, a whole execute, an action until its cleanup, and a whole
     * connectLocked. The vend and command paths use tryLock and answer busy instead of waiting.
     */
    internal val vendMutex = Mutex()
    internal val recentFrames = ArrayDeque<SerialFrame>()

    /**
     * Read without a lock by vend, execute, the frame collectors and the event handlers.
     * connectLocked assigns a candidate here before verifying it, so this can hold a session that
     * is not yet connected.
     */
    @Volatile
    internal var session: ActiveSession? = null

    val state: StateFlow<MainBoardState> = _state.asStateFlow()
    val events: Flow<BoardEvent> = _events.asSharedFlow()
    val definitions: List<BoardDefinition>
        get() = BoardCatalog.definitions

    /**
     * Registers this controller's event handler with BoardRuntime and starts collecting frames as
     * soon as the controller is constructed. Transport events are collected only when the
     * transport is a ManagedSerialTransport.
     */
    init {
        BoardRuntime.configure(transport, RuntimeEventHandler(this))
        scope.launch { transport.frames.collect(RecentFrameCollector(this@MainBoardController)) }
        (transport as? ManagedSerialTransport)?.let { managed -> scope.launch { collectTransportEvents(managed) } }
    }

    /** The board in the active session; failed results carry a reason for the settings screen. */
    suspend fun connect(installation: MainBoardInstallation): ConnectionResult {
        // The connect runs in the controller scope rather than the caller's, and connectMutex
        // queues concurrent connects.
        val operation = scope.async { connectMutex.withLock { connectOnceOperation(installation, persist = true) } }
        // Stored before awaiting, so release can cancel a connect that is in progress.
        connecting = operation
        return try {
            operation.await()
        } catch (error: CancellationException) {
            // When the caller is cancelled, the operation is cancelled as well. NonCancellable
            // lets that cleanup suspend even though the caller is already cancelled.
            withContext(NonCancellable) { cancelConnectionOperation(operation) }
            throw error
        }
    }

    /** Releases the current board and its ports, so the installation can be changed without one. */
    suspend fun prepareConnection() {
        // Waits for any connect that holds connectMutex and any vend or command that holds
        // vendMutex. Only then does it stop the session and close every port it owns.
        connectMutex.withLock {
            vendMutex.withLock {
                session?.let { stopSession(it, closePorts = it.ownedPorts) }
                session = null
                _state.value = MainBoardState.Unconfigured
            }
        }
    }

    /**
     * A cold flow: nothing runs until it is collected, and each collection reads session again.
     * When there is no board, or the board is busy, it emits one Failed event and ends without
     * blocking.
     */
    fun vend(request: VendRequest): Flow<VendEvent> = flow {
        val active = session
        if (active == null) {
            emit(vendFailure(VendErrorCode.BOARD_NOT_CONNECTED, null))
            return@flow
        }
        // tryLock means a second vend, a running command or a connect in progress gets VEND_BUSY
        // at once.
        if (!vendMutex.tryLock()) {
            emit(vendFailure(VendErrorCode.VEND_BUSY, active))
            return@flow
        }
        try {
            // Hardware settings are resolved per channel. A boardCapacity of zero or less is
            // passed to resolveChannel as null. The route's port role then selects the port, and a
            // role with no port in this session gives CHANNEL_ROUTE_UNAVAILABLE.
            val hardware = active.definition.vendSettingsResolver(active.settings, request.channel).value
            val route = hardware?.let { active.definition.profile.resolveChannel(request.channel, it.boardCapacity.takeIf { c -> c > 0 }) }
            val targetPort = route?.let { active.rolePorts[it.portRole] }
            when {
                hardware == null -> emit(vendFailure(VendErrorCode.INVALID_CONFIGURATION, active))
                targetPort == null -> emit(vendFailure(VendErrorCode.CHANNEL_ROUTE_UNAVAILABLE, active))
                else -> {
                    val context = VendCommandContext(
                        channel = request.channel,
                        chType = hardware.chType,
                        lightType = hardware.lightType,
                        profileId = active.definition.driverId,
                        runMode = hardware.runMode,
                        reverseWiring = hardware.reverseWiring,
                        boardCapacity = hardware.boardCapacity,
                        m102Config = hardware.m102Config,
                        adh815Config = hardware.adh815Config,
                        tcnConfig = hardware.tcnConfig,
                        priceCents = request.priceCents,
                        paymentType = request.paymentType,
                        targetBoardAddress = hardware.targetBoardAddress,
                        targetLockNo = hardware.targetLockNo,
                    )
                    // The policy gives seconds, so 30 becomes a limit of 30000 ms.
                    val timeoutMs = BoardVendFlowTimeoutResolver.resolveSeconds(
                        active.definition.profile.vendFlowPolicy, active.protocol, context
                    ) * 1000L
                    // Accepted reaches the caller before any board traffic. Background commands
                    // then stay paused until the finally block.
                    emit(VendEvent.Accepted)
                    setBackgroundCommandsPaused(active, true)
                    collectVendEvents(active, hardware, this@MainBoardController, Ref.BooleanRef(), context, timeoutMs, targetPort, request)
                }
            }
        } finally {
            // Runs on every exit after the lock is taken, including errors and cancellation of the
            // collector: the finish hook, then unpause, then unlock. Unpausing happens only when
            // this is still the session, so a board that was released or replaced in the meantime
            // is not touched.
            runCatching { active.workflow.onVendFinished(active.board) }
            if (session === active) setBackgroundCommandsPaused(active, false)
            vendMutex.unlock()
        }
    }

    /** Busy while a vend or action runs; the command runs on the active board's workflow. */
    fun execute(command: MainBoardCommand): BoardCommandResult {
        // Unlike executeAction, this does not pause background commands, and it releases the lock
        // as soon as workflow.execute returns.
        val active = session ?: return BoardCommandResult.START_FAILED
        if (!vendMutex.tryLock()) return BoardCommandResult.COMMAND_RUNNING
        return try {
            // Any exception from the workflow is logged and reported as START_FAILED.
            runCatching { active.workflow.execute(active.board, command) }.getOrElse { error ->
                BoardLog.e(TAG, "Execute command failed", error)
                BoardCommandResult.START_FAILED
            }
        } finally {
            vendMutex.unlock()
        }
    }

    /**
     * Holds the vend lock and pauses background commands until the board finishes the action
     * (see [ExecuteActionCleanup]); a busy board answers COMMAND_RUNNING.
     */
    fun executeAction(action: JsonObject): BoardCommandResult {
        val active = session ?: return BoardCommandResult.START_FAILED
        if (!vendMutex.tryLock()) return BoardCommandResult.COMMAND_RUNNING
        // Background commands are paused before the action is sent, so they cannot interleave with
        // it.
        setBackgroundCommandsPaused(active, true)
        val result = runCatching { active.workflow.executeAction(active.board, action) }.getOrElse { error ->
            BoardLog.e(TAG, "Execute action failed", error)
            BoardCommandResult.START_FAILED
        }
        // Only SENT keeps vendMutex and the pause. Every other result, including an exception,
        // undoes both here; after SENT the method returns still locked and leaves the release to
        // the launched cleanup.
        if (result != BoardCommandResult.SENT) {
            if (session === active) setBackgroundCommandsPaused(active, false)
            vendMutex.unlock()
            return result
        }
        scope.launch { ExecuteActionCleanup(active, this@MainBoardController).run() }
        return result
    }

    /**
     * Gives START_FAILED when there is no session.
     */
    suspend fun awaitActiveCommand(): BoardCommandResult =
        session?.board?.awaitCommandCompletion() ?: BoardCommandResult.START_FAILED

    /**
     * Gives null both when there is no session and when the workflow throws.
     */
    fun environmentSnapshot(): JsonObject? = session?.let { active ->
        runCatching { active.workflow.environmentSnapshot(active.board) }.getOrNull()
    }

    /** Stops a running connect, releases the board and its ports, and stops the serial fan-out. */
    fun release() {
        // runBlocking blocks the calling thread until the pending connect has settled and the
        // session has been stopped.
        val pending = connecting
        runBlocking {
            pending?.cancel()
            ReleaseWait(pending).run()
            session?.let { stopSession(it, closePorts = it.ownedPorts) }
        }
        // Session and state are reset after the blocking part. The runtime is released next, and
        // the scope is cancelled last, which ends the session jobs, frame collection and any
        // action cleanup still pending.
        session = null
        _state.value = MainBoardState.Unconfigured
        BoardRuntime.release()
        scope.cancel()
    }

    /**
     * Checks the driver, settings and baud rate before any port is touched. It then tries the
     * candidates in order and commits the first one that verifies; a candidate that fails is
     * undone by ConnectWithVendLockRestore. Holding vendMutex throughout keeps vends and commands
     * away while ports change hands.
     */
    internal suspend fun connectLocked(installation: MainBoardInstallation, persist: Boolean): ConnectionResult =
        vendMutex.withLock {
            // previous and previousState are kept so that a failed attempt can return to the old
            // board.
            val previous = session
            val previousState = _state.value
            // Holds the candidate under test, so the cancellation path knows which candidate to
            // undo.
            val pending = Ref.ObjectRef<ActiveSession?>()
            val definition = BoardCatalog.get(installation.driverId)
                ?: return@withLock connectFailure(installation.driverId, "UNKNOWN_DRIVER", "未知主板类型")
            val settings = definition.settingsCodec.decode(installation.settings).value
                ?: return@withLock connectFailure(definition.driverId, "INVALID_CONFIGURATION", VendErrorCode.INVALID_CONFIGURATION.defaultMessage)
            val baudRate = definition.connection.resolveBaudRate(installation.connection.baudRate)
                ?: return@withLock connectFailure(definition.driverId, "INVALID_BAUD_RATE", "波特率不受支持")
            // MANUAL uses only the configured port. AUTO tries the configured port first and then
            // every available port without duplicates, e.g. configured ttyS1 and available [ttyS0,
            // ttyS1] give [ttyS1, ttyS0].
            val candidates = when (installation.connection.mode) {
                ConnectionMode.MANUAL -> listOfNotNull(installation.connection.port?.takeIf { it.isNotBlank() })
                ConnectionMode.AUTO -> (listOfNotNull(installation.connection.port?.takeIf { it.isNotBlank() }) +
                    transport.availablePorts()).distinct()
            }
            if (candidates.isEmpty()) return@withLock connectFailure(definition.driverId, "NO_PORT", "未找到可用串口")
            try {
                for (port in candidates) {
                    _state.value = MainBoardState.Connecting(definition.driverId, port)
                    // A candidate whose ports do not open, or whose board cannot be built, is
                    // skipped.
                    val candidate = openCandidate(definition, installation, settings, port, baudRate, previous) ?: continue
                    pending.element = candidate
                    // The candidate becomes the session before verification, because runSession
                    // ignores frames whenever session is some other session.
                    session = candidate
                    if (verifyCandidate(candidate, installation.connection.mode)) {
                        return@withLock commit(candidate, previous, installation, port, baudRate, persist)
                    }
                    ConnectWithVendLockRestore(previous, this, previousState, pending).restore()
                    pending.element = null
                    // Scanning stops when there was a previous board but, after the restore, no
                    // session is left.
                    if (previous != null && session == null) break
                }
            } catch (error: CancellationException) {
                // Cancellation also undoes the candidate under test. NonCancellable lets the port
                // restore suspend.
                withContext(NonCancellable) { ConnectWithVendLockRestore(previous, this@MainBoardController, previousState, pending).restore() }
                throw error
            }
            // Failed is set only when there was no previous board, so a board that is still
            // connected keeps its state.
            if (previous == null) _state.value = MainBoardState.Failed(definition.driverId, "主板连接失败")
            ConnectionResult(success = false, errorCode = "VERIFY_FAILED", message = "主板连接失败")
        }

    /**
     * Does not overwrite the state while a session exists, so a rejected connect leaves a
     * connected board shown as connected.
     */
    private fun connectFailure(driverId: String?, code: String, message: String): ConnectionResult {
        if (session == null) _state.value = MainBoardState.Failed(driverId, message)
        return ConnectionResult(success = false, errorCode = code, message = message)
    }

    /** Opens the main and role ports for one candidate and builds its board; null if a port fails. */
    private suspend fun openCandidate(
        definition: BoardDefinition,
        installation: MainBoardInstallation,
        settings: JsonObject,
        port: String,
        baudRate: Int,
        previous: ActiveSession?,
    ): ActiveSession? {
        // MAIN is always the scanned port. Further roles come from the settings keys the
        // definition names, and blank or non-string values are ignored.
        val rolePorts = linkedMapOf(PortRole.MAIN to port)
        definition.additionalPortSettings.forEach { (role, key) ->
            runCatching { settings.get(key)?.asString?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { rolePorts[role] = it }
        }
        // A port the previous board holds is handed over; discardCandidate opens it again for it.
        previous?.ownedPorts?.filter { it in rolePorts.values }?.forEach { closeOwnedPort(it) }
        // Only the ports opened so far, which a later failure closes again.
        val opened = mutableListOf<String>()
        // distinct makes two roles that share one port open it only once.
        for (rolePort in rolePorts.values.distinct()) {
            // An exception during open counts as code -1 and is handled like a refused open.
            val code = runSuspendCatching { transport.open(rolePort, baudRate, definition.connection.sendIntervalMs) }.getOrDefault(-1)
            if (code != SerialTransport.OPEN_OK) {
                BoardLog.w(TAG, "Open port failed: port=$rolePort, code=$code")
                opened.forEach { closeOwnedPort(it) }
                restorePreviousPorts(previous, rolePorts.values.toSet())
                return null
            }
            opened += rolePort
        }
        // encrypted is true only when the settings hold a boolean true; a missing or non-boolean
        // value means false.
        val serialConfig = BoardSerialConfig(
            driverId = definition.driverId,
            displayName = definition.name,
            port = port,
            baudRate = baudRate,
            encrypted = runCatching { settings.get("encrypted")?.asBoolean }.getOrNull() == true,
        )
        // An exception while building the serial settings, protocol, workflow or board rolls back
        // the opened ports, just like a failed open.
        val built = runCatching {
            val serial = definition.serialSettingsFactory(serialConfig, settings)
            val protocol = definition.createProtocol(serial, settings)
            val workflow = definition.workflowFactory()
            val lookup = RolePortLookup(rolePorts)
            val board = workflow.createBoard(definition, port, serial, protocol) { role -> lookup(role).orEmpty() }
            ActiveSession(definition, installation, settings, board, workflow, protocol, rolePorts, baudRate)
        }.getOrElse { error ->
            BoardLog.e(TAG, "Create board failed: ${definition.driverId}", error)
            opened.forEach { closeOwnedPort(it) }
            restorePreviousPorts(previous, rolePorts.values.toSet())
            return null
        }
        (built.board as? DefaultMainBoard)?.initializeRuntime()
        // The job is kept on the session so that stopSession and discardCandidate can cancel it.
        built.job = scope.launch { runSession(built) }
        return built
    }

    /** Acknowledges board-initiated frames and turns replies into version/temperature/humidity events. */
    private suspend fun runSession(active: ActiveSession) {
        // Frames on ports this session does not own, or arriving after it stopped being the
        // session, are skipped. Parser exceptions give no event instead of ending the collection.
        transport.frames.collect { frame ->
            if (frame.port !in active.ownedPorts || session !== active) return@collect
            val hex = frame.toHex()
            // Each acknowledgement the board asks for is converted to bytes and sent back on the
            // port the frame came from. Send failures are ignored.
            runCatching { active.board.passiveAcks(hex) }.getOrDefault(emptyList()).forEach { ack ->
                runSuspendCatching { transport.send(frame.port, ack.hexToBytes()) }
            }
            val driverId = active.definition.driverId
            runCatching { active.protocol.parseVersion(hex) }.getOrNull()?.let { handleRuntimeEvent(BoardEvent.VersionReceived(driverId, it)) }
            runCatching { active.protocol.parseTemperatures(hex) }.getOrDefault(emptyList()).forEach {
                handleRuntimeEvent(BoardEvent.TemperatureReceived(driverId, it))
            }
            runCatching { active.protocol.parseHumidity(hex) }.getOrNull()?.let { handleRuntimeEvent(BoardEvent.HumidityReceived(driverId, it)) }
        }
    }

    /**
     * STRONG/WEAK plans send each step and wait for its reply; PASSIVE plans wait for any frame the
     * protocol accepts. A MANUAL port is kept when the board cannot prove itself (WEAK, PASSIVE or
     * UNSUPPORTED plans, or a profile whose manual verification is optional).
     */
    private suspend fun verifyCandidate(active: ActiveSession, mode: ConnectionMode): Boolean {
        // A plan builder that throws is treated as UNSUPPORTED.
        val plan = runCatching { active.protocol.localConnectVerifyPlan() }.getOrElse { SwitchVerifyPlan.unsupported() }
        val manualLenient = mode == ConnectionMode.MANUAL &&
            (plan.level != VerificationLevel.STRONG || active.definition.profile.manualPortVerificationOptional)
        val verified = when (plan.level) {
            // An empty step list counts as not verified, and all stops at the first step that
            // fails.
            VerificationLevel.STRONG, VerificationLevel.WEAK -> plan.steps.isNotEmpty() && plan.steps.all { step -> verifyStep(active, step) }
            VerificationLevel.PASSIVE -> {
                val port = active.rolePorts.getValue(PortRole.MAIN)
                awaitFrame(port, active.definition.connection.passiveDetectionMs, active.protocol) { hex ->
                    active.protocol.isValidPassiveFrame(hex)
                }
            }
            VerificationLevel.UNSUPPORTED -> false
        }
        // The diagnostic is emitted even when the lenient manual rule then keeps the port.
        if (!verified) {
            _events.tryEmit(BoardEvent.ConnectionDiagnostic(active.definition.driverId, active.rolePorts[PortRole.MAIN], "主板未响应校验指令"))
        }
        return verified || manualLenient
    }

    private suspend fun verifyStep(active: ActiveSession, step: SwitchVerifyStep): Boolean {
        val port = active.rolePorts[step.portRole] ?: return false
        // Without a retry policy there is one attempt with step.timeoutMs. With one there are
        // maxAttempts attempts, each with its own timeout and separated by retryIntervalMs, e.g. 3
        // attempts of 500 ms with 200 ms pauses take at most about 1900 ms.
        val attempts = step.retryPolicy?.maxAttempts ?: 1
        val timeoutMs = step.retryPolicy?.timeoutMs ?: step.timeoutMs
        repeat(attempts) { attempt ->
            if (attempt > 0) delay(step.retryPolicy?.retryIntervalMs ?: 0L)
            val verified = coroutineScope {
                // UNDISPATCHED starts the wait immediately, so listening begins before the request
                // goes out.
                val reply = async(start = CoroutineStart.UNDISPATCHED) {
                    awaitFrame(port, timeoutMs, active.protocol) { hex -> active.protocol.parseLocalConnectVerifyResponse(step.index, hex) }
                }
                val sent = runSuspendCatching { transport.send(port, step.frame.hexToBytes()) }.getOrDefault(false)
                // A failed send cancels the wait, so the attempt ends at once instead of running
                // out its timeout; short-circuiting skips reply.await.
                if (!sent) reply.cancel()
                sent && reply.await()
            }
            if (verified) return true
        }
        return false
    }

    private suspend fun commit(
        candidate: ActiveSession,
        previous: ActiveSession?,
        installation: MainBoardInstallation,
        port: String,
        baudRate: Int,
        persist: Boolean,
    ): ConnectionResult {
        // Ports the new board also uses stay open; openCandidate already handed them over from the
        // previous board.
        previous?.let { stopSession(it, closePorts = it.ownedPorts - candidate.ownedPorts) }
        // Records the port that actually verified and the resolved baud rate, e.g. the second port
        // of an AUTO scan.
        val installed = installation.copy(connection = installation.connection.copy(port = port, baudRate = baudRate))
        // Failures to apply settings or environment are only logged; the board is committed as
        // connected either way.
        runSuspendCatching { candidate.workflow.applySettings(candidate.definition, candidate.board, candidate.settings) }
            .onFailure { BoardLog.e(TAG, "Apply board settings failed", it) }
        installation.environment?.let { environment ->
            runCatching { candidate.workflow.applyEnvironment(candidate.board, environment) }
                .onFailure { BoardLog.e(TAG, "Apply environment failed", it) }
        }
        if (persist) {
            // With persist false nothing is saved, and a failed save is only logged.
            runSuspendCatching { configStore.replace(installed) }.onFailure { BoardLog.e(TAG, "Save installation failed", it) }
        }
        _state.value = MainBoardState.Connected(installed, port)
        return ConnectionResult(success = true, message = "主板连接成功", boardConfig = installed, activePort = port)
    }

    private suspend fun stopSession(active: ActiveSession, closePorts: Set<String>) {
        // Completes closed first so a waiting vend ends, then stops the frame job, the board and
        // the given ports.
        active.closed.complete(Unit)
        active.job?.cancel()
        releaseBoard(active)
        closePorts.forEach { closeOwnedPort(it) }
    }

    /** Drops a candidate that failed or was cancelled, and gives the previous board its ports back. */
    internal suspend fun discardCandidate(candidate: ActiveSession, previous: ActiveSession?) {
        candidate.closed.complete(Unit)
        candidate.job?.cancel()
        releaseBoard(candidate)
        candidate.ownedPorts.forEach { closeOwnedPort(it) }
        restorePreviousPorts(previous, candidate.ownedPorts)
    }

    /**
     * Reopens each handed-over port of the previous board with that board's baud rate and send
     * interval. The first port that fails throws PortRestoreException, and later ports are left
     * unopened.
     */
    private suspend fun restorePreviousPorts(previous: ActiveSession?, handedOver: Set<String>) {
        previous ?: return
        previous.ownedPorts.filter { it in handedOver }.forEach { port ->
            val code = runSuspendCatching {
                transport.open(port, previous.baudRate, previous.definition.connection.sendIntervalMs)
            }.getOrDefault(-1)
            if (code != SerialTransport.OPEN_OK) throw PortRestoreException(port, code)
        }
    }

    internal fun releaseBoard(active: ActiveSession) {
        runCatching { active.workflow.release(active.board) }.onFailure { BoardLog.e(TAG, "Release board failed", it) }
    }

    internal suspend fun closeOwnedPort(port: String) {
        runSuspendCatching { transport.close(port) }.onFailure { BoardLog.w(TAG, "Close port failed: $port") }
    }

    /**
     * Exceptions from the workflow are swallowed without logging.
     */
    internal fun setBackgroundCommandsPaused(active: ActiveSession, paused: Boolean) {
        runCatching { active.workflow.setBackgroundCommandsPaused(paused) }
    }

    /**
     * Reacts only to disconnects on ports the session owns. It sets Failed but keeps the session.
     */
    internal fun handleTransportEvent(event: SerialTransportEvent) {
        when (event) {
            is SerialTransportEvent.Disconnected -> {
                val active = session ?: return
                if (event.port !in active.ownedPorts) return
                val reason = event.reason ?: "主板串口已断开"
                _events.tryEmit(BoardEvent.ConnectionDiagnostic(active.definition.driverId, event.port, reason))
                _state.value = MainBoardState.Failed(active.definition.driverId, reason)
            }
        }
    }

    /**
     * Listeners get the event first; the active workflow then receives it. With no session it is
     * only emitted.
     */
    internal fun handleRuntimeEvent(event: BoardEvent) {
        _events.tryEmit(event)
        val active = session ?: return
        runCatching { active.workflow.onBoardEvent(active.board, event) }
            .onFailure { BoardLog.w(TAG, "Board event handling failed: ${it.javaClass.simpleName}") }
    }

    internal fun vendFailure(
        errorCode: VendErrorCode,
        active: ActiveSession?,
        lastUnknownProtocolCode: Int? = null,
    ): VendEvent = VendEvent.Failed(VendFailure(errorCode, lastUnknownProtocolCode, active?.definition?.driverId))

    /**
     * SENT is not a failure, so it maps to INTERNAL_ERROR if it ever arrives here.
     */
    internal fun commandFailure(result: BoardCommandResult, active: ActiveSession): VendEvent = vendFailure(
        when (result) {
            BoardCommandResult.UNSUPPORTED -> VendErrorCode.COMMAND_UNSUPPORTED
            BoardCommandResult.SDK_REQUIRED -> VendErrorCode.SDK_REQUIRED
            BoardCommandResult.INVALID_ARGUMENT -> VendErrorCode.INVALID_COMMAND
            BoardCommandResult.COMMAND_RUNNING -> VendErrorCode.VEND_BUSY
            BoardCommandResult.START_FAILED, BoardCommandResult.DEFERRED -> VendErrorCode.COMMAND_START_FAILED
            BoardCommandResult.SENT -> VendErrorCode.INTERNAL_ERROR
        },
        active,
    )

    /**
     * coroutineScope makes the call wait for, or cancel together, any children terminalResult
     * starts in this scope.
     */
    internal suspend fun awaitTerminalResult(
        targetPort: String,
        discardPrimedSerialResult: AtomicBoolean,
        active: ActiveSession,
        context: VendCommandContext,
        hardware: BoardVendSettings,
        lastUnknownProtocolCode: AtomicReference<Int?>,
    ): VendEvent = coroutineScope {
        terminalResult(this@MainBoardController, targetPort, discardPrimedSerialResult, active, context, hardware, lastUnknownProtocolCode)
    }

    internal suspend fun awaitSetIdResponseForTest(port: String, decoder: XjSmartFrameDecoder, expectedAddress: Int): SerialFrame =
        SendSetIdResponse(this, port, decoder, expectedAddress).receive()

    /** False when no matching frame arrives on [port] within [timeoutMs]. */
    internal suspend fun awaitFrame(
        port: String,
        timeoutMs: Long,
        protocol: MainBoardProtocol,
        predicate: (String) -> Boolean,
    ): Boolean = withTimeoutOrNull(timeoutMs) { awaitFrame(protocol, port, predicate) } ?: false

    /** One connected board: its definition, board, workflow, protocol and the ports it holds. */
    class ActiveSession(
        val definition: BoardDefinition,
        val installation: MainBoardInstallation,
        val settings: JsonObject,
        val board: MainBoard,
        val workflow: BoardWorkflow,
        val protocol: MainBoardProtocol,
        val rolePorts: Map<PortRole, String>,
        val baudRate: Int,
    ) {
        /** Completed when the session is replaced or released; a waiting vend then ends. */
        val closed = CompletableDeferred<Unit>()
        var job: Job? = null
        /**
         * Built from rolePorts on each access, so two roles on one port give a single entry.
         */
        val ownedPorts: Set<String> get() = rolePorts.values.toSet()

        /** A vend reply on the serial port as a vend event; null when the frame is no vend reply. */
        fun parseVend(
            frame: SerialFrame,
            context: VendCommandContext,
            pickupLockEnabled: Boolean,
            pickupLockSwitchIndex: Int,
        ): VendEvent? {
            // A null from parseSpring means the frame is not a vend reply. A numeric channel must
            // match the normalized result, while a non-numeric channel skips that check, and
            // SUCCESS without a protocol code reports 0.
            val status = board.parseSpring(frame.toHex(), context) ?: return null
            val result = definition.resultStrategy.normalize(status, context)
            val channel = context.channel.trim().toIntOrNull()
            if (channel != null && !result.matchesChannel(channel)) return null
            return when (result.state) {
                MainBoardVendState.SUCCESS -> VendEvent.Success(result.protocolCode ?: 0, pickupLockEnabled, pickupLockSwitchIndex)
                MainBoardVendState.FAILED -> VendEvent.Failed(
                    result.failure ?: VendFailure(VendErrorCode.BOARD_REPORTED_FAILURE, result.protocolCode, definition.driverId)
                )
                MainBoardVendState.RUNNING -> VendEvent.Running()
                // An unregistered code keeps the vend waiting; its code is logged and reported on timeout.
                MainBoardVendState.UNKNOWN -> VendEvent.Running(protocolCode = result.protocolCode)
            }
        }

        /** A vend callback from a board runtime for this vend's channel, as a vend event. */
        fun parseVendCallback(
            event: BoardEvent,
            context: VendCommandContext,
            pickupLockEnabled: Boolean,
            pickupLockSwitchIndex: Int,
        ): VendEvent? {
            // Callbacks from another driver, or that do not match this vend's context, give null.
            // A failure without its own VendFailure is explained through the definition's
            // codebook.
            if (event !is BoardEvent.VendCallback) return null
            val callback = BoardVendCallbackResult(event.driverId, event.channel, event.success, event.code, event.message)
            if (event.driverId != definition.driverId || !callback.matches(context)) return null
            return if (event.success) {
                VendEvent.Success(event.code, pickupLockEnabled, pickupLockSwitchIndex)
            } else {
                VendEvent.Failed(
                    event.failure ?: definition.vendCodebook.explicitFailure(event.code, definition.driverId, event.message)
                )
            }
        }
    }

    /**
     * Joins frames that arrive in pieces: a match is tried on every byte-aligned tail of what was
     * received since the last match.
     */
    class ConnectionFrameAccumulator {
        private val buffer = StringBuilder()

        /**
         * Example: pieces "AA 01" then "02 55" give the buffer "AA010255", and the predicate is
         * tried on "AA010255", "010255", "0255" and "55". Only even offsets are tried, and a match
         * clears the buffer.
         */
        fun matches(hex: String, predicate: (String) -> Boolean): Boolean {
            buffer.append(hex.filterNot { it.isWhitespace() }.uppercase())
            val text = buffer.toString()
            for (start in 0 until text.length step 2) {
                if (predicate(text.substring(start))) {
                    buffer.setLength(0)
                    return true
                }
            }
            // Without a match only the last 1024 hex characters (512 bytes) are kept, and the
            // oldest are dropped.
            if (buffer.length > MAX_BUFFERED_HEX) buffer.delete(0, buffer.length - MAX_BUFFERED_HEX)
            return false
        }

        private companion object {
            const val MAX_BUFFERED_HEX = 1024
        }
    }

    /** The previous board's port could not be opened again after a candidate gave it up. */
    class PortRestoreException(val port: String, val code: Int) : Exception("restore port $port failed: $code")

    private companion object {
        const val TAG = "MainBoardController"
    }
}
