/*
 * Stand-in for ru.tinkoff.lib.recyclerviewpager (not served by any registry): a small pager on
 * RecyclerView with the members the gallery calls. Pages snap one at a time and the selected page is
 * reported to the listeners, again after the adapter's data changes.
 */
package ru.tinkoff.lib.recyclerviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface OnPageSelectedListener {
        fun onPageSelected(newPosition: Int)
    }

    private val snapHelper = PagerSnapHelper()
    private val listeners = mutableListOf<OnPageSelectedListener>()
    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            reportedPosition = NO_POSITION
        }
    }
    private var reportedPosition = NO_POSITION

    /** This pager stops at the first and last page; the flag is kept for its callers. */
    var isLoopEnabled = false

    /** The page shown now, or -1 before the first layout. */
    val currentPosition: Int
        get() = snapHelper.findSnapView(layoutManager)?.let { getChildAdapterPosition(it) } ?: NO_POSITION

    init {
        // each page fills the pager unless it brings layout params of its own
        layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
            override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        snapHelper.attachToRecyclerView(this)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(dataObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(dataObserver)
    }

    fun addOnPageSelectedListener(listener: OnPageSelectedListener) {
        listeners.add(listener)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE) reportPosition()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (scrollState == SCROLL_STATE_IDLE) reportPosition()
    }

    private fun reportPosition() {
        val position = currentPosition
        if (position != NO_POSITION && position != reportedPosition) {
            reportedPosition = position
            listeners.forEach { it.onPageSelected(position) }
        }
    }
}
