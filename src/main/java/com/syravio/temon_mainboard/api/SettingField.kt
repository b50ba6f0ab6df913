/*
 * Describes one settings field and decides its display text and visibility from the current
 * values.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject

/** One settings field. */
data class SettingField(
    val key: String,
    val title: String,
    val type: SettingType,
    val required: Boolean = false,
    val min: Long? = null,
    val max: Long? = null,
    val options: List<String> = emptyList(),
    val optionLabels: Map<String, String> = emptyMap(),
    val visibleWhen: SettingVisibilityCondition? = null,
    val defaultValue: String? = null,
    val visible: Boolean = true,
) {
    /**
     * Values without a label are shown unchanged.
     */
    fun displayValue(value: String): String = optionLabels[value] ?: value

    fun isVisible(values: JsonObject): Boolean {
        val condition = visibleWhen ?: return true
        // A value whose asString throws, such as an object or array, becomes null. So does a
        // missing or JSON-null value, and null hides the field.
        val actual = runCatching {
            values.get(condition.key)?.takeUnless { it.isJsonNull }?.asString
        }.getOrNull()
        return actual != null && condition.matches(actual)
    }
}
