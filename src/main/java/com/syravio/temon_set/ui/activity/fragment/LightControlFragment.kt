/*
 * Host page for the light capability that maps an editor type string to the child editor fragment
 * shown inside it.
 */
package com.syravio.temon_set.ui.activity.fragment

import androidx.fragment.app.Fragment
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.core.BoardCapability

/**
 * 灯光控制能力页。
 */
class LightControlFragment : CapabilityHostFragment() {

    override val capability: BoardCapability = BoardCapability.LIGHT

    override fun createEditor(
        editorType: String,
        installation: MainBoardInstallation,
    ): Fragment? {
        val childInstallation = childInstallation(installation)
        // Every branch except the aucma type builds its editor from the derived child
        // installation, while the aucma editor is built from the capability alone. Any
        // unrecognised type falls back to UnsupportedEnvironmentFragment, so this method never
        // returns null even though its signature allows it.
        return when (editorType) {
            "board_light" -> LightSettingsEditorFragment.create(childInstallation)
            "relay_light" -> RelayLightEditorFragment.create(childInstallation)
            "easy_touch_light" -> EasyTouchEnvironmentFragment.create(childInstallation)
            "union_creator_environment" -> UnionCreatorEnvironmentFragment.create(childInstallation)
            "aucma_environment" -> AucmaEnvironmentFragment.create(capability)
            else -> UnsupportedEnvironmentFragment()
        }
    }
}
