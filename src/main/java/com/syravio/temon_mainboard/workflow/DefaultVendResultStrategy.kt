/*
 * Turns a raw vend status into a MainBoardVendResult by handing it to
 * MainBoardVendResultNormalizer.normalizeProtocol with the profile id and codebook fixed at
 * construction; the command context is not passed on.
 */
package com.syravio.temon_mainboard.workflow

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class DefaultVendResultStrategy(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
) : VendResultStrategy {
    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext,
    ): MainBoardVendResult = MainBoardVendResultNormalizer.normalizeProtocol(status, profileId, codebook)
}
