/*
 * Downloads files over HTTP with OkHttp and keeps a size-bounded cache of ad resources in
 * StoragePaths.adDir. downLoad names each ad URL by a hash and skips names already in progress or
 * beyond 100 queued tasks. It runs downloadAdFile under a three-permit semaphore, which writes a
 * ".download" temp file, checks its length, then renames it to a "SUCCESS_"-prefixed name, the
 * form isFileExist and the URL lookups accept. trimAdCacheSync deletes old temp files and evicts
 * the least recently modified cache files beyond 100 files or 2 GiB, and lookups refresh
 * modification times to mark use. downloadFile resumes downloads to any path after a HEAD probe,
 * downloadUpgradeFile does full downloads through a temp file, and success, failure and progress
 * callbacks are posted to the main thread.
 */
package com.syravio.temon_base.helper.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import unnamed.HttpClientFactory
import unnamed.StoragePaths

/**
 * Deprecation warnings are suppressed for the whole object, which holds the shared download state:
 * the semaphore, the set of in-progress names and one HTTP client.
 */
@Suppress("DEPRECATION")
object FileDownloadUtil {

    /**
     * Cached video files below 10240 bytes are treated as unusable.
     */
    private const val MIN_VIDEO_CACHE_BYTES = 10 * 1024L
    private const val MAX_AD_DOWNLOAD_CONCURRENCY = 3
    private const val MAX_AD_DOWNLOAD_TASKS = 100
    private const val MAX_AD_CACHE_FILES = 100
    /**
     * Total size cap of 2 GiB (2147483648 bytes) for SUCCESS_ files before eviction.
     */
    private const val MAX_AD_CACHE_BYTES = 2L * 1024L * 1024L * 1024L
    /**
     * Number of leading hex characters of the SHA-256 digest kept in cache names.
     */
    private const val CACHE_HASH_LENGTH = 16
    private const val TEMP_SUFFIX = ".download"
    /**
     * A temp file unmodified for over an hour counts as abandoned and may be deleted by
     * trimAdCacheSync.
     */
    private const val TEMP_FILE_EXPIRE_MS = 60L * 60L * 1000L
    /**
     * Matches a trailing run of one or more parts made of a dot and 1 to 8 letters or digits, such
     * as ".mp4" or ".tar.gz".
     */
    private val SAFE_EXTENSION_PATTERN = Regex("(?:\\.[A-Za-z0-9]{1,8})+$")
    /**
     * Runs of backslash, slash, colon, star, question mark, quote, angle brackets, pipe or
     * whitespace, each run replaced by one underscore.
     */
    private val INVALID_FILE_NAME_CHARS = Regex("[\\\\/:*?\"<>|\\s]+")
    /**
     * Limits ad downloads running at once to three; further coroutines wait in acquire.
     */
    private val adDownloadSemaphore = Semaphore(MAX_AD_DOWNLOAD_CONCURRENCY)
    /**
     * Concurrent set of names with a registered download, used both to drop duplicate requests and
     * to protect their files from trimming.
     */
    private val downloadingAdKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Prefix marking a fully downloaded, length-checked cache file; isFileExist and the URL
     * lookups only consider names carrying it.
     */
    const val SUCCESS_FLAG = "SUCCESS_"

    /**
     * One client serves all requests; downloadUpgradeFile derives a copy with its own read
     * timeout.
     */
    private val client = HttpClientFactory.newClient()

    /**
     * 新增下载队列
     */
    fun downLoad(
        downloadUrl: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    ) {
        // An empty name comes from a blank URL, and then onError runs at once on the calling
        // thread, not on the main thread.
        val fileName = getFileName(downloadUrl)
        if (fileName.isEmpty()) {
            onError?.let {
                runCatching { it(IOException("Invalid download url")) }
                    .onFailure { Log.e("FileDownloadUtil", "onError 回调执行异常", it) }
            }
            return
        }
        // A duplicate or overflowing request returns without calling either callback.
        if (!registerAdDownload(fileName)) return
        CoroutineScope(Dispatchers.IO).launch {
            // Registration happens before the coroutine starts, so a request still waiting for a
            // permit already blocks duplicates.
            adDownloadSemaphore.acquire()
            try {
                downloadAdFile(downloadUrl, fileName, onSuccess, onError)
            } finally {
                adDownloadSemaphore.release()
            }
        }
    }

