/*
 * Holds settings for up to three temperature control groups plus a clock-sync flag, and normalizes
 * them into a fixed list ordered by address. Each group clamps its own fields in Group.sanitized.
 * The outer sanitized then keeps the groups whose address fits the allowed count, keyed by
 * address, and fills any gaps with default groups. isValid compares the config with its own
 * normalized form, and the companion sanitized accepts a null config by starting from defaults.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

/** Configuration of the onboard temperature control groups. */
data class OnboardTempConfig(
    var groups: List<Group> = defaultGroups(),
    var syncClock: Boolean = true,
) : Serializable {

    /** Returns true if this config is already within safe ranges. */
    fun isValid(maxGroups: Int = DEFAULT_MAX_GROUPS): Boolean {
        // Relies on data class equality, so any clamped field, duplicate or missing address, extra
        // group or list out of address order makes the rebuilt copy differ and returns false.
        return this == sanitized(maxGroups)
    }

    /** Clamps invalid or partial config to safe defaults. */
    fun sanitized(maxGroups: Int = DEFAULT_MAX_GROUPS): OnboardTempConfig {
        // maxGroups is forced into 1..3, so 0 yields one group and 10 yields three.
        val safeMaxGroups = maxGroups.coerceIn(1, DEFAULT_MAX_GROUPS)
        // Groups are clamped before filtering, so address 7 becomes 3 and is kept when three
        // groups are allowed but dropped when two are; with duplicate addresses associateBy keeps
        // the last.
        val safeGroups = groups.missingAsEmpty().map { it.sanitized() }
            .filter { it.address in 1..safeMaxGroups }
            .associateBy { it.address }
        // Walking addresses 1..safeMaxGroups gives exactly that many groups in ascending order,
        // with a default group wherever no input group matched.
        return OnboardTempConfig(
            groups = (1..safeMaxGroups).map { address ->
                safeGroups[address] ?: Group(address = address)
            },
            syncClock = syncClock,
        )
    }

    /**
     * Defaults are cooling mode, target 5, dead zone 5, defrost period 2 and defrost duration 5.
     */
    data class Group(
        var address: Int = 1,
        var enabled: Boolean = true,
        var mode: Int = MODE_COOL,
        var targetTemp: Int = DEFAULT_TARGET_TEMP,
        var deadZoneTemp: Int = DEFAULT_DEAD_ZONE_TEMP,
        var defrostPeriodHours: Int = DEFAULT_DEFROST_PERIOD_HOURS,
        var defrostDurationMinutes: Int = DEFAULT_DEFROST_DURATION_MINUTES,
    ) : Serializable {

        /** Clamps values to their safe ranges. */
        fun sanitized(): Group {
            // enabled is left as is; a mode outside 0..2 falls back to cooling rather than
            // clamping, so mode 5 becomes 1, while targetTemp 120 clamps to 99.
            return copy(
                address = address.coerceIn(1, DEFAULT_MAX_GROUPS),
                mode = mode.takeIf { it in MODES } ?: MODE_COOL,
                targetTemp = targetTemp.coerceIn(TEMP_RANGE),
                deadZoneTemp = deadZoneTemp.coerceIn(0, 255),
                defrostPeriodHours = defrostPeriodHours.coerceIn(0, 255),
                defrostDurationMinutes = defrostDurationMinutes.coerceIn(0, 255),
            )
        }
    }

    companion object {
        const val DEFAULT_MAX_GROUPS: Int = 3
        const val DEFAULT_TARGET_TEMP: Int = 5
        const val DEFAULT_DEAD_ZONE_TEMP: Int = 5
        const val DEFAULT_DEFROST_PERIOD_HOURS: Int = 2
        const val DEFAULT_DEFROST_DURATION_MINUTES: Int = 5

        const val MODE_OFF: Int = 0
        const val MODE_COOL: Int = 1
        const val MODE_HEAT: Int = 2

        val TEMP_RANGE: IntRange = -50..99
        val MODES: IntRange = MODE_OFF..MODE_HEAT

        /** Creates groups in stable address order. */
        fun defaultGroups(maxGroups: Int = DEFAULT_MAX_GROUPS): List<Group> {
            val safeMaxGroups = maxGroups.coerceIn(1, DEFAULT_MAX_GROUPS)
            return (1..safeMaxGroups).map { Group(address = it) }
        }

        /** Rebuilds a config from untrusted data while preserving stable group ordering. */
        fun sanitized(config: OnboardTempConfig?, maxGroups: Int = DEFAULT_MAX_GROUPS): OnboardTempConfig {
            // A null config is replaced by default groups for maxGroups before sanitizing, so the
            // result is never null.
            return (config ?: OnboardTempConfig(defaultGroups(maxGroups))).sanitized(maxGroups)
        }
    }
}
