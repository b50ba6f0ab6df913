/*
 * Plays a looping carousel of ad items, showing each one as a video or as an image loaded from
 * locally cached files. setData stops what is playing, starts background downloads for paths not
 * yet cached and schedules the first item. After that, a main-looper handler message with what 1
 * drives delayShowNext, which advances the index and hands the item to showVideo or showPic. Those
 * schedule the next message after the image duration, when the video completes, or after a short
 * delay when the cache misses. Attach, detach, onPause, onResume and onDestroy pause, restart or
 * reset this shared state.
 */
package com.syravio.temon_base.widget

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.syravio.temon_base.R
import com.syravio.temon_base.helper.util.FileDownloadUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.ADBean
import java.io.File
import java.lang.ref.WeakReference

/**
 * mix-ad
 */
class MixADView : FrameLayout {

    private var mIvPic: ImageView? = null
    private var mVideo: FixedTextureVideoView? = null
    /**
     * 承载内容
     */
    private var mContent: String? = null
    private var playAudio = false
    /**
     * Video position read from the player in onPause and passed to seekTo in onResume.
     */
    private var mTime = 0
    /**
     * Item shown now. Null means nothing is current, which onAttachedToWindow uses to decide
     * whether to restart; a queued video start compares against it to drop starts that are out of
     * date.
     */
    private var currentAD: ADBean? = null
    /**
     * 连续加载失败计数
     */
    private var retryCount = 0
    /** 当前播放到第几个广告（0-based）。-1 表示尚未开始。 */
    private var currentIndex = -1
    /**
     * Becomes null only after onDestroy or setData(null); delayShowNext treats null the same as
     * empty.
     */
    private var mADs: MutableList<ADBean>? = ArrayList()

    /** 单条广告连续加载失败最大重试次数，达到后放弃 */
    private val MAX_RETRY = 20

    /**
     * Attributes are read before inflating, so playAudio is already set when initView configures
     * the video view.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        initData(context, attrs)
    }

    private fun initData(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.MixADView)
            mContent = ta.getString(R.styleable.MixADView_mix_content)
            playAudio = ta.getBoolean(R.styleable.MixADView_mix_audio, false)
            ta.recycle()
        }
        initView()
    }

    private fun initView() {
        // The root is inflated without a parent and then added, so it takes FrameLayout's default
        // match-parent layout params.
        val mixView = LayoutInflater.from(context).inflate(R.layout.view_mix_ad, null)
        addView(mixView)

        mIvPic = mixView.findViewById(R.id.mIvMixPic)
        mVideo = mixView.findViewById(R.id.mVideoMix)
        mVideo?.changeVoice(playAudio)
    }

    /** Turns the video sound on or off, also for the video playing now. */
    fun setAudioEnabled(enabled: Boolean) {
        playAudio = enabled
        mVideo?.changeVoice(enabled)
    }

    override fun onDetachedFromWindow() {
        // The list is kept on detach so setData is not needed again, and onAttachedToWindow
        // restarts playback. Only onDestroy drops the list.
        clearPlaybackState(releaseAdList = false)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The hasMessages(1) check keeps a second advance loop from being queued, which would
        // switch items twice as often.
        if (currentAD == null && !mADs.isNullOrEmpty() && !mHandler.hasMessages(1)) {
            showNextAd(delay = 10)
        }
    }

    /**
     * Activity onDestroy 时显式调用，清理状态并释放广告数据引用。
     */
    fun onDestroy() {
        clearPlaybackState(releaseAdList = true)
    }

    private fun clearPlaybackState(releaseAdList: Boolean) {
        clearPendingVideoStart()
        // Removing every queued message stops the loop; resetting currentIndex to -1 makes the
        // next delayShowNext start again at item 0.
        mHandler.removeCallbacksAndMessages(null)

        mVideo?.clearPlaybackState()
        mVideo?.visibility = View.GONE

        mIvPic?.let { iv ->
            try {
                Glide.with(iv).clear(iv)
            } catch (e: IllegalArgumentException) {
                Logger.w(
                    "AppLog",
                    "Glide清理时视图所属Activity已销毁，改用应用级Context清理：${e.message}"
                )
                Glide.with(iv.context.applicationContext).clear(iv)
            }
            iv.setImageDrawable(null)
            iv.visibility = View.GONE
        }

        currentAD = null
        currentIndex = -1
        retryCount = 0
        mTime = 0

        if (releaseAdList) {
            mADs = null
        }
    }

