/*
 * Immutable holder supplying one editorType string through the EditorType interface.
 */
package unnamed

data class EditorTypeProvider(override val editorType: String) : EditorType {

    override fun toString(): String = "ExtensionEditorProvider(editorType=$editorType)"
}
