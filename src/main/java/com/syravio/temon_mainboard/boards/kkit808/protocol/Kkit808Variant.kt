/*
 * Two protocol variants, each pairing a driver ID string with its display name.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

enum class Kkit808Variant(
    /** 驱动 ID。 */
    internal val driverId: String,
    /** 展示名称。 */
    internal val displayName: String,
) {
    /** 加密协议。 */
    ENCRYPTED("kkit808", "Kkit808（加密）"),

    /** 普通协议。 */
    PLAIN("kkit808_plain", "Kkit808（普通）"),
}
