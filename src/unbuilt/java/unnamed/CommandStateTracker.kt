/*
 * Keeps the shared registry of boxes, per-channel goods and stock, system configs and cabinet
 * capabilities, plus the progress of one command at a time. Adding goods, inventory or a config
 * also registers its box, and the box list's order drives toGlobalChannel and toLogicalBox.
 * Getters hand out copies or sorted lists, never the live collections. Progress moves from
 * startCommand through updateProgress to one terminal setCommandState, matched by the returned id.
 */
package unnamed

import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandState as CommandState
import unnamed.Protocol2.ChannelGoods
import unnamed.Protocol2.ChannelInventory
import unnamed.Protocol2.SystemConfig

/**
 * 命令状态、进度与盒子缓存相关的 snapshot 状态簇。
 *
 * 本类的方法在自身的监视器上同步：任一方法调用整体原子，
 * 跨方法不变式（如 startCommand 的多字段更新）收敛进单一同步调用，
 * 不留出被观察的中间态。
 */
class CommandStateTracker {

    /**
     * Order of first registration matters: a box's index here is its logical position in the
     * mapping methods.
     */
    private val boxes = mutableListOf<Int>()
    private val channelInfoBoxes = linkedSetOf<Int>()
    private val channelInventories = linkedMapOf<Pair<Int, Int>, Int>()
    private val channelGoods = linkedMapOf<Pair<Int, Int>, Int>()
    private val systemConfigs = linkedMapOf<Int, SystemConfig>()
    /**
     * Holds changed configs until pollPendingSystemConfig drains them, oldest first.
     */
    private val pendingSystemConfigs = linkedMapOf<Int, SystemConfig>()
    private val cabinetTypes = linkedSetOf<Int>()

    // 命令生命周期状态。startCommand / updateProgress / setCommandState /
    // setCommandActive 以及 onStartupFrame 是必须作为单元生效的多字段 API；
    // 逐字段同步会暴露撕裂态。
    private var nextCommandId = 1L
    private var commandProgress = CommandProgress()
    private var commandActive = false

    // 启动帧 / 机柜能力的 snapshot 状态。
    private var startupFrameSeen = false
    private var ack73 = false

    @Synchronized fun addBox(address: Int) {
        // Addresses outside 1..255 and duplicates are dropped, so each box keeps its first
        // position.
        if (address !in 1..0xFF || address in boxes) {
            return
        }
        boxes += address
    }

    @Synchronized fun addBoxes(addresses: Iterable<Int>) {
        // Monitors are reentrant, so the nested addBox calls run under this lock and the whole
        // batch lands atomically.
        addresses.forEach(::addBox)
    }

    @Synchronized fun getBoxes(): List<Int> = boxes.toList()

    @Synchronized fun addChannelInfoBox(address: Int) {
        if (address !in 1..0xFF) {
            return
        }
        addBox(address)
        channelInfoBoxes += address
    }

    @Synchronized fun addChannelInfoBoxes(addresses: Iterable<Int>) {
        addresses.forEach(::addChannelInfoBox)
    }

    @Synchronized fun getChannelInfoBoxes(): List<Int> = channelInfoBoxes.sorted()

    @Synchronized fun addChannelGoods(items: Iterable<ChannelGoods>) {
        items.forEach { item ->
            addChannelInfoBox(item.box)
            // Stored even when the box was out of range and not registered; a repeated pair
            // overwrites the earlier goods id.
            channelGoods[item.box to item.channel] = item.goodsId
        }
    }

    @Synchronized fun getChannelGoods(): List<ChannelGoods> =
        channelGoods.entries
            .sortedWith(compareBy({ it.key.first }, { it.key.second }))
            .map { (boxAndChannel, goodsId) ->
                ChannelGoods(box = boxAndChannel.first, channel = boxAndChannel.second, goodsId = goodsId)
            }

    @Synchronized fun addChannelInventories(items: Iterable<ChannelInventory>) {
        items.forEach { item ->
            addChannelInfoBox(item.box)
            channelInventories[item.box to item.channel] = item.quantity
        }
    }

    @Synchronized fun getChannelInventory(address: Int, channel: Int): Int? =
        channelInventories[address to channel]

