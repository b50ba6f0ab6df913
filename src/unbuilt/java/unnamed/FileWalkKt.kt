package unnamed

import java.io.File

/** 按 [direction] 指定的方向遍历目录树。 */
fun File.walk(direction: ScanDirection): FileTreeWalker = FileTreeWalker(this, direction)

/** 自底向上遍历目录树。 */
fun File.walkBottomUp(): FileTreeWalker = walk(ScanDirection.BOTTOM_UP)
