/*
 * Driver id plus connection; each instance gets its own empty settings JsonObject by default, and
 * environment defaults to null.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject

data class MainBoardInstallation(
    val driverId: String,
    val connection: BoardConnection,
    val settings: JsonObject = JsonObject(),
    val environment: JsonObject? = null
)
