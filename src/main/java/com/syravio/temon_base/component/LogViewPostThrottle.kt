/*
 * Limits how many posts are granted within a fixed time window and how many granted posts can be
 * pending before their release; every state change runs under the instance monitor.
 */
package com.syravio.temon_base.component

internal class LogViewPostThrottle(
    private val windowMs: Long,
    private val maxPerWindow: Int,
    private val maxPendingPosts: Int = Int.MAX_VALUE
) {
    private var windowStart = 0L
    private var count = 0
    private var pendingPosts = 0

    @Synchronized
    fun tryAcquire(now: Long): Boolean {
        // A clock that moves backwards also starts a fresh window, so the count cannot stay stuck
        // at its limit.
        if (now - windowStart >= windowMs || now < windowStart) {
            windowStart = now
            count = 0
        }
        if (count >= maxPerWindow || pendingPosts >= maxPendingPosts) {
            return false
        }
        count++
        pendingPosts++
        return true
    }

    @Synchronized
    fun release() {
        // Pending slots are freed only here, never by a window reset.
        if (pendingPosts > 0) pendingPosts--
    }
}
