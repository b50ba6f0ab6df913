/*
 * Fills one list row per OutExt with its hardware settings, turning raw codes into display labels
 * and using the BoardHardwareOptions flags to decide which field groups apply. Labels come from
 * inline mappings or from BoardHardwareHelper. The owner sets options and runModeLabels, and every
 * bind reads them, so a change takes effect only when rows are bound again. Each group's row and
 * value views get the same flag, and the final block calls O on both views only for groups whose
 * flag is on.
 */
package com.syravio.temon_set.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.a
import com.syravio.temon_base.helper.serial.mainboard.core.BoardHardwareOptions
import com.syravio.temon_base.model.bean.OutExt
import com.syravio.temon_set.R

class LockerTypeAdapter : BaseQuickAdapter<OutExt, a>(R.layout.item_locker_type) {
    /**
     * These are positional defaults: the first three flags are true and the last three false, so
     * the argument order of BoardHardwareOptions decides which groups start enabled.
     */
    var options: BoardHardwareOptions = BoardHardwareOptions(true, true, true, false, false, false)
    /**
     * Indexed by runMode. It is empty by default, so every run mode falls back to the generated
     * label below.
     */
    var runModeLabels: Array<String> = emptyArray()

    /**
     * ext may be null. Every read uses safe calls, so a null entry binds with fallback labels such
     * as "未配置" and run mode 0.
     */
    override fun convert(helper: a, ext: OutExt?) {
        helper.V(R.id.mTvName, ext?.name)
        // Only chType 1 and 2 have labels; null, 0 or any other code shows the unconfigured label.
        val chTypeTxt = when (ext?.chType) {
            1 -> "电机货道"
            2 -> "锁控通道"
            else -> "未配置"
        }
        helper.T(R.id.mRowChType, options.channelType)
        helper.T(R.id.mTvChType, options.channelType)
        helper.V(R.id.mTvChType, chTypeTxt)
        // TCN configuration turns the light row on even when lightType is off. When both flags are
        // on, the TCN label and title take precedence.
        val showLightTypeRow = options.lightType || options.tcnConfig
        val lightTypeTxt = if (options.tcnConfig) {
            BoardHardwareHelper.tcnLightName(ext?.tcn)
        } else {
            BoardHardwareHelper.lightTypeName(options, ext?.lightType ?: 0)
        }
        helper.T(R.id.mRowLightType, showLightTypeRow)
        helper.T(R.id.mTvLightType, showLightTypeRow)
        helper.V(
            R.id.mTvLightTypeTitle,
            if (options.tcnConfig) "掉货检测" else BoardHardwareHelper.lightTypeTitle(options)
        )
        helper.V(R.id.mTvLightType, lightTypeTxt)
        // Only dcLock == 1 counts as present; null or any other value shows 无.
        val lockerTxt =
            if (ext?.dcLock == 1) "有" else "无"
        helper.T(R.id.mRowDcLocker, options.dcLock)
        helper.T(R.id.mTvDcLocker, options.dcLock)
        helper.V(R.id.mTvDcLocker, lockerTxt)
        val runMode = ext?.runMode ?: 0
        // A configured label wins when runMode is a valid index. Otherwise a positive mode
        // becomes, for example, "模式3" for 3, and 0 or a negative mode shows 默认. With labels [A, B]
        // and runMode 5, the text is 模式5.
        val runModeTxt = runModeLabels.getOrNull(runMode) ?: if (runMode > 0) "模式${runMode}" else "默认"
        helper.T(R.id.mRowRunMode, options.runMode)
        helper.T(R.id.mTvRunMode, options.runMode)
        helper.V(R.id.mTvRunMode, runModeTxt)
        helper.T(R.id.mRowM102MotorType, options.m102Config)
        helper.T(R.id.mTvM102MotorType, options.m102Config)
        helper.V(R.id.mTvM102MotorType, BoardHardwareHelper.motorTypeName(ext?.m102))
        helper.T(R.id.mRowM102LightCurtain, options.m102Config)
        helper.T(R.id.mTvM102LightCurtain, options.m102Config)
        helper.V(R.id.mTvM102LightCurtain, BoardHardwareHelper.lightCurtainName(ext?.m102))
        helper.T(R.id.mRowM102Strategy, options.m102Config)
        helper.T(R.id.mTvM102Strategy, options.m102Config)
        helper.V(R.id.mTvM102Strategy, BoardHardwareHelper.strategyName(ext?.m102))
        // This flag depends on both options and the channel's own m102 data, so unlike the other
        // groups it may differ from row to row.
        val microSwitchDelayVisible =
            BoardHardwareHelper.microSwitchDelayEnabled(options, ext?.m102)
        helper.T(R.id.mRowM102MicroSwitchDelay, microSwitchDelayVisible)
        helper.T(R.id.mTvM102MicroSwitchDelay, microSwitchDelayVisible)
        // A missing m102 or delay shows 0.
        helper.V(R.id.mTvM102MicroSwitchDelay, (ext?.m102?.microSwitchDelay ?: 0).toString())
        val wiringTxt =
            if (ext?.reverseWiring == 1) "反接线" else "正常接线"
        helper.T(R.id.mRowReverseWiring, options.reverseWiring)
        helper.T(R.id.mTvReverseWiring, options.reverseWiring)
        helper.V(R.id.mTvReverseWiring, wiringTxt)
        helper.T(R.id.mRowAdh815RunMode, options.adh815Config)
        helper.T(R.id.mTvAdh815RunMode, options.adh815Config)
        helper.V(R.id.mTvAdh815RunMode, BoardHardwareHelper.adh815RunModeName(ext?.adh815))
        helper.T(R.id.mRowAdh815LineSequence, options.adh815Config)
        helper.T(R.id.mTvAdh815LineSequence, options.adh815Config)
        helper.V(
            R.id.mTvAdh815LineSequence,
            BoardHardwareHelper.adh815LineSequenceName(ext?.adh815)
        )
        helper.T(R.id.mRowAdh815PositiveNegative, options.adh815Config)
        helper.T(R.id.mTvAdh815PositiveNegative, options.adh815Config)
        helper.V(
            R.id.mTvAdh815PositiveNegative,
            BoardHardwareHelper.adh815PositiveNegativeName(ext?.adh815)
        )
        helper.T(R.id.mRowAdh815MotorThreshold, options.adh815Config)
        helper.T(R.id.mTvAdh815MotorThreshold, options.adh815Config)
        helper.V(
            R.id.mTvAdh815MotorThreshold,
            BoardHardwareHelper.adh815MotorThresholdName(ext?.adh815)
        )
        // These blocks use the same flags as the T calls above, so each group's views get O only
        // when that group's flag is on. Change both places together.
        if (options.channelType) {
            helper.O(R.id.mRowChType)
            helper.O(R.id.mTvChType)
        }
        if (options.lightType || options.tcnConfig) {
            helper.O(R.id.mRowLightType)
            helper.O(R.id.mTvLightType)
        }
        if (options.dcLock) {
            helper.O(R.id.mRowDcLocker)
            helper.O(R.id.mTvDcLocker)
        }
        if (options.runMode) {
            helper.O(R.id.mRowRunMode)
            helper.O(R.id.mTvRunMode)
        }
        if (options.m102Config) {
            helper.O(R.id.mRowM102MotorType)
            helper.O(R.id.mTvM102MotorType)
            helper.O(R.id.mRowM102LightCurtain)
            helper.O(R.id.mTvM102LightCurtain)
            helper.O(R.id.mRowM102Strategy)
            helper.O(R.id.mTvM102Strategy)
        }
        if (options.reverseWiring) {
            helper.O(R.id.mRowReverseWiring)
            helper.O(R.id.mTvReverseWiring)
        }
        // This block is tied to the computed per-row flag rather than options.m102Config, matching
        // its T calls.
        if (microSwitchDelayVisible) {
            helper.O(R.id.mRowM102MicroSwitchDelay)
            helper.O(R.id.mTvM102MicroSwitchDelay)
        }
        if (options.adh815Config) {
            helper.O(R.id.mRowAdh815RunMode)
            helper.O(R.id.mTvAdh815RunMode)
            helper.O(R.id.mRowAdh815LineSequence)
            helper.O(R.id.mTvAdh815LineSequence)
            helper.O(R.id.mRowAdh815PositiveNegative)
            helper.O(R.id.mTvAdh815PositiveNegative)
            helper.O(R.id.mRowAdh815MotorThreshold)
            helper.O(R.id.mTvAdh815MotorThreshold)
        }
    }
}
