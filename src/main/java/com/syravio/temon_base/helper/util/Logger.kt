package com.syravio.temon_base.helper.util

import android.util.Log

/**
 * @descriptions:日志
 */
object Logger {
    // Common tag shared by all calls
    private val COMMON_TAG = "Zeph"

    // Whether the verbose, debug and info levels are enabled
    private var DEBUG_STATE = false


    /**
     * Verbose level: the message is only built when enabled, nothing is written
     */
    fun v(tag: String, msg: String) {
        // Nothing runs until init(true), because DEBUG_STATE starts false.
        if (DEBUG_STATE)
            "[$tag] $msg"
    }

    /**
     * Verbose level with throwable object: the message is only built when enabled, nothing is written
     */
    fun v(tag: String, msg: String, tr: Throwable) {
        if (DEBUG_STATE)
            "[$tag] $msg"
    }

    /**
     * Debug level: the message is only built when enabled, nothing is written
     */
    fun d(tag: String, msg: String) {
        if (DEBUG_STATE)
            "[$tag] $msg"
    }

    /**
     * Debug level with throwable object: the message is only built when enabled, nothing is written
     */
    fun d(tag: String, msg: String, tr: Throwable) {
        if (DEBUG_STATE)
            "[$tag] $msg"
    }

    /**
     * Info level: the message is only built when enabled, nothing is written
     */
    fun i(tag: String, msg: String) {
        if (DEBUG_STATE)
            "[$tag] $msg"
    }

    /**
     * Info level with throwable object: the message is only built when enabled, nothing is written
     */
    fun i(tag: String, msg: String, tr: Throwable) {
        if (DEBUG_STATE)
            "[$tag] $msg"
    }

    /**
     * Log to warn something
     */
    fun w(tag: String, msg: String) {
        // Warn and error ignore DEBUG_STATE. The caller's tag goes into the text under the tag
        // Zeph, so w("Net", "timeout") writes "[Net] timeout".
        Log.w(COMMON_TAG, "[$tag] $msg")
    }

    /**
     * Log to warn something with throwable object
     */
    fun w(tag: String, msg: String, tr: Throwable) {
        // Passing tr lets Log append its stack trace to the message.
        Log.w(COMMON_TAG, "[$tag] $msg", tr)
    }

    /**
     * Log to output error message
     */
    fun e(tag: String, msg: String) {
        Log.e(COMMON_TAG, "[$tag] $msg")
    }

    /**
     * Log to output error message with throwable object
     */
    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(COMMON_TAG, "[$tag] $msg", tr)
    }

    /**
     * Enables or disables the verbose, debug and info levels
     */
    fun init(debugState: Boolean) {
        // This is a plain field that v, d and i read on every call, so a change applies to the
        // next call.
        DEBUG_STATE = debugState
    }
}
