/*
 * Scans a directory tree for non-empty video and image files and turns each one into an ADBean,
 * with type 1 for video and 2 for image. getADFiles checks or creates the directory, and
 * collectFilesRecursive gathers the visible files depth-first. The list is then filtered by size,
 * mapped by extension, sorted newest-first by modification time and optionally capped. The object
 * holds no state beyond the two read-only suffix sets.
 */
package com.syravio.temon_base.helper.util

import com.syravio.temon_base.model.bean.ADBean
import java.io.File

object ADFileUtil {

    /**
     * Entries must be lowercase because buildADBean lowercases the extension before matching, so
     * "MP4" still counts as video.
     */
    private val VIDEO_SUFFIX = setOf("mp4", "3gp", "mkv", "avi", "flv", "rmvb", "mov")
    private val IMAGE_SUFFIX = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

    /**
     * 递归收集目录下的所有文件（包括子目录）
     */
    private fun collectFilesRecursive(file: File, result: MutableList<File>) {
        // listFiles gives null for an unreadable directory, so the safe call simply adds nothing.
        file.listFiles()?.forEach { child ->
            when {
                // Hidden directories are skipped as well, so nothing inside them is collected.
                child.isHidden -> return@forEach        // 过滤隐藏文件
                child.isDirectory -> collectFilesRecursive(child, result)  // 递归子目录
                else -> result.add(child)
            }
        }
    }

    private fun isValidFile(file: File): Boolean {
        if (!file.isFile) return false
        // Zero-length files are dropped even when their extension matches.
        return file.length() > 0L
    }

    /**
     * 根据扩展名构建 ADBean，不支持的格式返回 null
     */
    private fun buildADBean(file: File): ADBean? = when (file.extension.lowercase()) {
        in VIDEO_SUFFIX -> ADBean(path = file.absolutePath, name = file.name, type = 1)
        in IMAGE_SUFFIX -> ADBean(path = file.absolutePath, name = file.name, type = 2)
        else -> null
    }

    /**
     * 扫描 dirPath 下的所有视频/图片，按修改时间降序，最多返回 maxCount 条
     * @param maxCount 最多返回数量，0 表示不限制
     */
    fun getADFiles(dirPath: String?, maxCount: Int = 0): List<ADBean> {
        if (dirPath.isNullOrEmpty()) return emptyList()

        val dir = File(dirPath)
        // A missing directory is created and, being new, yields an empty list; if creation fails,
        // the result is also empty.
        if (!dir.exists() && !dir.mkdirs()) return emptyList()
        if (!dir.isDirectory) return emptyList()

        val files = mutableListOf<File>().also { collectFilesRecursive(dir, it) }

        val result = files.asSequence()
            .filter { isValidFile(it) }
            .mapNotNull { buildADBean(it) }
            .sortedByDescending { File(it.path ?: "").lastModified() }
            .let { if (maxCount > 0) it.take(maxCount) else it }
            .toList()

        return result
    }

}
