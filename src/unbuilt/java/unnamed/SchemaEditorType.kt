/*
 * Singleton EditorType whose editorType identifier is the fixed string schema.
 */
package unnamed

object SchemaEditorType : EditorType {
  override val editorType: String = "schema"
}
