/*
 * Names the channel to vend, with optional price in cents and payment type.
 */
package com.syravio.temon_mainboard.api

data class VendRequest(
    val channel: String,
    val priceCents: Long? = null,
    val paymentType: Int? = null,
)
