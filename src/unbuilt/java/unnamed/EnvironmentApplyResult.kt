/*
 * Carries an apply outcome's state, message, optional error code and persistence flag.
 */
package unnamed

data class EnvironmentApplyResult(
    val state: ApplyResult,
    val errorCode: String? = null,
    val message: String,
    val persisted: Boolean = false,
)
