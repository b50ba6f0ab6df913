package com.syravio.temon_mainboard.core

/**
 * Keeps only 1..255; for example, 0 and 256 both give null.
 */
fun Int.validBoardCapacityOrNull(): Int? {
    return takeIf { it in 1..255 }
}
