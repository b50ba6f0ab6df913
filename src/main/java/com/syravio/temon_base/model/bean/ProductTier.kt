/*
 * Tier of a channel, where key is the tier's first channel.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

data class ProductTier(
    val key: Int,
    val cabinetIndex: Int,
    val tierNumber: Int,
    val label: String
) : Serializable
