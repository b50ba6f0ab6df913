/*
 * Enumerates three light-related device options; declaration order fixes each ordinal.
 */
package unnamed

enum class LightDevice {
    LIGHT_WORK_MODE,
    LIGHT_CURTAIN,
    DROP_DETECTION;
}
