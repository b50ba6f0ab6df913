package unnamed

import androidx.fragment.app.Fragment

/**
 * Describes an attempt to get the retain instance of a [Fragment].
 *
 * @param [fragment] the Fragment whose retain instance was requested
 */
class RetainInstanceException(fragment: Fragment) : FragmentError(fragment, "Attempting to get retain instance for fragment $fragment")
