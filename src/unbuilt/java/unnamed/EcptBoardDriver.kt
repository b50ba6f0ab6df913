/*
 * Drives a union_creator board group. createBoard takes the session registry from the protocol,
 * builds a MainBoard and starts one writer coroutine for each board group whose port resolves.
 * Each writer asks the registry for the next frame, writes it, and pauses 300 ms between rounds;
 * when idle it periodically queues a version query. Incoming frames are reassembled per port,
 * parsed for status and ASCII events, and stored in the registry, which onReport serialises, and
 * sent actions are recorded there too. release runs at most once, cancelling the writers and the
 * scope and then closing the registry.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * union_creator 板组驱动：创建板卡时为每个板组启动后台写入协程，
 * 按端口拼接并解析上报帧，汇总会话状态供上报。
 */
class EcptBoardDriver : CommandHandler() {

    /**
     * Null until createBoard runs and again after release; while it is null, every handler returns
     * early or reports START_FAILED.
     */
    private var sessionState: BoardStatusRegistry? = null
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keeping one assembler per port stops partial frames from different ports from being joined
     * together.
     */
    private val decoders = ConcurrentHashMap<String, FrameAssembler>()
    private val writerJobs = mutableListOf<Job>()
    /**
     * Guards release so that teardown runs only once, even on repeated or concurrent calls.
     */
    private val released = AtomicBoolean(false)

    override fun createBoard(
        definition: BoardDefinition,
        port: String,
        serial: SerialDevice,
        protocol: BoardProtocol,
        portResolver: (ScreenKind) -> String,
    ): VendingBoard {
        val protocol = protocol as UnionCreatorDriver
        // 先为会话状态配置端口解析，再记下会话状态
        protocol.sessionState.configurePorts(portResolver)
        sessionState = protocol.sessionState
        val board = MainBoard(
            port,
            definition.config,
            protocol,
            definition.config.sendPortFactory(protocol),
            serial,
            portResolver,
        )
        // This must run after sessionState is set, because with a null state startWriters launches
        // nothing.
        startWriters()
        return board
    }

    override fun onActionInput(
        board: VendingBoard,
        action: JsonObject,
    ): SendStatus {
        val status = board.transmit(action)
        // The action is transmitted before this check, so an action without a type is still sent
        // and its status returned.
        val type = action.get("action")?.asString ?: return status
        val channel = action.get("channel")?.asInt
        // 回滚按货道号划分板组，读版本直接取请求里的板组号
        val boardIndex = when (type) {
            "ROLLBACK" -> channel?.let { if (it <= 100) 1 else 2 }
            "READ_VERSION" -> action.get("boardIndex")?.asInt
            else -> null
        }
        if (boardIndex != null) {
            sessionState?.recordAction(boardIndex, type, status, channel)
        }
        return status
    }

    override fun configure(
        board: VendingBoard,
        config: JsonObject,
    ): SendStatus {
        // Malformed JSON and a config whose isValid is false both give INVALID_ARGUMENT before the
        // registry is checked.
        val parsed = runCatching {
            gson.fromJson(config, EnvironmentConfig::class.java)
        }.getOrNull()?.takeIf { it.isValid } ?: return SendStatus.INVALID_ARGUMENT
        val registry = sessionState ?: return SendStatus.START_FAILED
        registry.setConfig(parsed)
        // "1" is sent only after the registry holds the new config.
        return board.send("1")
    }

    override fun onFrame(
        board: VendingBoard,
        event: DriverEvent,
    ) {
        val frame = (event as? DriverEvent.FrameReceived)?.frame ?: return
        val registry = sessionState ?: return
        // Frames from ports not mapped to a board group are dropped before any decoder is created.
        val boardIndex = registry.boardIndexOf(frame.port) ?: return
        val decoder = decoders.getOrPut(frame.port) { FrameAssembler() }
        // append may return zero or several complete messages; each one is tried as both status
        // and ASCII event, so one message can update both.
        for (message in decoder.append(frame.frame)) {
            FrameCodec.parseStatus(message)?.let { registry.recordStatus(boardIndex, it) }
            FrameCodec.decodeAscii(message)?.let { registry.recordEvent(boardIndex, it) }
        }
    }

