/*
 * Declares four response modes as plain constants with no behaviour.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class ResponseMode {
    NONE,
    ACK,
    POLL_UNTIL_COMPLETE,
    STREAM_STATE
}
