/*
 * Drives the home screen by joining MQTT commands, the main-board controller, the serial callbacks
 * and a one-second timer. attachView registers the serial listeners, loads the cached device,
 * starts coroutine collectors on the controller's event and state flows, and subscribes to the app
 * event bus. startMainBoard then connects the stored board installation, and startTime drives
 * onTick. Incoming MQTT_DATA events are routed by tag to handlers that update preferences, the
 * board or the view, and most of them answer over MQTT. The shared flags mainBoardReady,
 * serialError and deviceStatus, together with the receive and check timestamps, feed
 * computeVendingStatus, whose result the view shows.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.temon.serial.codec.HexCodec
import com.temon.serial.core.SerialError
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.DeviceLocationHelper
import com.syravio.temon_base.component.DeviceLogRetrievalManager
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttHomeStatusResolver
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.component.SignalHelper
import com.syravio.temon_base.component.VendingHomeStatusResolver
import com.syravio.temon_base.helper.serial.AuxiliarySerialManager
import com.syravio.temon_base.helper.serial.ComParseData
import com.syravio.temon_base.helper.serial.ExternalTemperatureConfig
import com.syravio.temon_base.helper.util.ActivityManager
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.helper.util.FileUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.AFA
import com.syravio.temon_base.model.bean.AGA
import com.syravio.temon_base.model.bean.ARG
import com.syravio.temon_base.model.bean.CNT
import com.syravio.temon_base.model.bean.CONFIG
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.CtlCmd
import com.syravio.temon_base.model.bean.DevData
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.DeviceReadiness
import com.syravio.temon_base.model.bean.EmaintCommand
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.bean.ErrorLogCommandProtocol
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.MqttHomeStatus
import com.syravio.temon_base.model.bean.SerialReadiness
import com.syravio.temon_base.model.bean.UiConfigCommand
import com.syravio.temon_base.model.bean.VendingHomeStatus
import com.syravio.temon_base.model.bean.VendingReadinessSnapshot
import com.syravio.temon_base.widget.LogView
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.applyCapability
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.ConnectionResult
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.model.ComDataBean
import com.syravio.temon_mainboard.mqtt.MainBoardMqttCodec
import com.syravio.temon_mainboard.mqtt.PtmpKind
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import vi.com.temon.app.App
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Board and MQTT work runs in a coroutine scope on the default dispatcher and the timer runs on
 * the main thread, so every view call made from a coroutine is posted through mainHandler. The
 * class is also the serial receive and send listener: it logs every frame and parses temperatures
 * from the configured temperature port.
 */
