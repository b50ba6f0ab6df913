/*
 * Pairs a setting key with a required value; any alternate value also matches.
 */
package unnamed

data class SettingVisibilityCondition(
    val key: String,
    val value: String,
    val alternateValues: Set<String> = emptySet()
) {
    fun matchesValue(actual: String): Boolean {
        return actual == value || actual in alternateValues
    }
}
