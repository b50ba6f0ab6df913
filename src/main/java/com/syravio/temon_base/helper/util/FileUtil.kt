/*
 * Groups file helpers: capturing the current activity window as a size-limited JPEG, listing files
 * and APKs in a directory and reading APK version data, opening a folder in a file manager,
 * choosing which crash files to report, and pruning old files. The object holds no fields, so
 * calls share no state. The screenshot and crash-report methods take their directories from
 * StoragePaths. The report method also reads and writes its upload history through
 * BasePreferencesHelperImpl, obtained from the Koin global context. Several methods catch their
 * own exceptions and answer with false, an empty list or a skipped callback, while openFolder lets
 * its exceptions reach the caller.
 */
package com.syravio.temon_base.helper.util

import unnamed.StoragePaths
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.syravio.temon_base.model.bean.ApkInfo
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.koin.core.context.GlobalContext

object FileUtil {

    /**
     * 截图压缩保存
     * @param activity 要截图的Activity实例
     * @param maxSizeKB 图片最大大小（单位：KB）
     * 将压缩后的图片存储到图片目录，文件名为「时间戳.jpg」
     *
     */
    fun captureAndCompressActivityView(
        activity: Activity,
        maxSizeKB: Int = 128,
        callback: ((path: String) -> Unit)? = null
    ): Boolean {
        // Any failure lands in the catch and returns false without calling the callback. This
        // includes createBitmap throwing when the root view has zero width or height because it
        // has not been laid out.
        try {
            // 1. 截图：获取Activity的根视图并生成Bitmap
            val window = activity.window
            val decorView = window.decorView
            val rootView = decorView.rootView
            val bitmap =
                Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Drawing the decor view's root view into an ARGB_8888 bitmap copies what the window
            // currently shows, at full window size.
            rootView.draw(canvas)

            // 2. 压缩图片：循环降低质量直到满足大小要求
            var quality = 100
            var compressedData: ByteArray

            // The data is compressed before quality drops, so the first pass runs at 100 and the
            // lowest at 15. After the pass at 15, quality becomes 10 and the loop breaks, which
            // gives at most 18 passes. With the default 128 KB the target is 131072 bytes, and if
            // the result at quality 15 is still larger, that larger data is saved anyway.
            do {
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                compressedData = outputStream.toByteArray()
                quality -= 5 // 每次降低5%的质量

                // 防止质量降至0导致无法压缩
                if (quality <= 10) break
            } while (compressedData.size > maxSizeKB * 1024)

            // 3. 保存路径
            val fileName = "${System.currentTimeMillis()}.jpg"
            // StoragePaths.picDir is used as a path string, both as the parent of the new file and
            // as the directory to create.
            val saveDir = StoragePaths.picDir
            val saveFile = File(saveDir, fileName)

            // 确保目录存在
            val targetDir = File(saveDir)
            // The directory must exist before FileOutputStream opens the file; otherwise opening
            // throws and the method returns false.
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            // 4. 保存压缩后的图片
            FileOutputStream(saveFile).use { fos ->
                fos.write(compressedData)
                fos.flush()
            }
            "图片保存成功：${saveFile.absolutePath}, 大小=${compressedData.size / 1024}KB"
            // The callback runs only after the file is fully written, and it receives the absolute
            // path of the saved JPEG.
            callback?.invoke(saveFile.absolutePath)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            "图片保存失败：$e"
            return false
        }
    }



