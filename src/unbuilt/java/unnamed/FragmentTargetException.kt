package unnamed

import androidx.fragment.app.Fragment

/** Signals an attempt to set a target fragment on a fragment. */
class FragmentTargetException(fragment: Fragment, val targetFragment: Fragment, val requestCode: Int) :
    FragmentException(fragment,
        "Attempting to set target fragment $targetFragment with request code $requestCode" +
                " for fragment $fragment")
