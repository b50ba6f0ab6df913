/*
 * Two scan orders: from the top down or from the bottom up.
 */
package unnamed

/**
 * 扫描方向
 */
enum class ScanDirection {
    TOP_DOWN,
    BOTTOM_UP
}
