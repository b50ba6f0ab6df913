package unnamed

/**
 * Outcome of a command send request.
 */
enum class SendStatus {
    /**
     * Declaration order fixes each ordinal; reordering changes ordinal values.
     */
    SENT,
    DEFERRED,
    UNSUPPORTED,
    SDK_REQUIRED,
    INVALID_ARGUMENT,
    START_FAILED,
    COMMAND_RUNNING,
}
