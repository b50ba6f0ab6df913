/*
 * Holds a list of setting fields, which is empty by default.
 */
package unnamed

data class SettingsSchema(val fields: List<SettingField> = emptyList())
