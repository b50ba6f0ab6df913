package com.syravio.temon_mainboard.boards.sk918.protocol

import com.syravio.temon_mainboard.core.VendCommandContext

object Sk918VendResultParser {
    private const val DEFAULT_BOARD_CAPACITY = 100

    /**
     * Whether the vend result for this channel carries lock result codes,
     * judged from the run mode and the channel's 1-based slot within its board.
     */
    internal fun usesLockResultCodes(context: VendCommandContext): Boolean {
        // A non-numeric, zero or negative channel never uses lock codes.
        val channelNo = context.channel.trim().toIntOrNull()
            ?.takeIf { it > 0 }
            ?: return false
        // A capacity of zero or less falls back to 100.
        val boardCapacity = context.boardCapacity.takeIf { it > 0 } ?: DEFAULT_BOARD_CAPACITY
        // 1-based slot within its board.
        val channelNo1BasedInBoard = ((channelNo - 1) % boardCapacity) + 1
        return when (context.runMode) {
            // Mode 2 covers slots 1 to 100, and hybrid modes cover 61 up to capacity. A capacity
            // below 61 never matches in hybrid modes.
            2 -> channelNo1BasedInBoard in 1..100
            in hybridLockModes -> channelNo1BasedInBoard in 61..boardCapacity
            else -> false
        }
    }

    private val hybridLockModes = setOf(1, 4, 5, 6, 7)
}
