package com.syravio.temon_mainboard.boards.easy_touch.protocol

/** 指令当前状态，除 IDLE 与 RUNNING 外均为终态。 */
enum class EasyTouchCommandState {
    /**
     * IDLE is also the default state of EasyTouchCommandProgress.
     */
    IDLE,
    RUNNING,
    SUCCESS,
    NAK,
    TIMEOUT,
    CANCELLED,
}
