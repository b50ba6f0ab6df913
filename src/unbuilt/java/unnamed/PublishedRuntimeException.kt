/*
 * RuntimeException without a message, internal yet usable from public inline code via
 * @PublishedApi.
 */
package unnamed

@PublishedApi
@SinceKotlin("1.4")
internal class PublishedRuntimeException : RuntimeException()
