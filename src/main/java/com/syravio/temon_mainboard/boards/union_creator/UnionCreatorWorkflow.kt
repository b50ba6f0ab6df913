/*
 * Wires a union_creator board to its shared session state. createBoard takes the session state
 * from the protocol, maps its ports, builds a DefaultMainBoard and starts one writer coroutine per
 * active board group. Each writer calls sendNext every 300 ms, which either sends a queued frame
 * or builds a cycle frame for the current minute. Incoming frames are split into responses per
 * port and parsed into status and version updates. ROLLBACK and READ_VERSION results are recorded
 * per board index. release must run last, because it stops the writers and drops the state.
 */
package com.syravio.temon_mainboard.boards.union_creator

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorCommandBuilder
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorFrameDecoder
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorParser
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorProtocol
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorSessionState
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.DefaultMainBoard
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.runtime.BoardRuntime
import com.syravio.temon_mainboard.runtime.sendHex
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class UnionCreatorWorkflow : DefaultBoardWorkflow() {
    private val gson = Gson()
    /**
     * This scope has its own Job and is cancelled in release, so every writer launched from it
     * stops together.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    /**
     * There is one decoder per port, so bytes buffered from one port are never joined with bytes
     * from another port when a response is split across frames.
     */
    private val decoders = ConcurrentHashMap<String, UnionCreatorFrameDecoder>()
    private val writerJobs = mutableListOf<Job>()
    /**
     * This flag makes release take effect only once, even if it is called repeatedly or from
     * several threads.
     */
    private val released = AtomicBoolean(false)
    /**
     * The state is null before createBoard and after release, and every handler returns early
     * while it is null.
     */
    private var sessionState: UnionCreatorSessionState? = null

    override fun createBoard(
        definition: BoardDefinition,
        port: String,
        serial: BoardSerialSettings,
        protocol: MainBoardProtocol,
        portResolver: (PortRole) -> String
    ): MainBoard {
        // The cast throws if the caller passes a different protocol type. After the cast, protocol
        // is treated as UnionCreatorProtocol.
        protocol as UnionCreatorProtocol
        // The ports are resolved before startWriters, because startWriters looks each group's port
        // up through state.port.
        protocol.sessionState.configurePorts(portResolver)
        sessionState = protocol.sessionState
        val board = DefaultMainBoard(
            port = port,
            profile = definition.profile,
            protocol = protocol,
            runtime = definition.profile.runtimeFactory(protocol),
            serial = serial,
            portResolver = portResolver
        )
        startWriters()
        return board
    }

    override fun executeAction(board: MainBoard, action: JsonObject): BoardCommandResult {
        val result = board.executeAction(action)
        // Actions without an "action" string return their result without being recorded.
        val operation = action["action"]?.asString ?: return result
        val channelId = action["channel"]?.asInt
        // For example, ROLLBACK on channel 57 is recorded for board 1 and channel 120 for board 2.
        // A ROLLBACK without a channel is not recorded.
        val boardIndex = when (operation) {
            "ROLLBACK" -> channelId?.let { if (it <= 100) 1 else 2 }
            "READ_VERSION" -> action["boardIndex"]?.asInt
            else -> null
        }
        if (boardIndex != null) sessionState?.recordOperation(boardIndex, operation, result, channelId)
        return result
    }

    override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
        val frameEvent = event as? BoardEvent.FrameReceived
        val frame = frameEvent?.frame ?: return
        val state = sessionState ?: return
        // Frames from ports that map to no board index are dropped before a decoder is created.
        val boardIndex = state.boardIndex(frame.port) ?: return
        val decoder = decoders.getOrPut(frame.port) { UnionCreatorFrameDecoder() }
        decoder.append(frame.bytes).forEach { response ->
            UnionCreatorParser.status(response)?.let { state.updateStatus(boardIndex, it) }
            UnionCreatorParser.version(response)?.let { state.updateVersion(boardIndex, it) }
        }
    }

    override fun environmentSnapshot(board: MainBoard): JsonObject? = sessionState?.snapshot()

    override fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult {
        // A parse failure or an invalid config gives INVALID_ARGUMENT. Missing session state gives
        // START_FAILED. Otherwise the result of readSpring("1") is returned.
        return runCatching { gson.fromJson(config, UnionCreatorEnvironmentConfig::class.java) }.getOrNull()
            ?.takeIf(UnionCreatorEnvironmentConfig::isValid)
            ?.let {
                sessionState?.updateEnvironment(it) ?: return BoardCommandResult.START_FAILED
                board.readSpring("1")
            } ?: BoardCommandResult.INVALID_ARGUMENT
    }

    override fun release(board: MainBoard) {
        if (!released.compareAndSet(false, true)) return
        writerJobs.forEach { it.cancel() }
        writerJobs.clear()
        // Cancelling the scope also stops any job that is not in writerJobs.
        scope.cancel()
        decoders.clear()
        sessionState?.clearCommands()
        sessionState = null
        board.release()
    }

    private fun startWriters() {
        val state = sessionState ?: return
        state.activeGroups().forEach { groupId ->
            val portRole = if (groupId == 1) PortRole.MAIN else PortRole.SECONDARY
            // A group whose port cannot be resolved gets no writer.
            val port = state.port(portRole) ?: return@forEach
            val job = scope.launch {
                var cycles = 0
                while (isActive) {
                    try {
                        // A null attempt ends this group's loop. The first lambda builds the next
                        // cycle frame for the current minute, and the second writes a frame to the
                        // port.
                        val attempt = state.sendNext(
                            port,
                            { state.cycle(groupId, currentMinute()) },
                            { frame -> sendHex(port, frame) }
                        ) ?: break
                        // Queued commands are reported, while only cycle sends advance the
                        // counter.
                        if (attempt.queued) {
                            emitWriteDiagnostic(groupId, port, attempt)
                        } else {
                            // Periodically request the firmware version until one has been received.
                            if (cycles % VERSION_QUERY_CYCLES == 10 && !state.hasVersion(groupId)) {
                                state.enqueue(port, UnionCreatorCommandBuilder.version())
                            }
                            // Wrapping to 0 avoids Int overflow and restarts the query pattern.
                            cycles = if (cycles == Int.MAX_VALUE) 0 else cycles + 1
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (throwable: Throwable) {
                        BoardRuntime.emit(
                            BoardEvent.Diagnostic(
                                driverId = "union_creator",
                                message = "板组${groupId} 写入器异常：${throwable.javaClass.simpleName}"
                            )
                        )
                    }
                    delay(WRITE_INTERVAL_MS)
                }
            }
            writerJobs += job
        }
    }

    private fun emitWriteDiagnostic(groupId: Int, port: String, attempt: UnionCreatorSessionState.SendAttempt) {
        // Frames that are not valid hex produce no diagnostic.
        val bytes = UnionCreatorParser.decodeHex(attempt.frame) ?: return
        val command = UnionCreatorParser.command(bytes)
        val label = when (command) {
            // Byte 5 is the channel, masked to 0..255. A frame shorter than six bytes produces no
            // diagnostic.
            0x08 -> "出货08，货道${(bytes.getOrNull(5) ?: return).toInt() and 0xff}"
            0x09 -> "回滚09"
            0x56 -> "版本56"
            else -> "命令%02X".format(command)
        }
        val result = if (attempt.accepted) "已写入" else "写入失败"
        BoardRuntime.emit(
            BoardEvent.Diagnostic(
                "union_creator",
                "板组$groupId $label $result [$port] ${attempt.frame}"
            )
        )
    }

    /**
     * Gives minutes since midnight in the default time zone, for example 14:05 gives 845.
     */
    private fun currentMinute(): Int = Calendar.getInstance().run {
        get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
    }

    companion object {
        const val WRITE_INTERVAL_MS = 300L
        /**
         * This counts only cycles where no queued command was sent.
         */
        const val VERSION_QUERY_CYCLES = 600
    }
}
