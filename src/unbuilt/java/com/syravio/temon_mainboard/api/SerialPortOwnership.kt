package com.syravio.temon_mainboard.api

/**
 * Process-wide owner claims for physical serial ports.
 *
 * A port can only be claimed by one owner at a time, and only that owner can
 * release it.
 */
internal object SerialPortOwnership {
    private val owners = mutableMapOf<String, Any>()

    @Synchronized
    fun claim(port: String, owner: Any): Boolean {
        val current = owners[port]
        // A second claim fails even for the same owner; claims do not nest.
        if (current != null) return false
        owners[port] = owner
        return true
    }

    @Synchronized
    fun isOwned(port: String): Boolean = owners.containsKey(port)

    @Synchronized
    fun release(port: String, owner: Any) {
        // Matches by identity, so a release by any other owner, or of an unclaimed port, does
        // nothing.
        if (owners[port] === owner) owners.remove(port)
    }
}
