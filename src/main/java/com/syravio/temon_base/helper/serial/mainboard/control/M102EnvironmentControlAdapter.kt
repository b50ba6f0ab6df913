/*
 * Turns thermostat, light and glass-heating requests into ordered relay commands and sensor reads
 * sent through an EnvironmentCommandExecutor. Every address is clamped to 1..maxCabinetAddress
 * before it reaches the executor. The start methods first switch off the opposing heat source,
 * then need the fan command to come back SENT before they engage the compressor or heater. The
 * prepare methods run only the fan, and finishThermostat switches the relays off again.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.TemperatureSettingSpec

class M102EnvironmentControlAdapter(
    private val executor: EnvironmentCommandExecutor,
    configuredMaxCabinetAddress: Int = 3
) : EnvironmentControlAdapter {
    override val settingSpec: TemperatureSettingSpec =
        TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT

    /**
     * The floor of 1 keeps the coerceIn range in sanitizedAddress non-empty, since coerceIn throws
     * when max is below min; a configured 0 becomes 1.
     */
    override val maxCabinetAddress: Int =
        configuredMaxCabinetAddress.coerceAtLeast(1)

    override fun startCooling(address: Int, humidityControlEnabled: Boolean): BoardCommandResult {
        val safeAddress = sanitizedAddress(address)
        // The heater-off result is ignored, so a failure here does not stop cooling from starting.
        switch(safeAddress, SWITCH_HEATER, false)
        val fanResult = switch(safeAddress, SWITCH_FAN, true)
        // If the fan did not start, the compressor is left alone and the fan's result is returned.
        if (fanResult != BoardCommandResult.SENT) return fanResult
        val compressorResult = switch(safeAddress, SWITCH_COMPRESSOR, true)
        // Glass heating is switched on only when humidity control is off and the compressor
        // command was SENT; its result then becomes the return value.
        if (compressorResult == BoardCommandResult.SENT && !humidityControlEnabled) {
            return setGlassHeating(safeAddress, true)
        }
        return compressorResult
    }

    override fun startHeating(address: Int): BoardCommandResult {
        val safeAddress = sanitizedAddress(address)
        switch(safeAddress, SWITCH_COMPRESSOR, false)
        val fanResult = switch(safeAddress, SWITCH_FAN, true)
        if (fanResult != BoardCommandResult.SENT) return fanResult
        return switch(safeAddress, SWITCH_HEATER, true)
    }

    override fun finishThermostat(address: Int, humidityControlEnabled: Boolean): BoardCommandResult {
        val safeAddress = sanitizedAddress(address)
        var lastResult: BoardCommandResult = BoardCommandResult.SENT
        val relaySwitches = mutableListOf(SWITCH_FAN, SWITCH_COMPRESSOR, SWITCH_HEATER)
        // Glass heating is switched off only in the case where startCooling switches it on.
        if (!humidityControlEnabled) relaySwitches.add(SWITCH_GLASS_HEATING)
        // Every switch is turned off; the first non-SENT result is reported.
        relaySwitches.forEach { switchIndex ->
            val result = switch(safeAddress, switchIndex, false)
            if (lastResult == BoardCommandResult.SENT) lastResult = result
        }
        return lastResult
    }

    /**
     * Clears the heater and runs only the fan, without engaging the compressor.
     */
    override fun prepareCooling(address: Int, humidityControlEnabled: Boolean): BoardCommandResult {
        val safeAddress = sanitizedAddress(address)
        switch(safeAddress, SWITCH_HEATER, false)
        return switch(safeAddress, SWITCH_FAN, true)
    }

    override fun prepareHeating(address: Int): BoardCommandResult {
        val safeAddress = sanitizedAddress(address)
        switch(safeAddress, SWITCH_COMPRESSOR, false)
        return switch(safeAddress, SWITCH_FAN, true)
    }

    override fun readTemperature(address: Int): BoardCommandResult {
        return executor.readTemp(sanitizedAddress(address))
    }

    override fun readHumidity(address: Int): BoardCommandResult {
        return executor.readHumidity(sanitizedAddress(address))
    }

    override fun setCabinetLight(address: Int, enabled: Boolean): BoardCommandResult {
        // The raw address is passed on because switch() clamps it itself.
        return switch(address, SWITCH_LIGHT, enabled)
    }

    override fun setGlassHeating(address: Int, enabled: Boolean): BoardCommandResult {
        return switch(address, SWITCH_GLASS_HEATING, enabled)
    }

    private fun switch(address: Int, switchIndex: Int, enabled: Boolean): BoardCommandResult {
        // A state of 1 means on and 0 means off.
        return executor.openSwitch(sanitizedAddress(address), switchIndex, if (enabled) 1 else 0)
    }

    /**
     * With a max of 3, address 0 becomes 1 and address 7 becomes 3.
     */
    private fun sanitizedAddress(address: Int): Int {
        return address.coerceIn(1, maxCabinetAddress)
    }

    /**
     * Relay indexes passed as the switch number to openSwitch.
     */
    companion object {
        const val SWITCH_FAN = 0
        const val SWITCH_COMPRESSOR = 1
        const val SWITCH_GLASS_HEATING = 2
        const val SWITCH_LIGHT = 3
        const val SWITCH_HEATER = 4
    }
}
