/*
 * A single shared object that owns the vending controller's serial links. It reads SerialInfo from
 * preferences, opens the main board port and the temperature and lift ports, and builds the
 * MainBoard driver for the resolved BoardProfile. mSerialInfo and mainBoard are the shared runtime
 * state: initSerial rebuilds both, and most queries and commands read them, answering UNSUPPORTED
 * when no board is open. Remote switches and local connects run on switchHandler: they try
 * candidate ports, confirm the protocol by passive frames or request/response steps, then save and
 * reopen or roll back, and post the result through mainHandler.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_mainboard.core.Adh815ConfigItem
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.gson.Gson
import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.temon.serial.internal.serialport.SerialPortFinder
import com.syravio.temon_base.helper.serial.mainboard.control.DeviceControlManager
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentCommandExecutor
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlAdapterRegistry
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlStatus
import com.syravio.temon_base.helper.serial.mainboard.control.HumidityReport
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlMode
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_base.helper.serial.mainboard.core.Adh815HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.BoardCommandResult
import com.syravio.temon_base.helper.serial.mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.BoardProfile
import com.syravio.temon_base.helper.serial.mainboard.core.BoardRegistry
import com.syravio.temon_base.helper.serial.mainboard.core.BoardVendFlowTimeoutResolver
import com.syravio.temon_base.helper.serial.mainboard.core.ChannelInventory
import com.syravio.temon_base.helper.serial.mainboard.core.EasyTouchCabinetTelemetry
import com.syravio.temon_base.helper.serial.mainboard.core.EasyTouchChannelInfoStatus
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.HardwareValidationBoardProfile
import com.syravio.temon_base.helper.serial.mainboard.core.HardwareValidationPortStatus
import com.syravio.temon_base.helper.serial.mainboard.core.LightSettingSpec
import com.syravio.temon_base.helper.serial.mainboard.core.M102HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoard
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ProtocolMainBoard
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.TcnHardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.TemperatureSettingSpec
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext
import com.syravio.temon_base.helper.serial.mainboard.core.applyBoardProfile
import com.syravio.temon_base.helper.serial.mainboard.core.hardwareOptions
import com.syravio.temon_base.helper.serial.mainboard.core.resolvedBoardProfileId
import com.syravio.temon_mainboard.boards.easy_touch.protocol.EasyTouchCommandProgress
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.bean.TempSendBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.context.GlobalContext

object COMHelper {
    private const val TAG = "COMHelper"

    /**
     * Passed as the third argument to EasySerial.open only when the serial's boardProfileId is
     * easy_touch (see openEasySerial); other profiles use the two-argument open.
     */
    private const val EASY_TOUCH_SEND_INTERVAL_MS = 0
    /**
     * Window in which an identical kind/port/hex report is dropped by
     * shouldSkipEnvironmentSerialNotify. The window is measured from the last report that was
     * forwarded, not from the last one that was skipped.
     */
    private const val ENVIRONMENT_SERIAL_NOTIFY_DEDUPE_MS = 500L
    /**
     * Minimum gap between the end of one switch and the start of the next. For example, if
     * lastSwitchFinishedAt is 1000 and now is 5000, switchMainBoardInternal rejects the request
     * and reports 1000 + 10000 - 5000 = 6000 ms left to wait.
     */
    private const val SWITCH_COOLDOWN_MS = 10_000L
    /**
     * While this window runs after the candidate port opens, only valid passive frames from the
     * board count. When it ends, the scripted verify steps start, but only for plans with
     * canAutoSwitch.
     */
    private const val PASSIVE_DETECT_WINDOW_MS = 2_000L
    /**
     * Caps the candidate lists built for remote switches and for the auto fallback. For example,
     * 20 system ports are cut to the first 16 in the finder's order. Local connect candidates are
     * not capped.
     */
    private const val MAX_SWITCH_CANDIDATES = 16

    /**
     * Driver for the currently open main port. It is null when the main serial is unused, has no
     * profile, or failed to open. initSerial and restoreLocalConnectMemoryState replace it, and
     * release clears it.
     */
    private var mainBoard: MainBoard? = null
    private val gson = Gson()
    private val mainHandler by lazy(MainHandlerProvider)
    /**
     * Started the first time it is accessed. The thread keeps running for the life of the process,
     * since nothing here quits it.
     */
    internal val switchThread by lazy {
        HandlerThread("MainBoardSwitch").apply { start() }
    }
    private val switchHandler by lazy(SwitchHandlerProvider)
    /**
     * Set by beginSwitch under the object lock and cleared by markSwitchFinished. While it is
     * true, new switch and connect requests are refused, so every exit path of a switch or connect
     * must reach markSwitchFinished, or later requests stay blocked.
     */
    @Volatile
    private var switching = false
    /**
     * Written only by markSwitchFinished, on success and on failure alike. Cooldown rejections do
     * not touch it, so repeated early requests do not extend the wait.
     */
    @Volatile
    private var lastSwitchFinishedAt = 0L
    /**
     * Runtime copy of the port configuration. It is normally loaded from preferences by
     * initSerial, but local connect temporarily swaps in unsaved candidate versions while it
     * verifies a port.
     */
    private var mSerialInfo: SerialInfo? = null
    /**
     * When set, it overrides the board profile and the baud rates of its receive port roles in
     * memory. Every runtime* and profileFor* helper checks it first.
     */
    @Volatile
    private var hardwareValidationProfile: HardwareValidationBoardProfile? = null

    /**
     * Each call reads mainBoard at call time, so the executor follows the board that initSerial
     * replaces. It does not need to be rebuilt. Note that openSwitch passes its arguments to the
     * board in the order switchIndex, type, address.
     */
    val environmentCommandExecutor: EnvironmentCommandExecutor = object : EnvironmentCommandExecutor {
        override fun readTemp(address: Int): BoardCommandResult {
            return mainBoard?.readTemp(address) ?: BoardCommandResult.UNSUPPORTED
        }

        override fun readHumidity(address: Int): BoardCommandResult {
            return mainBoard?.readHumidity(address) ?: BoardCommandResult.UNSUPPORTED
        }

        override fun openSwitch(address: Int, switchIndex: Int, type: Int): BoardCommandResult {
            return mainBoard?.openSwitch(switchIndex, type, address) ?: BoardCommandResult.UNSUPPORTED
        }
    }

    /**
     * Built lazily by DeviceControlManagerFactory. Light and thermostat configuration and the
     * temperature/humidity reports all flow into this one manager.
     */
    private val environmentControlManager: DeviceControlManager by lazy(DeviceControlManagerFactory)
    /**
     * Key and time of the last environment report that was forwarded. Both are read and written
     * only inside environmentSerialNotifyLock.
     */
    private var lastEnvironmentSerialNotifyKey: String? = null
    private var lastEnvironmentSerialNotifyAtMillis: Long = 0L
    private val environmentSerialNotifyLock = Any()

    /**
     * One port/baud pair to try. source is "mqtt" for a server-given port, "selected" for the
     * user's port, and "auto" for ports found by SerialPortFinder. startDirectSwitchWithoutVerify
     * only accepts candidates whose source is not "auto".
     */
    private data class MainBoardSwitchCandidate(
        val port: String,
        val baudRate: Int,
        val source: String
    )

    /**
     * Looked up from Koin when the object initializes. A failure is logged and leaves null, and
     * initSerial and requirePreferencesHelper look it up again later.
     */
    private var mPreferencesHelper: BasePreferencesHelper? = try {
        GlobalContext.get().get<BasePreferencesHelper>()
    } catch (e: Exception) {
        Logger.e(TAG, "Failed to get BasePreferencesHelper: ${e.message}")
        null
    }

    fun currentMainBoardProfileId(): String? {
        return currentMainBoardProfile()?.id
    }

    fun currentMainBoardProfileName(): String {
        return currentMainBoardProfile()?.displayName ?: "未配置"
    }

    /**
     * Returns 0 when there is no main serial or no profile. Otherwise it returns the btl of the
     * runtime serial, which already includes any validation-profile baud override or the profile's
     * resolved baud.
     */
    fun currentMainBoardBaudRate(): Int {
        val serial = mSerialInfo?.mainSerial ?: return 0
        val profile = profileForCurrentMainSerial(serial) ?: return 0
        return runtimeMainSerial(serial, profile).btl
    }

    /**
     * Prefers the user-configured capacity when it is positive and the profile's hardware options
     * allow it. Next it uses the mapping policy's boardCapacity(), and finally 0.
     */
    fun currentMainBoardConfiguredCapacity(): Int {
        val profile = currentMainBoardProfile() ?: return 0
        return currentBoardCapacity(profile) ?: profile.channelMappingPolicy.boardCapacity() ?: 0
    }

    /**
     * Falls back to group 1 when there is no main serial or profile. The configured capacity (or
     * null) lets the profile compute the group for the channel.
     */
    fun currentMainBoardConfigGroupIndex(channel: String): Int {
        val serial = mSerialInfo?.mainSerial ?: return 1
        val profile = profileForCurrentMainSerial(serial) ?: return 1
        return profile.configGroupIndexForChannel(channel, currentBoardCapacity(profile))
    }

    /**
     * Builds a throwaway protocol for the runtime serial and asks whether it can plan ReadVersion.
     * Nothing is sent.
     */
    fun currentMainBoardSupportsVersionCheck(): Boolean {
        val serial = mSerialInfo?.mainSerial ?: return false
        val profile = profileForCurrentMainSerial(serial) ?: return false
        return profile.createProtocol(runtimeMainSerial(serial, profile))
            .plan(MainBoardCommand.ReadVersion)
            .isSupported
    }

    fun currentBoardExtraConfigSpec(): BoardExtraConfigSpec {
        return currentMainBoardProfile()?.extraConfigSpec ?: BoardExtraConfigSpec.unsupported()
    }

    fun currentMainBoardOnboardTempGroupCount(): Int {
        // Clamps the cabinet count to 1..3 and returns 0 when the spec reports none. For example,
        // maxCabinetAddress 5 gives 3, 2 gives 2, and 0 gives 0.
        return currentBoardExtraConfigSpec().maxCabinetAddress.takeIf { it > 0 }?.coerceIn(1, 3) ?: 0
    }

    fun currentMainBoardTestChannels(bankIndex: Int): List<Int> {
        val serial = mSerialInfo?.mainSerial ?: return emptyList()
        val profile = profileForCurrentMainSerial(serial) ?: return emptyList()
        return profile.channelMappingPolicy.testChannelsForBank(bankIndex)
    }

    fun currentMainBoardTestChannels(bankIndex: Int, boardCapacity: Int): List<Int> {
        val serial = mSerialInfo?.mainSerial ?: return emptyList()
        val profile = profileForCurrentMainSerial(serial) ?: return emptyList()
        // A non-positive boardCapacity is passed on as null, so the policy uses its own default
        // capacity.
        return profile.channelMappingPolicy.testChannelsForBank(
            bankIndex,
            boardCapacity.takeIf { it > 0 }
        )
    }

    /**
     * Returns the unconfigured config when there is no main serial or no profile matches it.
     */
    fun currentMainBoardHardwareConfig(): BoardHardwareConfig {
        val serial = mSerialInfo?.mainSerial ?: return BoardHardwareConfig.unconfigured()
        return profileForCurrentMainSerial(serial)?.hardwareConfig() ?: BoardHardwareConfig.unconfigured()
    }

    fun currentMainBoardProfile(): BoardProfile? {
        val serial = mSerialInfo?.mainSerial ?: return null
        return profileForCurrentMainSerial(serial)
    }

    fun currentLightSettingSpec(): LightSettingSpec {
        return currentBoardExtraConfigSpec().light
    }

    fun currentTemperatureSettingSpec(): TemperatureSettingSpec {
        return EnvironmentControlAdapterRegistry.settingSpecFor(currentMainBoardProfile())
    }

    fun currentMainBoardSupportsOnboardTempConfig(): Boolean {
        // True only when the adapter registry maps the current profile to ONBOARD_TEMP_CONFIG.
        // readOnboardTemps and writeOnboardTempConfig go through the board either way.
        return currentTemperatureSettingSpec() == TemperatureSettingSpec.ONBOARD_TEMP_CONFIG
    }

    /**
     * 覆盖底板协议，仅替换内存态配置，不入库。
     */
    fun enableHardwareValidationProfile(profileId: String): Boolean {
        // An unknown id returns false and changes nothing. A known one is stored first, so that
        // initSerial reopens every port with the override applied.
        val profile = hardwareValidationProfileFor(profileId) ?: return false
        hardwareValidationProfile = profile
        initSerial()
        Logger.i(TAG, "Enable hardware validation board profile: ${profile.profileId}, baud=${profile.baudRate}")
        return true
    }

    fun clearHardwareValidationProfile() {
        // Does nothing when no override is active, so clearing twice does not reopen the ports
        // again.
        if (hardwareValidationProfile == null) return
        hardwareValidationProfile = null
        initSerial()
        Logger.i(TAG, "Clear hardware validation board profile")
    }

    fun hardwareValidationProfile(): HardwareValidationBoardProfile? = hardwareValidationProfile

    fun hardwareValidationProfileId(): String? = hardwareValidationProfile?.profileId

    fun hardwareValidationProfileFor(profileId: String): HardwareValidationBoardProfile? {
        return HardwareValidationBoardProfile.forProfileId(profileId)
    }

    fun hardwareValidationPortStatuses(): List<HardwareValidationPortStatus> {
        // Returns one entry per receive port role of the active validation profile, ordered by
        // portRoleSortOrder. A blank port becomes null, and an entry is configured only when its
        // serial is in use and has a non-blank port.
        val profile = hardwareValidationProfile ?: return emptyList()
        val serialInfo = mSerialInfo ?: return emptyList()
        return profile.receivePortRoles
            .sortedWith(PortRoleSortOrderComparator<PortRole>())
            .map { role ->
                val serial = serialForRole(serialInfo, role)
                HardwareValidationPortStatus(
                    role = role,
                    port = serial?.ck?.trim()?.takeIf { it.isNotEmpty() },
                    baudRate = if (role in profile.receivePortRoles) profile.baudRate else serial?.btl ?: 0,
                    configured = serial?.isUse == true && serial.ck?.trim()?.isNotEmpty() == true
                )
            }
    }

    fun currentEasyTouchCabinetTypes(): List<Int> {
        // These Easy Touch queries only answer when mainBoard is a ProtocolMainBoard. Any other
        // board, or no board, gives an empty list or null.
        return (mainBoard as? ProtocolMainBoard)?.currentEasyTouchCabinetTypes() ?: emptyList()
    }

    fun currentEasyTouchEnvironmentConfig(): EasyTouchEnvironmentConfig? {
        return (mainBoard as? ProtocolMainBoard)?.currentEasyTouchEnvironmentConfig()
    }

    fun currentEasyTouchTelemetry(): List<EasyTouchCabinetTelemetry> {
        return (mainBoard as? ProtocolMainBoard)?.currentEasyTouchTelemetry() ?: emptyList()
    }

    fun initSerial(): Boolean {
        // 获取preferencesHelper实例
        try {
            // Preferences are read again on every call, so changes saved by a switch or connect
            // are picked up here. If the lookup throws, the board is dropped and false is returned
            // before any port is closed.
            mPreferencesHelper = GlobalContext.get().get<BasePreferencesHelper>()
            mSerialInfo = mPreferencesHelper?.serialInfo
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to get BasePreferencesHelper: ${e.message}")
            mainBoard = null
            return false
        }

        try {
            // All ports are closed before anything is reopened, so ports removed from the config
            // do not stay open. mainBoard is nulled so that a failed reopen leaves no stale driver
            // behind.
            EasySerial.closeAll()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to close serial ports: ${e.message}")
        }
        mainBoard = null

        // When preferences hold no SerialInfo, every port is already closed at this point and the
        // method reports failure.
        val serialInfo = mSerialInfo ?: return false

        var mainOpen = false
        if (serialInfo.mainSerial.isUse) {
            // The main port is opened only when a profile resolves. The driver is created only
            // when that open succeeds, so mainBoard is non-null exactly when the main port is
            // open.
            val profile = profileForCurrentMainSerial(serialInfo.mainSerial)
            if (profile == null) {
                Logger.e(TAG, "Skip opening main board serial: boardProfileId is not configured or not production-ready")
            } else {
                val mainSerial = runtimeMainSerial(serialInfo.mainSerial, profile)
                mainOpen = openSerial(mainSerial, profile.displayName)
                mainBoard = if (mainOpen) createMainBoard(serialInfo.mainSerial) else null
            }
        }

        if (serialInfo.tempSerial.isUse) {
            // The temperature and lift ports are opened on their own, with the validation baud
            // when their role is overridden. Their results do not affect the return value, which
            // reflects only the main port.
            val serial = runtimeAuxSerial(serialInfo.tempSerial, PortRole.SECONDARY)
            openSerial(
                serial,
                validationSerialName(PortRole.SECONDARY, serialNameForPort(serialInfo.tempSerial.ck, serialInfo))
            )
        }
        if (serialInfo.liftSerial.isUse) {
            val serial = runtimeAuxSerial(serialInfo.liftSerial, PortRole.TERTIARY)
            openSerial(
                serial,
                validationSerialName(PortRole.TERTIARY, serialNameForPort(serialInfo.liftSerial.ck, serialInfo))
            )
        }

        return mainOpen
    }

    /**
     * Takes the stored lift and temperature ports, which AuxiliarySerialManager opened, without
     * opening or closing a port; the main board is MainBoardController's, so none is kept here.
     */
    fun useAuxiliarySerials(preferences: BasePreferencesHelper) {
        // The stored main serial is replaced by a default Serial in the loaded object. The
        // main-board helpers then see that default instead of a stored main port, while the temp
        // and lift entries stay as loaded.
        mSerialInfo = preferences.serialInfo?.apply { mainSerial = Serial() }
    }

    fun startEnvironmentControl() {
        // On boards without the active relay thermostat spec, the manager is stopped so that no
        // control loop runs. Otherwise the stored light config is applied if one exists, the
        // thermostat falls back to a default config, and then the manager starts.
        if (!supportsActiveEnvironmentControl()) {
            environmentControlManager.stop()
            return
        }
        mPreferencesHelper?.lightControlConfig?.let { environmentControlManager.applyLightConfig(it) }
        val thermostatConfig = mPreferencesHelper?.thermostatControlConfig
            ?: ThermostatControlConfig()
        environmentControlManager.applyThermostatConfig(thermostatConfig)
        environmentControlManager.start()
    }

    fun stopEnvironmentControl() {
        environmentControlManager.stop()
    }

    fun applyLightControlConfig(config: LightControlConfig): EnvironmentControlStatus {
        // Chooses the path by the board's light spec. Relay boards go through the control manager,
        // boards with their own light config get a direct write, and everything else gets an
        // unsupported status.
        return when (currentLightSettingSpec()) {
            LightSettingSpec.RELAY_CABINET_LIGHT -> applyRelayLightControlConfig(config)
            LightSettingSpec.BOARD_LIGHT_CONFIG -> applyBoardLightControlConfig(config)
            LightSettingSpec.UNSUPPORTED -> unsupportedEnvironmentControlStatus()
        }
    }

    fun applyThermostatControlConfig(config: ThermostatControlConfig): EnvironmentControlStatus {
        if (!supportsActiveEnvironmentControl()) {
            return unsupportedEnvironmentControlStatus()
        }
        // The config is saved before it is applied, so it is kept even when the manager reports a
        // failure status.
        mPreferencesHelper?.thermostatControlConfig = config
        return environmentControlManager.applyThermostatConfig(config)
    }

    fun notifyTemperature(tempBean: ComDataBean.Temp?): EnvironmentControlStatus {
        return environmentControlManager.notifyTemperature(tempBean)
    }

    fun notifyTemperatureFromSerial(
        port: String?,
        hexData: String?,
        tempBean: ComDataBean.Temp?
    ): EnvironmentControlStatus {
        // A null bean is rejected. A repeat of the same hex on the same port within the dedupe
        // window returns sent without reaching the manager, so duplicates are not processed twice.
        if (tempBean == null) return EnvironmentControlStatus.unsupported("empty temperature")
        if (shouldSkipEnvironmentSerialNotify("temp", port, hexData)) {
            return EnvironmentControlStatus.sent()
        }
        return notifyTemperature(tempBean)
    }

    fun notifyHumidity(humidityBean: ComDataBean.Humidity?): EnvironmentControlStatus {
        // A null bean is passed on as a null report. Otherwise address, humidity and success are
        // copied into a HumidityReport.
        return environmentControlManager.notifyHumidity(
            humidityBean?.let { HumidityReport(it.address, it.humidity, it.success) }
        )
    }

    fun notifyHumidityFromSerial(
        port: String?,
        hexData: String?,
        humidityBean: ComDataBean.Humidity?
    ): EnvironmentControlStatus {
        if (humidityBean == null) return EnvironmentControlStatus.unsupported("empty humidity")
        if (shouldSkipEnvironmentSerialNotify("humidity", port, hexData)) {
            return EnvironmentControlStatus.sent()
        }
        return notifyHumidity(humidityBean)
    }

    fun setEnvironmentLightEnabled(enabled: Boolean): EnvironmentControlStatus {
        if (!supportsActiveEnvironmentControl()) {
            return unsupportedEnvironmentControlStatus()
        }
        // The default addresses, 1 up to the adapter's maxCabinetAddress (for example [1, 2, 3]
        // for 3, or [1] with no adapter), are used only when no light config is stored. A stored
        // config keeps its own addresses, and only its mode is replaced.
        val addresses = EnvironmentControlAdapterRegistry
            .adapterFor(currentMainBoardProfile(), environmentCommandExecutor)
            ?.let { adapter -> (1..adapter.maxCabinetAddress).toList() }
            ?: listOf(1)
        val baseConfig = mPreferencesHelper?.lightControlConfig
            ?: LightControlConfig(addresses = addresses)
        return applyLightControlConfig(
            baseConfig.copy(
                mode = if (enabled) LightControlMode.ALWAYS_ON else LightControlMode.ALWAYS_OFF
            )
        )
    }

    private fun supportsActiveEnvironmentControl(): Boolean {
        return currentTemperatureSettingSpec() == TemperatureSettingSpec.ACTIVE_RELAY_THERMOSTAT
    }

    private fun applyRelayLightControlConfig(config: LightControlConfig): EnvironmentControlStatus {
        if (!supportsActiveEnvironmentControl()) {
            return unsupportedEnvironmentControlStatus()
        }
        mPreferencesHelper?.lightControlConfig = config
        return environmentControlManager.applyLightConfig(config)
    }

    private fun applyBoardLightControlConfig(config: LightControlConfig): EnvironmentControlStatus {
        // When the spec gives no positive max, addresses are limited to 3. A SCHEDULED mode
        // becomes ALWAYS_OFF, since the board receives only an on/off flag per address. For
        // example, addresses [1, 2] with ALWAYS_ON are written as {1=true, 2=true}.
        val maxAddress = currentBoardExtraConfigSpec().maxCabinetAddress.takeIf { it > 0 }
        val sanitized = config.sanitized(maxAddress = maxAddress ?: 3).let { sanitizedConfig ->
            if (sanitizedConfig.mode == LightControlMode.SCHEDULED) {
                sanitizedConfig.copy(mode = LightControlMode.ALWAYS_OFF)
            } else {
                sanitizedConfig
            }
        }
        // The sanitized config is saved even when no board is open, in which case the write result
        // is UNSUPPORTED.
        mPreferencesHelper?.lightControlConfig = sanitized
        val enabled = sanitized.mode == LightControlMode.ALWAYS_ON
        val board = mainBoard
        val result = board?.writeBoardLightConfig(
            sanitized.addresses.associateWith { enabled }
        ) ?: BoardCommandResult.UNSUPPORTED
        return EnvironmentControlStatus(result)
    }

    fun switchMainBoard(
        request: MainBoardSwitchRequest,
        onComplete: (MainBoardSwitchResult) -> Unit
    ) {
        // 整套串口切换都由单线程 handler 串行执行，避免跨线程并发关闭串口。
        switchHandler.post { switchMainBoardInternal(request, onComplete) }
    }

    fun connectMainBoard(
        request: MainBoardLocalConnectRequest,
        onComplete: (MainBoardLocalConnectResult) -> Unit
    ) {
        // 本地连接与切换共用同一个串行 handler，借用切换期间的串口独占做验证和落库。
        switchHandler.post { connectMainBoardInternal(request, onComplete) }
    }

    private fun cloneSerialInfo(source: SerialInfo): SerialInfo {
        // A JSON round trip through Gson gives a deep copy, so edits to candidate or target info
        // never touch the source object. A null result becomes an empty SerialInfo.
        return gson.fromJson(gson.toJson(source), SerialInfo::class.java) ?: SerialInfo()
    }

    private fun switchMainBoardInternal(
        request: MainBoardSwitchRequest,
        onComplete: (MainBoardSwitchResult) -> Unit
    ) {
        // Checks run in this order: unknown profile, then cooldown, then whether a switch is
        // already running. Only after beginSwitch succeeds must later exits call
        // markSwitchFinished.
        val profile = BoardRegistry.profileForRemoteProfileId(request.profileId)
        if (profile == null) {
            finishSwitch(onComplete, MainBoardSwitchResult(false, "不支持的profileId=${request.profileId.orEmpty()}"))
            return
        }

        val now = System.currentTimeMillis()
        if (now < lastSwitchFinishedAt + SWITCH_COOLDOWN_MS) {
            finishSwitch(
                onComplete,
                MainBoardSwitchResult(
                    false,
                    "控制板切换过于频繁，请${lastSwitchFinishedAt + SWITCH_COOLDOWN_MS - now}ms后重试"
                )
            )
            return
        }
        if (!beginSwitch()) {
            finishSwitch(onComplete, MainBoardSwitchResult(false, "控制板切换正在执行"))
            return
        }

        try {
            val preferencesHelper = requirePreferencesHelper()
            // The current saved configuration is cloned before anything changes. Every rollback
            // path restores exactly this snapshot.
            val oldSerialInfo = cloneSerialInfo(preferencesHelper.serialInfo ?: SerialInfo())
            val baudRate = profile.resolveBaudRate(request.baudRate)
            val candidates = buildPrimarySwitchCandidates(request, baudRate)
            // With no server port, autoDetectPort allows a single pass over the system ports. That
            // pass runs with allowSerialFallback false, so it cannot fall back again.
            if (candidates.isEmpty()) {
                if (request.autoDetectPort) {
                    val fallback = buildAutoFallbackCandidates(baudRate, emptySet())
                    if (fallback.isNotEmpty()) {
                        Logger.i(TAG, "Server port missing, start autoConn fallback candidates=${fallback.size}")
                        startVerifiedSwitch(oldSerialInfo, request, fallback, allowSerialFallback = false, onComplete)
                        return
                    }
                }
                markSwitchFinished()
                finishSwitch(onComplete, MainBoardSwitchResult(false, "未找到服务器下发串口"))
                return
            }

            Logger.i(TAG, "Start main board switch: profile=${profile.id}, baud=$baudRate, candidates=${candidates.size}")
            startVerifiedSwitch(oldSerialInfo, request, candidates, allowSerialFallback = request.autoDetectPort, onComplete)
        } catch (e: Exception) {
            markSwitchFinished()
            Logger.e(TAG, "Switch main board failed before verify: ${e.message}")
            finishSwitch(onComplete, MainBoardSwitchResult(false, "切换失败：${e.message ?: "未知异常"}"))
        }
    }

    /**
     * Local connect uses the same switching flag as remote switches, but it has no cooldown check.
     */
    private fun connectMainBoardInternal(
        request: MainBoardLocalConnectRequest,
        onComplete: (MainBoardLocalConnectResult) -> Unit
    ) {
        val profile = BoardRegistry.get(request.profileId)
        if (profile == null) {
            finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, "请选择主板协议"))
            return
        }

        // The protocol built from the raw request serial only decides whether the profile can be
        // confirmed at all. Each candidate later builds its own protocol from its own port and
        // baud.
        val verifyPlan = profile.createProtocol(request.serial).localConnectVerifyPlan()
        if (!verifyPlan.canAutoDetectPort) {
            finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, "${profile.displayName}不支持自动连接确认"))
            return
        }
        unsupportedSwitchVerifyReason(verifyPlan)?.let { reason ->
            finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, reason))
            return
        }
        if (!beginSwitch()) {
            finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, "主板连接正在执行"))
            return
        }

        var oldSerialInfo: SerialInfo? = null
        try {
            val preferencesHelper = requirePreferencesHelper()
            oldSerialInfo = cloneSerialInfo(preferencesHelper.serialInfo ?: SerialInfo())
            mSerialInfo = cloneSerialInfo(oldSerialInfo)

            // 自动连接不能继续使用旧主板的波特率/协议配置，但又不能提前落盘未验证的新配置。
            // 因此这里先构造候选版本，只在 mSerialInfo 内存态替换，真正保存留给候选成功分支。
            val candidateMainSerial = request.serial.copy(
                isUse = true,
                name = request.serial.name?.takeIf { it.isNotBlank() } ?: "主板",
                updateTime = System.currentTimeMillis()
            )
            candidateMainSerial.applyBoardProfile(profile)
            candidateMainSerial.btl = profile.resolveBaudRate(candidateMainSerial.btl)

            val memoryServiceInfo = cloneSerialInfo(oldSerialInfo)
            memoryServiceInfo.mainSerial = candidateMainSerial.copy()
            mSerialInfo = memoryServiceInfo

            // A blank manual port adds no candidate. With autoDetectPort false, that leaves the
            // list empty and the connect fails after the memory state is restored.
            val manualPort = candidateMainSerial.ck?.trim().orEmpty()
            val candidates = buildLocalConnectCandidates(manualPort, candidateMainSerial.btl, request.autoDetectPort)
            if (candidates.isEmpty()) {
                restoreLocalConnectMemoryState(oldSerialInfo)
                markSwitchFinished()
                finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, "未找到可用于主板连接的串口"))
                return
            }

            Logger.i(TAG, "Start local main board connect: profile=${profile.id}, baud=${candidateMainSerial.btl}, candidates=${candidates.size}")
            tryLocalConnectCandidate(oldSerialInfo, candidateMainSerial, profile, candidates, 0, onComplete)
        } catch (e: Exception) {
            oldSerialInfo?.let(::restoreLocalConnectMemoryState)
            markSwitchFinished()
            Logger.e(TAG, "Local main board connect failed before verify: ${e.message}", e)
            finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, "连接失败：${e.message ?: "未知异常"}"))
        }
    }

    private fun buildPrimarySwitchCandidates(
        request: MainBoardSwitchRequest,
        baudRate: Int
    ): List<MainBoardSwitchCandidate> {
        val candidates = linkedMapOf<String, MainBoardSwitchCandidate>()
        // Only request.port is added, so this yields zero or one candidate. A blank port is
        // discarded by addCandidate.
        request.port?.let { addCandidate(candidates, it, baudRate, "mqtt") }
        return candidates.values.toList().take(MAX_SWITCH_CANDIDATES)
    }

    private fun buildLocalConnectCandidates(
        selectedPort: String,
        baudRate: Int,
        autoDetectPort: Boolean
    ): List<MainBoardSwitchCandidate> {
        // The selected port goes in first, so it is tried first. If the system scan finds the same
        // port at the same baud, it is not added again and keeps its "selected" source.
        val candidates = linkedMapOf<String, MainBoardSwitchCandidate>()
        if (selectedPort.isNotBlank()) {
            addCandidate(candidates, selectedPort, baudRate, "selected")
        }
        if (autoDetectPort) {
            // SerialPortFinder failures, including Errors, are caught as Throwable and treated as
            // finding no ports.
            val systemPorts = try {
                SerialPortFinder().allDevicesPath?.toList() ?: emptyList()
            } catch (e: Throwable) {
                Logger.e(TAG, "读取本地主板候选串口失败: ${e.message}", e)
                emptyList()
            }
            systemPorts.forEach { port ->
                addCandidate(candidates, port, baudRate, "auto")
            }
        }
        return candidates.values.toList()
    }

    private fun buildAutoFallbackCandidates(
        baudRate: Int,
        excludePorts: Set<String>
    ): List<MainBoardSwitchCandidate> {
        val candidates = linkedMapOf<String, MainBoardSwitchCandidate>()
        // Skips ports already tried and the ports of temperature and lift serials that are in use,
        // so the probe never opens them. For example, with /dev/ttyS1 tried and the lift on
        // /dev/ttyS3, a system list of S1, S2, S3 leaves only S2.
        val reservedPorts = excludePorts
            .map { it.trim() }
            .toMutableSet()
        mSerialInfo?.tempSerial?.takeIf { it.isUse }?.ck?.trim()?.takeIf { it.isNotEmpty() }?.let(reservedPorts::add)
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.ck?.trim()?.takeIf { it.isNotEmpty() }?.let(reservedPorts::add)
        val systemPorts = try {
            SerialPortFinder().allDevicesPath?.toList() ?: emptyList()
        } catch (e: Throwable) {
            Logger.e(TAG, "读取ECPT候选串口失败: ${e.message}", e)
            emptyList()
        }
        systemPorts.forEach { port ->
            val normalizedPort = port.trim()
            if (normalizedPort.isNotEmpty() && normalizedPort !in reservedPorts) {
                addCandidate(candidates, normalizedPort, baudRate, "auto")
            } else if (normalizedPort.isNotEmpty()) {
                Logger.i(TAG, "Skip reserved serial during autoConn fallback: port=$normalizedPort")
            }
        }
        return candidates.values.toList().also { values ->
            if (values.size > MAX_SWITCH_CANDIDATES) {
                Logger.e(TAG, "Limit main board switch candidates: ${values.size} -> $MAX_SWITCH_CANDIDATES")
            }
        }.take(MAX_SWITCH_CANDIDATES)
    }

    private fun addCandidate(
        target: LinkedHashMap<String, MainBoardSwitchCandidate>,
        port: String,
        baudRate: Int,
        source: String
    ) {
        val normalizedPort = port.trim()
        if (normalizedPort.isEmpty()) return
        val key = "${normalizedPort}#$baudRate"
        if (key !in target) {
            target[key] = MainBoardSwitchCandidate(normalizedPort, baudRate, source)
        }
    }

    private fun buildTargetSerialInfo(
        baseInfo: SerialInfo,
        request: MainBoardSwitchRequest,
        port: String,
        baudRate: Int
    ): SerialInfo {
        val result = cloneSerialInfo(baseInfo)
        // The throw is reached only when the profile id does not resolve. The switch callers have
        // already resolved this same id before they get here.
        val profile = BoardRegistry.profileForRemoteProfileId(request.profileId)
            ?: throw IllegalArgumentException("Unsupported profileId=${request.profileId.orEmpty()}")
        val mainSerial = result.mainSerial
        // Encryption is turned on only when the request asks for it and the profile's hardware
        // options support it. The name is kept when non-blank and otherwise set to a default.
        val updatedMainSerial = mainSerial.copy(
            isUse = true,
            name = mainSerial.name?.takeIf { it.isNotBlank() } ?: "主板",
            ck = port,
            btl = baudRate,
            boardName = profile.displayName,
            updateTime = System.currentTimeMillis(),
            autoDetectPort = request.autoDetectPort,
            isM102Encryption = request.m102Encrypted && profile.hardwareOptions().m102Encryption
        )

        // 只替换主板 profileId / 协议键，温控、升降、扫码等硬件配置全部继续沿用当前配置。
        updatedMainSerial.applyBoardProfile(profile)
        // The baud is passed through the profile's resolver, so the saved value may differ from
        // the candidate baud when the profile changes it.
        updatedMainSerial.btl = profile.resolveBaudRate(updatedMainSerial.btl)
        result.mainSerial = updatedMainSerial
        return result
    }

    private fun beginSwitch(): Boolean {
        // Test-and-set under the object lock, so two requests that arrive together cannot both
        // start. It returns false without changing state when a switch is already running.
        synchronized(this) {
            if (switching) return false
            switching = true
            return true
        }
    }

    private fun startVerifiedSwitch(
        oldSerialInfo: SerialInfo,
        request: MainBoardSwitchRequest,
        candidates: List<MainBoardSwitchCandidate>,
        allowSerialFallback: Boolean,
        onComplete: (MainBoardSwitchResult) -> Unit
    ) {
        if (candidates.isEmpty()) {
            rollbackSwitch(oldSerialInfo, onComplete, "未找到可用于控制板切换的串口")
            return
        }

        val profile = BoardRegistry.profileForRemoteProfileId(request.profileId)
        if (profile == null) {
            rollbackSwitch(oldSerialInfo, onComplete, "不支持的profileId=${request.profileId.orEmpty()}")
            return
        }

        // This serial holds only the encryption flag and the profile. It is used to get a protocol
        // and its switch verify plan that are shared by all candidates.
        val protocolSerial = Serial(isM102Encryption = request.m102Encrypted)
        protocolSerial.applyBoardProfile(profile)
        val verifyProtocol = profile.createProtocol(protocolSerial)
        val verifyPlan = verifyProtocol.switchVerifyPlan()
        // The switch skips confirmation when the plan cannot detect a port at all, or when it
        // relies on passive detection but the request did not ask for auto-detect.
        if (!verifyPlan.canAutoDetectPort || (!request.autoDetectPort && verifyPlan.usesPassiveDetection)) {
            startDirectSwitchWithoutVerify(oldSerialInfo, request, candidates, onComplete)
            return
        }

        // A plan that needs a non-main port, or that has a blank frame or a non-positive timeout,
        // is rolled back instead of tried.
        unsupportedSwitchVerifyReason(verifyPlan)?.let { reason ->
            rollbackSwitch(oldSerialInfo, onComplete, reason)
            return
        }

        trySwitchCandidate(oldSerialInfo, request, candidates, 0, verifyProtocol, verifyPlan, allowSerialFallback, onComplete)
    }

    private fun startDirectSwitchWithoutVerify(
        oldSerialInfo: SerialInfo,
        request: MainBoardSwitchRequest,
        candidates: List<MainBoardSwitchCandidate>,
        onComplete: (MainBoardSwitchResult) -> Unit
    ) {
        // Without confirmation a guessed port cannot be trusted, so only an explicit port is used:
        // "mqtt" from the server or "selected" by the user.
        val candidate = candidates.firstOrNull { it.source != "auto" }
        if (candidate == null) {
            rollbackSwitch(oldSerialInfo, onComplete, "目标协议不支持自动探测确认，请下发明确串口")
            return
        }

        val targetSerialInfo = buildTargetSerialInfo(oldSerialInfo, request, candidate.port, candidate.baudRate)
        val targetSerial = targetSerialInfo.mainSerial
        try {
            // Both the old main port and the target port are closed before opening, so the open
            // does not meet a port that is still held. The open result code doubles as the only
            // check of the target.
            closePort(oldSerialInfo.mainSerial.ck)
            if (targetSerial.ck != oldSerialInfo.mainSerial.ck) closePort(targetSerial.ck)
            val openResult = openEasySerial(targetSerial)
            if (openResult != 0) {
                rollbackSwitch(oldSerialInfo, onComplete, "串口打开失败：$openResult")
                return
            }

            // Saves the target configuration, then lets initSerial close everything and reopen
            // from preferences. If the reopen fails, the exception path rolls back to the old
            // snapshot.
            requirePreferencesHelper().serialInfo = targetSerialInfo
            if (!initSerial()) throw IllegalStateException("主板串口重新打开失败")
            markSwitchFinished()
            finishSwitch(onComplete, MainBoardSwitchResult(true, "控制板切换成功（目标协议未做回包确认）", targetSerial))
        } catch (e: Exception) {
            rollbackSwitch(oldSerialInfo, onComplete, "切换异常：${e.message ?: "未知异常"}")
        }
    }

    private fun trySwitchCandidate(
        oldSerialInfo: SerialInfo,
        request: MainBoardSwitchRequest,
        candidates: List<MainBoardSwitchCandidate>,
        index: Int,
        verifyProtocol: MainBoardProtocol,
        verifyPlan: SwitchVerifyPlan,
        allowSerialFallback: Boolean,
        onComplete: (MainBoardSwitchResult) -> Unit
    ) {
        // Tries one candidate. Listener, timeout and step state are local to this attempt, and
        // completeCandidate moves on to the next index, to the fallback list, or to the final
        // outcome.
        val candidate = candidates[index]
        val targetSerialInfo = buildTargetSerialInfo(oldSerialInfo, request, candidate.port, candidate.baudRate)
        val targetSerial = targetSerialInfo.mainSerial
        Logger.i(TAG, "Verify main board switch candidate: source=${candidate.source}, port=${candidate.port}, baud=${candidate.baudRate}")

        // Timeout runnables, incoming frames and open errors can all end the attempt. The
        // compareAndSet in completeCandidate lets only the first of them act.
        val complete = AtomicBoolean(false)
        var stepIndex = 0
        // Stays true for the whole attempt when the plan has no canAutoSwitch phase. It is set to
        // false only by the runnable that ends the passive window.
        var passiveWindowRunning = true
        lateinit var listener: EasySerial.OnDataReceivedListener
        var timeoutRunnable: Runnable? = null

        fun complete(success: Boolean, message: String) {
            completeCandidate(
                complete = complete,
                listener = listener,
                timeoutRunnable = timeoutRunnable,
                success = success,
                message = message,
                oldSerialInfo = oldSerialInfo,
                targetSerialInfo = targetSerialInfo,
                targetSerial = targetSerial,
                request = request,
                candidates = candidates,
                index = index,
                protocol = verifyProtocol,
                verifyPlan = verifyPlan,
                allowSerialFallback = allowSerialFallback,
                onComplete = onComplete
            )
        }

        fun scheduleStepTimeout() {
            // Removes the previous runnable before posting, so each step has exactly one pending
            // timeout. A missing step falls back to 2000 ms.
            timeoutRunnable?.let { switchHandler.removeCallbacks(it) }
            val runnable = Runnable { complete(false, "目标控制板协议确认超时") }
            timeoutRunnable = runnable
            switchHandler.postDelayed(runnable, verifyPlan.steps.getOrNull(stepIndex)?.timeoutMs ?: 2_000L)
        }

        fun sendCurrentVerifyCommand() {
            val step = verifyPlan.steps.getOrNull(stepIndex)
            // An index past the last step ends the attempt as a failure rather than sending
            // nothing and waiting for the timeout.
            if (step == null) {
                complete(false, "目标控制板协议确认异常")
                return
            }
            sendHex(targetSerial.ck, step.frame)
        }

        listener = EasySerial.OnDataReceivedListener { port, data, size ->
            val hexData = HexCodec.encode(data, 0, size)
            // Frames from other ports are ignored, because the listener is registered globally
            // with EasySerial and the auxiliary ports may be sending at the same time.
            if (port != targetSerial.ck) return@OnDataReceivedListener
            if (passiveWindowRunning) {
                if (verifyPlan.canAutoDetectPort && verifyProtocol.isValidPassiveFrame(hexData)) {
                    complete(true, "控制板切换成功")
                }
                return@OnDataReceivedListener
            }
            val step = verifyPlan.steps.getOrNull(stepIndex) ?: return@OnDataReceivedListener
            if (!verifyProtocol.parseSwitchVerifyResponse(step.index, hexData)) return@OnDataReceivedListener
            // Each accepted response moves to the next step. For example, with two steps: the
            // reply to step 0 sets stepIndex to 1, re-arms the timeout and sends step 1; the reply
            // to step 1 sets stepIndex to 2, which reaches size 2, so the attempt succeeds.
            stepIndex++
            if (stepIndex >= verifyPlan.steps.size) {
                complete(true, "控制板切换成功")
                return@OnDataReceivedListener
            }
            scheduleStepTimeout()
            sendCurrentVerifyCommand()
        }

        try {
            closePort(oldSerialInfo.mainSerial.ck)
            if (targetSerial.ck != oldSerialInfo.mainSerial.ck) closePort(targetSerial.ck)
            // The listener is registered before the port opens, so frames that arrive right after
            // the open still reach it.
            EasySerial.onDataReceived(listener)
            val openResult = openEasySerial(targetSerial)
            if (openResult != 0) {
                complete(false, "串口打开失败：$openResult")
                return
            }

            if (verifyPlan.canAutoSwitch) {
                // The runnable that ends the passive window is kept in timeoutRunnable. That way,
                // a passive frame that completes the attempt first also cancels the scripted
                // phase.
                timeoutRunnable = Runnable {
                    passiveWindowRunning = false
                    scheduleStepTimeout()
                    sendCurrentVerifyCommand()
                }
                switchHandler.postDelayed(timeoutRunnable!!, PASSIVE_DETECT_WINDOW_MS)
                return
            }

            // 被动探测协议只等待主板上报，超时即判定失败。
            if (verifyPlan.usesPassiveDetection) {
                scheduleStepTimeout()
            }
        } catch (e: Exception) {
            complete(false, "切换异常：${e.message ?: "未知异常"}")
        }
    }

    /**
     * Same flow as trySwitchCandidate, but the steps come from the local connect plan and are
     * parsed with parseLocalConnectVerifyResponse. mSerialInfo is pointed at each candidate before
     * it is probed.
     */
    private fun tryLocalConnectCandidate(
        oldServiceInfo: SerialInfo,
        validationMainSerial: Serial,
        profile: BoardProfile,
        candidates: List<MainBoardSwitchCandidate>,
        index: Int,
        onComplete: (MainBoardLocalConnectResult) -> Unit
    ) {
        val candidate = candidates[index]
        val currentMainSerial = validationMainSerial.copy(
            ck = candidate.port,
            btl = candidate.baudRate
        )
        currentMainSerial.applyBoardProfile(profile)

        // Each candidate is written into a fresh clone of the old info, in memory only, so nothing
        // unverified reaches preferences.
        val currentMemoryServiceInfo = cloneSerialInfo(oldServiceInfo)
        currentMemoryServiceInfo.mainSerial = currentMainSerial.copy(isUse = true)
        mSerialInfo = currentMemoryServiceInfo

        val verifyProtocol = profile.createProtocol(currentMainSerial)
        val verifyPlan = verifyProtocol.localConnectVerifyPlan()
        // The old main port is kept from the saved snapshot. Closing it before each candidate
        // frees the board's previous port even when it differs from the candidate.
        val oldMainPort = oldServiceInfo.mainSerial.ck
        Logger.i(TAG, "Verify local main board candidate: source=${candidate.source}, port=${candidate.port}, baud=${candidate.baudRate}, profile=${profile.id}")

        val complete = AtomicBoolean(false)
        var stepIndex = 0
        var passiveWindowRunning = true
        lateinit var listener: EasySerial.OnDataReceivedListener
        var timeoutRunnable: Runnable? = null

        fun complete(success: Boolean, message: String) {
            completeLocalConnectCandidate(
                complete = complete,
                listener = listener,
                timeoutRunnable = timeoutRunnable,
                success = success,
                message = message,
                oldServiceInfo = oldServiceInfo,
                validationMainSerial = validationMainSerial,
                profile = profile,
                candidates = candidates,
                index = index,
                onComplete = onComplete
            )
        }

        fun scheduleStepTimeout() {
            timeoutRunnable?.let { switchHandler.removeCallbacks(it) }
            val runnable = Runnable { complete(false, "目标主板协议确认超时") }
            timeoutRunnable = runnable
            switchHandler.postDelayed(runnable, verifyPlan.steps.getOrNull(stepIndex)?.timeoutMs ?: 2_000L)
        }

        fun sendCurrentVerifyCommand() {
            val step = verifyPlan.steps.getOrNull(stepIndex)
            if (step == null) {
                complete(false, "目标主板协议确认异常")
                return
            }
            sendHex(currentMainSerial.ck, step.frame)
        }

        listener = EasySerial.OnDataReceivedListener { receivedPort, data, size ->
            val hexData = HexCodec.encode(data, 0, size)
            if (receivedPort != currentMainSerial.ck) return@OnDataReceivedListener
            if (passiveWindowRunning) {
                if (verifyPlan.canAutoDetectPort && verifyProtocol.isValidPassiveFrame(hexData)) {
                    complete(true, "${candidate.port} 串口连接成功")
                }
                return@OnDataReceivedListener
            }
            val step = verifyPlan.steps.getOrNull(stepIndex) ?: return@OnDataReceivedListener
            if (!verifyProtocol.parseLocalConnectVerifyResponse(step.index, hexData)) return@OnDataReceivedListener
            stepIndex++
            if (stepIndex >= verifyPlan.steps.size) {
                complete(true, "${candidate.port} 串口连接成功")
                return@OnDataReceivedListener
            }
            scheduleStepTimeout()
            sendCurrentVerifyCommand()
        }

        try {
            closePort(oldMainPort)
            if (currentMainSerial.ck != oldMainPort) closePort(currentMainSerial.ck)
            EasySerial.onDataReceived(listener)
            val openResult = openEasySerial(currentMainSerial)
            if (openResult != 0) {
                complete(false, "串口打开失败：$openResult")
                return
            }

            if (verifyPlan.canAutoSwitch) {
                timeoutRunnable = Runnable {
                    passiveWindowRunning = false
                    scheduleStepTimeout()
                    sendCurrentVerifyCommand()
                }
                switchHandler.postDelayed(timeoutRunnable!!, PASSIVE_DETECT_WINDOW_MS)
                return
            }

            if (verifyPlan.usesPassiveDetection) {
                scheduleStepTimeout()
                return
            }

            // A plan with neither a passive window nor passive detection that also cannot detect
            // ports fails at once. A plan that can detect but has neither phase simply waits.
            if (!verifyPlan.canAutoDetectPort) {
                complete(false, "目标主板协议不支持串口探测")
            }
        } catch (e: Exception) {
            complete(false, "连接异常：${e.message ?: "未知异常"}")
        }
    }

    private fun completeCandidate(
        complete: AtomicBoolean,
        listener: EasySerial.OnDataReceivedListener?,
        timeoutRunnable: Runnable?,
        success: Boolean,
        message: String,
        oldSerialInfo: SerialInfo,
        targetSerialInfo: SerialInfo,
        targetSerial: Serial,
        request: MainBoardSwitchRequest,
        candidates: List<MainBoardSwitchCandidate>,
        index: Int,
        protocol: MainBoardProtocol,
        verifyPlan: SwitchVerifyPlan,
        allowSerialFallback: Boolean,
        onComplete: (MainBoardSwitchResult) -> Unit
    ) {
        // Whoever loses the compareAndSet returns at once. The winner unregisters the listener and
        // cancels the pending timeout before acting, so a late frame or timer cannot start a
        // second outcome.
        if (!complete.compareAndSet(false, true)) return
        listener?.let { EasySerial.removeOnDataReceived(it) }
        timeoutRunnable?.let { switchHandler.removeCallbacks(it) }

        if (success) {
            // On success the target is saved and all ports are reopened. A reopen failure becomes
            // a rollback with the old snapshot.
            try {
                requirePreferencesHelper().serialInfo = targetSerialInfo
                if (!initSerial()) throw IllegalStateException("主板串口重新打开失败")
                markSwitchFinished()
                finishSwitch(onComplete, MainBoardSwitchResult(true, message, targetSerial))
            } catch (e: Exception) {
                rollbackSwitch(oldSerialInfo, onComplete, "保存切换配置失败：${e.message ?: "未知异常"}")
            }
            return
        }

        // The failed port is closed before the next candidate is tried, so ports do not pile up
        // open while the list is walked.
        if (index + 1 < candidates.size) {
            Logger.e(
                TAG,
                "Main board switch candidate failed: port=${targetSerial.ck}, baud=${targetSerial.btl}, message=$message"
            )
            closePort(targetSerial.ck)
            trySwitchCandidate(oldSerialInfo, request, candidates, index + 1, protocol, verifyPlan, allowSerialFallback, onComplete)
            return
        }

        // After the last candidate fails, ports are auto-detected once. All ports already tried
        // are excluded, and the fallback runs with allowSerialFallback false so it cannot chain
        // again.
        if (allowSerialFallback) {
            val fallbackCandidates = buildAutoFallbackCandidates(
                baudRate = targetSerial.btl,
                excludePorts = buildSet {
                    addAll(candidates.mapNotNull { it.port })
                    targetSerial.ck?.let { add(it) }
                }
            )
            if (fallbackCandidates.isNotEmpty()) {
                Logger.i(TAG, "Server port failed, retry with autoConn candidates=${fallbackCandidates.size}")
                trySwitchCandidate(oldSerialInfo, request, fallbackCandidates, 0, protocol, verifyPlan, false, onComplete)
                return
            }
        }
        rollbackSwitch(oldSerialInfo, onComplete, message)
    }

    private fun completeLocalConnectCandidate(
        complete: AtomicBoolean,
        listener: EasySerial.OnDataReceivedListener?,
        timeoutRunnable: Runnable?,
        success: Boolean,
        message: String,
        oldServiceInfo: SerialInfo,
        validationMainSerial: Serial,
        profile: BoardProfile,
        candidates: List<MainBoardSwitchCandidate>,
        index: Int,
        onComplete: (MainBoardLocalConnectResult) -> Unit
    ) {
        if (!complete.compareAndSet(false, true)) return
        listener?.let { EasySerial.removeOnDataReceived(it) }
        timeoutRunnable?.let { switchHandler.removeCallbacks(it) }

        val candidate = candidates[index]
        // The saved serial is rebuilt from the validation serial with the candidate's port and
        // baud. The baud then goes through the profile's resolver, so it may differ from the probe
        // baud. The result of initSerial is not checked here.
        if (success) {
            val currentServiceInfo = cloneSerialInfo(oldServiceInfo)
            val connectedMainSerial = validationMainSerial.copy(
                isUse = true,
                ck = candidate.port,
                btl = candidate.baudRate,
                updateTime = System.currentTimeMillis(),
                autoDetectPort = validationMainSerial.autoDetectPort
            )
            connectedMainSerial.applyBoardProfile(profile)
            connectedMainSerial.btl = profile.resolveBaudRate(connectedMainSerial.btl)
            currentServiceInfo.mainSerial = connectedMainSerial
            try {
                requirePreferencesHelper().serialInfo = currentServiceInfo
                initSerial()
                markSwitchFinished()
                finishLocalConnect(onComplete, MainBoardLocalConnectResult(true, message, connectedMainSerial))
            } catch (e: Exception) {
                restoreAfterLocalConnect(oldServiceInfo)
                markSwitchFinished()
                finishLocalConnect(
                    onComplete,
                    MainBoardLocalConnectResult(false, "保存主板配置失败：${e.message ?: "未知异常"}")
                )
            }
            return
        }

        // Candidates are walked in order, and the failed port is closed before the next one opens.
        if (index + 1 < candidates.size) {
            Logger.e(
                TAG,
                "Local main board candidate failed: port=${candidate.port}, baud=${candidate.baudRate}, message=$message"
            )
            closePort(candidate.port)
            tryLocalConnectCandidate(
                oldServiceInfo = oldServiceInfo,
                validationMainSerial = validationMainSerial,
                profile = profile,
                candidates = candidates,
                index = index + 1,
                onComplete = onComplete
            )
            return
        }

        // Once every candidate fails, the saved and in-memory configuration go back to the
        // snapshot taken before the connect started.
        restoreAfterLocalConnect(oldServiceInfo)
        markSwitchFinished()
        finishLocalConnect(onComplete, MainBoardLocalConnectResult(false, "$message，遍历所有串口后仍未连接成功"))
    }

    private fun rollbackSwitch(
        oldSerialInfo: SerialInfo,
        onComplete: (MainBoardSwitchResult) -> Unit,
        reason: String
    ) {
        // The result is always reported as a failure with the rollback suffix, even when restoring
        // the snapshot or reopening throws. The finally block also frees the switching flag in
        // every case.
        try {
            requirePreferencesHelper().serialInfo = oldSerialInfo
            initSerial()
        } catch (e: Exception) {
            Logger.e(TAG, "Rollback main board switch failed: ${e.message}")
        } finally {
            markSwitchFinished()
            finishSwitch(onComplete, MainBoardSwitchResult(false, "$reason，已回退到切换前配置"))
        }
    }

    private fun restoreAfterLocalConnect(oldServiceInfo: SerialInfo) {
        // Restores preferences first, then memory, then reopens from preferences. An exception
        // along the way is logged and not reported to the caller.
        try {
            requirePreferencesHelper().serialInfo = oldServiceInfo
            restoreLocalConnectMemoryState(oldServiceInfo)
            initSerial()
        } catch (e: Exception) {
            Logger.e(TAG, "Restore main board config after local connect failed: ${e.message}", e)
        }
    }

    private fun restoreLocalConnectMemoryState(oldServiceInfo: SerialInfo) {
        // Resets mSerialInfo and rebuilds the driver from a clone, without opening any port. It is
        // used where initSerial is not called, or before it is.
        val oldServiceInfoClone = cloneSerialInfo(oldServiceInfo)
        mSerialInfo = oldServiceInfoClone
        mainBoard = oldServiceInfoClone.mainSerial?.let { createMainBoard(it) }
    }

    private fun finishSwitch(
        onComplete: (MainBoardSwitchResult) -> Unit,
        result: MainBoardSwitchResult
    ) {
        // Results are posted to mainHandler, so callers are not called back on the switch thread.
        mainHandler.post { onComplete(result) }
    }

    private fun finishLocalConnect(
        onComplete: (MainBoardLocalConnectResult) -> Unit,
        result: MainBoardLocalConnectResult
    ) {
        mainHandler.post { onComplete(result) }
    }

    private fun markSwitchFinished() {
        // Clears the busy flag and starts the cooldown. It is called on both success and failure
        // paths.
        switching = false
        lastSwitchFinishedAt = System.currentTimeMillis()
    }

    private fun requirePreferencesHelper(): BasePreferencesHelper {
        // Uses the cached helper, or looks it up from Koin once more and caches it. It throws when
        // no helper is available, and the switch code turns that into a failure result.
        mPreferencesHelper?.let { return it }
        val helper: BasePreferencesHelper? = GlobalContext.get().get<BasePreferencesHelper>()
        mPreferencesHelper = helper
        return helper ?: throw IllegalStateException("BasePreferencesHelper unavailable")
    }

    private fun closePort(port: String?) {
        // Blank or null ports are skipped, and close errors are only logged, so cleanup never
        // interrupts a switch.
        try {
            if (!port.isNullOrBlank()) {
                EasySerial.close(port)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Close serial port failed: port=$port, message=${e.message}")
        }
    }

    private fun createMainBoard(serial: Serial): MainBoard? {
        // The driver gets the runtime serial, which includes validation overrides, and gets this
        // object through ResolveBoardPortFunction. Without a profile, no driver is built.
        val runtimeBoardProfile = profileForCurrentMainSerial(serial) ?: return null
        val runtimeSerial = runtimeMainSerial(serial, runtimeBoardProfile)
        return runtimeBoardProfile.createBoard(runtimeSerial.ck, runtimeSerial, ResolveBoardPortFunction(this))
    }

    private fun currentBoardCapacity(profile: BoardProfile): Int? {
        // Returns the user-set capacity only when it is positive and the profile's hardware
        // options include boardCapacity, and null otherwise.
        return mPreferencesHelper?.configOutExt?.boardCapacity
            ?.takeIf { profile.hardwareOptions().boardCapacity && it > 0 }
    }

    // 按端口角色解析当前运行时使用的串口号
    internal fun resolveBoardPort(role: PortRole): String? {
        val serialInfo = mSerialInfo ?: return null
        // MAIN resolves through the profile and its runtime overrides. SECONDARY and TEMP both
        // mean the temp serial, and TERTIARY and LIFT both mean the lift serial, each only while
        // in use. CUSTOM returns the stored main port as is.
        val serial = when (role) {
            PortRole.MAIN -> {
                val profile = profileForCurrentMainSerial(serialInfo.mainSerial) ?: return null
                runtimeMainSerial(serialInfo.mainSerial, profile)
            }
            PortRole.SECONDARY -> serialInfo.tempSerial.takeIf { it.isUse } ?: return null
            PortRole.TERTIARY -> serialInfo.liftSerial.takeIf { it.isUse } ?: return null
            PortRole.TEMP -> serialInfo.tempSerial.takeIf { it.isUse } ?: return null
            PortRole.LIFT -> serialInfo.liftSerial.takeIf { it.isUse } ?: return null
            PortRole.CUSTOM -> serialInfo.mainSerial
        }
        return serial.ck
    }

    fun handleCurrentMainBoardPassiveSerial(port: String?, hexData: String?) {
        // Only frames from the current main port are handled. Each acknowledgement the board
        // derives from the frame is written back to that same port.
        val currentMainPort = mSerialInfo?.mainSerial?.ck ?: return
        if (port != currentMainPort) return
        val board = mainBoard ?: return
        board.passiveAcks(hexData).forEach { ackHex -> sendHex(currentMainPort, ackHex) }
    }

    fun serialNameForPort(port: String?, serialInfo: SerialInfo? = mSerialInfo): String {
        // An empty port gives serialName(0). Otherwise the given info is tried, then the runtime
        // info if it is a different object, and finally the port string itself.
        val normalizedPort = port?.trim().orEmpty()
        if (normalizedPort.isEmpty()) return serialName(0)
        return resolveSerialNameForPort(normalizedPort, serialInfo)
            ?: serialInfo
                .takeIf { it !== mSerialInfo }
                ?.let { resolveSerialNameForPort(normalizedPort, mSerialInfo) }
            ?: normalizedPort
    }

    private fun resolveSerialNameForPort(normalizedPort: String, serialInfo: SerialInfo?): String? {
        serialInfo ?: return null
        // A main port match returns the port itself. Temp and lift matches prefer their stored
        // name and otherwise fall back to the generic name for type 3 or 4.
        if (normalizedPort == serialInfo.mainSerial.ck?.trim()) return normalizedPort
        if (normalizedPort == serialInfo.tempSerial.ck?.trim()) {
            return serialInfo.tempSerial.name?.takeIf { it.isNotBlank() } ?: serialName(3)
        }
        if (normalizedPort == serialInfo.liftSerial.ck?.trim()) {
            return serialInfo.liftSerial.name?.takeIf { it.isNotBlank() } ?: serialName(4)
        }
        return null
    }

    private fun runtimeAuxSerial(serial: Serial, role: PortRole): Serial {
        // Only roles listed by the validation profile get its baud. Every other serial is returned
        // as the same object, not a copy.
        val profile = hardwareValidationProfile
        return if (profile?.receivePortRoles?.contains(role) == true) {
            serial.copy(btl = profile.baudRate)
        } else {
            serial
        }
    }

    private fun runtimeMainSerial(serial: Serial, profile: BoardProfile): Serial {
        val validationProfile = hardwareValidationProfile
        // btl is assigned again after applyBoardProfile, so the copy ends with the validation baud
        // when an override is active, and otherwise with the profile's resolved baud, whatever
        // applyBoardProfile left there.
        return serial.copy(
            btl = validationProfile?.baudRate ?: serial.btl
        ).also {
            it.applyBoardProfile(profile)
            it.btl = validationProfile?.baudRate ?: profile.resolveBaudRate(it.btl)
        }
    }

    private fun profileForCurrentMainSerial(serial: Serial): BoardProfile? {
        // An active validation profile wins when its id is registered. An unregistered id falls
        // back to the profile stored on the serial.
        val validationProfile = hardwareValidationProfile
        if (validationProfile != null) {
            BoardRegistry.get(validationProfile.profileId)?.let { return it }
        }
        return BoardRegistry.profileForSerial(serial)
    }

    private fun serialForRole(serialInfo: SerialInfo, role: PortRole): Serial? {
        // Aliased roles share one serial: TEMP is read as SECONDARY, and LIFT as TERTIARY, so
        // validation overrides apply to both names.
        return when (role) {
            PortRole.MAIN, PortRole.CUSTOM -> {
                val profile = profileForCurrentMainSerial(serialInfo.mainSerial) ?: return null
                runtimeMainSerial(serialInfo.mainSerial, profile)
            }
            PortRole.SECONDARY, PortRole.TEMP -> runtimeAuxSerial(serialInfo.tempSerial, PortRole.SECONDARY)
            PortRole.TERTIARY, PortRole.LIFT -> runtimeAuxSerial(serialInfo.liftSerial, PortRole.TERTIARY)
        }
    }

    internal fun portRoleSortOrder(role: PortRole): Int {
        // Fixed display order for port status lists, used by the comparator in
        // hardwareValidationPortStatuses.
        return when (role) {
            PortRole.MAIN -> 0
            PortRole.SECONDARY -> 1
            PortRole.TERTIARY -> 2
            PortRole.TEMP -> 3
            PortRole.LIFT -> 4
            PortRole.CUSTOM -> 5
        }
    }

    private fun validationSerialName(role: PortRole, fallback: String): String {
        // Outside validation mode, or for roles the profile does not receive on, the normal name
        // is kept. Otherwise the name is the profile display name plus a suffix for SECONDARY,
        // TERTIARY, or any other role.
        val profile = hardwareValidationProfile ?: return fallback
        if (role !in profile.receivePortRoles) return fallback
        return "${profile.displayName}验证${if (role == PortRole.SECONDARY) "副板2" else if (role == PortRole.TERTIARY) "副板3" else "扩展板"}"
    }

    private fun unsupportedEnvironmentControlStatus(): EnvironmentControlStatus {
        return EnvironmentControlStatus.unsupported("current board does not support TemonBase environment control")
    }

    private fun shouldSkipEnvironmentSerialNotify(kind: String, port: String?, hexData: String?): Boolean {
        // Whitespace is removed and the hex is uppercased, so "aa bb" and "AABB" count as the same
        // payload. Blank data is never deduplicated.
        val normalizedHex = hexData
            ?.replace(Regex("\\s"), "")
            ?.uppercase(Locale.ROOT)
            .orEmpty()
        if (normalizedHex.isBlank()) return false

        val key = "$kind|${port.orEmpty()}|$normalizedHex"
        val now = System.currentTimeMillis()
        // For example, identical reports at 0 ms and 300 ms: the second is skipped. A third at 600
        // ms is compared with the forwarded one at 0 ms and passes, since 600 is not below 500.
        synchronized(environmentSerialNotifyLock) {
            if (
                lastEnvironmentSerialNotifyKey == key &&
                now - lastEnvironmentSerialNotifyAtMillis < ENVIRONMENT_SERIAL_NOTIFY_DEDUPE_MS
            ) {
                return true
            }
            lastEnvironmentSerialNotifyKey = key
            lastEnvironmentSerialNotifyAtMillis = now
            return false
        }
    }

    private fun unsupportedSwitchVerifyReason(verifyPlan: SwitchVerifyPlan): String? {
        // Returns null when every step targets MAIN and has a frame and a positive timeout.
        // Otherwise it returns the reason for the first offending step.
        verifyPlan.steps.firstOrNull { it.portRole != PortRole.MAIN }?.let { step ->
            return "目标协议切换确认需要${step.portRole}串口，当前自动切换只支持主板串口确认"
        }
        verifyPlan.steps.firstOrNull { it.frame.isBlank() || it.timeoutMs <= 0L }?.let { step ->
            return "目标协议切换确认步骤异常：step=${step.index}"
        }
        return null
    }

    /** 串口编号 1-主板 3-温控 4-升降 5-多功能板 */
    fun serialName(type: Int): String {
        return when (type) {
            1 -> "主板"
            3 -> "温控板"
            4 -> "升降板"
            5 -> "多功能板"
            else -> "未知串口"
        }
    }

    //打开串口
    private fun openSerial(serial: Serial, serialName: String): Boolean {
        // A baud of 0 means the serial is not configured, so it is skipped without calling
        // EasySerial. Any non-zero open code counts as failure.
        if (serial.btl == 0) {
            Logger.e(TAG, "Skip opening $serialName: baud rate is 0")
            return false
        }
        val code = openEasySerial(serial)
        Logger.e(TAG, "Open $serialName serial result=$code, ck=${serial.ck}, btl=${serial.btl}")
        return code == 0
    }

    private fun openEasySerial(serial: Serial): Int {
        if (serial.boardProfileId == "easy_touch") {
            return EasySerial.open(serial.ck.orEmpty(), serial.btl, EASY_TOUCH_SEND_INTERVAL_MS)
        }
        return EasySerial.open(serial.ck.orEmpty(), serial.btl)
    }

    //释放所有资源
    fun release() {
        try {
            // 关闭所有打开的串口
            EasySerial.closeAll()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to release serial ports: ${e.message}")
        } finally {
            // 重置状态
            mainBoard = null
        }
    }

    // 读取温度信息
    fun readTemp(address: Int = 1): BoardCommandResult {
        // For address 1 with the temperature board in use, a read is also sent there, and SENT is
        // returned whatever the main board answered.
        val primary = mainBoard?.readTemp(address) ?: BoardCommandResult.UNSUPPORTED
        var fallback = false
        if (address == 1) {
            mSerialInfo?.tempSerial?.takeIf { it.isUse }?.let { serial ->
                sendHex(serial.ck, ComSendData.readTemp())
                fallback = true
            }
        }
        return if (fallback) BoardCommandResult.SENT else primary
    }

    // 解析主板串口返回的温度
    fun parseCurrentMainBoardTemp(port: String?, hexData: String?): ComDataBean.Temp? {
        // Frames from other ports return null, so replies from auxiliary boards are never parsed
        // as main-board temperature.
        val currentMainPort = mSerialInfo?.mainSerial?.ck ?: return null
        if (port != currentMainPort) return null
        return mainBoard?.parseTemp(hexData)
    }

    fun readVersion(): BoardCommandResult = mainBoard?.readVersion() ?: BoardCommandResult.UNSUPPORTED

    fun readSpring(
        channel: String,
        boardCapacity: Int = currentMainBoardConfiguredCapacity(),
        tcnConfig: TcnHardwareConfig = TcnHardwareConfig()
    ): BoardCommandResult {
        return mainBoard?.readSpring(channel, boardCapacity, tcnConfig) ?: BoardCommandResult.UNSUPPORTED
    }

    fun parseCurrentMainBoardSpring(
        port: String?,
        hexData: String?,
        context: VendCommandContext? = null
    ): ComDataBean.DataStatus? {
        val currentMainPort = mSerialInfo?.mainSerial?.ck ?: return null
        if (port != currentMainPort) return null
        val board = mainBoard ?: return null
        // Without a vend context the single-argument parser is used. With one, the context-aware
        // overload is used.
        return if (context == null) board.parseSpring(hexData) else board.parseSpring(hexData, context)
    }

    fun restartSerial(): BoardCommandResult = mainBoard?.restart() ?: BoardCommandResult.UNSUPPORTED

    fun lightOpen(): BoardCommandResult = mainBoard?.lightOpen() ?: BoardCommandResult.UNSUPPORTED

    fun lightClose(): BoardCommandResult = mainBoard?.lightClose() ?: BoardCommandResult.UNSUPPORTED

    fun lightRead(): BoardCommandResult = mainBoard?.lightRead() ?: BoardCommandResult.UNSUPPORTED

    /** 开启货道 */
    fun openChannel(
        channel: String,
        lightType: Int,
        chType: Int = 0,
        price: Long = 0,
        payType: Int = 0,
        orderNo: String? = null,
        runMode: Int = 0,
        reverseWiring: Boolean = false,
        boardCapacity: Int = 0,
        m102Config: M102HardwareConfig = M102HardwareConfig(),
        adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
        tcnConfig: TcnHardwareConfig = TcnHardwareConfig()
    ): BoardCommandResult {
        // The board takes chType before lightType, unlike this method's parameter order. Keep this
        // mapping when changing either signature.
        return mainBoard?.openChannel(
            channel,
            chType,
            lightType,
            price,
            payType,
            orderNo,
            runMode,
            reverseWiring,
            boardCapacity,
            m102Config,
            adh815Config,
            tcnConfig
        ) ?: BoardCommandResult.UNSUPPORTED
    }

    fun isEasyTouchCommandActive(): Boolean {
        return (mainBoard as? ProtocolMainBoard)?.isEasyTouchCommandActive() ?: false
    }

    fun easyTouchCommandProgress(): EasyTouchCommandProgress? {
        return (mainBoard as? ProtocolMainBoard)?.easyTouchCommandProgress()
    }

    fun easyTouchChannelInfoStatus(channel: String): EasyTouchChannelInfoStatus? {
        return (mainBoard as? ProtocolMainBoard)?.easyTouchChannelInfoStatus(channel)
    }

    fun restoreEasyTouchChannelInfo(price: Int = 1): BoardCommandResult {
        // Gated on the profile id before the cast, so another ProtocolMainBoard profile also gets
        // UNSUPPORTED.
        if (currentMainBoardProfileId() != "easy_touch") return BoardCommandResult.UNSUPPORTED
        return (mainBoard as? ProtocolMainBoard)?.restoreEasyTouchChannelInfo(price)
            ?: BoardCommandResult.UNSUPPORTED
    }

    fun restoreEasyTouchInventories(inventory: Int = 99): BoardCommandResult {
        if (currentMainBoardProfileId() != "easy_touch") return BoardCommandResult.UNSUPPORTED
        return (mainBoard as? ProtocolMainBoard)?.restoreEasyTouchInventories(inventory)
            ?: BoardCommandResult.UNSUPPORTED
    }

    fun setCurrentMainBoardInventories(inventories: List<ChannelInventory>): BoardCommandResult {
        if (currentMainBoardProfileId() != "easy_touch") return BoardCommandResult.UNSUPPORTED
        // Only easy_touch accepts inventory writes here. Every other profile gets UNSUPPORTED
        // without calling the board.
        return mainBoard?.setChannelInventories(inventories) ?: BoardCommandResult.UNSUPPORTED
    }

    fun setCurrentMainBoardInventory(channel: Int, quantity: Int): BoardCommandResult {
        // Wraps one channel into a one-item list, with the channel number turned into its string
        // form.
        return setCurrentMainBoardInventories(listOf(ChannelInventory(channel.toString(), quantity)))
    }

    fun shouldPrimeVendStatusBeforeOpen(lightType: Int): Boolean {
        // A light type of 0 never asks for a status read before the vend. Otherwise the answer
        // comes from the profile's vend flow policy, and is false when there is none.
        if (lightType == 0) return false
        val serial = mSerialInfo?.mainSerial ?: return false
        val profile = profileForCurrentMainSerial(serial) ?: return false
        return profile.vendFlowPolicy?.primeStatusReadBeforeVendWithLight == true
    }

    fun vendResultTimeoutSeconds(): Int {
        // Falls back to 8 seconds when there is no main serial, no profile, or no vend policy.
        val serial = mSerialInfo?.mainSerial ?: return 8
        val profile = profileForCurrentMainSerial(serial) ?: return 8
        return profile.vendFlowPolicy?.vendResultTimeoutSeconds ?: 8
    }

    fun vendResultTimeoutSeconds(context: VendCommandContext): Int {
        // Falls back to the context-free timeout when the serial or profile is missing. Otherwise
        // the policy and a protocol built for the runtime serial decide.
        val serial = mSerialInfo?.mainSerial ?: return vendResultTimeoutSeconds()
        val profile = profileForCurrentMainSerial(serial) ?: return vendResultTimeoutSeconds()
        val protocol = profile.createProtocol(runtimeMainSerial(serial, profile))
        return BoardVendFlowTimeoutResolver.resolveSeconds(profile.vendFlowPolicy, protocol, context)
    }

    fun vendResultTimeoutSeconds(channel: String, chType: Int, lightType: Int): Int {
        return vendResultTimeoutSeconds(VendCommandContext(channel, chType, lightType))
    }

    /**
     * 合并双货道开通
     */
    fun openAdh815MergedChannel(
        channel: String,
        peerChannel: String? = null,
        boardCapacity: Int = currentMainBoardConfiguredCapacity()
    ): BoardCommandResult {
        return mainBoard?.openAdh815MergedChannel(channel, peerChannel, boardCapacity) ?: BoardCommandResult.UNSUPPORTED
    }

    /** 开启开关 */
    fun openSwitch(switchIndex: Int, type: Int, address: Int = 1): BoardCommandResult {
        return mainBoard?.openSwitch(switchIndex, type, address) ?: BoardCommandResult.UNSUPPORTED
    }

    /** 读取湿度 */
    fun readHumidity(address: Int = 1): BoardCommandResult {
        return mainBoard?.readHumidity(address) ?: BoardCommandResult.UNSUPPORTED
    }

    /** 读取主板本机温度，外挂温控板在用时一并读取。 */
    fun readOnboardTemps(): BoardCommandResult {
        val profile = currentMainBoardProfile()
        // Boards with onboard temperature read up to maxCabinetAddress addresses, clamped to 1..3
        // (for example, 4 gives 3, and none gives 1). Other boards read 1. The external
        // temperature board is also asked, and SENT is returned if either send went out.
        val addresses = if (profile?.capabilities?.onboardTemp == true) {
            (profile.extraConfigSpec?.maxCabinetAddress?.takeIf { it > 0 } ?: 1).coerceIn(1, 3)
        } else {
            1
        }
        val mainSent = mainBoard?.readTemps(addresses) == BoardCommandResult.SENT
        val tempSent = mSerialInfo?.tempSerial?.takeIf { it.isUse }?.let { serial ->
            sendHex(serial.ck, ComSendData.readTemp())
            true
        } ?: false
        return if (mainSent || tempSent) BoardCommandResult.SENT else BoardCommandResult.UNSUPPORTED
    }

    /** 写入 Easy Touch 环境温控阈值。 */
    fun writeEasyTouchEnvironmentConfig(config: EasyTouchEnvironmentConfig): BoardCommandResult {
        return mainBoard?.writeEasyTouchEnvironmentConfig(config) ?: BoardCommandResult.UNSUPPORTED
    }

    /** 写入 ADH815 指定参数。 */
    fun writeAdh815Config(address: Int = 1, item: Adh815ConfigItem, value: Int): BoardCommandResult {
        return mainBoard?.writeAdh815Config(address, item, value) ?: BoardCommandResult.UNSUPPORTED
    }

    fun writeAdh815RunMode(address: Int = 1, modeHex: String): BoardCommandResult {
        return mainBoard?.writeAdh815RunMode(address, modeHex) ?: BoardCommandResult.UNSUPPORTED
    }

    fun writeAdh815Temp(address: Int = 1, type: Int, value: Int): BoardCommandResult {
        return mainBoard?.writeAdh815Temp(address, type, value) ?: BoardCommandResult.UNSUPPORTED
    }

    /** 读取 ADH815 当前参数。 */
    fun readAdh815Config(address: Int = 1): BoardCommandResult {
        return mainBoard?.readAdh815Config(address) ?: BoardCommandResult.UNSUPPORTED
    }

    fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? {
        return mainBoard?.parseAdh815Config(hexData)
    }

    /** 升降板测试 */
    fun testLift(state: Int, height: Int) {
        // These lift and temperature-board helpers send only while that serial is in use.
        // Otherwise they do nothing and report nothing.
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.let { liftSerial ->
            sendHex(liftSerial.ck, ComSendData.testLift(state, height))
        }
    }

    /**
     * 设置外挂温控板三路温控参数
     */
    fun setTemp(
        t1: Boolean,
        state1: Int,
        height1: Int,
        t2: Boolean,
        state2: Int,
        height2: Int,
        t3: Boolean,
        state3: Int,
        height3: Int
    ) {
        mSerialInfo?.tempSerial?.takeIf { it.isUse }?.let { tempSerial ->
            sendHex(
                tempSerial.ck,
                ComSendData.setTemp(
                    t1, state1, height1,
                    t2, state2, height2,
                    t3, state3, height3
                )
            )
        }
    }

    /** 向温控板发送其他温控参数 */
    fun otherTemp(map: Map<String, Any>) {
        mSerialInfo?.tempSerial?.takeIf { it.isUse }?.let { tempSerial ->
            sendHex(tempSerial.ck, ComSendData.otherTemp(map))
        }
    }

    /**
     * 清除温控板之前的设定
     */
    fun clearTempSet() {
        mSerialInfo?.tempSerial?.takeIf { it.isUse }?.let { tempSerial ->
            sendHex(tempSerial.ck, ComSendData.clearTempSet())
        }
    }

    /**
     * 向外挂温控板写入温度上下限配置
     */
    fun writeExternalTempConfig(config: TempSendBean): BoardCommandResult {
        val tempSerial = mSerialInfo?.tempSerial
        // A missing, unused, portless or zero-baud temperature serial gives INVALID_ARGUMENT
        // before anything is sent. Otherwise SENT means the frame was written, not that the board
        // confirmed it.
        if (tempSerial == null || !tempSerial.isUse || tempSerial.ck.isNullOrBlank() || tempSerial.btl <= 0) {
            return BoardCommandResult.INVALID_ARGUMENT
        }

        sendHex(
            tempSerial.ck,
            ComSendData.setTemp(
                config.useT1, config.Upper1, config.Lower1,
                config.useT2, config.Upper2, config.Lower2,
                config.useT3, config.Upper3, config.Lower3
            )
        )
        return BoardCommandResult.SENT
    }

    /** 写入主板本机温控/温度配置。 */
    fun writeOnboardTempConfig(config: OnboardTempConfig): BoardCommandResult {
        return mainBoard?.writeOnboardTempConfig(config) ?: BoardCommandResult.UNSUPPORTED
    }

    /** 升降门关闭的操作 */
    fun closeLock(): BoardCommandResult {
        // The main board command is always tried. When the lift serial is in use, the door frame
        // is also written twice to it, and the call reports SENT regardless of the board's answer.
        val primary = mainBoard?.closeLock() ?: BoardCommandResult.UNSUPPORTED
        var fallback = false
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.let { serial ->
            sendHex(serial.ck, ComSendData.doorCmd(0, 0))
            sendHex(serial.ck, ComSendData.doorCmd(0, 0))
            fallback = true
        }
        return if (fallback) BoardCommandResult.SENT else primary
    }

    /** 升降门开启的操作 */
    fun openLock(): BoardCommandResult {
        // Same pattern as closeLock, using the opening door arguments.
        val primary = mainBoard?.openLock() ?: BoardCommandResult.UNSUPPORTED
        var fallback = false
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.let { serial ->
            sendHex(serial.ck, ComSendData.doorCmd(1, 1))
            sendHex(serial.ck, ComSendData.doorCmd(1, 1))
            fallback = true
        }
        return if (fallback) BoardCommandResult.SENT else primary
    }

    /** 打开设备门 */
    fun openDeviceDoor(): BoardCommandResult {
        return mainBoard?.openDeviceDoor() ?: BoardCommandResult.UNSUPPORTED
    }

    /** 升降板拿取的位置 */
    fun highCmd(top: Int) {
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.let { liftSerial ->
            sendHex(liftSerial.ck, ComSendData.highCmd(top))
        }
    }

    /** 读取升降板高度 */
    fun getHigh() {
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.let { liftSerial ->
            sendHex(liftSerial.ck, ComSendData.getHigh())
        }
    }

    /** 升降板下降的动作 */
    fun downCmd() {
        mSerialInfo?.liftSerial?.takeIf { it.isUse }?.let { liftSerial ->
            sendHex(liftSerial.ck, ComSendData.downCmd())
        }
    }

    /**
     * True only when the stored main serial resolves to the s427 profile id. Validation overrides
     * are not consulted.
     */
    fun is427(): Boolean = mSerialInfo?.mainSerial?.let { it.resolvedBoardProfileId() } == "s427"
}
