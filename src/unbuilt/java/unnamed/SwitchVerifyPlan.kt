/*
 * Builds switch verification plans from frame lists, tagging each plan with a signal level and
 * numbering its steps by frame position; only strong or weak plans with at least one step count as
 * usable.
 */
package unnamed

/**
 * As a data class, two plans are equal when level, steps and failure policy all match.
 */
public data class SwitchVerifyPlan(
    val level: SignalLevel,
    val steps: List<SwitchVerifyStep>,
    val failurePolicy: FailureAction = FailureAction.ROLLBACK
) {
    /**
     * Passive plans and plans with no steps are never usable. For example, weakPlan(emptyList())
     * is not usable.
     */
    public fun isUsable(): Boolean =
        level in setOf(SignalLevel.STRONG, SignalLevel.WEAK) && steps.isNotEmpty()

    /**
     * This checks only the level, so a passive plan reports passive even if it has steps.
     */
    public val isPassive: Boolean get() = level == SignalLevel.PASSIVE

    public companion object {
        /**
         * Passive with no steps, so isPassive is true and isUsable is false.
         */
        public fun emptyPlan(): SwitchVerifyPlan =
            SwitchVerifyPlan(
                level = SignalLevel.PASSIVE,
                steps = emptyList()
            )

        /**
         * Step indexes follow the order of the frames, starting at 0.
         */
        public fun strongPlan(frames: List<String>): SwitchVerifyPlan =
            SwitchVerifyPlan(
                level = SignalLevel.STRONG,
                steps = frames.mapIndexed { index, frame ->
                    SwitchVerifyStep(
                        index = index,
                        frame = frame
                    )
                }
            )

        /**
         * For example, weakPlan(listOf("a", "b")) yields steps indexed 0 and 1 and is usable.
         */
        public fun weakPlan(frames: List<String>): SwitchVerifyPlan =
            SwitchVerifyPlan(
                level = SignalLevel.WEAK,
                steps = frames.mapIndexed { index, frame ->
                    SwitchVerifyStep(
                        index = index,
                        frame = frame
                    )
                }
            )
    }
}
