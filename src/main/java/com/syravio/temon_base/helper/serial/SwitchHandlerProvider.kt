/*
 * Creates a new Handler on COMHelper.switchThread's looper each call.
 */
package com.syravio.temon_base.helper.serial

import android.os.Handler

internal object SwitchHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(COMHelper.switchThread.looper)
    }
}
