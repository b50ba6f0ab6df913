/*
 * Chooses whether a built command frame is sent in its plain form or with a salted CRC.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102

enum class M102CrcMode {
    PLAIN,
    SALTED
}
