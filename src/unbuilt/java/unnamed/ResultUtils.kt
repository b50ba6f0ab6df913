/*
 * Throws the carried exception when the receiver is a FailureSignal; otherwise it does nothing.
 */
package unnamed

internal fun hv<*>.throwOnFailure() {
    if (this is FailureSignal) {
        throw this.exception
    }
}
