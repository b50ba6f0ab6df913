/*
 * Declares three lazy initialisation modes; the enum has no behaviour of its own.
 */
package unnamed

public enum class LazyInitMode {
    SYNCHRONIZED,

    PUBLICATION,

    NONE
}
