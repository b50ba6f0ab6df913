/*
 * Drives each cabinet's fan, compressor, heater, glass heating and light switches on a MainBoard
 * from temperature and humidity readings. apply must run first: it stores a configuration trimmed
 * to the active cabinet count, wipes cached state, switches every cabinet off and restarts two
 * polling loops that refresh lights and request readings from the board. Readings passed to
 * onTemperature and onHumidity choose the schedule-active settings per cabinet and advance staged
 * counters before the compressor or heater opens. All switching goes through one cache of output
 * states, and the public handlers and the polled light refresh share the instance lock.
 */
package com.syravio.temon_mainboard.workflow

import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.LightControlMode
import com.syravio.temon_mainboard.core.M102CabinetConfig
import com.syravio.temon_mainboard.core.M102EnvironmentConfig
import com.syravio.temon_mainboard.core.M102ThermostatControl
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.ThermostatAction
import com.syravio.temon_mainboard.core.ThermostatMode
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * nowMillis defaults to a monotonic clock from System.nanoTime, so compressor run and rest windows
 * ignore wall-clock changes, while minuteOfDay reads local time as 0 to 1439 for schedule windows.
 */
class M102EnvironmentRuntime(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val coolingStartCount: Int = COMPRESSOR_START_CONFIRM_COUNT,
    private val minuteOfDay: () -> Int = {
        Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
    },
) {
    // SupervisorJob keeps a failure in one polling loop from cancelling the other.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickJob: Job? = null
    private var humidityJob: Job? = null
    // Null until apply runs; both reading handlers return early while it is null.
    private var config: M102EnvironmentConfig? = null
    // Volatile because the polling coroutines read it without taking the lock.
    @Volatile private var paused = false
    private val lastLightState = mutableMapOf<Int, Boolean>()
    // Per-address counts of cooling or heating readings seen after the fan was already open; they
    // gate compressor and heater starts.
    private val coolingCount = mutableMapOf<Int, Int>()
    private val heatingCount = mutableMapOf<Int, Int>()
    // Start time of a running compressor, and the end of the enforced rest after a long run;
    // resetCabinet keeps the rest entry, so finishing a cabinet does not end its rest.
    private val compressorStartedAt = mutableMapOf<Int, Long>()
    private val forcedRestUntil = mutableMapOf<Int, Long>()
    // Last state successfully sent per address and switch number; a missing key means unknown, so
    // the next switch call always sends.
    private val outputState = mutableMapOf<Pair<Int, Int>, Boolean>()
    // Settings last used per address, compared on each reading to notice a schedule moving to
    // another group.
    private val lastEffectiveCabinet = mutableMapOf<Int, M102CabinetConfig>()
    private var cabinetCount = 1

    @Synchronized
    fun apply(board: MainBoard, value: M102EnvironmentConfig, activeCabinetCount: Int = 1): BoardCommandResult {
        val maxCabinetAddress = board.profile.extraConfigSpec.maxCabinetAddress.coerceAtLeast(1)
        // Zero when no configuration existed, so the shutdown loop below then covers only the new
        // count.
        val oldCabinetCount = if (config == null) 0 else cabinetCount
        cabinetCount = activeCabinetCount.coerceIn(1, maxCabinetAddress)
        // Cabinets above the active count are dropped from every group; with 2 active cabinets an
        // address-3 entry is discarded.
        val thermostatControl = value.thermostatControl.let { control ->
            control.copy(groups = control.groups.map { group ->
                group.copy(cabinets = group.cabinets.filter { it.address <= cabinetCount })
            })
        }
        config = value.copy(thermostatControl = thermostatControl, lightControl = value.lightControl)
        // Rest windows still running for addresses that remain active survive the reset, so
        // reapplying a configuration cannot shorten a compressor's rest.
        val activeRestUntil = forcedRestUntil.filterKeys { it <= cabinetCount && (forcedRestUntil[it] ?: 0L) > nowMillis() }
        resetState()
        forcedRestUntil.putAll(activeRestUntil)
        var result = applyLight(board)
        // Covers addresses up to the larger of the old and new counts, so going from 3 cabinets to
        // 2 still switches off cabinet 3; unconfigured addresses also get glass heating off.
        val turnOffAddresses = allCabinets(thermostatControl).associateBy { it.address }.let { configured ->
            (1..maxOf(oldCabinetCount, cabinetCount)).map { address ->
                address to (configured[address]?.humidityControlEnabled ?: false)
            }
        }
        // outputState was just cleared, so every switch here sends a real command.
        for ((address, humidityEnabled) in turnOffAddresses) {
            result = result.firstFailure(finish(board, address, humidityEnabled))
        }
        startPolling(board)
        return result
    }

    @Synchronized
    fun onTemperature(board: MainBoard, temperature: ComDataBean.Temp) {
        if (paused) return
        val thermostatControl = config?.thermostatControl ?: return
        val maxCabinetAddress = board.profile.extraConfigSpec.maxCabinetAddress.coerceAtLeast(1)
        val activeByAddress = effectiveCabinets(thermostatControl, minuteOfDay()).associateBy { it.address }
        // A reading tagged with an in-range cabinet that no enabled group covers at this minute
        // shuts that cabinet down once, only if it had settings before; addresses outside the
        // range fall through to the loop.
        val invalidActiveAddress = temperature.address.takeIf { it in 1..maxCabinetAddress && it <= cabinetCount && it !in activeByAddress }
        if (invalidActiveAddress != null) {
            lastEffectiveCabinet.remove(invalidActiveAddress)?.let { config ->
                resetCabinet(invalidActiveAddress)
                finish(board, invalidActiveAddress, config.humidityControlEnabled)
            }
            return
        }
        for (cabinet in activeByAddress.values) {
            val current = temperatureForAddress(temperature, cabinet.address, maxCabinetAddress) ?: continue
            // When the settings object changes, outputs and counters from the previous settings
            // are cleared before the new ones act.
            if (lastEffectiveCabinet[cabinet.address] != cabinet) {
                val previous = lastEffectiveCabinet[cabinet.address]
                if (previous != null) {
                    resetCabinet(cabinet.address)
                    finish(board, cabinet.address, previous.humidityControlEnabled)
                }
                lastEffectiveCabinet[cabinet.address] = cabinet
            }
            applyAction(board, cabinet, when (cabinet.mode) {
                // Any reading above target cools; at or below target everything stops.
                ThermostatMode.COOLING -> when {
                    current > cabinet.targetTemp -> ThermostatAction.COOLING
                    current <= cabinet.targetTemp -> ThermostatAction.FINISH
                    else -> ThermostatAction.NONE
                }
                // Heating uses a 4-degree band: with target 20, readings of 16 or less heat, 20 or
                // more finish, and 17 to 19 leave outputs unchanged.
                ThermostatMode.HEATING -> when {
                    current <= cabinet.targetTemp - 4 -> ThermostatAction.HEATING
                    current >= cabinet.targetTemp -> ThermostatAction.FINISH
                    else -> ThermostatAction.NONE
                }
                else -> ThermostatAction.FINISH
            })
        }
    }

    @Synchronized
    fun onHumidity(board: MainBoard, humidity: ComDataBean.Humidity) {
        if (paused) return
        val thermostatControl = config?.thermostatControl ?: return
        // Looks across all configured cabinets, ignoring group enablement and schedule windows.
        val cabinet = allCabinets(thermostatControl).firstOrNull { it.address == humidity.address } ?: return
        if (!cabinet.humidityControlEnabled) return
        // A failed read turns glass heating off rather than keeping the last decision.
        if (!humidity.success) {
            setGlassHeating(board, humidity.address, false)
            return
        }
        val shouldHeat = humidity.humidity >= cabinet.humidityThreshold
        if (outputState[humidity.address to SWITCH_GLASS_HEATING] != shouldHeat) {
            setGlassHeating(board, humidity.address, shouldHeat)
        }
    }

    // The scope is cancelled as well, so a later apply launches loops that never run.
    fun release() {
        tickJob?.cancel()
        humidityJob?.cancel()
        scope.cancel()
    }

    // Pausing only stops reading handling and polling; outputs keep their last state.
    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    private fun applyAction(board: MainBoard, cabinet: M102CabinetConfig, action: ThermostatAction) =
        when (action) {
            ThermostatAction.COOLING -> startCooling(board, cabinet)
            ThermostatAction.HEATING -> startHeating(board, cabinet)
            ThermostatAction.FINISH -> {
                resetCabinet(cabinet.address)
                finish(board, cabinet.address, cabinet.humidityControlEnabled)
            }
            ThermostatAction.NONE -> BoardCommandResult.SENT
        }

    private fun startCooling(board: MainBoard, cabinet: M102CabinetConfig): BoardCommandResult {
        val address = cabinet.address
        val now = nowMillis()
        // During forced rest only the fan runs and the heater stays off; the compressor is not
        // started.
        if ((forcedRestUntil[address] ?: 0L) > now) return prepareCooling(board, address)
        compressorStartedAt[address]?.let {
            // After 120 minutes of compressor run every output is shut, a 15-minute rest begins
            // and the fan reopens; coolingCount was cleared at start, so the count restarts after
            // the rest.
            if (now - it >= COMPRESSOR_MAX_RUN_MS) {
                compressorStartedAt.remove(address)
                forcedRestUntil[address] = now + COMPRESSOR_REST_MS
                finish(board, address, cabinet.humidityControlEnabled)
                return prepareCooling(board, address)
            }
            return BoardCommandResult.SENT
        }
        // Captured before prepareCooling so the reading that first opens the fan is not counted.
        val alreadyOpen = outputState[address to SWITCH_FAN] == true
        val prepared = prepareCooling(board, address)
        if (prepared != BoardCommandResult.SENT || !alreadyOpen) return prepared
        coolingCount[address] = (coolingCount[address] ?: 0) + 1
        // The count must exceed the threshold: with 30, the fan opens on the first cooling reading
        // and the compressor starts on the 32nd; with compressorDelayEnabled false the threshold
        // is 6, so the 8th reading starts it.
        if (coolingCount[address]!! <= if (config?.compressorDelayEnabled == false) SHORT_COOLING_START_COUNT else coolingStartCount) return BoardCommandResult.SENT
        return switch(board, address, SWITCH_COMPRESSOR, true).also {
            if (it == BoardCommandResult.SENT) {
                compressorStartedAt[address] = now
                coolingCount.remove(address)
                // Without humidity control, glass heating follows the compressor; with it,
                // onHumidity owns that switch.
                if (!cabinet.humidityControlEnabled) setGlassHeating(board, address, true)
            }
        }
    }

    private fun startHeating(board: MainBoard, cabinet: M102CabinetConfig): BoardCommandResult {
        val address = cabinet.address
        // Heating forces the compressor off, and glass heating too unless humidity control owns
        // it.
        switch(board, address, SWITCH_COMPRESSOR, false)
        if (!cabinet.humidityControlEnabled) switch(board, address, SWITCH_GLASS_HEATING, false)
        val alreadyOpen = outputState[address to SWITCH_FAN] == true
        val firstStage = switch(board, address, SWITCH_FAN, true)
        // Returning once the heater is on stops the count from growing.
        if (firstStage != BoardCommandResult.SENT || !alreadyOpen || outputState[address to SWITCH_HEATER] == true) return firstStage
        heatingCount[address] = (heatingCount[address] ?: 0) + 1
        // With threshold 12, the fan opens on the first heating reading and the heater on the
        // 14th.
        if (heatingCount[address]!! <= HEATING_START_COUNT) return BoardCommandResult.SENT
        return switch(board, address, SWITCH_HEATER, true).also {
            if (it == BoardCommandResult.SENT) heatingCount.remove(address)
        }
    }

    private fun prepareCooling(board: MainBoard, address: Int): BoardCommandResult {
        switch(board, address, SWITCH_HEATER, false)
        return switch(board, address, SWITCH_FAN, true)
    }

    // Every switch is attempted even after a failure; the first failure is returned.
    private fun finish(board: MainBoard, address: Int, humidityEnabled: Boolean): BoardCommandResult {
        var result = switch(board, address, SWITCH_FAN, false)
        result = result.firstFailure(switch(board, address, SWITCH_COMPRESSOR, false))
        result = result.firstFailure(switch(board, address, SWITCH_HEATER, false))
        if (!humidityEnabled) {
            result = result.firstFailure(setGlassHeating(board, address, false))
        }
        return result
    }

    private fun resetCabinet(address: Int) {
        coolingCount.remove(address)
        heatingCount.remove(address)
        compressorStartedAt.remove(address)
    }

    // Clearing outputState makes every following switch call resend its command.
    private fun resetState() {
        lastLightState.clear()
        coolingCount.clear()
        heatingCount.clear()
        compressorStartedAt.clear()
        forcedRestUntil.clear()
        outputState.clear()
        lastEffectiveCabinet.clear()
    }

    // Keeps the earliest non-SENT result while later commands still run.
    private fun BoardCommandResult.firstFailure(next: BoardCommandResult): BoardCommandResult =
        if (this == BoardCommandResult.SENT) next else this

    // For a duplicated address the first entry in group list order wins.
    private fun allCabinets(control: M102ThermostatControl): List<M102CabinetConfig> =
        control.groups.flatMap { it.cabinets }.groupBy { it.address }.values.map { it.first() }

    // Readings at or below -99 and the probe's invalid marker are discarded.
    private fun temperatureForAddress(temperature: ComDataBean.Temp, address: Int, maxCabinetAddress: Int): Int? {
        // A reading tagged with a cabinet address answers only that address, preferring
        // cabinetTemp over tmp1; any other tag maps tmp1, tmp2 and tmp3 to cabinets 1, 2 and 3.
        if (temperature.address in 1..maxCabinetAddress) return if (temperature.address == address) {
            (temperature.cabinetTemp ?: temperature.tmp1).takeIf { it > -99 && it != INVALID_PROBE_TEMPERATURE }
        } else null
        return when (address) {
            1 -> temperature.tmp1
            2 -> temperature.tmp2
            3 -> temperature.tmp3
            else -> null
        }?.takeIf { it > -99 && it != INVALID_PROBE_TEMPERATURE }
    }

    private fun humidityAddresses(): List<Int> {
        return allCabinets(config?.thermostatControl ?: return emptyList()).filter { it.humidityControlEnabled }.map { it.address }
    }

    private fun configuredAddresses(): List<Int> = (1..cabinetCount).toList()

    // Sorting by index lets the lowest-index enabled group whose window holds the minute decide a
    // shared address.
    private fun effectiveCabinets(control: M102ThermostatControl, minute: Int): List<M102CabinetConfig> =
        control.groups
            .sortedBy { it.index }
            .filter { it.enabled && it.window.contains(minute) }
            .flatMap { it.cabinets }
            .groupBy { it.address }
            .values
            .map { it.first() }

    // Cancels earlier loops first, so repeated apply calls leave one pair running.
    private fun startPolling(board: MainBoard) {
        tickJob?.cancel()
        humidityJob?.cancel()
        tickJob = scope.launch {
            delay(1_000L)
            while (isActive) {
                if (!paused) {
                    // The lock is needed because applyLight changes maps the handlers also use.
                    synchronized(this@M102EnvironmentRuntime) { applyLight(board) }
                    configuredAddresses().forEach { board.readTemp(it) }
                }
                delay(10_000L)
            }
        }
        humidityJob = scope.launch {
            delay(1_000L)
            while (isActive) {
                // Reads are spaced 3 seconds apart, so a cycle with 2 humidity cabinets takes
                // about 6 seconds plus the 60-second wait.
                if (!paused) humidityAddresses().forEach { address ->
                    board.readHumidity(address)
                    delay(3_000L)
                }
                delay(60_000L)
            }
        }
    }

    // Only a SENT result updates the cache, so a failed command is retried on the next call.
    private fun switch(board: MainBoard, address: Int, switchNumber: Int, open: Boolean): BoardCommandResult {
        val key = address to switchNumber
        if (outputState[key] == open) return BoardCommandResult.SENT
        return board.openSwitch(switchNumber, if (open) 1 else 0, address).also {
            if (it == BoardCommandResult.SENT) outputState[key] = open
        }
    }

    private fun applyLight(board: MainBoard): BoardCommandResult {
        val control = config?.lightControl ?: return BoardCommandResult.SENT
        val minute = minuteOfDay()
        val shouldOpen = when (control.mode) {
            LightControlMode.ALWAYS_ON -> true
            LightControlMode.ALWAYS_OFF -> false
            LightControlMode.SCHEDULED -> control.schedules.any { it.enabled && it.window.contains(minute) }
        }
        var result = BoardCommandResult.SENT
        for (address in 1..cabinetCount) {
            // A failed switch leaves lastLightState unchanged, so the next 10-second tick retries
            // it.
            if (lastLightState[address] != shouldOpen) {
                val next = switch(board, address, SWITCH_LIGHT, shouldOpen)
                if (next == BoardCommandResult.SENT) {
                    lastLightState[address] = shouldOpen
                }
                result = result.firstFailure(next)
            }
        }
        return result
    }

    private fun setGlassHeating(board: MainBoard, address: Int, open: Boolean): BoardCommandResult =
        switch(board, address, SWITCH_GLASS_HEATING, open)

    // Switch numbers select outputs on the board for each cabinet address.
    private companion object {
        const val SWITCH_FAN = 0
        const val SWITCH_HEATER = 4
        const val SWITCH_COMPRESSOR = 1
        const val SWITCH_GLASS_HEATING = 2
        const val SWITCH_LIGHT = 3
        const val COOLING_START_COUNT = 30
        const val COMPRESSOR_START_CONFIRM_COUNT = COOLING_START_COUNT
        const val HEATING_START_COUNT = 12
        const val SHORT_COOLING_START_COUNT = 6
        const val INVALID_PROBE_TEMPERATURE = -52
        const val COMPRESSOR_MAX_RUN_MS = 120 * 60_000L
        const val COMPRESSOR_REST_MS = 15 * 60_000L
    }
}
