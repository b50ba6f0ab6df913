/*
 * Chooses which driver codec decodes a PTMP payload and which operation it requires.
 */
package com.syravio.temon_mainboard.mqtt

enum class PtmpKind {
    SETTINGS,
    ACTION,
}
