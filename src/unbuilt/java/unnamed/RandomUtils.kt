package unnamed

public fun emptyRangeMessage(from: Any, until: Any): String =
    "Random range is empty: [$from, $until)."

public fun checkRangeNotEmpty(from: Int, until: Int) {
    // The range is half-open, so equal bounds are rejected.
    require(until > from) { emptyRangeMessage(from, until) }
}

/**
 * Returns `floor(log2(value))` for positive values.
 */
internal fun floorLog2(value: Int): Int {
    // For 8, 28 leading zeros give 3. For 0 the result is -1.
    return 31 - value.countLeadingZeroBits()
}


/**
 * Returns the [bitCount] most significant bits of this value, shifted down to the lowest bits;
 * returns 0 when [bitCount] is 0.
 * [bitCount] must be in `0..32` range.
 */
internal fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount shr 31)