    override fun onReport(board: VendingBoard): JsonObject? =
        sessionState?.buildStatusJson()

    override fun release(board: VendingBoard) {
        if (!released.compareAndSet(false, true)) {
            return
        }
        // Cancellation of the writers and the scope is requested before the registry is closed and
        // cleared.
        writerJobs.forEach { it.cancel() }
        writerJobs.clear()
        scope.cancel()
        decoders.clear()
        sessionState?.close()
        sessionState = null
        board.release()
    }

    /**
     * 14:35 gives 14 * 60 + 35 = 875; this value is passed to nextWriteFrame on every writer
     * round.
     */
    private fun currentMinuteOfDay(): Int {
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    }

    /** 把一次已执行的写入按命令类型整理成诊断消息。 */
    private fun logWrite(
        boardIndex: Int,
        port: String,
        result: BoardStatusRegistry.WriteResult,
    ) {
        // Frames that fail hex conversion are not logged.
        val bytes = FrameCodec.hexToBytes(result.frame) ?: return
        val command = FrameCodec.commandOf(bytes)
        val label = when (command) {
            8 -> {
                // A frame too short to have byte 5 is not logged; otherwise the byte is masked to
                // 0..255 as the channel.
                val channel = bytes.getOrNull(5) ?: return
                "出货08，货道${channel.toInt() and 0xff}"
            }
            9 -> "回滚09"
            86 -> "版本56"
            else -> "命令%02X".format(command)
        }
        SerialBridge.dispatch(
            DriverEvent.Diagnostic(
                DRIVER_TYPE,
                "板组$boardIndex $label ${if (result.success) "已写入" else "写入失败"} [$port] ${result.frame}",
            ),
        )
    }

    /** 为每个能解析出端口的板组启动一个写入协程。 */
    private fun startWriters() {
        val state = sessionState ?: return
        for (boardIndex in state.boardIndices) {
            // Group 1 uses the MAIN screen port and every other group uses SECONDARY; a group
            // whose port does not resolve gets no writer.
            val port = state.portFor(if (boardIndex == 1) ScreenKind.MAIN else ScreenKind.SECONDARY) ?: continue
            writerJobs.add(
                scope.launch {
                    var cycle = 0
                    while (isActive) {
                        try {
                            val result = state.writeNext(
                                port,
                                { state.nextWriteFrame(boardIndex, currentMinuteOfDay()) },
                                { frame -> writeToPort(port, frame) },
                            ) ?: break
                            if (result.attempted) {
                                logWrite(boardIndex, port, result)
                            } else {
                                // 空闲时按周期检查，该板组还没有版本就发一次版本查询
                                if (cycle % VERSION_QUERY_CYCLES == 10 && !state.hasVersion(boardIndex)) {
                                    state.enqueueFrame(port, VersionCommands.queryFrame())
                                }
                                // Wrapping to 0 keeps cycle from overflowing to a negative value,
                                // which would upset the remainder check.
                                cycle = if (cycle == Int.MAX_VALUE) 0 else cycle + 1
                            }
                        } catch (e: CancellationException) {
                            // Rethrowing lets cancellation from release stop the loop instead of
                            // being logged as a writer error.
                            throw e
                        } catch (e: Throwable) {
                            SerialBridge.dispatch(
                                DriverEvent.Diagnostic(
                                    DRIVER_TYPE,
                                    "板组$boardIndex 写入器异常：${e.javaClass.simpleName}",
                                ),
                            )
                        }
                        // This delay is also where a cancelled job stops between rounds.
                        delay(WRITE_INTERVAL_MS)
                    }
                },
            )
        }
    }

    companion object {
        /** 空闲写入周期中检查版本的间隔周期数。 */
        const val VERSION_QUERY_CYCLES = 600

        /** 写入循环每轮之间的间隔（毫秒）。 */
        const val WRITE_INTERVAL_MS = 300L
    }
}

/**
 * The type tag attached to both kinds of diagnostic this driver dispatches.
 */
private const val DRIVER_TYPE = "union_creator"
