package unnamed

import android.content.Context
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.Product

/**
 * Records the customer screens' leave/enter/recovery events in the app log (tag "ScreenEvent"),
 * with the screen that raised them.
 */
object DeviceRebootHelper {
    private const val TAG = "ScreenEvent"

    /** The event of a customer cancelling the pay screen. */
    const val defaultTarget = "pay_cancel"

    fun exitReason(): String = "detail_exit"

    fun entryReason(): String = "detail_entry"

    fun rebootFlag(): String = "tip_restart_serial"

    fun launch(context: Context, event: String) = record(context, event, null)

    fun recordExit(context: Context, event: String) = record(context, event, null)

    fun recordEntry(context: Context, event: String, product: Product?) = record(context, event, product)

    fun reboot(context: Context, event: String) = record(context, event, null)

    private fun record(context: Context, event: String, product: Product?) {
        val what = product?.let { " ch=${it.ch} productId=${it.productId} name=${it.name}" }.orEmpty()
        Logger.i(TAG, "$event screen=${context.javaClass.simpleName}$what")
    }
}
