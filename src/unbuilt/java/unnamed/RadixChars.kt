/*
 * Character helpers built on java.lang.Character. checkRadix returns its argument unchanged for 2
 * to 36 and throws IllegalArgumentException otherwise.
 */
package unnamed

@PublishedApi
internal fun checkRadix(radix: Int): Int {
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
    return radix
}

internal fun digitOf(char: Char, radix: Int): Int = Character.digit(char.code, radix)

internal fun Char.isWhitespaceOrSpace(): Boolean =
        Character.isWhitespace(this) || Character.isSpaceChar(this)
