package unnamed

/** A function that takes two arguments and returns a result. */
public interface TwoArgFunction<P1, P2, R : Any?> : Function<R> {
    /** Calls this function with the specified [arg1] and [arg2]. */
    public operator fun invoke(arg1: P1, arg2: P2): R
}
