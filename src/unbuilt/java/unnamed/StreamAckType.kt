/*
 * Declares four constants, in ordinal order NONE, ACK, POLL_UNTIL_COMPLETE, STREAM_STATE.
 */
package unnamed

public enum class StreamAckType {
    NONE,
    ACK,
    POLL_UNTIL_COMPLETE,
    STREAM_STATE
}
