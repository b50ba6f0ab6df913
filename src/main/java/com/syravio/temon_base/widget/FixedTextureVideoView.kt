package com.syravio.temon_base.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Video view on a TextureView (so it can sit under other views and be moved or scaled) that plays
 * one file with MediaPlayer. [setFixedSize] pins the measured size to the given pixels.
 */
class FixedTextureVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var path: String? = null
    private var prepared = false
    /** start() was asked for before the player was ready. */
    private var startWhenPrepared = false
    private var pendingSeekMs = 0
    private var voiceOn = false
    private var fixedWidth = 0
    private var fixedHeight = 0
    private var completionListener: MediaPlayer.OnCompletionListener? = null

    init {
        surfaceTextureListener = this
    }

    /** Plays the sound (true) or keeps the video muted (false). */
    fun changeVoice(playAudio: Boolean) {
        voiceOn = playAudio
        applyVolume()
    }

    fun setFixedSize(width: Int, height: Int) {
        fixedWidth = width
        fixedHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun setVideoPath(path: String) {
        this.path = path
        pendingSeekMs = 0
        openVideo()
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        completionListener = listener
    }

    fun start() {
        val p = player
        if (p != null && prepared) {
            p.start()
            startWhenPrepared = false
        } else {
            startWhenPrepared = true
        }
    }

    fun pause() {
        startWhenPrepared = false
        val p = player ?: return
        if (prepared && p.isPlaying) p.pause()
    }

    fun seekTo(msec: Int) {
        val p = player
        if (p != null && prepared) p.seekTo(msec) else pendingSeekMs = msec
    }

    val isPlaying: Boolean
        get() = prepared && player?.isPlaying == true

    val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    /** Stops and releases the player and forgets the file; the view can be given a new one. */
    fun clearPlaybackState() {
        path = null
        startWhenPrepared = false
        pendingSeekMs = 0
        releasePlayer()
    }

    private fun applyVolume() {
        val v = if (voiceOn) 1f else 0f
        player?.setVolume(v, v)
    }

    private fun openVideo() {
        val file = path ?: return
        val s = surface ?: return // opened again once the surface exists
        releasePlayer()
        val p = MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
            )
            p.setSurface(s)
            p.setOnPreparedListener { mp ->
                prepared = true
                applyVolume()
                if (pendingSeekMs > 0) mp.seekTo(pendingSeekMs)
                if (startWhenPrepared) start()
            }
            p.setOnCompletionListener { mp -> completionListener?.onCompletion(mp) }
            p.setOnErrorListener { mp, _, _ ->
                // A broken file ends like a finished one, so the caller moves on.
                completionListener?.onCompletion(mp)
                true
            }
            p.setDataSource(file)
            p.prepareAsync()
        } catch (e: Exception) {
            releasePlayer()
            completionListener?.onCompletion(null)
        }
    }

    private fun releasePlayer() {
        prepared = false
        player?.let {
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            runCatching { it.reset() }
            it.release()
        }
        player = null
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        if (player == null) openVideo() else player?.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        val position = currentPosition
        val wasPlaying = isPlaying || startWhenPrepared
        releasePlayer()
        surface?.release()
        surface = null
        // Resumes from the same place when a new surface arrives.
        pendingSeekMs = position
        startWhenPrepared = wasPlaying
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
