/*
 * Describes a failed vend; the message defaults to the error code's defaultMessage.
 */
package unnamed

data class VendFailure(
    val vendErrorCode: ErrorCode,
    val protocolCode: Int? = null,
    val profileId: String? = null,
    val message: String = vendErrorCode.defaultMessage
)
