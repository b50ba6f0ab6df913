/*
 * Validates a loosely typed log command and turns it into a canonical form, returning null for
 * anything it rejects. normalize picks a branch from the trimmed, uppercased action, then calls
 * the private category and date checks; nothing is stored between calls.
 */
package com.syravio.temon_base.model.bean

import java.text.SimpleDateFormat
import java.util.Locale

object DeviceLogCommandProtocol {
    const val MIN_CAPTURE_SECONDS = 1L
    const val MAX_CAPTURE_SECONDS = 86_400L

    fun normalize(config: DeviceLogCommandConfig?): NormalizedDeviceLogCommand? {
        if (config == null) return null
        // Locale.US keeps uppercasing the same on every device locale, so " capture " becomes
        // CAPTURE; a null action matches no branch and yields null.
        return when (config.action?.trim()?.uppercase(Locale.US).orEmpty()) {
            "CAPTURE" -> {
                val duration = config.durationSeconds ?: return null
                // Bounds are inclusive: 1 and 86400 pass, while 0 or 86401 reject the whole
                // command.
                if (duration !in MIN_CAPTURE_SECONDS..MAX_CAPTURE_SECONDS) return null
                NormalizedDeviceLogCommand(
                    action = "CAPTURE",
                    durationSeconds = duration,
                    categories = normalizeCategories(config.categories) ?: return null
                )
            }
            "UPLOAD" -> {
                val reportDate = config.reportDate?.trim().orEmpty()
                if (!isValidDate(reportDate)) return null
                NormalizedDeviceLogCommand(action = "UPLOAD", reportDate = reportDate)
            }
            "CLEAR" -> NormalizedDeviceLogCommand(action = "CLEAR")
            else -> null
        }
    }

    private fun normalizeCategories(values: List<String>?): Set<DeviceLogCategory>? {
        // A null or empty list, any blank entry or any unknown name rejects every category.
        // Duplicates collapse, keeping first-seen order.
        val rawValues = values?.takeIf { it.isNotEmpty() } ?: return null
        val result = LinkedHashSet<DeviceLogCategory>()
        rawValues.forEach { raw ->
            val type = raw.trim().uppercase(Locale.US)
            if (type.isEmpty()) return null
            val category = try {
                DeviceLogCategory.valueOf(type)
            } catch (_: IllegalArgumentException) {
                return null
            }
            result.add(category)
        }
        return result.takeIf { it.isNotEmpty() }
    }

    private fun isValidDate(value: String): Boolean {
        // The regex enforces the digit layout first. The non-lenient parser then rejects
        // impossible dates such as 2023-02-30.
        if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return false
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
            formatter.parse(value) != null
        } catch (_: Exception) {
            false
        }
    }
}
