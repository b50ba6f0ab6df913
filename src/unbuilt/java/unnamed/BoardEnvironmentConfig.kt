/*
 * A Serializable holder of three optional board environment settings, all null by default.
 */
package unnamed

import java.io.Serializable

data class BoardEnvironmentConfig(
    var onboardTempConfig: RequestSource? = null,
    var thermostatControl: ThermostatControlConfig? = null,
    var lightControl: LightControlConfig? = null
) : Serializable
