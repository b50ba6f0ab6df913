/*
 * Defines the operations a board driver offers: building a VendingBoard from a definition, serial
 * device and protocol, attaching it, wiring a listener, and sending commands, configuration,
 * settings and actions that each report a SendStatus.
 */
package unnamed

import com.google.gson.JsonObject

interface BoardAdapter {

    fun createBoard(definition: BoardDefinition, label: String, device: SerialDevice, controlProtocol: BoardProtocol, labelForScreen: (ScreenKind) -> String): VendingBoard
    fun attachBoard(board: VendingBoard)
    fun setListener(board: VendingBoard, listener: DriverEvent)
    fun handleCommand(board: VendingBoard, command: DeviceCommand): SendStatus
    fun configure(board: VendingBoard, config: JsonObject): SendStatus

    /**
     * The default applies nothing and reports SENT, so adapters without settings need not override
     * it.
     */
    suspend fun applySettings(definition: BoardDefinition, board: VendingBoard, settings: JsonObject): SendStatus = SendStatus.SENT

    fun handleAction(board: VendingBoard, action: JsonObject): SendStatus

    fun setEnabled(enabled: Boolean)

    /**
     * The default of null reports no settings for the board.
     */
    fun getBoardSettings(board: VendingBoard): JsonObject? = null
}
