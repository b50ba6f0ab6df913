/*
 * Wraps a single ScopeProvider in a read-only property.
 */
package unnamed

class ScopeHolder(val scope: ScopeProvider)
