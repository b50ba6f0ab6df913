/*
 * Abstract failure type for a fragment, with an optional description.
 */
package unnamed

import androidx.fragment.app.Fragment

abstract class FragmentError(fragment: Fragment, description: String?) : FragmentFailure(fragment, description) {
}