    @Synchronized fun addSystemConfig(config: SystemConfig?) {
        config ?: return
        addBox(config.address)
        if (config.address in CabinetType.INTERNAL_CABINETS) {
            cabinetTypes += config.address
        }
        // An equal config is not queued again, and re-queuing a pending address keeps its original
        // queue position.
        if (systemConfigs[config.address] != config) {
            pendingSystemConfigs[config.address] = config
        }
        systemConfigs[config.address] = config
    }

    /**
     * Only addresses in INTERNAL_CABINETS come back, in that list's order.
     */
    @Synchronized fun getSystemConfigs(): List<SystemConfig> =
        CabinetType.INTERNAL_CABINETS.mapNotNull(systemConfigs::get)

    @Synchronized fun pollPendingSystemConfig(): SystemConfig? {
        val first = pendingSystemConfigs.entries.firstOrNull() ?: return null
        pendingSystemConfigs.remove(first.key)
        return first.value
    }

    @Synchronized fun getCabinetTypeBoxes(): List<Int> =
        CabinetType.INTERNAL_CABINETS.filter(cabinetTypes::contains)

    @Synchronized fun startCommand(totalFrames: Int): Long {
        // Ids start at 1 and rise, so an earlier command's id never matches the new progress.
        val id = nextCommandId++
        commandProgress = CommandProgress(
            id = id,
            state = CommandState.RUNNING,
            total = totalFrames.coerceAtLeast(0)
        )
        return id
    }

    @Synchronized fun updateProgress(commandId: Long, completedFrames: Int) {
        // Stale or finished commands are ignored; with total 5, completedFrames 8 stores 5 and -1
        // stores 0.
        if (commandProgress.id != commandId || commandProgress.state != CommandState.RUNNING) {
            return
        }
        commandProgress = commandProgress.copy(
            completed = completedFrames.coerceIn(0, commandProgress.total)
        )
    }

    @Synchronized fun setCommandState(commandId: Long, state: CommandState, message: String) {
        if (commandProgress.id != commandId || commandProgress.state != CommandState.RUNNING) {
            return
        }
        // Checked only after the id matches, so a bad state for a stale id returns without
        // throwing.
        require(state != CommandState.IDLE && state != CommandState.RUNNING)
        commandProgress = commandProgress.copy(
            state = state,
            completed = if (state == CommandState.SUCCESS) {
                commandProgress.total
            } else {
                commandProgress.completed
            },
            message = message
        )
    }

    @Synchronized fun getCommandProgress(): CommandProgress = commandProgress.copy()

    @Synchronized fun setCommandActive(active: Boolean) {
        commandActive = active
    }

    @Synchronized fun isCommandActive(): Boolean = commandActive

    @Synchronized fun isStartupFrameSeen(): Boolean = startupFrameSeen

    @Synchronized fun isAck73(): Boolean = ack73

    @Synchronized fun onStartupFrame(hexData: String?) {
        startupFrameSeen = true
        ack73 = Protocol2.supportsAck73(hexData)
        // Startup-frame capabilities replace cabinet types added earlier by addSystemConfig.
        cabinetTypes.clear()
        cabinetTypes += Protocol2.getSupportedFeatures(hexData)
    }

    @Synchronized fun toGlobalChannel(physicalBox: Int, localChannel: Int, channelsPerBox: Int): Int? {
        if (localChannel !in 1..channelsPerBox) {
            return null
        }
        // With boxes [21, 22] and 10 channels per box, box 22 channel 3 gives 1 * 10 + 3 = 13.
        val logicalBox = boxes.indexOf(physicalBox)
        if (logicalBox >= 0) {
            return logicalBox * channelsPerBox + localChannel
        }
        // 未登记的盒子按地址 11 起算
        val legacyLogicalBox = physicalBox - 11
        // Unregistered box 13, channel 3 gives (13 - 11) * 10 + 3 = 23; box 5 gives -6, so null.
        return if (legacyLogicalBox >= 0) {
            legacyLogicalBox * channelsPerBox + localChannel
        } else {
            null
        }
    }

    @Synchronized fun toLogicalBox(physicalBox: Int): Int {
        val index = boxes.indexOf(physicalBox)
        // One-based, unlike toGlobalChannel's index: with boxes [21, 22], box 22 maps to 2, and
        // unregistered 40 stays 40.
        return if (index >= 0) index + 1 else physicalBox
    }

    @Synchronized fun hasChannelInfo(address: Int): Boolean = address in channelInfoBoxes
}
