/*
 * Outcomes of starting an update, from started through the rejected cases.
 */
package unnamed

enum class UpdateStartResult {
    STARTED,
    ALREADY_RUNNING,
    LATEST_VERSION,
    APP_NAME_MISMATCH,
    INVALID_DOWNLOAD_URL
}
