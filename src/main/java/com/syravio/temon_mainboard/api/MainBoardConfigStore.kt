/*
 * Suspending store for a single MainBoardInstallation; load may return null.
 */
package com.syravio.temon_mainboard.api

interface MainBoardConfigStore {
    suspend fun load(): MainBoardInstallation?
    suspend fun replace(config: MainBoardInstallation)
    suspend fun clear()
}
