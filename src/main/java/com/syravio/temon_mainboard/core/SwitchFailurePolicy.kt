package com.syravio.temon_mainboard.core

/** Failure policies for switch planning. */
enum class SwitchFailurePolicy {
    /**
     * ROLLBACK is SwitchVerifyPlan's default; only unsupported() uses REJECT.
     */
    ROLLBACK,
    REJECT,
}
