/*
 * Bundles everything needed to dispense from one channel: the M102, ADH815 and TCN hardware
 * configs, an optional price and payment type, and the target board address and lock number. It
 * maps all of this into an OpenChannel command.
 */
package com.syravio.temon_mainboard.core

/**
 * 出货上下文，可转换为 `OpenChannel` 指令。
 */
data class VendCommandContext(
    val channel: String,
    val chType: Int,
    val lightType: Int,
    val profileId: String? = null,
    /** 通道运行模式，默认 0。 */
    val runMode: Int = 0,
    /** 接线是否反向，默认 false。 */
    val reverseWiring: Boolean = false,
    /** 最大锁板容量，默认 0。 */
    val boardCapacity: Int = 0,
    val m102Config: M102HardwareConfig = M102HardwareConfig(),
    val adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
    val tcnConfig: TcnHardwareConfig = TcnHardwareConfig(),
    /** 单位“分”，可为 null。 */
    val priceCents: Long? = null,
    /** 支付类型代码，可为 null。 */
    val paymentType: Int? = null,
    /** 目标板地址，默认 1。 */
    val targetBoardAddress: Int = 1,
    /** 目标通道码，默认 0。 */
    val targetLockNo: Int = 0,
) {
    /**
     * Copies every field one-to-one into MainBoardCommand.OpenChannel except profileId, which the
     * command does not receive. Defaults such as runMode 0 and targetBoardAddress 1 pass through
     * unchanged.
     */
    fun toOpenChannelCommand(): MainBoardCommand.OpenChannel =
        MainBoardCommand.OpenChannel(
            channel = channel,
            chType = chType,
            lightType = lightType,
            runMode = runMode,
            reverseWiring = reverseWiring,
            boardCapacity = boardCapacity,
            m102Config = m102Config,
            adh815Config = adh815Config,
            tcnConfig = tcnConfig,
            priceCents = priceCents,
            paymentType = paymentType,
            targetBoardAddress = targetBoardAddress,
            targetLockNo = targetLockNo,
        )
}
