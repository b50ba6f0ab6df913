/*
 * Builds a validation board profile by finding a matching registry definition and copying its id,
 * display name, default baud rate and receive port roles.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

/** 硬件验证用板子配置，由主板注册表派生。 */
data class HardwareValidationBoardProfile(
    val profileId: String,
    val displayName: String,
    val baudRate: Int,
    val receivePortRoles: Set<PortRole>
) {
    companion object {
        fun forProfileId(profileId: String): HardwareValidationBoardProfile? {
            // The input id goes through canonicalProfileId before comparison with stored registry
            // ids; no match returns null.
            val definition = BoardRegistry.hardwareValidationProfiles
                .firstOrNull { it.id == BoardRegistry.canonicalProfileId(profileId) }
                ?: return null
            return HardwareValidationBoardProfile(
                profileId = definition.id,
                displayName = definition.displayName,
                baudRate = definition.defaultBaudRate,
                receivePortRoles = definition.receivePortRoles
            )
        }
    }
}
