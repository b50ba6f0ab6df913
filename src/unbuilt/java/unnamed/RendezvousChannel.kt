/*
 * Runs on the base channel's logic with all four buffer flags fixed to true. When the channel
 * closes, waiting senders are settled one by one. Offers retry the base path until it succeeds,
 * fails with no receiver to take, or meets a closed channel.
 */
package unnamed

/**
 * Has no buffer: it always reports full and always empty, so an element only moves when a receiver
 * takes it.
 */
internal open class RendezvousChannel<E>(onUndeliveredElement: ((E) -> Unit)?)
    : AbstractChannel<E>(onUndeliveredElement) {
    final override val isBufferAlwaysFull: Boolean get() = true
    final override val isBufferFull: Boolean get() = true

    /**
     * list is either one Waiter or an ArrayList of them. Buffered sends have their element passed
     * to onUndeliveredElement, and other senders are resumed with the closed channel.
     */
    override fun resumeSendersOnClose(list: Any, closed: ClosedChannel<*>) {
        var undeliveredElementException: UndeliveredElementException? = null
        if (list is ArrayList<*>) {
            for (i in list.indices.reversed()) { // reversed
                val sender = list[i] as Waiter
                if (sender is SendChannelBase.BufferedSend) {
                    undeliveredElementException = onUndeliveredElement?.let {
                        // Each handler failure is combined with the one before through
                        // callCatching. The result is thrown only after every sender has been
                        // handled.
                        UndeliveredElementSupport.callCatching(it, sender.element, undeliveredElementException)
                    }
                } else sender.resumeSendClosed(closed)
            }
        } else {
            val sender = list as Waiter
            if (sender is SendChannelBase.BufferedSend) {
                undeliveredElementException = onUndeliveredElement?.let {
                    UndeliveredElementSupport.callCatching(it, sender.element, null)
                }
            } else sender.resumeSendClosed(closed)
        }
        undeliveredElementException?.let { throw it }
    }

    final override val isBufferEmpty: Boolean get() = true
    final override val isBufferAlwaysEmpty: Boolean get() = true

    override fun offerInternal(element: E): Any {
        while (true) {
            val pollResult = super.offerInternal(element)
            when {
                pollResult === ChannelSymbols.OFFER_SUCCESS -> return ChannelSymbols.OFFER_SUCCESS
                pollResult === ChannelSymbols.OFFER_FAILED -> {
                    // With no receiver the offer fails, and a closed channel is returned as is.
                    // Any other receiver found sends the loop back to try the base offer again.
                    val receive = takeFirstReceiveOrPeekClosed(element) ?: return ChannelSymbols.OFFER_FAILED
                    if (receive is ClosedChannel<*>) return receive
                }
                pollResult is ClosedChannel<*> -> return pollResult
                else -> error("Invalid offerInternal result $pollResult")
            }
        }
    }
}
