/*
 * Closed set of board states; Connecting and Failed carry a driver id, nullable only in Failed.
 */
package com.syravio.temon_mainboard.api

sealed class MainBoardState {
    object Unconfigured : MainBoardState()
    data class Connecting(val driverId: String, val candidatePort: String?) : MainBoardState()
    data class Connected(val installation: MainBoardInstallation, val activePort: String) : MainBoardState()
    data class Failed(val driverId: String?, val reason: String) : MainBoardState()
}
