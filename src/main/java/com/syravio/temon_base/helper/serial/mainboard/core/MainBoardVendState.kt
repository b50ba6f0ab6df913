/*
 * Four outcomes the vend normalizer can assign to a vend.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class MainBoardVendState {
    SUCCESS,
    FAILED,
    RUNNING,
    UNKNOWN
}
