/*
 * Fulfils the editor-provider contract with a data class holding only its type.
 */
package com.syravio.temon_mainboard.api

data class ExtensionEditorProvider(
    override val editorType: String,
) : EditorProvider
