package com.syravio.temon_base.model.bean

/**
 * 广告适配比例枚举。
 *
 * - [ratio] 表示宽高比（宽/高）。
 * - [label] 字段为默认中文标签。
 * - 伴生对象提供常用的映射与遍历能力。
 */
enum class AdScale(override val ratio: Double, override val label: String) : ScaleRatioOption {
    S1_1(1.0, "1:1 (宽:高)"),
    S2_1(2.0, "2:1 (宽:高)"),
    S3_1(3.0, "3:1 (宽:高)"),
    S3_4(3.0 / 4.0, "3:4 (宽:高)"),
    S4_1(4.0, "4:1 (宽:高)"),
    S4_3(4.0 / 3.0, "4:3 (宽:高)"),
    S16_9(16.0 / 9.0, "16:9 (宽:高)");

    /**
     * Index equals ordinal, so reordering or inserting constants shifts every stored index.
     */
    override val index: Int = this.ordinal

    companion object {
        val DEFAULT: AdScale = S2_1
        val options: List<AdScale> = values().toList()
        val labels: Array<String> = options.map { it.label }.toTypedArray()
        /**
         * This gives 0..6, which assumes ordinals are contiguous.
         */
        val indexRange: IntRange = options.first().index..options.last().index

        fun fromIndex(index: Int): AdScale? = options.firstOrNull { option -> option.index == index }

        /**
         * An unknown index falls back to DEFAULT (S2_1), while fromIndex still returns null for
         * it.
         */
        fun labelForIndex(index: Int): String = fromIndex(index)?.label ?: DEFAULT.label

        fun ratioForIndex(index: Int): Double = fromIndex(index)?.ratio ?: DEFAULT.ratio
    }
}
