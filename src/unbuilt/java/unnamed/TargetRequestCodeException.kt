/*
 * FragmentException whose message embeds the given fragment's string form when a target request
 * code lookup is attempted.
 */
package unnamed

import androidx.fragment.app.Fragment

class TargetRequestCodeException(fragment: Fragment) : FragmentException(fragment,
  "Attempting to get target request code from fragment $fragment")
