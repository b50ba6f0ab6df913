// Stand-in for the Fragmentation library's SupportActivity (me.yokeyword:fragmentation, not served):
// only the member the screens call, onBackPressedSupport, on top of AppCompatActivity.
package me.yokeyword.fragmentation

import androidx.appcompat.app.AppCompatActivity

open class SupportActivity : AppCompatActivity() {

    @Deprecated("Routed to onBackPressedSupport")
    override fun onBackPressed() {
        onBackPressedSupport()
    }

    /**
     * Back press: pops the fragment back stack while it has more than one entry, else finishes.
     */
    open fun onBackPressedSupport() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }
}
