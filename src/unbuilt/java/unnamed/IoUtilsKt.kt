package unnamed

import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.net.URL

/**
 * Reads this reader content into the given [out] writer.
 *
 * This function does not close any of the reader or the writer.
 */
internal fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    // The loop ends when read returns a negative count. The writer is not flushed, and the total
    // character count is returned.
    var charsCopied: Long = 0
        val buffer: CharArray = CharArray(bufferSize)
        var chars = read(buffer)
        while (chars >= 0) {
            out.write(buffer, 0, chars)
            charsCopied += chars
            chars = read(buffer)
        }
        return charsCopied
}

/**
 * Reads the entire content of this URL as a byte array.
 *
 * The stream is closed when this extension finishes executing, either normally or exceptionally.
 */
internal fun URL.readBytes(): ByteArray = openStream().use { it.readBytes() }

/**
 * Reads the entire content of this reader as a String. The reader itself is not closed.
 */
internal fun Reader.readText(): String {
    // Buffers the whole content in memory before returning it.
    val sb = StringWriter()
    copyTo(sb)
    return sb.toString()
}
