/*
 * Compares two characters, optionally ignoring case.
 */
package unnamed

fun Char.equalsChar(other: Char, ignoreCase: Boolean): Boolean {
    if (this == other) return true
    if (!ignoreCase) return false

    val thisUppercase = this.uppercaseChar()
    val otherUppercase = other.uppercaseChar()

    // A second lowercase check catches characters whose uppercase forms differ but whose lowercase
    // forms match.
    return thisUppercase == otherUppercase ||
            thisUppercase.lowercaseChar() == otherUppercase.lowercaseChar()
}
