/*
 * Pairs a driver ID and board connection with settings JSON, which is empty by default, and
 * optional environment JSON that defaults to null.
 */
package unnamed

import com.google.gson.JsonObject

data class MainBoardInstallation(
    val driverId: String,
    val connection: BoardConnection,
    val settings: JsonObject = JsonObject(),
    val environment: JsonObject? = null
)
