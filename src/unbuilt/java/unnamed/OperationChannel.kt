/*
 * Generic channel contract to write data, read it, and offer data with an optional step, returning
 * a nullable SymbolTag2.
 */
package unnamed

interface OperationChannel<E> {
  fun write(data: E)
  fun read(): Any
  fun tryOffer(data: E, otherOp: Operation.Step?): SymbolTag2?
}
