package unnamed

/**
 * One admin login request handed to [AdminLauncher.showAdminLogin].
 *
 * - [deviceId]: shown for the temporary key and used to verify it; blank uses the device number.
 * - [iconRes]: logo in the middle of the login QR code; null uses the application icon.
 * - [accountEnabled]: passed to the dialog as "QR login allowed"; false opens on account login.
 * - [retryLimit]: the dialog's countdown in seconds; 0 or less shows no countdown.
 * - [verifier]/[verifierEnabled]: an extra account check asked before the users table.
 * - [onResult]: receives the one [AdminAuthResult] of this request.
 */
data class AdminAuthRequest(
    val deviceId: String = "",
    val iconRes: Int? = null,
    val accountEnabled: Boolean = true,
    val retryLimit: Int = 60,
    val verifier: ((String, String) -> Boolean)? = null,
    val verifierEnabled: Boolean = false,
    val onResult: ((AdminAuthResult) -> Unit)? = null,
)
