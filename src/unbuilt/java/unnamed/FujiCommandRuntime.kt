/*
 * Runs one Fuji command plan at a time on the main board port, driven by frames the board sends.
 * The port listener encodes incoming bytes as hex and posts them to a worker thread that is
 * created lazily. There a decoder splits them into frames, and handleFrame moves a Phase state
 * machine forward. A vend command that needs a CHECK is first sent with mode 1 and, once acked,
 * sent again with mode 2 on the next poll. A NAK to the CHECK is retried once after a delay; a
 * second NAK starts a read-only run of five status and info queries that is logged before the vend
 * is reported rejected. A plan made of exactly those five queries runs as standalone diagnostics
 * and emits a snapshot. flush and shutdown end the running command through activeCancellation.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Standard-protocol command runtime, using the default [ProtocolSettings].
 */
internal class FujiCommandRuntime(
    protocol: ProtocolSettings = ProtocolSettings()
) : FujiCommandRuntime2(
    protocol = protocol,
    tag = "FujiStdCommandRuntime"
)


/**
 * 在主板串口上执行富士命令：应答主板轮询，推进 CHECK/出货阶段，必要时执行只读诊断查询。
 */
internal open class FujiCommandRuntime2(
    private val protocol: ProtocolHandler,
    private val tag: String,
    private val checkNakRetryDelayMs: Long = CHECK_NAK_RETRY_DELAY_MS,
    private val diagnosticTimeoutMs: Long = DIAGNOSTIC_TIMEOUT_MS,
) : UnionCreator {

    /**
     * One step of the read-only diagnostic run: the query command, the type byte it carries and a
     * log label; the two matchers recognise the board's report for it and the planned command
     * frame for it.
     */
    private data class DiagnosticQuery(
        val command: Command,
        val type: Int,
        val label: String,
    ) {
        /** 报告帧是否为本查询的应答。 */
        fun matchesStatus(variant: Variant, frame: ParsedFrame): Boolean {
            val reportCode = when (command) {
                Command.STATUS -> variant.statusReport
                Command.INFO -> variant.infoReport
            }
            // A report matches when its code is the variant's report code for this command and its
            // first data byte equals type; a report with empty data never matches.
            return frame.code == reportCode && frame.data.firstOrNull() == type
        }

        /** 命令帧是否为本查询。 */
        fun matchesWord(variant: Variant, frame: ParsedFrame): Boolean {
            val commandCode = when (command) {
                Command.STATUS -> variant.statusCommand
                Command.INFO -> variant.infoCommand
            }
            // A command frame matches when its code is this command's variant code and c6.W of its
            // data equals type; isDiagnosticPlan relies on this to recognise a standalone
            // diagnostic plan.
            return frame.code == commandCode && c6.W(frame.data) == type
        }
    }

    /**
     * Per-execute state, read and changed only by code posted to the worker handler. The CHECK
     * vend path is WAITING_FOR_POLL, CHECK_SENT, WAITING_FOR_VEND_POLL, VEND_SENT. After a first
     * NAK it goes CHECK_RETRY_DELAY, WAITING_FOR_CHECK_RETRY_POLL, CHECK_RETRY_SENT. A second NAK
     * switches between the two diagnostic phases, one query at a time.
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
        DIAGNOSTIC_WAITING_FOR_REPORT;

        /**
         * The diagnostic timeout fires only while one of these two phases is current.
         */
        val isDiagnosticWait: Boolean
            get() = this == DIAGNOSTIC_WAITING_FOR_POLL || this == DIAGNOSTIC_WAITING_FOR_REPORT
    }

    /**
     * The thread is created and started on the first use of workerThread; shutdown and execute's
     * complete check isInitialized so that they never start a thread just to stop it.
     */
    private val workerThreadDelegate = lazy {
        CommandWorkerThread("${tag.lowercase()}-command-runtime").apply { start() }
    }
    private val workerThread: CommandWorkerThread by workerThreadDelegate

    /**
     * Bound to the worker looper, so frame handling and every delayed runnable run one at a time
     * on the same thread, and phase needs no lock.
     */
    private val workerHandlerDelegate = lazy {
        CommandWorkerHandler(workerThread.looper)
    }
    private val workerHandler: CommandWorkerHandler by workerHandlerDelegate

    /**
     * Set by execute's compareAndSet and cleared by finish or shutdown; it admits a single command
     * at a time and is also handed to CommandRunner.runCommand.
     */
    private val commandRunning = AtomicBoolean(false)
    /**
     * Guards activeCancellation, the session active flag and the shutdown checks in start and
     * matchResponse, so a shutdown cannot interleave with a command starting or replying.
     */
    private val lifecycleLock = Any()

    /**
     * Holds the running execute's finish, or null when idle; flush and shutdown read it under the
     * lock but invoke it outside.
     */
    private var activeCancellation: (() -> Unit)? = null

    /**
     * Set once and never cleared; afterwards execute returns START_FAILED, and posted frame work
     * stops before handling anything.
     */
    private val shutdown = AtomicBoolean(false)

    /**
     * A retry delay of 0 is allowed, but the diagnostic timeout must be at least 1 ms.
     */
    init {
        require(checkNakRetryDelayMs >= 0) { "checkNakRetryDelayMs must not be negative" }
        require(diagnosticTimeoutMs > 0) { "diagnosticTimeoutMs must be positive" }
    }

    /**
     * Returns a reason when the plan cannot run here, or null when it can. A full diagnostic plan
     * returns null before the single-frame check, because it holds five frames. Example: two
     * ordinary frames give "Fuji command requires exactly one queued frame".
     */
    override fun buildCommand(plan: Response2): String? = when {
        !plan.hasFrames -> "no frames"
        isDiagnosticPlan(plan) -> null
        plan.frames.size != 1 -> "Fuji command requires exactly one queued frame"
        plan.frames.first().portRole != BoardRole.MAIN ->
            "portRole=${plan.frames.first().portRole} requires custom routing"

        plan.frames.first().stringData.isBlank() -> "blank frame"
        // Rejecting unparseable frames here is what lets execute use requireNotNull on the same
        // frame later.
        protocol.parser.parseFrame(plan.frames.first().stringData) == null -> "invalid Fuji frame"
        plan.timeoutMs <= 0L -> "invalid timeoutMs=${plan.timeoutMs}"
        plan.sendMode != PlanType.QUEUED_POLLING ->
            "sendMode=${plan.sendMode} requires a custom runtime"

        plan.responseMode != StateFlag.POLL_UNTIL_COMPLETE ->
            "responseMode=${plan.responseMode} requires a custom runtime"

        else -> null
    }

    /**
     * Returns early with a status when the runtime is shut down, the plan is unsupported, the main
     * port is missing or another command is running. Otherwise it builds per-command closures and
     * returns whatever CommandRunner.runCommand returns for start and complete.
     */
    override fun execute(
        portResolver: (BoardRole) -> String?,
        plan: Response2,
    ): VendStatus {
        if (shutdown.get()) {
            return VendStatus.START_FAILED
        }
        buildCommand(plan)?.let { reason ->
            AppLog.error(tag, "Unsupported Fuji command plan: $reason")
            return VendStatus.UNSUPPORTED
        }

        val portPath = portResolver(BoardRole.MAIN)
        if (portPath.isNullOrBlank()) {
            AppLog.error(tag, "Unsupported Fuji command plan: missing main port")
            return VendStatus.UNSUPPORTED
        }
        // Only one caller gets past this; the flag is released by finish or shutdown.
        if (!commandRunning.compareAndSet(false, true)) {
            AppLog.error(tag, "Fuji command rejected: command already running")
            return VendStatus.COMMAND_RUNNING
        }

        // A standalone diagnostic plan skips the CHECK and vend steps entirely and starts by
        // waiting for a poll to send its first query.
        val standaloneDiagnostics = isDiagnosticPlan(plan)
        val command = plan.frames.first().stringData
        // Cannot fail: buildCommand, or isDiagnosticPlan for a diagnostic plan, has already
        // rejected frames that do not parse.
        val parsedCommand = requireNotNull(protocol.parser.parseFrame(command))
        // Only a non-diagnostic command whose sub code is 2 goes through CHECK then vend; all
        // others are sent once as planned.
        val requiresVendAfterCheck = !standaloneDiagnostics && protocol.commandBuilder.lookupSubCode(command) == 2
        // The channel is data byte 3 of a vend command. For other commands, or short data, it is
        // null, so any vend report matches and rejectCommand emits no event.
        val requestedVendChannel = if (parsedCommand.code == protocol.variant.vendCommand) {
            parsedCommand.data.getOrNull(VEND_CHANNEL_DATA_INDEX)
        } else {
            null
        }
        // For info, status and update commands this is the report that completes them, so an ACK
        // alone does not finish them; for other commands it is null.
        val expectedReport = when (parsedCommand.code) {
            protocol.variant.infoCommand -> protocol.variant.infoReport
            protocol.variant.statusCommand -> protocol.variant.statusReport
            protocol.variant.updateCommand -> protocol.variant.updateRequest
            else -> null
        }
        // The first data byte is the report type, checked only for info and status commands; for
        // other commands any type is accepted.
        val expectedReportType = parsedCommand.data.firstOrNull()
            .takeIf { parsedCommand.code == protocol.variant.infoCommand || parsedCommand.code == protocol.variant.statusCommand }
        // Flips once, in finish; the listener, the runnables and matchResponse all check it, so
        // nothing acts for this command after it ends.
        val completed = AtomicBoolean(false)
        // A new decoder for each execute, used only on the worker thread.
        val frameParser = FrameParser2()
        var phase = if (standaloneDiagnostics) Phase.DIAGNOSTIC_WAITING_FOR_POLL else Phase.WAITING_FOR_POLL
        // These are declared before the helper functions so that finish can remove them, and are
        // assigned further down before start runs.
        var listener: PortReader.DataListener? = null
        var timeoutRunnable: Runnable? = null
        var retryRunnable: Runnable? = null
        var diagnosticTimeoutRunnable: Runnable? = null
        // Index into DIAGNOSTIC_QUERIES of the query in progress; reaching 5 ends the run.
        var diagnosticIndex = 0
        // Filled only for reports that match the current query; buildReport later looks them up by
        // command and type.
        val diagnosticReports = linkedMapOf<DiagnosticQuery, ParsedFrame>()

        fun queryAt(index: Int): DiagnosticQuery? = DIAGNOSTIC_QUERIES.getOrNull(index)

        // Forwards text only while this command is still live and the runtime is not shut down,
        // and does so under lifecycleLock. Otherwise it returns false without forwarding.
        fun matchResponse(response: String): Boolean = synchronized(lifecycleLock) {
            !completed.get() && !shutdown.get() && PortEquality.matches(portPath, response)
        }

        // mode 为 null 时发送原命令，否则附带 CHECK(1)/出货(2) 阶段标记
        fun sendCommand(channel: Int, mode: Int? = null): Boolean {
            // A null mode builds the command as planned, while 1 or 2 adds the CHECK or vend mark.
            // It returns true only when a frame was built and matchResponse accepted it. Callers
            // change phase only on true, so a failed attempt waits for the next poll.
            val builtCommand = if (mode == null) {
                protocol.commandBuilder.buildCommand(command, channel)
            } else {
                protocol.commandBuilder.buildCommandWithMode(command, mode, channel)
            }
            return builtCommand?.let(::matchResponse) == true
        }

        fun sendDiagnosticQuery(channel: Int): Boolean {
            // Returns false once every query has been used.
            val query = queryAt(diagnosticIndex) ?: return false
            val builtCommand = when (query.command) {
                Command.STATUS -> protocol.commandBuilder.buildStatusQuery(query.type, channel)
                Command.INFO -> protocol.commandBuilder.buildInfoQuery(query.type, channel)
            }
            return builtCommand?.let(::matchResponse) == true
        }

        // compareAndSet makes repeat calls return at once. The method removes the listener,
        // cancels all three runnables, then clears activeCancellation and the session flag. It
        // releases commandRunning last, so a new execute cannot begin before cleanup is done.
        fun finish() {
            if (!completed.compareAndSet(false, true)) {
                return
            }
            listener?.let { PortReader.removeListener(it) }
            timeoutRunnable?.let { workerHandler.removeCallbacks(it) }
            retryRunnable?.let { workerHandler.removeCallbacks(it) }
            diagnosticTimeoutRunnable?.let { workerHandler.removeCallbacks(it) }
            synchronized(lifecycleLock) {
                activeCancellation = null
                protocol.session.setActive(false)
            }
            commandRunning.set(false)
        }

        // For a vend, emits a failed VendResult carrying COMMAND_REJECTED for the requested
        // channel; in every case it then finishes.
        fun rejectCommand(vendChannel: Int? = requestedVendChannel) {
            vendChannel?.let {
                val errorCode = ErrorCode.COMMAND_REJECTED
                BoardEventBus.emit(BoardEvent.VendResult(
                    driverId = protocol.variant.driverId,
                    channel = it.toString(),
                    success = false,
                    errorCode = errorCode.code,
                    errorMessage = errorCode.message,
                    failure = VendFailure(
                        errorCode = errorCode,
                        variant = protocol.variant.nak,
                        sourceCode = protocol.variant.driverId,
                    ),
                ))
            }
            finish()
        }

        fun findReport(command: Command, type: Int): ParsedFrame? {
            return diagnosticReports.entries.firstOrNull {
                it.key.command == command && it.key.type == type
            }?.value
        }

        // Big-endian: bytes 0x01, 0x2C give 300; it returns null if either byte is missing.
        fun readWord(data: IntArray, index: Int): Int? {
            val high = data.getOrNull(index) ?: return null
            val low = data.getOrNull(index + 1) ?: return null
            return (high shl 8) or low
        }

        // data[1] is the channel count, followed by two big-endian bytes per channel. Example:
        // count 2 with bytes 0,100,1,0x2C gives [100, 300]. Fewer bytes than count×2 gives null.
        fun readPrices(frame: ParsedFrame): List<Int>? {
            val channelCount = frame.data.getOrNull(1) ?: return null
            val priceData = frame.data.drop(2).take(channelCount * 2)
            if (priceData.size != channelCount * 2) {
                return null
            }
            return priceData.chunked(2).map { bytes -> (bytes[0] shl 8) or bytes[1] }
        }

        // The target price is shown only for a channel in 1..count and is null otherwise; short
        // data returns an error text instead.
        fun describePrices(frame: ParsedFrame, targetChannel: Int?, priceLabel: String): String {
            val channelCount = frame.data.getOrNull(1) ?: return "missing channel count"
            val priceData = frame.data.drop(2).take(channelCount * 2)
            if (priceData.size != channelCount * 2) {
                return "invalid price data count=$channelCount, actualBytes=${priceData.size}"
            }
            val prices = priceData.chunked(2).map { bytes -> (bytes[0] shl 8) or bytes[1] }
            val targetPrice = targetChannel
                ?.takeIf { it in 1..channelCount }
                ?.let { prices[it - 1] }
            return "channel=$targetChannel, $priceLabel=$targetPrice, zeroPriceCount=${prices.count { it == 0 }}, channelCount=$channelCount"
        }

        // One state byte per channel follows the count; it returns null when fewer bytes are
        // present than the count says.
        fun readChannelData(frame: ParsedFrame): List<Int>? {
            val channelCount = frame.data.getOrNull(1) ?: return null
            return frame.data.drop(2).take(channelCount).takeIf { it.size == channelCount }
        }

        // In the sold-out text, state 1 counts as sold out; in the sale-state text, 0 counts as
        // enabled and any other value as unavailable.
        fun describeChannelStatus(
            frame: ParsedFrame,
            targetChannel: Int?,
            soldOutReport: Boolean,
        ): String {
            val channelCount = frame.data.getOrNull(1) ?: return "missing channel count"
            val channels = frame.data.drop(2).take(channelCount)
            if (channels.size != channelCount) {
                return "invalid channel data count=$channelCount, actual=${channels.size}"
            }
            val targetState = targetChannel
                ?.takeIf { it in 1..channelCount }
                ?.let { channels[it - 1] }
            return if (soldOutReport) {
                "channel=$targetChannel, soldOut=${targetState?.equals(1)}, state=$targetState, soldOutCount=${channels.count { it == 1 }}, channelCount=$channelCount"
            } else {
                "channel=$targetChannel, saleEnabled=${targetState?.equals(0)}, state=$targetState, unavailableCount=${channels.count { it != 0 }}, channelCount=$channelCount"
            }
        }

        // All five reports must be present; the sale status needs at least 4 data bytes, and
        // fields beyond the end of the data come out null.
        fun buildReport(): FujiDiagnosticSnapshot? {
            val saleStatus = findReport(Command.STATUS, 1) ?: return null
            val saleData = saleStatus.data
            if (saleData.size < 4) {
                return null
            }
            val soldOut = findReport(Command.STATUS, 3)?.let(::readChannelData) ?: return null
            val channelState = findReport(Command.STATUS, 6)?.let(::readChannelData) ?: return null
            val cashPrices = findReport(Command.INFO, 5)?.let(::readPrices) ?: return null
            val nonCashPrices = findReport(Command.INFO, 6)?.let(::readPrices) ?: return null
            return FujiDiagnosticSnapshot(
                saleStatus = saleData.getOrNull(1),
                workPattern = saleData.getOrNull(2),
                outerDoor = saleData.getOrNull(3),
                frontDoor = saleData.getOrNull(4),
                temperatureSwitch = saleData.getOrNull(5),
                coinLock = saleData.getOrNull(6),
                version = readWord(saleData, 7),
                additivePositionSwitch = saleData.getOrNull(9),
                channelCount = readWord(saleData, 10),
                maxChannelCount = saleData.getOrNull(12),
                soldOutChannels = soldOut,
                channelStatus = channelState,
                cashPrices = cashPrices,
                nonCashPrices = nonCashPrices,
            )
        }

        // Builds a one-line log description of a report, chosen by its code and first data byte.
        fun describeReport(frame: ParsedFrame, targetChannel: Int?): String {
            val statusType = frame.data.firstOrNull() ?: return "empty report"
            return when {
                frame.code == protocol.variant.statusReport && statusType == 1 -> {
                    val saleStatus = frame.data.getOrNull(1)
                    val workPattern = frame.data.getOrNull(2)
                    val outerDoor = frame.data.getOrNull(3)
                    "saleEnabled=${saleStatus == 1}, saleStatus=$saleStatus, workPattern=$workPattern, doorOpen=${outerDoor == 1}, doorState=$outerDoor"
                }
                frame.code == protocol.variant.statusReport && statusType == 3 -> describeChannelStatus(frame, targetChannel, soldOutReport = true)
                frame.code == protocol.variant.statusReport && statusType == 6 -> describeChannelStatus(frame, targetChannel, soldOutReport = false)
                frame.code == protocol.variant.infoReport && statusType == 5 -> describePrices(frame, targetChannel, "cashPrice")
                frame.code == protocol.variant.infoReport && statusType == 6 -> describePrices(frame, targetChannel, "nonCashPrice")
                else -> "unexpected report command=${frame.code}, type=$statusType"
            }
        }

        // Logs the error, emits a FujiDiagnostic carrying only the error, then finishes.
        fun failDiagnostics(error: String) {
            AppLog.error(tag, "Fuji standalone diagnostics failed: $error")
            BoardEventBus.emit(BoardEvent.FujiDiagnostic(
                driverId = protocol.variant.driverId,
                error = error,
            ))
            finish()
        }

        // Any missing or short report turns the run into a failure event instead of a snapshot.
        fun completeStandaloneDiagnostics() {
            val report = buildReport() ?: run {
                failDiagnostics("主板诊断数据格式不完整")
                return
            }
            BoardEventBus.emit(BoardEvent.FujiDiagnostic(
                driverId = protocol.variant.driverId,
                report = report,
            ))
            finish()
        }

        // Called with the frame after a matching report, or without one after a NAK in vend
        // diagnostics. It stores the frame, logs it and advances the index. After the last query
        // it emits a snapshot for standalone runs; otherwise it rejects the vend. Otherwise it
        // waits for the next poll.
        fun completeDiagnosticQuery(description: String, frame: ParsedFrame? = null) {
            val query = queryAt(diagnosticIndex)
            if (query == null) {
                if (standaloneDiagnostics) {
                    completeStandaloneDiagnostics()
                } else {
                    rejectCommand()
                }
                return
            }
            frame?.let { diagnosticReports[query] = it }
            AppLog.info(tag, "Fuji vend diagnostic ${query.label}: $description")
            diagnosticIndex += 1
            if (queryAt(diagnosticIndex) == null) {
                if (standaloneDiagnostics) {
                    AppLog.info(tag, "Fuji standalone diagnostics complete")
                    completeStandaloneDiagnostics()
                } else {
                    AppLog.info(tag, "Fuji vend diagnostics complete channel=$requestedVendChannel")
                    rejectCommand()
                }
            } else {
                phase = Phase.DIAGNOSTIC_WAITING_FOR_POLL
            }
        }

        // Resets the run to the first query and starts one timer of diagnosticTimeoutMs for the
        // whole sequence; if that timer cannot be posted, the vend is rejected at once.
        fun startDiagnosticsAfterNak() {
            diagnosticIndex = 0
            phase = Phase.DIAGNOSTIC_WAITING_FOR_POLL
            AppLog.info(tag, "Fuji CHECK rejected twice; start read-only diagnostics channel=$requestedVendChannel")
            val timeoutHandler = Runnable {
                if (completed.get() || !phase.isDiagnosticWait) {
                    return@Runnable
                }
                AppLog.error(tag, "Fuji vend diagnostics timeout channel=$requestedVendChannel, waiting=${queryAt(diagnosticIndex)?.label ?: "completion"}")
                rejectCommand()
            }
            if (!workerHandler.postDelayed(timeoutHandler, diagnosticTimeoutMs)) {
                rejectCommand()
            }
            diagnosticTimeoutRunnable = timeoutHandler
        }

        // Dispatches on the frame code: poll, ACK, NAK, report codes, and anything else through
        // frameToCommand. Branches that return have dealt with the frame fully. The rest produce a
        // reply that goes to matchResponse at the end.
        fun handleFrame(parsed: ParsedFrame) {
            val response = when {
                parsed.code == protocol.variant.poll -> {
                    when (phase) {
                        // On the first poll, a CHECK vend sends mode 1 and any other command is
                        // sent as planned; the phase moves only if that succeeded.
                        Phase.WAITING_FOR_POLL -> {
                            if (if (requiresVendAfterCheck) {
                                    sendCommand(parsed.channel, 1)
                                } else {
                                    sendCommand(parsed.channel)
                                }
                            ) {
                                phase = Phase.CHECK_SENT
                            }
                            return
                        }

                        Phase.WAITING_FOR_CHECK_RETRY_POLL -> {
                            if (sendCommand(parsed.channel, 1)) {
                                phase = Phase.CHECK_RETRY_SENT
                            }
                            return
                        }

                        Phase.WAITING_FOR_VEND_POLL -> {
                            if (sendCommand(parsed.channel, 2)) {
                                phase = Phase.VEND_SENT
                            }
                            return
                        }

                        Phase.DIAGNOSTIC_WAITING_FOR_POLL -> {
                            if (sendDiagnosticQuery(parsed.channel)) {
                                phase = Phase.DIAGNOSTIC_WAITING_FOR_REPORT
                            }
                            return
                        }

                        // While a CHECK is still unacknowledged, each poll repeats it; for other
                        // commands the poll just gets an ACK frame.
                        Phase.CHECK_SENT -> {
                            if (requiresVendAfterCheck) {
                                sendCommand(parsed.channel, 1)
                                return
                            }
                            protocol.commandBuilder.buildAckCommand(parsed.channel)
                        }

                        // In these phases the command is already out, so polls are answered with
                        // an ACK frame.
                        Phase.CHECK_RETRY_SENT,
                        Phase.CHECK_RETRY_DELAY,
                        Phase.VEND_SENT,
                        Phase.DIAGNOSTIC_WAITING_FOR_REPORT,
                            -> protocol.commandBuilder.buildAckCommand(parsed.channel)
                    }
                }

                // An ACK acts only in the CHECK phases. Commands without a CHECK finish unless
                // they still expect a report. A CHECK vend cancels any pending retry and waits for
                // the poll that carries the vend.
                parsed.code == protocol.variant.ack -> {
                    when (phase) {
                        Phase.CHECK_SENT,
                        Phase.CHECK_RETRY_DELAY,
                        Phase.WAITING_FOR_CHECK_RETRY_POLL,
                        Phase.CHECK_RETRY_SENT,
                            -> {
                            if (!requiresVendAfterCheck) {
                                if (expectedReport != null) {
                                    return
                                }
                                finish()
                                return
                            }
                            workerHandler.removeCallbacks(requireNotNull(retryRunnable))
                            phase = Phase.WAITING_FOR_VEND_POLL
                            return
                        }

                        else -> return
                    }
                }

                // In a diagnostic wait, a NAK fails standalone runs, while vend diagnostics log it
                // and move on. For a CHECK vend, the first NAK schedules the retry and the second
                // starts diagnostics. Any other NAK during a CHECK vend is ignored, and commands
                // without a CHECK finish.
                parsed.code == protocol.variant.nak -> {
                    if (phase == Phase.DIAGNOSTIC_WAITING_FOR_REPORT) {
                        if (standaloneDiagnostics) {
                            failDiagnostics("主板拒绝${queryAt(diagnosticIndex)?.label ?: "诊断查询"}")
                            return
                        }
                        completeDiagnosticQuery("NAK")
                        return
                    }
                    when {
                        requiresVendAfterCheck && phase == Phase.CHECK_SENT -> {
                            phase = Phase.CHECK_RETRY_DELAY
                            if (!workerHandler.postDelayed(requireNotNull(retryRunnable), checkNakRetryDelayMs)) {
                                rejectCommand()
                            }
                            return
                        }

                        requiresVendAfterCheck && phase == Phase.CHECK_RETRY_SENT -> {
                            startDiagnosticsAfterNak()
                            return
                        }

                        requiresVendAfterCheck -> return
                        else -> {
                            finish()
                            return
                        }
                    }
                }

                // Every report is forwarded through frameToCommand first. It ends the command only
                // when it is the vend report for the requested channel during VEND_SENT, or the
                // expected report and type of a command without a CHECK during CHECK_SENT. A
                // report matching the current diagnostic query advances the run.
                parsed.code in protocol.variant.reportCodes -> {
                    protocol.frameToCommand(parsed)?.let(::matchResponse)
                    val matchesVendChannel = requestedVendChannel == null ||
                        protocol.parser.findProtocolInfo(parsed.protocolId)?.channelNo == requestedVendChannel
                    val matchesExpectedReportType = expectedReportType == null ||
                        parsed.data.firstOrNull() == expectedReportType
                    val isMatchedFinalReport = (phase == Phase.VEND_SENT &&
                        parsed.code == protocol.variant.vendReport &&
                        matchesVendChannel) ||
                        (phase == Phase.CHECK_SENT &&
                            !requiresVendAfterCheck &&
                            parsed.code == expectedReport &&
                            matchesExpectedReportType)
                    if (isMatchedFinalReport) {
                        finish()
                        return
                    }
                    if (phase == Phase.DIAGNOSTIC_WAITING_FOR_REPORT) {
                        val expected = queryAt(diagnosticIndex)
                        if (expected?.matchesStatus(protocol.variant, parsed) == true) {
                            completeDiagnosticQuery(describeReport(parsed, requestedVendChannel), parsed)
                            return
                        }
                    }
                    return
                }

                else -> protocol.frameToCommand(parsed) ?: return
            }
            // Reached only by poll ACK replies and by other frames that frameToCommand turns into
            // a reply.
            matchResponse(response)
        }

        // Filters out other ports, empty data and finished commands, and encodes on the calling
        // thread. It checks completed and shutdown again on the worker, because either may change
        // before the posted work runs.
        listener = object : PortReader.DataListener {
            override fun onDataReceived(port: String?, data: ByteArray?, size: Int) {
                if (port != portPath || data == null || size <= 0 || completed.get()) {
                    return
                }
                val hexData = try {
                    HexCodec.encode(data, 0, size)
                } catch (e: Exception) {
                    AppLog.error(tag, "Fuji response encoding failed: ${e.message}", e)
                    return
                }
                workerHandler.post {
                    if (!completed.get() && !shutdown.get()) {
                        for (frame in frameParser.decode(hexData)) {
                            handleFrame(frame)
                        }
                    }
                }
            }
        }

        // Overall plan timeout: a standalone run reports it as a diagnostic failure, while other
        // commands just finish with an error log.
        timeoutRunnable = Runnable {
            if (standaloneDiagnostics) {
                failDiagnostics("等待主板轮询或诊断响应超时")
            } else {
                AppLog.error(tag, "Fuji command timeout waiting for poll/report")
                finish()
            }
        }
        // Acts only if still in CHECK_RETRY_DELAY; an ACK cancels it first, and finish removes it.
        retryRunnable = Runnable {
            if (completed.get() || phase != Phase.CHECK_RETRY_DELAY) {
                return@Runnable
            }
            phase = Phase.WAITING_FOR_CHECK_RETRY_POLL
        }

        // Runs under the lock. It refuses after shutdown, marks the session active, publishes
        // finish for flush and shutdown, adds the listener and schedules the overall timeout. If
        // the timeout cannot be posted, it throws.
        val start = {
            synchronized(lifecycleLock) {
                if (shutdown.get()) {
                    throw IllegalStateException("runtime is shut down")
                }
                protocol.session.setActive(true)
                activeCancellation = ::finish
                PortReader.addListener(listener)
                if (!workerHandler.postDelayed(timeoutRunnable, plan.timeoutMs)) {
                    throw IllegalStateException("failed to schedule Fuji timeout")
                }
            }
        }

        // complete removes the listener and timeouts and clears the session and cancellation; it
        // touches the handler only if it already exists.
        return CommandRunner.runCommand(
            tag = tag,
            running = commandRunning,
            complete = {
                PortReader.removeListener(listener)
                if (workerHandlerDelegate.isInitialized()) {
                    workerHandlerDelegate.value.removeCallbacks(timeoutRunnable)
                    diagnosticTimeoutRunnable?.let { workerHandlerDelegate.value.removeCallbacks(it) }
                }
                synchronized(lifecycleLock) {
                    activeCancellation = null
                    protocol.session.setActive(false)
                }
            },
            start = start,
        )
    }

    /**
     * Ends the running command by calling its finish outside the lock; it does nothing when idle.
     */
    override fun flush() {
        val cancel = synchronized(lifecycleLock) {
            activeCancellation
        }
        cancel?.invoke()
    }

    /**
     * Only the first call proceeds. It ends any running command, drops every queued worker
     * message, quits and joins the thread, then clears the session and the running flag.
     */
    override fun shutdown() {
        val pendingCancel = synchronized(lifecycleLock) {
            if (!shutdown.compareAndSet(false, true)) return
            activeCancellation.also { activeCancellation = null }
        }
        pendingCancel?.invoke()
        if (workerHandlerDelegate.isInitialized()) {
            workerHandlerDelegate.value.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThreadDelegate.value.quit()
            joinQuietly(workerThreadDelegate.value)
        }
        protocol.session.setActive(false)
        commandRunning.set(false)
    }

    // 计划恰好是完整的只读诊断查询序列时，按独立诊断执行
    private fun isDiagnosticPlan(plan: Response2): Boolean {
        // Diagnostic only when there are exactly five frames, the same settings as ordinary plans,
        // and each frame in order matches the query at the same position; five frames in a
        // different order are not diagnostic.
        if (plan.frames.size != DIAGNOSTIC_QUERIES.size ||
            plan.timeoutMs <= 0L ||
            plan.sendMode != PlanType.QUEUED_POLLING ||
            plan.responseMode != StateFlag.POLL_UNTIL_COMPLETE
        ) {
            return false
        }
        return plan.frames.zip(DIAGNOSTIC_QUERIES).all { (frame, query) ->
            val parsed = protocol.parser.parseFrame(frame.stringData)
            frame.portRole == BoardRole.MAIN &&
                parsed != null &&
                query.matchesWord(protocol.variant, parsed)
        }
    }

    enum class Command {
        STATUS,
        INFO,
    }

    private companion object {
        /**
         * Delay after the first CHECK NAK before the next poll may carry the retry.
         */
        const val CHECK_NAK_RETRY_DELAY_MS = 3_000L

        /**
         * Limit on the whole read-only diagnostic run after a second CHECK NAK.
         */
        const val DIAGNOSTIC_TIMEOUT_MS = 10_000L

        /**
         * Position of the vend channel inside the vend command's data.
         */
        const val VEND_CHANNEL_DATA_INDEX = 3

        /**
         * This order is the order of queries and of the planned frames: system status, sold-out,
         * sale state, cash prices, non-cash prices.
         */
        private val DIAGNOSTIC_QUERIES = listOf(
            DiagnosticQuery(Command.STATUS, 1, "F3 type=01 system"),
            DiagnosticQuery(Command.STATUS, 3, "F3 type=03 sold-out"),
            DiagnosticQuery(Command.STATUS, 6, "F3 type=06 sale-state"),
            DiagnosticQuery(Command.INFO, 5, "F2 type=05 cash-prices"),
            DiagnosticQuery(Command.INFO, 6, "F2 type=06 non-cash-prices"),
        )
    }
}
