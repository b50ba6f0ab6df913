/*
 * Three-argument function interface returning R, extending the Invokable contract.
 */
package unnamed

interface TriFunction<P1, P2, P3, R> : Invokable<R> {

    fun invoke(p1: P1, p2: P2, p3: P3): R
}
