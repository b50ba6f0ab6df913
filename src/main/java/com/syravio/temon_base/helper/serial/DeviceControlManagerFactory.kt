/*
 * Supplies a fresh DeviceControlManager per call, passing the lookup function itself rather than a
 * resolved adapter.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.helper.serial.mainboard.control.DeviceControlManager

internal object DeviceControlManagerFactory : () -> DeviceControlManager {
    override fun invoke(): DeviceControlManager {
        return DeviceControlManager(EnvironmentControlAdapterLookup)
    }
}
