package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.Product

/**
 * AEC 商品更新解析结果（无副作用）。
 *
 * - [Remove]：changeType=0，移除 chs（可多个）
 * - [Replace]：changeType=1，覆盖 products
 * - [Invalid]：数据不完整或解析失败，忽略本次 AEC
 */
sealed class AecProductUpdate {

    /**
     * 移除商品记录。
     *
     * 从 datas 提取全部 ch 后执行移除（不要只取第一个）。
     */
    class Remove(val chs: List<Int>) : AecProductUpdate()

    /**
     * 覆盖商品记录。
     */
    class Replace(val products: List<Product>) : AecProductUpdate()

    /**
     * 非法数据。
     */
    class Invalid(val reason: String) : AecProductUpdate()
}
