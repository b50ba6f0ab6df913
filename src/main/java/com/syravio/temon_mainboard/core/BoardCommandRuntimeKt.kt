/*
 * Stops the handler thread by delegating to quitSafely.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread

fun CoroutineHandlerThread.quitCompat(): Boolean = quitSafely()
