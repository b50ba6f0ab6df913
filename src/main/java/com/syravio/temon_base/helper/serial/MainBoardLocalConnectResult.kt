/*
 * Connect outcome with success flag and message; serial stays null unless supplied.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.model.bean.Serial

data class MainBoardLocalConnectResult(
    val success: Boolean,
    val message: String,
    val serial: Serial? = null
)
