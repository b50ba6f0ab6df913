package com.syravio.temon_mainboard.api

/** Simple equality predicate against another field in the same settings object. */
data class SettingVisibilityCondition(
    val key: String,
    val value: String,
    val alternateValues: Set<String> = emptySet(),
) {
    /**
     * The match is exact and case-sensitive against value or any alternate.
     */
    fun matches(actual: String): Boolean = actual == value || actual in alternateValues
}
