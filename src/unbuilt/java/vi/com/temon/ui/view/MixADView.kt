/*
 * Rotates through a list of image and video ads inside one frame. Each handler message with what 1
 * calls onAdTick, which advances adIndex, wraps it to 0 at the end, and shows the ad as a video
 * when type is 1 or as an image otherwise. Each show method then schedules the following tick.
 * setData starts the cycle, and pauseAd, resumeAd and stopPlayback suspend, continue or halt it.
 */
package vi.com.temon.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import imageloader.ImageLoader
import utils.AdCache
import utils.Logger
import vi.com.temon.R
import vi.com.temon.model.bean.ADInfo

class MixADView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private var imageView: ImageView? = null
    private var videoView: FixedTextureVideoView? = null

    private var adList: List<ADInfo>? = ArrayList()
    /**
     * Starts at -1 so the first tick shows index 0.
     */
    private var adIndex = -1
    private var currentAd: ADInfo? = null
    private var savedPosition = 0

    private var label: String? = null
    private var cornerRadius = 0f
    private var muted = false

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) onAdTick()
        }
    }

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(ctx: Context, set: AttributeSet?) {
        val a = ctx.obtainStyledAttributes(set, R.styleable.MixADView)
        label = a.getString(1)
        // Falls back to the common_space_22 dimension when index 2 is unset.
        cornerRadius = a.getDimension(
            2,
            ctx.resources.getDimensionPixelSize(R.dimen.common_space_22).toFloat()
        )
        muted = a.getBoolean(0, false)
        a.recycle()

        inflateViews()
    }

    private fun inflateViews() {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.layout_ads, null)
        addView(layout)

        imageView = layout.findViewById<ImageView>(R.id.mIvAd)
        videoView = layout.findViewById<FixedTextureVideoView>(R.id.mVideoPlayer)
        videoView?.setMuted(muted)
    }

    private fun scheduleNext(afterMs: Long) {
        val msg = Message.obtain()
        msg.what = 1
        handler.sendMessageDelayed(msg, afterMs)
    }

    private fun showImageAd(ad: ADInfo?) {
        currentAd = ad
        videoView?.visibility = GONE
        imageView?.visibility = VISIBLE
        // When cachedPath gives null, the next tick comes 2 seconds later and moves on to the
        // following ad.
        val file = AdCache.cachedPath(ad?.path)
        if (file == null) {
            scheduleNext(2000L)
            return
        }

        imageView?.let { imageView ->
            ImageLoader.display(
                imageView,
                context,
                file,
                cornerRadius.toInt()
            )
        }
        // Images stay at least 5 seconds: a duration of 3 gives 5000 ms, and a duration of 8 gives
        // 8000 ms.
        val sec = if (ad != null && ad.duration >= 5) ad.duration else 5
        scheduleNext(sec * 1000L)
    }

    private fun showVideoAd(ad: ADInfo?) {
        currentAd = ad
        imageView?.visibility = GONE
        videoView?.visibility = VISIBLE
        val file = AdCache.cachedPath(ad?.path)
        if (file == null) {
            scheduleNext(2000L)
            return
        }

        // Posted so it runs after layout, when the width and height passed to setFixedSize are
        // known. For videos, the next tick is scheduled only when playback completes.
        videoView?.post { startVideo(file) }
        videoView?.setOnCompletionListener { onVideoCompleted() }
    }

    private fun onVideoCompleted() {
        scheduleNext(2000L)
    }

    private fun startVideo(path: String) {
        if (videoView != null) {
            videoView!!.setFixedSize(videoView!!.width, videoView!!.height)
        }
        videoView?.invalidate()
        videoView?.setVideoPath(path)
        videoView?.start()
    }

    private fun onAdTick() {
        adIndex++
        val list = adList
        if (list == null || list.isEmpty()) {
            imageView?.visibility = GONE
            videoView?.visibility = GONE
            return
        }

        // The wrap also covers a list that became shorter after setData replaced it.
        if (adIndex >= list.size) adIndex = 0
        val next = list[adIndex]
        Logger.log("Vii", "总广告数：" + list.size + "，当前第" + adIndex + "个,ad=" + next)
        if (next.type == 1) showVideoAd(next) else showImageAd(next)
    }

    fun stopPlayback() {
        videoView?.stopPlayback()
        handler.removeCallbacksAndMessages(null)
    }

    fun pauseAd() {
        val ad = currentAd ?: return
        if (ad.type == 1) {
            // Saves the position so that resumeAd can seek back to it.
            savedPosition = videoView?.currentPosition ?: 0
            videoView?.pause()
        } else {
            handler.removeCallbacksAndMessages(null)
        }
    }

    fun resumeAd() {
        val ad = currentAd ?: return
        if (ad.type == 1) {
            videoView?.let { v ->
                if (!v.isPlaying) {
                    v.start()
                    v.seekTo(savedPosition)
                }
            }
        } else {
            // An image ad is not shown again. The next tick comes after 2 seconds and advances to
            // the following ad.
            scheduleNext(2000L)
        }
    }

    fun setData(data: List<ADInfo>?) {
        this.adList = data
        if (data != null) {
            for (i in data) {
                // Ads without a path are skipped. Files not yet cached are handed to
                // AdCache.cache, and files already cached are only logged.
                val path = i.path ?: continue
                val fileName = AdCache.fileNameOf(path)
                if (!AdCache.isCached(fileName)) {
                    AdCache.cache(path)
                } else {
                    Logger.log("Vii", "文件已存在:$fileName")
                }
            }
        }
        // Drops the old cycle's pending ticks before the first tick of the new list runs 10 ms
        // later.
        stopPlayback()
        scheduleNext(10L)
    }
}
