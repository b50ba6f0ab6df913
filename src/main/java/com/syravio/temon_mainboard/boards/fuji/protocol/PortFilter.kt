/*
 * Maps a port role to the wrapped port name when the role is PortRole.MAIN, and to null for every
 * other role.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_mainboard.core.PortRole

internal class PortFilter(private val port: String) : (PortRole) -> String? {

            override fun invoke(role: PortRole): String? {

                return port.takeIf {

                    role == PortRole.MAIN

                }

            }

        }
