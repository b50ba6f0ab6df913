/*
 * Watches serial data while a candidate main board is verified during a local connect, and moves
 * that candidate's verification forward on COMHelper.switchHandler. Its state is shared with
 * COMHelper through mutable holders: the completed flag, the passive-mode flag, the current verify
 * step, the active listener and the pending timeout runnable. A valid frame either finishes the
 * candidate with success (in passive mode, or once the last verify step is answered) or advances
 * the step, rearms the timeout and sends the next verify command. Frames that are invalid or fail
 * to parse leave all of this state unchanged.
 */
package com.syravio.temon_base.helper.serial

import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.serial.mainboard.core.BoardProfile
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * All constructor values other than the holders are passed unchanged into COMHelper's finish,
 * timeout and send calls, so those calls get the candidate list, its index and the caller's
 * callback.
 */
class LocalConnectCandidateListener(
    private val protocolSerial: Serial,
    private val completed: AtomicBoolean,
    private val observingPassiveData: Ref.BooleanRef,
    private val protocol: MainBoardProtocol,
    private val verifyStep: Ref.IntRef,
    private val verifyPlan: SwitchVerifyPlan,
    private val listener: Ref.ObjectRef<EasySerial.OnDataReceivedListener?>,
    private val timeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val previousInfo: SerialInfo,
    private val targetTemplate: Serial,
    private val profile: BoardProfile,
    private val candidates: List<MainBoardSwitchCandidate>,
    private val candidateIndex: Int,
    private val callback: (MainBoardLocalConnectResult) -> Unit
) : EasySerial.OnDataReceivedListener {
    override fun onDataReceived(ck: String?, data: ByteArray?, length: Int) {
        // Frames from another port (ck mismatch), null buffers and empty reads are dropped before
        // any work is posted.
        if (ck != protocolSerial.ck || data == null || length <= 0) return
        // From here on, every state change runs as one message on switchHandler's looper thread,
        // not on the thread that delivered the data.
        COMHelper.switchHandler.post {
            // Checked again inside the posted block because a finish path may have set the flag
            // after this message was posted.
            if (completed.get()) return@post
            // Passive boards are accepted on any valid frame instead of a verify exchange.
            if (observingPassiveData.element) {
                // Only the first length bytes are hex-encoded, and any exception from the protocol
                // counts as an invalid frame, so it never escapes the handler.
                val parsed = try {
                    protocol.isValidPassiveFrame(HexCodec.encode(data, 0, length))
                } catch (e: Throwable) {
                    Logger.e("COMHelper", "Parse passive local connect frame failed: ${e.message}", e)
                    false
                }
                // An invalid passive frame is ignored without a reply, and the return below keeps
                // passive mode from falling through to verify parsing.
                if (parsed) {
                    COMHelper.finishLocalConnectCandidate(
                        completed = completed,
                        listener = listener,
                        timeoutRunnable = timeoutRunnable,
                        previousInfo = previousInfo,
                        targetTemplate = targetTemplate,
                        profile = profile,
                        candidates = candidates,
                        candidateIndex = candidateIndex,
                        callback = callback,
                        success = true,
                        reason = "检测到目标协议合法上报，主板连接成功"
                    )
                }
                return@post
            }
            // verifyStep.element chooses which expected response the protocol checks, starting
            // from whatever value the caller set.
            val parsed = try {
                protocol.parseLocalConnectVerifyResponse(verifyStep.element, HexCodec.encode(data, 0, length))
            } catch (e: Throwable) {
                Logger.e("COMHelper", "Parse local connect verify failed: ${e.message}", e)
                false
            }
            // A reply that does not match does not fail the candidate: the step stays where it is
            // and a later frame may still match.
            if (!parsed) return@post
            verifyStep.element += 1
            // With a three-step plan, matching replies at steps 0, 1 and 2 raise the step to 1, 2
            // and 3, and only at 3 does the candidate finish; with an empty plan the first
            // matching reply finishes it.
            if (verifyStep.element >= verifyPlan.steps.size) {
                COMHelper.finishLocalConnectCandidate(
                    completed = completed,
                    listener = listener,
                    timeoutRunnable = timeoutRunnable,
                    previousInfo = previousInfo,
                    targetTemplate = targetTemplate,
                    profile = profile,
                    candidates = candidates,
                    candidateIndex = candidateIndex,
                    callback = callback,
                    success = true,
                    reason = "主板连接成功"
                )
            } else {
                // The timeout is rearmed before the next command goes out, with the advanced
                // verifyStep, so the new step gets its own deadline.
                COMHelper.scheduleLocalConnectCandidateVerifyTimeout(
                    timeoutRunnable = timeoutRunnable,
                    verifyPlan = verifyPlan,
                    verifyStep = verifyStep,
                    completed = completed,
                    listener = listener,
                    previousInfo = previousInfo,
                    targetTemplate = targetTemplate,
                    profile = profile,
                    candidates = candidates,
                    candidateIndex = candidateIndex,
                    callback = callback
                )
                // Sends the command for the advanced step; the reply is then checked by this
                // listener using the new step value.
                COMHelper.sendCurrentLocalConnectVerifyCommand(
                    verifyPlan = verifyPlan,
                    verifyStep = verifyStep,
                    protocolSerial = protocolSerial,
                    completed = completed,
                    listener = listener,
                    timeoutRunnable = timeoutRunnable,
                    previousInfo = previousInfo,
                    targetTemplate = targetTemplate,
                    profile = profile,
                    candidates = candidates,
                    candidateIndex = candidateIndex,
                    callback = callback
                )
            }
        }
    }
}
