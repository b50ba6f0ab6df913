/*
 * Enum with two values, SETTINGS and ACTION; declaration order fixes their ordinals.
 */
package unnamed

enum class ActionKind{
    SETTINGS, ACTION;
}
