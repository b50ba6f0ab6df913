/*
 * Converts a Calendar's time of day to minutes since midnight; for example, 13:05 gives 785.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.util.Calendar

fun Calendar.minuteOfDay(): Int {
    return get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
}
