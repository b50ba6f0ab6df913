/*
 * Enumerates two validation levels a driver can be tagged with.
 */
package unnamed

enum class DriverValidationLevel {
    HARDWARE_VALIDATED,
    SDK_REQUIRED
}
