/*
 * Voice player that ignores every call and always reports that it is not speaking.
 */
package com.syravio.temon_base.component.voice

object NoOpVoicePlayer : VoicePlayer {
    override fun speak(tag: String, text: String) = Unit

    override fun stop(tag: String) = Unit

    override fun setEnabled(enabled: Boolean) = Unit

    override fun isSpeaking(): Boolean = false

    override fun shutdown() = Unit
}
