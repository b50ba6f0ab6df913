/*
 * Two-value enum that separates an apply operation from an execute operation.
 */
package com.syravio.temon_mainboard.core

enum class ControlOperation { APPLY, EXECUTE }
