/*
 * Tracks which object holds each port name; claim and release compare owners by identity under one
 * lock.
 */
package com.syravio.temon_base.helper.serial

object SerialPortOwnership {
    private val owners = mutableMapOf<String, Any>()

    @Synchronized
    fun claim(port: String, owner: Any): Boolean {
        val existing = owners[port]
        // Repeat claims by the same owner succeed.
        if (existing != null && existing !== owner) return false
        owners[port] = owner
        return true
    }

    @Synchronized
    fun release(port: String, owner: Any) {
        if (owners[port] === owner) owners.remove(port)
    }
}
