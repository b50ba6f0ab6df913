/*
 * Abstract class joining the CancelHandler2 base with the CancelInterface contract.
 */
package unnamed

internal abstract class CancelHandler : CancelHandler2(), CancelInterface
