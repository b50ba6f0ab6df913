/*
 * Interface extending o70<V> and declaring nothing further.
 */
package unnamed

interface ValueSource<V> : o70<V>
