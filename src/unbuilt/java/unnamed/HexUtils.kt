/*
 * Turns a byte range into uppercase hex, two digits per byte: {0x0A, -1} gives "0AFF".
 */
package unnamed

object HexUtils {
    fun toHex(data: ByteArray, offset: Int, length: Int): String {
        return data
            .copyOfRange(offset, length + offset)
            .joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xFF) }
    }
}
