/*
 * Describes one configurable setting with its type, bounds, option labels, default and optional
 * visibility condition, checked against the current values held in a Gson JsonObject.
 */
package unnamed

import com.google.gson.JsonObject

data class SettingField(
    val key: String,
    val title: String,
    val type: ValueType,
    val required: Boolean = false,
    val min: Long? = null,
    val max: Long? = null,
    val options: List<String> = emptyList(),
    val optionLabels: Map<String, String> = emptyMap(),
    val visibleWhen: SettingVisibilityCondition? = null,
    val defaultValue: String? = null,
) {
    fun labelFor(value: String): String {
        return optionLabels[value] ?: value
    }

    fun isVisible(values: JsonObject): Boolean {
        val condition = visibleWhen ?: return true
        // A missing key, a JSON null, or an element whose asString throws (such as an object)
        // counts as absent, which hides the field.
        val currentValue = runCatching {
            values[condition.key]
                ?.takeIf { !it.isJsonNull }
                ?.asString
        }.getOrNull()
        return currentValue != null && condition.matchesValue(currentValue)
    }
}
