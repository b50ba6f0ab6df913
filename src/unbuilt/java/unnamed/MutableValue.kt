/*
 * Joins ValueHolder and ValueSet into one type whose value can be both read and assigned.
 */
package unnamed

interface MutableValue<T> : ValueHolder<T>, ValueSet<T> {
    override var value: T
}
