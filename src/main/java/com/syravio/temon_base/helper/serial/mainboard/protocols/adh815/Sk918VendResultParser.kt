/*
 * Picks which Adh815Parser spring parser decodes a vend reply, based on the channel, board
 * capacity and run mode in the vend context.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

/**
 * SK918 落货应答解析器。
 *
 * 在锁柜号段内的货道按锁应答结果码解析（低位完成码视作成功），
 * 其余货道按普通落货结果解析。
 */
internal object Sk918VendResultParser {
    private const val DEFAULT_BOARD_CAPACITY = 100

    /**
     * 这些运行模式下仅 61~100 号货道按锁应答结果码判定；运行模式 2 下 1~100 号货道全部按锁应答判定。
     */
    private val hybridLockModes = setOf(1, 4, 5, 6, 7)

    private fun usesLockResultCodes(context: VendCommandContext): Boolean {
        // A blank, non-numeric, zero or negative channel never uses lock result codes.
        val target = context.channel.trim().toIntOrNull()?.takeIf { it > 0 } ?: return false
        val drawer = context.boardCapacity.takeIf { it > 0 } ?: DEFAULT_BOARD_CAPACITY
        // Maps the channel into its drawer. Channel 165 with capacity 100 gives (164 % 100) + 1 =
        // 65, which run mode 1 treats as a lock channel.
        val drawerChannel = ((target - 1) % drawer) + 1
        return when (context.runMode) {
            2 -> drawerChannel in 1..100
            in hybridLockModes -> drawerChannel in 61..100
            else -> false
        }
    }

    fun parse(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return if (usesLockResultCodes(context)) {
            Adh815Parser.parseSpringWithCompletedLowCodesAsSuccess(hexData)
        } else {
            Adh815Parser.parseSpring(hexData)
        }
    }
}
