/*
 * Declares low-level board commands by address: reading temperature or humidity, and opening a
 * switch. Humidity reading defaults to UNSUPPORTED.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult

interface EnvironmentCommandExecutor {
    fun readTemp(address: Int): BoardCommandResult
    fun readHumidity(address: Int): BoardCommandResult = BoardCommandResult.UNSUPPORTED
    fun openSwitch(address: Int, switchIndex: Int, type: Int): BoardCommandResult
}
