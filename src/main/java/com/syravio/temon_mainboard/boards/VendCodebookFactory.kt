/*
 * Builds a BoardVendCodebook from a short description: failure code pairs, success codes (0 by
 * default), the required running codes, and an unknown-code policy that defaults to waiting for
 * the timeout. vendorFailureMappings expands bare codes into pairs for vendCodebook.
 */
package com.syravio.temon_mainboard.boards

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.UnknownVendCodePolicy

/**
 * If the same code appears more than once, toMap keeps the last pair.
 */
fun vendCodebook(
    vararg failureMappings: Pair<Int, VendErrorCode>,
    successCodes: Set<Int> = setOf(0),
    runningCodes: Set<Int>,
    unknownPolicy: UnknownVendCodePolicy = UnknownVendCodePolicy.WAIT_FOR_TIMEOUT,
): BoardVendCodebook = BoardVendCodebook(
    successCodes = successCodes,
    runningCodes = runningCodes,
    failureMappings = failureMappings.toMap(),
    unknownPolicy = unknownPolicy,
)

/**
 * For example, vendorFailureMappings(3, 5) maps 3 and 5 to BOARD_REPORTED_FAILURE; spread the
 * result into vendCodebook with *.
 */
fun vendorFailureMappings(vararg codes: Int): Array<Pair<Int, VendErrorCode>> =
    codes.map { it to VendErrorCode.BOARD_REPORTED_FAILURE }.toTypedArray()
