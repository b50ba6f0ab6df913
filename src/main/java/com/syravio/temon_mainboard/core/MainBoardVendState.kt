/*
 * States a vend can be in after its status frame is normalized.
 */
package com.syravio.temon_mainboard.core

enum class MainBoardVendState {
    SUCCESS,
    FAILED,
    RUNNING,
    UNKNOWN
}
