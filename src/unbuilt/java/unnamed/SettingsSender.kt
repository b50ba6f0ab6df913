/*
 * Sends per-slot quantities taken from extra settings to a vending board and suspends until the
 * board reports the outcome. Each slot's setting is read and validated. A missing code or an
 * invalid setting aborts with INVALID_ARGUMENT, zero quantities are left out, and an empty result
 * counts as sent without contacting the board.
 */
package unnamed

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

class SettingsSender : CommandHandler() {
    override suspend fun execute(
        definition: BoardDefinition,
        board: VendingBoard,
        extraSettings: JsonObject
    ): SendStatus? {
        val slotValues = buildMap<Int, Int> {
            // coerceAtLeast(1) makes a layout whose slotCount is 0 still check slot 1.
            for (i in 1..definition.slotLayout.slotCount.coerceAtLeast(1)) {
                val slotNumber = definition.slotLayout.slotCodes(i)

                // buildMap is inline, so these returns leave execute itself and not just the
                // builder.
                val slotValue = slotNumber.firstOrNull() ?: return SendStatus.INVALID_ARGUMENT
                val validationResult = definition.slotSettingReader(extraSettings, "$slotValue")
                if (!validationResult.isValid) {
                    return SendStatus.INVALID_ARGUMENT
                }
                val validatedValue = validationResult.value ?: return SendStatus.INVALID_ARGUMENT
                val quantity = validatedValue.quantity
                if (quantity != 0) {
                    put(i, quantity)
                }
            }
        }
        if (slotValues.isEmpty()) {
            return SendStatus.SENT
        }

        val deferredLatch = CompletableDeferred<SendStatus>()
        val sendStatus = board.writeSlotSettings(slotValues) { deferredLatch.complete(it) }

        // A result other than SENT at write time is final, and the callback is not awaited.
        if (sendStatus != SendStatus.SENT) {
            return sendStatus
        }
        try {
            return deferredLatch.await()
        } catch (cancelled: CancellationException) {
            board.cancelPending()
            throw cancelled
        }
    }
}
