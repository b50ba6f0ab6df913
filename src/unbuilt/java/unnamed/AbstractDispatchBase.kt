package unnamed

/**
 * The internal constructor means only this module can subclass this public type.
 */
public abstract class AbstractDispatchBase internal constructor() : CancelHandler()
