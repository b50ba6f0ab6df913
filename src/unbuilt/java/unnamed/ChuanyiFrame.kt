/*
 * Holds one frame's direction, command code, payload bytes and hex text.
 */
package unnamed

data class ChuanyiFrame(
    val direction: Int,
    val command: Int,
    val data: ByteArray,
    val hex: String
)