    /**
     * 异步下载广告资源。
     *
     * 下载成功后会先完整性校验，再通过 SUCCESS_ 前缀标记文件可用。
     * 下载失败、文件为空或被截断时都不会留下可复用的伪缓存。
     */
    private suspend fun downloadAdFile(
        url: String,
        fileName: String,
        onSuccess: (() -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        var tempFile: File? = null
        try {
            // Trimming first frees room and clears expired temp files while protecting this name;
            // the same call runs again after the rename.
            trimAdCacheSync(setOf(fileName))
            val tempAdFile = tempAdFile(fileName)
            tempFile = tempAdFile
            // A usable cached copy ends the call as a success without any request, and isFileExist
            // also refreshes its modification time.
            if (isFileExist(fileName)) {
                notifySuccess(onSuccess)
                return
            }
            // Partial data left from an earlier attempt is removed so the write below starts from
            // an empty file.
            if (tempAdFile.exists() && !tempAdFile.delete()) {
                throw IOException("删除临时文件失败: ${tempAdFile.absolutePath}")
            }

            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("Response code: ${response.code()}")
                }
                val body = response.body() ?: throw IOException("响应体为空")
                // Writes in 8 KB chunks with append off, so any leftover temp content is replaced.
                FileOutputStream(tempAdFile, false).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }
                val expectedLength = body.contentLength()
                // contentLength is -1 when the length is unknown, as with chunked responses, so
                // only a declared positive length is compared; an empty file fails in every case.
                if (expectedLength > 0 && tempAdFile.length() != expectedLength) {
                    throw IOException("广告资源下载不完整: ${tempAdFile.length()}/$expectedLength")
                }
                if (tempAdFile.length() <= 0L) {
                    throw IOException("广告资源为空")
                }
            }

