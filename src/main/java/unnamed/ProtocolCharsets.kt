package unnamed

import java.nio.charset.Charset

/**
 * Text charset of the HuiE board frames (MCU version text and order codes, which the command
 * builder sends as ASCII digit codes).
 */
object ProtocolCharsets {
    val charset: Charset = Charsets.US_ASCII
}
