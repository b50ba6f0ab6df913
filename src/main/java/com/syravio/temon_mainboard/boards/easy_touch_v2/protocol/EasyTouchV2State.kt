/*
 * Tracks an EasyTouch V2 board session from the frames it receives and picks the answer to each
 * one. observeFrame passes each frame to the signin, channel and system-status parsers and stores
 * what they find. reply then chooses a response, and on polls pollReply sends a restart, the held
 * vend frame, the next queued frame or a plain ack. One vend is held from startVend until a
 * status-21 or vend-result frame clears it, while Progress follows one numbered batch through
 * begin, confirm and finish. Every public method is synchronized on the instance, so all of them
 * share one consistent state.
 */
package com.syravio.temon_mainboard.boards.easy_touch_v2.protocol

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import java.util.Calendar

internal class EasyTouchV2State {
    data class Progress(
        val id: Long = 0,
        val state: String = "IDLE",
        val total: Int = 0,
        val confirmed: Int = 0,
        val message: String = "",
    )

    private val knownChannels = linkedSetOf<Pair<Int, Int>>()
    private val cabinetTypes = linkedSetOf<Int>()
    private val configs = linkedMapOf<Int, EasyTouchV2Frames.SystemStatus>()
    /**
     * configs keeps the latest status per cabinet type; pending keeps only statuses that changed
     * since they were last drained by pollSystem, oldest first.
     */
    private val pending = linkedMapOf<Int, EasyTouchV2Frames.SystemStatus>()
    private val queue = ArrayDeque<String>()
    private var signin: EasyTouchV2Frames.Signin? = null
    private var legacy: Boolean = true
    private var vend: String? = null
    private var commandActive: Boolean = false
    private var signinSeen: Boolean = false
    private var nextId: Long = 1
    private var vendSent: Boolean = false
    private var vendAccepted: Boolean = false
    private var progress = Progress()

    @Synchronized
    fun seenSignin(): Boolean = signinSeen

    @Synchronized
    fun started(): Boolean = signin != null

    @Synchronized
    fun observeFrame(frame: String) {
        EasyTouchV2Frames.signin(frame)?.let { signin(it) }
        observe(EasyTouchV2Frames.channelValues(frame))
        EasyTouchV2Frames.systemStatus(frame)?.let { system(it) }
    }

    @Synchronized
    fun observe(values: List<EasyTouchV2Frames.ChannelValue>) {
        values.forEach { knownChannels += it.box to it.channel }
    }

    @Synchronized
    fun signin(): EasyTouchV2Frames.Signin? = signin

    @Synchronized
    fun signin(value: EasyTouchV2Frames.Signin) {
        signinSeen = true
        // A type-0 signin counts as seen for pollReply but does not replace the stored signin, so
        // started() stays false until a nonzero type arrives.
        if (value.type == 0) return
        signin = value
        cabinetTypes.clear()
        cabinetTypes += EasyTouchV2Frames.cabinetTypes(value)
    }

    /**
     * Types are returned in the configured order, not arrival order, and any type missing from
     * that order is left out.
     */
    @Synchronized
    fun cabinetTypes(): List<Int> = EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.filter { it in cabinetTypes }

    @Synchronized
    fun banks(): List<List<Int>> = EasyTouchV2Frames.banks(signin)

    @Synchronized
    fun known(box: Int, channel: Int): Boolean = box to channel in knownChannels

    @Synchronized
    fun system(status: EasyTouchV2Frames.SystemStatus) {
        if (status.cabinetType in EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER) cabinetTypes += status.cabinetType
        // Data-class equality means an identical repeat is not queued again, and re-putting a key
        // already pending keeps its place in the order.
        if (configs[status.cabinetType] != status) pending[status.cabinetType] = status
        configs[status.cabinetType] = status
    }

    @Synchronized
    fun telemetry(): List<EasyTouchV2Frames.SystemStatus> = EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.mapNotNull(configs::get)

