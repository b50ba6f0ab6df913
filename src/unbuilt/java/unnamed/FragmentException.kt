/*
 * Abstract exception that passes a Fragment and message to BaseFragmentException.
 */
package unnamed

import androidx.fragment.app.Fragment

abstract class FragmentException(fragment: Fragment, message: String?) :
    BaseFragmentException(fragment, message)
