/*
 * Turns a DDS lock board status into a MainBoardVendResult by delegating to the shared protocol
 * normalizer. It always passes the fixed profile id dds_lock and the codebook supplied at
 * construction, so the outcome depends on that codebook's entries.
 */
package com.syravio.temon_mainboard.boards.dds_lock

import com.syravio.temon_mainboard.api.VendResultStrategy
import com.syravio.temon_mainboard.core.BoardVendCodebook
import com.syravio.temon_mainboard.core.MainBoardVendResult
import com.syravio.temon_mainboard.core.MainBoardVendResultNormalizer
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * DDS 锁控板出货结果策略
 */
class DdsLockVendResultStrategy(
    private val codebook: BoardVendCodebook
) : VendResultStrategy {
    override fun normalize(
        status: ComDataBean.DataStatus,
        context: VendCommandContext
    ): MainBoardVendResult = MainBoardVendResultNormalizer.normalizeProtocol(
        dataStatus = status,
        profileId = "dds_lock",
        codebook = codebook
    )
}
