/*
 * Chooses and builds the environment-settings screen for a board in two steps. kindFor reduces the
 * control source, profile id and capability spec to an EnvironmentEditorKind, and create turns
 * that kind into a new fragment. Callers pass kindFor's result to create. An external temperature
 * board outranks every other input.
 */
package com.syravio.temon_set.ui.activity.fragment

import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlSource
import com.syravio.temon_base.helper.serial.mainboard.core.BoardExtraConfigSpec

object EnvironmentFragmentRouter {
    fun kindFor(
        source: EnvironmentControlSource,
        profileId: String?,
        spec: BoardExtraConfigSpec
    ): EnvironmentEditorKind {
        // This check runs before the capability test, so an external temperature board gets its
        // editor even when spec reports no capability.
        if (source == EnvironmentControlSource.EXTERNAL_TEMP_BOARD) {
            return EnvironmentEditorKind.EXTERNAL_TEMP_BOARD
        }
        // Without any capability, even a known profile id such as "dw105" falls back to
        // UNSUPPORTED.
        if (!spec.hasAnyCapability) {
            return EnvironmentEditorKind.UNSUPPORTED
        }
        // A null or unlisted id goes to UNSUPPORTED. Matching is exact and case-sensitive, so
        // "DW105" is unsupported.
        return when (profileId) {
            "m101j", "s102", "m109" -> EnvironmentEditorKind.M10X
            "dw105" -> EnvironmentEditorKind.DW105
            "easy_touch" -> EnvironmentEditorKind.EASY_TOUCH
            "adh815", "adh815_wrapped", "sk918", "sk918_sk808" -> EnvironmentEditorKind.ADH815_SK918
            else -> EnvironmentEditorKind.UNSUPPORTED
        }
    }

    /**
     * The when is exhaustive over the enum, so adding a kind fails compilation until it is mapped
     * here. Each call returns a fresh fragment.
     */
    fun create(kind: EnvironmentEditorKind): SimpleFragment<*> {
        return when (kind) {
            EnvironmentEditorKind.EXTERNAL_TEMP_BOARD -> ExternalTempBoardEnvironmentFragment()
            EnvironmentEditorKind.M10X -> M10XEnvironmentFragment()
            EnvironmentEditorKind.DW105 -> DW105EnvironmentFragment()
            EnvironmentEditorKind.ADH815_SK918 -> ADH815SK918EnvironmentFragment()
            EnvironmentEditorKind.EASY_TOUCH -> EasyTouchEnvironmentFragment()
            EnvironmentEditorKind.UNSUPPORTED -> UnsupportedEnvironmentFragment()
        }
    }
}
