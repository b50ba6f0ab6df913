/*
 * Downloads an update APK through the system DownloadManager and reports progress and completion
 * as EventEnum.UPDATE_STATUS events carrying a DownloadBean. onStartCommand reads the "versionNo"
 * and "url" extras, deletes old APKs, enqueues one download into the StoragePaths download
 * directory and starts a one-thread scheduler that posts a poll message every 200 ms.
 * messageHandler turns each message into a DownloadManager query that posts the current
 * percentage. Completion comes from the ACTION_DOWNLOAD_COMPLETE receiver registered in onCreate,
 * which posts DOWNLOADED with the install path and stops the service. downloadId is the shared
 * guard: -1 means no download yet, any other value makes later start commands no-ops.
 */
package vi.com.temon.service

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.TextUtils
import android.util.Log

import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.EventEnum

import common.EventDispatcher
import common.StoragePaths

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import vi.com.temon.model.bean.DownloadBean

/**
 * 应用升级service
 */
class UpdateService : Service() {
    private var downloadManager: DownloadManager? = null
    /**
     * Stays -1 until onStartCommand enqueues, and also when no DownloadManager is available; the
     * receiver matches broadcasts against it.
     */
    private var downloadId: Long = -1

    private var totalBytes: Long = 0
    private var bytesSoFar: Long = 0
    private var downloadUrl: String? = null
    private var executor: ScheduledExecutorService? = null
    private var pollTask: Future<*>? = null
    /**
     * Created without a looper, so it binds to the thread constructing the service (the main
     * thread); poll requests from the executor thread are therefore handled there.
     */
    private val messageHandler: Handler = Handler({ msg -> this.handlePollMessage(msg) })
    private var apkFileName: String? = null

    /**
     * 根据版本号动态生成Apk文件名。
     */
    private fun updateApkFileName(versionNo: Int) {
        // For example versionNo 12 gives "temon_v12.apk"; a missing extra gives 0 and
        // "temon_v0.apk".
        apkFileName = "temon_v$versionNo.apk"
    }

    /**
     * 处理轮询消息并触发下载查询。
     */
    private fun handlePollMessage(msg: Message): Boolean {
        // Messages that arrive before an id exists are dropped, and returning true marks every
        // message as handled.
        if (msg.what == MSG_POLL_DOWNLOAD && downloadId != -1L) {
            queryDownloadStatus()
        }
        return true
    }

    /**
     * 请求一次轮询消息。
     */
    private fun requestPoll() {
        messageHandler.sendEmptyMessage(MSG_POLL_DOWNLOAD)
    }

