/*
 * Accumulates what the board reports during a session and tracks one outgoing command at a time.
 * Parser results feed the observe methods and markStartupFrame, which record boxes in first-seen
 * order, per-channel stock and goods, system configs and cabinet types. Read methods build new
 * lists sorted by box and channel, or ordered by CABINET_TYPE_ORDER. Changed configs are queued
 * and drained one per pollSystemConfigUpdate call. A command runs as beginCommand, then any
 * confirmFrames calls, then finishCommand, each matched by the returned id, and every method locks
 * the instance.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch

import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandBuilder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandProgress
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandState
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchFrameDecoder
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchParser
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig

class EasyTouchSessionState {
    /**
     * Valid box numbers in first-seen order without duplicates; the index here drives
     * globalChannel and logicalAddress.
     */
    private val boxes = mutableListOf<Int>()
    private val channelInfoBoxes = linkedSetOf<Int>()
    /**
     * Keyed by (box, channel); a later report for the same pair overwrites the quantity.
     */
    private val channelInventories = linkedMapOf<Pair<Int, Int>, Int>()
    private val channelGoods = linkedMapOf<Pair<Int, Int>, Int>()
    private val systemConfigs = linkedMapOf<Int, EasyTouchParser.SystemConfig>()
    /**
     * Configs that changed since they were last seen, in the order their address first became
     * pending.
     */
    private val pendingSystemConfigs = linkedMapOf<Int, EasyTouchParser.SystemConfig>()
    private val cabinetTypes = linkedSetOf<Int>()
    private var startupFrameSeen = false
    private var ack73 = false
    private var commandActive = false
    /**
     * Ids rise from 1, so an id from an earlier command never matches the current progress.
     */
    private var nextCommandId = 1L
    private var commandProgress = EasyTouchCommandProgress()

    @Synchronized
    fun observe(box: Int) {
        // Only 1..255 is accepted; 0, negatives and larger values are dropped without notice.
        if (box in 1..0xff && box !in boxes) {
            boxes += box
        }
    }

    @Synchronized
    fun observe(values: Iterable<Int>) {
        values.forEach(::observe)
    }

    @Synchronized
    fun observeChannelInfo(box: Int) {
        if (box in 1..0xff) {
            // Channel-info boxes also join boxes, so they get an index for channel numbering.
            observe(box)
            channelInfoBoxes += box
        }
    }

    @Synchronized
    fun observeChannelInfo(values: Iterable<Int>) {
        values.forEach(::observeChannelInfo)
    }

    @Synchronized
    fun observeInventories(values: Iterable<EasyTouchParser.ChannelInventory>) {
        values.forEach {
            observeChannelInfo(it.box)
            channelInventories[it.box to it.channel] = it.quantity
        }
    }

    @Synchronized
    fun observeGoods(values: Iterable<EasyTouchParser.ChannelGoods>) {
        values.forEach {
            observeChannelInfo(it.box)
            channelGoods[it.box to it.channel] = it.goodsId
        }
    }

    @Synchronized
    fun observeSystemConfig(config: EasyTouchParser.SystemConfig?) {
        config ?: return
        observe(config.address)
        if (config.address in EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER) {
            cabinetTypes += config.address
        }
        // Queues a config only when it differs from the stored one or is the first for that
        // address; a second change before polling replaces the value but keeps its queue position.
        if (systemConfigs[config.address] != config) {
            pendingSystemConfigs[config.address] = config
        }
        systemConfigs[config.address] = config
    }

    @Synchronized
    fun markStartupFrame(editState: String?) {
        startupFrameSeen = true
        ack73 = EasyTouchParser.startupRequestsAck73(editState)
        // Replaces, rather than merges, cabinet types learned from earlier configs with those in
        // the startup frame.
        cabinetTypes.clear()
        cabinetTypes += EasyTouchParser.startupCabinetTypes(editState)
    }

    @Synchronized
    fun observedBoxes(): List<Int> = boxes.toList()

    @Synchronized
    fun channelInfoBoxes(): List<Int> = channelInfoBoxes.sorted()

    @Synchronized
    fun channelInventory(box: Int, channel: Int): Int? = channelInventories[box to channel]

    @Synchronized
    fun systemConfig(address: Int): EasyTouchParser.SystemConfig? = systemConfigs[address]

    @Synchronized
    fun systemConfigs(): List<EasyTouchParser.SystemConfig> =
        EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.mapNotNull(systemConfigs::get)

    @Synchronized
    fun cabinetTypes(): List<Int> = EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER.filter(cabinetTypes::contains)

    /**
     * 底层可能在一次查询内收到多条配置，这里把每条配置变化按顺序逐条取出。
     */
    @Synchronized
    fun pollSystemConfigUpdate(): EasyTouchParser.SystemConfig? {
        // Insertion order makes this first-in-first-out; null means nothing changed since the last
        // poll.
        val item = pendingSystemConfigs.entries.firstOrNull() ?: return null
        pendingSystemConfigs.remove(item.key)
        return item.value
    }

    @Synchronized
    fun hasChannelInfo(box: Int): Boolean = box in channelInfoBoxes

    @Synchronized
    fun channelGoods(): List<EasyTouchParser.ChannelGoods> = channelGoods.entries
            .sortedWith(compareBy({ it.key.first }, { it.key.second }))
            .map { EasyTouchParser.ChannelGoods(it.key.first, it.key.second, it.value) }

    @Synchronized
    fun hasStartupInfo(): Boolean = startupFrameSeen

    @Synchronized
    fun shouldAck73(): Boolean = ack73

    @Synchronized
    fun isCommandActive(): Boolean = commandActive

    @Synchronized
    fun commandProgress(): EasyTouchCommandProgress = commandProgress

    @Synchronized
    fun setCommandActive(active: Boolean) {
        commandActive = active
    }

    @Synchronized
    fun beginCommand(totalFrames: Int): Long {
        // Starting a command discards any previous progress, even one still RUNNING.
        val commandId = nextCommandId++
        commandProgress = EasyTouchCommandProgress(
            commandId = commandId,
            state = EasyTouchCommandState.RUNNING,
            totalFrames = totalFrames.coerceAtLeast(0),
        )
        return commandId
    }

    @Synchronized
    fun confirmFrames(commandId: Long, confirmedFrames: Int) {
        // Ignores updates for another id or for a command that has already finished.
        if (commandProgress.commandId != commandId || commandProgress.state != EasyTouchCommandState.RUNNING) return
        // Clamped to the total, so 7 confirmed out of 5 is stored as 5.
        commandProgress = commandProgress.copy(confirmedFrames = confirmedFrames.coerceIn(0, commandProgress.totalFrames))
    }

    @Synchronized
    fun finishCommand(
        commandId: Long,
        state: EasyTouchCommandState,
        message: String = "",
    ) {
        if (commandProgress.commandId != commandId || commandProgress.state != EasyTouchCommandState.RUNNING) return
        // Checked only after the id guard: a wrong id returns quietly, but IDLE or RUNNING for the
        // current command throws IllegalArgumentException.
        require(state != EasyTouchCommandState.IDLE && state != EasyTouchCommandState.RUNNING)
        commandProgress = commandProgress.copy(
            state = state,
            confirmedFrames = if (state == EasyTouchCommandState.SUCCESS) commandProgress.totalFrames else commandProgress.confirmedFrames,
            message = message,
        )
    }

    /**
     * 按箱体在上报顺序中的位置与本柜 1..N 的酒道号推导全局酒道号；
     * 未上报的箱体按箱体号减 11 推算。
     */
    @Synchronized
    fun globalChannel(box: Int, localChannel: Int, channelsPerBox: Int): Int? {
        if (localChannel !in 1..channelsPerBox) return null
        val boxIndex = boxes.indexOf(box)
        // With boxes [11, 12] and 10 channels per box, box 12 channel 3 gives 1*10+3 = 13.
        if (boxIndex >= 0) return boxIndex * channelsPerBox + localChannel
        // An unseen box 13 channel 3 gives (13-11)*10+3 = 23; unseen boxes below 11 give null.
        val fallbackIndex = box - 11
        if (fallbackIndex >= 0) return fallbackIndex * channelsPerBox + localChannel
        return null
    }

    /**
     * 按箱体上报顺序得到逻辑地址（从 1 起），未上报的箱体沿用物理箱体号。
     */
    @Synchronized
    fun logicalAddress(physicalBox: Int): Int = boxes.indexOf(physicalBox).takeIf { it >= 0 }?.plus(1) ?: physicalBox
}
