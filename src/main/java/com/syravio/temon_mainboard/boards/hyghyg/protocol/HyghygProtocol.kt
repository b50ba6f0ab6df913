/*
 * Turns vend and spring-query commands into hex frames for this board and plans how they are sent
 * and verified. In converter mode each frame gets an "FCxx" route header, so one port can address
 * three boards. For a vend, encode picks a port role from the channel number, takes fresh sequence
 * and RAM counters, and stores metadata under the exact frame string until takeVendMetadata
 * removes it. A verification plan sends one query carrying a new RAM value, and the matching parse
 * method runs incoming hex through its own decoder to look for the reply to that value. The
 * generic parse overrides return fixed -1, null or false values.
 */
package com.syravio.temon_mainboard.boards.hyghyg.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyRetryPolicy
import com.syravio.temon_mainboard.core.SwitchVerifyStep
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.VerificationLevel
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.concurrent.ConcurrentHashMap

class HyghygProtocol(
    internal val converterMode: Boolean = false,
) : MainBoardProtocol {
    /**
     * Channel number and light type recorded for one vend frame.
     */
    internal data class VendMetadata(val channel: Int, val lightType: Int)

    /**
     * Switch and local-connect checks each get their own decoder, reset when that check's plan is
     * built, so data read for one check never reaches the other.
     */
    private val verifyDecoder = HyghygFrameDecoder()
    private val switchVerifyDecoder = HyghygFrameDecoder()
    /**
     * Keyed by the full routed frame string, as returned from encode.
     */
    private val vendMetadata = ConcurrentHashMap<String, VendMetadata>()
    private var seqCounter = 1
    private var ramCounter = 1
    @Volatile private var verifyRam = 1
    @Volatile private var switchVerifyRam = 1

    /**
     * Outside converter mode any frame matches. In converter mode the frame's route must equal the
     * role's code, so MAIN accepts only 0xCA.
     */
    internal fun isResponseFor(role: PortRole, frame: HyghygFrame): Boolean =
        !converterMode || frame.route == routeCode(role)

    // Strips the trailing "0A" and, in converter mode, the 4-char "FCxx" route header.
    internal fun innerFrame(frame: String): String {
        val body = frame.removeSuffix("0A")
        return if (converterMode && body.length >= 4 && body.startsWith("FC")) body.substring(4) else body
    }

    private fun nextSeq(): Int = synchronized(this) {
        val value = seqCounter
        // Cycles through 1..253, so 253 is followed by 1 and zero is never handed out.
        seqCounter = if (seqCounter >= 253) 1 else seqCounter + 1
        value
    }

    private fun nextRam(): Int = synchronized(this) {
        val value = ramCounter
        // Cycles through 1..255, wrapping back to 1.
        ramCounter = if (ramCounter >= 255) 1 else ramCounter + 1
        value
    }

    // Channels 101..200 live on the secondary port, 201..300 on the tertiary one.
    private fun roleFor(channel: String): PortRole {
        // A blank or non-numeric channel falls back to MAIN; for example "150" gives SECONDARY and
        // "250" gives TERTIARY.
        val value = channel.trim().toIntOrNull() ?: return PortRole.MAIN
        return when (value) {
            in 101..200 -> PortRole.SECONDARY
            in 201..300 -> PortRole.TERTIARY
            else -> PortRole.MAIN
        }
    }

    private fun routeCode(role: PortRole): Int = when (role) {
        PortRole.SECONDARY -> 0xCB
        PortRole.TERTIARY -> 0xCC
        else -> 0xCA
    }

    /**
     * For example, SECONDARY gives 0xCB, which yields "FCCB".
     */
    private fun routeHeader(role: PortRole): String = "FC${routeCode(role).toString(16).uppercase().padStart(2, '0')}"

    internal fun route(role: PortRole, frame: String): String = if (converterMode) routeHeader(role) + frame else frame

    /**
     * When no port is resolved for the role, converter mode falls back to the main port, since all
     * routes share it.
     */
    internal fun targetPort(portResolver: (PortRole) -> String?, role: PortRole): String? =
        portResolver(role) ?: if (converterMode) portResolver(PortRole.MAIN) else null

    /**
     * A MAIN reset in converter mode clears the sequence on all three routes.
     */
    fun sequenceResetFrames(role: PortRole): List<String> =
        if (converterMode && role == PortRole.MAIN) {
            listOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY).map { route(it, HyghygCommandBuilder.clearSeq()) }
        } else {
            listOf(route(role, HyghygCommandBuilder.clearSeq()))
        }

    internal fun takeVendMetadata(frame: String): VendMetadata? = vendMetadata.remove(frame)

    override fun buffersConnectionFrames(): Boolean = true

    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> {
                val channel = command.channel.trim().toIntOrNull() ?: return emptyList()
                // Worked example: channel 157 gives perGroup 57, which becomes row (56 / 10) + 1 =
                // 6 and column (56 % 10) + 1 = 7.
                val perGroup = ((channel - 1) % 100) + 1
                if (channel !in 1..300) return emptyList()
                val role = roleFor(command.channel)
                // Each call consumes one sequence and one RAM value.
                val frame = route(role, HyghygCommandBuilder.vend(((perGroup - 1) / 10) + 1, ((perGroup - 1) % 10) + 1, nextSeq(), nextRam()))
                // Recorded so that a later takeVendMetadata call with this exact frame can recover
                // the channel and light type.
                vendMetadata[frame] = VendMetadata(channel, command.lightType)
                listOf(frame)
            }
            is MainBoardCommand.ReadSpring -> listOf(route(roleFor(command.channel), HyghygCommandBuilder.query(nextRam())))
            else -> emptyList()
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> {
                // Calling encode advances the counters and stores metadata, so the plan reuses its
                // single frame.
                val frame = encode(command).firstOrNull() ?: return CommandPlan.unsupported()
                CommandPlan(
                    frames = listOf(FrameToSend(frame, roleFor(command.channel))),
                    sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
                    responseMode = ResponseMode.STREAM_STATE,
                    timeoutMs = 35_000L,
                )
            }
            is MainBoardCommand.ReadSpring -> {
                val frame = encode(command).firstOrNull() ?: return CommandPlan.unsupported()
                CommandPlan(frames = listOf(FrameToSend(frame, roleFor(command.channel))))
            }
            else -> super.plan(command)
        }
    }

    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = null

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun isValidPassiveFrame(hexData: String?): Boolean = false

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        // The RAM value is saved before the decoder is reset, so later parsing compares replies
        // against this query.
        switchVerifyRam = nextRam()
        switchVerifyDecoder.reset()
        return verifyPlan(switchVerifyRam)
    }

    /**
     * Only step 0 exists; the check passes if any frame decoded from this chunk answers the saved
     * RAM value.
     */
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && switchVerifyDecoder.append(hexData).any { isResponseFor(PortRole.MAIN, it) && HyghygParser.isQueryResponse(it, switchVerifyRam) }

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        verifyRam = nextRam()
        verifyDecoder.reset()
        return verifyPlan(verifyRam)
    }

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && verifyDecoder.append(hexData).any { isResponseFor(PortRole.MAIN, it) && HyghygParser.isQueryResponse(it, verifyRam) }

    /**
     * Builds a single weak step: one routed query, up to 2 attempts spaced 250 ms apart, with a
     * 1,500 ms timeout.
     */
    private fun verifyPlan(ram: Int): SwitchVerifyPlan =
        SwitchVerifyPlan(
            VerificationLevel.WEAK,
            listOf(
                SwitchVerifyStep(
                    0,
                    frame = route(PortRole.MAIN, HyghygCommandBuilder.query(ram)),
                    retryPolicy = SwitchVerifyRetryPolicy(maxAttempts = 2, retryIntervalMs = 250L, timeoutMs = 1_500L),
                ),
            ),
        )

    /**
     * Uses the same 35-second value as the vend plan's timeoutMs.
     */
    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long = 35_000L

    companion object {
        const val DRIVER_ID: String = "hyghyg"
    }
}
