/*
 * Keeps an integer only within 1..255 inclusive, returning null otherwise.
 */
package unnamed

fun Int.validChannelOrNull(): Int? {
    return if (this >= 1 && this <= 255) this else null
}
