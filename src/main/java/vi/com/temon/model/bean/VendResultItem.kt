package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.Channel

/**
 * 出货结果项：货道、商品名称、商品图片地址以及是否出货成功。
 */
data class VendResultItem(
    val channel: Channel,
    val productName: String,
    val imageUrl: String?,
    val success: Boolean
)
