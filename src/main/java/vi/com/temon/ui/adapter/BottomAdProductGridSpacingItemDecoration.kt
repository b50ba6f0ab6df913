/*
 * Spaces the product cells of a tiered grid. It counts columns and rows by each product's index
 * within its tier, not by its adapter position, so every tier starts at column 0 with no top gap.
 * Headers and unbound views get no offsets.
 */
package vi.com.temon.ui.adapter

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import vi.com.temon.model.bean.ProductZipBean

class BottomAdProductGridSpacingItemDecoration(
    private val adapter: BottomAdProductAdapter,
    private val spanCount: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || adapter.getItem(position) !is ProductZipBean) {
            outRect.set(0, 0, 0, 0)
            return
        }

        val index = adapter.productSectionPosition(position)
        if (index < 0) {
            outRect.set(0, 0, 0, 0)
            return
        }

        val column = index % spanCount
        // Each column's left and right insets add up to the same amount, and neighbours together
        // form one full gap. Example with spacing 12 and 3 columns: column 0 gets 0/8, column 1
        // gets 4/4, column 2 gets 8/0.
        outRect.left = spacing * column / spanCount
        outRect.right = spacing - spacing * (column + 1) / spanCount
        // Only rows after a tier's first row get a top gap.
        outRect.top = if (index < spanCount) 0 else spacing
        outRect.bottom = 0
    }
}
