package unnamed

/**
 * Adding a value requires updating every exhaustive when over this type.
 */
enum class BoardType {
    MAIN_BOARD,           // 主板
    EXTERNAL_TEMP_BOARD   // 外扩板
}
