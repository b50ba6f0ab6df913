/*
 * Climate operating states, including one that switches climate handling off.
 */
package unnamed

enum class ClimateMode {
    NORMAL,
    COOLING,
    HEATING,
    DISABLED,
}
