/*
 * Pairs a board installation with a nullable message id.
 */
package com.syravio.temon_mainboard.mqtt

import com.syravio.temon_mainboard.api.MainBoardInstallation

data class EcptRequest(
    val msgId       : Long?,
    val boardConfig : MainBoardInstallation,
)
