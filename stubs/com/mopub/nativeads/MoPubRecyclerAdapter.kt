// Stand-in for MoPub (com.mopub.nativeads.MoPubRecyclerAdapter): wraps an adapter to place native ads; none is served, so it delegates with the same positions and relays change notifications.
package com.mopub.nativeads

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

class MoPubRecyclerAdapter(
        activity: Activity,
        private val originalAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        positioning: MoPubNativeAdPositioning.MoPubServerPositioning
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val renderers = ArrayList<MoPubAdRenderer>()

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyItemRangeChanged(positionStart, itemCount)
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = notifyItemRangeChanged(positionStart, itemCount, payload)
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyItemRangeInserted(positionStart, itemCount)
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyItemRangeRemoved(positionStart, itemCount)
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            if (itemCount == 1) notifyItemMoved(fromPosition, toPosition) else notifyDataSetChanged()
        }
    }

    init {
        originalAdapter.registerAdapterDataObserver(observer)
    }

    fun registerAdRenderer(renderer: MoPubAdRenderer) {
        renderers.add(renderer)
    }

    // There is no ad server to answer, so no ad is placed.
    fun loadAds(adUnitId: String) {
    }

    /**
     * Positions pass through unchanged because no ad is placed; in MoPub, each ad placed before a
     * position moves it down by one.
     */
    fun getAdjustedPosition(originalPosition: Int): Int = originalPosition

    fun getOriginalPosition(position: Int): Int = position

    fun destroy() {
        originalAdapter.unregisterAdapterDataObserver(observer)
        renderers.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            originalAdapter.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            originalAdapter.onBindViewHolder(holder, position)

    /**
     * No ad rows are added, so the count is the wrapped adapter's alone.
     */
    override fun getItemCount(): Int = originalAdapter.itemCount

    override fun getItemViewType(position: Int): Int = originalAdapter.getItemViewType(position)
}
