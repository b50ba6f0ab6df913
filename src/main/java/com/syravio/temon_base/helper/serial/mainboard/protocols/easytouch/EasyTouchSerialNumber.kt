/*
 * Produces frame serials: next() draws random values whose low two bits carry the type and never
 * repeats one, while fromOrderNo() reads a serial from an order number's digits.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch

import java.util.LinkedHashSet
import java.util.Random

/** 易通触控帧号：低两位标记类型（VMC/TTO），也可由订单号中的数字推导。 */
object EasyTouchSerialNumber {
    const val TYPE_VMC = 0
    const val TYPE_TTO = 1
    private const val TYPE_MASK = -4
    private const val MAX_SERIAL = 999_999
    private val random = Random()
    private val usedSerials = LinkedHashSet<Int>()

    /**
     * Keeps only the last six digits, so "A12-3456789" gives 456789; null or digit-free input
     * gives 0.
     */
    fun fromOrderNo(orderNo: String?): Int = orderNo.orEmpty()
        .filter(Char::isDigit)
        .takeLast(6)
        .toIntOrNull()
        ?: 0

    @Synchronized
    fun next(type: Int): Int {
        val serialType = type and TYPE_MASK.inv()
        repeat(100) {
            // Clears the low two bits, then sets the type: type 1 with draw 1003 gives 1000, then
            // 1001.
            val candidate = (random.nextInt(MAX_SERIAL) and TYPE_MASK) or serialType
            if (usedSerials.add(candidate)) {
                return candidate
            }
        }
        // Reached only when 100 draws in a row all hit serials already handed out.
        return -1
    }

    fun test(): Int = random.nextInt(MAX_SERIAL)
}
