/*
 * Parses strings into Int or Long in a given radix, returning null instead of throwing for empty
 * input, a lone or unknown sign, a bad digit or an out-of-range value. Both parsers build the
 * number as a negative value, because the negative range holds one more magnitude than the
 * positive, and negate it at the end unless a minus sign was read. Overflow is caught before each
 * multiply and subtract by comparing against bounds. The radix-less overloads use base 10.
 */
package unnamed

import kotlin.SinceKotlin

@SinceKotlin("1.1")
fun String.toIntOrNull(): Int? = toIntOrNull(10)

@SinceKotlin("1.1")
fun String.toIntOrNull(radix: Int): Int? {
    checkRadix(radix)
    
    val length = length
    if (length == 0) return null
    
    var index = 0
    val isNegative: Boolean
    val limit: Int
    
    val firstChar = this[0]
    if (firstChar < '0') { // Possible leading sign
        if (length == 1) return null // String with a sign only is invalid
        index++
        if (firstChar == '-') {
            isNegative = true
            // Negatives may reach Int.MIN_VALUE; positives stop at -Int.MAX_VALUE because the
            // result is negated at the end.
            limit = Int.MIN_VALUE
        } else if (firstChar == '+') {
            isNegative = false
            limit = -Int.MAX_VALUE
        } else {
            // Any other character below '0', such as a space or '.', rejects the string;
            // characters at or above '0' go straight to digit parsing.
            return null
        }
    } else {
        isNegative = false
        limit = -Int.MAX_VALUE
    }
    
    // Bound valid for the largest radix; narrowed to limit / radix once the value drops below it
    val limitForMaxRadix = -Int.MAX_VALUE / 36
    var multmin = limitForMaxRadix
    var result = 0
    while (index < length) {
        val digit = digitOf(this[index], radix)
        if (digit < 0) return null
        if (result < multmin) {
            // Once multmin has been narrowed, falling below it means the next multiply would
            // overflow.
            if (multmin != limitForMaxRadix) {
                return null
            } else {
                multmin = limit / radix
                if (result < multmin) return null
            }
        }
        result *= radix
        // Tests result - digit < limit without overflow, since limit + digit stays in range; e.g.
        // "2147483648" reaches -2147483640, below -2147483647 + 8, so null, while "-2147483648"
        // has limit MIN_VALUE and yields -2147483648.
        if (result < limit + digit) return null
        result -= digit
        
        index++
    }
    
    return if (isNegative) result else -result
}

@SinceKotlin("1.1")
fun String.toLongOrNull(): Long? = toLongOrNull(10)

@SinceKotlin("1.1")
fun String.toLongOrNull(radix: Int): Long? {
    checkRadix(radix)
    
    val length = length
    if (length == 0) return null
    
    var index = 0
    val isNegative: Boolean
    val limit: Long
    
    val firstChar = this[0]
    if (firstChar < '0') { // Possible leading sign
        if (length == 1) return null // String with a sign only is invalid
        index++
        if (firstChar == '-') {
            isNegative = true
            limit = Long.MIN_VALUE
        } else if (firstChar == '+') {
            isNegative = false
            limit = -Long.MAX_VALUE
        } else {
            return null
        }
    } else {
        isNegative = false
        limit = -Long.MAX_VALUE
    }
    
    // Bound valid for the largest radix; narrowed to limit / radix once the value drops below it
    val limitForMaxRadix = -Long.MAX_VALUE / 36
    var multmin = limitForMaxRadix
    var result = 0L
    while (index < length) {
        val digit = digitOf(this[index], radix)
        if (digit < 0) return null
        if (result < multmin) {
            if (multmin != limitForMaxRadix) {
                return null
            } else {
                multmin = limit / radix
                if (result < multmin) return null
            }
        }
        result *= radix
        // Same check as the Int version: "9223372036854775808" is rejected here, while
        // "-9223372036854775808" yields Long.MIN_VALUE.
        if (result < limit + digit) return null
        result -= digit
        
        index++
    }
    
    return if (isNegative) result else -result
}
