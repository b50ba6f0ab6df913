/*
 * Defines cabinet-level climate operations by address: reading sensors, lighting, heating, cooling
 * and finishing a thermostat cycle, along with the address limit and temperature setting spec.
 * Humidity reading and glass heating return UNSUPPORTED unless an implementation overrides them.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.TemperatureSettingSpec

interface EnvironmentControlAdapter {
    val maxCabinetAddress: Int
    val settingSpec: TemperatureSettingSpec

    fun readTemperature(address: Int): BoardCommandResult
    fun readHumidity(address: Int): BoardCommandResult = BoardCommandResult.UNSUPPORTED
    fun setGlassHeating(address: Int, enabled: Boolean): BoardCommandResult = BoardCommandResult.UNSUPPORTED
    fun setCabinetLight(address: Int, enabled: Boolean): BoardCommandResult
    fun startHeating(address: Int): BoardCommandResult
    fun startCooling(address: Int, humidityControlEnabled: Boolean = false): BoardCommandResult
    fun finishThermostat(address: Int, humidityControlEnabled: Boolean = false): BoardCommandResult

    /**
     * By default, preparing is the same call as starting, so an adapter without a separate
     * preparation step sends the start command directly.
     */
    fun prepareHeating(address: Int): BoardCommandResult = startHeating(address)
    fun prepareCooling(address: Int, humidityControlEnabled: Boolean = false): BoardCommandResult {
        return startCooling(address, humidityControlEnabled)
    }
}
