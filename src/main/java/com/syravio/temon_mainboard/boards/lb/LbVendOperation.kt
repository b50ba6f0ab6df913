/*
 * Carries the numeric channel attached as runtime data to an OpenChannel plan.
 */
package com.syravio.temon_mainboard.boards.lb

data class LbVendOperation(val channel: Int)
