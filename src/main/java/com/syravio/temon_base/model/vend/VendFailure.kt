/*
 * Describes one vend failure; message defaults to the code's defaultMessage.
 */
package com.syravio.temon_base.model.vend

data class VendFailure(
    val vendErrorCode: VendErrorCode,
    val protocolCode: Int? = null,
    val profileId: String? = null,
    val message: String = vendErrorCode.defaultMessage,
)
