/*
 * Reports a connection attempt; only success and message are required, and every other detail
 * defaults to null.
 */
package com.syravio.temon_mainboard.api

data class ConnectionResult(
    val success: Boolean,
    val errorCode: String? = null,
    val message: String,
    val boardConfig: MainBoardInstallation? = null,
    val activePort: String? = null,
)
