package unnamed

import kotlin.SinceKotlin

/**
 * Clears the content of this string builder, making it empty, and returns this builder.
 */
@SinceKotlin("1.3")
public inline fun StringBuilder.clear(): StringBuilder = apply { setLength(0) }
