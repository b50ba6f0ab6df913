/*
 * Holds the first four bytes of a response frame, in frame order.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol

data class ZjTcnSdSpringResponse(
    val boardGroup: Int,
    val status: Int,
    val info: Int,
    val dropCheck: Int,
)
