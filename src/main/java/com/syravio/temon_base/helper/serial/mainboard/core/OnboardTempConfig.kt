/*
 * Holds onboard temperature settings and reduces them to a fixed layout. Instance sanitized clamps
 * every group's fields, drops groups whose address falls outside 1..max, and fills each missing
 * address with a default group, giving exactly max groups ordered by address. isValid compares the
 * config with that normalized copy, so any out-of-range field, missing group or wrong order makes
 * it invalid.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import java.io.Serializable

/**
 * Onboard temperature control settings: one [Group] per address plus the clock sync flag.
 */
data class OnboardTempConfig(
    var groups: List<Group> = defaultGroups(),
    var syncClock: Boolean = true
) : Serializable {

    /**
     * Example: groups listed with addresses 2, 1, 3 come back reordered 1, 2, 3, so the copy
     * differs and this returns false.
     */
    fun isValid(maxGroups: Int = DEFAULT_MAX_GROUPS): Boolean = this == sanitized(maxGroups)

    fun sanitized(maxGroups: Int = DEFAULT_MAX_GROUPS): OnboardTempConfig {
        // The group limit is clamped to 1..3, so 0 gives one group and 10 gives three.
        val max = maxGroups.coerceIn(1, DEFAULT_MAX_GROUPS)
        // Addresses are clamped before the filter, so 7 becomes 3 and 0 becomes 1; when two groups
        // end up at one address, associateBy keeps the later one.
        val byAddress = groups
            .map { it.sanitized() }
            .filter { it.address in 1..max }
            .associateBy { it.address }
        return OnboardTempConfig(
            groups = (1..max).map { address -> byAddress[address] ?: Group(address = address) },
            syncClock = syncClock
        )
    }

    data class Group(
        var address: Int = 1,
        var enabled: Boolean = true,
        var mode: Int = MODE_COOL,
        var targetTemp: Int = DEFAULT_TARGET_TEMP,
        var deadZoneTemp: Int = DEFAULT_DEAD_ZONE_TEMP,
        var defrostPeriodHours: Int = DEFAULT_DEFROST_PERIOD_HOURS,
        var defrostDurationMinutes: Int = DEFAULT_DEFROST_DURATION_MINUTES
    ) : Serializable {

        /**
         * Returns a new group and leaves this one unchanged; enabled is copied as is.
         */
        fun sanitized(): Group = Group(
            address = address.coerceIn(1, DEFAULT_MAX_GROUPS),
            enabled = enabled,
            mode = sanitizeMode(mode),
            targetTemp = targetTemp.coerceIn(TEMP_RANGE),
            deadZoneTemp = deadZoneTemp.coerceIn(0, 255),
            defrostPeriodHours = defrostPeriodHours.coerceIn(0, 255),
            defrostDurationMinutes = defrostDurationMinutes.coerceIn(0, 255)
        )
    }

    companion object {
        const val MODE_OFF = 0
        const val MODE_COOL = 1
        const val MODE_HEAT = 2

        // Allowed range for a group's target temperature.
        val TEMP_RANGE = -50..99
        val MODES = 0..2

        const val DEFAULT_MAX_GROUPS = 3
        const val DEFAULT_TARGET_TEMP = 5
        const val DEFAULT_DEAD_ZONE_TEMP = 5
        const val DEFAULT_DEFROST_PERIOD_HOURS = 2
        const val DEFAULT_DEFROST_DURATION_MINUTES = 5

        fun defaultGroups(maxGroups: Int = DEFAULT_MAX_GROUPS): List<Group> {
            val max = maxGroups.coerceIn(1, DEFAULT_MAX_GROUPS)
            return (1..max).map { Group(address = it) }
        }

        /**
         * An unknown mode such as 5 becomes MODE_COOL, not MODE_OFF.
         */
        private fun sanitizeMode(value: Int): Int = if (value in MODES) value else MODE_COOL

        /**
         * A null config is replaced by default groups for the given limit, then sanitized like any
         * other.
         */
        fun sanitized(config: OnboardTempConfig?, maxGroups: Int = DEFAULT_MAX_GROUPS): OnboardTempConfig {
            return (config ?: OnboardTempConfig(defaultGroups(maxGroups))).sanitized(maxGroups)
        }
    }
}
