/*
 * Gathers the parameters of one vend request and maps them onto an open-channel main-board
 * command. Price, pay type and run mode default to zero, and each hardware config defaults to a
 * new default instance.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class VendCommandContext(
    val channel: String,
    val chType: Int,
    val lightType: Int,
    val price: Long = 0L,
    val payType: Int = 0,
    val orderNo: String? = null,
    val profileId: String? = null,
    val runMode: Int = 0,
    val reverseWiring: Boolean = false,
    val boardCapacity: Int = 0,
    val m102Config: M102HardwareConfig = M102HardwareConfig(),
    val adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
    val tcnConfig: TcnHardwareConfig = TcnHardwareConfig()
) {
    /**
     * Passes every field except profileId into the command, so profileId stays only on this
     * context.
     */
    fun toOpenChannelCommand(): MainBoardCommand.OpenChannel =
        MainBoardCommand.OpenChannel(
            channel = channel,
            chType = chType,
            lightType = lightType,
            price = price,
            payType = payType,
            orderNo = orderNo,
            runMode = runMode,
            reverseWiring = reverseWiring,
            boardCapacity = boardCapacity,
            m102Config = m102Config,
            adh815Config = adh815Config,
            tcnConfig = tcnConfig
        )
}
