// Stand-in for the Fragmentation library's SupportFragment (me.yokeyword:fragmentation, not served):
// only the member the screens call, onLazyInitView, on top of the androidx Fragment.
package me.yokeyword.fragmentation

import android.os.Bundle
import androidx.fragment.app.Fragment

open class SupportFragment : Fragment() {

    private var lazyInitDone = false
    private var savedState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
    }

    override fun onResume() {
        super.onResume()
        lazyInitIfVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) lazyInitIfVisible()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new view gets its own lazy init.
        lazyInitDone = false
    }

    private fun lazyInitIfVisible() {
        if (lazyInitDone || isHidden || view == null) return
        lazyInitDone = true
        onLazyInitView(savedState)
    }

    /**
     * Called once per view, the first time the fragment is shown to the user.
     */
    open fun onLazyInitView(savedInstanceState: Bundle?) {}
}
