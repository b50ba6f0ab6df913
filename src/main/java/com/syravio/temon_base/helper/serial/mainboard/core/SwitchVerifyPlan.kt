/*
 * Describes how a port switch is checked: a verification level, ordered frame steps and a failure
 * policy that defaults to rollback. The flags derived from the level tell callers whether
 * automatic switching or port detection is allowed.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class SwitchVerifyPlan(
    val level: VerificationLevel,
    val steps: List<SwitchVerifyStep>,
    val failurePolicy: SwitchFailurePolicy = SwitchFailurePolicy.ROLLBACK
) {
    /**
     * Both a STRONG or WEAK level and at least one step are needed, so weak(emptyList()) still
     * gives false here.
     */
    val canAutoSwitch: Boolean get() = level in listOf(VerificationLevel.STRONG, VerificationLevel.WEAK) && steps.isNotEmpty()
    val canAutoDetectPort: Boolean get() = canAutoSwitch || level == VerificationLevel.PASSIVE
    val usesPassiveDetection: Boolean get() = level == VerificationLevel.PASSIVE

    companion object {
        fun strong(frames: List<String>): SwitchVerifyPlan =
            SwitchVerifyPlan(VerificationLevel.STRONG, frames.mapIndexed { i, f -> SwitchVerifyStep(i, f) })

        fun weak(frames: List<String>): SwitchVerifyPlan =
            SwitchVerifyPlan(VerificationLevel.WEAK, frames.mapIndexed { i, f -> SwitchVerifyStep(i, f) })

        fun passive(): SwitchVerifyPlan =
            SwitchVerifyPlan(VerificationLevel.PASSIVE, emptyList())

        /**
         * This is the only factory that sets REJECT instead of the default ROLLBACK.
         */
        fun unsupported(): SwitchVerifyPlan =
            SwitchVerifyPlan(VerificationLevel.UNSUPPORTED, emptyList(), SwitchFailurePolicy.REJECT)
    }
}
