/*
 * A connection mode with an optional port and baud rate; connectLocked uses the port in both modes
 * and passes the baud rate through the definition's resolver.
 */
package com.syravio.temon_mainboard.api

data class BoardConnection(
    val mode: ConnectionMode,
    val port: String? = null,
    val baudRate: Int? = null,
)
