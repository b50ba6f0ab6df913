/*
 * Cancels a pending connection attempt and suspends until its coroutine has fully finished.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.ConnectionResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

internal suspend fun MainBoardController.cancelConnectionOperation(
    operation: Deferred<ConnectionResult>,
) {
    operation.cancelAndJoin()
}
