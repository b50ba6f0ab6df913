/*
 * Reports the outcome of applying an update: how many configs were stored, which sends failed, and
 * the sanitized configs actually used, with null for those skipped.
 */
package com.syravio.temon_base.helper.serial.mainboard

import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig

data class BoardExtraConfigApplyResult(
    val appliedCount: Int,
    val failedItems: List<String>,
    val onboardTempConfig: OnboardTempConfig? = null,
    val easyTouchEnvironmentConfig: EasyTouchEnvironmentConfig? = null,
    val lightControlConfig: LightControlConfig? = null,
    val thermostatControlConfig: ThermostatControlConfig? = null
) {
    val hasAppliedConfig: Boolean get() = appliedCount > 0
    /**
     * Also true when nothing was applied, so callers need hasAppliedConfig to tell a real success
     * from an empty run.
     */
    val success: Boolean get() = failedItems.isEmpty()
}
