/*
 * Decides vend results for the standard Fuji board by handing each one to the shared Fuji
 * strategy, fixed to the STANDARD code table.
 */
package com.syravio.temon_mainboard.boards.fuji_std

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.fuji.FujiVendResultStrategy
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class FujiStdVendResultStrategy(
    profileId: String,
    codebook: BoardVendCodebook,
) : VendResultStrategy {
    /**
     * Made once per instance; only the profile id and codebook come from the caller.
     */
    private val delegate = FujiVendResultStrategy(
        profileId = profileId,
        codebook = codebook,
        variant = FujiProtocolVariant.STANDARD,
    )

    /**
     * Returns the delegate's result unchanged.
     */
    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult =
        delegate.normalize(status, context)
}
