/*
 * Sends one vend command for a session and emits its outcome to a flow collector. Decoded serial
 * frames from the target port, decoded controller events and a session-change signal are merged,
 * and that stream is already being collected before anything is sent, with an optional priming
 * read first. After a successful send it emits Sent, polls the spring state every second, and
 * finally emits the first non-Sent result or a timeout failure.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Emits either one status result when the start fails, or Sent followed by exactly one final
 * result.
 */
private suspend fun FlowCollector<VendResult>.runVendCommand(
    controller: MainBoardController,
    active: VendSession,
    hardware: HardwareState,
    request: VendRequest,
    context: VendCapture,
    targetPort: String,
    commandStarted: Ref.BooleanRef,
    timeoutMs: Long
) = coroutineScope {
    // Set just before a priming read. It is cleared by the first non-null serial result, which is
    // then dropped, or when the priming send does not return SENT.
    val discardPrimedSerialResult = AtomicBoolean(false)
    // Holds the last protocol code seen on Sent results, so a run of the same code is logged once
    // and a timeout failure can report it.
    val lastUnknownProtocolCode = AtomicReference<Int?>(null)
    val resultFlow = merge(
        controller.serialAccumulator.frames
            .filter { it.port == targetPort }
            .map { frame ->
                runCatching {
                    // A frame that fails to decode is logged and becomes null, and nulls are
                    // filtered out below, so only non-null results can consume the priming flag.
                    active.decodeFrame(
                        frame = frame,
                        capture = context,
                        channel = hardware.x(),
                        lift = hardware.y()
                    )
                }.onFailure { error ->
                    MainBoardLog.error(
                        "MainBoardController",
                        "Ignore invalid vend frame: ${error.javaClass.simpleName}"
                    )
                }.getOrNull()
            }
            // The first serial result after a successful priming read is dropped.
            .filter { it != null && !discardPrimedSerialResult.compareAndSet(true, false) }
            .map { checkNotNull(it) },
        controller.events()
            .map { event ->
                runCatching {
                    // Event decoding failures are dropped silently, unlike frame failures, and
                    // null decodes are discarded.
                    active.decodeEvent(
                        event = event,
                        capture = context,
                        channel = hardware.x(),
                        lift = hardware.y()
                    )
                }.getOrNull()
            }
            .filter { it != null }
            .map { checkNotNull(it) },
        flow<VendResult> {
            // Emits only once the session's input deferred completes, which turns a session change
            // into a SESSION_CHANGED failure.
            active.input.await()
            emit(controller.failureResult(ErrorCode.SESSION_CHANGED, active))
        },
    )
        .map { result ->
            if (
                result is VendResult.Sent &&
                result.protocolCode != null &&
                lastUnknownProtocolCode.getAndSet(result.protocolCode) != result.protocolCode
            ) {
                // Example: Sent codes 5, 5, 7 log twice, for 5 and then 7, because getAndSet
                // returns the previous code and the second 5 matches it.
                MainBoardLog.error(
                    "MainBoardController",
                    "Unregistered vend protocol code: " +
                        "profile=${active.profile.name}, protocolCode=${result.protocolCode}"
                )
            }
            result
        }
        .filterNot { it is VendResult.Sent }
    // UNDISPATCHED runs this coroutine straight away up to its first suspension, so collection has
    // begun before any command is sent. Null means no final result came within timeoutMs, or the
    // merged flow ended empty.
    val resultJob = async(start = CoroutineStart.UNDISPATCHED) {
        withTimeoutOrNull(timeoutMs) { resultFlow.firstOrNull() }
    }

    // The priming read happens only for profiles with initial capture and a positive hardware
    // count; a count of 0 skips it.
    if (active.profile.capture.options.initialCapture && hardware.count > 0) {
        discardPrimedSerialResult.set(true)
        val primingStatus =
            runCatching {
                active.driver.send(
                    active.port,
                    ReadSpringCommand(request.id, hardware.count, hardware.slot, hardware.mode)
                )
            }
                .getOrDefault(VendStatus.START_FAILED)
        // A priming read that threw, which maps to START_FAILED, or returned any status but SENT,
        // clears the flag so the real result is not discarded.
        if (primingStatus != VendStatus.SENT) {
            discardPrimedSerialResult.set(false)
        }
    }

    val startStatus =
        runCatching { active.driver.send(active.port, context.command) }
            .getOrElse { error ->
                MainBoardLog.error("MainBoardController", "Vend command failed", error)
                VendStatus.START_FAILED
            }
    // On a failed start, result collection is cancelled and only the converted status is emitted.
    if (startStatus != VendStatus.SENT) {
        resultJob.cancel()
        emit(controller.statusResult(startStatus, active))
        return@coroutineScope
    }
    // Set only after SENT, so it stays false on every failed start above.
    commandStarted.element = true
    emit(VendResult.Sent())

    // Polls the spring state about once per second, first after 1000 ms. It ends when the
    // controller's active session is no longer this one, and send errors are logged and skipped.
    val pollJob = launch {
        if (!isActive || controller.activeSession() !== active) return@launch
        delay(1000L)
        while (true) {
            if (controller.activeSession() !== active) return@launch
            runCatching {
                active.driver.send(
                    active.port,
                    ReadSpringCommand(request.id, hardware.count, hardware.slot, hardware.mode)
                )
            }
                .onFailure { error ->
                    MainBoardLog.error(
                        "MainBoardController",
                        "Vend poll failed: ${error.javaClass.simpleName}"
                    )
                }
            if (!isActive || controller.activeSession() !== active) return@launch
            delay(1000L)
        }
    }

    // The poller is cancelled and joined after the result arrives, so no poll read is sent after
    // the final emission.
    val result = resultJob.await()
    pollJob.cancelAndJoin()
    if (result == null) {
        MainBoardLog.error(
            "MainBoardController",
            "Vend result timeout: profile=${active.profile.name}, " +
                "lastProtocolCode=${lastUnknownProtocolCode.get()}"
        )
    }
    // A timeout becomes RESULT_TIMEOUT with the last seen protocol code, which stays null if no
    // Sent result carried one.
    emit(
        result ?: controller.failureResult(
            ErrorCode.RESULT_TIMEOUT,
            active,
            protocolCode = lastUnknownProtocolCode.get()
        )
    )
}
