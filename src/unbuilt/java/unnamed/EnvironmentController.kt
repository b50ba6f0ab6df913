/*
 * Drives the climate and light switches of each cabinet on a vending board from a stored
 * environment config. applyConfig stores the config, clears per-cabinet memory, switches outputs
 * off and starts a 20-second loop that re-applies lights and requests readings. Readings handed to
 * onTemperature and onHumidity then pick and run a cooling, heating or finish action per cabinet.
 * Maps keyed by cabinet address hold timers and last-sent states, so starts are staged over
 * several readings and repeats are skipped. applyConfig, tickBoard, onTemperature, onHumidity and
 * setPaused share this instance's lock.
 */
package unnamed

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
 * By default nowMillis is a monotonic millisecond clock (System.nanoTime / 1,000,000), so only
 * differences between its values matter and wall-clock changes do not disturb the timers.
 */
class EnvironmentController(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    // Stays null until applyConfig succeeds, and the tick and reading handlers return early while
    // it is null.
    private var config: BoardEnvironmentConfig? = null
    private var paused: Boolean = false
    private var tickJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The last-state caches are written only after a SENT reply, so a failed command is retried on
    // the next tick or reading.
    private val lastLightState = mutableMapOf<Int, Boolean>()
    private val lastAction = mutableMapOf<Int, ThermalPhase>()
    private val coolingPrepareStartedAt = mutableMapOf<Int, Long>()
    private val heatingPrepareStartedAt = mutableMapOf<Int, Long>()
    private val compressorStartedAt = mutableMapOf<Int, Long>()
    private val forcedRestUntil = mutableMapOf<Int, Long>()
    private val heaterStarted = mutableSetOf<Int>()
    private val glassHeatingState = mutableMapOf<Int, Boolean>()

    @Synchronized
    fun applyConfig(board: VendingBoard, value: BoardEnvironmentConfig): VendStatus {
        // A board reporting zero or fewer cabinets is treated as having one.
        val cabinetCount = board.deviceInfo().cabinetConfig().cabinetCount().coerceAtLeast(1)
        // A config without thermostat control is rejected before anything is stored or sent, so
        // the previous config and loop stay in force.
        val thermostat = value.thermostatControl?.fillCabinetRange(cabinetCount) ?: return VendStatus.INVALID_ARGUMENT
        config = value.copy(
            thermostatControl = thermostat,
            lightControl = value.lightControl?.clampAddresses(cabinetCount)
        )
        // Clearing the caches makes applyLights resend every light and restarts all prepare
        // timers.
        resetState()
        var status = applyLights(board)
        for (cabinet in thermostat.cabinets) {
            // Each cabinet starts with all outputs off, but glass heating is left alone when
            // humidity control will drive it.
            status = status.combine(setOutputs(board, cabinet.address, cabinet.isHumidityControlEnabled))
            // Only enabled COOLING or HEATING cabinets get an immediate reading request instead of
            // waiting for the first tick.
            if (cabinet.isEnabled && cabinet.mode.name in setOf("COOLING", "HEATING")) {
                status = status.combine(board.requestTemperature(cabinet.address))
                if (cabinet.isHumidityControlEnabled) status = status.combine(board.requestHumidity(cabinet.address))
            }
        }
        startTicking(board)
        return status
    }

    fun startTicking(board: VendingBoard) {
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first tick runs 20 seconds after start, and
                // cancellation during the delay ends the loop because it lies outside the try.
                delay(TICK_INTERVAL_MS)
                try {
                    tickBoard(board)
                } catch (error: Throwable) {
                    AppLog.error(TAG, "Environment tick failed: ${error.javaClass.simpleName}")
                }
            }
        }
    }

    @Synchronized
    private fun tickBoard(board: VendingBoard) {
        if (paused) return
        applyLights(board)
        val cabinets = config?.thermostatControl?.cabinets?.filter { it.isEnabled } ?: return
        cabinets.forEach { cabinet ->
            board.requestTemperature(cabinet.address)
            if (cabinet.isHumidityControlEnabled) board.requestHumidity(cabinet.address)
        }
    }

    @Synchronized
    fun onTemperature(board: VendingBoard, temperature: DeviceTemperature) {
        if (paused) return
        val thermostat = config?.thermostatControl ?: return
        val minutes = minutesOfDay()
        // Every configured cabinet is checked, enabled or not, and cabinets with no valid value in
        // this report are skipped.
        for (cabinet in thermostat.cabinets) {
            val reading = readTemperature(temperature, cabinet.address) ?: continue
            runAction(board, cabinet, ScheduleEvaluator.evaluateMode(cabinet, reading, minutes))
        }
    }

    @Synchronized
    fun onHumidity(board: VendingBoard, humidity: SensorReading) {
        if (paused) return
        val thermostat = config?.thermostatControl ?: return
        val cabinet = thermostat.cabinets.firstOrNull { it.address == humidity.address } ?: return
        if (!cabinet.isEnabled || !cabinet.isHumidityControlEnabled) return
        // A failed reading counts as no need to heat, so glass heating is switched off. Example:
        // threshold 70 gives heat at 72 and off at 65.
        val shouldHeat = humidity.isSuccess && humidity.humidity >= cabinet.humidityThreshold
        if (glassHeatingState[humidity.address] == shouldHeat) return
        if (setGlassHeating(board, humidity.address, shouldHeat) == VendStatus.SENT) {
            glassHeatingState[humidity.address] = shouldHeat
        }
    }

    @Synchronized
    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun runAction(board: VendingBoard, cabinet: CabinetThermostatConfig, action: ThermalPhase) {
        if (action == ThermalPhase.NONE) return
        // FINISH switches outputs off only once in a row, while COOLING and HEATING run again on
        // every reading because their start is staged over time.
        if (action == ThermalPhase.FINISH && lastAction[cabinet.address] == ThermalPhase.FINISH) return
        val status = when (action) {
            ThermalPhase.COOLING -> startCooling(board, cabinet)
            ThermalPhase.HEATING -> startHeating(board, cabinet)
            ThermalPhase.FINISH -> {
                // Dropping the timers and any rest period makes the next cooling or heating start
                // with a fresh prepare phase.
                clearAddressState(cabinet.address)
                setOutputs(board, cabinet.address, cabinet.isHumidityControlEnabled)
            }

            ThermalPhase.NONE -> VendStatus.SENT
        }
        if (status == VendStatus.SENT) lastAction[cabinet.address] = action
    }

    // Steps a cabinet through rest, prepare, compressor run and forced stop, one call per reading.
    // Example with prepare 60000, max run 3600000 and rest 600000: a call at t=0 runs only the
    // fan, and a call at t>=60000 starts the compressor. A call at t>=3660000 switches outputs
    // off, and the cabinet then rests until 4260000 before prepare begins again. A max run of zero
    // or less disables the limit.
    fun startCooling(board: VendingBoard, cabinet: CabinetThermostatConfig): VendStatus {
        val address = cabinet.address
        val policy = config?.thermostatControl?.runtimePolicy ?: return VendStatus.START_FAILED
        val now = nowMillis()
        val pauseUntil = forcedRestUntil[address] ?: 0L
        if (pauseUntil > now) return stopCooling(board, address)
        val startedAt = compressorStartedAt[address]
        if (startedAt != null) {
            if (policy.compressorMaxRunMillis > 0L && now - startedAt >= policy.compressorMaxRunMillis) {
                compressorStartedAt.remove(address)
                coolingPrepareStartedAt.remove(address)
                forcedRestUntil[address] = now + policy.compressorForceRestMillis
                setOutputs(board, address, cabinet.isHumidityControlEnabled)
                return stopCooling(board, address)
            }
            return VendStatus.SENT
        }
        // The prepare timer starts at the first call and is kept until the compressor starts.
        val prepareStartedAt = coolingPrepareStartedAt.getOrPut(address) { now }
        if (now - prepareStartedAt < policy.coolingPrepareMillis) {
            return stopCooling(board, address)
        }
        setOutput(board, address, SWITCH_HEATER, false)
        var status = setOutput(board, address, SWITCH_FAN, true)
        if (status != VendStatus.SENT) return status
        status = status.combine(setOutput(board, address, SWITCH_COMPRESSOR, true))
        if (status == VendStatus.SENT) {
            coolingPrepareStartedAt.remove(address)
            compressorStartedAt[address] = now
            if (!cabinet.isHumidityControlEnabled) setGlassHeating(board, address, true)
        }
        return status
    }

    // Every call before heatingPrepareMillis has passed holds the compressor off and runs the fan,
    // and the first call after that also turns the heater on. Later calls send nothing until
    // FINISH clears heaterStarted.
    fun startHeating(board: VendingBoard, cabinet: CabinetThermostatConfig): VendStatus {
        val address = cabinet.address
        if (heaterStarted.contains(address)) return VendStatus.SENT
        val policy = config?.thermostatControl?.runtimePolicy ?: return VendStatus.START_FAILED
        val now = nowMillis()
        val prepareStartedAt = heatingPrepareStartedAt.getOrPut(address) { now }
        val elapsed = now - prepareStartedAt
        val minimum = policy.heatingPrepareMillis
        setOutput(board, address, SWITCH_COMPRESSOR, false)
        if (elapsed < minimum) return setOutput(board, address, SWITCH_FAN, true)
        var status = setOutput(board, address, SWITCH_FAN, true)
        if (status != VendStatus.SENT) return status
        status = status.combine(setOutput(board, address, SWITCH_HEATER, true))
        if (status == VendStatus.SENT) {
            heatingPrepareStartedAt.remove(address)
            heaterStarted.add(address)
        }
        return status
    }

    fun stopCooling(board: VendingBoard, address: Int): VendStatus {
        setOutput(board, address, SWITCH_HEATER, false)
        return setOutput(board, address, SWITCH_FAN, true)
    }

    fun applyLights(board: VendingBoard): VendStatus {
        // Without light config nothing is sent and the result counts as success.
        val lights = config?.lightControl ?: return VendStatus.SENT
        val desired = when (lights.mode) {
            LightMode.ALWAYS_ON -> true
            LightMode.ALWAYS_OFF -> false
            LightMode.SCHEDULED -> ScheduleEvaluator.isInAnyWindow(minutesOfDay(), lights.windows)
        }
        var status = VendStatus.SENT
        lights.addresses.forEach { address ->
            if (lastLightState[address] == desired) return@forEach
            val current = setOutput(board, address, SWITCH_LIGHT, desired)
            if (current == VendStatus.SENT) lastLightState[address] = desired
            status = status.combine(current)
        }
        return status
    }

    fun setOutput(board: VendingBoard, address: Int, switchNo: Int, enabled: Boolean): VendStatus =
        board.setSwitch(switchNo, if (enabled) 1 else 0, address)

    fun setOutputs(board: VendingBoard, address: Int, glassHeatingWillManage: Boolean): VendStatus {
        var status = VendStatus.SENT
        // Fan, compressor and heater are switched off in that order, then glass heating; a failure
        // does not stop the later commands, and the first failure is returned.
        val switches = mutableListOf(SWITCH_FAN, SWITCH_COMPRESSOR, SWITCH_HEATER)
        if (!glassHeatingWillManage) switches.add(SWITCH_GLASS_HEATING)
        for (switchNo in switches) status = status.combine(setOutput(board, address, switchNo, false))
        return status
    }

    fun setGlassHeating(board: VendingBoard, address: Int, enabled: Boolean): VendStatus =
        setOutput(board, address, SWITCH_GLASS_HEATING, enabled)

    fun resetState() {
        lastLightState.clear()
        lastAction.clear()
        coolingPrepareStartedAt.clear()
        heatingPrepareStartedAt.clear()
        compressorStartedAt.clear()
        forcedRestUntil.clear()
        heaterStarted.clear()
        glassHeatingState.clear()
    }

    // Only the thermal timers and the heater flag are cleared, while the action, light and glass
    // heating caches stay.
    fun clearAddressState(address: Int) {
        coolingPrepareStartedAt.remove(address)
        heatingPrepareStartedAt.remove(address)
        compressorStartedAt.remove(address)
        forcedRestUntil.remove(address)
        heaterStarted.remove(address)
    }

    fun minutesOfDay(): Int {
        // Local minutes since midnight, from 0 to 1439; 13:45 gives 825.
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    }

    // Readings of -99 or lower are treated as invalid.
    fun readTemperature(temp: DeviceTemperature, address: Int): Int? {
        // A report from source 1 to 3 belongs to that cabinet alone and prefers its reported value
        // over temperature1, while any other source carries one value per address 1 to 3. Example:
        // source 2 with no reported value yields temperature1 for cabinet 2 and null for cabinets
        // 1 and 3.
        if (temp.sourceAddress() in 1..3) {
            if (temp.sourceAddress() != address) return null
            val selected = temp.reportedTemperature() ?: temp.temperature1()
            return selected.takeIf { it > -99 }
        }
        return when (address) {
            1 -> temp.temperature1()
            2 -> temp.temperature2()
            3 -> temp.temperature3()
            else -> null
        }?.takeIf { it > -99 }
    }

    // Keeps the first failure: SENT.combine(X) gives X, and any other status stays as it is.
    fun VendStatus.combine(next: VendStatus): VendStatus = if (this == VendStatus.SENT) next else this

    fun stop() {
        tickJob?.cancel()
        // After the scope is cancelled, later startTicking calls launch jobs that never run, so
        // the controller cannot tick again.
        scope.cancel()
    }

    private companion object {
        const val TAG = "EnvironmentRuntime"
        const val TICK_INTERVAL_MS = 20_000L
        const val SWITCH_FAN = 0
        const val SWITCH_COMPRESSOR = 1
        const val SWITCH_GLASS_HEATING = 2
        const val SWITCH_LIGHT = 3
        const val SWITCH_HEATER = 4
    }
}
