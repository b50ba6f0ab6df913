/*
 * Immutable outcome of a connection attempt; only success and message must be supplied.
 */
package unnamed

data class ConnectionResult(
    val success: Boolean,
    val errorCode: String? = null,
    val message: String,
    val boardConfig: MainBoardInstallation? = null,
    val activePort: String? = null
)
