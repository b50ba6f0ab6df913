/*
 * Abstract pair of operations: a test on a flow value, and the Unit continuations that value
 * yields.
 */
package unnamed

abstract class FlowSelector<F> {
    abstract fun accepts(flow: F): Boolean
    abstract fun clauses(flow: F): Array<Continuation<UnitValue2>>
}
