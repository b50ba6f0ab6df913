/*
 * Pairs a clock time with a one-byte encoding of each field, where the real value sits in the low
 * bits and extra bits sit above it. now() packs those extra bits in, and decode() masks them off
 * again to recover the real fields.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import java.util.Calendar

data class XjSmartStamp(
    val realHour: Int,
    val realMinute: Int,
    val realSecond: Int,
    val encodedHour: Int,
    val encodedMinute: Int,
    val encodedSecond: Int,
) {
    /**
     * The real sum is at most 23+59+59=141, so this is always 255 minus the sum. For example,
     * 13+30+45=88 gives 167.
     */
    val xorMask: Int
        get() = (realHour + realMinute + realSecond).inv() and 0xff

    companion object {
        /**
         * The clamps keep every field below 256: (6 shl 5)+23 is 215 and (2 shl 6)+59 is 187. For
         * example, hour 13 with randomHour 3 encodes as 96+13=109.
         */
        fun now(
            randomHour: Int = 1,
            randomMinute: Int = 1,
            randomSecond: Int = 1
        ): XjSmartStamp {
            val calendar = Calendar.getInstance()
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            // The random values fill the bits above the real time fields.
            return XjSmartStamp(
                realHour = hour,
                realMinute = minute,
                realSecond = second,
                encodedHour = ((randomHour.coerceIn(1, 6) shl 5) + hour) and 0xff,
                encodedMinute = ((randomMinute.coerceIn(1, 2) shl 6) + minute) and 0xff,
                encodedSecond = ((randomSecond.coerceIn(1, 2) shl 6) + second) and 0xff,
            )
        }

        /**
         * Hours keep five low bits and minutes and seconds keep six, so 109 decodes back to hour
         * 13.
         */
        fun decode(
            encodedHour: Int,
            encodedMinute: Int,
            encodedSecond: Int
        ): XjSmartStamp {
            return XjSmartStamp(
                realHour = encodedHour and 0x1F,
                realMinute = encodedMinute and 0x3F,
                realSecond = encodedSecond and 0x3F,
                encodedHour = encodedHour and 0xFF,
                encodedMinute = encodedMinute and 0xFF,
                encodedSecond = encodedSecond and 0xFF,
            )
        }
    }
}
