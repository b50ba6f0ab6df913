/*
 * Hosts thermostat editors: for the THERMOSTAT capability it turns an editor type string into the
 * matching editor fragment.
 */
package com.syravio.temon_set.ui.activity.fragment

import androidx.fragment.app.Fragment
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.core.BoardCapability

class TemperatureControlFragment : CapabilityHostFragment() {
    override val capability: BoardCapability = BoardCapability.THERMOSTAT

    override fun createEditor(editorType: String, installation: MainBoardInstallation): Fragment? {
        val child = childInstallation(installation)
        // Most editors get the child installation. The Aucma editor gets only the capability, and
        // unknown types fall back to the unsupported screen.
        return when (editorType) {
            "easy_touch_thermostat",
            "easy_touch" -> EasyTouchEnvironmentFragment.create(child)
            "union_creator_environment" -> UnionCreatorEnvironmentFragment.create(child)
            "aucma_environment" -> AucmaEnvironmentFragment.create(BoardCapability.THERMOSTAT)
            "relay_thermostat" -> RelayEnvironmentFragment.create(child)
            "simple_target_mode", "onboard_groups" ->
                OnboardThermostatEditorFragment().apply {
                    // Both type names share one onboard editor, configured through arguments built
                    // from the child installation.
                    arguments = OnboardCapabilityEditorFragment.args(child)
                }
            else -> UnsupportedEnvironmentFragment()
        }
    }
}
