/*
 * Hosts the BASIC_CONTROL capability and chooses which editor fragment to show from the
 * installation's driver id.
 */
package com.syravio.temon_set.ui.activity.fragment

import androidx.fragment.app.Fragment
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.core.BoardCapability

class BasicControlFragment : CapabilityHostFragment() {
    override val capability: BoardCapability = BoardCapability.BASIC_CONTROL

    /**
     * editorType is ignored. The two named drivers get dedicated editors, and any other id gets a
     * BasicActionFragment built from the installation's arguments.
     */
    override fun createEditor(editorType: String, installation: MainBoardInstallation): Fragment? =
        when (installation.driverId) {
            "yunge_yh" -> YungeYhBasicControlFragment.create(installation)
            "union_creator" -> UnionCreatorBasicControlFragment.create(installation)
            else -> BasicActionFragment().apply { arguments = CapabilityHostFragment.arguments(installation) }
        }
}
