/*
 * Runs one connection attempt by delegating straight to connectLocked; it adds no retry or locking
 * of its own.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.ConnectionResult
import com.syravio.temon_mainboard.api.MainBoardInstallation

internal suspend fun MainBoardController.connectOnceOperation(
    installation: MainBoardInstallation,
    persist: Boolean,
): ConnectionResult = connectLocked(installation, persist)
