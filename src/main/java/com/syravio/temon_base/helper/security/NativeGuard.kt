package com.syravio.temon_base.helper.security

/**
 * Endpoints and key seed provided by the native guard library.
 */
object NativeGuard {
    init {
        // Runs on first access to this object; every external function below needs this library
        // loaded.
        System.loadLibrary("temon_native_guard")
    }

    external fun temporaryKeySeed(): ByteArray

    external fun testApiBaseUrl(): String

    external fun legacyTestApiBaseUrl(scheme: String): String

    external fun deprecatedTestApiBaseUrl(scheme: String): String

    external fun releaseApiBaseUrl(): String
}
