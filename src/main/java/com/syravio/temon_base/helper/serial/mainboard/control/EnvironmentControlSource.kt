/*
 * Enumerates the two environment control sources: MAIN_BOARD and EXTERNAL_TEMP_BOARD.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

enum class EnvironmentControlSource {
    MAIN_BOARD,
    EXTERNAL_TEMP_BOARD
}
