package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.Product

/**
 * AEC 商品更新处理器（纯逻辑对象）。
 *
 * 通过 [Store] 抽象与底层存储解耦。
 *
 * ## changeType 约定
 * - [CHANGE_TYPE_REMOVE]：删除商品（datas 中的 ch 为需要移除的货道）
 * - [CHANGE_TYPE_REPLACE]：覆盖商品（datas 为新的 Product 列表）
 *
 * ## 移除时的 ch 提取规则
 * 本处理器会提取出 datas 中全部有效 ch 并执行移除（而不是仅取首个）。
 */
object AecProductProcessor {

    /** 删除商品类型 */
    const val CHANGE_TYPE_REMOVE = 0

    /** 覆盖商品类型 */
    const val CHANGE_TYPE_REPLACE = 1

    /**
     * 仓库抽象接口。
     *
     * 抽成接口的目的是让处理器不关心底层存储形式。
     */
    interface Store {
        /**
         * 覆盖/插入商品列表。
         */
        @Throws(InterruptedException::class)
        fun upsert(products: List<Product>)

        /**
         * 按 ch 移除商品记录。
         */
        @Throws(InterruptedException::class)
        fun removeByChannels(channels: List<Int>)
    }

    /**
     * 将已解析的更新应用到仓库并返回结果摘要。
     */
    @Throws(InterruptedException::class)
    fun apply(store: Store, update: AecProductUpdate): AecApplySummary {
        // Exhaustive over the sealed type; only Invalid leaves the store untouched.
        return when (update) {
            is AecProductUpdate.Remove -> {
                // If the store throws InterruptedException, it propagates and no summary is
                // returned.
                store.removeByChannels(update.chs)
                AecApplySummary(applied = true, summary = "移除${update.chs.size}个货道商品：${update.chs.joinToString(",")}")
            }
            is AecProductUpdate.Replace -> {
                store.upsert(update.products)
                AecApplySummary(applied = true, summary = "覆盖${update.products.size}个货道商品：${update.products.joinToString(",") { it.ch.toString() }}")
            }
            is AecProductUpdate.Invalid -> {
                AecApplySummary(applied = false, summary = "忽略：${update.reason}")
            }
        }
    }

    /**
     * 解析商品更新（纯逻辑，无副作用）。
     *
     * 规则：
     * - 仅当 changeType==0 执行移除，changeType==1 执行覆盖，其余为非法
     * - datas 为空/缺失或无有效 ch → 不移除、不覆盖
     * - 移除时从 datas 提取全部 ch > 0 的货道号
     * - 覆盖时保留 datas 中 ch > 0 的 Product
     *
     * @param changeType AEC 商品更新类型
     * @param datas AEC 商品数据，可为 null
     * @return 解析得到的商品更新
     */
    fun parse(
        changeType: Int?,
        datas: List<Product>?,
    ): AecProductUpdate {
        // A null changeType falls through to else and yields Invalid.
        return when (changeType) {
            CHANGE_TYPE_REMOVE -> {
                // Non-positive ch values are dropped; duplicates and order are kept, e.g. 3,0,5,3
                // gives [3,5,3].
                val chs = datas.orEmpty().map { it.ch }.filter { it > 0 }.toList()
                if (chs.isNotEmpty()) {
                    AecProductUpdate.Remove(chs)
                } else {
                    // Null and empty datas both end here; the reason embeds the list's toString.
                    AecProductUpdate.Invalid("AEC移除无有效货道号，datas=$datas")
                }
            }

            CHANGE_TYPE_REPLACE -> {
                // Keeps whole Product objects whose ch is positive, in input order; a Replace is
                // never empty.
                val products = datas.orEmpty().filter { it.ch > 0 }
                if (products.isNotEmpty()) {
                    AecProductUpdate.Replace(products)
                } else {
                    AecProductUpdate.Invalid("AEC替换无有效货道，datas=$datas")
                }
            }

            else -> AecProductUpdate.Invalid("AEC changeType 缺失或非法：$changeType")
        }
    }
}
