/*
 * Describes how a port switch is verified: a verification level, ordered steps built from frames
 * and a failure policy. Derived flags decide whether automatic switching or port detection is
 * allowed, and the factory methods build a plan for each level.
 */
package com.syravio.temon_mainboard.core

data class SwitchVerifyPlan(
    val level: VerificationLevel,
    val steps: List<SwitchVerifyStep>,
    val failurePolicy: SwitchFailurePolicy = SwitchFailurePolicy.ROLLBACK,
) {
    /**
     * A STRONG or WEAK plan with no frames cannot auto-switch, while a passive plan can still
     * auto-detect ports.
     */
    val canAutoSwitch: Boolean
        get() = level in arrayOf(VerificationLevel.STRONG, VerificationLevel.WEAK) && steps.isNotEmpty()

    val canAutoDetectPort: Boolean
        get() = canAutoSwitch || level == VerificationLevel.PASSIVE

    val usesPassiveDetection: Boolean
        get() = level == VerificationLevel.PASSIVE

    companion object {
        /**
         * Step indexes follow frame order starting at 0; only unsupported plans use REJECT instead
         * of the default ROLLBACK.
         */
        fun strong(frames: List<String>) =
            SwitchVerifyPlan(VerificationLevel.STRONG, frames.mapIndexed { index, frame -> SwitchVerifyStep(index, frame) })

        fun weak(frames: List<String>) =
            SwitchVerifyPlan(VerificationLevel.WEAK, frames.mapIndexed { index, frame -> SwitchVerifyStep(index, frame) })

        fun passive() = SwitchVerifyPlan(VerificationLevel.PASSIVE, emptyList())

        fun unsupported() = SwitchVerifyPlan(
            VerificationLevel.UNSUPPORTED,
            emptyList(),
            SwitchFailurePolicy.REJECT,
        )
    }
}
