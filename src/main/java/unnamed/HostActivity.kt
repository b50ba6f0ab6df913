package unnamed

import androidx.fragment.app.FragmentActivity

/**
 * The screen that hosts the admin login dialog: AdminLauncher uses its fragment manager, strings
 * and application icon, and the dialog passes its own requireActivity().
 */
typealias HostActivity = FragmentActivity
