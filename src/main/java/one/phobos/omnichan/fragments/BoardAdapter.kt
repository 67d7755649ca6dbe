/*
 * Shows chan boards in a RecyclerView, one row per board, each with its "/board/ - title" heading,
 * an optional plain-text description and an NSFW marker. The adapter keeps the list it was given
 * and indexes straight into it for the count and for each bind. Tapping a row posts a
 * BoardSelectedEvent with that row's adapter position to the default EventBus.
 */
package one.phobos.omnichan.fragments

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.list_item_board.view.*
import one.phobos.omnichan.R
import one.phobos.omnichan.events.BoardSelectedEvent
import one.phobos.omnichan.models.ChanBoard
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick

class AddBoardListFragmentAdapter(val boards: List<ChanBoard>) : RecyclerView.Adapter<AddBoardListFragmentAdapter.BoardViewHolder>() {

    override fun onBindViewHolder(holder: AddBoardListFragmentAdapter.BoardViewHolder, position: Int) {
        holder.bind(boards[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardViewHolder {
        // The row is not attached here because RecyclerView adds it itself; passing the parent
        // still gives it the parent's layout params.
        val itemView = LayoutInflater.from(parent.context).
                inflate(R.layout.list_item_board, parent, false)

        return BoardViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return boards.size
    }

    class BoardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(chanBoard: ChanBoard) {
            // For board "g" with a null or empty title this gives "/g/"; with title "Technology"
            // it gives "/g/ - Technology".
            val boardText: String
            val title = chanBoard.title
            if (title.isNullOrEmpty())
                boardText = "/${chanBoard.board}/"
            else
                boardText = "/${chanBoard.board}/ - ${chanBoard.title}"

            itemView.boardAndTitle.text = boardText

            val desc = chanBoard.desc
            if (!desc.isNullOrEmpty()) {
                // Entities in the description are decoded and its markup is dropped.
                itemView.boardDesc.text = Html.fromHtml(desc).toString()
                itemView.boardDesc.visibility = View.VISIBLE
                // A row recycled from one without a description gets its 8dp padding back.
                itemView.setPadding(itemView.paddingLeft, itemView.context.dip(8),
                        itemView.paddingRight, itemView.context.dip(8))
            } else {
                itemView.boardDesc.visibility = View.GONE
                // A row with no description gets 16dp top and bottom padding, twice the 8dp used
                // when the description shows.
                itemView.setPadding(itemView.paddingLeft, itemView.context.dip(16),
                        itemView.paddingRight, itemView.context.dip(16))
            }

            // The marker shows for any board not flagged sfw.
            itemView.nsfw.visibility = if (chanBoard.sfw) View.GONE else View.VISIBLE

            // Each bind sets a new listener in place of the previous board's, and adapterPosition
            // is read at click time, so the posted index is the row's position then.
            itemView.onClick {
                EventBus.getDefault().post(BoardSelectedEvent(adapterPosition))
            }
        }
    }
}
