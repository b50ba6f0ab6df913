/*
 * Extension helpers for ChItem used by ProductZipBean. The tier lookup passes the channel's ch to
 * productTierForChannel, and copyItem duplicates the four channel fields.
 */
@file:JvmName("ProductZipBeanKt")

package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.ProductTier
import com.syravio.temon_base.model.bean.productTierForChannel

internal fun ChItem.productTier(device: DeviceBean? = null): ProductTier? =
    productTierForChannel(ch, device)

internal fun ChItem.copyItem(): ChItem = ChItem().also { copy ->
    copy.ch = ch
    copy.chName = chName
    copy.capacity = capacity
    copy.margin = margin
}
