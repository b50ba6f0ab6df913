package vending

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.VendEvent
import com.syravio.temon_mainboard.api.VendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** End of one vend as the vend engine sees it. */
sealed class VendOutcome {
    data class Success(val code: Int) : VendOutcome()
    data class Failure(val code: Int, val message: String?) : VendOutcome()
}

/**
 * Runs one board vend at a time in [scope] through [vendAction] (MainBoardController::vend) and
 * hands its end to the caller's callback. Written from its caller, the vend engine.
 * [onUnexpectedResponse] is for a board answer naming another channel (received, sent); the
 * controller's vend flow carries no channel, so it is kept for that report only.
 */
class VendCoordinator(
    private val scope: CoroutineScope,
    private val vendAction: (VendRequest) -> Flow<VendEvent>,
    private val onUnexpectedResponse: (Int, Int) -> Unit,
) {
    private var job: Job? = null

    /** Starts a vend on [channelNo]; false while another one runs. */
    fun tryVend(channelNo: Int, onOutcome: (VendOutcome) -> Unit): Boolean {
        if (job?.isActive == true) return false
        job = scope.launch {
            var outcome: VendOutcome? = null
            try {
                vendAction(VendRequest(channelNo.toString())).collect { event ->
                    when (event) {
                        is VendEvent.Success -> outcome = VendOutcome.Success(event.code)
                        is VendEvent.Failed -> outcome = VendOutcome.Failure(
                            event.failure.vendErrorCode.wireCode,
                            event.failure.message
                        )
                        else -> Unit
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                outcome = VendOutcome.Failure(VendErrorCode.INTERNAL_ERROR.wireCode, e.message)
            }
            onOutcome(
                outcome ?: VendOutcome.Failure(
                    VendErrorCode.RESULT_TIMEOUT.wireCode,
                    VendErrorCode.RESULT_TIMEOUT.defaultMessage
                )
            )
        }
        return true
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
