/*
 * Suspends until the connecting job finishes, or returns null at once when there is none.
 */
package com.syravio.temon_mainboard

import kotlinx.coroutines.Job

internal class ReleaseWait(
    private val connecting: Job?,
) {
    suspend fun run(): Unit? {
        return connecting?.join()
    }
}
