// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud, not served): text-to-speech into a file.
// synthesizeToUri has the local espeak-ng (Debian package espeak-ng) speak the text and writes
// 16-bit mono PCM at the "sample_rate" parameter to the given path, as the MSC SDK does. Without
// espeak-ng the listener gets an error; no audio is made up.
package com.iflytek.cloud

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class SpeechSynthesizer private constructor() {
    private val params = ConcurrentHashMap<String, String>()

    @Volatile
    private var destroyed = false

    @Volatile
    var isSpeaking: Boolean = false
        private set

    /** A null value removes the key; "params" with null clears every parameter (MSC's reset). */
    fun setParameter(key: String, value: String?): Boolean {
        if (key == "params" && value == null) params.clear()
        else if (value == null) params.remove(key)
        else params[key] = value
        return true
    }

    fun getParameter(key: String): String? = params[key]

    /** Starts synthesis on a worker; 0 when started, an error code otherwise. */
    fun synthesizeToUri(text: String, uri: String, listener: SynthesizerListener): Int {
        if (destroyed) return ERROR_ENGINE_INIT
        if (text.isBlank()) return ERROR_EMPTY_TEXT
        thread(name = "msc-standin-tts", isDaemon = true) {
            isSpeaking = true
            listener.onSpeakBegin()
            val error = try {
                val pcm = synthesize(text)
                File(uri).apply { parentFile?.mkdirs() }.writeBytes(pcm)
                listener.onBufferProgress(100, 0, text.length, null)
                null
            } catch (e: Exception) {
                SpeechError(ERROR_ENGINE, e.message ?: e.javaClass.simpleName)
            } finally {
                isSpeaking = false
            }
            listener.onCompleted(error)
        }
        return 0
    }

    fun destroy(): Boolean {
        destroyed = true
        return true
    }

    private fun synthesize(text: String): ByteArray {
        val speed = params["speed"]?.toIntOrNull() ?: 50
        val pitch = params["pitch"]?.toIntOrNull() ?: 50
        val volume = params["volume"]?.toIntOrNull() ?: 100
        val rate = params["sample_rate"]?.toIntOrNull() ?: 16_000
        val voice = if (text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) "cmn" else "en"
        val process = try {
            ProcessBuilder(
                "espeak-ng", "-v", voice, "-s", (80 + speed * 2).toString(), "-p", pitch.coerceIn(0, 99).toString(),
                "-a", (volume * 2).coerceIn(0, 200).toString(), "--stdout", text,
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: java.io.IOException) {
            throw IllegalStateException("espeak-ng is not installed", e)
        }
        val wav = ByteArrayOutputStream().also { out -> process.inputStream.use { it.copyTo(out) } }.toByteArray()
        val exit = process.waitFor()
        if (exit != 0) throw IllegalStateException("espeak-ng exited with $exit")
        return resample(wav, rate)
    }

    /** espeak-ng writes a WAV (16-bit mono, its own rate); its sizes are unset on stdout, so the data runs to the end. */
    private fun resample(wav: ByteArray, targetRate: Int): ByteArray {
        require(wav.size > 44 && String(wav, 0, 4) == "RIFF") { "espeak-ng gave no WAV data" }
        val sourceRate = (wav[24].toInt() and 0xff) or ((wav[25].toInt() and 0xff) shl 8) or
            ((wav[26].toInt() and 0xff) shl 16) or ((wav[27].toInt() and 0xff) shl 24)
        var pos = 12
        while (pos + 8 <= wav.size && String(wav, pos, 4) != "data") {
            val size = (wav[pos + 4].toInt() and 0xff) or ((wav[pos + 5].toInt() and 0xff) shl 8)
            pos += 8 + size
        }
        val start = pos + 8
        val samples = (wav.size - start) / 2
        fun sample(i: Int) = ((wav[start + 2 * i + 1].toInt() shl 8) or (wav[start + 2 * i].toInt() and 0xff)).toShort().toInt()
        val outCount = (samples.toLong() * targetRate / sourceRate).toInt()
        val out = ByteArray(outCount * 2)
        for (j in 0 until outCount) {
            val x = j.toDouble() * sourceRate / targetRate
            val i = x.toInt().coerceAtMost(samples - 1)
            val next = (i + 1).coerceAtMost(samples - 1)
            val v = (sample(i) + (sample(next) - sample(i)) * (x - i)).toInt()
            out[2 * j] = v.toByte()
            out[2 * j + 1] = (v shr 8).toByte()
        }
        return out
    }

    companion object {
        const val ERROR_ENGINE = 20_999
        const val ERROR_ENGINE_INIT = 21_002
        const val ERROR_EMPTY_TEXT = 10_109

        @JvmStatic
        fun createSynthesizer(context: Context, listener: InitListener?): SpeechSynthesizer? =
            SpeechSynthesizer().also { listener?.onInit(0) }
    }
}
