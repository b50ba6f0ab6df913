/*
 * Spaces product cells in a grid by giving each cell a left/right share of spacing based on its
 * column within its tier section, plus a top gap except on a section's first row. Headers and
 * unknown positions get no offsets.
 */
package vi.com.temon.ui.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import vi.com.temon.model.bean.ProductZipBean

class ProductGridSpacingItemDecoration(
    private val adapter: ProductAdapter,
    private val spanCount: Int,
    private val spacing: Int,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION || adapter.getItem(adapterPosition) !is ProductZipBean) {
            outRect.set(0, 0, 0, 0)
            return
        }

        val productIndex = adapter.productSectionPosition(adapterPosition)
        if (productIndex < 0) {
            outRect.set(0, 0, 0, 0)
            return
        }

        val column = productIndex % spanCount
        // With spanCount 3 and spacing 30, the columns get (0,20), (10,10) and (20,0), so every
        // cell gives up 20px.
        outRect.left = column * spacing / spanCount
        outRect.right = spacing - (column + 1) * spacing / spanCount
        outRect.top = if (productIndex < spanCount) 0 else spacing
        outRect.bottom = 0
    }
}
