/*
 * Decides which key events a kiosk screen swallows and gives each a name. Home, Back, App Switch
 * and Escape always match, Tab only with Alt, and Delete or Forward Delete only with both Alt and
 * Ctrl. keyName mirrors these cases, labels plain Delete "delete" even though it is not
 * intercepted, and otherwise falls back to the numeric key code.
 */
package com.syravio.temon_base.helper.util

import android.view.KeyEvent

object KioskKeyGuard {
    fun shouldIntercept(event: KeyEvent): Boolean = when (event.keyCode) {
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_APP_SWITCH,
        KeyEvent.KEYCODE_ESCAPE -> true
        KeyEvent.KEYCODE_TAB -> event.isAltPressed
        KeyEvent.KEYCODE_DEL,
        KeyEvent.KEYCODE_FORWARD_DEL -> event.isAltPressed && event.isCtrlPressed
        else -> false
    }

    fun keyName(event: KeyEvent): String = when (event.keyCode) {
        KeyEvent.KEYCODE_HOME -> "home"
        KeyEvent.KEYCODE_BACK -> "back"
        KeyEvent.KEYCODE_APP_SWITCH -> "app_switch"
        KeyEvent.KEYCODE_ESCAPE -> "escape"
        KeyEvent.KEYCODE_TAB -> if (event.isAltPressed) "alt_tab" else "tab"
        KeyEvent.KEYCODE_DEL,
        KeyEvent.KEYCODE_FORWARD_DEL -> if (event.isAltPressed && event.isCtrlPressed) "alt_ctrl_del" else "delete"
        else -> event.keyCode.toString()
    }
}
