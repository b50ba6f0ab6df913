/*
 * Carries the extra settings a caller wants applied. A null field leaves that setting untouched,
 * since the applier only processes non-null configs that the board spec supports.
 */
package com.syravio.temon_base.helper.serial.mainboard

import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig

data class BoardExtraConfigUpdate(
    val onboardTempConfig: OnboardTempConfig? = null,
    val easyTouchEnvironmentConfig: EasyTouchEnvironmentConfig? = null,
    val lightControlConfig: LightControlConfig? = null,
    val thermostatControlConfig: ThermostatControlConfig? = null
)
