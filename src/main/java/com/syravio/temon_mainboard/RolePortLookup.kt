/*
 * Returns the port mapped to a role, or null when that role has no entry.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.core.PortRole

internal class RolePortLookup(
    private val rolePorts: Map<PortRole, String>,
) : (PortRole) -> String? {
    override fun invoke(role: PortRole): String? = rolePorts[role]
}
