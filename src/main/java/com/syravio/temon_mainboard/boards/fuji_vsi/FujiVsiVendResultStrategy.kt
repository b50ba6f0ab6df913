/*
 * Turns a device status and the vend command's context into a MainBoardVendResult for VSI boards
 * by forwarding to a FujiVendResultStrategy set to the VSI variant, passing the profile id and
 * codebook through.
 */
package com.syravio.temon_mainboard.boards.fuji_vsi

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.boards.fuji.FujiVendResultStrategy
import com.syravio.temon_mainboard.boards.fuji.protocol.FujiProtocolVariant
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

internal class FujiVsiVendResultStrategy(
    profileId: String,
    codebook: BoardVendCodebook
) : VendResultStrategy {
    /**
     * Built once per instance, so every normalize call uses the same profile id and codebook.
     */
    private val delegate = FujiVendResultStrategy(
        profileId = profileId,
        codebook = codebook,
        variant = FujiProtocolVariant.VSI
    )

    override fun normalize(status: ComDataBean.DataStatus, context: VendCommandContext): MainBoardVendResult =
        delegate.normalize(status, context)
}
