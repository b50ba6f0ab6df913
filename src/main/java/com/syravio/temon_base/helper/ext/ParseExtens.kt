package com.syravio.temon_base.helper.ext

/** 单位：分 */
fun Long.displayPrice(token: String = "¥") = token + this / 100.0

/**
 * 掩码
 *
 * @receiver String
 * @param visibleLength Int 剩余显示的
 * @return String 完成后的字符串
 */
fun String.mask(visibleLength: Int = 3): String {
    if (this.isEmpty()) return this
    // Zero or a negative length hides every character.
    if (visibleLength <= 0) {
        return "*".repeat(length)
    }
    if (visibleLength >= length) return this
    // For example, "abcdef".mask(3) gives "abc***".
    return substring(0, visibleLength) + "*".repeat(length - visibleLength)
}
