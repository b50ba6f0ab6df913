/*
 * Pairs a failed vend channel with the VendErrorCode reported for it.
 */
package com.syravio.temon_base.component

import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.vend.VendErrorCode

data class VendFailedChannel(
    val channel: Channel,
    val vendErrorCode: VendErrorCode,
)
