package com.syravio.temon_set.network

import android.content.Context

/** Keeps the network test's custom URL between visits; null or blank clears it. */
object UrlStore {
    private const val PREFS = "network_test"
    private const val KEY_URL = "custom_url"

    fun load(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null).orEmpty()

    fun save(context: Context, url: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (url.isNullOrBlank()) remove(KEY_URL) else putString(KEY_URL, url)
        }.apply()
    }
}
