/*
 * Voice synthesis settings checked at construction: any instance, copies included, has a non-blank
 * appId, speed, pitch and volume in 0..100, and a sample rate of 8000 or 16000.
 */
package com.syravio.temon_base.component.voice

data class VoiceSdkConfig(
    val appId: String,
    val voiceName: String = "xiaoyan",
    val speed: Int = 50,
    val pitch: Int = 50,
    val volume: Int = 100,
    val sampleRate: Int = 16_000,
) {
    /**
     * A failing check throws IllegalArgumentException carrying the message shown.
     */
    init {
        require(appId.isNotBlank()) { "Voice SDK appId must not be blank" }
        require(speed in 0..100) { "Voice speed must be in 0..100" }
        require(pitch in 0..100) { "Voice pitch must be in 0..100" }
        require(volume in 0..100) { "Voice volume must be in 0..100" }
        require(sampleRate == 8_000 || sampleRate == 16_000) { "Voice sampleRate must be 8000 or 16000" }
    }
}
