/*
 * Wraps the controller's handleRuntimeEvent as a function value for use as a BoardEvent callback.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.BoardEvent

internal class RuntimeEventHandler(
    private val receiver: MainBoardController,
) : (BoardEvent) -> Unit {
    override fun invoke(event: BoardEvent) {
        receiver.handleRuntimeEvent(event)
    }
}