    fun setData(mADs: MutableList<ADBean>?) {
        // 切换到新一轮广告前，先停止当前播放
        clearPlaybackState(releaseAdList = false)

        this.mADs = mADs
        // 在触发新下载前先修剪一次缓存
        FileDownloadUtil.trimAdCache()
        // 预下载尚未缓存的广告资源
        this.mADs?.forEach { ad ->
            val url = ad.path?.takeIf { FileDownloadUtil.shouldDownload(it) }
            if (url != null && FileDownloadUtil.getCacheVideoAndPic(url) == null) {
                FileDownloadUtil.downLoad(url,
                    {
                        Logger.i("AppLog", "下载成功：$url")
                    }, {
                        Logger.w("AppLog", "下载失败：$url")
                    }
                )
            }
        }
        // With an empty or null list, the cleared state is left as it is and nothing is scheduled.
        if (this.mADs.isNullOrEmpty()) return
        // 立即开始播放，不等待下载完成
        showNextAd(delay = 10)
    }

    private val mHandler = InnerHandler(this)

    /**
     * The weak reference keeps queued delayed messages, which can be up to 60 s away, from holding
     * the view; if the view is gone, the message is dropped.
     */
    class InnerHandler(view: MixADView) : Handler(Looper.getMainLooper()) {
        private val weakRef = WeakReference<MixADView>(view)
        override fun handleMessage(msg: Message) {
            val view = weakRef.get() ?: return
            val what = msg.what
            if (what == 1) {
                view.delayShowNext()
            }
        }
    }

    /**
     * The default 2000 ms is the gap used after a cache miss, after a video completes and on
     * resume of an image.
     */
    private fun showNextAd(delay: Long = 2000) {
        mHandler.sendMessageDelayed(Message.obtain().apply {
            what = 1
        }, delay)
    }

    /**
     * Kept so that a posted video start that has not run yet can be removed before another is
     * posted, or when state is cleared.
     */
    private var pendingVideoStartRunnable: Runnable? = null

    private fun clearPendingVideoStart() {
        pendingVideoStartRunnable?.let { runnable ->
            mVideo?.removeCallbacks(runnable)
        }
        pendingVideoStartRunnable = null
    }

    private fun delayShowNext() {
        // Example with 3 items: the index goes -1 to 0, 1, 2, then 3 wraps back to 0.
        currentIndex += 1
        // The loop stops here, because no further message is scheduled.
        if (mADs.isNullOrEmpty()) {
            mIvPic?.visibility = View.GONE
            mVideo?.visibility = View.GONE
            return
        }
        if (currentIndex >= mADs!!.size) currentIndex = 0
        val ad = mADs!![currentIndex]
        Logger.e(
            "AppLog",
            "总广告数：${mADs!!.size}，当前第${currentIndex}个,ad=$ad"
        )
        // Type 1 plays as video; every other type is shown as an image.
        if (ad.type == 1) {
            showVideo(ad)
        } else {
            showPic(ad)
        }
    }

    private fun showVideo(ad: ADBean) {
        currentAD = ad
        mIvPic?.visibility = View.GONE
        mVideo?.visibility = View.VISIBLE
        val videoFile = FileDownloadUtil.getCacheVideoAndPic(ad.path)
        if (videoFile == null) {
            // 缓存未命中（可能正在下载或下载失败），短暂延迟后重试
            if (++retryCount >= MAX_RETRY) {
                Logger.e("AppLog", "多次加载失败，放弃当前广告")
                retryCount = 0
                showNextAd(60000)
            } else {
                showNextAd()
            }
            return
        }
        retryCount = 0
        clearPendingVideoStart()
        // Posted so that it runs after the video view has had a layout pass. If the view has left
        // the window or another item has become current, the start is skipped.
        val runnable = Runnable {
            val video = mVideo ?: return@Runnable
            if (windowToken == null || currentAD != ad) return@Runnable
            // If the video view has no size yet, this view's own size is used instead.
            val videoWidth = if (video.width > 0) video.width else width
            val videoHeight = if (video.height > 0) video.height else height
            if (videoWidth > 0 && videoHeight > 0) {
                video.setFixedSize(videoWidth, videoHeight)
                video.invalidate()
            }
            video.setVideoPath(videoFile)
            video.start()
        }
        pendingVideoStartRunnable = runnable
        mVideo?.post(runnable)
        // Videos have no timer; only completion moves on to the next item.
        mVideo?.setOnCompletionListener {
            showNextAd()
        }
    }

