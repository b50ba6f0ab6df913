/*
 * A TaskContext with a fixed task mode, whose release does nothing.
 */
package unnamed

internal class FixedTaskMode(override val taskMode: Int) : TaskContext {
    override fun release() {}
}
