/*
 * Registers every known mainboard definition in one fixed list and looks them up by driver id. The
 * list is built once, when the object is first used, and is then indexed by each definition's
 * driverId. The init check fails object initialization if two definitions share an id. Lookups
 * trim the id, and the profile helpers chain through get. A null id, or one that is unknown after
 * trimming, therefore yields null at every level rather than throwing.
 */
package com.syravio.temon_mainboard.boards

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.adh814e.Adh814eDefinition
import com.syravio.temon_mainboard.boards.adh815.Adh815Definition
import com.syravio.temon_mainboard.boards.adh815_wrapped.Adh815WrappedDefinition
import com.syravio.temon_mainboard.boards.aucma.AucmaDefinition
import com.syravio.temon_mainboard.boards.aucma_jpgk.AucmaJpgkDefinition
import com.syravio.temon_mainboard.boards.aucma_legacy.AucmaLegacyDefinition
import com.syravio.temon_mainboard.boards.chuanyi.ChuanyiDefinition
import com.syravio.temon_mainboard.boards.dds_lock.DdsLockDefinition
import com.syravio.temon_mainboard.boards.dida.DidaDefinition
import com.syravio.temon_mainboard.boards.dw105.Dw105Definition
import com.syravio.temon_mainboard.boards.easy_touch.EasyTouchDefinition
import com.syravio.temon_mainboard.boards.easy_touch_v2.EasyTouchV2Definition
import com.syravio.temon_mainboard.boards.fuji_std.FujiStdDefinition
import com.syravio.temon_mainboard.boards.fuji_vsi.FujiVsiDefinition
import com.syravio.temon_mainboard.boards.huie.HuiEDefinition
import com.syravio.temon_mainboard.boards.huie_xy.HuiEXYDefinition
import com.syravio.temon_mainboard.boards.huie_y.HuiEYDefinition
import com.syravio.temon_mainboard.boards.hyghyg.HyghygDefinition
import com.syravio.temon_mainboard.boards.kkit808.Kkit808Definition
import com.syravio.temon_mainboard.boards.kkit808.Kkit808PlainDefinition
import com.syravio.temon_mainboard.boards.lb.LbDefinition
import com.syravio.temon_mainboard.boards.lerke_fuji.LerkeFujiDefinition
import com.syravio.temon_mainboard.boards.lyy_box.LyyBoxDefinition
import com.syravio.temon_mainboard.boards.m101j.M101jDefinition
import com.syravio.temon_mainboard.boards.m109.M109Definition
import com.syravio.temon_mainboard.boards.m2301_wz_dcm1p.M2301WzDcm1pDefinition
import com.syravio.temon_mainboard.boards.s102.S102Definition
import com.syravio.temon_mainboard.boards.s427.S427Definition
import com.syravio.temon_mainboard.boards.sk918.Sk918Definition
import com.syravio.temon_mainboard.boards.sk918_sk808.Sk918Sk808Definition
import com.syravio.temon_mainboard.boards.step_motor.StepMotorDefinition
import com.syravio.temon_mainboard.boards.tcn_green_spring.TcnGreenSpringDefinition
import com.syravio.temon_mainboard.boards.union_creator.UnionCreatorDefinition
import com.syravio.temon_mainboard.boards.xj112a.Xj112aDefinition
import com.syravio.temon_mainboard.boards.xj_smart.XjSmartDefinition
import com.syravio.temon_mainboard.boards.yl.YlDefinition
import com.syravio.temon_mainboard.boards.ys_tcn_190828.YsTcn190828Definition
import com.syravio.temon_mainboard.boards.yunge_yh.YungeYhDefinition
import com.syravio.temon_mainboard.boards.zj_tcn_sd.ZjTcnSdDefinition
import com.syravio.temon_mainboard.core.BoardProfile

object BoardCatalog {
    /**
     * Order here is the iteration order callers of definitions see. A board added here must have a
     * driverId that differs from all others, or the init check below throws.
     */
    val definitions: List<BoardDefinition> = listOf(
        S102Definition.value,
        Kkit808Definition.value,
        Kkit808PlainDefinition.value,
        Sk918Definition.value,
        Sk918Sk808Definition.value,
        Adh815Definition.value,
        Adh815WrappedDefinition.value,
        Adh814eDefinition.value,
        EasyTouchDefinition.value,
        EasyTouchV2Definition.value,
        Dw105Definition.value,
        M109Definition.value,
        M101jDefinition.value,
        ZjTcnSdDefinition.value,
        TcnGreenSpringDefinition.value,
        YsTcn190828Definition.value,
        YlDefinition.value,
        DidaDefinition.value,
        FujiVsiDefinition.value,
        FujiStdDefinition.value,
        LerkeFujiDefinition.value,
        S427Definition.value,
        StepMotorDefinition.value,
        UnionCreatorDefinition.value,
        HuiEDefinition.value,
        HuiEYDefinition.value,
        HuiEXYDefinition.value,
        ChuanyiDefinition.value,
        HyghygDefinition.value,
        Xj112aDefinition.value,
        LbDefinition.value,
        XjSmartDefinition.value,
        DdsLockDefinition.value,
        AucmaDefinition.value,
        AucmaLegacyDefinition.value,
        AucmaJpgkDefinition.value,
        YungeYhDefinition.value,
        LyyBoxDefinition.value,
        M2301WzDcm1pDefinition.value,
    )

    /**
     * associateBy keeps the last entry for a repeated key, so a duplicate id silently shrinks this
     * map instead of failing; the size comparison in init relies on that.
     */
    private val byId: Map<String, BoardDefinition> = definitions.associateBy { it.driverId }

    init {
        // Example: the 39 definitions above with two sharing an id give a map of 38 entries, so
        // require throws and initialization of the catalog fails.
        require(byId.size == definitions.size) { "Duplicate mainboard driverId" }
    }

    /**
     * Trims surrounding whitespace before lookup, so an id padded with spaces matches its stored
     * form; matching is otherwise exact and case-sensitive, and a null id returns null without any
     * lookup.
     */
    fun get(driverId: String?): BoardDefinition? = driverId?.trim()?.let(byId::get)

    /**
     * Null when get finds no definition for the id.
     */
    fun profile(driverId: String?): BoardProfile? = get(driverId)?.profile

    /**
     * Reads the driver id from the serial settings; a null settings object or a null id falls
     * through to null.
     */
    fun profileForSerial(serial: BoardSerialSettings?): BoardProfile? = profile(serial?.driverId)
}
