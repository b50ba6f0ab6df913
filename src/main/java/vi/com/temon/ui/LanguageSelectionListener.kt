/*
 * Passes a changed language choice to the fragment's MainActivity; unchanged picks or
 * non-MainActivity hosts do nothing.
 */
package vi.com.temon.ui

private class LanguageSelectionListener(
    private val current: String,
    private val fragment: BottomAdProductFragment,
) : (String) -> Unit {
    override fun invoke(selected: String) {
        if (selected == current) return
        (fragment.activity as? MainActivity)?.applyHomeLanguageFromChild(selected)
    }
}