    fun fileIsExists(filePath: String): Boolean {
        return try {
            // Only an exception thrown while checking, such as a SecurityException, reaches the
            // catch; a missing file already gives false from exists().
            File(filePath).exists()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取指定目录下的所有 APK 文件
     * @param directoryPath 目录的绝对路径
     * @return 包含所有 APK 文件对象的列表
     */
    fun getApkFilesInDirectory(directoryPath: String): List<File> {
        val file = File(directoryPath)
        if (!file.exists() || !file.isDirectory) return emptyList()
        // Only regular files directly in this directory with the exact lower-case extension apk
        // are returned, so names ending in .APK are skipped. listFiles returns null on an I/O
        // error, which becomes an empty list.
        return file.listFiles { f ->
            f.isFile && f.extension == "apk"
        }?.toList() ?: emptyList()
    }

    /**
     * 获取指定目录下的所有 APK 包含版本信息
     * @param context 上下文
     * @param directoryPath 目录的绝对路径
     * @return ApkInfo 列表，包含路径、版本名称和版本号
     */
    fun getApkVersionInfo(context: Context, directoryPath: String): List<ApkInfo> {
        val directory = File(directoryPath)
        if (!directory.exists() || !directory.isDirectory) return emptyList()

        val packageManager = context.packageManager
        val result = mutableListOf<ApkInfo>()

        // Each APK is parsed inside its own try, so a file that throws is skipped and the
        // remaining files are still read.
        directory.listFiles { f -> f.isFile && f.extension == "apk" }?.forEach { apkFile ->
            try {
                val packageInfo = packageManager.getPackageArchiveInfo(
                    apkFile.path,
                    PackageManager.GET_META_DATA
                )
                // getPackageArchiveInfo returns null for a file it cannot parse, and such files
                // are left out of the result without any log.
                if (packageInfo != null) {
                    val versionName = packageInfo.versionName
                    // On API 28 and above, longVersionCode holds versionCodeMajor in its upper 32
                    // bits together with versionCode. Older releases only have the int
                    // versionCode, which is widened to Long.
                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode
                    } else {
                        packageInfo.versionCode.toLong()
                    }
                    result.add(
                        ApkInfo(
                            apkFile.absolutePath,
                            versionName,
                            versionCode,
                            packageInfo.packageName,
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * 从 ApkInfo 列表中筛选出版本号最高的 APK 文件
     * @param apkInfoList 包含 ApkInfo 对象的列表
     * @return 版本号最高的 ApkInfo 对象，如果列表为空则返回 null
     */
    fun getMaxVersionApk(apkInfoList: List<ApkInfo>): ApkInfo? {
        // Only versionCode is compared, whatever the packageName. On a tie, maxByOrNull keeps the
        // first entry in list order, and an empty list gives null.
        return apkInfoList.maxByOrNull { it.versionCode }
    }

    /**
     * 获取指定目录下的所有文件
     * @param directoryPath 目录的绝对路径
     * @return 包含所有文件对象的列表
     */
    fun getFilesInDirectory(directoryPath: String): List<File> {
        val file = File(directoryPath)
        if (!file.exists() || !file.isDirectory) return emptyList()
        // Unlike getApkFilesInDirectory, this returns every entry, including subdirectories, in
        // whatever order listFiles gives.
        return file.listFiles()?.toList() ?: emptyList()
    }

    fun openFolder(context: Context, folderPath: String) {
        val dir = File(folderPath)
        // When the path is missing or is not a directory, a toast is shown and no activity is
        // started.
        if (!dir.exists() || !dir.isDirectory) {
            ToastUtil.shortShow(context, "文件夹不存在或不是目录：$folderPath")
            return
        }

        // 兼容 Android 7.0+（FileProvider）
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dir)
        } else {
            // Android 7.0 以下直接使用 Uri（无需 FileProvider）
            Uri.fromFile(dir)
        }

        // 尝试打开文件夹（使用系统文件管理器支持的 MIME 类型）
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "resource/folder")
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and the read
            // grant lets the receiving app open the content Uri.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // 优先使用原生 Files 应用打开
        val nativeIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.android.documentsui") // 原生 Files 应用
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // The documentsui intent is used whenever it resolves. Only the fallback carries the
        // folder MIME type.
        if (nativeIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(nativeIntent)
        } else {
            // The fallback is started without a resolveActivity check, so if no app handles it,
            // ActivityNotFoundException reaches the caller.
            context.startActivity(intent)
        }
    }


    /**
     * 上报最新的文件（日志文件等）
     */
    fun reportLatestFilesOnce(num: Int = 0, callback: ((List<String>?) -> Unit)? = null) {
        // The callback is not called at all when the crash directory is missing, no
        // configUploadBean is stored, listFiles fails, or an exception is thrown. It receives null
        // when the hourly limit applies or when no file is new.
        try {
            val directory = File(StoragePaths.crashDir)
            if (!directory.exists() || !directory.isDirectory) {
                return
            }

            val basePreferencesHelperImpl = GlobalContext.get().get<BasePreferencesHelperImpl>()
            val configUploadBean = basePreferencesHelperImpl.configUploadBean ?: return

            val fileUploadName = configUploadBean.errorFileUploadName ?: emptyList()

            Logger.i("reportLatestFilesOnce", "上传上传的记录：$fileUploadName")

            // 获取所有文件
            val latestFiles = directory.listFiles()
                ?.filter { it.isFile }
                ?.sortedByDescending { it.lastModified() } // 按最后修改时间降序排列
                ?.let {
                    // A positive num takes that many of the newest files, and zero or a negative
                    // num takes the newest three. Only num == 0 goes through the hourly limit
                    // below, so a negative num reports three files without throttling and without
                    // updating the record.
                    if (num > 0) {
                        it.take(num)
                    } else {
                        it.take(3) // 只取前三个文件
                    }
                }
                ?: return

            Logger.i("reportLatestFilesOnce", "本次获取的最新记录：$latestFiles")

            val files = latestFiles.map { it.absolutePath }

            if (num == 0) {//默认不填充情况下 1小时最多上报一次
                val now = System.currentTimeMillis()
                // Example: if the last upload was 20 minutes ago, tem is 1200000, which is under
                // 3600000, so nothing is reported and the callback gets null.
                val tem = now - configUploadBean.errorFileUploadTime
                if (tem < 3600_000L) {
                    Logger.i("reportLatestFilesOnce", "跳过上报：1小时内已上报过：${tem / 1000}秒")
                    callback?.invoke(null)
                    return
                }
                //排除掉已经上传过的记录
                val t = files.filter { !fileUploadName.contains(it) }
                //更新上传记录
                configUploadBean.errorFileUploadName = files
                configUploadBean.errorFileUploadTime = now
                basePreferencesHelperImpl.configUploadBean = configUploadBean
                Logger.i("reportLatestFilesOnce", "本次上报记录1：$t")

                callback?.invoke(t.ifEmpty { null })
            } else {
                Logger.i("reportLatestFilesOnce", "本次上报记录2：$files")
                callback?.invoke(files.ifEmpty { null })
            }
        } catch (e: Exception) {
            println("上报时发生异常：${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 清理文件夹中最新的 maxfileNu 个文件之外的所有文件
     * @param dirPath 文件夹路径
     * @param maxfileNu 要保留的最新文件数量
     */
    fun retainLatestFiles(dirPath: String, maxfileNu: Int = 50) {
        try {
            val directory = File(dirPath)

            // 检查是否为有效目录
            if (!directory.exists() || !directory.isDirectory) {
                println("无效的目录：$dirPath")
                return
            }

            // 获取目录下所有文件（只处理文件，不包含子目录）
            val allFiles = directory.listFiles()?.filter { it.isFile } ?: return

            // Only regular files are counted; subdirectories are neither counted nor deleted.
            if (allFiles.size <= maxfileNu) {
                println("文件数量未超过限制 ($maxfileNu)，不执行删除")
                return
            }

            // 按最后修改时间升序排序
            val sortedFiles = allFiles.sortedBy { it.lastModified() }

            // 计算需要删除的文件数量
            val filesToDelete = sortedFiles.take(allFiles.size - maxfileNu)

            // 执行删除操作
            filesToDelete.forEach { file ->
                try {
                    // A delete that fails or throws is only logged, and the loop moves on to the
                    // next file.
                    if (file.delete()) {
                        println("已删除：${file.absolutePath}")
                    } else {
                        println("删除失败：${file.absolutePath}")
                    }
                } catch (e: Exception) {
                    println("删除文件时出错：${file.absolutePath}，错误：${e.message}")
                }
            }
        } catch (e: Exception) {
            println("清理文件时发生异常：${e.message}")
            e.printStackTrace()
        }
    }

}
