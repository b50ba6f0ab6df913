/*
 * Holds a hex string and its byte values; fifthByte reads index four.
 */
package unnamed

data class HexFrame(
    val hex: String,
    val bytes: IntArray,
) {
    fun fifthByte(): Int = bytes[4]

    override fun toString(): String = "HuiEFrame(hex=$hex, bytes=${bytes.contentToString()})"
}
