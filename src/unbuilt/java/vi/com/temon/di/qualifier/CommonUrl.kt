/*
 * Qualifier annotation, kept at runtime, that separates injected bindings of the same type.
 */
package vi.com.temon.di.qualifier

import javax.inject.Qualifier

@MustBeDocumented
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CommonUrl
