/*
 * Wraps a fixed role-to-port map as a function returning the port for a role, or null when it is
 * unmapped.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.core.PortRole

private class CandidateBoardPortLookup(
    private val rolePorts: Map<PortRole, String>
) : (PortRole) -> String? {
    override fun invoke(role: PortRole): String? = rolePorts[role]
}
