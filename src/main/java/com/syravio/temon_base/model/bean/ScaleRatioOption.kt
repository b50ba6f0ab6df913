package com.syravio.temon_base.model.bean

/**
 * 统一的比例枚举能力，允许通过[index]访问选项并提供人类可读的[label]。
 */
interface ScaleRatioOption {
    /**
     * The shown implementations use the enum ordinal here, so the order of constants decides this
     * value.
     */
    val index: Int
    val label: String
    val ratio: Double
}
