/*
 * Runs Lerke Fuji vend commands on one lazily started worker thread. The single vend frame is sent
 * to the main port, then result-query frames follow every 100 ms until a non-running status for
 * the vend channel arrives or the plan timeout fires. Plans with DIRECT send and no response go to
 * a plain BoardCommandRuntime instead. Only one polled command runs at a time, guarded by
 * commandRunning. finish() is the shared teardown path: it drops the listener and pending
 * runnables and clears activeCancellation under lifecycleLock. shutdown() is one-way, and later
 * execute calls return START_FAILED.
 */
package com.syravio.temon_mainboard.boards.lerke_fuji.protocol

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.core.BoardCommandExecutor
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardCommandRuntime
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.RuntimeCommandGuard
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.quitCompat
import com.syravio.temon_mainboard.model.ComDataBean
import com.syravio.temon_mainboard.runtime.BoardSerialFacade
import com.syravio.temon_mainboard.runtime.CoroutineHandler
import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread
import com.syravio.temon_mainboard.runtime.HexCodec
import com.syravio.temon_mainboard.runtime.sendHex
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When protocol is non-null, it supplies the result-query frames. Otherwise they are built from
 * the vend frame with a locally advanced sequence number.
 */
class LerkeFujiCommandRuntime(
    private val protocol: LerkeFujiProtocol? = null
) : BoardCommandExecutor {
    private val directRuntime = BoardCommandRuntime()
    /**
     * The thread and handler are lazy, so shutdown and cleanup can check isInitialized and avoid
     * starting a thread just to stop it.
     */
    private val workerThreadDelegate = lazy {
        CoroutineHandlerThread("lerke-fuji-command-runtime").also { it.start() }
    }
    private val workerThread: CoroutineHandlerThread by workerThreadDelegate
    private val workerHandlerDelegate = lazy {
        CoroutineHandler(workerThread.looper)
    }
    private val workerHandler: CoroutineHandler by workerHandlerDelegate
    /**
     * Holds the running command's finish so cancelActive and shutdown can end it. It is read and
     * written only under lifecycleLock.
     */
    private var activeCancellation: (() -> Unit)? = null
    private val commandRunning = AtomicBoolean(false)
    private val shutdown = AtomicBoolean(false)
    /**
     * Sends, the shutdown flag flip and activeCancellation changes all happen under this lock.
     * Once shutdown holds it, no new frame can be written.
     */
    private val lifecycleLock = Any()

    override fun execute(port: String?, plan: CommandPlan): BoardCommandResult {
        // Only the MAIN role resolves to the given port; every other role resolves to null.
        return execute({ role -> if (role == PortRole.MAIN) port else null }, plan)
    }

    override fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult {
        if (shutdown.get()) return BoardCommandResult.START_FAILED
        // Direct query plans are checked before unsupportedReason because they follow the
        // delegate's rules, but they still need a main port.
        if (isDirectQueryPlan(plan)) {
            val mainPort = portResolver(PortRole.MAIN)
            if (mainPort.isNullOrBlank()) {
                BoardLog.e(TAG, "Unsupported Lerke Fuji query plan: missing main port")
                return BoardCommandResult.UNSUPPORTED
            }
            return directRuntime.execute(portResolver, plan)
        }
        val unsupportedReason = unsupportedReason(plan)
        if (unsupportedReason != null) {
            BoardLog.e(TAG, "Unsupported Lerke Fuji command plan: $unsupportedReason")
            return BoardCommandResult.UNSUPPORTED
        }
        val mainPort = portResolver(PortRole.MAIN)
        if (mainPort.isNullOrBlank()) {
            BoardLog.e(TAG, "Unsupported Lerke Fuji command plan: missing main port")
            return BoardCommandResult.UNSUPPORTED
        }
        // The running slot is claimed only after validation, so rejected plans never block a later
        // command.
        if (!commandRunning.compareAndSet(false, true)) {
            BoardLog.e(TAG, "Lerke Fuji command rejected: command already running")
            return BoardCommandResult.COMMAND_RUNNING
        }
        // first() cannot fail here because unsupportedReason already required exactly one frame.
        val frameHex = plan.frames.first().hex
        val completed = AtomicBoolean(false)
        // Single-element holders let finish, the listener and the runnables refer to each other
        // before all of them are assigned.
        val listener = arrayOfNulls<BoardSerialFacade.OnDataReceivedListener>(1)
        val timeoutRunnable = arrayOfNulls<Runnable>(1)
        val queryRunnable = arrayOfNulls<Runnable>(1)
        // The sequence starts at byte 1 of the vend frame, or 1 if that byte is missing. If byte 1
        // is 5, the first builder-made query uses 6.
        val frameSequence = intArrayOf(LerkeFujiCommandBuilder.parseBytes(frameHex)?.getOrNull(1) ?: 1)
        val activeChannelNo = activeVendChannel(frameHex)
        // The completed compareAndSet makes teardown run once, even when timeout, a response,
        // cancelActive and shutdown race.
        fun finish() {
            if (!completed.compareAndSet(false, true)) return
            listener[0]?.let { BoardSerialFacade.removeOnDataReceived(it) }
            timeoutRunnable[0]?.let { workerHandler.removeCallbacks(it) }
            queryRunnable[0]?.let { workerHandler.removeCallbacks(it) }
            synchronized(lifecycleLock) {
                activeCancellation = null
            }
            commandRunning.set(false)
        }

        // Sends only while this command is still active and the runtime is not shut down.
        fun sendIfActive(data: String): Boolean {
            synchronized(lifecycleLock) {
                if (completed.get() || shutdown.get()) return false
                sendHex(mainPort, data)
                return true
            }
        }

        // The query frame comes from the protocol, then the builder, then the vend frame itself
        // resent. The runnable reposts itself only after a successful send, so polling stops once
        // the command completes or the runtime shuts down.
        queryRunnable[0] = object : Runnable {
            override fun run() {
                if (completed.get() || shutdown.get()) return
                val resultQueryFrame = protocol?.nextVendResultQueryFromVendFrame(frameHex)
                    ?: LerkeFujiCommandBuilder.queryVendResultFromVendFrame(
                        frameHex,
                        nextFrameSequence(frameSequence)
                    )
                    ?: frameHex
                val sent = sendIfActive(resultQueryFrame)
                if (sent) {
                    workerHandler.postDelayed(this, POLL_INTERVAL_MS)
                }
            }
        }
        listener[0] = object : BoardSerialFacade.OnDataReceivedListener {
            override fun onDataReceived(serialName: String?, readBuf: ByteArray?, dataLength: Int) {
                // Data from other ports, empty reads and reads arriving after completion are
                // ignored.
                if (serialName != mainPort || readBuf == null || dataLength <= 0 || completed.get()) return
                val resultHex = try {
                    HexCodec.encode(readBuf, 0, dataLength)
                } catch (throwable: Exception) {
                    BoardLog.e(TAG, "Lerke Fuji encode response failed: ${throwable.message}", throwable)
                    return
                }
                // Parsing and finish run on the worker thread, serialized with the poll and
                // timeout runnables.
                workerHandler.post {
                    if (completed.get() || shutdown.get()) return@post
                    val status = LerkeFujiParser.parseSpring(resultHex)
                    if (shouldFinishForStatus(status, activeChannelNo)) {
                        finish()
                    }
                }
            }
        }
        // The timeout only tears down; by then execute has already returned whatever the guard
        // produced.
        timeoutRunnable[0] = Runnable {
            BoardLog.e(TAG, "Lerke Fuji command timeout waiting for vend result")
            finish()
        }

        // The cleanup lambda undoes registration without finish(). It removes callbacks only if
        // the handler exists, so cleanup never starts the worker thread.
        return RuntimeCommandGuard.start(
            TAG,
            commandRunning,
            {
                BoardSerialFacade.removeOnDataReceived(listener[0]!!)
                if (workerHandlerDelegate.isInitialized()) {
                    workerHandler.removeCallbacks(timeoutRunnable[0]!!)
                    workerHandler.removeCallbacks(queryRunnable[0]!!)
                }
                synchronized(lifecycleLock) {
                    activeCancellation = null
                }
            }
        ) {
            // Checking shutdown and publishing activeCancellation under one lock means shutdown
            // either sees this command's finish or this block sees the flag. A failed check throws
            // IllegalStateException.
            synchronized(lifecycleLock) {
                check(!shutdown.get()) { "runtime is shut down" }
                activeCancellation = ::finish
                BoardSerialFacade.onDataReceived(listener[0]!!)
                // The vend frame is sent from the worker thread, and the first query is scheduled
                // 100 ms after it.
                val posted = workerHandler.post {
                    if (!completed.get() && !shutdown.get()) {
                        if (sendIfActive(frameHex)) {
                            workerHandler.postDelayed(queryRunnable[0]!!, POLL_INTERVAL_MS)
                        }
                    }
                }
                // The timeout is scheduled only if the first post succeeded, because &&
                // short-circuits. It counts from scheduling, not from the send.
                check(posted && workerHandler.postDelayed(timeoutRunnable[0]!!, plan.timeoutMs)) {
                    "failed to schedule Lerke Fuji command"
                }
            }
        }
    }

    override fun cancelActive() {
        directRuntime.cancelActive()
        // The cancellation is read under the lock but invoked outside it, so teardown does not run
        // while holding the lock.
        val cancellation = synchronized(lifecycleLock) { activeCancellation }
        cancellation?.invoke()
    }

    override fun shutdown() {
        val cancellation = synchronized(lifecycleLock) {
            // Only the first shutdown call proceeds. It takes and clears the pending cancellation
            // in the same critical section that sets the flag.
            if (!shutdown.compareAndSet(false, true)) return
            activeCancellation.also { activeCancellation = null }
        }
        cancellation?.invoke()
        directRuntime.shutdown()
        if (workerHandlerDelegate.isInitialized()) {
            workerHandler.removeCallbacksAndMessages(null)
        }
        if (workerThreadDelegate.isInitialized()) {
            workerThread.interrupt()
            workerThread.quitCompat()
        }
        // Reset unconditionally, so the flag is cleared even when no command was active to run
        // finish.
        commandRunning.set(false)
    }

    /**
     * Checks run in order and the first failure wins. A plan with two frames reports the frame
     * count before any frame is parsed.
     */
    override fun unsupportedReason(plan: CommandPlan): String? {
        if (isDirectQueryPlan(plan)) return directRuntime.unsupportedReason(plan)
        if (!plan.isSupported) return "no frames"
        if (plan.frames.size != 1) return "Lerke Fuji vend requires exactly one frame"
        val frame = plan.frames.first()
        if (frame.portRole != PortRole.MAIN) return "portRole=${frame.portRole} requires custom routing"
        if (frame.hex.isBlank()) return "blank frame"
        val bytes = LerkeFujiCommandBuilder.parseBytes(frame.hex)
        if (bytes == null || !LerkeFujiCommandBuilder.isValidFrame(frame.hex)) {
            return "invalid Lerke Fuji frame"
        }
        // Byte 2 is the command byte and must equal VEND_COMMAND.
        if (bytes[2] != VEND_COMMAND) return "command=${bytes[2]} is not a vend/query frame"
        if (plan.timeoutMs <= 0L) return "invalid timeoutMs=${plan.timeoutMs}"
        if (plan.sendMode != SendMode.QUEUED_POLLING) {
            return "sendMode=${plan.sendMode} requires a custom runtime"
        }
        if (plan.responseMode != ResponseMode.POLL_UNTIL_COMPLETE) {
            return "responseMode=${plan.responseMode} requires a custom runtime"
        }
        return null
    }

    private fun isDirectQueryPlan(plan: CommandPlan): Boolean {
        val frame = plan.frames.firstOrNull() ?: return false
        val bytes = LerkeFujiCommandBuilder.parseBytes(frame.hex) ?: return false
        // Requires a valid first frame with command byte 0x06 on MAIN, sent DIRECT with
        // ResponseMode NONE.
        return plan.sendMode == SendMode.DIRECT &&
            plan.responseMode == ResponseMode.NONE &&
            frame.portRole == PortRole.MAIN &&
            LerkeFujiCommandBuilder.isValidFrame(frame.hex) &&
            bytes[2] == VEND_COMMAND
    }

    // Channel number is the fourth byte of the vend frame; null when out of range.
    private fun activeVendChannel(vendFrameHex: String): Int? {
        val bytes = LerkeFujiCommandBuilder.parseBytes(vendFrameHex) ?: return null
        // A channel byte of 0 gives null, and then shouldFinishForStatus accepts a status for any
        // channel.
        return bytes.getOrNull(3)?.takeIf { it in VALID_CHANNEL }
    }

    /**
     * An unparsed status or protocolCode 0 keeps polling. A status naming another channel is
     * ignored, but a missing channel on either side finishes. With active channel 3, a status for
     * channel 5 with code 2 returns false, while channel null with code 2 returns true.
     */
    internal fun shouldFinishForStatus(status: ComDataBean.DataStatus?, activeChannelNo: Int?): Boolean {
        if (status == null) return false
        if (status.protocolCode == RUNNING_RESULT) return false
        if (activeChannelNo != null && status.channelNo != null && status.channelNo != activeChannelNo) return false
        return true
    }

    private companion object {
        private const val TAG = "LerkeFujiCommandRuntime"
        private const val VEND_COMMAND = 0x06
        private const val POLL_INTERVAL_MS = 100L
        private const val MAX_SEQUENCE = 255
        private const val RUNNING_RESULT = 0
        private val VALID_CHANNEL = 1..0xFF

        // Advances the frame sequence, wrapping from MAX_SEQUENCE back to 1.
        private fun nextFrameSequence(sequence: IntArray): Int {
            // The sequence wraps within 1..255: 254 becomes 255, 255 becomes 1, and 0 becomes 1.
            sequence[0] = sequence[0] % MAX_SEQUENCE + 1
            return sequence[0]
        }
    }
}
