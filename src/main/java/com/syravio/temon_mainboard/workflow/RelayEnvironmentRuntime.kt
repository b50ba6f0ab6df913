/*
 * Drives a board's lights, cooling, heating and glass heating from a BoardEnvironmentConfig. apply
 * sanitizes the config, clears all per-cabinet memory, switches every known cabinet off, requests
 * first readings and starts a repeating tick. Each tick rechecks the lights and requests new
 * readings. onTemperature and onHumidity take those readings, pick the cabinets active for the
 * current minute, and drive the fan, compressor, heater and glass-heating switches through
 * openSwitch. The public entry points and tick are synchronized on the instance, so the timing and
 * last-state maps are only touched by one thread at a time.
 */
package com.syravio.temon_mainboard.workflow

import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.BoardCommandResult.INVALID_ARGUMENT
import com.syravio.temon_mainboard.core.BoardCommandResult.SENT
import com.syravio.temon_mainboard.core.BoardCommandResult.START_FAILED
import com.syravio.temon_mainboard.core.BoardCommandResult.UNSUPPORTED
import com.syravio.temon_mainboard.core.BoardEnvironmentConfig
import com.syravio.temon_mainboard.core.CabinetThermostatConfig
import com.syravio.temon_mainboard.core.EnvironmentPolicies
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightControlMode
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.ThermostatAction
import com.syravio.temon_mainboard.core.ThermostatControlConfig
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
 * nowMillis is a monotonic millisecond clock used only to measure durations such as prepare, run
 * and rest times, while schedules use wall-clock minutes from minuteOfDay.
 */
