package unnamed

/**
 * The internal constructor means only this module can subclass this type.
 */
internal abstract class AbstractDispatchBase internal constructor() : CancelHandler()
