/*
 * Chooses an environment control adapter and a temperature setting spec from a board profile's
 * extra config.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import com.syravio.temon_base.helper.serial.mainboard.core.BoardProfile
import com.syravio.temon_base.helper.serial.mainboard.core.TemperatureSettingSpec

object EnvironmentControlAdapterRegistry {
    fun adapterFor(
        profile: BoardProfile?,
        executor: EnvironmentCommandExecutor
    ): EnvironmentControlAdapter? {
        // Only the ACTIVE_RELAY_THERMOSTAT spec yields an adapter; a null profile, a null extra
        // config or any other spec returns null.
        return when (profile?.extraConfigSpec?.temperature) {
            TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT -> {
                // Reaching this branch means the profile and extraConfigSpec were non-null, so
                // these !! cannot throw.
                val maxCabinet = profile!!.extraConfigSpec!!.maxCabinetAddress
                M102EnvironmentControlAdapter(executor, maxCabinet)
            }
            else -> null
        }
    }

    fun settingSpecFor(profile: BoardProfile?): TemperatureSettingSpec {
        return profile?.extraConfigSpec?.temperature ?: TemperatureSettingSpec.UNSUPPORTED
    }
}
