/*
 * Holds back a cabinet-type config while the protocol reports no cabinet types, and resends it on
 * later board events. connect stores the protocol, submitConfig parks the parsed config when it
 * cannot be applied yet, and onBoardEvent sends it once cabinet types exist.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * 延迟下发配置：
 * - 协议侧柜型尚未就绪时暂存配置并返回 DEFERRED
 * - 收到板卡事件且柜型就绪后补发一次暂存的配置
 */
class DeferredCommandBoard : CommandHandler() {

    private val gson = Gson()

    @Volatile
    private var pendingEnvironment: CabinetTypes? = null

    private var protocol: CabinetProtocol? = null

    override fun connect(
        definition: BoardDefinition,
        port: String,
        serial: SerialDevice,
        protocol: BoardProtocol,
        portResolver: (ScreenKind) -> String?,
    ): VendingBoard {
        // The cast runs before super.connect, so a protocol that is not a CabinetProtocol throws
        // ClassCastException and the board is never connected.
        this.protocol = protocol as CabinetProtocol
        return super.connect(definition, port, serial, protocol, portResolver)
    }

    override fun submitConfig(
        board: VendingBoard,
        config: JsonObject,
    ): SendStatus {
        // Any Gson exception or a null result becomes INVALID_ARGUMENT before the board is
        // touched.
        val env = runCatching { Gson().fromJson(config, CabinetTypes::class.java) }.getOrNull()
            ?: return SendStatus.INVALID_ARGUMENT

        val status = board.applyConfig(env)
        // A config is deferred only when the board returns UNSUPPORTED and there are no cabinet
        // types or no protocol yet. A newer deferred config replaces the older one.
        if (status == SendStatus.UNSUPPORTED) {
            val ready = protocol?.cabinetTypes()?.isNotEmpty() == true
            if (!ready) {
                pendingEnvironment = env
                return SendStatus.DEFERRED
            }
        }
        if (status == SendStatus.SENT) {
            pendingEnvironment = null
        }
        return status
    }

    override fun onBoardEvent(board: VendingBoard, event: DriverEvent) {
        super.onBoardEvent(board, event)
        if (!isReady()) return
        val env = pendingEnvironment ?: return
        if (protocol?.cabinetTypes()?.isNotEmpty() != true) return

        // This runs on every event after readiness until a send returns SENT, which clears the
        // parked config.
        if (board.applyConfig(env) == SendStatus.SENT) {
            pendingEnvironment = null
        }
    }

    override fun buildStatusJson(board: VendingBoard): JsonObject? {
        val protocolView = protocol ?: return null
        val json = JsonObject()
        json.add("cabinetTypes", gson.toJsonTree(protocolView.cabinetTypes()))
        json.add("telemetry", gson.toJsonTree(protocolView.telemetry()))
        json.add("commandProgress", gson.toJsonTree(protocolView.commandProgress().snapshot()))
        return json
    }
}
