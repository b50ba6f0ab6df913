/*
 * String keys that label voice prompts for home, payment and vend result.
 */
package com.syravio.temon_base.component.voice

object VoiceTag {
    const val HOME = "home"
    const val PAY = "pay"
    const val RESULT = "vend_result"
}
