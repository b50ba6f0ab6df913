/*
 * Starts the device serial log recorder on initialize; shutdown releases the Koin-held main board
 * controller and then stops that recorder.
 */
package com.syravio.temon_mainboard.di

import com.syravio.temon_base.helper.serial.DeviceSerialLogRecorder
import com.syravio.temon_mainboard.MainBoardController
import org.koin.core.context.GlobalContext

object TemonMainBoardRuntime {
    @JvmStatic
    fun initialize() {
        DeviceSerialLogRecorder.start()
    }

    @JvmStatic
    fun shutdown() {
        // Each step has its own runCatching, so a failure while releasing the controller still
        // lets the recorder stop.
        runCatching {
            GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>().release()
        }
        runCatching {
            DeviceSerialLogRecorder.stop()
        }
    }
}