class MainPresenter(
    private val prefHelper: PreferencesHelperImpl,
    private val httpHelper: RetrofitHelper,
    private val mainBoardController: MainBoardController,
    private val mainBoardConfigStore: MainBoardConfigStore,
    private val materialPickupManager: MaterialPickupManager
) : RxPresenter<HomeView>(), EasySerial.OnDataReceivedListener, EasySerial.OnDataSendListener {


    /**
     * SupervisorJob keeps one failed child, such as a PTMP apply or a remote vend test, from
     * cancelling the long-running event and state collectors in the same scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )
    /**
     * Decodes the PTMP and ECPT payloads and encodes the BCPT replies against the board
     * definitions the controller holds.
     */
    private val protocolParser = MainBoardMqttCodec(mainBoardController.definitions)
    /**
     * Used to post view and log updates to the main thread from coroutine and serial callback
     * threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as a field so detachView can unregister the same listener instance that attachView
     * registered.
     */
    private val serialErrorListener = EasySerial.OnErrorListener { port, error, message, exception ->
        onSerialError(port, error, message, exception)
    }

    /**
     * The one-second home timer; startTime checks it so that two timers never run at once.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Created in attachView; only the AFA branch of subscribeEvents uses it, and the other
     * branches build their own Gson.
     */
    private var gson: Gson? = null
    /**
     * Decides the serial part of computeVendingStatus. It is set by checkSerialHealth,
     * startMainBoard, the state collector and the mode-change handlers, and any version or
     * humidity reply clears it.
     */
    private var serialError = false
    /**
     * Counts consecutive health checks that found no board reply since the previous check; a value
     * above 2 sets serialError.
     */
    private var silentChecks = 0
    /**
     * Wall-clock millis of the last version or humidity reply, or of the last reset;
     * checkSerialHealth compares it with lastCheckTime.
     */
    private var lastReceiveTime = 0L
    /**
     * Wall-clock millis at the end of the previous checkSerialHealth run.
     */
    private var lastCheckTime = 0L

    /**
     * Counted in timer ticks, which come one second apart, so the device update goes out every 60
     * seconds.
     */
    private val uploadIntervalSeconds = 60
    /**
     * Starts at 2 so that, with no cached device and no ACB reply yet, computeVendingStatus takes
     * its loading path and keeps requesting device data; 0 yields DISABLED.
     */
    private var deviceStatus: Int = 2
    /**
     * Counts the status computations made while deviceStatus is 2 and MQTT is ready; an ACB reply
     * resets it to 0.
     */
    private var deviceDataRetries: Int = 0
    /**
     * The latest merged temperature snapshot. Single-channel readings are merged into it, so it is
     * read and written only under applyTempReading's lock.
     */
    private var lastTemperature: DeviceTemperature? = null

    /**
     * Throttle stamp for uploadScreenshot, in millis.
     */
    private var lastScreenshotTime: Long = 0
    /**
     * Throttle stamp shared by every reportErrorLog call, whether it comes from UL_ERR or from an
     * error-report UL_LOG.
     */
    private var lastErrorLogTime: Long = 0

    /**
     * The state collector reads this on a background thread, so Failed or Unconfigured states seen
     * before startMainBoard has run are ignored.
     */
    @Volatile
    private var mainBoardStarted = false

    /**
     * Written from coroutines and event handlers and read by the main-thread timer, which runs
     * health checks and board temperature reads only while it is set.
     */
    @Volatile
    private var mainBoardReady = false

    companion object {
        private const val TAG = "MainPresenter"
    }

    /**
     * gson is created before subscribeEvents because the AFA branch dereferences it with !!. The
     * cached device is loaded first so that the first status computation uses the cached status
     * and not the default 2.
     */
    override fun attachView(view: HomeView) {
        super.attachView(view)
        EasySerial.onDataReceived(this)
        EasySerial.onDataSend(this)
        EasySerial.onError(serialErrorListener)
        gson = Gson()
        loadLocalDevice()
        observeMainBoardFlow()
        observeBoardStateFlow()
        subscribeEvents()
        materialPickupManager.start()

    }

    private fun loadLocalDevice() {
        // Without a cached device the default status of 2 stays in place, so the home status
        // starts in its loading path.
        prefHelper.device?.let { device ->
            deviceStatus = device.status
            Logger.i(
                TAG,
                "首页状态使用本地设备缓存初始化：status=${device.status}, cID=${device.cID}"
            )
        }
    }

    /**
     * Maps the device status, the MQTT status and the serial flag into one readiness snapshot. It
     * has side effects: it publishes a device-data request when the status is 0, or when the
     * status is 2 and MQTT is READY, and it counts retries. It runs every five timer ticks, so
     * those requests repeat.
     */
    private fun computeVendingStatus(): VendingHomeStatus {
        val m = MqttHomeStatusResolver.resolve(App.getInstance())

        val ds=deviceStatus
        val device = when {
            ds == 0 -> {
                MqttManager.publish(MessageUtil.getDeviceData())
                DeviceReadiness.DISABLED
            }
            // While MQTT is not ready, the device part is reported READY, the MQTT status decides
            // the snapshot and no request is published.
            m != MqttHomeStatus.READY -> DeviceReadiness.READY
            ds==2 -> {
                MqttManager.publish(MessageUtil.getDeviceData())
                // The post-increment compares the old count. With retries at 0, 1 and 2 the result
                // is LOADING; from the fourth call on, when the count is 3 or more, it is MISSING
                // until an ACB reply resets the count.
                if (deviceDataRetries++ < 3) DeviceReadiness.LOADING else DeviceReadiness.MISSING
            }
            else -> DeviceReadiness.READY
        }
        val serial = if (serialError) SerialReadiness.ERROR else SerialReadiness.READY
        return VendingHomeStatusResolver.resolve(
            VendingReadinessSnapshot(device, m, serial)
        )
    }

    fun setConfigInfo(bean: ConfigInfoBean?) {
        prefHelper.configInfoBean = bean
    }

    fun getConfigInfo(): ConfigInfoBean? = prefHelper.configInfoBean


    fun getDevice(): DeviceBean? = prefHelper.device

    /**
     * A PTMP payload takes one of two routes. A config whose source is EXTERNAL_TEMP_BOARD is
     * applied to the auxiliary serial board; anything else is decoded for the connected board's
     * driver family and sent to the main board.
     */
    private fun handleExternalFrame(payload: String) {
        val state = mainBoardController.state.value
        // family is null whenever the controller is not Connected, and decodePtmpOrNull then
        // decides whether the payload is usable.
        val family = (state as? MainBoardState.Connected)?.installation?.driverId
        val external = externalTemperatureConfig(payload)
        if (external != null) {
            // For the external board only SETTINGS is accepted; any other or missing kind is
            // logged and dropped.
            if (external.get("kind")?.asString != PtmpKind.SETTINGS.name) {
                Logger.e(TAG, "Ignore PTMP external temperature action: unsupported action")
                return
            }
            // A missing or non-object payload, or one that ExternalTemperatureConfig cannot
            // decode, ends the handling without a log.
            val externalPayload = runCatching { external.getAsJsonObject("payload") }.getOrNull() ?: return
            val config = ExternalTemperatureConfig.decodeOrNull(externalPayload) ?: return
            try {
                // The config is stored and the control source is switched before the apply runs,
                // so a failed apply still leaves the new settings and source saved.
                prefHelper.tempSendBean = config.toTempSendBean()
                prefHelper.environmentControlSource = EnvironmentControlSource.EXTERNAL_TEMP_BOARD
                AuxiliarySerialManager.applyExternalTemperature(prefHelper, config.toTempSendBean())
            } catch (error: Throwable) {
                Logger.e(TAG, "Ignore PTMP external temperature apply: ${error.javaClass.simpleName}")
            }
            return
        }
        val message = protocolParser.decodePtmpOrNull(payload, family) ?: return
        // Runs in the presenter scope, so this method returns before the board has answered.
        scope.launch {
            try {
                when (message.kind) {
                    PtmpKind.SETTINGS -> {
                        val result = mainBoardController.applyCapability(message.capability!!, message.payload)
                        // Only a SENT result moves the environment control source to the main
                        // board; any other result keeps the earlier source.
                        if (result == BoardCommandResult.SENT) {
                            prefHelper.environmentControlSource = EnvironmentControlSource.MAIN_BOARD
                        }
                    }
                    PtmpKind.ACTION -> mainBoardController.executeAction(message.payload)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Logger.e(TAG, "Ignore PTMP apply: ${error.javaClass.simpleName}")
            }
        }
    }

    /** The config of a PTMP addressed to the external temperature board; null for any other PTMP. */
    private fun externalTemperatureConfig(payload: String): JsonObject? =
        runCatching { JsonParser.parseString(payload).asJsonObject.getAsJsonObject("config") }.getOrNull()
            ?.takeIf { runCatching { it.get("source")?.asString }.getOrNull() == "EXTERNAL_TEMP_BOARD" }

    /**
     * Dispatches a CTL_CMD by opType. Unknown op types and a null parse result are ignored, and
     * parse errors are logged without any reply.
     */
    private fun handleCtlCmd(body: String) {
        try {
            val command = Gson().fromJson(body, CtlCmd::class.java) ?: return
            when (command.opType) {
                "UL_SCR" -> uploadScreenshot(command.sn, command.msgId)
                "UL_LOG" -> {
                    // UL_LOG also serves as an error-report request when its config says so; the
                    // reply then carries op type UL_LOG instead of UL_ERR.
                    if (ErrorLogCommandProtocol.isErrorReport(command.config)) {
                        reportErrorLog(
                            ErrorLogCommandProtocol.resolveCount(command.config),
                            command.sn,
                            command.msgId,
                            "UL_LOG"
                        )
                    } else if (
                        DeviceLogRetrievalManager.handle(App.getInstance(), command.config, command.sn)
                    ) {
                        // The UL_LOG acknowledgement goes out only when the retrieval manager
                        // reports that it took the request.
                        MqttManager.publish(MessageUtil.uploadCtl("UL_LOG", command.msgId))
                    }
                }
                "UL_ERR" -> reportErrorLog(
                    ErrorLogCommandProtocol.resolveCount(command.config),
                    command.sn,
                    command.msgId
                )
            }
        } catch (error: Exception) {
            Logger.i("[NORMAL][MainPresenter]", "Ignore invalid CTL_CMD: ${error.message}")
        }
    }

    /**
     * Receives the outcome of a board config change. The counters are reset before the status
     * refresh, so the new configuration starts with no silent checks and no serial error.
     */
    fun onMainBoardConfigChanged(success: Boolean) {
        mainBoardReady = success
        materialPickupManager.setMainBoardReady(mainBoardReady)
        resetSerialCounters()
        mView?.setErrorStatus(computeVendingStatus())
    }

    /**
     * The board is ready only when no-serial mode is off and the controller is already Connected.
     * The error flag is set after the reset: enabled=false with a Failed controller gives ready
     * false and serialError true, and enabled=true clears both.
     */
    fun onNoSerialModeChanged(enabled: Boolean) {
        val mainConnected = mainBoardController.state.value is MainBoardState.Connected
        mainBoardReady = !enabled && mainConnected
        materialPickupManager.setMainBoardReady(mainBoardReady)
        resetSerialCounters()
        serialError = !enabled && !mainBoardReady
        mView?.setErrorStatus(computeVendingStatus())
    }

    /**
     * Applies an ECPT board config. In no-serial mode the config is only saved; otherwise the
     * controller connects with it. Either way a BCPT reply carrying the command's msgId is
     * published, whether or not the step worked.
     */
    private fun switchMainBoardConfig(body: String) {
        // A payload that does not decode is dropped without a reply.
        val command = protocolParser.decodeEcptOrNull(body) ?: return
        mView?.showLoading("主板配置切换中...", false, false)
        scope.launch {
            val noSerial = prefHelper.configDevBean?.isNoSerial == true
            val result = try {
                if (noSerial) {
                    persistEcpt(command.boardConfig)
                } else {
                    mainBoardController.connect(command.boardConfig)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // An unexpected error becomes an INTERNAL_ERROR result, so the BCPT reply is still
                // sent.
                Logger.e(TAG, "ECPT execution boundary: ${error.javaClass.simpleName}")
                ConnectionResult(false, "INTERNAL_ERROR", "主板切换失败")
            }
            // The loading dialog is hidden on the main thread before the flags change and the
            // reply goes out.
            mainHandler.post { mView?.hideLoading() }
            when {
                // In no-serial mode the board is marked not ready even when the save worked, and
                // the error flag is cleared.
                noSerial -> {
                    serialError = false
                    mainBoardReady = false
                    materialPickupManager.setMainBoardReady(false)
                }
                // A failed connect leaves the flags unchanged here; observeBoardStateFlow reacts
                // if the controller state becomes Failed or Unconfigured.
                result.success -> {
                    serialError = false
                    mainBoardReady = true
                    materialPickupManager.setMainBoardReady(true)
                    // Refreshing the receive time keeps the next health check from counting the
                    // connect period as silence.
                    lastReceiveTime = System.currentTimeMillis()
                }
            }
            val response = protocolParser.encodeBcpt(result, command.msgId)
            MqttManager.publish(MessageUtil.putMainBoardMessage(response, command.msgId))
        }
    }

    /**
     * An ARG with a missing or unparsable channel gets a failure log; otherwise a vend on that
     * channel starts in the background.
     */
    fun testRemoteChannel(arg: ARG?) {
        val channel = arg?.parseCh()
        if (channel == null) {
            Logger.e(TAG, "Remote channel test rejected: invalid channel=${arg?.ch}")
            MqttManager.publishLog(MessageUtil.getUpLogs(MessageUtil.UPLOG_TEST_CH, "远程货道测试失败: 货道无效"))
        } else {
            scope.launch {
                try {
                    // Only Failed events are reported and other vend events are ignored; the flow
                    // is collected until it completes or the scope is cancelled.
                    mainBoardController.vend(VendRequest(channel.toString())).collect { result ->
                        if (result is VendEvent.Failed) {
                            Logger.e(
                                TAG,
                                "Remote channel test failed: channel=$channel, profileId=${result.failure.profileId}, protocolCode=${result.failure.protocolCode}, vendErrorCode=${result.failure.vendErrorCode.wireCode}"
                            )
                            MqttManager.publishLog(
                                MessageUtil.getUpLogs(
                                    MessageUtil.UPLOG_TEST_CH,
                                    "远程货道测试失败: $channel/${result.failure.message}"
                                )
                            )
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    Logger.e(TAG, "Remote channel test flow failed", error)
                }
            }
            // Published without waiting for the vend, so this log does not reflect the vend's
            // outcome.
            MqttManager.publishLog(MessageUtil.getUpLogs(MessageUtil.UPLOG_TEST_CH, "远程测试货道$channel"))
        }
    }

    /**
     * A PUI reply is always published. A failure reply carries the currently stored UI config when
     * the command, its config or the converted UI is missing; a success reply carries the newly
     * saved one.
     */
    private fun applyUiConfig(body: String) {
        var fallbackMsgId: Long? = null
        try {
            val command: UiConfigCommand? = Gson().fromJson(body, UiConfigCommand::class.java)
            val ui = command?.config?.toConfigUIOrNull()
            // command is checked because Gson returns null for an empty body.
            if (command == null || command.config == null || ui == null) {
                MqttManager.publish(
                    MessageUtil.putUiConfigResult(
                        command?.msgId,
                        false,
                        "PUI页面配置无效",
                        prefHelper.configUI
                    )
                )
                return
            }
            prefHelper.configUI = ui
            // UPDATE_UI reaches subscribeEvents, which calls updateUI on the view.
            EventUtil.sendEvent(EventEnum.UPDATE_UI)
            EventUtil.sendEvent(EventEnum.APP_UI_UPDATE)
            MqttManager.publish(
                MessageUtil.putUiConfigResult(
                    command.msgId,
                    true,
                    "UI配置已更新",
                    prefHelper.configUI
                )
            )
        } catch (error: Exception) {
            // The body is parsed again only to recover the msgId for the failure reply; if that
            // parse also fails, the reply carries a null msgId.
            try {
                fallbackMsgId = Gson().fromJson(body, UiConfigCommand::class.java)?.msgId
            } catch (ignored: Throwable) {
                fallbackMsgId = null
            }
            Logger.e(TAG, "PUI parse or apply failed: ${error.message}")
            MqttManager.publish(
                MessageUtil.putUiConfigResult(
                    fallbackMsgId,
                    false,
                    "PUI解析失败：${error.message ?: "未知异常"}",
                    prefHelper.configUI
                )
            )
        }
    }

    fun initSignalHelper(context: Context) {
        // The callback stores a null network text as an empty string and passes a null second
        // value to the view as 0.
        SignalHelper.init(context) { signal, ip ->
            RuntimeInfo.network = signal ?: ""
            RuntimeInfo.signalLevel = ip
            mView?.showSignal(signal, ip ?: 0)
        }
    }

    /**
     * Runs once per presenter: the flag is set before the coroutine starts, so later calls return
     * at once.
     */
    fun startMainBoard() {
        if (mainBoardStarted) return
        mainBoardStarted = true
        scope.launch {
            // The auxiliary serial port is connected before the main board.
            AuxiliarySerialManager.connectConfigured(prefHelper)
            val connectResult =  try {
                // With no stored installation, load returns null and connectResult stays null,
                // which counts as not ready.
                mainBoardConfigStore.load()?.let { mainBoardController.connect(it) }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                Logger.e(TAG, "主板初始化异常: ${throwable.javaClass.simpleName}")
                null
            }

            prefHelper.firstOpen = false
            mainBoardReady = (connectResult != null) && connectResult.success
            materialPickupManager.setMainBoardReady(mainBoardReady, true)
            // Without a ready board a serial error is shown unless no-serial mode is on. For
            // example, a device with no stored config and no-serial off starts with serialError
            // true.
            serialError =
                if (mainBoardReady) false else prefHelper.configDevBean?.isNoSerial != true

            if (mainBoardReady) {
                lastReceiveTime = System.currentTimeMillis()
            } else {
                Logger.e(
                    TAG,
                    "主板未配置或连接失败，等待主板设置"
                )
            }
            // Posted because this coroutine runs on the default dispatcher and Android view
            // updates belong on the main thread.
            mainHandler.post { mView?.setErrorStatus(computeVendingStatus()) }
        }
    }

    fun isTestMode(): Boolean {
        return prefHelper.configDevBean?.isTestModel == true
    }

    fun showProbeLogEntry(event: BoardEvent.ConnectionDiagnostic) {
        val family = mainBoardController.definitions.firstOrNull {
            it.driverId == event.driverId
        }?.name ?: event.driverId
        // A null or blank port is shown as AUTO, and an unknown family falls back to its raw id.
        val mode = if (event.port?.isNotBlank() == true) event.port else "AUTO"
        val text =
            "[${DateUtil.getCurrentDate("HH:mm:ss")}]【${family}探测】【${mode}】${event.message}"
        mainHandler.post {
            showLogLine(text)
        }
    }

    private fun showLogLine(text: String) {
        LogView.setText(text, "#63d7ff")
    }

    /**
     * Builds one colored log line per serial frame, labelled by the board the port belongs to; a
     * frame that is empty after whitespace is removed is not shown.
     */
    private fun logSerialFrame(isSend: Boolean, port: String?, data: String) {
        val clean = data.trim { it <= ' ' }.replace(" ", "")
        if (TextUtils.isEmpty(clean)) return
        val state = mainBoardController.state.value
        val ready = state as? MainBoardState.Connected
        val busy = state as? MainBoardState.Connecting
        // The family comes from the Connected installation, or from the driver being probed while
        // Connecting; when neither is known, the label falls back to a generic main-board name.
        val family = ready?.installation?.driverId ?: busy?.driverId
        var name: String? = family?.let { targetFamily ->
            mainBoardController.definitions.firstOrNull { it.driverId == targetFamily }?.name
        } ?: "主板"
        val runtime = ready?.installation?.settings
        // Frames on an empty port never match a known board port
        val hasPort = !port.isNullOrBlank()
        // The first matching port wins, so a port that is both the active board port and the
        // temperature port is labelled as the main board. A port that matches nothing is labelled
        // as an auxiliary serial port.
        name = when {
            hasPort && port == ready?.activePort -> name
            hasPort && port == busy?.candidatePort -> "$name 探测"
            // The secondary and tertiary ports are read from the installation settings only when
            // they are JSON primitives; any other shape never matches.
            hasPort && port == runtime?.get("secondaryPort")?.takeIf(JsonElement::isJsonPrimitive)?.asString ->
                "$name 副板"
            hasPort && port == runtime?.get("tertiaryPort")?.takeIf(JsonElement::isJsonPrimitive)?.asString ->
                "$name 第三板"
            hasPort && port == prefHelper.serialInfo?.tempSerial?.ck ->
                prefHelper.serialInfo?.tempSerial?.name
            else -> "辅助串口"
        }
        val builder = StringBuilder()
        builder.append("[")
        builder.append(DateUtil.getCurrentDate("HH:mm:ss"))
        builder.append("]【")
        builder.append(name)
        builder.append("】【")
        builder.append(port?.takeIf { it.isNotBlank() } ?: "UNKNOWN")
        if (isSend) {
            builder.append("】发送 -> ")
        } else {
            builder.append("】接收 -> ")
        }
        builder.append(clean)
        val text = builder.toString()
        val color = if (isSend) {
            "#ffe71d"
        } else {
            "#dd853b"
        }
        mainHandler.post {
            LogView.setText(text, color)
        }
    }

    // A single-channel reading is merged into the last full temperature snapshot
    private fun mergeTempReading(incoming: DeviceTemperature): DeviceTemperature {
        // For a channel 1 to 3 reading that has a value, the other two channels keep their last
        // values: previous temperatures 5, 6 and 7 with a channel 2 reading of 9 give 5, 9 and 7.
        val prev = lastTemperature
        // Any other reading, such as one whose channel is outside 1..3 or whose reading is null,
        // replaces the snapshot as it stands.
        return when {
            incoming.channel in 1..3 && incoming.reading != null -> {
                val value = incoming.reading ?: 0
                val merged = DeviceTemperature().apply {
                    // A zero status in the reading keeps the previous status, or 0 when there is
                    // no previous snapshot.
                    status = (incoming.status.takeIf { it != 0 } ?: prev?.status) ?: 0
                    channel = incoming.channel
                    reading = value
                    temperature1 = prev?.temperature1 ?: 0
                    temperature2 = prev?.temperature2 ?: 0
                    temperature3 = prev?.temperature3 ?: 0
                    // Targets and modes take the previous snapshot's value and use the reading's
                    // only when that value is null, while rawData takes the reading's value first.
                    target1 = prev?.target1 ?: incoming.target1
                    mode1 = prev?.mode1 ?: incoming.mode1
                    target2 = prev?.target2 ?: incoming.target2
                    mode2 = prev?.mode2 ?: incoming.mode2
                    target3 = prev?.target3 ?: incoming.target3
                    mode3 = prev?.mode3 ?: incoming.mode3
                    rawData = incoming.rawData ?: prev?.rawData
                }
                when (incoming.channel) {
                    1 -> merged.temperature1 = value
                    2 -> merged.temperature2 = value
                    3 -> merged.temperature3 = value
                }
                merged
            }
            else -> incoming
        }
    }

    /**
     * Board events are collected in the presenter scope, so onWorkflowEvent runs on a
     * default-dispatcher thread and posts its view work.
     */
    private fun observeMainBoardFlow() {

        scope.launch {
            mainBoardController.events.collect { event ->
                onWorkflowEvent(event)
            }
        }

    }

    private fun onWorkflowEvent(event: BoardEvent) {
        when (event) {
            is BoardEvent.VersionReceived, is BoardEvent.HumidityReceived -> {
                // The answers to checkSerialHealth's ReadVersion and humidity frames refresh
                // lastReceiveTime, so they are what keeps checkSerialHealth from counting silence.
                lastReceiveTime = System.currentTimeMillis()
                silentChecks = 0
                serialError = false
            }
            is BoardEvent.TemperatureReceived -> applyTempReading(event.temperature.toDeviceTemperature())
            is BoardEvent.ConnectionDiagnostic -> showProbeLogEntry(event)
            else -> Unit
        }
    }

    /**
     * Cancels every coroutine in the scope, including both flow collectors, stops the timer,
     * unregisters the serial listeners and stops the signal helper.
     */
    override fun detachView() {
        super.detachView()
        scope.cancel()
        timerDisposable?.dispose()
        timerDisposable = null
        EasySerial.removeOnDataReceived(this)
        EasySerial.removeOnDataSend(this)
        EasySerial.removeOnError(serialErrorListener)
        SignalHelper.stop()
    }

    /**
     * Mirrors the controller state into the ready flags. Connected marks the board ready but
     * leaves serialError to the health checks and board replies.
     */
    private fun observeBoardStateFlow() {
        scope.launch {
            mainBoardController.state.collect { state ->
                when (state) {
                    is MainBoardState.Connected -> {
                        mainBoardReady = true
                        materialPickupManager.setMainBoardReady(true)
                    }
                    is MainBoardState.Failed, MainBoardState.Unconfigured -> {
                        // A Failed or Unconfigured state seen before startMainBoard has run does
                        // not flag an error.
                        if (mainBoardStarted) {
                            mainBoardReady = false
                            materialPickupManager.setMainBoardReady(false)
                            serialError = prefHelper.configDevBean?.isNoSerial != true
                            mainHandler.post { mView?.setErrorStatus(computeVendingStatus()) }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * A runtime number that is null or blank after trimming falls back to the number read from the
     * device.
     */
    fun getDeviceSerialNumber(): String {
        return RuntimeInfo.deviceNumber?.trim()?.takeIf { it.isNotEmpty() }
            ?: DeviceUtil.getDeviceNumber(App.getInstance())
    }

    /**
     * Setting lastCheckTime equal to lastReceiveTime makes the next health check see a zero
     * difference and count no silence.
     */
    private fun resetSerialCounters() {
        lastReceiveTime = System.currentTimeMillis()
        lastCheckTime = lastReceiveTime
        silentChecks = 0
        serialError = false
    }

    // Counts checks without board data since the previous check; more than two flags a serial error
    fun checkSerialHealth() {
        // Sends ReadVersion on every call. Its answer updates lastReceiveTime through
        // onWorkflowEvent and is judged at the next call, not this one.
        val sendStatus = mainBoardController.execute(MainBoardCommand.ReadVersion)
        // While a command is still running the check is skipped entirely, so neither the counter
        // nor the timestamp moves.
        if (sendStatus == BoardCommandResult.COMMAND_RUNNING) return
        // A board without version support resets the counters on every check, so it never
        // accumulates silent checks.
        if (sendStatus == BoardCommandResult.UNSUPPORTED) {
            resetSerialCounters()
            return
        }
        // A positive difference means no reply arrived after the previous check. With the previous
        // check at 10000 ms and the last reply at 9000 ms the count rises; a reply at 10200 ms
        // resets it.
        val diff = lastCheckTime - lastReceiveTime
        if (diff > 0L) {
            silentChecks++
        } else {
            silentChecks = 0
        }

        // Since onTick runs checks three ticks apart, the third consecutive silent check sets the
        // error; in no-serial mode the flag is always cleared.
        serialError = if (prefHelper.configDevBean?.isNoSerial == true) {
            false
        } else {
            silentChecks > 2
        }

        lastCheckTime = System.currentTimeMillis()
    }

    /**
     * The IP lookup is handed to refresh as a block. When the lookup ends, by success, error or
     * disposal, doFinally tells the helper the fallback is done, and only a successful answer
     * updates the location.
     */
    private fun locateByIp() {
        DeviceLocationHelper.refresh(App.getInstance()) {
            addSubscribe(
                httpHelper.ipLocate()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doFinally { DeviceLocationHelper.finishIpFallback() }
                    .subscribe({ info ->
                        if (info.success()) {
                            DeviceLocationHelper.updateFromIp(info.lat, info.lon)
                        }
                    }, { error ->
                        Logger.e(TAG, "IP定位兜底失败：" + error.message, error)
                    })
            )
        }
    }

    /**
     * Listens on the app event bus and routes each event to the view, the board or an MQTT
     * handler.
     */
    private fun subscribeEvents() {
        addSubscribe(
            RxBus.toFlowable(EventBean::class.java)
                .compose(RxUtil.rxSchedulerHelper())
                .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                    override fun onNext(t: EventBean) {
                        when (t.eventId) {
                            EventEnum.APP_RESTAR -> {
                                mView?.onRestartApp("event_app_restart")
                            }
                            EventEnum.UPDATE_UI -> {
                                mView?.updateUI()
                            }
                            EventEnum.APP_LOG -> {
                                // A message that is blank after trimming is not shown.
                                val msg = (t.`object` as String).trim { it <= ' ' }
                                if (!TextUtils.isEmpty(msg)) {
                                    LogView.setText(
                                        "[" + DateUtil.getCurrentDate("HH:mm:ss") + "]【HTTP】" + msg,
                                        "#9CF3FF"
                                    )
                                }
                            }
                            // On each MQTT connect the status is refreshed, and the device data
                            // request, device update, IP location and device info are sent again.
                            EventEnum.MQTT_CONNECT -> {
                                mView?.setErrorStatus(computeVendingStatus())
                                MqttManager.publish(MessageUtil.getDeviceData())
                                MqttManager.publish(MessageUtil.updateDevice())
                                locateByIp()
                                MqttManager.publishLog(MessageUtil.getDeviceInfo())
                            }
                            EventEnum.MQTT_DISCONNECT -> {
                                mView?.setErrorStatus(computeVendingStatus())
                            }
                            EventEnum.MQTT_PROFILE_STATUS -> {
                                mView?.setErrorStatus(computeVendingStatus())
                            }
                            EventEnum.MAIN_BOARD_CONFIG_CHANGED -> {
                                // A missing or non-Boolean object counts as false.
                                val success = t.`object` as? Boolean ?: false
                                onMainBoardConfigChanged(success)
                            }
                            EventEnum.NO_SERIAL_MODE_CHANGED -> {
                                val enabled = t.`object` as? Boolean ?: false
                                onNoSerialModeChanged(enabled)
                            }
                            EventEnum.VS_RESTART -> {
                                mView?.onRestartSerial()
                            }
                            // Illegal MQTT data is accepted and ignored.
                            EventEnum.MQTT_DATA_ILLEGAL -> {

                            }
                            EventEnum.MQTT_DATA -> {
                                val content = (t.`object` as String)
                                val tag: String? = t.tag
                                // Material pickup messages go only to the pickup manager, which
                                // may open the pickup screen; return leaves onNext, so no tag
                                // branch runs for them.
                                if (tag == "MATERIAL_PICKUP") {
                                    materialPickupManager.handleMessage(content) { requestId, orderNo ->
                                        mView?.openMaterialPickup(requestId, orderNo)
                                    }
                                    return
                                }
                                when (tag) {
                                    ProtocolTags.TAG_ACB -> {
                                        val deviceBean = Gson().fromJson(t.`object` as String,
                                            DeviceBean::class.java)
                                        // An ACB reply replaces the cached device and status and
                                        // resets the retry count, so a later status of 2 gets a
                                        // fresh loading window.
                                        deviceStatus = deviceBean.status
                                        deviceDataRetries = 0
                                        prefHelper.device = deviceBean
                                        mView?.showDeviceData(deviceBean)
                                    }
                                    ProtocolTags.TAG_AFA -> {
                                        val afa = gson!!.fromJson(content, AFA::class.java) ?: return
                                        // Any AFA status other than 1 closes the device screen.
                                        if (afa.status != 1) {
                                            mView?.onDeviceClose("获取设备失败或设备已停用")
                                        }
                                    }
                                    ProtocolTags.TAG_AGA -> {
                                        val aga = Gson().fromJson(content, AGA::class.java)
                                        if (aga != null) {
                                            mView?.updateVersion(aga)
                                        }
                                    }
                                    ProtocolTags.TAG_RESTART -> {
                                        // The cache is cleared before the restart request reaches
                                        // the view.
                                        CacheCleaner.clearDefault(App.getInstance(), CacheCleaner.getCacheFolder())
                                        mView?.onRestartApp("mqtt_remote_restart")
                                    }
                                    ProtocolTags.TAG_DEV -> {
                                        val devData = Gson().fromJson(content, DevData::class.java)
                                        val devBean = prefHelper.configDevBean
                                        if (devBean != null) {
                                            // The test-model flag follows DevData.showLog; when no
                                            // dev config exists, null is written back.
                                            devBean.isTestModel = devData.showLog()
                                        }
                                        prefHelper.configDevBean = devBean
                                        mView?.showLogView(devData.showLog())
                                    }
                                    ProtocolTags.TAG_CONFIG -> {
                                        val config = Gson().fromJson(content, CONFIG::class.java)
                                        val sysBean = prefHelper.configInfoBean
                                        if (sysBean != null) {
                                            // Only the QR code type is taken from CONFIG; when no
                                            // config info is stored, null is written back and
                                            // nothing changes.
                                            sysBean.qrCodeType = config.qrCodeStatus
                                        }
                                        prefHelper.configInfoBean = sysBean
                                    }
                                    ProtocolTags.TAG_ARG -> {
                                        val arg = Gson().fromJson(content, ARG::class.java)
                                        testRemoteChannel(arg)
                                    }
                                    ProtocolTags.TAG_ECPT -> {
                                        switchMainBoardConfig(content)
                                    }
                                    ProtocolTags.TAG_PUI -> {
                                        applyUiConfig(content)
                                    }
                                    ProtocolTags.TAG_PTMP -> {
                                        handleExternalFrame(content)
                                    }
                                    ProtocolTags.TAG_CNT -> {
                                        val icd = Gson().fromJson(content, CNT::class.java)
                                        mView?.centerAdmin(icd)
                                    }
                                    ProtocolTags.TAG_CTL_CMD -> {
                                        handleCtlCmd(content)
                                    }
                                    // The tag is compared with the emaint topic name, so this
                                    // branch matches only events tagged with that topic.
                                    MqttTopics.emaintTopic() -> {
                                        // Status 1 ends maintenance: the screen closes itself.
                                        val emaint = Gson().fromJson(content, EmaintCommand::class.java)
                                        // Only status 0 opens the maintenance screen with the
                                        // given message and seconds; any other status does nothing
                                        // here.
                                        if (emaint?.status == 0) {
                                            mView?.onMaintenance(emaint.message, emaint.seconds)
                                        }
                                    }
                                }
                            }
                            else -> Unit
                        }
                    }

                    // An error ends this subscription, so onError subscribes again to keep
                    // receiving bus events.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        subscribeEvents()
                    }
                })
        )
    }

    /**
     * Runs on the main thread once per second from tick 0; each task fires on its own multiple of
     * the tick count.
     */
    private fun onTick(tick: Long) {
        mView?.showTime(DateUtil.getCurrentDateMain())
        // Tick 0 is skipped, so the first device update goes out at tick 60.
        if (
            tick != 0L && tick % uploadIntervalSeconds == 0L) {
            MqttManager.publish(MessageUtil.updateDevice())

        }

        // Health checks run every third tick, including tick 0, and only while the board is ready
        // and demo mode is off.
        if (mainBoardReady && prefHelper.configDevBean?.isDemoMode != true && tick % 3 == 0L) {
            checkSerialHealth()
        }

        if (tick % 5 == 0L) {
            mView?.setErrorStatus(computeVendingStatus())
        }

        // Every 20 ticks the auxiliary board is asked for its temperature; the main board gets
        // ReadTemps only when it is ready and demo mode is off.
        if (tick % 20 == 0L) {
            AuxiliarySerialManager.readTemperature(prefHelper)
            if (mainBoardReady && prefHelper.configDevBean?.isDemoMode != true)
                mainBoardController.execute(MainBoardCommand.ReadTemps(3))
        }

        // 60 * 90 is 5400 ticks, which at one tick per second means every 90 minutes; tick 0 is
        // skipped.
        if (tick != 0L && tick % (60 * 90) == 0L) {

            locateByIp()
            val deviceInfo = MessageUtil.getDeviceInfo()
            Logger.i("[NORMAL][MainPresenter]", deviceInfo)
            MqttManager.publishLog(deviceInfo)
        }
    }

    /**
     * prepareConnection runs before the installation is replaced. Any error other than
     * cancellation becomes a CONFIG_WRITE_FAILED result and is not propagated.
     */
    private suspend fun persistEcpt(config: MainBoardInstallation): ConnectionResult {
        return try {
            mainBoardController.prepareConnection()
            mainBoardConfigStore.replace(config)
            ConnectionResult(true, message = "无下位机模式配置已保存", boardConfig = config)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Logger.e(TAG, "Persist ECPT config failed: ${error.javaClass.simpleName}")
            ConnectionResult(false, "CONFIG_WRITE_FAILED", "保存主板配置失败")
        }
    }

    /** A main-board temperature frame as a full snapshot (channel 0) of the three sensors. */
    private fun ComDataBean.Temp.toDeviceTemperature(): DeviceTemperature = DeviceTemperature().also {
        it.temperature1 = tmp1
        it.temperature2 = tmp2
        it.temperature3 = tmp3
    }

    /**
     * The lock makes reading lastTemperature in the merge and storing the result a single step.
     * Without it, readings for channels 1 and 2 that arrive together could both merge against the
     * same old snapshot, and one value would be lost.
     */
    @Synchronized
    private fun applyTempReading(reading: DeviceTemperature) {
        val merged = mergeTempReading(reading)
        lastTemperature = merged
        RuntimeInfo.temperature = merged
        // Readings come from the board-event collector and serial callback threads.
        mainHandler.post { mView?.showTemp(merged) }
    }

    /**
     * Every received frame is logged, but only frames from the configured temperature port are
     * parsed; a null parse result is ignored.
     */
    override fun onDataReceived(port: String?, buffer: ByteArray?, size: Int) {
        // A frame that cannot be hex-encoded is logged with its length and dropped.
        val data = try {
            HexCodec.encode(buffer, 0, size)
        } catch (error: Throwable) {
            Logger.e("[SERIAL][${port ?: "UNKNOWN"}]", "串口接收数据编码异常: length=$size", error)
            return
        }
        try {
            logSerialFrame(false, port, data)
            val temperature = if (port == prefHelper.serialInfo?.tempSerial?.ck) {
                ComParseData.parseTemp(port, data)
            } else null
            temperature?.let(::applyTempReading)
        } catch (error: Throwable) {
            // Any processing error is logged with the frame's hex and kept inside this callback.
            Logger.e("[SERIAL][${port ?: "UNKNOWN"}]", "串口接收数据处理异常: data=$data", error)
        }
    }

    override fun onDataSend(port: String?, buffer: ByteArray?, size: Int) {
        val data = HexCodec.encode(buffer, 0, size)
        logSerialFrame(true, port, data)
    }

    private fun onSerialError(port: String?, error: SerialError?, message: String?, exception: Throwable?) {
        Logger.i("[SERIAL][${port ?: "UNKNOWN"}]", message ?: "Unknown serial error")
    }

    /**
     * Throttled to one run per 20 seconds across all callers. A call inside that window returns
     * before doing anything, so it also gets no acknowledgement.
     */
    private fun reportErrorLog(
        count: Int = 0,
        sn: String? = null,
        msgId: Long? = null,
        responseOpType: String = "UL_ERR"
    ) {
        val now = System.currentTimeMillis()
        if (now - lastErrorLogTime < 20_000L) return
        lastErrorLogTime = now

        // Each file name from the callback is uploaded through the view with the command's sn; a
        // null list uploads nothing.
        FileUtil.reportLatestFilesOnce(count) { fullList ->
            if (fullList != null) {
                for (fileName in fullList) {
                    mView?.upErrorLog(fileName, sn)
                }
            }
        }

        // The acknowledgement with the given op type goes out only when sn is non-empty, and it
        // does not depend on the upload callback.
        if (!TextUtils.isEmpty(sn)) {
            MqttManager.publish(MessageUtil.uploadCtl(responseOpType, msgId))
        }
    }

    override fun startTime(time: Int) {
        super.startTime(time)
        // A timer that is already running is kept, so repeated calls do not create extra timers.
        if (timerDisposable != null && timerDisposable!!.isDisposed.not()) {
            return
        }
        // Ticks arrive on the main thread; a tick that throws is logged and skipped, so the stream
        // continues.
        val subscription =
            Flowable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe({ tick ->
                    try {
                        onTick(tick)
                    } catch (error: Throwable) {
                        Logger.e(TAG, "首页定时任务执行异常，已跳过本次tick", error)
                    }
                }, { error ->
                    Logger.e(TAG, "首页定时任务已停止", error)
                    // If the stream itself fails, the field is cleared so the guard lets a new
                    // timer start, and the timer restarts only while a view is attached.
                    timerDisposable = null
                    if (mView != null) {
                        startTime(time)
                    }
                })
        timerDisposable = subscription
        addSubscribe(subscription)
    }

    private fun uploadScreenshot(sn: String?, msgId: Long?) {
        val now = System.currentTimeMillis()
        // Throttled to one capture per 20 seconds; older pictures are pruned before a new one is
        // taken.
        if (now - lastScreenshotTime < 20_000L) return
        lastScreenshotTime = now

        FileUtil.retainLatestFiles(StoragePaths.picDir)

        // With no top activity nothing is captured, yet the acknowledgement below is still
        // published.
        ActivityManager.topActivity()?.let {
            FileUtil.captureAndCompressActivityView(it) { fileName ->
                mView?.upImg(fileName, sn)
            }
        }

        // The UL_SCR acknowledgement does not wait for the capture callback.
        MqttManager.publish(MessageUtil.uploadCtl("UL_SCR", msgId))
    }
}
