/*
 * Adapts a MainBoardProtocol into a string predicate that passes each hex string to its
 * isValidPassiveFrame check.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.core.MainBoardProtocol

private class CandidatePassiveFrameCheck(
    private val protocol: MainBoardProtocol
) : (String) -> Boolean {
    override fun invoke(hex: String): Boolean = protocol.isValidPassiveFrame(hex)
}
