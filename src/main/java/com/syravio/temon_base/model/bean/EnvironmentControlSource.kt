/*
 * A two-value choice between the main board and an external temperature board.
 */
package com.syravio.temon_base.model.bean

/**
 * Temperature-control backend.
 */
enum class EnvironmentControlSource {
    MAIN_BOARD,
    EXTERNAL_TEMP_BOARD
}
