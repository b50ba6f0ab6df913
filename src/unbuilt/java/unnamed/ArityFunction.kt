/*
 * Declares an invokable that also reports its arity as an integer.
 */
package unnamed

internal interface ArityFunction<R> : Invokable<R> {

    public val arity: Int
}
