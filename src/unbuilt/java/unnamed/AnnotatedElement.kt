/*
 * Describes an element that exposes its attached annotations as a list.
 */
package unnamed

import java.lang.annotation.Annotation

interface AnnotatedElement {

    val annotations: List<Annotation>

}
