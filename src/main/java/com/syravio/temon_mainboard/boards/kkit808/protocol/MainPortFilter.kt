/*
 * Maps PortRole.MAIN to the stored port name and every other role to null.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.core.PortRole

internal class MainPortFilter(
    private val port: String
) : (PortRole) -> String? {

    override fun invoke(role: PortRole): String? {
        return if (role == PortRole.MAIN) {
            port
        } else {
            null
        }
    }
}
