/*
 * Restricts language codes to zh and en and turns them into display labels.
 */
package com.syravio.temon_base.helper.util

object LanguageOptionUtil {
    const val ZH = "zh"
    const val EN = "en"

    val supportedCodes: List<String> = listOf(ZH, EN)

    fun normalizeEnabledCodes(codes: Collection<String>?): List<String> {
        val normalized = codes.orEmpty()
            .map { it.trim().lowercase() }
            .filter { it in supportedCodes }
            .toSet()
        // Codes are trimmed, lowercased and stripped of unknown values and duplicates, then kept
        // in supportedCodes order. For example, [" EN", "fr", "zh", "en"] gives [zh, en], and null
        // or a list with no valid code gives [zh].
        return supportedCodes.filter(normalized::contains).ifEmpty { listOf(ZH) }
    }

    fun buildSummary(codes: Collection<String>?): String =
        normalizeEnabledCodes(codes).joinToString("、") { displayName(it) }

    fun displayName(code: String): String = when (code.lowercase()) {
        ZH -> "中文"
        EN -> "English"
        else -> code
    }

    fun supportedLabels(): Array<String> = supportedCodes.map(::displayName).toTypedArray()
}
