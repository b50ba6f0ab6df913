/*
 * Watches serial data from the target main serial port while a control-board switch candidate is
 * verified, and moves that verification forward on COMHelper.switchHandler. The completed flag,
 * passive-mode flag, verify step, active listener and pending timeout live in holders shared with
 * COMHelper, so this listener and the calls it makes all see the same values. In passive mode any
 * frame the protocol accepts finishes the switch with success. Otherwise each matching verify
 * reply advances the step, and the switch either finishes after the last step or rearms the
 * timeout and sends the next command. Frames that are invalid or fail to parse change nothing.
 */
package com.syravio.temon_base.helper.serial

import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * request, targetInfo, allowAutoFallback, the candidate list and the index are not read here; they
 * are passed through so COMHelper's finish, timeout and send calls get the full switch context.
 */
class SwitchCandidateListener(
    private val targetMainSerial: Serial,
    private val completed: AtomicBoolean,
    private val observingPassiveData: Ref.BooleanRef,
    private val protocol: MainBoardProtocol,
    private val verifyStep: Ref.IntRef,
    private val verifyPlan: SwitchVerifyPlan,
    private val listener: Ref.ObjectRef<EasySerial.OnDataReceivedListener?>,
    private val timeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val previousInfo: SerialInfo,
    private val targetInfo: SerialInfo,
    private val request: MainBoardSwitchRequest,
    private val candidates: List<MainBoardSwitchCandidate>,
    private val candidateIndex: Int,
    private val allowAutoFallback: Boolean,
    private val callback: (MainBoardSwitchResult) -> Unit
) : EasySerial.OnDataReceivedListener {
    override fun onDataReceived(ck: String?, data: ByteArray?, length: Int) {
        // Only non-empty frames whose ck equals the target main serial's ck are handled; all
        // others return before anything is posted.
        if (ck != targetMainSerial.ck || data == null || length <= 0) return
        // The posted block runs on switchHandler's looper thread, one message at a time, so reads
        // and writes of the shared holders happen there and not on the delivery thread.
        COMHelper.switchHandler.post {
            // Checked again after posting because a finish path may have set the flag while this
            // message was queued, and a finished candidate must not advance or finish a second
            // time.
            if (completed.get()) return@post
            // Passive boards are accepted on any valid frame instead of a verify exchange.
            if (observingPassiveData.element) {
                // The frame is hex-encoded from its first length bytes, and any Throwable from the
                // protocol is logged and treated as an invalid frame.
                val parsed = try {
                    protocol.isValidPassiveFrame(HexCodec.encode(data, 0, length))
                } catch (e: Throwable) {
                    Logger.e("COMHelper", "Parse passive switch frame failed: ${e.message}", e)
                    false
                }
                // Only a valid passive frame finishes the switch; the protocol and verifyPlan are
                // passed on as well.
                if (parsed) {
                    COMHelper.finishSwitchCandidate(
                        completed = completed,
                        listener = listener,
                        timeoutRunnable = timeoutRunnable,
                        previousInfo = previousInfo,
                        targetInfo = targetInfo,
                        targetMainSerial = targetMainSerial,
                        request = request,
                        candidates = candidates,
                        candidateIndex = candidateIndex,
                        protocol = protocol,
                        verifyPlan = verifyPlan,
                        allowAutoFallback = allowAutoFallback,
                        callback = callback,
                        success = true,
                        reason = "检测到目标协议合法上报，控制板切换成功"
                    )
                }
                // Returns in every passive case, so passive mode never reaches the switch verify
                // parsing below.
                return@post
            }
            val parsed = try {
                // The current step picks which reply the protocol expects; the switch parser is
                // used here, not the local connect parser.
                protocol.parseSwitchVerifyResponse(verifyStep.element, HexCodec.encode(data, 0, length))
            } catch (e: Throwable) {
                Logger.e("COMHelper", "Parse switch candidate verify failed: ${e.message}", e)
                false
            }
            // A reply that does not match leaves the step and timeout untouched, so the candidate
            // keeps waiting for a matching frame.
            if (!parsed) return@post
            verifyStep.element += 1
            // With a two-step plan, the first match moves the step from 0 to 1 and sends step 1's
            // command, and the second moves it to 2, which equals steps.size and finishes the
            // switch.
            if (verifyStep.element >= verifyPlan.steps.size) {
                COMHelper.finishSwitchCandidate(
                    completed = completed,
                    listener = listener,
                    timeoutRunnable = timeoutRunnable,
                    previousInfo = previousInfo,
                    targetInfo = targetInfo,
                    targetMainSerial = targetMainSerial,
                    request = request,
                    candidates = candidates,
                    candidateIndex = candidateIndex,
                    protocol = protocol,
                    verifyPlan = verifyPlan,
                    allowAutoFallback = allowAutoFallback,
                    callback = callback,
                    success = true,
                    reason = "控制板切换成功"
                )
            } else {
                // Rearmed with the advanced verifyStep before the command is sent, so each
                // remaining step has its own deadline.
                COMHelper.scheduleSwitchCandidateVerifyTimeout(
                    timeoutRunnable = timeoutRunnable,
                    verifyPlan = verifyPlan,
                    verifyStep = verifyStep,
                    completed = completed,
                    listener = listener,
                    previousInfo = previousInfo,
                    targetInfo = targetInfo,
                    targetMainSerial = targetMainSerial,
                    request = request,
                    candidates = candidates,
                    candidateIndex = candidateIndex,
                    protocol = protocol,
                    allowAutoFallback = allowAutoFallback,
                    callback = callback
                )
                // Sends the command for the new step; its reply comes back through this listener,
                // which checks it with the updated step.
                COMHelper.sendCurrentSwitchVerifyCommand(
                    verifyPlan = verifyPlan,
                    verifyStep = verifyStep,
                    targetMainSerial = targetMainSerial,
                    completed = completed,
                    listener = listener,
                    timeoutRunnable = timeoutRunnable,
                    previousInfo = previousInfo,
                    targetInfo = targetInfo,
                    request = request,
                    candidates = candidates,
                    candidateIndex = candidateIndex,
                    protocol = protocol,
                    allowAutoFallback = allowAutoFallback,
                    callback = callback
                )
            }
        }
    }
}
