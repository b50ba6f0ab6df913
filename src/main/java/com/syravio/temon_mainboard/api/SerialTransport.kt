package com.syravio.temon_mainboard.api

import kotlinx.coroutines.flow.Flow

/** Transport abstraction over serial ports. */
interface SerialTransport {

    /** Stream of frames received on open ports. */
    val frames: Flow<SerialFrame>

    /**
     * Open [port] at [baudRate].
     * @param sendIntervalMs minimum inter-send interval for the backend, or
     *        [USE_DEFAULT_SEND_INTERVAL] to keep the backend's own default.
     * @return [OPEN_OK] on success, else a non-zero failure code.
     */
    suspend fun open(port: String, baudRate: Int, sendIntervalMs: Long = USE_DEFAULT_SEND_INTERVAL): Int

    /** Send raw [bytes] on [port]. Returns `true` on success, `false` otherwise. */
    suspend fun send(port: String, bytes: ByteArray): Boolean

    suspend fun close(port: String)

    /** Names of the currently available ports. */
    fun availablePorts(): List<String>

    /**
     * The sentinel is negative so it cannot collide with a real interval of zero or more
     * milliseconds. Treat any result other than OPEN_OK as failure, not one specific code.
     */
    companion object {
        /** [open] completed normally. */
        const val OPEN_OK = 0

        /**
         * Sentinel for [open]'s sendIntervalMs: do not apply a per-send
         * pacing override; use the transport's own default interval.
         */
        const val USE_DEFAULT_SEND_INTERVAL = -1L
    }
}
