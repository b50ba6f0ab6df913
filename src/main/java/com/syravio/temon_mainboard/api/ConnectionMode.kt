/*
 * Two connection modes, AUTO and MANUAL, with no behaviour attached here.
 */
package com.syravio.temon_mainboard.api

enum class ConnectionMode {
    AUTO,
    MANUAL,
}
