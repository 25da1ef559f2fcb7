/*
 * Adds a divider-thick gap to the right and bottom of every item, then paints the theme divider
 * into those gaps on each draw. The constructor reads the divider once; getItemOffsets and onDraw
 * use the same thickness, so the painted bars fill the reserved space.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider along the right and bottom edges of each grid cell.
 */
class GridDividerDecoration(context: Context?) : RecyclerView.ItemDecoration() {

    private val mDivider: Drawable?
    private val mThickness: Int

    init {
        val attributes = context?.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        mDivider = attributes?.getDrawable(0)
        attributes?.recycle()
        // At least 1 px: a drawable without an intrinsic height reports -1, which becomes 1.
        mThickness = Math.max(mDivider?.intrinsicHeight ?: 0, 1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // With no divider the gaps stay empty but are still reserved by getItemOffsets.
        val divider = mDivider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Bottom edge
            divider.setBounds(child.left, child.bottom, child.right + mThickness, child.bottom + mThickness)
            divider.draw(c)
            // Right edge
            divider.setBounds(child.right, child.top, child.right + mThickness, child.bottom)
            divider.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, mThickness, mThickness)
    }
}
