/*
 * Enumerates three login kinds: QR, ACCOUNT and TEMPORARY_KEY.
 */
package unnamed

enum class LoginType {
    QR, ACCOUNT, TEMPORARY_KEY
}
