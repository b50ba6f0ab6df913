/*
 * Resolves the environment control adapter at call time from COMHelper's current main board
 * profile and environment command executor, and returns null whenever the registry does.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlAdapter
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlAdapterRegistry

internal object EnvironmentControlAdapterLookup : () -> EnvironmentControlAdapter? {
    override fun invoke(): EnvironmentControlAdapter? {
        return EnvironmentControlAdapterRegistry.adapterFor(
            COMHelper.currentMainBoardProfile(),
            COMHelper.environmentCommandExecutor
        )
    }
}
