/*
 * Contract for anything that exposes an editor type string.
 */
package com.syravio.temon_mainboard.api

interface EditorProvider {
    val editorType: String
}
