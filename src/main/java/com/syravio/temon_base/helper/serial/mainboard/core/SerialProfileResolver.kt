/*
 * Extensions on Serial: one copies a board profile's id, name and resolved baud rate onto it; the
 * other reads back the stored id, trimmed.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_base.model.bean.Serial

fun Serial.applyBoardProfile(profile: BoardProfile) {
    boardProfileId = profile.id
    pcbName = profile.displayName
    btl = profile.resolveBaudRate(btl)
}

fun Serial.resolvedBoardProfileId(): String {
    return boardProfileId?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: ""
}
