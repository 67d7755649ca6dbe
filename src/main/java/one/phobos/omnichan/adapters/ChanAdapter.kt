/*
 * Builds the rows that list chan sites in a selector: getView fills item_chan with title, url and
 * favicon, and getDropDownView fills item_dropdown with title and favicon only. Both go through
 * inflateRow, which reuses convertView when given and otherwise inflates the layout, then returns
 * the view with the chan at that position. The base resource id is 0 because neither override
 * calls the base row building.
 */
package one.phobos.omnichan.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanEnum

class ChanAdapter(ctx: Context, items: List<ChanEnum> = ChanEnum.values().toList()) : ArrayAdapter<ChanEnum>(ctx, 0, items) {
    fun inflateRow(position: Int, view: View?, group: ViewGroup?, layoutRes: Int): Pair<View, ChanEnum> {
        // Inflating with attachToRoot false lets the parent's layout params apply while leaving
        // the parent to add the view.
        val view = view ?: LayoutInflater.from(group?.context).inflate(layoutRes, group, false)
        // chans is the same list handed to ArrayAdapter, so position here matches
        // getItem(position).
        val chan = chans[position]

        return Pair(view, chan)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (view, chan) = inflateRow(position, convertView, parent, R.layout.item_dropdown)

        val ddTitle = view.findViewById<CheckedTextView>(R.id.dd_title)
        ddTitle.text = chan.title

        val ddFavicon = view.findViewById<ImageView>(R.id.dd_favicon)
        ddFavicon.setImageResource(chan.iconRes)

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val (view, chan) = inflateRow(position, convertView, parent, R.layout.item_chan)

        val viTitle = view.findViewById<TextView>(R.id.vi_title)
        viTitle.text = chan.title

        val viSubtitle = view.findViewById<TextView>(R.id.vi_subtitle)
        viSubtitle.text = chan.url

        val viFavicon = view.findViewById<ImageView>(R.id.vi_favicon)
        viFavicon.setImageResource(chan.iconRes)

        return view
    }

    /**
     * Initialized during construction, before any row request can reach inflateRow.
     */
    private val chans = items
}
