/*
 * Formats hundredths as token plus a Double, e.g. 1234 gives "¥12.34".
 */
package unnamed

fun Long.formatAmount(token: String = "¥"): String {
    return token + this.toDouble() * 1.0 / 100
}
