/*
 * A ConnectionJob used as a context element, adding no members.
 */
package unnamed

public interface ContextElement : ConnectionJob
