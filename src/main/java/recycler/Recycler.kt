/*
 * Supplies child views and bounds for list layout: ListLayout reads children, height and padding
 * straight from its ViewGroup, and ItemLayoutParams adds a per-item inset rect to margin params.
 */
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface ChildBoundsCallback {
    fun childAt(index: Int): View?
    fun parentStart(): Int
    fun parentEnd(): Int
    fun childStart(view: View): Int
    fun childEnd(view: View): Int
}

class ListLayout(val group: ViewGroup) {
    val layoutHeight get() = group.height
    fun childAt(index: Int): View? = group.getChildAt(index)
    fun topPadding() = group.paddingTop
    fun bottomPadding() = group.paddingBottom
}

class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val insets = Rect()
}
