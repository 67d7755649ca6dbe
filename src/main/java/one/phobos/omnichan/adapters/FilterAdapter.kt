/*
 * Lists filter patterns, each row with a remove button. A remove tap forwards the row view and its
 * adapter position to whatever ItemClickListener was registered. removeFilter deletes a filter by
 * index and hands it back.
 */
package one.phobos.omnichan.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.row_filter.view.*
import one.phobos.omnichan.R
import one.phobos.omnichan.models.Filter
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick

class FilterAdapter(var filters: ArrayList<Filter>) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>(), AnkoLogger {

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    private var itemClickListener: ItemClickListener? = null

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bind(filters[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        return FilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_filter, parent, false))
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    /**
     * A null index returns null and changes nothing. Otherwise the filter is removed, the whole
     * list is refreshed and the removed Filter is returned. An out-of-range index throws from get.
     */
    fun removeFilter(index: Int?): Filter? {
        return index?.let {
            val tmp = filters.get(it)
            filters.removeAt(it)
            notifyDataSetChanged()
            tmp
        }
    }

    fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {

        fun bind(filter: Filter) {
            itemView.filterPattern.text = filter.pattern
            // With no listener registered, the tap does nothing. The position is read at tap time,
            // not at bind time.
            itemView.removeFilter.onClick { itemClickListener?.onItemClick(itemView, adapterPosition) }
        }

    }

}
