/*
 * Immutable serial settings for a board, with optional driver and display identifiers; every field
 * has a default.
 */
package unnamed

data class BoardSerialConfig(
    val driverId: String? = null,
    val displayName: String? = null,
    override val port: String? = null,
    override val baudRate: Int = 0,
    override val encrypted: Boolean = false,
) : SerialDevice