    private fun showPic(ad: ADBean) {
        currentAD = ad
        mVideo?.visibility = View.GONE
        mIvPic?.visibility = View.VISIBLE
        val imgPath = FileDownloadUtil.getCacheVideoAndPic(ad.path)
        if (imgPath == null) {
            // 缓存未命中，短暂延迟后重试
            if (++retryCount >= MAX_RETRY) {
                Logger.e("AppLog", "多次加载失败，放弃当前广告")
                retryCount = 0
                showNextAd(60000)
            } else {
                showNextAd()
            }
            return
        }
        retryCount = 0
        loadAdImage(imgPath)
        // Images stay at least 10 s: a duration of 5 gives 10000 ms, and 30 gives 30000 ms.
        val duration = if (ad.duration < 10) 10 else ad.duration
        showNextAd(duration * 1000L)
    }

    /**
     * 加载广告图片，自动感知横竖屏切换并限制图片解码尺寸
     */
    private fun loadAdImage(path: String) {
        val file = File(path)
        if (!file.exists()) {
            Logger.w("AppLog", "图片文件不存在：$path")
            mIvPic?.setImageDrawable(null)
            return
        }
        try {
            val iv = mIvPic ?: return
            // Size comes from the image view, then from this view, then from the screen, using its
            // long side as width and short side as height.
            val width = when {
                iv.width > 0 -> iv.width
                this.width > 0 -> this.width
                else -> resources.displayMetrics.run { maxOf(widthPixels, heightPixels) }
            }
            val height = when {
                iv.height > 0 -> iv.height
                this.height > 0 -> this.height
                else -> resources.displayMetrics.run { minOf(widthPixels, heightPixels) }
            }
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            // Example: portrait with a 1920x1080 fallback gives 1080 wide by 1920 tall, within the
            // caps. Landscape at 2560x1600 is capped to 1920x1080.
            val logicalWidth = if (isLandscape) maxOf(width, height) else minOf(width, height)
            val logicalHeight = if (isLandscape) minOf(width, height) else maxOf(width, height)
            val targetWidth = logicalWidth.coerceAtMost(if (isLandscape) 1920 else 1080)
            val targetHeight = logicalHeight.coerceAtMost(if (isLandscape) 1080 else 1920)
            Glide.with(iv)
                .load(file)
                .override(targetWidth, targetHeight)
                .thumbnail(0.25F)
                .dontAnimate()
                .into(iv)
        } catch (e: Exception) {
            Logger.e("AppLog", "Glide加载异常：${e.message}")
            mIvPic?.setImageDrawable(null)
        }
    }

    fun onPause() {
        currentAD?.also { ad ->
            if (ad.type == 1) {
                // For a video, the position is saved and playback pauses. For an image, the
                // pending advance is dropped, so the time left on it is lost and onResume waits
                // 2000 ms before advancing.
                mTime = mVideo?.currentPosition ?: 0
                mVideo?.pause()
            } else {
                mHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    fun onResume() {
        currentAD?.also { ad ->
            if (ad.type == 1) {
                //返回当前界面时重新播放
                mVideo?.also { video ->
                    if (!video.isPlaying) {
                        // Starts playback and then jumps back to the position saved in onPause.
                        video.start()
                        video.seekTo(mTime)
                    }
                }
            } else if (!mHandler.hasMessages(1)) {
                showNextAd()
            }
        }
    }
}
