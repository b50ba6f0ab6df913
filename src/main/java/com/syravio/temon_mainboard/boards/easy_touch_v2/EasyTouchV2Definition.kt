package com.syravio.temon_mainboard.boards.easy_touch_v2

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardActionCodec
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.easy_touch.EasyTouchVendResultStrategy
import com.syravio.temon_mainboard.boards.easy_touch_v2.protocol.EasyTouchV2Protocol
import com.syravio.temon_mainboard.boards.easy_touch_v2.protocol.EasyTouchV2Runtime
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

internal object EasyTouchV2Definition {
  /**
   * Driver id handed to validatedProfile for this board.
   */
  const val DRIVER_ID: String = "easy_touch_v2"

  /**
   * Built once, on first access of the object. runtimeFactory casts to EasyTouchV2Protocol, so it
   * must only receive protocols made by the protocolFactory above. Option bounds: price 0..65535
   * fits 16 bits, inventory 0..255 fits one byte, and the three switches take only 0 or 1. The
   * codebook names every vendor code from 1 to 255; code 0 is not listed.
   */
  val value: BoardDefinition = definitionFromProfile(
    profile = validatedProfile(
      id = DRIVER_ID,
      name = "EasyTouch V2",
      defaultBaudRate = 19_200,
      capabilities = BoardCapabilities(),
      protocolFactory = { EasyTouchV2Protocol() },
      extraConfig = BoardExtraConfigSpec.easyTouchSystemConfig(),
      mapping = ChannelMappingPolicy.multiAddress(180, 1),
      vendPolicy = BoardVendFlowPolicy(),
      traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
      runtimeFactory = { protocol -> EasyTouchV2Runtime((protocol as EasyTouchV2Protocol).state) },
    ),
    environmentCodec = EnvironmentCodec,
    actionCodec = BoardActionCodec(
      genericActions = setOf("READ_VERSION", "RESTART", "OPEN_MACHINE_DOOR", "LIGHT_OPEN", "LIGHT_CLOSE", "SYNC_TIME", "RESUME_SALE", "STOP_SALE", "RESTART_CONTROLLER", "CLEAR_FAULT"),
      valueActions = mapOf(
        "RESTORE_PRICE" to 0L..0xFFFFL,
        "RESTORE_INVENTORY" to 0L..255L,
        "NEVER_OUT_OF_STOCK" to 0L..1L,
        "RECEIVE_CASH_ALWAYS" to 0L..1L,
        "UPLOAD_CHANNEL_INFO" to 0L..1L,
      ),
    ),
    editorProvider = ExtensionEditorProvider("easy_touch_environment"),
    workflow = { Workflow() },
    // Vendor codes 1-8 map through the shared table, 3 is a missed drop, everything from 9 up is unknown.
    vendCodebook = vendCodebook(
      *vendorFailureMappings(1, 2, 4, 5, 6, 7, 8),
      3 to VendErrorCode.DROP_NOT_DETECTED,
      *(9..255).map { it to VendErrorCode.BOARD_UNKNOWN_ERROR }.toTypedArray(),
      runningCodes = emptySet(),
    ),
    vendResultStrategyFactory = ::EasyTouchVendResultStrategy,
    responseTimeoutMillis = 8_000L,
  )
}
