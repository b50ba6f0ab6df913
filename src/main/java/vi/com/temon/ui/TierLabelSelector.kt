/*
 * Function object that maps a ProductTier to its label string.
 */
package vi.com.temon.ui

import com.syravio.temon_base.model.bean.ProductTier

private object TierLabelSelector : (ProductTier) -> String {
    override fun invoke(it: ProductTier): String = it.label
}
