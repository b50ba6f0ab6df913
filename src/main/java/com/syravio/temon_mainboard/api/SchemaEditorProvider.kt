/*
 * Singleton EditorProvider whose editorType is the fixed string "schema".
 */
package com.syravio.temon_mainboard.api

object SchemaEditorProvider : EditorProvider {
    override val editorType: String = "schema"
}
