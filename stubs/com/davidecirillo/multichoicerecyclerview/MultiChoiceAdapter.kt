// Stand-in for MultiChoiceRecyclerView's MultiChoiceAdapter, which no registry serves: a working
// replacement with the selection logic that the videos grid uses.
package com.davidecirillo.multichoicerecyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class MultiChoiceAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    interface Listener {
        fun OnItemSelected(selectedPosition: Int, itemSelectedCount: Int, allItemCount: Int)
        fun OnItemDeselected(deselectedPosition: Int, itemSelectedCount: Int, allItemCount: Int)
        fun OnSelectAll(itemSelectedCount: Int, allItemCount: Int)
        fun OnDeselectAll(itemSelectedCount: Int, allItemCount: Int)
    }

    /** Selected positions in the order they were selected. */
    private val selected = LinkedHashSet<Int>()
    private var listener: Listener? = null

    val selectedItemCount: Int get() = selected.size
    val selectedItemList: List<Int> get() = selected.toList()

    fun setMultiChoiceSelectionListener(listener: Listener) {
        this.listener = listener
    }

    open fun setActive(view: View, state: Boolean) {}

    /** What a tap does while nothing is selected. */
    open fun defaultItemViewClickListener(holder: VH, position: Int): View.OnClickListener? = null

    /** A long press starts a selection; while one is going on, a tap toggles the row. */
    override fun onBindViewHolder(holder: VH, position: Int) {
        setActive(holder.itemView, selected.contains(position))
        val defaultClick = defaultItemViewClickListener(holder, position)
        holder.itemView.setOnLongClickListener {
            toggle(holder.itemView, position)
            true
        }
        holder.itemView.setOnClickListener { view ->
            if (selected.isNotEmpty()) toggle(view, position) else defaultClick?.onClick(view)
        }
    }

    private fun toggle(view: View, position: Int) {
        if (selected.remove(position)) {
            setActive(view, false)
            listener?.OnItemDeselected(position, selected.size, itemCount)
        } else {
            selected.add(position)
            setActive(view, true)
            listener?.OnItemSelected(position, selected.size, itemCount)
        }
    }

    fun selectAll() {
        for (position in 0 until itemCount) selected.add(position)
        notifyDataSetChanged()
        listener?.OnSelectAll(selected.size, itemCount)
    }

    fun deselectAll() {
        selected.clear()
        notifyDataSetChanged()
        listener?.OnDeselectAll(0, itemCount)
    }
}
