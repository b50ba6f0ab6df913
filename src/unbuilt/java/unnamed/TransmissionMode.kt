/*
 * Enumerates the ways a command plan's frames can be sent.
 */
package unnamed

enum class TransmissionMode {
    DIRECT,
    DIRECT_SEQUENCE,
    REPEATED,
    HANDSHAKE_THEN_COMMAND,
    QUEUED_POLLING,
    ADDRESSED,
    PORT_SELECTED,
    RAW_ASCII,
    WRAPPED
}
