/*
 * Carries a command result together with a set of integer addresses that defaults to empty.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.core.BoardCommandResult

data class XjSmartBoardIdWriteResult(
    val result: BoardCommandResult,
    val completedAddresses: Set<Int> = emptySet(),
)