    /**
     * 查询下载进度并更新事件。
     */
    private fun queryDownloadStatus() {
        val query = DownloadManager.Query().setFilterById(downloadId)
        // Filtering by one id yields at most one row; without a manager the query is skipped
        // entirely.
        val cursor = downloadManager?.query(query) ?: return
        if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            if (totalBytes != 0L) {
                // Skipped while the total is 0 to avoid dividing by zero; integer math truncates,
                // so 3,500,000 of 10,000,000 bytes reports 35.
                val percentage = (bytesSoFar * 100 / totalBytes).toInt()
                Log.e("UpdateService", "percent =: $percentage")
                val bean = DownloadBean()
                bean.percentage = (percentage)
                bean.status = (DOWNLOADING)
                EventDispatcher.instance.post(EventEnum.UPDATE_STATUS, bean)
            }
            when (status) {
                DownloadManager.STATUS_PAUSED -> Log.e("UpdateService", "STATUS_PAUSED")
                DownloadManager.STATUS_PENDING -> Log.e("UpdateService", "STATUS_PENDING")
                DownloadManager.STATUS_RUNNING -> Log.e("UpdateService", "STATUS_RUNNING")
                DownloadManager.STATUS_SUCCESSFUL -> {
                    Log.e("UpdateService", "下载完成")
                    // Success only stops polling; the DOWNLOADED event and stopSelf come from
                    // downloadCompleteReceiver.
                    pollTask?.cancel(true)
                }
                DownloadManager.STATUS_FAILED -> {
                    Log.e(
                        "UpdateService", "下载失败, reason = " +
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    )
                    // Failure removes the download entry and stops the service without posting any
                    // status event.
                    downloadManager?.remove(downloadId)
                    pollTask?.cancel(true)
                    stopSelf()
                }
            }
        }
        cursor.close()
    }

    /**
     * 获取SD卡根目录路径。
     */
    fun getSdCardPath(): String {
        // An empty string stands for unmounted storage, which onStartCommand treats as no SD card.
        val sdcardExist = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        val sdcardDir = if (sdcardExist) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            ""
        }
        Log.e("UpdateService", "sdcard path = $sdcardDir")
        return sdcardDir
    }

    /**
     * 删除旧版本APK，避免占用空间。
     */
    fun deleteOldApks(): String {
        // mkdir creates only the last directory level; every file ending in ".apk", in any case,
        // is deleted, while subdirectories are left alone, and a null listing deletes nothing.
        val file = File(StoragePaths.instance.downloadDir())
        if (!file.exists()) {
            file.mkdir()
        }
        val files = file.listFiles()
        files?.forEach { file2 ->
            if (file2.isFile && file2.name.endsWith(".apk", true)) {
                Log.e("UpdateService", "filename = ${file2.name}")
                Log.e("UpdateService", "filepath = ${file2.path}")
                file2.delete()
            }
        }
        return ""
    }

    /**
     * 返回服务绑定接口。
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * 初始化下载管理器与广播接收器。
     */
    override fun onCreate() {
        super.onCreate()
        Log.e("UpdateService", "onCreate")
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Stays registered for the service's lifetime and is unregistered in onDestroy; it
        // receives completions of every download, so onReceive filters by id.
        registerReceiver(downloadCompleteReceiver, filter)
    }

    /**
     * 释放广播接收器与轮询任务。
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadCompleteReceiver)
        pollTask?.cancel(true)
        // shutdownNow stops the scheduler thread so no more poll messages are sent after
        // destruction.
        executor?.shutdownNow()
    }

    /**
     * 启动下载任务并开启轮询。
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("UpdateService", "onStartCommand")
        // While a download is in progress, further starts return at once, so one service instance
        // runs one download.
        if (downloadId != -1L) {
            return super.onStartCommand(intent, flags, startId)
        }
        // Without mounted external storage the service shows a toast and returns before anything
        // is deleted or enqueued.
        if (TextUtils.isEmpty(getSdCardPath())) {
            ToastUtil.show(this, "未检测到SD卡")
            return super.onStartCommand(intent, flags, startId)
        }

        val versionNo = intent?.getIntExtra("versionNo", 0) ?: 0
        updateApkFileName(versionNo)

        // Runs before the URL check, so old APKs are deleted even when the start then stops for a
        // missing URL.
        deleteOldApks()


        downloadUrl = intent?.getStringExtra("url")
        // A missing or empty URL stops the service before any request is built.
        if (downloadUrl == null || downloadUrl!!.length == 0) {
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }

        val destDir = File(StoragePaths.instance.downloadDir())
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        val destFile = File(destDir, apkFileName ?: "temon.apk")

        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        request.setDestinationUri(Uri.fromFile(destFile))
        request.setTitle("Download Temon")
        request.setDescription("下载中")

        // A missing manager leaves the id at -1, so handlePollMessage ignores every poll.
        downloadId = downloadManager?.enqueue(request) ?: -1

        // The first poll fires at once, then one every 200 ms; the task only sends a message, so
        // the query itself runs on messageHandler's thread.
        executor = Executors.newScheduledThreadPool(1)
        pollTask = executor?.scheduleAtFixedRate(
            { requestPoll() },
            0,
            POLL_INTERVAL_MILLIS.toLong(),
            TimeUnit.MILLISECONDS
        )
        return super.onStartCommand(intent, flags, startId)
    }

    private val downloadCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            Log.e("UpdateService", "receive downloadCompleteReceiver")
            // Completions of other downloads are ignored by comparing ids.
            if (completeDownloadId == downloadId) {
                Log.e("UpdateService", "download complete")
                // Rebuilds the same destination as onStartCommand from the download directory and
                // the current apkFileName.
                val path = StoragePaths.instance.downloadDir() + "/" + apkFileName
                val bean = DownloadBean()
                bean.status = (DOWNLOADED)
                bean.installPath = (path)
                EventDispatcher.instance.post(EventEnum.UPDATE_STATUS, bean)
                pollTask?.cancel(true)
                stopSelf()
            }
        }
    }

    companion object {
        /**
         * Values written to DownloadBean.status: DOWNLOADING with a percentage, DOWNLOADED with an
         * install path.
         */
        private const val DOWNLOADING = 0
        private const val DOWNLOADED = 1
        private const val POLL_INTERVAL_MILLIS = 200
        private const val MSG_POLL_DOWNLOAD = 1
    }
}
