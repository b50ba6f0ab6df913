/*
 * Pairs a capability with its support flag, editor type and feature names.
 */
package com.syravio.temon_mainboard.core

data class BoardCapabilitySpec(
    val capability: BoardCapability,
    val supported: Boolean,
    val editorType: String,
    val features: Set<String> = emptySet()
)
