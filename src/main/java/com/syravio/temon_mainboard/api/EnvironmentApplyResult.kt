/*
 * Reports an apply outcome; persisted stays false unless set.
 */
package com.syravio.temon_mainboard.api

data class EnvironmentApplyResult(
    val state: ApplyState,
    val errorCode: String? = null,
    val message: String,
    val persisted: Boolean = false,
)
