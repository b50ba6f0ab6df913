package com.syravio.temon_base.model.bean

/**
 * Readiness state of a device.
 */
enum class DeviceReadiness {
    /**
     * Declaration order fixes each ordinal(), so reordering changes stored ordinals.
     */
    READY,
    LOADING,
    MISSING,
    DISABLED
}
