/*
 * Models a vend's reported stages as a closed hierarchy: accepted, running with an optional
 * message and protocol code, succeeded with pickup-lock details, or failed with a failure value.
 */
package com.syravio.temon_mainboard.api

import com.syravio.temon_base.model.vend.VendFailure

sealed class VendEvent {
    object Accepted : VendEvent()

    data class Running(
        val message: String? = null,
        val protocolCode: Int? = null,
    ) : VendEvent()

    data class Success(
        val code: Int = 0,
        val pickupLockEnabled: Boolean = false,
        val pickupLockSwitchIndex: Int = 0,
    ) : VendEvent()

    data class Failed(
        val failure: VendFailure,
    ) : VendEvent()
}
