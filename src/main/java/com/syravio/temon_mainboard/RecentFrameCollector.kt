/*
 * Appends serial frames to the controller's shared recentFrames deque, keeping a bounded history
 * of the latest arrivals.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import kotlinx.coroutines.flow.FlowCollector

internal class RecentFrameCollector(
    private val controller: MainBoardController,
) : FlowCollector<SerialFrame> {
    override suspend fun emit(value: SerialFrame) {
        // Keeps only the 16 most recent frames.
        synchronized(controller.recentFrames) {
            controller.recentFrames.addLast(value)
            // Example: the 17th frame makes the size 17, so one removal drops the oldest frame.
            while (controller.recentFrames.size > 16) {
                controller.recentFrames.removeFirst()
            }
        }
    }
}
