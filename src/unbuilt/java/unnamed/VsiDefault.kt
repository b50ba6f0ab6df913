/*
 * ProtocolHandler fixed to FujiProtocol.VSI, with no overrides or members of its own.
 */
package unnamed

class VsiDefault : ProtocolHandler(FujiProtocol.VSI)
