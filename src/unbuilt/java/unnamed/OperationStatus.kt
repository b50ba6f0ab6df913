package unnamed

enum class OperationStatus {
    SUCCESS,     // 成功
    FAILED,      // 失败
    RUNNING,     // 运行中
    /**
     * Fallback state, the only one with no label.
     */
    UNKNOWN
}
