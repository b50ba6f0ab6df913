/*
 * Pairs the reply command code with the address byte that ackPlan expects echoed.
 */
package com.syravio.temon_mainboard.boards.aucma_legacy.protocol

data class LegacyAucmaExpectedReply(
    val command: Int,
    val address: Int
)
