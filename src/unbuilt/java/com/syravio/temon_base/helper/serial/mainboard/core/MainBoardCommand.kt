package com.syravio.temon_base.helper.serial.mainboard.core

/**
 * Only 1..255 is kept. Zero, negative values and 256 or more all become null.
 */
fun Int.validBoardCapacityOrNull(): Int? {
    return takeIf { it in 1..255 }
}
