/*
 * Lays out one content view and edge drawers the way a DrawerLayout does, with its own measuring
 * pass. onMeasure requires exact width and height specs and takes that size. It then measures each
 * visible child: content views get an exact size, and drawer views go through getChildMeasureSpec.
 * A child that is neither throws. The private helpers sort children by their resolved gravity, and
 * gravityToString renders a gravity for the error message.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * A DrawerLayout whose drawers are measured without any minimum margin from the screen edge,
 * so a drawer may fill the entire width.
 */
class FullDrawerLayout : DrawerLayout {


    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet, defStyle: Int
    ) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode: Int = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode: Int = MeasureSpec.getMode(heightMeasureSpec)
        var widthSize: Int = MeasureSpec.getSize(widthMeasureSpec)
        var heightSize: Int = MeasureSpec.getSize(heightMeasureSpec)
        // Both specs must be EXACTLY; for example, a wrap_content parent passing AT_MOST makes
        // require throw IllegalArgumentException.
        require(!(widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)) { "DrawerLayout must be measured with MeasureSpec.EXACTLY." }
        setMeasuredDimension(widthSize, heightSize)
        var childWidthSpec: Int
        var childHeightSpec: Int
        val lastChildDrawerGravity = 0
        val childCount: Int = getChildCount()
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            if (child.getVisibility() == View.GONE) {
                continue
            }
            val lp: LayoutParams = child.layoutParams as LayoutParams
            if (isContentView(child)) { // Content views get measured at exactly the layout's size.
                // For example, a 1080-wide layout and a child with 16 left and right margins gives
                // the child an exact width of 1048.
                val contentWidthSpec: Int = MeasureSpec.makeMeasureSpec(
                    widthSize - lp.leftMargin - lp.rightMargin,
                    MeasureSpec.EXACTLY
                )
                val contentHeightSpec: Int = MeasureSpec.makeMeasureSpec(
                    heightSize - lp.topMargin - lp.bottomMargin,
                    MeasureSpec.EXACTLY
                )
                child.measure(contentWidthSpec, contentHeightSpec)
            } else if (isDrawerView(child)) {
                // Only the horizontal bits are kept, so LEFT|TOP becomes LEFT.
                val childGravity: Int = (getDrawerViewGravity(child)
                        and Gravity.HORIZONTAL_GRAVITY_MASK)
                if ((lastChildDrawerGravity and childGravity) != 0) {
                    throw IllegalStateException(
                        "Child drawer has absolute gravity "
                                + gravityToString(childGravity) + " but this already has a "
                                + "drawer view along that edge"
                    )
                }
                // With MIN_DRAWER_MARGIN at 0, only the child's own margins are subtracted. For
                // example, a width of 1080 with MATCH_PARENT and zero margins yields an exact 1080
                // spec, a full-width drawer.
                childWidthSpec = getChildMeasureSpec(
                    widthMeasureSpec,
                    MIN_DRAWER_MARGIN + lp.leftMargin + lp.rightMargin,
                    lp.width
                )
                // Height is measured against the parent's full spec, less the vertical margins
                // only.
                childHeightSpec = getChildMeasureSpec(
                    heightMeasureSpec,
                    lp.topMargin + lp.bottomMargin,
                    lp.height
                )
                child.measure(childWidthSpec, childHeightSpec)
            } else {
                throw IllegalStateException(
                    "Child " + child + " at index " + i
                            + " does not have a valid layout_gravity - must be Gravity.LEFT, "
                            + "Gravity.RIGHT or Gravity.NO_GRAVITY"
                )
            }
        }
    }

    private fun isContentView(child: View): Boolean {
        // A gravity of exactly NO_GRAVITY marks content; onMeasure tests this first, so such a
        // child never reaches the drawer test.
        return (child.getLayoutParams() as LayoutParams).gravity == Gravity.NO_GRAVITY
    }

    private fun isDrawerView(child: View): Boolean {
        val lp = child.getLayoutParams() as LayoutParams
        // Gravity is resolved against the child's layout direction, so START becomes LEFT in
        // left-to-right and RIGHT in right-to-left.
        val gravity: Int = Gravity.getAbsoluteGravity(lp.gravity, child.getLayoutDirection())
        // Any resolved gravity with a horizontal bit set counts as a drawer here.
        return (gravity and GravityCompat.RELATIVE_HORIZONTAL_GRAVITY_MASK) != 0
    }

    private fun getDrawerViewGravity(drawerView: View): Int {
        val lp = drawerView.layoutParams as LayoutParams
        // Returns the absolute gravity, resolved the same way as in isDrawerView, which onMeasure
        // then masks to its horizontal part.
        return Gravity.getAbsoluteGravity(
            lp.gravity,
            drawerView.getLayoutDirection()
        )
    }

    companion object {
        /**
         * Drawers keep no minimum distance from the edge of the screen.
         */
        private const val MIN_DRAWER_MARGIN = 0

        internal fun gravityToString(gravity: Int): String {
            // Whole bit patterns are tested: the gravity must contain every bit of START to give
            // LEFT, or else every bit of END to give RIGHT; otherwise its hex value is returned.
            if ((gravity and GravityCompat.START) == GravityCompat.START) {
                return "LEFT"
            }
            return if ((gravity and GravityCompat.END) == GravityCompat.END) {
                "RIGHT"
            } else Integer.toHexString(gravity)
        }
    }
}
