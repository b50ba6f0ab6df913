/*
 * Keeps an in-app language choice in the temon_sp preferences and applies it to the default Locale
 * and to Resources configurations. Every incoming code passes through normalizeCode, so only codes
 * in LanguageOptionUtil.supportedCodes are stored or compared. changeAppLanguage checks the
 * effective language and then calls persistAndApply, which writes the preference and updates both
 * the application context and the given context. wrapContext reads the saved code back to build a
 * context with a new configuration, and resolveLanguageCode chooses among the saved code, the
 * current code and the first enabled code.
 */
package com.syravio.temon_base.helper.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.syravio.temon_base.model.prefs.BasePreferencesConstants
import java.util.Locale

/**
 * 应用内语言切换：持久化语言码，并通过 [Context] 包装生效。
 */
object AppLocaleUtil {

    private const val SHARED_PREFERENCES_NAME = "temon_sp"

    private fun preferences(context: Context) =
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * 读取已保存的语言码（如 `en`、`zh`）；未保存返回 null。
     */
    fun getSavedLanguageCode(context: Context): String? =
        normalizeCode(
            preferences(context)
                .getString(BasePreferencesConstants.SP_APP_LANGUAGE, null)
        )

    /**
     * 持久化语言码，并立即更新当前应用 [Resources] 的语言配置。
     *
     * 不自动重建当前 Activity；若需刷新 XML 资源可由调用方决定是否 `recreate()`。
     */
    fun persistAndApply(context: Context, code: String) {
        // An unsupported code returns before anything is written; apply() saves asynchronously,
        // and the application context is updated along with the given one so both resource sets
        // use the new locale.
        val normalized = normalizeCode(code) ?: return
        preferences(context).edit().putString(BasePreferencesConstants.SP_APP_LANGUAGE, normalized).apply()
        val locale = toLocale(normalized)
        Locale.setDefault(locale)
        context.applicationContext?.let { updateResources(it, locale) }
        updateResources(context, locale)
    }

    /** A switcher is worth showing only with more than one enabled language. */
    fun shouldShowSwitcher(enabledCodes: Collection<String>?): Boolean =
        LanguageOptionUtil.normalizeEnabledCodes(enabledCodes).size > 1

    /**
     * Switches the app to [code] (saved and applied, see persistAndApply). False when the code is
     * not supported or already the language in effect, so the caller need not rebuild its screen.
     */
    fun changeAppLanguage(context: Context, code: String): Boolean {
        val normalized = normalizeCode(code) ?: return false
        // currentLanguageCode gives an empty string for an unsupported system language, so any
        // supported code differs from it; for example " EN " becomes "en" and, with Chinese
        // resources in effect, is saved and true is returned.
        if (normalized == currentLanguageCode(context)) return false
        persistAndApply(context, normalized)
        return true
    }

    /**
     * 为 [base] 包装已保存语言对应的 Locale；未保存时原样返回。
     */
    fun wrapContext(base: Context): Context {
        val code = getSavedLanguageCode(base) ?: return base
        return applyConfigurationContext(base, code)
    }

    /**
     * 当前系统生效语言码（normalize 后，如 `en`、`zh`）。
     */
    fun currentLanguageCode(context: Context): String {
        val locale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
        // A locale whose language is not supported gives an empty string rather than null.
        return normalizeCode(locale.language).orEmpty()
    }

    /**
     * 解析“当前应用”应展示的语言码，规则：
     * 1. 用户已手动持久化且仍在支持列表：优先该语言。
     * 2. 未手动切换或手动切换项已不在支持列表：取当前系统语言码；不在列表则取列表首项。
     */
    fun resolveLanguageCode(context: Context, enabledCodes: Collection<String>?): String {
        val supported = LanguageOptionUtil.normalizeEnabledCodes(enabledCodes)
        val saved = getSavedLanguageCode(context)?.takeIf { it in supported }
        if (saved != null) return saved

        val current = currentLanguageCode(context)
        // The current language is used only if it is enabled; if the normalized set is empty,
        // first() throws NoSuchElementException.
        return supported.firstOrNull { it == current } ?: supported.first()
    }

    private fun applyConfigurationContext(base: Context, code: String): Context {
        val locale = toLocale(code)
        // Besides building the new context, this also changes the process-wide default Locale.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    private fun updateResources(context: Context, locale: Locale) {
        val res = context.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }

    private fun normalizeCode(code: String?): String? {
        // Trims and lowercases, so " ZH " is treated as "zh"; null, or anything outside the
        // supported list, gives null.
        val normalized = code?.trim()?.lowercase() ?: return null
        if (normalized !in LanguageOptionUtil.supportedCodes) return null
        return normalized
    }

    /**
     * Any code other than "en" maps to Simplified Chinese.
     */
    private fun toLocale(code: String): Locale =
        if (code == "en") Locale.ENGLISH
        else Locale.SIMPLIFIED_CHINESE
}
