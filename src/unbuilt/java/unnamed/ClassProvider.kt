/*
 * Provider contract that can also report a target Class object.
 */
package unnamed

internal interface ClassProvider : BaseProvider {
    fun targetClass(): Class<*>
}
