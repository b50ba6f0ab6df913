/*
 * Switch outcome with success and message; serial is optional and defaults to null.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.model.bean.Serial

data class MainBoardSwitchResult(
    val success: Boolean,
    val message: String,
    val serial: Serial? = null
)