    @Synchronized
    fun pollSystem(): EasyTouchV2Frames.SystemStatus? {
        val entry = pending.entries.firstOrNull() ?: return null
        pending.remove(entry.key)
        return entry.value
    }

    @Synchronized
    fun reply(frame: String): List<String> {
        observeFrame(frame)
        // Status 0 while a vend is held marks it accepted, which stops pollReply from resending
        // it.
        if (EasyTouchV2Frames.isStatus(frame, 0)) {
            if (vend != null) vendAccepted = true
            return emptyList()
        }
        if (EasyTouchV2Frames.isStatus(frame, 21)) {
            vend = null
            return emptyList()
        }
        if (EasyTouchV2Frames.isPoll(frame)) return listOf(pollReply())
        EasyTouchV2Frames.startupAck(frame)?.let {
            EasyTouchV2Frames.signin(frame)?.let { value -> legacy = value.legacy }
            // The time frame is not sent now; it goes out on a later poll, after the startup ack
            // returned here.
            enqueue(listOf(EasyTouchV2Frames.time(Calendar.getInstance())))
            return listOf(it)
        }
        if (EasyTouchV2Frames.vendResult(frame) != null) vend = null
        // In legacy mode, frames starting with "73" get no info ack.
        if (frame.startsWith("73") && legacy) return emptyList()
        return listOfNotNull(EasyTouchV2Frames.infoAck(frame))
    }

    private fun pollReply(): String {
        if (!signinSeen) return EasyTouchV2Frames.restart()
        // The vend frame is resent on every poll until accepted; vendSent records that it went out
        // at least once.
        vend?.takeIf { !vendAccepted }?.let {
            vendSent = true
            return it
        }
        return queue.removeFirstOrNull() ?: EasyTouchV2Frames.ack()
    }

    @Synchronized
    fun enqueue(frames: List<String>) {
        frames.forEach {
            // Drop the whole backlog once it grows past the limit
            if (queue.size > MAX_QUEUE) queue.clear()
            // The check runs before each add, so the queue can reach 1,001 frames and the next add
            // leaves only that frame.
            queue.addLast(it)
        }
    }

    @Synchronized
    fun startVend(frame: String): Boolean {
        // Only one vend is held at a time; false tells the caller its frame was not taken.
        if (vend != null) return false
        vend = frame
        vendSent = false
        vendAccepted = false
        return true
    }

    @Synchronized
    fun cancelVend() {
        // A vend already sent but not yet accepted is kept, so it can only be cleared by a
        // status-21 or vend-result frame.
        if (vend != null && (!vendSent || vendAccepted)) vend = null
    }

    @Synchronized
    fun vendPending(): Boolean = vend != null

    @Synchronized
    fun begin(frames: Int): Long {
        val id = nextId++
        progress = Progress(id, "RUNNING", frames.coerceAtLeast(0))
        return id
    }

    @Synchronized
    fun confirm(id: Long, confirmed: Int) {
        // Calls with an old id, or after the batch has finished, are ignored.
        if (progress.id != id || progress.state != "RUNNING") return
        progress = progress.copy(confirmed = confirmed.coerceIn(0, progress.total))
    }

    @Synchronized
    fun finish(id: Long, state: String, message: String = "") {
        // A batch finishes once and never back to RUNNING; SUCCESS fills confirmed, so total 5
        // with 3 confirmed ends at 5.
        if (progress.id != id || progress.state != "RUNNING" || state == "RUNNING") return
        progress = progress.copy(
            state = state,
            confirmed = if (state == "SUCCESS") progress.total else progress.confirmed,
            message = message,
        )
    }

    @Synchronized
    fun progress(): Progress = progress.copy()

    @Synchronized
    fun setCommandActive(active: Boolean) {
        commandActive = active
    }

    @Synchronized
    fun commandActive(): Boolean = commandActive

    private companion object {
        const val MAX_QUEUE = 1_000
    }
}
