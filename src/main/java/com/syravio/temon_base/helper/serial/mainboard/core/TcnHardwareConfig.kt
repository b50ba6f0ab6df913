/*
 * Serializable hardware options for one board type, holding a single ship-check flag.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import java.io.Serializable

data class TcnHardwareConfig(
    var shipCheck: Boolean = false
) : Serializable {

    fun isValid(): Boolean {
        // sanitized() copies shipCheck unchanged, so the two objects compare equal here.
        return this == sanitized()
    }

    fun sanitized(): TcnHardwareConfig {
        return copy(shipCheck = shipCheck)
    }

    companion object {
        /**
         * A null config becomes the default, with shipCheck false.
         */
        fun sanitized(config: TcnHardwareConfig?): TcnHardwareConfig {
            return (config ?: TcnHardwareConfig()).sanitized()
        }
    }
}
