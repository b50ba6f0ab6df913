/*
 * Holds board settings that are checked at construction; require throws IllegalArgumentException
 * for any count, type, infrared mode or action time outside its range.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

data class Xj112aConfig(
    val boardCount: Int = 1,
    val controlTypes: List<Int> = List(4) { 0 },
    val infraredMode: Int = 0,
    val actionTime: Int = 100
) {
    init {
        require(boardCount in 1..4)
        require(controlTypes.size >= boardCount && controlTypes.all { it in 0..5 })
        require(infraredMode in 0..2 && actionTime in 0..100)
    }
}
