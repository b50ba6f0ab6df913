package com.syravio.temon_mainboard.boards.hyghyg.protocol

/** A decoded frame: source byte, command byte, payload and the frame's hex. */
data class HyghygFrame(val direction: Int, val command: Int, val data: ByteArray, val hex: String, val route: Int? = null)
