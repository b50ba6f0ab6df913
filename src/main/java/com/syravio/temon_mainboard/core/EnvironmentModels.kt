/*
 * Both extensions return their receiver unchanged.
 */
package com.syravio.temon_mainboard.core

fun <T> List<T>.missingAsEmpty(): List<T> = this

fun ControlWindow.missingAsUnrestricted(): ControlWindow = this
