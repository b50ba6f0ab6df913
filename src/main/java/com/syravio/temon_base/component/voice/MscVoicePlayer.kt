/*
 * Speaks text through the MSC speech SDK and plays the result as raw 16-bit mono PCM on a single
 * AudioTrack. speak records one VoiceRequest per tag and posts the work to a dedicated handler
 * thread. That thread first tries a cached PCM file looked up in DBHelper by text, and otherwise
 * synthesizes to a new file whose completion callback posts back to play and cache it.
 * Cancellation is cooperative: each stage checks the request's flag, the enabled switch and the
 * closed flag through isCurrent. shutdown is meant to be the last call; after it speak returns at
 * once.
 */
package com.syravio.temon_base.component.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener
import com.syravio.temon_base.model.bean.VoiceBean
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.StoragePaths

class MscVoicePlayer(
    private val context: Context,
    private val config: VoiceSdkConfig?,
    private val preferences: BasePreferencesHelper,
    private val dbHelper: DBHelper,
) : VoicePlayer {
    /**
     * Cancellation token for one utterance; it is set under lock from caller threads and read on
     * the worker thread, hence the volatile flag.
     */
    class VoiceRequest {
        @Volatile
        var cancelled: Boolean = false
    }

    /**
     * Set once by shutdown; compareAndSet turns later shutdown calls into no-ops.
     */
    private val closed = AtomicBoolean(false)
    /**
     * True only while playFile is writing PCM to the track.
     */
    private val speaking = AtomicBoolean(false)
    /**
     * Guards activeRequests, a plain HashMap reached from caller threads.
     */
    private val lock = Any()
    /**
     * One worker thread runs preparation, playback and completion handling in turn, so only one
     * file plays at a time.
     */
    private val handlerThread = HandlerThread("temon-voice").also { it.start() }
    private val workHandler = Handler(handlerThread.looper)
    /**
     * Maps a tag to its pending request; speak leaves at most one entry.
     */
    private val activeRequests = HashMap<String, VoiceRequest>()

    /**
     * Read from preferences once; setEnabled changes only this field.
     */
    @Volatile
    private var enabled = preferences.voiceEnabled
    private val speechUtility: SpeechUtility?
    private val synthesizer: SpeechSynthesizer?
    private val audioTrack: AudioTrack?

    init {
        var utility: SpeechUtility? = null
        var synth: SpeechSynthesizer? = null
        // Without a config all three SDK fields stay null, so playFile returns false and synthesis
        // is skipped.
        val track = if (config == null) {
            null
        } else {
            try {
                val applicationContext = context.applicationContext
                utility = SpeechUtility.createUtility(applicationContext, "appid=${config.appId}")
                synth = SpeechSynthesizer.createSynthesizer(applicationContext) { result ->
                    if (result != 0) {
                        Log.e(TAG, "MSC initialization failed: $result")
                    }
                }
                synth?.run {
                    setParameter("params", null)
                    setParameter("engine_type", "cloud")
                    setParameter("voice_name", config.voiceName)
                    setParameter("speed", config.speed.toString())
                    setParameter("pitch", config.pitch.toString())
                    setParameter("volume", config.volume.toString())
                    setParameter("stream_type", AudioManager.STREAM_MUSIC.toString())
                    setParameter("sample_rate", config.sampleRate.toString())
                }

                // getMinBufferSize returns a negative error code for unsupported settings, hence
                // the 4096-byte fallback.
                val minimum = AudioTrack.getMinBufferSize(
                    config.sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // Stream-mode track that is started here so later writes play at once; playFile
                // restarts it if it was stopped.
                AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    config.sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    if (minimum > 0) minimum else 4096,
                    AudioTrack.MODE_STREAM,
                ).also { it.play() }
            } catch (throwable: Throwable) {
                Log.e(TAG, "MSC voice initialization failed", throwable)
                // The destroyed instances are still kept in the fields below.
                runCatching { synth?.destroy() }
                runCatching { utility?.destroy() }
                // A null track makes playFile return false for every request.
                null
            }
        }
        speechUtility = utility
        synthesizer = synth
        audioTrack = track
    }

    /**
     * Each call cancels every earlier request whatever its tag, so only the newest text plays; for
     * example speak("a") then speak("b") flags a's request and its playback loop exits before the
     * next chunk.
     */
    override fun speak(tag: String, text: String) {
        val safeText = text.trim()
        if (closed.get() || safeText.isEmpty() || !isVoiceEnabled()) {
            return
        }

        val request = synchronized(lock) {
            activeRequests.values.forEach { it.cancelled = true }
            activeRequests.clear()
            VoiceRequest().also { activeRequests[tag] = it }
        }
        // The trimmed text is the cache key, so "hi " and "hi" share one entry.
        workHandler.post { prepareAndSpeak(request, safeText) }
    }

    /**
     * Only the request still stored under this tag is cancelled; once a later speak has replaced
     * it this does nothing. The track is flushed by playFile's finally block, not here.
     */
    override fun stop(tag: String) {
        synchronized(lock) {
            activeRequests.remove(tag)?.cancelled = true
        }
    }

    /**
     * Disabling cancels and flushes at once; enabling again does not resume cancelled requests.
     */
    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) {
            synchronized(lock) {
                cancelAllPlayback()
            }
        }
    }

    /**
     * Counts both PCM writing and the synthesizer's own state; an exception from the SDK reads as
     * not speaking.
     */
    override fun isSpeaking(): Boolean = speaking.get() || runCatching { synthesizer?.isSpeaking == true }.getOrDefault(false)

    /**
     * Closing first makes every isCurrent check fail before resources are freed; quitSafely still
     * runs messages already due, which then return early.
     */
    override fun shutdown() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        synchronized(lock) {
            cancelAllPlayback()
        }
        runCatching { synthesizer?.destroy() }
        runCatching { speechUtility?.destroy() }
        runCatching { audioTrack?.release() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely()
        } else {
            handlerThread.quit()
        }
    }

    /**
     * Checked again because the request may have been cancelled while it waited in the queue.
     */
    private fun prepareAndSpeak(request: VoiceRequest, text: String) {
        if (!isCurrent(request) || !isVoiceEnabled()) {
            return
        }

        // Play a cached PCM file when one exists; drop the cache entry if it cannot be played.
        val cached = runCatching { dbHelper.getVoice(text) }.getOrNull()
        // A cache row whose file is gone is deleted below and the text is synthesized anew.
        val cachedFile = cached?.path?.let(::File)
        if (cachedFile != null && cachedFile.isFile) {
            // The cache is dropped only when playback failed while the request was still current;
            // a cancelled playback keeps it.
            if (!playFile(request, cachedFile) && isCurrent(request)) {
                runCatching { dbHelper.deleteVoice(text) }
                cachedFile.delete()
            }
            return
        }
        if (cached != null) {
            runCatching { dbHelper.deleteVoice(text) }
        }

        // A random name keeps repeated syntheses of the same text from sharing a file.
        val outputFile = File(StoragePaths.dataDir(), "voice_${UUID.randomUUID()}.pcm")
        outputFile.parentFile?.mkdirs()
        val activeSynthesizer = synthesizer ?: return
        val result = try {
            // A return of 0 means the request was accepted; the file is handled later in the
            // listener's onCompleted.
            activeSynthesizer.synthesizeToUri(text, outputFile.absolutePath, listener(request, text, outputFile))
        } catch (throwable: Throwable) {
            Log.e(TAG, "MSC synthesis failed", throwable)
            outputFile.delete()
            return
        }
        if (result != 0) {
            Log.e(TAG, "MSC synthesis rejected: $result")
            outputFile.delete()
        }
    }

    private fun listener(request: VoiceRequest, text: String, target: File): SynthesizerListener = object : SynthesizerListener {
        override fun onSpeakBegin() = Unit

        override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) = Unit

        override fun onSpeakPaused() = Unit

        override fun onSpeakResumed() = Unit

        override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) = Unit

        // Posting to workHandler keeps playback on the worker thread, queued behind other
        // requests.
        override fun onCompleted(error: SpeechError?) {
            workHandler.post {
                if (error != null) {
                    Log.e(TAG, "MSC synthesis completed with error: ${error.getPlainDescription(true)}")
                    target.delete()
                    return@post
                }
                // A missing file for a current request has nothing to delete.
                if (!isCurrent(request) || !target.isFile) {
                    if (!isCurrent(request)) {
                        target.delete()
                    }
                    return@post
                }

                val played = playFile(request, target)
                // Only a fully played file for a still-current request is kept and handed to the
                // cache row; any other outcome deletes it.
                if (played && isCurrent(request)) {
                    runCatching {
                        dbHelper.addVoice(VoiceBean().apply {
                            this.text = text
                            this.path = target.absolutePath
                        })
                    }.onFailure { Log.e(TAG, "Failed to cache voice", it) }
                } else {
                    target.delete()
                }
            }
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) = Unit
    }

    /**
     * Returns true only when the whole file was written and the request is still current.
     * Stream-mode writes block, so this holds the worker thread for the length of the audio.
     */
    private fun playFile(request: VoiceRequest, file: File): Boolean {
        val track = audioTrack ?: return false
        if (!isCurrent(request) || !file.isFile) {
            return false
        }

        speaking.set(true)
        var completed = false
        try {
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                track.play()
            }
            file.inputStream().use { input ->
                val buffer = ByteArray(getBufferSize())
                // Cancellation is checked before each chunk, so it takes effect within one buffer.
                while (isCurrent(request)) {
                    val read = input.read(buffer)
                    if (read <= 0) {
                        completed = true
                        break
                    }
                    // A negative count is an error code; the loop ends with completed still false.
                    if (track.write(buffer, 0, read) < 0) {
                        break
                    }
                }
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "PCM playback failed", throwable)
        } finally {
            speaking.set(false)
            // Only cancelled playback is stopped and flushed; after a normal end the track keeps
            // playing so the tail is heard.
            if (!isCurrent(request)) {
                runCatching {
                    if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        track.stop()
                    }
                    track.flush()
                }
            }
        }
        return completed && isCurrent(request)
    }

    /**
     * Same sizing as in init; the 16000 default is not reached from playFile, which returns
     * earlier when there is no config.
     */
    private fun getBufferSize(): Int {
        val minimum = AudioTrack.getMinBufferSize(
            config?.sampleRate ?: 16000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        return if (minimum > 0) minimum else 4096
    }

    /**
     * Callers hold lock because this clears activeRequests; stop and flush discard audio already
     * queued.
     */
    private fun cancelAllPlayback() {
        activeRequests.values.forEach { it.cancelled = true }
        activeRequests.clear()
        runCatching {
            audioTrack?.run {
                if (playState == AudioTrack.PLAYSTATE_PLAYING) {
                    stop()
                }
                flush()
            }
        }
    }

    /**
     * Every stage calls this one check, so shutdown, setEnabled(false), stop and a newer speak all
     * end playback the same way.
     */
    private fun isCurrent(request: VoiceRequest): Boolean = !closed.get() && !request.cancelled && isVoiceEnabled()

    private fun isVoiceEnabled(): Boolean = enabled

    companion object {
        private const val TAG = "MscVoicePlayer"
    }
}
