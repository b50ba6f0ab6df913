/*
 * Pairs a driver validation level with a reason, plus a hardware-validated factory.
 */
package unnamed

data class BoardValidation(
    val status: DriverValidationLevel,
    val reason: String,
) {
    companion object {
        fun hardwareValidated(reason: String): BoardValidation = BoardValidation(DriverValidationLevel.HARDWARE_VALIDATED, reason)
    }
}
