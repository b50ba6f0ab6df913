/*
 * Four roles a board can take: main, secondary, tertiary or custom.
 */
package unnamed

internal enum class BoardRole {
    MAIN,
    SECONDARY,
    TERTIARY,
    CUSTOM
}
