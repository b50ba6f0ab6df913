/*
 * Contract for speaking text under a tag, stopping it, toggling output and shutting down.
 */
package com.syravio.temon_base.component.voice

interface VoicePlayer {
    fun speak(tag: String, text: String)

    fun stop(tag: String)

    fun setEnabled(enabled: Boolean)

    fun isSpeaking(): Boolean

    fun shutdown()
}
