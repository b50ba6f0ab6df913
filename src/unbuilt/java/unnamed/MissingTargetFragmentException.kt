/*
 * An exception that names the given fragment in its message when that fragment's target fragment
 * cannot be fetched.
 */
package unnamed

import androidx.fragment.app.Fragment

class MissingTargetFragmentException(fragment: Fragment) : FragmentException(fragment, "Attempting to get target fragment from fragment " + fragment)