class RelayEnvironmentRuntime(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {

    // The tick loop runs on Dispatchers.Default rather than on the caller's thread, which is why
    // tick and the public methods are synchronized.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var config: BoardEnvironmentConfig? = null
    private var tickJob: Job? = null
    private var paused = false
    private var tickCount = 0
    // Holds the light state last confirmed as SENT for each address; applyLight only sends a
    // command when the desired state differs, so clearing this map forces a resend.
    private val lastLightState = mutableMapOf<Int, Boolean>()
    // Holds the last thermostat action whose command returned SENT, and is used to decide whether
    // a FINISH is worth sending.
    private val lastAction = mutableMapOf<Int, ThermostatAction>()
    // Holds the time each address began its fan-only phase before the compressor starts.
    private val coolingPrepareStartedAt = mutableMapOf<Int, Long>()
    private val heatingPrepareStartedAt = mutableMapOf<Int, Long>()
    private val compressorStartedAt = mutableMapOf<Int, Long>()
    // Holds the time until which the compressor must stay off after it ran past its maximum run
    // time.
    private val forcedRestUntil = mutableMapOf<Int, Long>()
    private val heaterStarted = mutableSetOf<Int>()
    private val glassHeatingState = mutableMapOf<Int, Boolean>()
    // Holds the last effective cabinet config seen by onTemperature, including the board's
    // hysteresis override, so that a schedule or config change can be detected.
    private val lastEffectiveCabinet = mutableMapOf<Int, CabinetThermostatConfig>()

    @Synchronized
    fun apply(board: MainBoard, value: BoardEnvironmentConfig): BoardCommandResult {
        // The value is coerced to at least 1 so that the sanitize range 1..maxAddress is never
        // empty.
        val maxAddress = board.profile.extraConfigSpec.maxCabinetAddress.coerceAtLeast(1)
        val spec = board.profile.extraConfigSpec
        // A missing thermostat section is rejected before any state changes. On boards without
        // schedule groups, the groups are dropped and the result is sanitized again.
        val thermostat = value.thermostatControl
            ?.sanitized(maxAddress)
            ?.let { sanitized ->
                if (spec.supportsScheduleGroups) sanitized else sanitized.copy(groups = emptyList()).sanitized(maxAddress)
            }
            ?: return INVALID_ARGUMENT
        val nextConfig = value.copy(
            thermostatControl = thermostat,
            lightControl = value.lightControl?.sanitized(maxAddress),
        )
        this.config = nextConfig
        // Clearing the state after swapping the config makes every cabinet start with no timers,
        // and makes lights resend because lastLightState is empty.
        resetState()
        var result = applyLight(board)
        // Every known cabinet is switched off, including disabled ones, so the hardware matches
        // the freshly cleared state. Each result is merged so that the first non-SENT result is
        // kept.
        allCabinets(thermostat).forEach { cabinet ->
            result = result.merge(finish(board, cabinet.address, cabinet.humidityControlEnabled))
        }
        // Immediate readings are requested only for enabled cooling or heating cabinets. HEATING
        // cabinets are skipped when the board cannot heat.
        effectiveCabinets(thermostat, minuteOfDay())
            .filter {
                it.enabled &&
                    it.mode.name in setOf("COOLING", "HEATING") &&
                    (spec.supportsHeating || it.mode.name != "HEATING")
            }
            .forEach { cabinet ->
                result = result.merge(board.readTemp(cabinet.address))
                if (spec.supportsHumidity && cabinet.humidityControlEnabled) result = result.merge(board.readHumidity(cabinet.address))
            }
        // startTicks cancels any earlier loop, so repeated apply calls leave exactly one loop
        // running.
        startTicks(board)
        return result
    }

    @Synchronized
    fun applyLightOnly(board: MainBoard, light: LightControlConfig): BoardCommandResult {
        // Without a prior apply, a default config is used. Light state is not reset here, so only
        // addresses whose desired state differs are switched.
        val current = config ?: BoardEnvironmentConfig()
        config = current.copy(lightControl = light.sanitized(board.profile.extraConfigSpec.maxCabinetAddress.coerceAtLeast(1)))
        return applyLight(board)
    }

    @Synchronized
    fun onTemperature(board: MainBoard, temperature: ComDataBean.Temp) {
        if (paused) return
        val thermostat = config?.thermostatControl ?: return
        val minute = minuteOfDay()
        val maxAddress = board.profile.extraConfigSpec.maxCabinetAddress.coerceAtLeast(1)
        effectiveCabinets(thermostat, minute).forEach { rawCabinet ->
            val celsius = temperatureForAddress(temperature, rawCabinet.address, maxAddress) ?: return@forEach
            val hysteresis = board.profile.extraConfigSpec.thermostatHysteresisTemp
            // A board-level hysteresis value replaces the cabinet's own value, truncated by toInt.
            val cabinet = hysteresis?.let { rawCabinet.copy(hysteresisTemp = it.toInt()) } ?: rawCabinet
            // The whole effective config is compared. When a previously seen cabinet changes, its
            // timers are cleared and its outputs switched off. Its lastAction is also dropped, so
            // a following FINISH is suppressed. The first sighting of a cabinet is only recorded.
            if (lastEffectiveCabinet[rawCabinet.address] != cabinet) {
                if (lastEffectiveCabinet.containsKey(rawCabinet.address)) {
                    resetCabinetState(rawCabinet.address)
                    finish(board, rawCabinet.address, cabinet.humidityControlEnabled)
                    lastAction.remove(rawCabinet.address)
                }
                lastEffectiveCabinet[rawCabinet.address] = cabinet
            }
            applyAction(board, cabinet, EnvironmentPolicies.thermostat(cabinet, celsius, minute))
        }
    }

    @Synchronized
    fun onHumidity(board: MainBoard, humidity: ComDataBean.Humidity) {
        if (paused) return
        val thermostat = config?.thermostatControl ?: return
        // Cabinets outside any active schedule window come back disabled from effectiveCabinets,
        // so they stop at the enabled check below.
        val cabinet = effectiveCabinets(thermostat, minuteOfDay()).firstOrNull { it.address == humidity.address } ?: return
        if (!board.profile.extraConfigSpec.supportsHumidity) return
        if (!cabinet.enabled || !cabinet.humidityControlEnabled) return
        // A failed humidity read counts as below the threshold and turns glass heating off.
        val on = humidity.success && humidity.humidity >= cabinet.humidityThreshold
        if (glassHeatingState[humidity.address] == on) return
        // The new state is stored only on SENT, so a failed command is retried on the next
        // reading.
        if (setGlassHeating(board, humidity.address, on) == SENT) {
            glassHeatingState[humidity.address] = on
        }
    }

    @Synchronized
    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    // Once the scope is cancelled, later startTicks calls launch into a cancelled scope and no
    // loop runs again.
    fun release() {
        tickJob?.cancel()
        scope.cancel()
    }

    private fun startTicks(board: MainBoard) {
        tickJob?.cancel()
        // The first tick waits one full interval, because apply has already requested readings. A
        // failing tick is logged by exception class only, and the loop keeps going.
        tickJob = scope.launch {
            while (isActive) {
                delay(TICK_INTERVAL_MS)
                try {
                    tick(board)
                } catch (t: Throwable) {
                    BoardLog.e(TAG, "Environment tick failed: ${t.javaClass.simpleName}")
                }
            }
        }
    }

    @Synchronized
    private fun tick(board: MainBoard) {
        if (paused) return
        tickCount++
        applyLight(board)
        val thermostat = config?.thermostatControl ?: return
        // Readings are requested for every enabled entry from allCabinets, regardless of schedule
        // windows. With a divisor of 1, humidity is read on every tick.
        allCabinets(thermostat).filter { it.enabled }.forEach { cabinet ->
            board.readTemp(cabinet.address)
            if (board.profile.extraConfigSpec.supportsHumidity && cabinet.humidityControlEnabled && tickCount % HUMIDITY_TICK_DIVISOR == 0) {
                board.readHumidity(cabinet.address)
            }
        }
    }

    private fun applyLight(board: MainBoard): BoardCommandResult {
        val current = config ?: return SENT
        val light = current.lightControl ?: return SENT
        val desired = when (light.mode) {
            LightControlMode.ALWAYS_ON -> true
            LightControlMode.ALWAYS_OFF -> false
            LightControlMode.SCHEDULED -> EnvironmentPolicies.active(minuteOfDay(), light.windows)
        }
        var result: BoardCommandResult = SENT
        light.addresses.forEach { address ->
            if (lastLightState[address] != desired) {
                val switched = switch_(board, address, SWITCH_LIGHT, desired)
                if (switched == SENT) lastLightState[address] = desired
                result = result.merge(switched)
            }
        }
        return result
    }

    private fun applyAction(board: MainBoard, cabinet: CabinetThermostatConfig, action: ThermostatAction) {
        if (action == ThermostatAction.NONE) return
        // FINISH is only sent when another action was previously applied to this cabinet
        if (action == ThermostatAction.FINISH && !(lastAction.containsKey(cabinet.address) && lastAction[cabinet.address] != ThermostatAction.FINISH)) return
        val result = when (action) {
            ThermostatAction.COOLING -> startCooling(board, cabinet)
            ThermostatAction.HEATING -> startHeating(board, cabinet)
            ThermostatAction.FINISH -> {
                // The forced-rest deadline survives the reset, so a stop followed by a new COOLING
                // request still honors the compressor rest.
                val restUntil = forcedRestUntil[cabinet.address]
                resetCabinetState(cabinet.address)
                restUntil?.let { forcedRestUntil[cabinet.address] = it }
                finish(board, cabinet.address, cabinet.humidityControlEnabled)
            }
            ThermostatAction.NONE -> SENT
        }
        // COOLING returns SENT even while it is only preparing, so lastAction becomes COOLING
        // before the compressor runs.
        if (result == SENT) lastAction[cabinet.address] = action
    }

    private fun startCooling(board: MainBoard, cabinet: CabinetThermostatConfig): BoardCommandResult {
        val policy = config?.thermostatControl?.runtimePolicy ?: return START_FAILED
        val address = cabinet.address
        val now = nowMillis()
        // During forced rest, only the fan runs.
        if ((forcedRestUntil[address] ?: 0L) > now) {
            return prepareCooling(board, address)
        }
        // While the compressor runs, this checks its maximum run time. For example, with a maximum
        // run of 3_600_000, a rest of 600_000 and a start at 0, a call at 3_600_000 sets rest
        // until 4_200_000, switches all off, then restarts the fan. Otherwise it returns SENT
        // without resending.
        compressorStartedAt[address]?.let { startedAt ->
            if (policy.compressorMaxRunMillis > 0 && now - startedAt >= policy.compressorMaxRunMillis) {
                compressorStartedAt.remove(address)
                coolingPrepareStartedAt.remove(address)
                forcedRestUntil[address] = now + policy.compressorForceRestMillis
                finish(board, address, cabinet.humidityControlEnabled)
                return prepareCooling(board, address)
            }
            return SENT
        }
        // The first call records the start of preparation, and the fan runs alone until
        // coolingPrepareMillis has elapsed.
        val prepareStartedAt = coolingPrepareStartedAt.getOrPut(address) { now }
        if (now - prepareStartedAt < policy.coolingPrepareMillis) {
            return prepareCooling(board, address)
        }
        if (board.profile.extraConfigSpec.supportsHeating) {
            switch_(board, address, SWITCH_HEATER, false)
        }
        // The fan is switched on before the compressor. If either fails, the preparation timestamp
        // stays in place, so the next reading retries without waiting again.
        val fan = switch_(board, address, SWITCH_FAN, true)
        if (fan != SENT) return fan
        val compressor = switch_(board, address, SWITCH_COMPRESSOR, true)
        if (compressor != SENT) return compressor
        coolingPrepareStartedAt.remove(address)
        compressorStartedAt[address] = now
        // Without humidity control, glass heating follows the compressor. With humidity control,
        // onHumidity decides it.
        if (!cabinet.humidityControlEnabled) setGlassHeating(board, address, true)
        return SENT
    }

    private fun startHeating(board: MainBoard, cabinet: CabinetThermostatConfig): BoardCommandResult {
        if (!board.profile.extraConfigSpec.supportsHeating) return UNSUPPORTED
        val address = cabinet.address
        // Once the heater is on, later HEATING actions send nothing until the cabinet state is
        // reset.
        if (address in heaterStarted) return SENT
        val policy = config?.thermostatControl?.runtimePolicy ?: return START_FAILED
        val now = nowMillis()
        val prepareStartedAt = heatingPrepareStartedAt.getOrPut(address) { now }
        val elapsed = now - prepareStartedAt
        val totalPrepare = policy.heatingPrepareMillis
        // The compressor is forced off on every call, and its result is ignored.
        switch_(board, address, SWITCH_COMPRESSOR, false)
        // For example, with heatingPrepareMillis set to 60_000 and a first call at t, only the fan
        // runs until a call at or after t + 60_000 turns the heater on.
        if (elapsed < totalPrepare) {
            return switch_(board, address, SWITCH_FAN, true)
        }
        val fan = switch_(board, address, SWITCH_FAN, true)
        if (fan != SENT) return fan
        return switch_(board, address, SWITCH_HEATER, true).also {
            if (it == SENT) {
                heatingPrepareStartedAt.remove(address)
                heaterStarted.add(address)
            }
        }
    }

    private fun prepareCooling(board: MainBoard, address: Int): BoardCommandResult {
        if (board.profile.extraConfigSpec.supportsHeating) switch_(board, address, SWITCH_HEATER, false)
        return switch_(board, address, SWITCH_FAN, true)
    }

    private fun finish(board: MainBoard, address: Int, humidityEnabled: Boolean): BoardCommandResult {
        // Glass heating is left alone when humidity control owns it. Every switch is sent even if
        // an earlier one fails, and the first non-SENT result is returned.
        val switches = buildList {
            add(SWITCH_FAN)
            add(SWITCH_COMPRESSOR)
            if (board.profile.extraConfigSpec.supportsHeating) add(SWITCH_HEATER)
            if (!humidityEnabled && board.profile.extraConfigSpec.supportsGlassHeating) add(SWITCH_GLASS_HEATING)
        }
        return switches.fold(SENT as BoardCommandResult) { merged, switch -> merged.merge(switch_(board, address, switch, false)) }
    }

    private fun setGlassHeating(board: MainBoard, address: Int, on: Boolean): BoardCommandResult {
        // On boards without glass heating this reports SENT, so callers record the state and do
        // not retry.
        if (!board.profile.extraConfigSpec.supportsGlassHeating) return SENT
        return switch_(board, address, SWITCH_GLASS_HEATING, on)
    }

    private fun switch_(board: MainBoard, address: Int, switch: Int, on: Boolean): BoardCommandResult =
        board.openSwitch(switch, if (on) 1 else 0, address)

    // Readings of -99 or below are treated as missing.
    private fun temperatureForAddress(temp: ComDataBean.Temp, cabinetAddress: Int, maxAddress: Int): Int? {
        // A reading tagged with a cabinet address applies only to that cabinet, and cabinetTemp is
        // preferred over tmp1. Otherwise, cabinets 1 to 3 take tmp1 to tmp3; for example, a
        // reading with address 0 gives cabinet 2 the value of tmp2.
        if (temp.address in 1..maxAddress) {
            if (temp.address != cabinetAddress) return null
            return (temp.cabinetTemp ?: temp.tmp1).takeIf { it > -99 }
        }
        val value = when (cabinetAddress) {
            1 -> temp.tmp1
            2 -> temp.tmp2
            3 -> temp.tmp3
            else -> null
        }
        return value?.takeIf { it > -99 }
    }

    // Top-level entries and group entries are merged by address, preferring the first entry that
    // is enabled or humidity-controlled, with top-level entries checked first.
    private fun allCabinets(thermostat: ThermostatControlConfig): List<CabinetThermostatConfig> =
        (thermostat.cabinets + thermostat.groups.flatMap { it.cabinets })
            .groupBy { it.address }
            .map { (_, cabinets) -> cabinets.firstOrNull { it.enabled || it.humidityControlEnabled } ?: cabinets.first() }

    private fun effectiveCabinets(thermostat: ThermostatControlConfig, minute: Int): List<CabinetThermostatConfig> {
        // When groups exist, only addresses listed in groups are considered. For each address, the
        // enabled active group with the lowest index wins. With no active group, the last group
        // entry for that address is used, marked disabled.
        if (thermostat.groups.isEmpty()) return thermostat.cabinets
        val base = thermostat.groups.flatMap { it.cabinets }.associateBy { it.address }
        val active = thermostat.groups
            .filter { it.enabled && EnvironmentPolicies.active(minute, listOf(it.window)) }
            .sortedBy { it.index }
        return base.map { (address, fallback) ->
            active.firstNotNullOfOrNull { group -> group.cabinets.find { it.address == address } }
                ?: fallback.copy(enabled = false, humidityControlEnabled = false)
        }
    }

    private fun resetState() {
        lastLightState.clear()
        lastAction.clear()
        coolingPrepareStartedAt.clear()
        heatingPrepareStartedAt.clear()
        compressorStartedAt.clear()
        forcedRestUntil.clear()
        heaterStarted.clear()
        glassHeatingState.clear()
        lastEffectiveCabinet.clear()
        tickCount = 0
    }

    // lastAction and lastLightState are kept here; callers remove lastAction themselves when a
    // FINISH must be suppressed.
    private fun resetCabinetState(address: Int) {
        coolingPrepareStartedAt.remove(address)
        heatingPrepareStartedAt.remove(address)
        compressorStartedAt.remove(address)
        forcedRestUntil.remove(address)
        heaterStarted.remove(address)
        glassHeatingState.remove(address)
    }

    // The first non-SENT result wins; for example, SENT.merge(UNSUPPORTED).merge(START_FAILED)
    // gives UNSUPPORTED.
    private fun BoardCommandResult.merge(next: BoardCommandResult): BoardCommandResult =
        if (this == SENT) next else this

    // This uses local wall-clock time; for example, 14:35 gives 875.
    private fun minuteOfDay(): Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    private companion object {
        const val TAG = "EnvironmentRuntime"
        const val TICK_INTERVAL_MS = 30_000L
        const val HUMIDITY_TICK_DIVISOR = 1
        /**
         * These switch numbers are passed to openSwitch as its switch argument.
         */
        const val SWITCH_FAN = 0
        const val SWITCH_COMPRESSOR = 1
        const val SWITCH_GLASS_HEATING = 2
        const val SWITCH_LIGHT = 3
        const val SWITCH_HEATER = 4
    }
}
