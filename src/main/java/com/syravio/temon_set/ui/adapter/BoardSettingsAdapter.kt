/*
 * Renders settings fields as a list of sections, where each adapter item is one section whose
 * field rows are inflated into a container on every bind. `submit` takes a private copy of the
 * values, keeps the visible fields and groups them. `bindField` then picks, per field, either an
 * inline switch or a value label with an arrow that calls `onEdit`. The `interactionsEnabled` flag
 * is shared by every row: it dims the rows and gates all callbacks, and `setInteractionsEnabled`
 * rebinds everything when it flips.
 */
package com.syravio.temon_set.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_set.databinding.ItemSettingFieldBinding
import com.syravio.temon_set.databinding.ItemSettingSectionBinding

internal class BoardSettingsAdapter(
    private val onEdit: (SettingField) -> Unit,
    private val onBooleanChanged: ((SettingField, Boolean) -> Unit)? = null
) : RecyclerView.Adapter<BoardSettingsAdapter.Holder>() {
    private var sections: List<SettingSection> = emptyList()
    /**
     * Holds a deep copy, so later changes to the caller's object do not show until the next
     * `submit`.
     */
    private var values: JsonObject = JsonObject()
    private var interactionsEnabled = true

    fun submit(fields: List<SettingField>, values: JsonObject, groupTitles: Map<String, String> = emptyMap()) {
        this.values = values.deepCopy()
        // Visibility is judged against the copied values, not the caller's object.
        sections = fields.filter { it.isVisible(this.values) }.toSettingSections(groupTitles)
        // Does a full refresh because the number and makeup of sections can change freely between
        // submits.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemSettingSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val section = sections[position]
        val binding = holder.binding
        val hasTitle = section.title != null
        // Titled sections get 12dp padding on the left and top and 4dp at the bottom. Untitled
        // sections keep only the 12dp right padding.
        binding.container.setPadding(
            if (hasTitle) dp(binding.root, 12) else 0,
            if (hasTitle) dp(binding.root, 12) else 0,
            dp(binding.root, 12),
            if (hasTitle) dp(binding.root, 4) else 0
        )
        binding.titleText.isVisible = hasTitle
        binding.titleText.text = section.title.orEmpty()
        // Holders are recycled, so the previous section's rows must be cleared before fresh rows
        // are inflated, or they would pile up.
        binding.fieldList.removeAllViews()
        section.fields.forEach { field ->
            val fieldBinding = ItemSettingFieldBinding.inflate(
                LayoutInflater.from(binding.root.context),
                binding.fieldList,
                false
            )
            bindField(fieldBinding, field)
            binding.fieldList.addView(fieldBinding.root)
        }
    }

    override fun getItemCount(): Int = sections.size

    private fun bindField(binding: ItemSettingFieldBinding, field: SettingField) {
        binding.titleText.text = shortTitle(field)
        binding.clickArea.alpha = if (interactionsEnabled) 1f else 0.5f

        // Boolean fields get an inline switch only when a change callback is provided
        if (onBooleanChanged != null && field.type == SettingType.BOOLEAN) {
            bindBoolean(binding, field)
        } else {
            bindEditableValue(binding, field)
        }
    }

    private fun bindBoolean(binding: ItemSettingFieldBinding, field: SettingField) {
        val checked = booleanValue(values, field.key)
        binding.switchView.isVisible = true
        binding.valueText.isVisible = false
        binding.arrowView.isVisible = false
        binding.switchView.isEnabled = interactionsEnabled
        // The checked state is set before the new listener is attached, so the initial state does
        // not trigger `onBooleanChanged`.
        binding.switchView.isChecked = checked
        binding.switchView.setOnCheckedChangeListener { _, isChecked ->
            if (interactionsEnabled) onBooleanChanged?.invoke(field, isChecked)
        }
        binding.clickArea.isClickable = interactionsEnabled
        binding.clickArea.setOnClickListener {
            // Toggling the switch from a row tap fires the checked listener above, which reports
            // the change.
            if (interactionsEnabled) binding.switchView.isChecked = !binding.switchView.isChecked
        }
    }

    private fun bindEditableValue(binding: ItemSettingFieldBinding, field: SettingField) {
        binding.switchView.setOnCheckedChangeListener(null)
        binding.switchView.isVisible = false
        binding.valueText.isVisible = true
        binding.arrowView.isVisible = true
        binding.valueText.text = field.displayedValue(values)
        binding.clickArea.isClickable = interactionsEnabled
        binding.clickArea.setOnClickListener {
            if (interactionsEnabled) onEdit(field)
        }
    }

    fun setInteractionsEnabled(enabled: Boolean) {
        // Returns early when the state is unchanged, which avoids a needless full rebind.
        if (interactionsEnabled == enabled) return
        interactionsEnabled = enabled
        notifyDataSetChanged()
    }

    /**
     * Truncates toward zero. For example, 12dp at density 1.33 gives 15.96, which becomes 15px.
     */
    private fun dp(view: View, value: Int): Int = (value * view.resources.displayMetrics.density).toInt()

    /**
     * A missing key, a JSON null or a value Gson cannot read as a boolean all give false, because
     * `runCatching` absorbs the exception.
     */
    private fun booleanValue(json: JsonObject, key: String): Boolean =
        runCatching { json[key]?.takeUnless { it.isJsonNull }?.asBoolean == true }.getOrDefault(false)

    /**
     * Returns null for a missing key, a JSON null, or a value whose `asString` throws, such as an
     * object or array.
     */
    private fun stringValue(json: JsonObject, key: String): String? =
        runCatching { json[key]?.takeUnless { it.isJsonNull }?.asString }.getOrNull()

    private fun SettingField.displayedValue(values: JsonObject): String {
        val value = stringValue(values, key)
        if (value != null) {
            return when (type) {
                // Compares the stored text exactly with "true", so any other text shows the off
                // label.
                SettingType.BOOLEAN -> if (value == "true") "开启" else "关闭"
                else -> displayValue(value)
            }
        }
        // Without a stored value, booleans read as off; others fall back to the default or first option
        if (type == SettingType.BOOLEAN) return "关闭"
        // The fallback order is `defaultValue`, then the first option. With no options, the
        // not-set label is returned directly, without going through `displayValue`.
        val fallback = defaultValue ?: when {
            options.isEmpty() -> return "未设置"
            else -> options.first()
        }
        return displayValue(fallback)
    }

    class Holder(val binding: ItemSettingSectionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * A null title marks an untitled section holding one ungrouped field.
     */
    data class SettingSection(
        val title: String?,
        val fields: List<SettingField>
    )

    private companion object {
        // Matches field titles of the form "板组<number> - <name>"
        val GROUP_TITLE = Regex("^板组([0-9]+) - (.+)$")

        // Ungrouped fields each get an untitled section; grouped fields share one section per group
        fun List<SettingField>.toSettingSections(groupTitles: Map<String, String>): List<SettingSection> {
            // For titles "A", "板组1 - X", "B", "板组1 - Y", the result is [null: A], ["板组1": X, Y],
            // [null: B]. A group sits where its first member appears.
            val sections = mutableListOf<SettingSection>()
            val grouped = linkedMapOf<String, MutableList<SettingField>>()
            forEach { field ->
                val key = groupTitle(field) ?: run {
                    sections += SettingSection(null, listOf(field))
                    return@forEach
                }
                // The list stored in the section is the same instance kept in `grouped`, so `+=`
                // on a later member also grows that section.
                grouped.getOrPut(key) {
                    mutableListOf<SettingField>().also { fields ->
                        sections += SettingSection(groupTitles[key] ?: key, fields)
                    }
                } += field
            }
            return sections
        }

        /**
         * Keeps the digits as written, so "板组1" and "板组01" form separate groups.
         */
        fun groupTitle(field: SettingField): String? =
            GROUP_TITLE.find(field.title)?.groupValues?.get(1)?.let { "板组${it}" }

        /**
         * For example, "板组2 - Fan" gives "Fan", and a title that does not match is returned
         * unchanged.
         */
        fun shortTitle(field: SettingField): String =
            GROUP_TITLE.find(field.title)?.groupValues?.get(2) ?: field.title
    }
}
