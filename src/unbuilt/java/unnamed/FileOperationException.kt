package unnamed

import java.io.File
import java.io.IOException

/**
 * 文件操作异常基类
 * @param file 操作的主文件/文件夹
 * @param other 辅助文件
 * @param reason 失败原因
 */
open class FileOperationException(
    val file: File,
    val other: File?,
    val reason: String?
) : IOException(FileExceptionMessages.build(file, other, reason))
