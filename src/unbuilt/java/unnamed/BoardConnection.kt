/*
 * Holds a run mode with an optional port name and an optional baud rate.
 */
package unnamed

data class BoardConnection(
    val mode: RunMode,
    val port: String?,
    val baudRate: Int?
)
