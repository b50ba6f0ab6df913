/*
 * Exposes parsing and default-value helpers as internal top-level functions, each passing its
 * arguments on unchanged and returning the delegate's result.
 */
package unnamed

// Top-level forwarders to ParseDefaults and ParseHelpers.

internal fun defaultInt(): Int = ParseDefaults.defaultInt()

/**
 * min and max are forwarded with the default; how they apply is left to ParseHelpers.
 */
internal fun parseIntOrDefault(value: String, defaultValue: Int, min: Int, max: Int): Int =
    ParseHelpers.parseIntOrDefault(value, defaultValue, min, max)

internal fun parseLongOrDefault(value: String, defaultValue: Long, min: Long, max: Long): Long =
    ParseHelpers.parseLongOrDefault(value, defaultValue, min, max)

internal fun findString(key: String): String? = ParseDefaults.findString(key)

internal fun parseBooleanOrDefault(value: String, defaultValue: Boolean): Boolean =
    ParseHelpers.parseBooleanOrDefault(value, defaultValue)

/**
 * value is nullable here, unlike the plain int and long variants; radix and defaultRadix are
 * passed along for ParseHelpers to interpret.
 */
internal fun parseIntWithRadix(
    value: String?,
    defaultValue: Int,
    min: Int,
    max: Int,
    radix: Int,
    defaultRadix: Any?
): Int = ParseHelpers.parseIntWithRadix(value, defaultValue, min, max, radix, defaultRadix)

internal fun parseLongWithRadix(
    value: String?,
    defaultValue: Long,
    min: Long,
    max: Long,
    radix: Int,
    defaultRadix: Any?
): Long = ParseHelpers.parseLongWithRadix(value, defaultValue, min, max, radix, defaultRadix)
