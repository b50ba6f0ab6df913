/*
 * Creates a HandlerThread named main-board-switch and starts it before returning, so its looper
 * can back Handlers at once.
 */
package com.syravio.temon_base.helper.serial

import android.os.HandlerThread

internal object SwitchThreadProvider : () -> HandlerThread {
    override fun invoke(): HandlerThread {
        return HandlerThread("main-board-switch").apply {
            start()
        }
    }
}
