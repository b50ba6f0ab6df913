/*
 * Four constants; their ordinals follow the order BOOLEAN, INTEGER, STRING, ENUM.
 */
package unnamed

enum class ValueType {
    BOOLEAN,
    INTEGER,
    STRING,
    ENUM
}
