package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.api.BoardSerialSettings

/** Applies a selected profile to saved serial settings. */
internal fun BoardSerialSettings.applyBoardProfile(profile: BoardProfile) {
    driverId = profile.id
    displayName = profile.displayName
    // The current baud rate is passed in so the profile can resolve from it.
    baudRate = profile.resolveBaudRate(baudRate)
}

/** Returns the explicit profile saved for [this] settings, or blank when none is saved. */
internal fun BoardSerialSettings.resolvedBoardProfileId(): String =
    driverId?.trim().orEmpty()
