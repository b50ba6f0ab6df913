/*
 * Serializable holder for a board's optional onboard temperature, light, thermostat, EasyTouch
 * environment and environment control source settings. schemaVersion defaults to 2, and every
 * settings field stays null until it is set.
 */
package com.syravio.temon_base.model.bean

import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlSource
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import java.io.Serializable

class BoardExtraSettingsSnapshot : Serializable {
    var schemaVersion: Int = 2
    var onboardTempConfig: OnboardTempConfig? = null
    var lightControlConfig: LightControlConfig? = null
    var thermostatControlConfig: ThermostatControlConfig? = null
    var easyTouchEnvironmentConfig: EasyTouchEnvironmentConfig? = null
    var environmentControlSource: EnvironmentControlSource? = null

    /**
     * Returns true only when all five settings fields are null. schemaVersion is not checked, so a
     * freshly created snapshot counts as empty.
     */
    fun isEmpty(): Boolean {
        return onboardTempConfig == null &&
            lightControlConfig == null &&
            thermostatControlConfig == null &&
            easyTouchEnvironmentConfig == null &&
            environmentControlSource == null
    }
}
