package com.syravio.temon_base.model.bean

/**
 * 商品广告展示比例枚举。
 *
 * - [ratio] 表示宽高比（宽/高）。
 * - [label] 为展示用的文本。
 */
enum class ProductScale(override val ratio: Double, override val label: String) : ScaleRatioOption {
    S1_1(1.0, "1:1 (宽:高)"),
    S1_2(1.0 / 2.0, "1:2 (宽:高)"),
    S2_3(2.0 / 3.0, "2:3 (宽:高)"),
    S3_4(3.0 / 4.0, "3:4 (宽:高)"),
    S2_1(2.0, "2:1 (宽:高)"),
    S3_2(3.0 / 2.0, "3:2 (宽:高)");

    /**
     * Index equals ordinal, so reordering or inserting constants shifts every stored index.
     */
    override val index: Int = this.ordinal

    companion object {
        val DEFAULT: ProductScale = S2_3
        val options: List<ProductScale> = values().toList()
        val labels: Array<String> = options.map { it.label }.toTypedArray()
        /**
         * This gives 0..5, which assumes ordinals are contiguous.
         */
        val indexRange: IntRange = options.first().index..options.last().index

        fun fromIndex(index: Int): ProductScale? = options.firstOrNull { option -> option.index == index }

        /**
         * An unknown index falls back to DEFAULT (S2_3, ratio about 0.667), while fromIndex still
         * returns null.
         */
        fun labelForIndex(index: Int): String = fromIndex(index)?.label ?: DEFAULT.label

        fun ratioForIndex(index: Int): Double = fromIndex(index)?.ratio ?: DEFAULT.ratio
    }
}
