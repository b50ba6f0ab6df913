/*
 * Drives cabinet lights, thermostat relays and glass heating through an adapter that is fetched
 * again on every call, and keeps per-address memory in RuntimeState. Light on/off is recomputed
 * from the stored light config and a calendar whenever the config is applied and on every tick.
 * Thermostat decisions run only when temperature reports arrive through notifyTemperature; tick
 * merely asks the board for readings. start posts a self-rescheduling runnable on a dedicated
 * HandlerThread every TICK_INTERVAL_MS, and stop clears the pending posts. Paths that send several
 * commands return the first non-SENT result.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import android.os.Handler
import android.os.HandlerThread

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.util.Logger

import java.util.Calendar
import java.util.LinkedHashMap

/**
 * 光照和恒温基础版的轻量控制中心。
 *
 * 只在配置应用、温湿度回报和可选定时 tick 里发板端指令。
 */
class DeviceControlManager(
    private val adapterProvider: () -> EnvironmentControlAdapter?,
    private val calendarProvider: () -> Calendar = { Calendar.getInstance() }
) {

    // Keyed by cabinet address; entries are written only after a SENT result, so unchanged light
    // and glass-heating states are not sent again and prepare counters survive between calls.
    private val state = RuntimeState()
    // Volatile so a stop() made on another thread is seen by the worker's started checks in
    // runTickSafely.
    @Volatile
    private var started: Boolean = false
    // Kept as sanitized at apply time; every later reader sanitizes again against the current
    // adapter's maxCabinetAddress.
    private var thermostatConfig: ThermostatControlConfig? = null
    // Null until applyLightConfig or setLightEnabled runs; while null, applyLight sends nothing
    // and reports SENT.
    private var lightConfig: LightControlConfig? = null

    // Created and started on first use of workerHandler, which stop() also triggers.
    private val workerThread: HandlerThread by lazy {
        HandlerThread("environment-control").apply { start() }
    }
    private val workerHandler: Handler by lazy { Handler(workerThread.looper) }
    // One shared instance, so runTickSafely can remove it before reposting and keep at most one
    // tick pending.
    private val tickRunnable = Runnable {
        runTickSafely(scheduleNext = true)
    }

    fun start() {
        // A second start() does not post a second tick chain.
        if (started) return
        started = true
        workerHandler.post(tickRunnable)
    }

    fun stop() {
        // Clearing the flag first makes an in-flight tick skip its reschedule in the finally
        // block; removing callbacks drops a queued tick.
        started = false
        workerHandler.removeCallbacksAndMessages(null)
    }

    // For each configured cabinet: clear its runtime memory, send a finish command, then for
    // enabled COOLING or HEATING cabinets request a temperature read and, if humidity control is
    // on, a humidity read; the replies then drive notifyTemperature and notifyHumidity.
    fun applyThermostatConfig(config: ThermostatControlConfig): EnvironmentControlStatus {
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        thermostatConfig = config.sanitized(adapter.maxCabinetAddress)
        var overallResult = BoardCommandResult.SENT
        thermostatConfig?.cabinets.orEmpty().forEach { cabinet ->
            logEnvironment(
                "apply thermostat address=${cabinet.address}, enabled=${cabinet.enabled}, " +
                    "mode=${cabinet.mode}, target=${cabinet.targetTemp}, hysteresis=${cabinet.hysteresisTemp}, " +
                    "coolPrepareMs=${thermostatConfig?.runtimePolicy?.coolingPrepareMillis}"
            )
            // 配置保存后先清掉该柜位的运行时状态，并下发结束恒温指令。
            resetThermostatRuntime(cabinet.address)
            val finishResult = adapter.finishThermostat(
                cabinet.address,
                cabinet.humidityControlEnabled
            )
            // Recording FINISH only on success means a later FINISH decision is suppressed only
            // when the board really got this one.
            if (finishResult == BoardCommandResult.SENT) {
                state.lastThermostatAction[cabinet.address] = ThermostatAction.FINISH
            }
            // Once a non-SENT result is stored it is never overwritten, e.g. SENT, then a failure,
            // then SENT returns the failure.
            if (overallResult == BoardCommandResult.SENT) {
                overallResult = finishResult
            }
            // Disabled cabinets and other modes stay finished and get no read request.
            if (!cabinet.enabled || cabinet.mode !in ACTIVE_THERMOSTAT_MODES) {
                return@forEach
            }
            val tempResult = adapter.readTemperature(cabinet.address)
            if (overallResult == BoardCommandResult.SENT) {
                overallResult = tempResult
            }
            if (cabinet.humidityControlEnabled) {
                val humidityResult = adapter.readHumidity(cabinet.address)
                if (overallResult == BoardCommandResult.SENT) {
                    overallResult = humidityResult
                }
            }
        }
        return EnvironmentControlStatus(overallResult)
    }

    fun applyLightConfig(config: LightControlConfig): EnvironmentControlStatus {
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        lightConfig = config.sanitized(adapter.maxCabinetAddress)
        return applyLight(calendarProvider())
    }

    fun setLightEnabled(enabled: Boolean): EnvironmentControlStatus {
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        // Without a light config the fallback is one all-day window over addresses
        // 1..maxCabinetAddress, e.g. a maximum of 3 gives [1, 2, 3].
        val baseConfig = lightConfig ?: LightControlConfig(
            windows = listOf(ControlWindow.allDay()),
            addresses = (1..adapter.maxCabinetAddress).toList()
        )
        // Routed through applyLightConfig, so the forced mode is stored and later ticks keep it.
        return applyLightConfig(
            baseConfig.copy(
                mode = if (enabled) LightControlMode.ALWAYS_ON else LightControlMode.ALWAYS_OFF
            )
        )
    }

    // Sets the calendar to nowMillis, reapplies lights, then sends read requests whose results are
    // ignored; only the light status is returned.
    fun tick(nowMillis: Long = System.currentTimeMillis()): EnvironmentControlStatus {
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        val calendar = calendarProvider()
        calendar.timeInMillis = nowMillis
        val lightStatus = applyLight(calendar)
        // Unlike applyThermostatConfig, every enabled cabinet is polled whatever its mode.
        val cabinets = thermostatConfig?.sanitized(adapter.maxCabinetAddress)?.cabinets.orEmpty()
        cabinets.filter { it.enabled }.forEach { cabinet ->
            adapter.readTemperature(cabinet.address)
            if (cabinet.humidityControlEnabled) {
                adapter.readHumidity(cabinet.address)
            }
        }
        return lightStatus
    }

    /**
     * 收到板端温度回报后，按对应柜位的最新配置即时执行恒温决策。
     */
    fun notifyTemperature(tempBean: ComDataBean.Temp?): EnvironmentControlStatus {
        if (tempBean == null) {
            return EnvironmentControlStatus.unsupported("empty temperature")
        }
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        // No thermostat config means nothing to decide, reported as SENT rather than unsupported.
        val config = thermostatConfig?.sanitized(adapter.maxCabinetAddress)
            ?: return EnvironmentControlStatus.sent()
        var overallResult = BoardCommandResult.SENT
        config.cabinets.forEach { cabinet ->
            val actualTemp = tempForAddress(tempBean, cabinet.address) ?: return@forEach
            // The action comes from this cabinet's config, the reading and the current calendar.
            val action = ThermostatPolicy.evaluate(cabinet, actualTemp, calendarProvider())
            logEnvironment(
                "temperature address=${cabinet.address}, actual=$actualTemp, " +
                    "enabled=${cabinet.enabled}, mode=${cabinet.mode}, target=${cabinet.targetTemp}, " +
                    "hysteresis=${cabinet.hysteresisTemp}, action=$action"
            )
            val result = applyThermostatAction(
                adapter = adapter,
                address = cabinet.address,
                action = action
            )
            if (overallResult == BoardCommandResult.SENT) {
                overallResult = result
            }
        }
        return EnvironmentControlStatus(overallResult)
    }

    /**
     * 收到湿度回报后，按柜位配置的湿度阈值决定是否开启玻璃加热。
     */
    fun notifyHumidity(report: HumidityReport?): EnvironmentControlStatus {
        if (report == null) {
            return EnvironmentControlStatus.unsupported("empty humidity")
        }
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        val config = thermostatConfig?.sanitized(adapter.maxCabinetAddress)
            ?: return EnvironmentControlStatus.sent()
        val sanitizedReport = report.sanitized(adapter.maxCabinetAddress)
        // A report for an address that is not configured is ignored and reported as SENT.
        val cabinet = config.cabinets.firstOrNull { it.address == sanitizedReport.address }
            ?: return EnvironmentControlStatus.sent()
        if (!cabinet.enabled || !cabinet.humidityControlEnabled) {
            return EnvironmentControlStatus.sent()
        }
        // A failed report turns heating off whatever its value: threshold 80 with humidity 85
        // heats only if success is true.
        val needsHeating = sanitizedReport.success && sanitizedReport.humidity >= cabinet.humidityThreshold
        // A missing entry is null and never equals a Boolean, so the first report per address
        // always sends.
        if (state.lastGlassHeatingState[sanitizedReport.address] == needsHeating) {
            return EnvironmentControlStatus.sent()
        }
        val result = adapter.setGlassHeating(sanitizedReport.address, needsHeating)
        if (result == BoardCommandResult.SENT) {
            state.lastGlassHeatingState[sanitizedReport.address] = needsHeating
        }
        return EnvironmentControlStatus(result)
    }

    // Runs one tick without needing start() and without scheduling another.
    internal fun runTickForTest() {
        runTickSafely(scheduleNext = false, requireStarted = false)
    }

    // A report addressed 1..3 belongs to that one cabinet, preferring cabinetTemp over tmp1; any
    // other report address carries tmp1..tmp3 for cabinets 1..3. Values at or below -99 give null,
    // e.g. report address 0 with tmp2 = 25 yields 25 for cabinet 2 and null for cabinet 4.
    private fun tempForAddress(temp: ComDataBean.Temp, address: Int): Int? {
        val value = when (temp.address) {
            in 1..3 -> {
                if (temp.address != address) return null
                (temp.cabinetTemp ?: temp.tmp1).takeIf { it > -99 }
            }
            else -> when (address) {
                1 -> temp.tmp1
                2 -> temp.tmp2
                3 -> temp.tmp3
                else -> null
            }?.takeIf { it > -99 }
        }
        return value
    }

    private fun applyLight(calendar: Calendar): EnvironmentControlStatus {
        val adapter = adapterProvider() ?: return EnvironmentControlStatus.unsupported()
        val config = lightConfig?.sanitized(adapter.maxCabinetAddress) ?: return EnvironmentControlStatus.sent()
        // One on/off decision is made for all configured addresses.
        val shouldTurnOn = LightControlPolicy.shouldOpen(config, calendar)
        var overallResult = BoardCommandResult.SENT
        config.addresses.forEach { address ->
            if (state.lastLightState[address] == shouldTurnOn) {
                return@forEach
            }
            val result = adapter.setCabinetLight(address, shouldTurnOn)
            // Failed sends are not recorded, so the next tick retries them.
            if (result == BoardCommandResult.SENT) {
                state.lastLightState[address] = shouldTurnOn
            }
            if (overallResult == BoardCommandResult.SENT) {
                overallResult = result
            }
        }
        return EnvironmentControlStatus(overallResult)
    }

    private fun applyThermostatAction(
        adapter: EnvironmentControlAdapter,
        address: Int,
        action: ThermostatAction
    ): BoardCommandResult {
        if (action == ThermostatAction.NONE) {
            // 无动作时不下发任何继电器指令。
            return BoardCommandResult.SENT
        }
        // Only FINISH is deduplicated here; repeated COOLING and HEATING still enter their
        // handlers, which count prepare steps and check run limits.
        if (action == ThermostatAction.FINISH && state.lastThermostatAction[address] == action) {
            return BoardCommandResult.SENT
        }
        val result = when (action) {
            ThermostatAction.COOLING -> startCooling(adapter, address)
            ThermostatAction.HEATING -> startHeating(adapter, address)
            ThermostatAction.FINISH -> {
                // Read before the reset so the finish command keeps the cabinet's humidity-control
                // flag.
                val cabinetConfig = currentCabinetConfig(adapter, address)
                resetThermostatRuntime(address)
                adapter.finishThermostat(address, cabinetConfig?.humidityControlEnabled == true)
            }
            ThermostatAction.NONE -> BoardCommandResult.SENT
        }
        if (result == BoardCommandResult.SENT) {
            state.lastThermostatAction[address] = action
        }
        return result
    }

    // Each COOLING decision advances one step: while forced rest lasts, fan prepare only; after
    // the prepare count reaches coolingPrepareTicks, start the compressor and stamp its start
    // time. With 3 prepare ticks, decisions 1 to 3 send prepareCooling and decision 4 sends
    // startCooling.
    private fun startCooling(adapter: EnvironmentControlAdapter, address: Int): BoardCommandResult {
        val now = System.currentTimeMillis()
        val cabinetConfig = currentCabinetConfig(adapter, address)
        val runtimePolicy = thermostatConfig?.sanitized(adapter.maxCabinetAddress)?.runtimePolicy
            ?: ThermostatRuntimePolicy.m102Legacy()
        val forcedRestUntil = state.forcedRestUntilMillis[address] ?: 0L
        val controlHumidity = cabinetConfig?.humidityControlEnabled == true
        // The prepare count is not advanced during forced rest.
        if (forcedRestUntil > now) {
            logEnvironment("cooling address=$address forced rest, prepare fan only")
            return adapter.prepareCooling(address, controlHumidity)
        }

        val compressorStartedAt = state.compressorStartedAtMillis[address]
        // A limit of 0 or less disables the run cap. When it is reached, the compressor is
        // finished, the rest lasts compressorForceRestMillis and the prepare count restarts at 0;
        // the returned result is prepareCooling's, not finishThermostat's.
        if (compressorStartedAt != null &&
            runtimePolicy.compressorMaxRunMillis > 0L &&
            now - compressorStartedAt >= runtimePolicy.compressorMaxRunMillis
        ) {
            state.compressorStartedAtMillis.remove(address)
            state.coolingPrepareCount[address] = 0
            state.forcedRestUntilMillis[address] = now + runtimePolicy.compressorForceRestMillis
            adapter.finishThermostat(address, controlHumidity)
            logEnvironment("cooling address=$address max run reached, force rest and prepare fan")
            return adapter.prepareCooling(address, controlHumidity)
        }
        // Compressor already running: nothing is sent until a reset clears the start time.
        if (compressorStartedAt != null) {
            logEnvironment("cooling address=$address compressor already started")
            return BoardCommandResult.SENT
        }

        // 压缩机启动前先按策略让风机预转若干个 tick。
        val coolingPrepareTicks = runtimePolicy.coolingPrepareTicks(TICK_INTERVAL_MS)
        val prepareCount = state.coolingPrepareCount[address] ?: 0
        if (prepareCount < coolingPrepareTicks) {
            val nextCount = prepareCount + 1
            state.coolingPrepareCount[address] = nextCount
            logEnvironment("cooling address=$address prepare fan tick=$nextCount/$coolingPrepareTicks")
            return adapter.prepareCooling(address, controlHumidity)
        }
        logEnvironment("cooling address=$address start compressor")
        val result = adapter.startCooling(address, controlHumidity)
        // The start time is stamped only on the first successful start, so the run cap measures
        // from then.
        if (result == BoardCommandResult.SENT && state.compressorStartedAtMillis[address] == null) {
            state.compressorStartedAtMillis[address] = now
        }
        return result
    }

    // Same prepare-then-start steps as cooling but without run cap or forced rest; once
    // heaterStarted is true, further HEATING decisions send nothing until a reset.
    private fun startHeating(adapter: EnvironmentControlAdapter, address: Int): BoardCommandResult {
        val runtimePolicy = thermostatConfig?.sanitized(adapter.maxCabinetAddress)?.runtimePolicy
            ?: ThermostatRuntimePolicy.m102Legacy()
        if (state.heaterStarted[address] == true) {
            return BoardCommandResult.SENT
        }
        if ((state.heatingPrepareCount[address] ?: 0) < runtimePolicy.heatingPrepareTicks(TICK_INTERVAL_MS)) {
            state.heatingPrepareCount[address] = (state.heatingPrepareCount[address] ?: 0) + 1
            return adapter.prepareHeating(address)
        }
        val result = adapter.startHeating(address)
        if (result == BoardCommandResult.SENT) {
            state.heaterStarted[address] = true
        }
        return result
    }

    // Null when the address is not configured; callers then treat humidity control as off.
    private fun currentCabinetConfig(adapter: EnvironmentControlAdapter, address: Int): CabinetThermostatConfig? {
        return thermostatConfig?.sanitized(adapter.maxCabinetAddress)
            ?.cabinets
            ?.firstOrNull { it.address == address }
    }

    // Also forgets glass-heating state, so the next humidity report sends again; lastLightState is
    // kept.
    private fun resetThermostatRuntime(address: Int) {
        state.lastThermostatAction.remove(address)
        state.coolingPrepareCount[address] = 0
        state.heatingPrepareCount[address] = 0
        state.compressorStartedAtMillis.remove(address)
        state.heaterStarted.remove(address)
        state.forcedRestUntilMillis.remove(address)
        state.lastGlassHeatingState.remove(address)
    }

    // Catching every Throwable lets the finally block still reschedule; rescheduling also needs
    // started, so stop() ends the chain.
    private fun runTickSafely(scheduleNext: Boolean, requireStarted: Boolean = true) {
        try {
            if (requireStarted && !started) return
            tick()
        } catch (t: Throwable) {
            logEnvironment("tick failed: ${t.message ?: "unknown error"}")
        } finally {
            if (scheduleNext && started) {
                // Removing first keeps a single pending tick even if another post is queued.
                workerHandler.removeCallbacks(tickRunnable)
                workerHandler.postDelayed(tickRunnable, TICK_INTERVAL_MS)
            }
        }
    }

    private fun logEnvironment(message: String) {
        // Logging failures are swallowed so they cannot break a control path.
        runCatching { Logger.w(TAG, message) }
    }

    class RuntimeState {
        val lastLightState: MutableMap<Int, Boolean> = LinkedHashMap()
        val lastThermostatAction: MutableMap<Int, ThermostatAction> = LinkedHashMap()
        val coolingPrepareCount: MutableMap<Int, Int> = LinkedHashMap()
        val heatingPrepareCount: MutableMap<Int, Int> = LinkedHashMap()
        val compressorStartedAtMillis: MutableMap<Int, Long> = LinkedHashMap()
        val forcedRestUntilMillis: MutableMap<Int, Long> = LinkedHashMap()
        val heaterStarted: MutableMap<Int, Boolean> = LinkedHashMap()
        val lastGlassHeatingState: MutableMap<Int, Boolean> = LinkedHashMap()
    }

    companion object {
        const val COMPRESSOR_FORCE_REST_MS = 900000L
        const val COMPRESSOR_MAX_RUN_MS = 7200000L
        private const val TAG = "EnvControl"
        const val TICK_INTERVAL_MS = 20000L

        /**
         * The same policy that is used whenever thermostatConfig is null.
         */
        val DEFAULT_RUNTIME_POLICY: ThermostatRuntimePolicy = ThermostatRuntimePolicy.m102Legacy()
        val COOLING_PREPARE_TICKS: Int = DEFAULT_RUNTIME_POLICY.coolingPrepareTicks(TICK_INTERVAL_MS)
        val HEATING_PREPARE_TICKS: Int = DEFAULT_RUNTIME_POLICY.heatingPrepareTicks(TICK_INTERVAL_MS)

        /**
         * Only these modes get read requests after applyThermostatConfig.
         */
        private val ACTIVE_THERMOSTAT_MODES = setOf(ThermostatMode.COOLING, ThermostatMode.HEATING)
    }
}
