/*
 * Strategy that turns a mainboard data status, read with its command context, into a vend result.
 */
package com.syravio.temon_mainboard.api

import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

interface VendResultStrategy {
    fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult
}
