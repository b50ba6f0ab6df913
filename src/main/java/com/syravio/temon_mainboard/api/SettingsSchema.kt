/*
 * Holds an ordered list of setting fields, empty by default.
 */
package com.syravio.temon_mainboard.api

data class SettingsSchema(
    val fields: List<SettingField> = emptyList(),
)
