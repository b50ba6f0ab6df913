package com.syravio.temon_mainboard.core

import java.io.Serializable

/**
 * 环控模块配置汇总。
 *
 * 作用：
 * 1. 统一承接环控相关的三类子配置：
 *    - 温湿度显示；
 *    - 恒温恒湿；
 *    - 灯光控制。
 */
data class BoardEnvironmentConfig(
    // 温湿度显示配置。
    var onboardTempConfig: OnboardTempConfig? = null,
    // 恒温恒湿配置。
    var thermostatControl: ThermostatControlConfig? = null,
    // 灯光控制配置。
    var lightControl: LightControlConfig? = null
) : Serializable