            val targetFile = successAdFile(fileName)
            // The old SUCCESS_ file is deleted first so the rename can take its name; renameTo
            // reports failure by returning false rather than throwing, hence the explicit check.
            if (targetFile.exists() && !targetFile.delete()) {
                throw IOException("删除旧缓存失败: ${targetFile.absolutePath}")
            }
            if (!tempAdFile.renameTo(targetFile)) {
                throw IOException("重命名缓存失败: ${tempAdFile.absolutePath} -> ${targetFile.absolutePath}")
            }
            trimAdCacheSync(setOf(fileName))
            notifySuccess(onSuccess)
        } catch (e: Exception) {
            Log.e("FileDownloadUtil", "下载出错$e")
            // On failure the partial temp file is deleted so no half-written data stays behind,
            // then onError runs on the main thread; the finally block unregisters the name even
            // after a cached hit.
            tempFile?.let { tempAdFile ->
                if (tempAdFile.exists() && !tempAdFile.delete()) {
                    Log.w("FileDownloadUtil", "删除广告临时文件失败: ${tempAdFile.absolutePath}")
                }
            }
            notifyError(onError, e)
        } finally {
            unregisterAdDownload(fileName)
        }
    }

    /**
     * 创建文件
     */
    fun createFile(fileName: String): File {
        // Creates an empty file under the ad directory with the name as given and no SUCCESS_
        // prefix, so isFileExist and getCacheVideoAndPic do not count it.
        val adDir = ensureAdDirectory()
        val file = File(adDir, fileName)
        if (!file.exists() && !file.createNewFile()) {
            throw IOException("创建文件失败: ${file.absolutePath}")
        }
        return file
    }

    @Synchronized
    private fun registerAdDownload(fileName: String): Boolean {
        if (downloadingAdKeys.contains(fileName)) {
            return false
        }
        if (downloadingAdKeys.size >= MAX_AD_DOWNLOAD_TASKS) {
            Log.w("FileDownloadUtil", "广告下载队列已满，跳过新任务: $fileName")
            return false
        }
        downloadingAdKeys.add(fileName)
        return true
    }

    @Synchronized
    private fun unregisterAdDownload(fileName: String) {
        downloadingAdKeys.remove(fileName)
    }

    private suspend fun notifyError(onError: ((Throwable) -> Unit)?, throwable: Throwable) {
        // Switches to the main dispatcher, and an exception thrown by the callback is logged
        // instead of reaching the download coroutine.
        withContext(Dispatchers.Main) {
            onError?.let { callback ->
                runCatching { callback(throwable) }
                    .onFailure { Log.e("FileDownloadUtil", "onError 回调执行异常", it) }
            }
        }
    }

    private suspend fun notifySuccess(onSuccess: (() -> Unit)?) {
        withContext(Dispatchers.Main) {
            onSuccess?.let { callback ->
                runCatching { callback() }
                    .onFailure { Log.e("FileDownloadUtil", "onSuccess 回调执行异常", it) }
            }
        }
    }

    /**
     * 判断缓存文件是否可用
     */
    fun isFileExist(fileName: String): Boolean {
        if (fileName.isEmpty()) return false
        val file = successAdFile(fileName)
        // A hit refreshes the file's modification time, moving it to the back of the eviction
        // order in trimAdCacheSync.
        return isUsableAdCache(file).also { cached ->
            if (cached) touchFile(file)
        }
    }

    /**
     * 获取缓存视频
     * @param path 地址
     * @return 如果传入的路径是本地文件且存在，则返回其绝对路径；
     *         如果传入的是网络 URL，则返回本地缓存路径；
     *         如果文件不存在或不可用，则返回 null。
     */
    fun getCacheVideoAndPic(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        // A local path is returned as an absolute path only if that file exists and is non-empty.
        if (!isNetworkUrl(path)) {
            val localFile = File(path)
            return if (localFile.exists() && localFile.length() > 0) localFile.absolutePath else null
        }
        val fileName = getFileName(path)
        val successFile = successAdFile(fileName)
        if (isUsableAdCache(successFile)) {
            touchFile(successFile)
            return successFile.absolutePath
        }

        val legacyFileName = getLegacyFileName(path)
        if (legacyFileName.isEmpty() || legacyFileName == fileName) return null
        val legacyFile = successAdFile(legacyFileName)
        if (!isUsableAdCache(legacyFile)) return null
        touchFile(legacyFile)
        return legacyFile.absolutePath
    }

    /**
     * 获取文件名（用于缓存）
     * @param url 地址
     * @return 如果是网络 URL，则返回整个 URL 经过 SHA-256 处理后取前 16 位并附加扩展名的文件名；
     *         如果是本地文件路径，则返回清理后的文件名。
     */
    fun getFileName(url: String?): String {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return ""
        // Local paths keep their own file name after sanitizing, e.g. "/sdcard/a b.png" gives
        // "a_b.png".
        if (!isNetworkUrl(value)) return sanitizeFileName(File(value).name)
        val extension = extractExtension(value)
        return sha256(value).take(CACHE_HASH_LENGTH) + extension
    }

    private fun getLegacyFileName(url: String?): String {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return ""
        return sanitizeFileName(value.substringAfterLast("/"))
    }

    /**
     * 判断网络地址
     * @param path 地址
     *
     */
    fun isNetworkUrl(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        // Only http and https in any letter case count as network URLs, and shouldDownload uses
        // this test alone.
        return path.startsWith("http://", ignoreCase = true) ||
            path.startsWith("https://", ignoreCase = true)
    }

    /**
     * 判断是否需要下载
     * @param path 地址
     * @return 如果是网络 URL 则需要下载。
     */
    fun shouldDownload(path: String?): Boolean {
        return isNetworkUrl(path)
    }

    fun trimAdCache() {
        // Runs a trim on the IO dispatcher with no protected names; downloads in progress stay
        // protected through downloadingAdKeys.
        CoroutineScope(Dispatchers.IO).launch {
            trimAdCacheSync(emptySet())
        }
    }

    /**
     * 下载文件
     * @param url 文件URL
     * @param savePath 保存路径
     * @param onProgress 进度回调 (0-100)
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    suspend fun downloadFile(
        url: String,
        savePath: String,
        onProgress: (Int) -> Unit,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                if (savePath.isEmpty()) {
                    throw IOException("保存路径为空")
                }

                val file = File(savePath)
                file.parentFile?.let { parent ->
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw IOException("创建下载目录失败: ${parent.absolutePath}")
                    }
                }

                // The existing file length is the resume offset.
                var downloadedLength = if (file.exists()) file.length() else 0L
                // The HEAD probe supplies the size and range support; a failed probe yields (-1,
                // false), which forces a fresh full download.
                val remoteInfo = queryRemoteFileInfo(url)
                // A local file larger than the remote one cannot be a prefix of it, so it is
                // removed.
                if (remoteInfo.totalLength > 0 && downloadedLength > remoteInfo.totalLength) {
                    if (!file.delete()) {
                        throw IOException("删除异常下载文件失败: ${file.absolutePath}")
                    }
                    downloadedLength = 0L
                }

                // An exact size match completes at once with progress 100 and no GET request.
                if (remoteInfo.totalLength > 0 && downloadedLength == remoteInfo.totalLength) {
                    notifyProgress(onProgress, 100)
                    notifyDownloadSuccess(onSuccess)
                    return@withContext
                }
                // Without range support a partial file cannot be continued, so it is deleted.
                if (!remoteInfo.supportRange && downloadedLength > 0) {
                    if (!file.delete()) {
                        throw IOException("删除旧下载文件失败: ${file.absolutePath}")
                    }
                    downloadedLength = 0L
                }

                // supportRange already requires a positive HEAD length; e.g. 4000 local bytes of
                // 10000 send "Range: bytes=4000-" and expect a 206 reply.
                val useRange = remoteInfo.supportRange && downloadedLength > 0
                val requestBuilder = Request.Builder().url(url)
                if (useRange) {
                    requestBuilder.addHeader("Range", "bytes=$downloadedLength-")
                }
                val response = client.newCall(requestBuilder.build()).execute()

                response.use {
                    if (!it.isSuccessful) {
                        throw IOException("下载失败：HTTP ${it.code()}")
                    }
                    // A 200 reply to a range request carries the whole file, so the partial file
                    // is deleted and the body is written from zero; any other successful code
                    // besides 206 ends in failure.
                    val activeUseRange = if (useRange && it.code() != 206) {
                        if (it.code() == 200) {
                            Log.w("FileDownloadUtil", "服务器未按 Range 返回 206，改为完整覆盖下载")
                            if (!file.delete()) {
                                throw IOException("删除旧下载文件失败: ${file.absolutePath}")
                            }
                            downloadedLength = 0L
                            false
                        } else {
                            throw IOException("断点续传失败：HTTP ${it.code()}")
                        }
                    } else {
                        useRange
                    }
                    val body = it.body() ?: throw IOException("响应体为空")
                    // The HEAD size is preferred, and it is present whenever a range is used, so
                    // the remaining-bytes Content-Length of a 206 reply is not taken as the total.
                    val totalLength = resolveTotalLength(remoteInfo.totalLength, it)

                    // Appends only when a range request was answered with 206; otherwise the file
                    // is overwritten.
                    FileOutputStream(file, activeUseRange).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            var lastProgress = calculateProgress(downloadedLength, totalLength)
                            if (lastProgress >= 0) {
                                notifyProgress(onProgress, lastProgress)
                            }
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                // Checks for cancellation on each chunk, so cancelling the caller
                                // stops the write loop with CancellationException.
                                currentCoroutineContext().ensureActive()
                                output.write(buffer, 0, bytesRead)
                                downloadedLength += bytesRead
                                val currentProgress = calculateProgress(downloadedLength, totalLength)
                                // Progress is posted only when the whole percent changes, and each
                                // post waits for the main thread.
                                if (currentProgress >= 0 && currentProgress != lastProgress) {
                                    lastProgress = currentProgress
                                    notifyProgress(onProgress, currentProgress)
                                }
                            }
                        }
                    }
                    val finalLength = file.length()
                    if (finalLength <= 0L) {
                        throw IOException("下载文件为空")
                    }
                    // The length checks run after the streams close and read the file on disk, so
                    // resumed and fresh data are counted alike.
                    if (totalLength > 0 && finalLength != totalLength) {
                        throw IOException("下载不完整：$finalLength/$totalLength")
                    }
                }

                notifyProgress(onProgress, 100)
                notifyDownloadSuccess(onSuccess)
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than passed to onFailure, so the coroutine ends
                // as cancelled.
                throw e
            } catch (e: Exception) {
                notifyDownloadFailure(onFailure, e)
            }
        }
    }

    /**
     * 完整下载升级包（不续传）：先写入 `<destPath>.download`，完成后改名为 destPath。
     * [timeoutMillis] > 0 时作为读取超时（连续无数据的时长）。onData 在 IO 线程收到累计字节数，
     * 进度、成功、失败回调在主线程。
     */
    suspend fun downloadUpgradeFile(
        url: String,
        destPath: String,
        timeoutMillis: Long,
        onData: (Long) -> Unit,
        onDownloadProgressChanged: (Int) -> Unit,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                if (destPath.isEmpty()) throw IOException("保存路径为空")
                val dest = File(destPath)
                dest.parentFile?.let { parent ->
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw IOException("创建下载目录失败: ${parent.absolutePath}")
                    }
                }
                // Writes go to destPath plus ".download" with no resume; the temp file is
                // overwritten from the start each time.
                val temp = File("$destPath$TEMP_SUFFIX")
                val callClient = if (timeoutMillis > 0) {
                    // readTimeout limits the gap between reads, not the whole download, and only
                    // this call's client copy carries it.
                    client.newBuilder().readTimeout(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS).build()
                } else client
                callClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("下载失败：HTTP ${response.code()}")
                    val body = response.body() ?: throw IOException("响应体为空")
                    val totalLength = body.contentLength()
                    var downloaded = 0L
                    var lastProgress = -1
                    FileOutputStream(temp, false).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                currentCoroutineContext().ensureActive()
                                output.write(buffer, 0, bytesRead)
                                downloaded += bytesRead
                                // onData runs on the IO thread for every chunk with the running
                                // byte total, while progress is posted to the main thread only on
                                // percent changes.
                                onData(downloaded)
                                val progress = calculateProgress(downloaded, totalLength)
                                if (progress >= 0 && progress != lastProgress) {
                                    lastProgress = progress
                                    notifyProgress(onDownloadProgressChanged, progress)
                                }
                            }
                        }
                    }
                    if (downloaded <= 0L) throw IOException("下载文件为空")
                    // An unknown contentLength (-1) skips the length check; a zero-byte body fails
                    // in every case.
                    if (totalLength > 0 && downloaded != totalLength) {
                        throw IOException("下载不完整：$downloaded/$totalLength")
                    }
                }
                // The destination is replaced only after a complete, checked download, and a false
                // result from renameTo becomes an exception.
                if (dest.exists() && !dest.delete()) throw IOException("删除旧文件失败: ${dest.absolutePath}")
                if (!temp.renameTo(dest)) throw IOException("保存下载文件失败: ${dest.absolutePath}")
                notifyProgress(onDownloadProgressChanged, 100)
                notifyDownloadSuccess(onSuccess)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notifyDownloadFailure(onError, e)
            }
        }
    }

    private fun extractExtension(url: String): String {
        val rawPath = try {
            // URI.path drops the query and fragment; an unparsable URL falls back to cutting at
            // "?" and "#" by hand.
            URI(url).path ?: ""
        } catch (_: Exception) {
            url.substringBefore("?").substringBefore("#")
        }
        val fileName = rawPath.substringAfterLast("/")
        val dotIndex = fileName.indexOf(".")
        // The first dot in the last segment starts the candidate; no dot, a leading dot or a
        // trailing dot gives "". E.g. "v1.2_final.mp4" gives ".2_final.mp4", of which the pattern
        // keeps ".mp4".
        if (dotIndex <= 0 || dotIndex == fileName.lastIndex) return ""
        val extension = fileName.substring(dotIndex).lowercase(Locale.US)
        return SAFE_EXTENSION_PATTERN.find(extension)?.value ?: ""
    }

    private fun sanitizeFileName(fileName: String): String {
        // Invalid character runs become "_", leading and trailing underscores are stripped, and
        // the result is cut to 120 characters.
        return fileName
            .trim()
            .replace(INVALID_FILE_NAME_CHARS, "_")
            .trim('_')
            .take(120)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, giving 64 characters in total.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private fun ensureAdDirectory(): File {
        val adDir = File(StoragePaths.adDir)
        if (!adDir.exists() && !adDir.mkdirs()) {
            throw IOException("创建广告目录失败: ${adDir.absolutePath}")
        }
        return adDir
    }

    /**
     * Building a temp path also creates the directory, while successAdFile only builds a path.
     */
    private fun tempAdFile(fileName: String): File = File(ensureAdDirectory(), "$fileName$TEMP_SUFFIX")

    private fun successAdFile(fileName: String): File = File(StoragePaths.adDir, "$SUCCESS_FLAG$fileName")

    private fun isUsableAdCache(file: File): Boolean {
        if (!file.exists()) return false
        val length = file.length()
        if (length <= 0L) {
            Log.w("FileDownloadUtil", "文件存在但为空或损坏: ${file.absolutePath}")
            return false
        }
        // The extension is read from the full cached name, so "SUCCESS_ab12.mp4" counts as mp4.
        if (isVideoFile(file.name) && length < MIN_VIDEO_CACHE_BYTES) {
            Log.w("FileDownloadUtil", "视频文件过小，可能损坏: ${file.absolutePath}")
            return false
        }
        return true
    }

    private fun touchFile(file: File) {
        try {
            // The modification time serves as the last-use time for the eviction order.
            val lastModified = System.currentTimeMillis()
            if (!file.setLastModified(lastModified)) {
                Log.w("FileDownloadUtil", "更新广告缓存访问时间失败: ${file.absolutePath}")
            }
        } catch (e: Exception) {
            Log.w("FileDownloadUtil", "更新广告缓存访问时间异常: ${e.message}")
        }
    }

    @Synchronized
    private fun trimAdCacheSync(activeFileNames: Set<String>) {
        try {
            val adDir = ensureAdDirectory()
            val now = System.currentTimeMillis()
            // Temp files are deleted only when older than one hour and not protected by
            // activeFileNames or a registered download.
            adDir.listFiles()
                ?.filter { it.isFile && it.name.endsWith(TEMP_SUFFIX) }
                ?.forEach { file ->
                    if (canDeleteTempFile(file, activeFileNames) && now - file.lastModified() > TEMP_FILE_EXPIRE_MS && !file.delete()) {
                        Log.w("FileDownloadUtil", "删除过期广告临时文件失败: ${file.absolutePath}")
                    }
                }

            // Active names get the SUCCESS_ prefix added so they match the cached file names.
            val successFileNames = activeFileNames.map { "$SUCCESS_FLAG$it" }.toSet()
            // Sorted oldest modification time first, so the least recently used deletable file is
            // evicted first.
            val sortedFiles = adDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith(SUCCESS_FLAG) }
                ?.sortedBy { it.lastModified() }
                ?.toMutableList()
                ?: return
            var totalBytes = sortedFiles.sumOf { it.length() }
            // Evicts down to 100 files, skipping protected ones; e.g. 102 files lose their two
            // oldest deletable entries. The loop stops early when only protected files remain.
            while (sortedFiles.size > MAX_AD_CACHE_FILES) {
                val victim = sortedFiles.firstOrNull { canDeleteAdCache(successFileNames, it) } ?: break
                totalBytes -= victim.length()
                sortedFiles.remove(victim)
                deleteAdCacheFile(victim)
            }
            // Then evicts further oldest deletable files until the remaining total is at most 2
            // GiB.
            while (totalBytes > MAX_AD_CACHE_BYTES) {
                val victim = sortedFiles.firstOrNull { canDeleteAdCache(successFileNames, it) } ?: break
                totalBytes -= victim.length()
                sortedFiles.remove(victim)
                deleteAdCacheFile(victim)
            }
        } catch (e: Exception) {
            Log.w("FileDownloadUtil", "修剪广告缓存失败: ${e.message}")
        }
    }

    private fun canDeleteTempFile(file: File, activeFileNames: Set<String>): Boolean {
        // Stripping ".download" recovers the cache name for comparison with the active and
        // downloading names.
        val targetName = file.name.removeSuffix(TEMP_SUFFIX)
        return targetName !in activeFileNames && targetName !in downloadingAdKeys
    }

    private fun canDeleteAdCache(activeFileNames: Set<String>, file: File): Boolean {
        val targetName = file.name
        // Active names carry the prefix while downloading keys do not, so the name is checked in
        // both forms.
        val downloadingTarget = targetName.removePrefix(SUCCESS_FLAG)
        return targetName !in activeFileNames && downloadingTarget !in downloadingAdKeys
    }

    private fun deleteAdCacheFile(file: File) {
        if (!file.delete()) {
            Log.w("FileDownloadUtil", "删除广告缓存失败: ${file.absolutePath}")
        }
    }

    private suspend fun notifyDownloadSuccess(onSuccess: () -> Unit) {
        withContext(Dispatchers.Main) {
            runCatching { onSuccess() }
                .onFailure { Log.e("FileDownloadUtil", "onSuccess 回调执行异常", it) }
        }
    }

    private suspend fun notifyDownloadFailure(onFailure: (Exception) -> Unit, error: Exception) {
        withContext(Dispatchers.Main) {
            runCatching { onFailure(error) }
                .onFailure { Log.e("FileDownloadUtil", "onFailure 回调执行异常", it) }
        }
    }

    private suspend fun notifyProgress(onProgress: (Int) -> Unit, progress: Int) {
        withContext(Dispatchers.Main) {
            runCatching { onProgress(progress) }
                .onFailure { Log.e("FileDownloadUtil", "onProgress 回调执行异常", it) }
        }
    }

    private fun resolveTotalLength(headLength: Long, response: Response): Long {
        // Fallback order: the HEAD length, then the total after "/" in Content-Range ("bytes
        // 4000-9999/10000" gives 10000), then the Content-Length header, then the body length,
        // else -1.
        if (headLength > 0) return headLength
        val contentRangeTotal = response.header("Content-Range")
            ?.substringAfterLast("/", "")
            ?.toLongOrNull()
        if (contentRangeTotal != null && contentRangeTotal > 0) return contentRangeTotal
        return response.header("Content-Length")?.toLongOrNull() ?: response.body()?.contentLength() ?: -1
    }

    private fun calculateProgress(downloadedLength: Long, totalLength: Long): Int {
        if (totalLength <= 0) return -1
        // -1 means unknown and suppresses progress; e.g. 4000 of 10000 gives 40, clamped to
        // 0..100.
        return ((downloadedLength * 100) / totalLength).toInt().coerceIn(0, 100)
    }

    private fun isVideoFile(fileName: String): Boolean {
        val extension = fileName.substringAfterLast(".", "").lowercase(Locale.US)
        // Only mp4, 3gp and avi in any letter case count as video for the minimum-size check.
        return extension == "mp4" || extension == "3gp" || extension == "avi"
    }

    /**
     * Result of the HEAD probe; a totalLength of -1 means unknown.
     */
    data class RemoteFileInfo(
        val totalLength: Long,
        val supportRange: Boolean
    )

    /**
     * 查询远端文件信息。
     * @param url 网络地址
     */
    private fun queryRemoteFileInfo(url: String): RemoteFileInfo {
        val request = Request.Builder()
            .url(url)
            .head()
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w("FileDownloadUtil", "HEAD 请求失败：${response.code()}，降级为 GET 下载")
                    // A failed HEAD reply returns (-1, false) from the use block, so the download
                    // proceeds without resuming.
                    return@use RemoteFileInfo(-1, false)
                }
                val totalLength = response.header("Content-Length")?.toLongOrNull() ?: -1
                val acceptRanges = response.header("Accept-Ranges").orEmpty()
                RemoteFileInfo(
                    totalLength = totalLength,
                    supportRange = totalLength > 0 && acceptRanges.contains("bytes", ignoreCase = true)
                )
            }
        } catch (e: Exception) {
            Log.w("FileDownloadUtil", "HEAD 请求异常，降级为 GET 下载: ${e.message}")
            RemoteFileInfo(-1, false)
        }
    }
}


/**
 * File-level private constant with the same text the object's Log calls pass as a literal tag.
 */
private const val TAG = "FileDownloadUtil"
