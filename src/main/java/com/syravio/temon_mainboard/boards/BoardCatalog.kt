package com.syravio.temon_mainboard.boards

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardSerialSettings
// unbuilt: import com.syravio.temon_mainboard.boards.adh814e.Adh814eDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.adh815.Adh815Definition
// unbuilt: import com.syravio.temon_mainboard.boards.adh815_wrapped.Adh815WrappedDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.aucma.AucmaDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.aucma_jpgk.AucmaJpgkDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.aucma_legacy.AucmaLegacyDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.chuanyi.ChuanyiDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.dds_lock.DdsLockDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.dida.DidaDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.dw105.Dw105Definition
// unbuilt: import com.syravio.temon_mainboard.boards.easy_touch.EasyTouchDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.easy_touch_v2.EasyTouchV2Definition
// unbuilt: import com.syravio.temon_mainboard.boards.fuji_std.FujiStdDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.fuji_vsi.FujiVsiDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.huie.HuiEDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.huie_xy.HuiEXYDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.huie_y.HuiEYDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.hyghyg.HyghygDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.kkit808.Kkit808Definition
// unbuilt: import com.syravio.temon_mainboard.boards.kkit808.Kkit808PlainDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.lb.LbDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.lerke_fuji.LerkeFujiDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.lyy_box.LyyBoxDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.m101j.M101jDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.m109.M109Definition
// unbuilt: import com.syravio.temon_mainboard.boards.m2301_wz_dcm1p.M2301WzDcm1pDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.s102.S102Definition
// unbuilt: import com.syravio.temon_mainboard.boards.s427.S427Definition
// unbuilt: import com.syravio.temon_mainboard.boards.sk918.Sk918Definition
// unbuilt: import com.syravio.temon_mainboard.boards.sk918_sk808.Sk918Sk808Definition
import com.syravio.temon_mainboard.boards.step_motor.StepMotorDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.tcn_green_spring.TcnGreenSpringDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.union_creator.UnionCreatorDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.xj112a.Xj112aDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.xj_smart.XjSmartDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.yl.YlDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.ys_tcn_190828.YsTcn190828Definition
// unbuilt: import com.syravio.temon_mainboard.boards.yunge_yh.YungeYhDefinition
// unbuilt: import com.syravio.temon_mainboard.boards.zj_tcn_sd.ZjTcnSdDefinition
import com.syravio.temon_mainboard.core.BoardProfile

/**
 * Registry of every supported board, looked up by driverId.
 */
object BoardCatalog {
    /**
     * Every board must be listed here to be resolvable by get or profile. An unlisted board
     * returns null for its driverId.
     */
    val definitions: List<BoardDefinition> = listOf(
// unbuilt:         S102Definition.value,
// unbuilt:         Kkit808Definition.value,
// unbuilt:         Kkit808PlainDefinition.value,
// unbuilt:         Sk918Definition.value,
// unbuilt:         Sk918Sk808Definition.value,
// unbuilt:         Adh815Definition.value,
// unbuilt:         Adh815WrappedDefinition.value,
// unbuilt:         Adh814eDefinition.value,
// unbuilt:         EasyTouchDefinition.value,
// unbuilt:         EasyTouchV2Definition.value,
// unbuilt:         Dw105Definition.value,
// unbuilt:         M109Definition.value,
// unbuilt:         M101jDefinition.value,
// unbuilt:         ZjTcnSdDefinition.value,
// unbuilt:         TcnGreenSpringDefinition.value,
// unbuilt:         YsTcn190828Definition.value,
// unbuilt:         YlDefinition.value,
// unbuilt:         DidaDefinition.value,
// unbuilt:         FujiVsiDefinition.value,
// unbuilt:         FujiStdDefinition.value,
// unbuilt:         LerkeFujiDefinition.value,
// unbuilt:         S427Definition.value,
        StepMotorDefinition.value,
// unbuilt:         UnionCreatorDefinition.value,
// unbuilt:         HuiEDefinition.value,
// unbuilt:         HuiEYDefinition.value,
// unbuilt:         HuiEXYDefinition.value,
// unbuilt:         ChuanyiDefinition.value,
// unbuilt:         HyghygDefinition.value,
// unbuilt:         Xj112aDefinition.value,
// unbuilt:         LbDefinition.value,
// unbuilt:         XjSmartDefinition.value,
// unbuilt:         DdsLockDefinition.value,
// unbuilt:         AucmaDefinition.value,
// unbuilt:         AucmaLegacyDefinition.value,
// unbuilt:         AucmaJpgkDefinition.value,
// unbuilt:         YungeYhDefinition.value,
// unbuilt:         LyyBoxDefinition.value,
// unbuilt:         M2301WzDcm1pDefinition.value,
    )

    /**
     * associateBy keeps only the last definition for a repeated key. A duplicate driverId would
     * therefore hide an earlier board without any error.
     */
    private val byId: Map<String, BoardDefinition> = definitions.associateBy { it.driverId }

    /**
     * This must follow byId, because object initializers run in declaration order. Failing the
     * check throws IllegalArgumentException the first time BoardCatalog is touched.
     */
    init {
        require(byId.size == definitions.size) { "Duplicate mainboard driverId" }
    }

    /**
     * Surrounding whitespace is trimmed, so " s102 " matches "s102". Matching is still
     * case-sensitive. A null or unknown id yields null.
     */
    fun get(driverId: String?): BoardDefinition? = driverId?.trim()?.let(byId::get)

    /**
     * Null when the driverId is null or unknown.
     */
    fun profile(driverId: String?): BoardProfile? = get(driverId)?.profile

    /**
     * Null when the serial settings are null, their driverId is null, or the id is unknown.
     */
    fun profileForSerial(serial: BoardSerialSettings?): BoardProfile? = profile(serial?.driverId)
}
