/*
 * Declares an abstract CompletionListener subtype that adds no members of its own.
 */
package unnamed

public abstract class CancellingListener : CompletionListener()
