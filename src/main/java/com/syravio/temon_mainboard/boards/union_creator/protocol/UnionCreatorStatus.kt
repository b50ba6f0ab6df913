/*
 * Holds one decoded controller status and sorts its state code: 5 is success, 2–4 are running, and
 * three hex ranges are failures; parseStatus drops any other code.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

data class UnionCreatorStatus(
    val state: Int,
    val channel: Int,
    val temperature: Int,
    val doorClosed: Boolean,
    val gate: GateState
) {
    val isSuccess: Boolean get() = state == STATE_VEND_COMPLETE
    val isFailure: Boolean get() = state in FAILURE_STATES
    val isRunning: Boolean get() = state in RUNNING_STATES

    enum class GateState { OPEN, CLOSED, MOVING }

    companion object {
        const val STATE_VEND_COMPLETE = 5
        val RUNNING_STATES: Set<Int> = setOf(2, 3, 4)
        val FAILURE_STATES: Set<Int> = (0xD0..0xD6).toSet() + (0xE0..0xE8).toSet() + (0xF0..0xF3).toSet()
    }
}
