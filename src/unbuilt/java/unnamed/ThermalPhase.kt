package unnamed

/**
 * Board thermal management phase.
 */
enum class ThermalPhase {
    /**
     * Declaration order fixes each constant's ordinal and its position in values().
     */
    NONE,

    COOLING,

    HEATING,

    FINISH,
}
