/*
 * Injection scope annotation, kept at runtime and documented, applied to activity-level bindings.
 */
package vi.com.temon.di.scope

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
