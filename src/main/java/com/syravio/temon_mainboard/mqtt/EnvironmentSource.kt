/*
 * Enum of environment sources; MAIN_BOARD is its only constant.
 */
package com.syravio.temon_mainboard.mqtt

enum class EnvironmentSource { MAIN_BOARD }
