/*
 * Declares an abstract class that implements ScopeProvider and adds no members of its own.
 */
package unnamed

abstract class AbstractSerialHandler : ScopeProvider {

}
