/*
 * Runs Fuji board commands over a serial link that the board drives by polling: command requests
 * and background queries are sent only in reply to a poll frame, and a poll with nothing to send
 * gets an ack. Raw bytes from the owned main port are hex-encoded, posted to one worker handler
 * thread, decoded into frames and routed by handleOwnedFrame, either to the running command's
 * frame handler or to the background refresh. A command is a state machine local to execute that
 * moves through Phase values on poll, ack, nak and report frames until finish completes its
 * deferred result, clears the shared registration and lets a waiting refresh start. Between
 * commands, background refreshes walk a list of info and status queries, one query per poll. A
 * port must be bound through execute or initialize before any frame is handled, and shutdown stops
 * the runtime for good.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.FujiDiagnosticSnapshot
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.RuntimeCommandGuard
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.HexCodec
import com.syravio.temon_mainboard.runtime.sendHex
import kotlinx.coroutines.CompletableDeferred
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean


/**
 * Fuji commands that needs polling.
 *
 * Owns a background thread for parsing/polling and an injectable serial port resolver.
 * The commandRunning flag prevents multiple commands from executing at the same time, which is important for correctness in
 * a serial protocol.
 */
internal open class FujiCommandRuntime(
    private val protocol: FujiProtocol,
    private val tag: String,
    private val checkNakRetryDelayMs: Long = CHECK_NAK_RETRY_DELAY_MS,
    private val diagnosticTimeoutMs: Long = DIAGNOSTIC_TIMEOUT_MS,
    private val refreshIntervalMs: Long = REFRESH_INTERVAL_MS
) : BoardCommandExecutor {
    /**
     * Steps of the per-command state machine built in execute. A vend that needs a CHECK goes
     * WAITING_FOR_POLL, CHECK_SENT, then on a nak CHECK_RETRY_DELAY, WAITING_FOR_CHECK_RETRY_POLL
     * and CHECK_RETRY_SENT, and after an ack WAITING_FOR_VEND_POLL and VEND_SENT. Other
     * single-frame commands also use CHECK_SENT to mean that the request went out and an ack or
     * report is awaited. The diagnostic and price-sync phases cover the read-only query loop and
     * the price readback.
     */
    private enum class Phase {
        WAITING_FOR_POLL,
        CHECK_SENT,
        CHECK_RETRY_DELAY,
        WAITING_FOR_CHECK_RETRY_POLL,
        CHECK_RETRY_SENT,
        WAITING_FOR_VEND_POLL,
        VEND_SENT,
        DIAGNOSTIC_WAITING_FOR_POLL,
        DIAGNOSTIC_WAITING_FOR_REPORT,
        PRICE_SYNC_WAITING_FOR_READBACK_POLL,
        PRICE_SYNC_WAITING_FOR_READBACK_REPORT;

        /**
         * Read by the vend-diagnostics timeout, so it fails the command only while the query loop
         * is still running and does nothing once the phase has moved on.
         */
        val isDiagnostic: Boolean
            get() = this == DIAGNOSTIC_WAITING_FOR_POLL ||
                this == DIAGNOSTIC_WAITING_FOR_REPORT
    }

    /**
     * Picks the variant command and report pair for a query: STATUS maps to statusCommand and
     * statusReport, INFO to infoCommand and infoReport.
     */
    private enum class DiagnosticCommand {
        STATUS,
        INFO
    }

    /**
     * One step of the read-only diagnostic sequence. The label is used only in log and error text,
     * and data-class equality lets a query serve as the key under which its report is stored.
     */
    private data class DiagnosticQuery(
        val command: DiagnosticCommand,
        val type: Int,
        val label: String
    ) {
        /**
         * A report matches when its command is this kind's report command and its first data value
         * echoes the queried type; empty data gives null, which never matches.
         */
        fun matches(variant: FujiProtocolVariant, frame: FujiFrame): Boolean {
            val reportCommand = when (command) {
                DiagnosticCommand.STATUS -> variant.statusReport
                DiagnosticCommand.INFO -> variant.infoReport
            }
            return frame.command == reportCommand && frame.data.getOrNull(0) == type
        }

        /**
         * Stricter than matches: the request's data must be exactly one value equal to type, so a
         * request carrying extra data is not taken as this query. Used only to recognise a
         * standalone diagnostic plan.
         */
        fun matchesRequest(variant: FujiProtocolVariant, frame: FujiFrame): Boolean {
            val requestCommand = when (command) {
                DiagnosticCommand.STATUS -> variant.statusCommand
                DiagnosticCommand.INFO -> variant.infoCommand
            }
            return frame.command == requestCommand && frame.data.singleOrNull() == type
        }
    }

    /**
     * Background refresh step, with the same report matching as DiagnosticQuery but no label,
     * because background reports are not collected into a snapshot.
     */
    private data class BackgroundQuery(
        val command: DiagnosticCommand,
        val type: Int
    ) {
        fun matches(variant: FujiProtocolVariant, frame: FujiFrame): Boolean {
            val reportCommand = when (command) {
                DiagnosticCommand.STATUS -> variant.statusReport
                DiagnosticCommand.INFO -> variant.infoReport
            }
            return frame.command == reportCommand && frame.data.getOrNull(0) == type
        }
    }

    /**
     * FULL reads every information type and then every status type; SHORT reads the fixed
     * SHORT_REFRESH_QUERIES list. When both are requested, FULL wins.
     */
    private enum class RefreshKind {
        FULL,
        SHORT
    }

    /**
     * The thread is created and started lazily, on first use of workerHandler. shutdown and the
     * command cleanup check isInitialized so they never start a thread just to stop it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("${tag.lowercase(Locale.ROOT)}-command-runtime").also {
            it.start()
        }
    }
    /**
     * Frame decoding, command frame handling, command timers and background refresh steps are all
     * posted here, so they run one at a time, in order, on the worker thread.
     */
    private val workerHandlerDelegate = lazy { CoroutineHandler(workerThread.looper) }
    private val workerThread: CoroutineHandlerThread
        get() = workerThreadDelegate.value
    private val workerHandler: CoroutineHandler
        get() = workerHandlerDelegate.value
    /**
     * Claimed with compareAndSet in execute, so a second execute returns COMMAND_RUNNING. It is
     * cleared by finish and by shutdown. While it is set, startPendingRefreshIfIdle does not begin
     * a refresh.
     */
    private val commandRunning = AtomicBoolean(false)
    /**
     * Set once and never cleared. Entry points, posted work and every send check it.
     */
    private val shutdown = AtomicBoolean(false)
    /**
     * Guards ownerPort, activeCancellation, activeFrameHandler and session.commandActive. Sends
     * also happen under it, so a check-then-send cannot interleave with finish or shutdown
     * clearing that state.
     */
    private val lifecycleLock = Any()
    /**
     * Collects hex across serial chunks and returns only whole frames. It is reset when the owned
     * port changes, so a partial frame from the old port is dropped.
     */
    private val ownerDecoder = FujiFrameDecoder()
    /**
     * When false, handleOwnedFrame drops every decoded frame, so neither the running command nor
     * the background refresh sees it and no ack is sent.
     */
    @Volatile
    private var inboundResponsesEnabled = true
    /**
     * Only serial data from this port reaches the decoder. It is null until ensureOwner runs and
     * again after shutdown.
     */
    private var ownerPort: String? = null
    /**
     * Installed when a command starts and invoked by cancelActive and shutdown. For price sync it
     * ends the command with a failed FujiPriceSync event; for other commands it finishes with
     * SENT.
     */
    private var activeCancellation: (() -> Unit)? = null

    /**
     * Still points at the last command's deferred after that command finishes, so awaitCompletion
     * then returns its stored result. Before any command, awaitCompletion returns SENT at once.
     */
    @Volatile
    private var activeCompletion: CompletableDeferred<BoardCommandResult>? = null

    /**
     * Non-null only while a command runs. While it is set, poll, ack, nak and report frames go to
     * the command instead of the background refresh.
     */
    private var activeFrameHandler: ((FujiFrame) -> Unit)? = null
    /**
     * The delayed next full refresh, if one is queued. scheduleFullRefresh removes the old one
     * before posting, so at most one is pending.
     */
    private var refreshRunnable: Runnable? = null
    /**
     * The current refresh plan and the index of the query to send next. An empty list means no
     * refresh is running, and background polls are then simply acked.
     */
    private var backgroundQueries = emptyList<BackgroundQuery>()
    private var backgroundIndex = 0
    /**
     * When true, background polls get a plain ack and background report and control handling is
     * skipped. A queued refresh starts only after it turns false.
     */
    @Volatile
    private var backgroundPaused = false
    /**
     * The refresh requested but not yet started, kept separate from activeRefreshKind, the one
     * currently walking backgroundQueries.
     */
    private var pendingRefreshKind: RefreshKind? = null
    private var activeRefreshKind: RefreshKind? = null

    /**
     * True from the moment a background query is sent until a matching report, a nak or the next
     * poll moves the index on.
     */
    private var backgroundWaitingForReport = false
    /**
     * Set when a full refresh ends its information section. The next poll then only acks and
     * schedules the next full refresh, and the first status query goes out on the poll after that.
     */
    private var backgroundPhaseBoundaryAckPending = false
    /**
     * Runs on the serial facade's callback thread. It only filters and hex-encodes, then posts
     * decoding to the worker, so frames are parsed in arrival order on a single thread. Data from
     * other ports, empty buffers and data received after shutdown are ignored. shutdown is checked
     * again inside the post because it may be set after posting.
     */
    private val ownerListener = object : BoardSerialFacade.OnDataReceivedListener {
        override fun onDataReceived(port: String?, data: ByteArray?, size: Int) {
            if (port != ownerPort || data == null || size <= 0 || shutdown.get()) return
            runCatching { HexCodec.encode(data, 0, size) }
                .onSuccess { hex ->
                    workerHandler.post {
                        if (!shutdown.get()) {
                            ownerDecoder.append(hex).forEach(::handleOwnedFrame)
                        }
                    }
                }
                .onFailure { error ->
                    BoardLog.e(tag, "Fuji response encoding failed: ${error.message}", error)
                }
        }
    }

    /**
     * A zero NAK retry delay is accepted, in which case the CHECK is resent on the next poll. The
     * diagnostic timeout and the refresh interval must be positive.
     */
    init {
        require(checkNakRetryDelayMs >= 0L) {
            "checkNakRetryDelayMs must not be negative"
        }
        require(diagnosticTimeoutMs > 0L) {
            "diagnosticTimeoutMs must be positive"
        }
        require(refreshIntervalMs > 0L) {
            "refreshIntervalMs must be positive"
        }
    }

    /**
     * Check whether a command plan can be handled by the polling runtime.
     *
     * Most commands are a single frame sent on the main port, but Fuji also has a read-only
     * diagnostic flow, sent as a multi-frame command plan, and a price sync flow whose single
     * configuration frame is followed by reading back the prices to verify the machine accepted
     * them. Both flows are recognized before the single-frame validation rules apply.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        // Checks run in order and the first failing rule gives the reason.
        if (!plan.isSupported) return "no frames"
        // Diagnostic and price-sync plans are recognised first. Both checks already require a
        // positive timeout, queued polling, poll-until-complete and main-port frames, so the
        // single-frame rules below are not applied to them.
        if (isStandaloneDiagnosticPlan(plan, diagnosticQueries()) || isPriceSyncPlan(plan)) return null
        // A multi-frame plan that does not match the diagnostic query list frame for frame is
        // refused here.
        if (plan.frames.size != 1) {
            return "Fuji command requires exactly one queued frame"
        }
        val frame = plan.frames.single()
        return when {
            frame.portRole != PortRole.MAIN ->
                "portRole=${frame.portRole} requires custom routing"
            frame.hex.isBlank() -> "blank frame"
            // A null from checkedFrame means the hex does not parse as a Fuji frame. execute
            // relies on this check when it later calls requireNotNull on the same parse.
            protocol.parser.checkedFrame(frame.hex) == null -> "invalid Fuji frame"
            plan.timeoutMs <= 0L ->
                "invalid timeoutMs=${plan.timeoutMs}"
            plan.sendMode != SendMode.QUEUED_POLLING ->
                "sendMode=${plan.sendMode} requires a custom runtime"
            plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE ->
                "responseMode=${plan.responseMode} requires a custom runtime"
            else -> null
        }
    }

    /**
     * Suspends until the latest command's deferred completes. It returns immediately if that
     * command has already finished or if none was ever started.
     */
    override suspend fun awaitCompletion(): BoardCommandResult {
        return activeCompletion?.await() ?: BoardCommandResult.SENT
    }

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // The resolver returns the same port for every role; only the MAIN role is ever asked for.
        return execute({ _ -> port }, plan)
    }

    /**
     * Validates the plan, binds the port, handles coffee machines, claims the single command slot,
     * then builds closures that share the local phase state. RuntimeCommandGuard.start receives a
     * cleanup lambda that removes timers and clears the registration, and a start block that
     * installs the handlers and arms the plan timeout; its result is returned.
     */
    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            BoardLog.e(tag, "Unsupported Fuji command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }
        val port = portResolver(PortRole.MAIN)
        if (port.isNullOrBlank()) {
            BoardLog.e(tag, "Unsupported Fuji command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }
        // The listener is bound before commandRunning is claimed, so frames from this port reach
        // handleOwnedFrame as soon as the handler is installed.
        if (!ensureOwner(port)) return BoardCommandResult.START_FAILED
        val commandDiagnosticQueries = diagnosticQueries()
        val standaloneDiagnostic = isStandaloneDiagnosticPlan(plan, commandDiagnosticQueries)
        val priceSync = isPriceSyncPlan(plan)
        // Once a coffee machine has been detected, diagnostic and price-sync plans report
        // MACHINE_TYPE_UNSUPPORTED through events, and every plan returns DEFERRED without sending
        // a frame or taking commandRunning.
        if (protocol.session.isCoffeeMachine) {
            if (standaloneDiagnostic) {
                BoardRuntime.emit(BoardEvent.FujiDiagnostic(
                    protocol.variant.driverId,
                    null,
                    VendErrorCode.MACHINE_TYPE_UNSUPPORTED.defaultMessage
                ))
            } else if (priceSync) {
                BoardRuntime.emit(BoardEvent.FujiPriceSync(
                    protocol.variant.driverId,
                    false,
                    VendErrorCode.MACHINE_TYPE_UNSUPPORTED.defaultMessage
                ))
            }
            return BoardCommandResult.DEFERRED
        }
        if (!commandRunning.compareAndSet(false, true)) {
            BoardLog.e(tag, "Fuji command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }
        // The first frame drives the command: for a diagnostic plan it is only used to pick the
        // start phase, because the actual queries are rebuilt from diagnosticQueries on each poll.
        val command = plan.frames.first()
        // requireNotNull does not throw here, because unsupportedReason has already parsed the
        // first frame of every plan it accepts.
        val commandFrame = requireNotNull(protocol.parser.checkedFrame(command.hex))
        // Diagnostic plans skip the vend-mode lookup. Only mode 2 adds the CHECK step; null or any
        // other mode sends the command directly.
        val vendMode = if (standaloneDiagnostic) null else protocol.commandBuilder.vendMode(command.hex)
        // Vend mode 2 is preceded by a CHECK (mode 1) that the board must acknowledge.
        val requiresCheckBeforeVend = vendMode == 2
        // The channel is taken from data index 3, and only when the frame is the variant's vend
        // command. It is used to match vendReport and to address failure callbacks; other commands
        // leave it null.
        val requestedVendChannel = if (commandFrame.command == protocol.variant.vendCommand) {
            commandFrame.data.getOrNull(VEND_CHANNEL_DATA_INDEX)
        } else {
            null
        }
        // Big-endian price from data[6] and data[7]; for example 0x01, 0x2C gives 300. It is null
        // for non-vend frames or when the data is too short.
        val requestedVendPrice = if (commandFrame.command == protocol.variant.vendCommand) {
            u16OrNull(commandFrame.data, VEND_PRICE_DATA_INDEX)
        } else {
            null
        }
        // For example, config data [0x03, 2, 0x00, 0x64, 0x01, 0x2C] gives [100, 300].
        // requireNotNull holds because isPriceSyncPlan has already checked the data length.
        val expectedSyncedPrices = if (priceSync) requireNotNull(configPrices(commandFrame.data)) else emptyList()
        // The report command that completes a status, info or update request. When it is null, an
        // ack alone completes the command.
        val expectedReport = when (commandFrame.command) {
            protocol.variant.statusCommand -> protocol.variant.statusReport
            protocol.variant.infoCommand -> protocol.variant.infoReport
            protocol.variant.updateCommand -> protocol.variant.updateRequest
            else -> null
        }
        // For status and info requests the first data value is the queried type, and the
        // completing report must echo it. A null value accepts any type.
        val expectedReportType = if (commandFrame.command == protocol.variant.infoCommand ||
            commandFrame.command == protocol.variant.statusCommand
        ) {
            commandFrame.data.getOrNull(0)
        } else {
            null
        }
        // Makes finish run once. Whichever of ack, report, timeout or cancel arrives first wins,
        // and later callers get false.
        val completed = AtomicBoolean(false)
        // Local state captured by every closure below. It is changed only in handleFrame and in
        // the runnables posted to the worker.
        var phase = if (standaloneDiagnostic) {
            Phase.DIAGNOSTIC_WAITING_FOR_POLL
        } else {
            Phase.WAITING_FOR_POLL
        }
        var timeoutRunnable: Runnable? = null
        var checkRetryRunnable: Runnable? = null
        var diagnosticTimeoutRunnable: Runnable? = null
        val diagnosticQueries = commandDiagnosticQueries
        var diagnosticIndex = 0
        // A linked map keeps the order of the queries. A query answered by a nak stores nothing,
        // so a missing required report later makes diagnosticSnapshot return null.
        val diagnosticReports = linkedMapOf<DiagnosticQuery, FujiFrame>()
        val completion = CompletableDeferred<BoardCommandResult>()
        activeCompletion = completion

        // Removes all three timers and clears the registration under the lock. It then releases
        // commandRunning before completing the deferred, and posts startPendingRefreshIfIdle so a
        // refresh requested during the command can begin. It returns false when the command had
        // already completed.
        fun finish(result: BoardCommandResult = BoardCommandResult.SENT): Boolean {
            if (!completed.compareAndSet(false, true)) return false
            timeoutRunnable?.let(workerHandler::removeCallbacks)
            checkRetryRunnable?.let(workerHandler::removeCallbacks)
            diagnosticTimeoutRunnable?.let(workerHandler::removeCallbacks)
            synchronized(lifecycleLock) {
                activeCancellation = null
                activeFrameHandler = null
                protocol.session.commandActive = false
            }
            commandRunning.set(false)
            completion.complete(result)
            workerHandler.post { startPendingRefreshIfIdle() }
            return true
        }

        // The event is emitted only if this call won finish, so a late nak after the timeout emits
        // nothing. An error gives START_FAILED, and read prices are attached only on success.
        fun completePriceSync(
            errorMessage: String? = null,
            readPrices: List<Int>? = null
        ) {
            if (!finish(if (errorMessage == null) BoardCommandResult.SENT else BoardCommandResult.START_FAILED)) return
            BoardRuntime.emit(BoardEvent.FujiPriceSync(
                protocol.variant.driverId,
                errorMessage == null,
                errorMessage,
                readPrices
            ))
        }

        // Success requires diagnosticSnapshot to build from the collected reports. Otherwise it
        // calls itself once with an error message, and that error path emits a failure event and
        // finishes with START_FAILED.
        fun completeDiagnostic(errorMessage: String? = null) {
            if (errorMessage != null) {
                BoardLog.e(tag, "Fuji standalone diagnostics failed: $errorMessage")
                BoardRuntime.emit(BoardEvent.FujiDiagnostic(
                    protocol.variant.driverId,
                    null,
                    errorMessage
                ))
                finish(BoardCommandResult.START_FAILED)
                return
            }
            val diagnostic = diagnosticSnapshot(diagnosticReports) ?: run {
                completeDiagnostic("主板诊断数据格式不完整")
                return
            }
            BoardRuntime.emit(BoardEvent.FujiDiagnostic(
                protocol.variant.driverId,
                diagnostic
            ))
            finish()
        }

        // Returns null once the index has passed the end of the list, which is how the loop knows
        // every query is done.
        fun currentDiagnostic(): DiagnosticQuery? {
            return diagnosticQueries.getOrNull(diagnosticIndex)
        }

        // Returns false when no query remains, the builder returns null, or the command has ended
        // or the runtime shut down. The caller then keeps DIAGNOSTIC_WAITING_FOR_POLL, so the next
        // poll tries again.
        fun sendDiagnosticQuery(
            port: String,
            sessionId: Int
        ): Boolean {
            val query = currentDiagnostic() ?: return false
            val frame = when (query.command) {
                DiagnosticCommand.STATUS -> protocol.commandBuilder.getStatus(query.type, sessionId)
                DiagnosticCommand.INFO -> protocol.commandBuilder.getInfo(query.type, sessionId)
            } ?: return false
            return synchronized(lifecycleLock) {
                !completed.get() && !shutdown.get() && sendHex(port, frame)
            }
        }

        // When the channel is known, emits a failed VendCallback with COMMAND_REJECTED and a
        // reason built from the collected diagnostics. It finishes with SENT either way, so the
        // failure reaches the app only through the event.
        fun failRejectedVend(
            channelNo: Int?,
            diagnosticReports: Map<DiagnosticQuery, FujiFrame>,
            requestedPrice: Int?
        ) {
            if (channelNo != null) {
                val message = vendRejectionMessage(
                    diagnosticReports,
                    channelNo,
                    requestedPrice
                )
                val code = VendErrorCode.COMMAND_REJECTED
                BoardRuntime.emit(
                    BoardEvent.VendCallback(
                        protocol.variant.driverId,
                        channelNo.toString(),
                        false,
                        code.wireCode,
                        message,
                        VendFailure(
                            code,
                            protocol.variant.nak,
                            protocol.variant.driverId,
                            message
                        )
                    )
                )
            }
            finish()
        }

        // Stores the report if there is one, logs the query's summary and advances. When the list
        // runs out, a standalone run emits the snapshot and a vend run emits the rejection;
        // otherwise the next poll sends the next query. The leading null branch covers a call made
        // after the list was already exhausted.
        fun completeDiagnosticQuery(
            rejectedMessage: String,
            frame: FujiFrame? = null
        ) {
            val query = currentDiagnostic()
            if (query == null) {
                if (standaloneDiagnostic) {
                    completeDiagnostic()
                } else {
                    failRejectedVend(
                        requestedVendChannel,
                        diagnosticReports,
                        requestedVendPrice
                    )
                }
                return
            }
            frame?.let { diagnosticReports[query] = it }
            BoardLog.i(tag, "Fuji vend diagnostic ${query.label}: $rejectedMessage")
            diagnosticIndex += 1
            if (currentDiagnostic() == null) {
                if (standaloneDiagnostic) {
                    BoardLog.i(tag, "Fuji standalone diagnostics complete")
                    completeDiagnostic()
                } else {
                    BoardLog.i(tag, "Fuji vend diagnostics complete channel=$requestedVendChannel")
                    failRejectedVend(
                        requestedVendChannel,
                        diagnosticReports,
                        requestedVendPrice
                    )
                }
            } else {
                phase = Phase.DIAGNOSTIC_WAITING_FOR_POLL
            }
        }

        // Called when a coffee machine is detected during a command. A standalone diagnostic run
        // reports an error, a vend emits MACHINE_TYPE_UNSUPPORTED for its channel, and other
        // commands, including price sync, just finish with SENT.
        fun failUnsupportedMachine() {
            if (standaloneDiagnostic) {
                val code = VendErrorCode.MACHINE_TYPE_UNSUPPORTED
                completeDiagnostic(code.defaultMessage)
                return
            }
            requestedVendChannel?.let { channelNo ->
                val code = VendErrorCode.MACHINE_TYPE_UNSUPPORTED
                BoardRuntime.emit(
                    BoardEvent.VendCallback(
                        protocol.variant.driverId,
                        channelNo.toString(),
                        false,
                        code.wireCode,
                        code.defaultMessage,
                        VendFailure(
                            code,
                            null,
                            protocol.variant.driverId
                        )
                    )
                )
            }
            finish()
        }

        // Holding the lock makes the completed and shutdown checks and the send one atomic step
        // against finish and shutdown.
        fun sendIfActive(port: String, frame: String): Boolean {
            return synchronized(lifecycleLock) {
                !completed.get() && !shutdown.get() && sendHex(port, frame)
            }
        }

        // The CHECK is the original command rewritten to vend mode 1 and stamped with the session
        // id of the poll being answered.
        fun sendCheckCommand(port: String, sessionId: Int): Boolean {
            val checkFrame = protocol.commandBuilder.withVendMode(
                command.hex,
                1,
                sessionId
            ) ?: return false
            return sendIfActive(port, checkFrame)
        }

        // With a CHECK step, the vend is the original frame forced to mode 2; otherwise it is the
        // original frame with only the poll's session id put in. Each request carries the session
        // id of the poll it answers.
        fun sendVendCommand(port: String, sessionId: Int): Boolean {
            val vendFrame = if (requiresCheckBeforeVend) {
                protocol.commandBuilder.withVendMode(
                    command.hex,
                    2,
                    sessionId
                )
            } else {
                protocol.commandBuilder.withSessionId(command.hex, sessionId)
            } ?: return false
            return sendIfActive(port, vendFrame)
        }

        // Reads back info type 5, the type the diagnostic list labels cash prices, and compares it
        // with the prices that were configured.
        fun sendPriceReadback(port: String, sessionId: Int): Boolean {
            val priceFrame = protocol.commandBuilder.getInfo(
                5,
                sessionId
            ) ?: return false
            return sendIfActive(port, priceFrame)
        }

        // Runs after the second CHECK nak. The read-only queries explain the rejection instead of
        // failing blind, under their own timeout alongside the plan timeout. If the timeout cannot
        // be posted, the vend fails at once.
        fun startVendDiagnostics() {
            diagnosticIndex = 0
            phase = Phase.DIAGNOSTIC_WAITING_FOR_POLL
            BoardLog.i(tag, "Fuji CHECK rejected twice; start read-only diagnostics channel=$requestedVendChannel")
            val runnable = Runnable {
                if (!completed.get() && phase.isDiagnostic) {
                    BoardLog.e(
                        tag,
                        "Fuji vend diagnostics timeout channel=$requestedVendChannel, waiting=${currentDiagnostic()?.label ?: "completion"}"
                    )
                    failRejectedVend(
                        requestedVendChannel,
                        diagnosticReports,
                        requestedVendPrice
                    )
                }
            }
            if (!workerHandler.postDelayed(runnable, diagnosticTimeoutMs)) {
                failRejectedVend(
                    requestedVendChannel,
                    diagnosticReports,
                    requestedVendPrice
                )
            }
            diagnosticTimeoutRunnable = runnable
        }

        // Dispatches on the frame command and then on the phase. The report branches are reached
        // only for frames whose command is in reportCommands.
        fun handleFrame(frame: FujiFrame) {
            // This check comes first because handleOwnedFrame runs updateMachineIdentity before
            // handing a report here, so the same frame may have just flagged a coffee machine.
            if (protocol.session.isCoffeeMachine) {
                failUnsupportedMachine()
                return
            }
            when {
            frame.command == protocol.variant.poll -> when (phase) {
                // The first poll sends either the CHECK or the command itself, and both move to
                // CHECK_SENT. If the send fails the phase stays, so the next poll retries.
                Phase.WAITING_FOR_POLL -> {
                    val sent = if (requiresCheckBeforeVend) {
                        sendCheckCommand(port, frame.sessionId)
                    } else {
                        sendVendCommand(port, frame.sessionId)
                    }
                    if (sent) {
                        phase = Phase.CHECK_SENT
                    }
                }
                // The CHECK is resent on every poll until an ack or nak arrives. A plain command
                // is already waiting for its report, so its polls are only acked.
                Phase.CHECK_SENT -> {
                    if (requiresCheckBeforeVend) {
                        sendCheckCommand(port, frame.sessionId)
                    } else {
                        sendIfActive(
                            port,
                            protocol.commandBuilder.ack(frame.sessionId)
                        )
                    }
                }
                Phase.WAITING_FOR_CHECK_RETRY_POLL -> {
                    if (sendCheckCommand(port, frame.sessionId)) {
                        phase = Phase.CHECK_RETRY_SENT
                    }
                }
                // These phases are waiting for a timer, an ack or a report, so polls are only
                // acked to keep the board polling.
                Phase.CHECK_RETRY_DELAY,
                Phase.CHECK_RETRY_SENT,
                Phase.VEND_SENT,
                Phase.DIAGNOSTIC_WAITING_FOR_REPORT,
                Phase.PRICE_SYNC_WAITING_FOR_READBACK_REPORT -> {
                    sendIfActive(port, protocol.commandBuilder.ack(frame.sessionId))
                }
                Phase.WAITING_FOR_VEND_POLL -> {
                    if (sendVendCommand(port, frame.sessionId)) {
                        phase = Phase.VEND_SENT
                    }
                }
                Phase.DIAGNOSTIC_WAITING_FOR_POLL -> {
                    if (sendDiagnosticQuery(port, frame.sessionId)) {
                        phase = Phase.DIAGNOSTIC_WAITING_FOR_REPORT
                    }
                }
                Phase.PRICE_SYNC_WAITING_FOR_READBACK_POLL -> {
                    if (sendPriceReadback(port, frame.sessionId)) {
                        phase = Phase.PRICE_SYNC_WAITING_FOR_READBACK_REPORT
                    }
                }
            }
            // Acks count only in the CHECK phases. For price sync, the configuration ack moves on
            // to the readback. For a CHECK vend, the pending retry is cancelled and the next poll
            // sends the vend. A command with no expected report is done; one with a report ignores
            // the ack. Acks in other phases, such as VEND_SENT, are ignored.
            frame.command == protocol.variant.ack -> when (phase) {
                Phase.CHECK_SENT,
                Phase.CHECK_RETRY_DELAY,
                Phase.WAITING_FOR_CHECK_RETRY_POLL,
                Phase.CHECK_RETRY_SENT -> {
                    if (priceSync) {
                        phase = Phase.PRICE_SYNC_WAITING_FOR_READBACK_POLL
                    } else if (requiresCheckBeforeVend) {
                        workerHandler.removeCallbacks(requireNotNull(checkRetryRunnable))
                        phase = Phase.WAITING_FOR_VEND_POLL
                    } else if (expectedReport == null) {
                        finish()
                    }
                }
                else -> Unit
            }
            // In the diagnostic report phase a nak aborts a standalone run but only skips the
            // query during vend diagnostics. For a CHECK vend, the first nak schedules a retry
            // after checkNakRetryDelayMs, and a nak to the retried CHECK starts diagnostics; naks
            // in other phases are ignored. Price sync fails, and any other command finishes with
            // SENT.
            frame.command == protocol.variant.nak -> when {
                phase == Phase.DIAGNOSTIC_WAITING_FOR_REPORT -> {
                    if (standaloneDiagnostic) {
                        completeDiagnostic("主板拒绝${currentDiagnostic()?.label ?: "诊断查询"}")
                    } else {
                        completeDiagnosticQuery(rejectedMessage = "NAK")
                    }
                }
                requiresCheckBeforeVend -> when (phase) {
                    Phase.CHECK_SENT -> {
                        phase = Phase.CHECK_RETRY_DELAY
                        val retryRunnable = requireNotNull(checkRetryRunnable)
                        if (!workerHandler.postDelayed(retryRunnable, checkNakRetryDelayMs)) {
                            failRejectedVend(
                                requestedVendChannel,
                                diagnosticReports,
                                requestedVendPrice
                            )
                        }
                    }
                    Phase.CHECK_RETRY_SENT -> startVendDiagnostics()
                    else -> Unit
                }
                priceSync -> {
                    if (phase == Phase.PRICE_SYNC_WAITING_FOR_READBACK_REPORT) {
                        completePriceSync("主板拒绝价格回读")
                    } else {
                        completePriceSync("主板拒绝价格配置")
                    }
                }
                else -> finish()
            }
            // Frames that are not reports are not handled past this point.
            !protocol.variant.reportCommands.contains(frame.command) -> Unit
            // A vend completes on a vendReport whose parsed channel equals the requested one, or
            // on any vendReport when the channel is unknown. Reports for other channels leave the
            // vend waiting.
            phase == Phase.VEND_SENT &&
                frame.command == protocol.variant.vendReport &&
                (requestedVendChannel == null ||
                    protocol.parser.parseSpring(frame.hex)?.channelNo == requestedVendChannel) -> finish()
            // For example, expected [100, 300] and read [100, 250] differ first at index 1, so the
            // message names channel 2 with 250 read from the board against 300 expected. A count
            // mismatch is reported before any value is compared.
            phase == Phase.PRICE_SYNC_WAITING_FOR_READBACK_REPORT &&
                frame.command == protocol.variant.infoReport &&
                frame.data.getOrNull(0) == 5 -> {
                val readPrices = channelPrices(frame)
                val errorMessage = when {
                    readPrices == null -> "主板价格回读数据格式错误"
                    readPrices.size != expectedSyncedPrices.size ->
                        "主板价格回读货道数不一致，期望${expectedSyncedPrices.size}，实际${readPrices.size}"
                    readPrices != expectedSyncedPrices -> {
                        // first cannot throw: the sizes are equal and the lists differ, so some
                        // index differs.
                        val index = readPrices.indices.first {
                            readPrices[it] != expectedSyncedPrices[it]
                        }
                        "货道${index + 1}主板价格${readPrices[index]}分，商品价格${expectedSyncedPrices[index]}分"
                    }
                    else -> null
                }
                completePriceSync(errorMessage, readPrices.takeIf { errorMessage == null })
            }
            // Only a report matching the current query's kind and type advances the loop;
            // unrelated reports are ignored.
            phase == Phase.DIAGNOSTIC_WAITING_FOR_REPORT &&
                currentDiagnostic()?.matches(protocol.variant, frame) == true -> {
                completeDiagnosticQuery(
                    rejectedMessage = diagnosticSummary(frame, requestedVendChannel),
                    frame = frame
                )
            }
            // A plain status, info or update command completes on its matching report, and only in
            // CHECK_SENT, so a report that arrives before the request went out is not counted.
            phase == Phase.CHECK_SENT &&
                !requiresCheckBeforeVend &&
                expectedReport != null &&
                frame.command == expectedReport &&
                frame.data.getOrNull(0).let { responseType ->
                    expectedReportType == null || responseType == expectedReportType
                } -> finish()
            }
        }
        // After the retry delay this waits for the next poll to resend the CHECK, and it does
        // nothing if the phase has moved on. It is assigned before the start block runs, so the
        // requireNotNull calls in handleFrame see a value once frames arrive.
        checkRetryRunnable = Runnable {
            if (!completed.get() && phase == Phase.CHECK_RETRY_DELAY) {
                phase = Phase.WAITING_FOR_CHECK_RETRY_POLL
            }
        }
        // The overall plan timeout. Standalone diagnostics and price sync end with failure events;
        // everything else, including a vend still in its diagnostics, finishes with START_FAILED
        // and no vend callback.
        timeoutRunnable = Runnable {
            if (standaloneDiagnostic) {
                completeDiagnostic("等待主板轮询或诊断响应超时")
            } else if (priceSync) {
                completePriceSync("等待主板轮询、价格配置确认或价格回读超时")
            } else {
                BoardLog.e(tag, "Fuji command timeout waiting for poll/report")
                finish(BoardCommandResult.START_FAILED)
            }
        }
        // The cleanup lambda removes the timers only if the handler already exists, so it never
        // starts the thread. The start block refuses to run after shutdown and throws if the
        // timeout cannot be posted.
        return RuntimeCommandGuard.start(tag, commandRunning, {
            if (workerHandlerDelegate.isInitialized()) {
                workerHandlerDelegate.value.removeCallbacks(timeoutRunnable)
                diagnosticTimeoutRunnable?.let { workerHandlerDelegate.value.removeCallbacks(it) }
            }
            synchronized(lifecycleLock) {
                activeCancellation = null
                activeFrameHandler = null
                protocol.session.commandActive = false
            }
        }) {
            synchronized(lifecycleLock) {
                if (shutdown.get()) throw IllegalStateException("runtime is shut down")
                protocol.session.commandActive = true
                activeCancellation = if (priceSync) {
                    { completePriceSync("价格同步已取消") }
                } else {
                    { finish() }
                }
                activeFrameHandler = ::handleFrame
                if (!workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)) {
                    throw IllegalStateException("failed to schedule Fuji timeout")
                }
            }
        }
    }

    /**
     * The cancellation is read under the lock and invoked outside it. It is a no-op when no
     * command is running.
     */
    override fun cancelActive() {
        val cancel = synchronized(lifecycleLock) { activeCancellation }
        cancel?.invoke()
    }

    /**
     * compareAndSet makes repeat calls return at once. The cancellation is detached under the lock
     * so it runs only here. Then the listener is removed, queued work is dropped (including a
     * refresh start posted by finish), the thread is stopped, and the shared state is reset.
     */
    override fun shutdown() {
        val cancel = synchronized(lifecycleLock) {
            if (!shutdown.compareAndSet(false, true)) return
            val current = activeCancellation
            activeCancellation = null
            current
        }
        cancel?.invoke()
        pendingRefreshKind = null
        BoardSerialFacade.removeOnDataReceived(ownerListener)
        if (workerHandlerDelegate.isInitialized()) {
            workerHandlerDelegate.value.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThreadDelegate.value.interrupt()
            workerThreadDelegate.value.quitCompat()
        }
        protocol.session.commandActive = false
        activeFrameHandler = null
        ownerPort = null
        commandRunning.set(false)
    }

    /**
     * Binds the port and queues a full refresh on the worker. The refresh only prepares its query
     * list; the queries go out on later polls.
     */
    override fun initialize(portResolver: (PortRole) -> String?): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        val port = portResolver(PortRole.MAIN)?.takeIf(String::isNotBlank)
            ?: return BoardCommandResult.UNSUPPORTED
        if (!ensureOwner(port)) return BoardCommandResult.START_FAILED
        workerHandler.post { requestBackgroundRefresh(RefreshKind.FULL) }
        return BoardCommandResult.SENT
    }

    override fun setInboundResponsesEnabled(inboundResponsesEnabled: Boolean) {
        this.inboundResponsesEnabled = inboundResponsesEnabled
    }

    /**
     * Requests a short refresh, which is dropped if a refresh of either kind is already running.
     */
    override fun onVendFinished() {
        if (shutdown.get()) return
        workerHandler.post {
            requestBackgroundRefresh(RefreshKind.SHORT)
        }
    }

    /**
     * The flag takes effect at once. On the worker, pausing drops the wait for a report so the
     * unanswered query is resent on a later poll rather than skipped; resuming starts any pending
     * refresh.
     */
    override fun setBackgroundCommandsPaused(backgroundPaused: Boolean) {
        if (shutdown.get()) return
        this.backgroundPaused = backgroundPaused
        workerHandler.post {
            if (backgroundPaused) {
                backgroundWaitingForReport = false
            } else {
                startPendingRefreshIfIdle()
            }
        }
    }

    /**
     * Rebinds the listener only when the port changes; the same port just returns true. Returns
     * false after shutdown.
     */
    private fun ensureOwner(port: String): Boolean {
        return synchronized(lifecycleLock) {
            if (shutdown.get()) return@synchronized false
            if (ownerPort != port) {
                if (ownerPort != null) BoardSerialFacade.removeOnDataReceived(ownerListener)
                ownerDecoder.reset()
                ownerPort = port
                BoardSerialFacade.onDataReceived(ownerListener)
            }
            true
        }
    }

    /**
     * Poll frames go to the command, then to the background refresh, and otherwise get an ack. Ack
     * and nak frames go to the command or to background control handling. Reports are answered
     * first, then checked for machine identity and standby, then routed. Any other frame is
     * answered only if the protocol builds a response.
     */
    private fun handleOwnedFrame(frame: FujiFrame) {
        if (!inboundResponsesEnabled) return
        val frameHandler = synchronized(lifecycleLock) { activeFrameHandler }
        val response = when (frame.command) {
            protocol.variant.poll -> {
                if (frameHandler != null) {
                    frameHandler(frame)
                    return
                }
                if (!backgroundPaused) {
                    handleBackgroundPoll(frame.sessionId)
                    return
                }
                protocol.commandBuilder.ack(frame.sessionId)
            }
            protocol.variant.ack, protocol.variant.nak -> {
                if (frameHandler == null) {
                    if (!backgroundPaused) handleBackgroundControl(frame)
                    return
                }
                frameHandler(frame)
                return
            }
            in protocol.variant.reportCommands -> {
                // The protocol's reply to a report is sent before the command sees the frame,
                // whether or not a command is running.
                protocol.responseForInbound(frame)?.let(::sendOwned)
                updateMachineIdentity(frame)
                // A standby-ready report asks for a full refresh, which starts only when no
                // command or other refresh is running.
                if (isStandbyReadyReport(frame)) requestBackgroundRefresh(RefreshKind.FULL)
                if (frameHandler == null) {
                    if (!backgroundPaused) handleBackgroundReport(frame)
                    return
                }
                frameHandler(frame)
                return
            }
            else -> protocol.responseForInbound(frame) ?: return
        }
        sendOwned(response)
    }

    /**
     * Sends on the owned port under the lock. Returns false after shutdown or when no port is
     * bound.
     */
    private fun sendOwned(frame: String): Boolean {
        return synchronized(lifecycleLock) {
            val port = ownerPort
            !shutdown.get() && !port.isNullOrBlank() && sendHex(port, frame)
        }
    }

    /**
     * Applies only to VSI info reports of the machine type. Once a coffee machine is flagged it
     * stays flagged, and all background refresh state, including the queued full refresh, is
     * cleared.
     */
    private fun updateMachineIdentity(frame: FujiFrame) {
        if (protocol.variant != FujiProtocolVariant.VSI ||
            frame.command != protocol.variant.infoReport
        ) return
        val type = frame.data.getOrNull(0)
        val machineType = frame.data.getOrNull(1)
        if (type != INFO_TYPE_MACHINE || machineType != MACHINE_TYPE_COFFEE) return
        if (protocol.session.isCoffeeMachine) return
        protocol.session.isCoffeeMachine = true
        backgroundQueries = emptyList()
        activeRefreshKind = null
        pendingRefreshKind = null
        backgroundWaitingForReport = false
        backgroundPhaseBoundaryAckPending = false
        refreshRunnable?.let(workerHandler::removeCallbacks)
        refreshRunnable = null
        BoardLog.w(tag, "Fuji VSI machineType=2 detected; vending operations disabled")
    }

    /**
     * Matches a system action report whose second value is STANDBY_READY.
     */
    private fun isStandbyReadyReport(frame: FujiFrame): Boolean {
        return frame.command == protocol.variant.actionReport &&
            frame.data.getOrNull(0) == ACTION_TYPE_SYSTEM &&
            frame.data.getOrNull(1) == STANDBY_READY
    }

    /**
     * A short request is dropped while any refresh runs. A full request made while one runs
     * becomes pending and starts after it. For example, a standby report during a short refresh
     * leaves FULL pending.
     */
    private fun requestBackgroundRefresh(kind: RefreshKind) {
        if (protocol.session.isCoffeeMachine || shutdown.get()) {
            return
        }
        if (kind == RefreshKind.SHORT && activeRefreshKind == RefreshKind.FULL) return
        if (kind == RefreshKind.SHORT && activeRefreshKind == RefreshKind.SHORT) return
        pendingRefreshKind = mergeRefreshKinds(pendingRefreshKind, kind)
        startPendingRefreshIfIdle()
    }

    /**
     * For example, a pending SHORT merged with a requested FULL gives FULL, and SHORT with SHORT
     * stays SHORT.
     */
    private fun mergeRefreshKinds(current: RefreshKind?, requested: RefreshKind): RefreshKind {
        return if (current == RefreshKind.FULL || requested == RefreshKind.FULL) RefreshKind.FULL
        else RefreshKind.SHORT
    }

    /**
     * Order is system, sold-out, then sale-state if supported, then cash and non-cash prices,
     * giving 4 or 5 queries. A diagnostic plan must send its frames in exactly this order.
     */
    private fun diagnosticQueries(): List<DiagnosticQuery> {
        return buildList {
            addAll(BASE_DIAGNOSTIC_QUERIES.take(2))
            if (protocol.supportsSaleStateQuery()) {
                add(DiagnosticQuery(
                    DiagnosticCommand.STATUS,
                    6,
                    "F3 type=06 sale-state"
                ))
            }
            addAll(BASE_DIAGNOSTIC_QUERIES.drop(2))
        }
    }

    /**
     * Gives 13 types, or 14 on VSI. advanceBackgroundQuery uses this size to find where a full
     * refresh switches from info to status queries.
     */
    private fun informationTypes(): List<Int> = buildList {
        addAll(INFO_TYPES_PREFIX)
        // VSI controllers also report their VMC version (type 29).
        if (protocol.variant == FujiProtocolVariant.VSI) {
            add(29)
        }
        addAll(INFO_TYPES_SUFFIX)
    }

    /**
     * Sends nothing. It only installs the query list, and the first query goes out on the next
     * poll. A full refresh cancels the queued timer and clears vmcVersion, so the first status
     * list leaves out type 6 until type 29 is read again.
     */
    private fun startPendingRefreshIfIdle() {
        if (backgroundPaused || commandRunning.get() || protocol.session.isCoffeeMachine || shutdown.get() ||
            activeRefreshKind != null
        ) return
        val kind = pendingRefreshKind ?: return
        pendingRefreshKind = null
        if (kind == RefreshKind.FULL) {
            refreshRunnable?.let(workerHandler::removeCallbacks)
            refreshRunnable = null
            protocol.session.vmcVersion = null
        }
        activeRefreshKind = kind
        backgroundQueries = when (kind) {
            RefreshKind.FULL -> informationTypes().map {
                BackgroundQuery(DiagnosticCommand.INFO, it)
            } + statusTypes().map {
                BackgroundQuery(DiagnosticCommand.STATUS, it)
            }
            RefreshKind.SHORT -> SHORT_REFRESH_QUERIES
        }
        backgroundIndex = 0
        backgroundWaitingForReport = false
        backgroundPhaseBoundaryAckPending = false
        BoardLog.i(tag, "Fuji ${kind.name.lowercase(Locale.ROOT)} refresh queued")
    }

    /**
     * Each poll either skips a query that went unanswered, sends one query, or acks. If a request
     * cannot be built or sent, the poll is acked and the same query is tried on the next poll.
     * When the index is past the end, the refresh completes and the poll is acked.
     */
    private fun handleBackgroundPoll(sessionId: Int) {
        var launched = false
        if (!protocol.session.isCoffeeMachine && backgroundQueries.isNotEmpty()) {
            if (backgroundWaitingForReport) advanceBackgroundQuery()
            if (backgroundPhaseBoundaryAckPending) {
                backgroundPhaseBoundaryAckPending = false
                scheduleFullRefresh()
            } else {
                backgroundQueries.getOrNull(backgroundIndex)?.let { query ->
                    val request = when (query.command) {
                        DiagnosticCommand.STATUS -> protocol.commandBuilder.getStatus(query.type, sessionId)
                        DiagnosticCommand.INFO -> protocol.commandBuilder.getInfo(query.type, sessionId)
                    }
                    backgroundWaitingForReport = request?.let(::sendOwned) == true
                    if (!backgroundWaitingForReport) sendOwned(protocol.commandBuilder.ack(sessionId))
                    launched = true
                } ?: completeBackgroundRefresh()
            }
        }
        if (!launched) sendOwned(protocol.commandBuilder.ack(sessionId))
    }

    /**
     * Only the report matching the current query advances the refresh. For info type 29, the
     * values after the type are decoded as UTF-8, trimmed of NUL, space, CR and LF, and stored as
     * vmcVersion, or null if blank.
     */
    private fun handleBackgroundReport(frame: FujiFrame) {
        if (protocol.session.isCoffeeMachine || !backgroundWaitingForReport) return
        val query = backgroundQueries.getOrNull(backgroundIndex) ?: return
        if (!query.matches(protocol.variant, frame)) return
        if (query.command == DiagnosticCommand.INFO &&
            query.type == 29
        ) {
            protocol.session.vmcVersion = frame.data
                .drop(1)
                .map(Int::toByte)
                .toByteArray()
                .toString(Charsets.UTF_8)
                .trim('\u0000', ' ', '\r', '\n')
                .takeIf(String::isNotBlank)
        }
        advanceBackgroundQuery()
    }

    /**
     * A nak to the outstanding query skips it; a nak while not waiting, or any ack, changes
     * nothing.
     */
    private fun handleBackgroundControl(frame: FujiFrame) {
        if (frame.command == protocol.variant.nak && backgroundWaitingForReport) {
            advanceBackgroundQuery()
        }
    }

    /**
     * For example, a non-VSI full refresh has 13 info queries. When the index reaches 13, the list
     * is rebuilt with status types [1, 2, 3, 4, 5] for 18 queries in all, and the boundary ack is
     * armed. A VSI controller whose version contains VSI_DF gets 14 plus 6, or 20. A short refresh
     * of 8 queries never hits this check.
     */
    private fun advanceBackgroundQuery() {
        backgroundWaitingForReport = false
        backgroundIndex += 1
        if (activeRefreshKind == RefreshKind.FULL && backgroundIndex == informationTypes().size) {
            backgroundQueries = informationTypes().map {
                BackgroundQuery(DiagnosticCommand.INFO, it)
            } + statusTypes().map {
                BackgroundQuery(DiagnosticCommand.STATUS, it)
            }
            backgroundPhaseBoundaryAckPending = true
        }
        if (backgroundIndex >= backgroundQueries.size) completeBackgroundRefresh()
    }

    /**
     * Clears all refresh state and starts a pending refresh, if any.
     */
    private fun completeBackgroundRefresh() {
        backgroundQueries = emptyList()
        backgroundIndex = 0
        backgroundWaitingForReport = false
        backgroundPhaseBoundaryAckPending = false
        activeRefreshKind = null
        if (!protocol.session.isCoffeeMachine && !shutdown.get()) {
            startPendingRefreshIfIdle()
        }
    }

    /**
     * The next full refresh is requested after refreshIntervalMs, 30 minutes by default, on the
     * worker, and it replaces any earlier queued one.
     */
    private fun scheduleFullRefresh() {
        refreshRunnable?.let(workerHandler::removeCallbacks)
        val runnable = Runnable {
            refreshRunnable = null
            requestBackgroundRefresh(RefreshKind.FULL)
        }
        workerHandler.postDelayed(runnable, refreshIntervalMs)
        refreshRunnable = runnable
    }

    /**
     * The frame count must equal the query count, so when sale-state is supported a 4-frame plan
     * is not taken as diagnostics.
     */
    private fun isStandaloneDiagnosticPlan(plan: CommandPlan, queries: List<DiagnosticQuery>): Boolean {
        if (plan.frames.size != queries.size ||
            plan.timeoutMs <= 0L ||
            plan.sendMode != SendMode.QUEUED_POLLING ||
            plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE
        ) return false
        return plan.frames.zip(queries).all { (send, query) ->
            val frame = protocol.parser.checkedFrame(send.hex)
            send.portRole == PortRole.MAIN && frame != null && query.matchesRequest(protocol.variant, frame)
        }
    }

    /**
     * The frame must be the variant's config command with first value 0x03 and a channel count
     * from 1 to 150, followed by exactly two values per channel. For example, count 2 needs 6 data
     * values.
     */
    private fun isPriceSyncPlan(plan: CommandPlan): Boolean {
        if (plan.frames.size != 1 ||
            plan.timeoutMs <= 0L ||
            plan.sendMode != SendMode.QUEUED_POLLING ||
            plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE
        ) return false
        val frame = plan.frames.singleOrNull()
            ?.takeIf { it.portRole == PortRole.MAIN }
            ?.let { protocol.parser.checkedFrame(it.hex) } ?: return false
        if (frame.command != protocol.variant.configCommand ||
            frame.data.getOrNull(0) != 0x03
        ) return false
        val count = frame.data.getOrNull(1) ?: return false
        return count in 1..150 &&
            frame.data.size == 2 + count * 2
    }

    /**
     * Reads count big-endian pairs after the count; for example [.., 2, 0x00, 0x64, 0x01, 0x2C]
     * gives [100, 300]. Returns null if the data is too short; extra trailing values are ignored.
     */
    private fun configPrices(data: IntArray): List<Int>? {
        val count = data.getOrNull(1) ?: return null
        val values = data.drop(2).take(count * 2)
        if (values.size != count * 2) return null
        return values.chunked(2).map { (high, low) -> high.shl(8) or low }
    }

    /**
     * Same layout as configPrices, read from a report frame.
     */
    private fun channelPrices(frame: FujiFrame): List<Int>? {
        val count = frame.data.getOrNull(1) ?: return null
        val values = frame.data.drop(2).take(count * 2)
        if (values.size != count * 2) return null
        return values.chunked(2).map { (high, low) -> high.shl(8) or low }
    }

    /**
     * One state value per channel after the count, or null if the data holds fewer than count
     * values.
     */
    private fun channelStates(frame: FujiFrame): List<Int>? {
        val count = frame.data.getOrNull(1) ?: return null
        return frame.data.drop(2).take(count).takeIf { it.size == count }
    }

    /**
     * For example, 0x01 at index and 0x2C at index + 1 give 300. Returns null if either value is
     * missing.
     */
    private fun u16OrNull(data: IntArray, index: Int): Int? {
        val high = data.getOrNull(index) ?: return null
        val low = data.getOrNull(index + 1) ?: return null
        return high.shl(8) or low
    }

    /**
     * Channel numbers are 1-based, so channel 1 reads list index 0. Reasons come from stopped
     * sale, sold-out state 1, a non-zero sale state, and a requested price found in neither the
     * cash nor the non-cash price. With no snapshot or no reasons, the default rejection message
     * is used.
     */
    private fun vendRejectionMessage(
        reports: Map<DiagnosticQuery, FujiFrame>,
        channelNo: Int,
        requestedPrice: Int?
    ): String {
        val diagnostic = diagnosticSnapshot(reports)
            ?: return VendErrorCode.COMMAND_REJECTED.defaultMessage
        val reasons = buildList {
            if (diagnostic.saleStatus == 0) add("主板停止销售")
            if (diagnostic.soldOutStates.getOrNull(channelNo - 1) == 1) {
                add("货道${channelNo}售空")
            }
            diagnostic.saleStates.getOrNull(channelNo - 1)
                ?.takeIf { state -> state != 0 }
                ?.let { state ->
                    add("货道${channelNo}不可售($state)")
                }
            if (requestedPrice != null) {
                val readPrices = listOfNotNull(
                    diagnostic.cashPrices.getOrNull(channelNo - 1),
                    diagnostic.nonCashPrices.getOrNull(channelNo - 1)
                ).distinct()
                // A price mismatch is reported only when at least one price was read; for example,
                // requested 300 against read [250] adds a reason, while read [300, 250] does not.
                if (readPrices.isNotEmpty() && requestedPrice !in readPrices) {
                    add("商品价${requestedPrice}分与主板价${readPrices.joinToString("/")}分不一致")
                }
            }
        }
        return if (reasons.isEmpty()) {
            VendErrorCode.COMMAND_REJECTED.defaultMessage
        } else {
            "主板拒绝出货：${reasons.joinToString("，")}"
        }
    }

    /**
     * Requires the system report with at least 4 data values, plus the sold-out, cash-price and
     * non-cash-price reports. A missing sale-state report becomes an empty list. Later system
     * fields come from fixed offsets, with 16-bit values at 7 and 8 and at 10 and 11; fields past
     * the end of the data become null.
     */
    private fun diagnosticSnapshot(reports: Map<DiagnosticQuery, FujiFrame>): FujiDiagnosticSnapshot? {
        val system = reports.findReport(DiagnosticCommand.STATUS, 1) ?: return null
        if (system.data.size < 4) return null
        val soldOut = reports.findReport(
            DiagnosticCommand.STATUS,
            3
        )?.let { channelStates(it) } ?: return null
        val saleState = reports.findReport(
            DiagnosticCommand.STATUS,
            6
        )?.let { channelStates(it) } ?: emptyList()
        val cashPrices = reports.findReport(
            DiagnosticCommand.INFO,
            5
        )?.let { channelPrices(it) } ?: return null
        val nonCashPrices = reports.findReport(
            DiagnosticCommand.INFO,
            6
        )?.let { channelPrices(it) } ?: return null
        return FujiDiagnosticSnapshot(
            system.data.getOrNull(1),
            system.data.getOrNull(2),
            system.data.getOrNull(3),
            system.data.getOrNull(4),
            system.data.getOrNull(5),
            system.data.getOrNull(6),
            u16OrNull(system.data, 7),
            system.data.getOrNull(9),
            u16OrNull(system.data, 10),
            system.data.getOrNull(12),
            soldOut,
            saleState,
            cashPrices,
            nonCashPrices
        )
    }

    /**
     * Builds log text only; it never affects the outcome. A report that is not one of the
     * diagnostic types is described as unexpected.
     */
    private fun diagnosticSummary(frame: FujiFrame, targetChannel: Int?): String {
        val type = frame.data.getOrNull(0) ?: return "empty report"
        return when {
            frame.command == protocol.variant.statusReport &&
                type == 1 -> {
                    val temp1 = frame.data.getOrNull(1)
                    val temp2 = frame.data.getOrNull(2)
                    val cooling = frame.data.getOrNull(3)
                    "saleEnabled=${temp1 == 1}, saleStatus=$temp1, workPattern=$temp2, doorOpen=${cooling == 1}, doorState=$cooling"
                }
            frame.command == protocol.variant.statusReport &&
                type == 3 -> channelStateSummary(frame, targetChannel, true)
            frame.command == protocol.variant.statusReport &&
                type == 6 ->
                    channelStateSummary(frame, targetChannel, false)
            frame.command == protocol.variant.infoReport &&
                type == 5 -> channelPriceSummary(frame, targetChannel, "cashPrice")
            frame.command == protocol.variant.infoReport &&
                type == 6 -> channelPriceSummary(frame, targetChannel, "nonCashPrice")
            else -> "unexpected report command=${frame.command}, type=$type"
        }
    }

    private fun channelStateSummary(frame: FujiFrame, targetChannel: Int?, soldOutReport: Boolean): String {
        val count = frame.data.getOrNull(1) ?: return "missing channel count"
        val states = frame.data.drop(2).take(count)
        if (states.size != count) return "invalid channel data count=$count, actual=${states.size}"
        // A channel outside 1..count, or a null channel, gives a null state, while the counts
        // still cover all channels.
        val state = targetChannel?.takeIf { it in 1..count }?.let { states[it - 1] }
        return if (soldOutReport) {
            "channel=$targetChannel, soldOut=${state?.let { it == 1 }}, state=$state, soldOutCount=${states.count { it == 1 }}, channelCount=$count"
        } else {
            "channel=$targetChannel, saleEnabled=${state?.let { it == 0 }}, state=$state, unavailableCount=${states.count { it != 0 }}, channelCount=$count"
        }
    }

    private fun channelPriceSummary(frame: FujiFrame, targetChannel: Int?, label: String): String {
        val count = frame.data.getOrNull(1) ?: return "missing channel count"
        val values = frame.data.drop(2).take(count * 2)
        if (values.size != count * 2) {
            return "invalid price data count=$count, actualBytes=${values.size}"
        }
        val prices = values.chunked(2).map { (high, low) -> high.shl(8) or low }
        // For example, count 2 with values [0x00, 0x64, 0x00, 0x00] gives prices [100, 0] and
        // zeroPriceCount=1.
        val price = targetChannel?.takeIf { it in 1..count }?.let { prices[it - 1] }
        return "channel=$targetChannel, $label=$price, zeroPriceCount=${prices.count { it == 0 }}, channelCount=$count"
    }

    /**
     * Returns the first stored report for the kind and type. Since queries are map keys, there is
     * at most one report per query.
     */
    private fun Map<DiagnosticQuery, FujiFrame>.findReport(
        command: DiagnosticCommand,
        type: Int
    ): FujiFrame? {
        return entries.firstOrNull { it.key.command == command && it.key.type == type }?.value
    }

    /**
     * Status types read during a full refresh; controllers reporting a VSI_DF version
     * are also asked for the sale-state report (type 6).
     */
    private fun statusTypes(): List<Int> = if (
        protocol.variant == FujiProtocolVariant.VSI &&
        protocol.session.vmcVersion?.contains(VSI_DF_VERSION_MARKER, ignoreCase = true) == true
    ) {
        listOf(1, 2, 3, 6, 4, 5)
    } else {
        listOf(1, 2, 3, 4, 5)
    }

    /**
     * The time constants are in milliseconds: 30 minutes between full refreshes, 3 s before
     * retrying a rejected CHECK, and 10 s for vend diagnostics.
     */
    private companion object {
        const val VEND_CHANNEL_DATA_INDEX = 3
        const val VEND_PRICE_DATA_INDEX = 6
        const val INFO_TYPE_MACHINE = 0x01
        const val MACHINE_TYPE_COFFEE = 0x02
        const val ACTION_TYPE_SYSTEM = 0x01
        const val STANDBY_READY = 0x01
        const val REFRESH_INTERVAL_MS = 1_800_000L
        const val VSI_DF_VERSION_MARKER = "VSI_DF"
        val INFO_TYPES_PREFIX = listOf(0x46, 0x0A)
        val INFO_TYPES_SUFFIX = listOf(
            0x01, 0x02, 0x03, 0x04, 0x05,
            0x06, 0x07, 0x08, 0x14, 0x15, 0x16
        )
        /**
         * Eight queries, so a short refresh never reaches the info-to-status switch used by full
         * refreshes.
         */
        val SHORT_REFRESH_QUERIES = listOf(
            BackgroundQuery(DiagnosticCommand.INFO, 0x05),
            BackgroundQuery(DiagnosticCommand.INFO, 0x06),
            BackgroundQuery(DiagnosticCommand.INFO, 0x0a),
            BackgroundQuery(DiagnosticCommand.STATUS, 0x03),
            BackgroundQuery(DiagnosticCommand.STATUS, 0x04),
            BackgroundQuery(DiagnosticCommand.INFO, 0x14),
            BackgroundQuery(DiagnosticCommand.INFO, 0x15),
            BackgroundQuery(DiagnosticCommand.INFO, 0x16)
        )
        const val CHECK_NAK_RETRY_DELAY_MS = 3_000L
        const val DIAGNOSTIC_TIMEOUT_MS = 10_000L
        /**
         * diagnosticQueries inserts the optional sale-state query after the first two entries,
         * keeping status queries ahead of the price queries.
         */
        val BASE_DIAGNOSTIC_QUERIES = listOf(
            DiagnosticQuery(
                command = DiagnosticCommand.STATUS,
                type = 1,
                label = "F3 type=01 system"
            ),
            DiagnosticQuery(
                command = DiagnosticCommand.STATUS,
                type = 3,
                label = "F3 type=03 sold-out"
            ),
            DiagnosticQuery(
                command = DiagnosticCommand.INFO,
                type = 5,
                label = "F2 type=05 cash-prices"
            ),
            DiagnosticQuery(
                command = DiagnosticCommand.INFO,
                type = 6,
                label = "F2 type=06 non-cash-prices"
            )
        )
    }
}
