/*
 * Holds one command's progress: its id, state, confirmed frames out of totalFrames, and message;
 * isTerminal is true for every state except IDLE and RUNNING.
 */
package com.syravio.temon_mainboard.boards.easy_touch.protocol

data class EasyTouchCommandProgress(
    val commandId: Long = 0,
    val state: EasyTouchCommandState = EasyTouchCommandState.IDLE,
    val confirmedFrames: Int = 0,
    val totalFrames: Int = 0,
    val message: String = "",
) {
    val isTerminal: Boolean
        get() = state != EasyTouchCommandState.IDLE && state != EasyTouchCommandState.RUNNING
}
